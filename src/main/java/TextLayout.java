/*
 * Draws text with a bitmap font. load reads a character table from a stream and binds the sprite
 * sheet picked by its first entry. findGlyph maps a character to a frame, and layoutText fills the
 * static layoutBuffer with frame and advance pairs, which drawText paints right away. The static
 * scratch fields are shared by every instance. The wrap methods stand apart: they split char
 * arrays into start and length pairs measured with a platform Font.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLayout {

	SpriteSheet fontData;

	/**
	 * Scratch space for computeBounds, shared by all instances; index 2 is the width and index 3
	 * the height.
	 */
	static int[] widthInfo = new int[4];


	char[] charTable;

	int lineHeight;

	/**
	 * Holds frame and advance pairs for each character; the initial 64 entries cover 32
	 * characters.
	 */
	static short[] layoutBuffer = new short[64];


	static int writePos;

	/**
	 * The result of the last findGlyph call, which layoutText reads after getAdvance.
	 */
	static int glyphCode;

	static int advance;

	static int glyphHeight;


	public static TextLayout load(DataInputStream is, SpriteSheet[] fonts)
			throws IOException {
		// The table layout is: entry 0 is the sheet index, entry 1 the character count n, the next
		// n entries the sorted characters, and the n after them their glyph codes. A count of 0
		// gives null.
		int tableSize = is.readShort() & 0xFFFF;
		if (tableSize <= 0) {
			return null;
		}
		TextLayout font = new TextLayout();
		font.charTable = new char[tableSize];
		for (int i = 0; i < tableSize; i++) {
			font.charTable[i] = (char) (is.readShort() & 0xFFFF);
		}
		// With no usable sheet at that index the font is returned unbound, so bindFont must be
		// called before measuring or drawing.
		if (fonts == null || font.charTable[0] >= fonts.length
				|| fonts[font.charTable[0]] == null) {
			return font;
		}
		font.bindFont(fonts[font.charTable[0]]);
		return font;
	}


	public void bindFont(SpriteSheet s) {
		this.fontData = s;
		this.fontData.computeBounds(widthInfo, 0);
		// The line height is taken from the height of frame 0.
		this.lineHeight = widthInfo[3];
	}


	// Binary search over the sorted characters; the glyph codes follow them in the table.
	private int findGlyph(char c) {
		// Index 2 is tested first because the loop never examines lo itself. hi starts one past
		// the last character, and the loop stops once lo and hi are adjacent; a character that
		// isn't found yields 0. Example: with four characters at indexes 2 to 5, the first probe
		// is index 4.
		int lo = 2;
		if (this.charTable[lo] == c) {
			glyphCode = this.charTable[lo + this.charTable[1]];
			return glyphCode;
		}
		int hi = lo + this.charTable[1];
		int mid = (lo + hi) >> 1;
		glyphCode = 0;
		while (mid != lo) {
			char ch = this.charTable[mid];
			if (ch > c) {
				hi = mid;
			} else if (ch < c) {
				lo = mid;
			} else {
				glyphCode = this.charTable[mid + this.charTable[1]];
				break;
			}
			mid = (lo + hi) >> 1;
		}
		return glyphCode;
	}


	/**
	 * Also leaves the glyph code and the width in the static fields, which layoutText reads.
	 */
	public int getAdvance(char c) {
		fontData.computeBounds(widthInfo, findGlyph(c));
		advance = widthInfo[2];
		return advance;
	}

	public int getGlyphHeight(char c) {
		fontData.computeBounds(widthInfo, findGlyph(c));
		glyphHeight = widthInfo[3];
		return glyphHeight;
	}


	public int layoutText(String text) {
		int width = 0;
		int index = 0;
		int length = text.length();
		writePos = 0;
		// Example: a 40-character string replaces the buffer with 80 shorts, and later calls keep
		// that larger array.
		if (length > 32) {
			layoutBuffer = new short[length << 1];
		}
		for (; index < length; index++) {
			width += getAdvance(text.charAt(index));
			layoutBuffer[writePos++] = (short) glyphCode;
			layoutBuffer[writePos++] = (short) advance;
		}
		return width;
	}


	public int getLineHeight() {
		return lineHeight;
	}

	/**
	 * HCENTER and RIGHT shift x by half or all of the width, and VCENTER and BOTTOM shift y by
	 * half or all of lineHeight. Example: a 50-pixel string centred at x 120 starts at 95.
	 */
	public void drawText(String text, Graphics g, int x, int y, int anchor) {
		int textWidth = layoutText(text);
		int k = 0;
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= textWidth >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= textWidth;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= lineHeight >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= lineHeight;
		}
		int length = text.length();
		for (int charIndex = 0; charIndex < length; charIndex++) {
			fontData.drawAnim(g, layoutBuffer[k++], x, y, false);
			x += layoutBuffer[k++];
		}
	}

	/**
	 * Writes a start and length pair for each line into output and returns the number of lines. A
	 * line breaks at a CR or LF, and a CR followed by an LF counts as one break. When a character
	 * would overflow maxWidth, the line ends before it and that character starts the next.
	 * Example: "ab\ncd" gives (0,2) and (3,2). Values are stored as char, so they stay within 0 to
	 * 65535.
	 */
	public static int wrapText(Font font, int maxWidth, char[] text, int startIndex,
			int length, char[] output, int writeStartPos) {
		int lineWidth = 0;
		int writePosition = writeStartPos;
		int endIndex = length + startIndex;
		output[writePosition++] = (char) startIndex;
		while (startIndex < endIndex) {
			char c = text[startIndex];
			if (c == '\r' || c == '\n') {
				output[writePosition] = (char) (startIndex++ - output[writePosition - 1]);
				writePosition++;
				if (startIndex < endIndex) {
					char next = text[startIndex];
					if (next == '\n' && next != text[startIndex - 1]) {
						startIndex++;
					}
					output[writePosition++] = (char) startIndex;
					lineWidth = 0;
				}
			} else {
				int charWidth = font.charWidth(c);
				lineWidth += charWidth;
				if (lineWidth > maxWidth) {
					output[writePosition] = (char) (startIndex - output[writePosition - 1]);
					writePosition++;
					output[writePosition++] = (char) startIndex;
					lineWidth = charWidth;
				}
				startIndex++;
			}
		}
		// An odd count means the last line has a start but no length yet; a break on the final
		// character writes no trailing start, so no empty last line is added.
		if (((writePosition - writeStartPos) & 1) != 0) {
			output[writePosition] = (char) (endIndex - output[writePosition - 1]);
			writePosition++;
		}
		return (writePosition - writeStartPos) >> 1;
	}

	/**
	 * Works like wrapText but breaks only on delimiter, with no CR and LF pairing.
	 */
	public static int wrapTextOnChar(Font font, int maxWidth, char delimiter, char[] text,
			int startIndex, int length, char[] output, int writeStart) {
		int lineWidth = 0;
		int writePosition = writeStart;
		int endIndex = length + startIndex;
		output[writePosition++] = (char) startIndex;
		while (startIndex < endIndex) {
			char c = text[startIndex];
			if (c == delimiter) {
				output[writePosition] = (char) (startIndex++ - output[writePosition - 1]);
				writePosition++;
				if (startIndex < endIndex) {
					output[writePosition++] = (char) startIndex;
					lineWidth = 0;
				}
			} else {
				int charWidth = font.charWidth(c);
				lineWidth += charWidth;
				if (lineWidth > maxWidth) {
					output[writePosition] = (char) (startIndex - output[writePosition - 1]);
					writePosition++;
					output[writePosition++] = (char) startIndex;
					lineWidth = charWidth;
				}
				startIndex++;
			}
		}
		if (((writePosition - writeStart) & 1) != 0) {
			output[writePosition] = (char) (endIndex - output[writePosition - 1]);
			writePosition++;
		}
		return (writePosition - writeStart) >> 1;
	}
}
