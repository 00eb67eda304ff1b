package com.garsazo.lcdui;

import com.garsazo.engine.CharTable;
import com.garsazo.utils.DataReader;
import com.garsazo.utils.Util;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AlphaImage {
	
	/**Latimea imaginii*/
	public int width;
	
	/**Inaltimea imaginii*/
	public int height;
	
	/**Identificatorul texturii*/
	public int textureId;
	
	public int offsetX;
	
	/**imaginea*/
	protected Image image;
	/**raw pixels*/
	public int[] pixels;
	/**cadrele de animatie[cadru i][oct i]*/
	public byte[][] frameData =(byte[][]) null;
	/**
	 * framePixels[i] = pixelii compusi ai cadrului i, doar pentru cadrele care au parti transformate.
	 */
	public int[][] framePixels;
	
	/**nivelul de transparenta*/
	private int alpha;
	
	public AlphaImage(byte[] provideData) {
		image = DataReader.createImage(provideData);
		width = image.getWidth();
		height = image.getHeight();
		alpha = 255;
	}

	public final boolean pixelsMissing() {
		if (pixels == null)
			return true;
		return false;
	}

	public final void requestPixels() {
		CharTable.preload(textureId);
	}

	/**citeste pixelii imaginii si, daca primul parametru nu e gol,
	 * compune pixelii cadrelor care au parti transformate
	 */
	public final void buildPixels(int[] getRawPaletteProvider, byte[] provideData, int getHeightProvider, int length, int rgbFormat) {
		pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		if (getRawPaletteProvider != null && getRawPaletteProvider.length > 0) {
			int numarCadre;
			// Requires frameData to be set when the first argument is non-empty, because its
			// length gives the frame count.
			numarCadre = frameData.length;
			framePixels = new int[frameData.length][];
			for (int i = 0; i < numarCadre; i++) {
				//numarul de cadre
				int frameCount = DataReader.getFrameCount(frameData[i]);
				boolean modifyTransparency;
				for (int j = 0; j < frameCount; j++) {
					//daca o parte are transformare, se compun pixelii cadrului
					if ((modifyTransparency = DataReader.mapDisposeMode(DataReader.getBlendOp(frameData[i], j)) != 0)) {
						// One transformed part is enough to compose the whole frame, so the loop
						// stops at the first one.
						framePixels[i] = DataReader.composeFrames(pixels, width, frameData[i]);
						break;
					}
				}
			}
		}
	}

	protected final void drawAlpha(Graphics graphics, int x, int y, int flags, int alpha) {
		//opereaza corectia alpha
		if (alpha < 0)
			alpha = 0;
		else if (alpha > 255)
			alpha = 255;
		else if (alpha < 255)
			alpha &= 0xFFFFFFF0;
		//daca alpha este diferit de factorul de transparenta curent
		if (alpha != this.alpha)
			//schimba nivelul transparentei
			setAlpha(alpha);
		if (alpha == 0) {
			return;
		}
		//desenare directa, fara transparenta
		if (alpha == 255) {
			// Full opacity uses the Image directly, so pixels need not be loaded on this path.
			graphics.drawImage(image, x, y, flags);
			return;
		}
		
		//desenarea mai pretentioasa (tine cont si de nivelul de transparenta)
		
		int srcOffset = 0;
		int w = width;
		int h = height;
		
		//daca x-ul la care se deseneaza e mai mic ca 0 atunci: 
		if (x < 0) {
			//daca imaginea iese complet in stanga, nu se deseneaza nimic
			if ((w = width + x) <= 0)
				return;
			//daca nu, 
			//se sare peste pixelii din stanga
			srcOffset = -x;
			x = 0;
		}
		
		//daca incearca sa deseneze in afara zonei de interfata atunci:
		if (x + w > Util.screenWidth)
			//limiteaza pixeli
			w = Util.screenWidth - x;
		//lucreaza si pe axa OY
		if (y < 0) {
			if ((h = height + y) <= 0)
				return;
			// Rows cut off above the screen are skipped whole by stepping srcOffset by width per
			// row.
			srcOffset += -y * width;
			y = 0;
		}
		if (y + h > Util.screenHeight)
			h = Util.screenHeight - y;
		
		// Clipping to the screen here keeps drawRGB from reading or writing outside the visible
		// area.
		graphics.drawRGB(pixels, srcOffset, width, x, y, w, h, true);
	}

	public final void setAlpha(int alpha) {
		if (alpha < 0)
			alpha = 0;
		else if (alpha > 255)
			alpha = 255;
		else if (alpha < 255)
			alpha &= 0xFFFFFFF0;
		if (this.alpha == alpha)
			return;
		this.alpha = alpha;
		
		if (alpha == 0) {
			return;
		}
		
		// Pixels are fetched on demand through the texture table before they are rewritten.
		if (pixelsMissing()) {
			requestPixels();
			CharTable.flushAll();
		}

		int oct = 0;
		// Fully transparent pixels are left at 0 alpha so the shape keeps its holes; every other
		// pixel gets the same alpha.
		while(oct < pixels.length) {
			//doar pixelii care nu sunt complet transparenti
			if ((pixels[oct] & 0xFF000000) != 0) {
				pixels[oct] = pixels[oct] & 0xFFFFFF
						| alpha << 24;// <--setez octetul de culoare si filtrez alpha
			}
			oct++;
		}
	}

}
