/*
 * Holds one sprite sheet read from a stream and draws its frames. regions name rectangles of a
 * shared image, frames place pieces of those regions at offsets, and anims hold a motion entry
 * followed by frame/duration pairs. load must run before any draw or bounds call, since every
 * other method indexes the arrays it fills. drawAnim and computeBounds use only an animation's
 * first frame, and drawAligned combines them with alignBox to place that frame in a box.
 * Intermediate boxes live in static buffers shared by every sheet.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 精灵表格 (Sprite Sheet).
 * 包含多个图集区域定义、多帧数据、动画序列定义以及帧边框偏移信息。
 */
public class SpriteSheet {
    /** 对应的图片在 GameScreen.images 中的索引 */
    int imageIndex;

    /** 图集区域数据 [x, y, width, height] 重复 */
    short[] regions;

    /** 帧总数 */
    int frameCount;

    /** 帧数据数组 */
    byte[][] frames;

    /** 帧边框数据 */
    byte[] framePoints;

    /** 动画序列总数 */
    int animCount;

    /** 动画序列数据 */
    byte[][] anims;

    /** 动画运动参数 [速度 x, 速度 y, 加速度 x, 加速度 y] */
    short[] motions;

    // =========================================================================
    // Static buffers for frame bounds computation and alignment
    // =========================================================================
    protected static int[] frameBounds = new int[32];
    protected static int[] alignedBounds = new int[4];
    protected static int[] scratch6 = new int[6];
    protected static int[] scratchBox = new int[4];
    protected static int[] pieceBox = new int[4];

    /**
     * 从输入流中加载精灵表格资源数据。
     */
    public void load(DataInputStream inputStream) throws IOException {
        // 读取图片索引
        this.imageIndex = inputStream.readShort();

        // 读取并组装图集区域: [x, y, width, height]
        int count = inputStream.readShort();
        // Each region takes four shorts, so region r starts at r * 4.
        this.regions = new short[count << 2];
        for (int i = 0; i < count; i++) {
            this.regions[i * 4] = inputStream.readShort();
            this.regions[i * 4 + 1] = inputStream.readShort();
            this.regions[i * 4 + 2] = inputStream.readShort();
            this.regions[i * 4 + 3] = inputStream.readShort();
        }

        // 读取多帧：前 2 字节为边框索引，之后每 4 字节为一个图块 [区域索引(2), x, y]
        this.frameCount = inputStream.readShort();
        this.frames = new byte[this.frameCount][];
        for (int i = 0; i < this.frameCount; i++) {
            // The piece count is read unsigned and multiplied by four, plus two header bytes; 3
            // pieces give a 14-byte frame.
            int pieceCount = (inputStream.readByte() & 0xff) << 2;
            this.frames[i] = new byte[pieceCount + 2];
            inputStream.readFully(this.frames[i]);
        }

        // 读取帧边框数据
        this.framePoints = new byte[(inputStream.readByte() & 0xff) << 2];
        // framePoints holds count * 4 signed bytes; a frame's two header bytes select groups of
        // four here by index * 4.
        inputStream.readFully(this.framePoints);

        // 读取动画种类
        this.animCount = inputStream.readShort();
        this.anims = new byte[this.animCount][];
        for (int i = 0; i < this.animCount; i++) {
            // Length is count * 2 + 1: byte 0 is the motion entry, followed by count pairs of
            // frame and duration, so 3 frames take 7 bytes.
            int animLen = (inputStream.readByte() & 0xff) << 1;
            this.anims[i] = new byte[animLen + 1];
            inputStream.readFully(this.anims[i]);
        }

        // 读取动画运动参数 [速度 x, 速度 y, 加速度 x, 加速度 y]
        this.motions = new short[(inputStream.readByte() & 0xff) << 2];
        // Four shorts per motion entry, in the order velocity x, velocity y, acceleration x,
        // acceleration y.
        for (int i = 0; i < this.motions.length; i++) {
            this.motions[i] = inputStream.readShort();
        }
    }

    /**
     * 绘制单帧图像。
     *
     * @param g 图形上下文
     * @param frameIndex 所绘内容的帧索引值
     * @param x 绘制时基准点 x 坐标
     * @param y 绘制时基准点 y 坐标
     * @param flipHorizontal 是否对所绘制内容进行水平翻转
     */
    public void drawFrame(Graphics g, int frameIndex, int x, int y, boolean flipHorizontal) {
        Image image = GameScreen.images[this.imageIndex];
        byte[] frame = this.frames[frameIndex];
        int frameLength = frame.length;

        for (int i = 2; i < frameLength; i += 4) {
            // 提取图集索引及翻转标记
            int regionData = (frame[i] & 0xff) | ((frame[i + 1] & 0xff) << 8);
            // The piece word is little-endian: bytes 0x05, 0x80 give 0x8005, meaning mirrored,
            // region 5, with region data at offset 20.
            int transform = 0;
            // 判断是否水平翻转
            if ((regionData & 0x8000) != 0) {
                transform |= Sprite.TRANS_MIRROR;
            }
            // 判断是否垂直翻转
            if ((regionData & 0x4000) != 0) {
                // TRANS_MIRROR_ROT180 mirrors and then turns by half, which gives a vertical flip.
                transform |= Sprite.TRANS_MIRROR_ROT180;
            }
            // 获取实际图集区域索引
            regionData = (regionData & 0x3fff) << 2;

            // 读取该图层图集坐标
            short regionX = this.regions[regionData];
            short regionY = this.regions[regionData + 1];
            short regionW = this.regions[regionData + 2];
            short regionH = this.regions[regionData + 3];

            // 计算所绘内容偏移点
            int drawX = frame[i + 2];
            byte drawY = frame[i + 3];

            // 调整水平镜像绘制
            if (flipHorizontal) {
                // XOR rather than OR, so a piece already mirrored in the data is drawn unmirrored
                // when the whole frame is flipped.
                transform ^= Sprite.TRANS_MIRROR;
                // Mirrors the piece about the anchor: a 10-wide piece at offset 4 spans 4 to 14
                // and moves to -14 to -4.
                drawX = -drawX - regionW;
            }

            // Anchored TOP|LEFT, the offsets place each piece's top-left corner.
            g.drawRegion(image, regionX, regionY, regionW, regionH, transform, drawX + x, drawY + y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 绘制指定动画的首帧。
     *
     * @param g 图形上下文
     * @param animIndex 动画索引值
     * @param x 绘制时动画内容基准点 x 坐标
     * @param y 绘制时动画内容基准点 y 坐标
     * @param flipHorizontal 是否对所绘制内容进行水平镜像
     */
    public void drawAnim(Graphics g, int animIndex, int x, int y, boolean flipHorizontal) {
        // anim[1] 为首帧索引
        this.drawFrame(g, this.anims[animIndex][1] & 0xff, x, y, flipHorizontal);
    }

    /**
     * 计算动画首帧的边框 [x, y, w, h]。
     */
    protected void computeBounds(int[] bounds, int animIndex) {
        // -1 means no animation and yields an empty box.
        if (animIndex == -1) {
            bounds[0] = 0;
            bounds[1] = 0;
            bounds[2] = 0;
            bounds[3] = 0;
        } else {
            bounds[0] = 0;
            bounds[2] = -1;
            byte[] frame = this.frames[this.anims[animIndex][1] & 0xff];
            int frameLength = frame.length;
            for (int i = 2; i < frameLength; i += 4) {
                // The flip bits are masked off, since only the region's size matters for the box.
                int regionOffset = (((frame[i] & 0xff) | ((frame[i + 1] & 0xff) << 8)) & 0x3fff) << 2;
                // pieceBox holds corners: left/top come from the offset, and right/bottom add the
                // region size.
                pieceBox[0] = frame[i + 2];
                pieceBox[1] = frame[i + 3];
                pieceBox[2] = this.regions[regionOffset + 2] + pieceBox[0];
                pieceBox[3] = this.regions[regionOffset + 3] + pieceBox[1];
                Bits.unionRect(bounds, pieceBox);
            }
            // Turns the right/bottom corner into width and height; x corners -8 and 8 give width
            // 16.
            bounds[2] -= bounds[0];
            bounds[3] -= bounds[1];
        }
    }

    /**
     * 绘制对齐的内容。
     */
    public void drawAligned(Graphics g, int animIndex, int[] box, int align, int[] output) {
        computeBounds(frameBounds, animIndex);
        // box needs six entries, because slots 4 and 5 receive the frame size for alignBox.
        box[4] = frameBounds[2];
        box[5] = frameBounds[3];
        alignBox(box, alignedBounds, align);
        // Subtracting the frame's top-left offset puts the drawn pixels, not the frame origin, on
        // the aligned spot; a frame whose box starts at -8 is drawn 8 pixels further right.
        alignedBounds[0] -= frameBounds[0];
        alignedBounds[1] -= frameBounds[1];
        drawAnim(g, animIndex, alignedBounds[0], alignedBounds[1], false);
        if (output != null) {
            // output receives the anchor actually used for drawing, followed by the aligned width
            // and height.
            System.arraycopy(alignedBounds, 0, output, 0, 4);
        }
    }

    /**
     * 对齐矩形框。
     */
    public static void alignBox(int[] src, int[] dest, int align) {
        System.arraycopy(src, 0, dest, 0, 4);
        // A positive src[4] or src[5] replaces the content width or height; zero or less keeps the
        // box's own size, which gives no offset.
        if (src[4] > 0) {
            dest[2] = src[4];
        }
        if (src[5] > 0) {
            dest[3] = src[5];
        }
        // HCENTER wins over RIGHT when both are set. For box x 10, width 100 and content 40, x
        // becomes 40 when centered or 70 when right-aligned.
        if ((align & Graphics.HCENTER) != 0) {
            dest[0] += (src[2] - dest[2]) >> 1;
        } else if ((align & Graphics.RIGHT) != 0) {
            dest[0] += src[2] - dest[2];
        }
        // Vertical rules work the same way, with VCENTER checked before BOTTOM; otherwise the
        // box's y is kept.
        if ((align & Graphics.VCENTER) != 0) {
            dest[1] += (src[3] - dest[3]) >> 1;
        } else if ((align & Graphics.BOTTOM) != 0) {
            dest[1] += src[3] - dest[3];
        }
    }
}
