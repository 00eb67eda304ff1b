/*
 * Draws a sprite from an AlphaImage, either whole or as parts: the constructor decodes one source
 * box, offset and transform per part from packed bits. setAlpha rewrites the alpha byte of the
 * pixel buffer draw will use, and draw calls it first when the requested level changes. draw then
 * picks a path: whole image, one full-image part, per-part drawRegion when opaque, or drawRGB of
 * composed framePixels.
 */
package com.garsazo.lcdui;

import com.garsazo.engine.CharTable;
import com.garsazo.utils.DataReader;
import com.garsazo.utils.Util;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	//latimea completa in pix
	public int width;
	//inaltimea completa in pix
	public int height;
	/**
	 * Per part: source x, y, width, height, x and y offset, and drawRegion transform.
	 */
	public short[][] frameParts = (short[][]) null;
	//imaginea
	public AlphaImage bitmap;
	public int textureId;
	//frame-ul curent
	public int frameIndex;
	//transparenta
	private int alpha;
	private boolean isSingleFrame = false;

	public Sprite(AlphaImage image, byte[] provideData) {
		if (provideData != null) {
			//umple hartile cu zone
			frameParts = new short[DataReader.getFrameCount(provideData)][];
			
			for (int i = 0; i < frameParts.length; i++) {
				frameParts[i] = new short[7];
				// Each part is 64 bits after a 32-bit header: six 10-bit fields and a 4-bit
				// transform.
				int offset = 32 + 64 * i;
				frameParts[i][0] = (short) DataReader.readBits(10, provideData,
						offset, false);
				offset += 10;
				frameParts[i][1] = (short) DataReader.readBits(10, provideData,
						offset, false);
				offset += 10;
				// The stored coordinate is the inclusive right edge: x from 10 to 19 gives width
				// 10.
				frameParts[i][2] = (short) (DataReader.readBits(10, provideData,
								offset, false) - frameParts[i][0] + 1);
				offset += 10;
				frameParts[i][3] = (short) (DataReader.readBits(10, provideData,
								offset, false) - frameParts[i][1] + 1);
				offset += 10;
				frameParts[i][4] = (short) DataReader.readBits(10, provideData,
						offset, true);
				offset += 10;
				frameParts[i][5] = (short) DataReader.readBits(10, provideData,
						offset, true);
				offset += 10;
				frameParts[i][6] = (short) DataReader.mapDisposeMode(DataReader
						.readBits(4, provideData, offset, false));
			}
			
			width = DataReader.getWidth(provideData);
			height = DataReader.getHeight(provideData);
			//daca are o singura parte, fara transformare, care porneste din 0,0 si acopera toata imaginea
			if (frameParts.length == 1 && frameParts[0][6] == 0
					&& frameParts[0][0] == 0 && frameParts[0][1] == 0
					&& frameParts[0][2] == image.width
					&& frameParts[0][3] == image.height)
				isSingleFrame = true;
		}else {
			width = image.width;
			height = image.height;
		}
		//salveaza imaginea
		this.bitmap = image;
		//setez alpha ca 100% (opaciatea totala)
		alpha = 255;
	}

	public final boolean pixelsMissing() {
		return bitmap.pixelsMissing();
	}

	public final void requestPixels() {
		CharTable.preload(textureId);
	}

	public final void setAlpha(int alpha) {
		int alpha1 = alpha;
		if (alpha1 < 0)
			alpha1 = 0;
		else if (alpha1 > 255)
			alpha1 = 255;
		else if (alpha1 < 255)
			alpha1 &= 0xFFFFFFF0;
		// Values below 255 are rounded down to a multiple of 16, e.g. 200 becomes 192 and 15
		// becomes 0; matching the stored level returns early.
		if (this.alpha == alpha1)
			return;
		this.alpha = alpha1;
		
		if (alpha1 == 0) {
			return;
		}
		if (pixelsMissing()) {
			requestPixels();
			CharTable.flushAll();
		}
		// Composed pixels of the current frame take the new alpha; otherwise the bitmap's own
		// pixels do, through its own setAlpha check.
		if (frameParts != null && bitmap.framePixels != null && bitmap.framePixels[frameIndex] != null) {
			int[] pixels = bitmap.framePixels[frameIndex];
			int oct = 0;
			while(oct < pixels.length) {
				//doar pixelii care nu sunt complet transparenti
				if ((pixels[oct] & 0xFF000000) != 0) {
					// Fully transparent pixels are left alone; e.g. 0x80123456 at level 192
					// becomes 0xC0123456.
					pixels[oct] = pixels[oct] & 0xFFFFFF
							| alpha1 << 24;// <--setez octetul de culoare si filtrez alpha
				}
				oct++;
			}
			return;
		}
		bitmap.setAlpha(alpha1);
	}

	public final void draw(Graphics graphics,int x,int y,int alpha) {
		int alpha1 = alpha;
		if (alpha1 < 0)
			alpha1 = 0;
		else if (alpha1 > 255)
			alpha1 = 255;
		
		else if (alpha1 < 255)
			alpha1 &= 0xFFFFFFF0;
		if (alpha1 != this.alpha)
			setAlpha(alpha1);
		if (alpha1 == 0) {
			return;
		}
		
		if (frameParts == null) {
			bitmap.drawAlpha(graphics, x, y, Graphics.TOP | Graphics.LEFT, alpha1);
			return;
		}
		if (isSingleFrame) {
			bitmap.drawAlpha(graphics, x + frameParts[0][4], y
							+ frameParts[0][5], Graphics.TOP | Graphics.LEFT, alpha1);
			return;
		}
		// Opaque parts are drawn straight from the image, so no pixel buffer is needed.
		if (alpha1 == 255) {
			Image image = bitmap.image;
			for (int i = 0; i < frameParts.length; i++) {
				graphics.drawRegion(image, frameParts[i][0],
						frameParts[i][1], frameParts[i][2], frameParts[i][3],
						frameParts[i][6], x + frameParts[i][4], y + frameParts[i][5], Graphics.TOP | Graphics.LEFT);
			}
			return;
		}
		// Without composed pixels for this frame, the whole bitmap is drawn at x, y with alpha.
		if (bitmap.framePixels == null || bitmap.framePixels[frameIndex] == null) {
			bitmap.drawAlpha(graphics, x, y, Graphics.TOP | Graphics.LEFT, alpha1);
			return;
		}
		
		int srcOffset = 0;
		int w = width;
		int h = height;
		// Clips against the screen: e.g. x = -5 with width 20 gives w = 15, srcOffset 5 and x = 0.
		if (x < 0) {
			if ((w = width + x) <= 0)
				return;
			srcOffset = -x;
			x = 0;
		}
		
		if (x + w > Util.screenWidth)
			w = Util.screenWidth - x;
		if (y < 0) {
			if ((h = height + y) <= 0)
				return;
			srcOffset += -y * width;
			y = 0;
		}
		if (y + h > Util.screenHeight)
			h = Util.screenHeight - y;
		
		// Rows are read with the sprite width as scanline length.
		graphics.drawRGB(bitmap.framePixels[frameIndex], srcOffset,
				width, x, y, w, h, true);
	}

}
