package com.garsazo.lcdui;

import com.garsazo.engine.Rect;
import com.garsazo.utils.TextBuffer;
import com.garsazo.utils.Util;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
	public static Graphics graphics;

	public static final void drawImage(AlphaImage image, int x, int y, int flags) {
		image.drawAlpha(graphics, x, y, flags, 255);
	}
	
	public static final void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}
	
	public static final void drawSprite(Sprite sprite, int x, int y) {
		sprite.draw(graphics, x, y, 255);
	}
	
	public static final void drawSprite(Sprite sprite, int x, int y, int alpha) {
		sprite.draw(graphics, x, y, alpha);
	}
	
	public static final void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	public static final void fillRect(Rect rect) {
		fillRect(rect.x, rect.y, rect.width, rect.height);
	}
	
	public static final void clipRect(int x, int y, int width, int height) {		
		graphics.clipRect(x, y, width, height);
	}

	public static final void setClip(Rect rect) {	
		clipRect(rect.x, rect.y, rect.width, rect.height);
	}
	
	public static final void setColor(int color) {
		graphics.setColor(color);
	}

	public static final void drawString(TextBuffer text, BitmapFont bitmapFont, int charsOffset, int charsCount, int x, int y, int flags) {
		int h = bitmapFont.height;
		
		byte[][] glyphs = bitmapFont.glyphs;
		
		//if alinierea pe axa OX nu e pe stanga
		if ((flags & 8) != 0 || (flags & 1) != 0) {
			// se calculeaza latimea sirului de caractere
			int lungimeaSirului = bitmapFont.substringWidth(text, charsOffset, charsCount);
			if((flags & 8) != 0)
				//alinierea la dreapta
				x -= lungimeaSirului;
			else
				//alinierea la centru
				x -= lungimeaSirului >> 1;
		}
		
		//aliniere de-a lungul axei vertical (OY) -> ca implicit, alinierea verticala este fixata "top"
		if((flags & 32) != 0)
			//aliniere jos (bottom baseline)
			y -= h;
		else if((flags & 2) != 0)
			//aliniere la centru
			y -= h >> 1;
		
		//daca fontul nu are imagine, se deseneaza cu fontul sistemului
		if (bitmapFont.bitmap == null) {		
			// Fallback for fonts without a bitmap: the anchor 20 is top|left, because alignment
			// was already applied to x and y above.
			graphics.drawString(text.asString().substring(charsOffset, charsOffset + charsCount), x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		
		//imaginea cu care se deseneaza textul
		Image textImage = bitmapFont.bitmap.image;
		
		int o = charsOffset + charsCount;
		for (int i = charsOffset; i < o; i++) {
			int glyphIndex;
			//daca acest caracter nu exista in font-ul curent atunci:
			if ((glyphIndex = bitmapFont.glyphIndex(text.byteAt(i))) < 0) {
				// se deseneaza un dreptunghi rosu pentru a indica un caracter lipsa
				graphics.setColor(0xFF << 16);
				graphics.fillRect(x, y, 6, h);
				x += 6;
			}
			else {
				// Byte 0 of a glyph holds its part count; each part is a 40-bit record starting at
				// bit 32: src x (10), src y (10), width-1 (5), height-1 (5), dx (5), dy (5).
				for (int j = 0; j < glyphs[glyphIndex][0]; j++) {
					graphics.drawRegion(textImage,
									Util.readBits(10, glyphs[glyphIndex], 32 + j * 40), 
									Util.readBits(10, glyphs[glyphIndex], 32 + j * 40 + 10),
									Util.readBits(5, glyphs[glyphIndex], 32 + j * 40 + 10 + 10) + 1, 
									Util.readBits(5, glyphs[glyphIndex], 32 + j * 40 + 10 + 10 + 5) + 1, 
									0, 
									x + Util.readBits(5, glyphs[glyphIndex], 32 + j * 40 + 10 + 10 + 5 + 5), 
									y + Util.readBits(5, glyphs[glyphIndex], 32 + j * 40 + 10 + 10 + 5 + 5 + 5), 
									Graphics.TOP | Graphics.LEFT);
				}
				
				// Byte 1 is the advance; letter spacing is added after every drawn glyph but not
				// after missing ones.
				x += glyphs[glyphIndex][1] + bitmapFont.letterSpacing;
			}
		}
	}

	public static final void drawString(TextBuffer text, BitmapFont bitmapFont, int x, int y, int flags) {
		// Draws the whole buffer, from character 0 to length().
		drawString(text, bitmapFont, 0, text.length(), x, y,flags);
	}

}
