import javax.microedition.lcdui.Graphics;

/**
 * 动画控制器。
 * 基于 SpriteSheet 的基础动画控制器，
 * 管理帧播放、动画状态、物理属性和像素坐标。
 */
public class AnimPlayer {
    /** 对应的精灵表格资源 */
    SpriteSheet sprite;

    /** 动画帧序列 */
    byte[] frameSeq;
    /** 动画索引 */
    int animIndex;
    /** 动画总帧数 */
    int frameCount;
    /** 当前帧索引 */
    int frameIndex;
    /** 持续播放帧数 */
    int frameTick;

    /** 当前动画是否播放结束标志 */
    boolean finished;

    /** 是否进行水平翻转 */
    boolean flipped;

    // ---- 物理属性 ----
    /** 设置到的位置定点 x */
    int fixedX;
    /** 设置到的位置定点 y */
    int fixedY;
    /** 移动速度定点 x */
    int fixedVelX;
    /** 移动速度定点 y */
    int fixedVelY;
    /** 加速度定点 x */
    int fixedAccX;
    /** 加速度定点 y */
    int fixedAccY;
    /** 像素 x 坐标 */
    int pixelX;
    /** 像素 y 坐标 */
    int pixelY;
    /** 当前速度像素 x */
    int pixelVelX;
    /** 当前速度像素 y */
    int pixelVelY;
    /** 当前加速度像素 x */
    int pixelAccX;
    /** 当前加速度像素 y */
    int pixelAccY;
    /** 碰撞盒信息 */
    short[] boxX;
    /** 碰撞盒信息 */
    short[] boxY;

    {
        // Each box holds four shorts filled by updateBoxes.
        this.boxX = new short[4];
        this.boxY = new short[4];
    }

    /**
     * 设置目标对象精灵表格。
     */
    public void setSprite(SpriteSheet obj) {
        this.sprite = obj;
        // The sheet's image is loaded on assignment so that drawFrame finds its GameScreen.images
        // slot filled.
        GameScreen.loadSheetImage(this.sprite.imageIndex);
    }

    /**
     * 播放动画，flags 指定动画的使用属性 (可以是以下值的组合):<br>
     * 1, 2: 按动画数据重置速度与加速度<br>
     * 4, 8: 更新碰撞盒<br>
     * 0x400: 若已在播放这个动画则不重新开始<br>
     */
    public void play(int anim, int flags) {
        // With 0x400 set, replaying the current animation keeps its frame and tick.
        if ((flags & 0x400) != 0 && anim == this.animIndex) {
            return;
        }

        // 初始化动画
        this.animIndex = anim;
        this.frameSeq = this.sprite.anims[this.animIndex];
        this.finished = false;
        this.frameIndex = 0;
        // Starting at -1 makes the first frame last one tick longer. At duration 3 it is drawn 4
        // times and later frames 3 times.
        this.frameTick = -1;
        // Pairs follow one leading byte, so a length of 11 gives 5 frames.
        this.frameCount = (this.frameSeq.length - 1) >> 1;

        // 运动参数
        int offset = (this.frameSeq[0] & 0xff) << 2;
        if ((flags & 3) != 0) {
            // 使用对应的运动参数
            setVelX(this.sprite.motions[offset]);
            setVelY(this.sprite.motions[offset + 1]);
            setAcceleration(this.sprite.motions[offset + 2], this.sprite.motions[offset + 3]);
        }

        // 重置碰撞盒
        if ((flags & 0xc) != 0) {
            updateBoxes();
        }

        // 根据朝向翻转速度
        if (this.flipped) {
            // Data motion is for the unflipped facing, so negate it again. 0x400 is removed so
            // setFlip cannot return early, and the box bits are removed because updateBoxes
            // already mirrors.
            setFlip(this.flipped, flags & ~0x40c);
        }
    }

    /**
     * 设置动画翻转效果。
     *
     * @param flip 是否水平翻转，true 为翻转
     * @param mode 翻转更新模式标志位
     */
    public void setFlip(boolean flip, int mode) {
        // With 0x400, repeating the current facing is a no-op. Without it, each call negates
        // velocity again.
        if (flip == this.flipped && (mode & 0x400) != 0) {
            return;
        }

        // 翻转碰撞盒
        this.flipped = flip;
        if ((mode & 0xc) != 0) {
            short temp1 = this.boxX[0];
            short temp2 = this.boxX[2];
            // This reflects about pixelX as x' = 2 * pixelX - x, swapping the edges. Edges 10..30
            // at pixelX 0 become -30..-10.
            this.boxX[0] = (short) ((this.pixelX << 1) - temp2);
            this.boxX[2] = (short) ((this.pixelX << 1) - temp1);
            temp1 = this.boxY[0];
            temp2 = this.boxY[2];
            this.boxY[0] = (short) ((this.pixelX << 1) - temp2);
            this.boxY[2] = (short) ((this.pixelX << 1) - temp1);
        }

        // 翻转速度/加速度
        if ((mode & 3) != 0) {
            // Fixed and pixel copies are negated together so they stay consistent.
            this.pixelVelX = -this.pixelVelX;
            this.fixedVelX = -this.fixedVelX;
            this.pixelAccX = -this.pixelAccX;
            this.fixedAccX = -this.fixedAccX;
        }
    }

    /**
     * 在指定坐标绘制当前帧。
     *
     * @param g 图形上下文
     * @param dx 修正 x
     * @param dy 修正 y
     */
    public void drawAt(Graphics g, int dx, int dy) {
        // frameSeq[0] 为运动参数索引，之后每两字节为 [帧索引, 持续时长]
        int frame = this.frameSeq[1 + (this.frameIndex << 1)] & 0xff;
        this.sprite.drawFrame(g, frame, dx, dy, this.flipped);
    }

    /**
     * 根据动画参数进入下一帧。
     */
    public void advanceFrame() {
        // frameSeq[0] 为运动参数索引，之后每两字节为 [帧索引, 持续时长]
        int duration = this.frameSeq[2 + (this.frameIndex << 1)] & 0xff;

        this.frameTick++;
        // Duration 0 advances on every call.
        if (this.frameTick >= duration) {
            if (++this.frameIndex >= this.frameCount) {
                this.frameIndex = 0;
                // finished stays set while the animation loops from frame 0, until the next play.
                this.finished = true;
            }
            this.frameTick = 0;
        }
    }

    /**
     * 动画绘制。
     *
     * @param g 图形上下文
     */
    public void draw(Graphics g) {
        drawAndAdvance(g, 0, 0);
    }

    /**
     * 动画绘制。
     * 绘制、自动更新动画、更新碰撞盒。
     *
     * @param g 图形上下文
     * @param dx 修正 x
     * @param dy 修正 y
     */
    public void drawAndAdvance(Graphics g, int dx, int dy) {
        // The current frame is drawn before advancing, so boxes describe the frame that will be
        // shown next.
        drawAt(g, this.pixelX + dx, this.pixelY + dy);
        advanceFrame();
        updateBoxes();
    }

    /**
     * 获取当前动画生成碰撞盒。
     */
    public void updateBoxes() {
        // frameSeq[0] 为运动参数索引，之后每两字节为 [帧索引, 持续时长]
        int frame = this.frameSeq[1 + (this.frameIndex << 1)] & 0xff;

        // Frame bytes 0 and 1 choose the framePoints rows for boxX and boxY. Entries alternate
        // between x (0, 2) and y (1, 3).
        int xOffset = (this.sprite.frames[frame][0] & 0xff) << 2;
        int yOffset = (this.sprite.frames[frame][1] & 0xff) << 2;

        boolean isX = true;
        for (int i = 0; i < 4; i++) {
            int pos = (isX ? this.pixelX : this.pixelY);
            if (isX && this.flipped) {
                // When flipped, the x entries read the opposite edge negated. Offsets -8..12 at
                // pixelX 100 give 88..108.
                this.boxX[i] = (short) (-this.sprite.framePoints[xOffset + 2 - i] + pos);
                this.boxY[i] = (short) (-this.sprite.framePoints[yOffset + 2 - i] + pos);
            } else {
                this.boxX[i] = (short) (this.sprite.framePoints[xOffset + i] + pos);
                this.boxY[i] = (short) (this.sprite.framePoints[yOffset + i] + pos);
            }
            isX = !isX;
        }
    }

    /**
     * 设置像素位置（内部转换为低 8 位为小数的定点数）。
     *
     * @param x 目标 x
     * @param y 目标 y
     * @param updateBoxes 是否更新碰撞盒
     */
    public void setPosition(int x, int y, boolean updateBoxes) {
        // Pixels shift into 24.8 fixed point, so 5 becomes 1280.
        setFixedPosition(x << 8, y << 8, updateBoxes);
    }

    /**
     * 设置定点位置。
     *
     * @param x 目标 x 定点值（低 8 位为小数）
     * @param y 目标 y 定点值（低 8 位为小数）
     * @param updateBoxes 是否更新碰撞盒
     */
    public void setFixedPosition(int x, int y, boolean updateBoxes) {
        this.fixedX = x;
        this.fixedY = y;
        // An arithmetic shift floors toward minus infinity, so fixed -1 gives pixel -1.
        this.pixelX = this.fixedX >> 8;
        this.pixelY = this.fixedY >> 8;

        if (updateBoxes) {
            updateBoxes();
        }
    }

    /**
     * 相对位移。
     */
    public void movePosition(int dx, int dy, boolean updateBoxes) {
        setFixedPosition(this.fixedX + dx, this.fixedY + dy, updateBoxes);
    }

    /**
     * 设置当前加速度。
     */
    public void setAcceleration(int accX, int accY) {
        this.fixedAccX = accX;
        this.fixedAccY = accY;
        // A magnitude under 256 gives a pixel acceleration of 0 (or -1 when negative).
        this.pixelAccX = this.fixedAccX >> 8;
        this.pixelAccY = this.fixedAccY >> 8;
    }

    /**
     * 设置当前 x 速度。
     */
    public void setVelX(int velX) {
        this.fixedVelX = velX;
        this.pixelVelX = velX >> 8;
    }

    /**
     * 设置当前 y 速度。
     */
    public void setVelY(int velY) {
        this.fixedVelY = velY;
        this.pixelVelY = velY >> 8;
    }

    /**
     * 将动画移动到指定中心位置。
     */
    public void centerAt(int x, int y) {
        setPosition(
                this.pixelX - ((this.boxX[0] + this.boxX[2]) >> 1) + x,
                this.pixelY - ((this.boxX[1] + this.boxX[3]) >> 1) + y,
                true);
    }

    /**
     * 切换反转效果，并应用。
     */
    public void flip() {
        setFlip(!this.flipped, 0xF);
    }
}
