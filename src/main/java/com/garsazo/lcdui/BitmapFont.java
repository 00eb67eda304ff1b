package com.garsazo.lcdui;

import com.garsazo.utils.TextBuffer;

import javax.microedition.lcdui.Font;

/**
 * Bitmap Font Class.
 *
 */
public final class BitmapFont
{
	protected AlphaImage bitmap = null; //font bitmap
	protected byte glyphs[][];        //glyph data, indexed by character code
	// font height
	public short 	height = 0;

	// Spacings
	public int 		letterSpacing; 	// spacing between glyphs
	public int 		spaceWidth;

	private Font font;

	/**
	 * Creates a Font from binary data.
	 *
	 * @param bitmap image with packed characters
	 * @param glCodes array of character codes of the packed characters
	 * @param glPositions array of glyph data for each character
	 * @param fontHeight bitmap font height
	 */
	public BitmapFont(AlphaImage bitmap, byte[] glCodes, byte[][] glPositions, int fontHeight)
	{
		if (bitmap == null)
		{
			//create default font
			font = Font.getDefaultFont();

			// The height is narrowed to short; the platform font height is assumed to fit.
			height = (short) font.getHeight();

			// calculate alignment values
			letterSpacing = 0;
			spaceWidth = font.charWidth(' ');
		}
		else
		{
			// save font height
			height = (short) fontHeight;

			// save font bitmap
			this.bitmap = bitmap;

			// calculate glyph positions
			int index, len = 256; //number of possible characters
			// The table has one slot per possible unsigned byte value, so any character code can
			// index it directly without a bounds check.
			glyphs = new byte[len][];

			// assign positions
			for (int i = 0; i < glCodes.length; i++)
			{
				// Masking with 255 maps negative Java bytes to 128..255; without it codes above
				// 127 would give a negative index.
				index = ((int) glCodes[i]) & 255;
				glyphs[index] = glPositions[i];
			}

			// calculate alignment values
			// save space spacing
			letterSpacing = 0;
			//spaces are represented by a width value in the bitmap
			spaceWidth = charWidth((byte) ' ');
		}
	}

	/**
	 * Returns the width of a character.
	 */
	public final int charWidth(byte ch)
	{
		int id;

		if (bitmap == null)
		{
			return font.charWidth((char) (ch & 0x00ff));
		}
		else
		{
			if ((id = glyphIndex(ch)) < 0)
			{
				// Characters missing from the bitmap font still advance by a fixed 6 pixels.
				return 6;  // width for non-existing chars
			}
			else
			{
				// Element 1 of a glyph's data is its advance width.
				return glyphs[id][1];
			}
		}
	}

	/**
	 * Calculates the length in pixels of the given char array and
	 * offset using the font's glyph data.
	 */
	public final int substringWidth(TextBuffer textBuffer, int offset, int length)
	{
		int advance = 0;
		int gLen = textBuffer.length();
		int c;

		if (bitmap == null)
		{
			Font font = Font.getDefaultFont();
			// The range is offset inclusive to offset + length exclusive, matching the glyph loop
			// below.
			String str = textBuffer.asString().substring(offset, offset + length);

			return font.stringWidth(str);
		}
		else
		{
			for (int i = offset; i < offset + length; i++)
			{
				// Unknown characters are measured as the 6 pixels that drawing gives them.
				if ((c = glyphIndex(textBuffer.byteAt(i))) < 0)
				{
					advance += 6;
				}
				else
				{
					advance += glyphs[c][1]; // advance x
				}
			}

			// The spacing term uses the whole buffer length, not the measured range, so partial
			// widths include spacing for every character in the buffer. With letterSpacing 0 this
			// adds nothing.
			return advance + (gLen > 0 ? (gLen - 1) * letterSpacing : 0);
		}
	}

	/**
	 * Calculates the length in pixels of the input text using the
	 * font's glyph data.
	 */
	public final int stringWidth(TextBuffer textBuffer)
	{
		return substringWidth(textBuffer, 0, textBuffer.length());
	}

	/**
	 * Returns the index of the character data for a given glyph.
	 */
	public final int glyphIndex(byte ch)
	{
		// Unsigned conversion, same as in the constructor; a font built from the default font has
		// no glyph table, so this is only reached with a bitmap.
		int i = ch & 255;

		if (glyphs[i] == null)
		{
			return -1; //glyph not in font
		}
		else
		{
			return i;
		}
	}
}
