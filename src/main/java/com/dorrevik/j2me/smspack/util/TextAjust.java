package com.dorrevik.j2me.smspack.util;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text measuring and wrapped drawing for the pay screen.
 */
public class TextAjust {

	public static int getStringWidth(String text, Font font) {
		return font.stringWidth(text);
	}

	/**
	 * Wraps text to width (breaking at '\n' too) and draws its lines from line topLine down, one
	 * line every font height plus lineGap pixels, starting at y top, while they fit in height. The
	 * result holds the number of lines drawn and the number left below them.
	 */
	public static int[] ajustDrawString(Graphics g, String text, Font font, int width, int height,
			int topLine, int x, int top, int lineGap) {
		Vector lines = new Vector();
		int start = 0;
		int lineWidth = 0;
		String s = text == null ? "" : text;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int w = font.charWidth(c);
			if (c == '\n' || lineWidth + w > width) {
				lines.addElement(s.substring(start, i));
				start = c == '\n' ? i + 1 : i;
				lineWidth = c == '\n' ? 0 : w;
			} else {
				lineWidth += w;
			}
		}
		lines.addElement(s.substring(start));
		int step = font.getHeight() + lineGap;
		int drawn = 0;
		for (int i = topLine; i < lines.size() && (drawn + 1) * step <= height - top; i++, drawn++) {
			g.drawString((String) lines.elementAt(i), x, top + drawn * step, Graphics.LEFT | Graphics.TOP);
		}
		return new int[] { drawn, Math.max(0, lines.size() - topLine - drawn) };
	}
}
