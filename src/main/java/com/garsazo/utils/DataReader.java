package com.garsazo.utils;

import com.garsazo.engine.CharTable;
import com.garsazo.engine.Rect;
import com.garsazo.lcdui.AlphaImage;
import com.garsazo.lcdui.BitmapFont;

import javax.microedition.lcdui.Image;

/**
 * Static readers for the SPR format: a flag byte whose bit n marks chunk index n as present, a
 * frame-count byte only when bit 3 is set, two 16-bit big-endian dimensions, then chunks that each
 * start with a 4-byte big-endian length.
 */
public final class DataReader
{
	/**
	 * The 8-byte PNG signature.
	 */
	private static final byte pngSignature[] = { (byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47, (byte) 0x0D, (byte) 0x0A,
			(byte) 0x1A, (byte) 0x0A };

	/**
	 * CRC-32 lookup table, built on first use.
	 */
	private static int[] crcTable;

	/**
	 * Bit 1 of the flag byte is also the presence bit of chunk index 1, which readFrames then
	 * looks up.
	 */
	private static final boolean hasFrames(byte[] data, int importedSpriteBaseOffset)
	{
		return (data[importedSpriteBaseOffset + 0] & 0x2) != 0;
	}

	/**
	 * Returns null when header bit 1 is clear. Otherwise each frame record is its count byte
	 * followed by that many 8-byte entries, so a count of 3 copies 4 + 24 = 28 bytes. The count
	 * byte is signed, so values of 0x80 and above give a negative size.
	 */
	public static final byte[][] readFrames(byte[] data, int offset, int length)
	{
		if (!hasFrames(data, offset))
		{
			return null;
		}
		// Skips the 4-byte length prefix that findChunk's offset points at.
		int pos = DataReader.findChunk(data, offset, length, 1) + 4;
		// The first byte after the chunk length is the frame count; it is read as a signed byte,
		// so counts above 127 give a negative array size.
		byte[][] frames = new byte[data[pos++]][];
		int size;
		for (int i = 0; i < frames.length; i++)
		{
			size = 4 + 8 * data[pos];
			frames[i] = new byte[size];
			java.lang.System.arraycopy(data, pos, frames[i], 0, size);
			pos += size;
		}
		return frames;
	}

	/**
	 * Maps a 4-bit blend-op code to a transform index 0 to 7 for remapIndex. Unlisted codes,
	 * including 0, give 0, the unflipped placement.
	 */
	public static final int mapDisposeMode(int a)
	{
		switch (a)
		{
		case 1:
			return 1;
		case 3:
			return 0;
		case 4:
			return 6;
		case 6:
			return 7;
		case 9:
			return 3;
		case 11:
			return 2;
		case 12:
			return 4;
		case 14:
			return 5;
		default:
			return 0;
		}
	}

	public static final int getWidth(byte[] buffer)
	{
		// Width is 12 bits: all of byte 1 and the high nibble of byte 2. For bytes 0x14 and 0x3x
		// this gives 0x143 = 323.
		return ((buffer[1] & 0xff) << 4) | ((buffer[2] & 0xf0) >> 4);
	}

	public static final int getHeight(byte[] buffer)
	{
		// Height is the low nibble of byte 2 followed by byte 3, so 12 bits, up to 4095.
		return ((buffer[2] & 0xf) << 8) | (buffer[3] & 0xff);
	}

	public static final int getFrameCount(byte[] buffer)
	{
		return buffer[0];
	}

	public static final int getBlendOp(byte[] buffer, int frame)
	{
		// Each frame record is 64 bits and starts after a 32-bit header; the 4-bit blend op sits
		// at bits 60 to 63 of the record.
		return readBits(4, buffer, 32 + 64 * frame + 60, false);
	}

	/**
	 * Loads a sprite from the given SPR data.
	 * 
	 * @param data
	 *            The byte array containing the SPR file
	 * @param offset
	 *            The starting offset of the data within the given byte array
	 * @param length
	 *            The length of the data within the array
	 * @param framesToInclude
	 *            The index of the palette chunk to use
	 * @return The loaded bitmap font
	 */
	public static final BitmapFont loadSprite(byte[] data, int offset, int length, int framesToInclude)
	{
		// The PNG is built from palette chunk framesToInclude with no palette padding (flags 0).
		byte[] imageData = convertToPng(data, offset, length, framesToInclude, 0);

		// Chunk 6 is left out of the PNG by convertToPng and holds the glyph records read below.
		byte[] frameData = extractImageData(data, offset, length);

		AlphaImage img = new AlphaImage(imageData);
		byte pixelIndices[] = decodePixels(frameData);
		byte frames[][] = splitFrames(frameData);
		int m = getMode(frameData);
		return new BitmapFont(img, pixelIndices, frames, m);
	}

	public static final byte[] extractImageData(byte[] data, int offset, int length)
	{
		// The chunk size is its 4-byte length prefix, and the copy starts after it.
		int chunkOff = findChunk(data, offset, length, 6);
		int chunkSize = Util.bytesToInt(data, chunkOff, true);
		byte[] imageData = new byte[chunkSize];
		java.lang.System.arraycopy(data, chunkOff + 4, imageData, 0, chunkSize);
		return imageData;
	}

	/**
	 * Returns one character byte per glyph record. A record's header is 3 bytes when its first bit
	 * is set and 2 otherwise; a 2-byte code and 5 bytes per pixel entry follow it.
	 */
	public static final byte[] decodePixels(byte[] imageData)
	{
		// Byte 0 is the glyph count, unsigned so up to 255. Byte 1 is the mode that getMode
		// returns, so records start at offset 2.
		int totalNrOfFrames = imageData[0] & 0xff;

		int dataPos = 2, nrOfPixels;
		byte[] pixels = new byte[totalNrOfFrames];
		for (int i = 0; i < totalNrOfFrames; i++)
		{
			// Long form: flag bit, 7-bit index, two 5-bit offsets, then the 6-bit pixel count at
			// bit 18, 3 bytes in all. Short form: 9-bit index, then the count at bit 10, 2 bytes.
			if (readBits(1, imageData, dataPos * 8, false) > 0)
			{
				nrOfPixels = readBits(6, imageData, dataPos * 8 + 18, false);
				dataPos += 3;
			}
			else
			{
				nrOfPixels = readBits(6, imageData, dataPos * 8 + 10, false);
				dataPos += 2;
			}

			// Assembles the big-endian 16-bit code by hand; only negative bytes take 0x100.
			int pixel = ((imageData[dataPos] >= 0) ? imageData[dataPos] << 8 : (imageData[dataPos] + 0x100) << 8)
					+ ((imageData[dataPos + 1] >= 0) ? imageData[dataPos + 1] : imageData[dataPos + 1] + 0x100);
			dataPos += 2;
			// Codes above one byte are mapped through CharTable; the result is then truncated to a
			// byte.
			if ((pixel & 0xFF00) != 0)
			{
				pixel = CharTable.encodeChar((char) pixel);
			}
			pixels[i] = (byte) pixel;
			// The pixel count is at most 63, so one record skips at most 315 bytes here. A count
			// of 3 skips 15.
			dataPos += 5 * nrOfPixels;
		}
		return pixels;
	}

	public static final int getMode(byte[] imageData)
	{
		return imageData[1];
	}

	/**
	 * Produces, per glyph, a 4-byte header (pixel count, index, x and y offset) followed by a copy
	 * of its 5-byte pixel entries. The short header form has no offsets, so both stay 0.
	 */
	public static final byte[][] splitFrames(byte[] imageData)
	{
		// Must walk the records exactly as decodePixels does, so that glyph i in both results is
		// the same record.
		int totalNrOfFrames = imageData[0] & 0xff;
		byte frames[][] = new byte[totalNrOfFrames][];

		int dataPos = 2;
		int nrOfPixels, pixelIndex, xAdd, yAdd;
		for (int i = 0; i < totalNrOfFrames; i++)
		{
			xAdd = yAdd = 0;

			if (readBits(1, imageData, dataPos * 8, false) > 0)
			{
				pixelIndex = readBits(7, imageData, dataPos * 8 + 1, false);
				xAdd = readBits(5, imageData, dataPos * 8 + 8, false);
				yAdd = readBits(5, imageData, dataPos * 8 + 13, false);
				nrOfPixels = readBits(6, imageData, dataPos * 8 + 18, false);
				dataPos += 3;
			}
			else
			{
				pixelIndex = readBits(9, imageData, dataPos * 8 + 1, false);
				nrOfPixels = readBits(6, imageData, dataPos * 8 + 10, false);
				dataPos += 2;
			}

			// Skips the 2-byte character code, which decodePixels reads.
			dataPos += 2;
			int dataSize = 5 * nrOfPixels;
			// A glyph with 2 pixels gets 4 + 10 = 14 bytes.
			frames[i] = new byte[4 + dataSize];
			frames[i][0] = (byte) nrOfPixels;
			frames[i][1] = (byte) pixelIndex;
			frames[i][2] = (byte) xAdd;
			frames[i][3] = (byte) yAdd;
			java.lang.System.arraycopy(imageData, dataPos, frames[i], 4, dataSize);
			// Every field is narrowed to a byte, so a 9-bit pixelIndex above 255 loses its top
			// bit.
			dataPos += 5 * nrOfPixels;
		}
		return frames;
	}

	/**
	 * Copies each frame rectangle out of the source pixels into a w x h canvas. Transforms with
	 * bit 2 set swap the axes, so clipping compares against h for x and w for y.
	 */
	public static final int[] composeFrames(int[] prevPixels, int prevWidth, byte[] frameData)
	{
		int w = getWidth(frameData);
		int h = getHeight(frameData);
		int[] newPixels = new int[w * h];

		// Fill all pixels with the magenta key colour
		for (int i = 0; i < newPixels.length; ++i)
		{
			newPixels[i] = 0xff00ff;
		}

		// The frame count is a signed byte, and the loop does nothing when it is zero or negative.
		int tf = getFrameCount(frameData);
		for (int i = 0; i < tf; ++i)
		{
			// Framedata for current frame...
			Rect rtemp = readFrameRect(frameData, i);
			int pos = 32 + 64 * i; // Where the frame starts
			// The record's left and top fields give the frame's source position. readFrameRect
			// uses them only for the size, so they are read again here.
			int oldLeft = readBits(10, frameData, pos, false);
			pos += 10;
			int oldTop = readBits(10, frameData, pos, false);

			// The transform mode is derived from the frame's blend-op bits.
			int transform = mapDisposeMode(getBlendOp(frameData, i));

			// Boundaries for drawing desired area
			Rect draw;

			// For transform values 4 to 7 the rectangle is drawn transposed, so the destination
			// limits are swapped.
			if ((transform & 0x4) == 0)
			{
				/*
				 * Offsets for parsed data, depending on left and top.
				 */
				int leftOffset = ((rtemp.x < 0) ? -rtemp.x : 0);
				// For x = -3, width 10 and w 20, leftOffset is 3 and width is 10 - 3 = 7, which
				// keeps only the columns at or right of destination 0.
				int topOffset = ((rtemp.y < 0) ? -rtemp.y : 0);

				/*
				 * Clip the frame if part of it would hang out to the right or bottom side.
				 */
				final int width = (rtemp.width + rtemp.x) > w ? (rtemp.x < 0 ? w // The frame is too big and also starts to the left
						: w - rtemp.x) : (rtemp.x < 0 ? rtemp.width + rtemp.x // The frame fits but starts to the left
								: rtemp.width);

				final int height = (rtemp.height + rtemp.y) > h ? (rtemp.y < 0 ? h // The frame is too big and also starts above the top
						: h - rtemp.y) : (rtemp.y < 0 ? rtemp.height + rtemp.y // The frame fits but starts above the top
								: rtemp.height);

				draw = new Rect(leftOffset, topOffset, width, height);
			}
			else
			{
				/*
				 * Offsets for parsed data, depending on left and top.
				 */
				int leftOffset = ((rtemp.x < 0) ? -rtemp.x : 0);
				int topOffset = ((rtemp.y < 0) ? -rtemp.y : 0);

				/*
				 * Clip the rotated frame if part of it would hang out to the right or bottom side.
				 */
				final int width = (rtemp.width + rtemp.x) > h ? (rtemp.x < 0 ? h // The frame is too big and also starts to the left
						: h - rtemp.x) : (rtemp.x < 0 ? rtemp.width + rtemp.x // The frame fits but starts to the left
								: rtemp.width);

				final int height = (rtemp.height + rtemp.y) > w ? (rtemp.y < 0 ? w // The frame is too big and also starts above the top
						: w - rtemp.y) : (rtemp.y < 0 ? rtemp.height + rtemp.y // The frame fits but starts above the top
								: rtemp.height);

				draw = new Rect(leftOffset, topOffset, width, height);
			}

			// The source row stride is prevWidth + 1 and the offsets are shifted by one; both
			// assume the source has a one-pixel border on its top and left.
			for (int y = draw.y; y < draw.bottom(); ++y)
				for (int x = draw.x; x < draw.right(); ++x)
					newPixels[remapIndex(x, y, rtemp.width, rtemp.height, rtemp.y * w + rtemp.x, w, transform)]
							= prevPixels[(prevWidth + 1) * (oldTop + y) + oldLeft + 1 + x];
		}
		// Pixels that no frame covers keep the magenta key colour.
		return newPixels;
	}

	/**
	 * Each 64-bit frame record holds six 10-bit fields (left, top, right and bottom in the source,
	 * then signed xAdd and yAdd for the destination), 60 bits in all, and the 4-bit blend op fills
	 * the last 4 bits.
	 */
	public static final Rect readFrameRect(byte[] imageData, int i)
	{
		int pos = 32 + 64 * i; // Where the frame starts
		int left = readBits(10, imageData, pos, false);
		pos += 10;
		int top = readBits(10, imageData, pos, false);
		pos += 10;
		int right = readBits(10, imageData, pos, false);
		pos += 10;
		int bottom = readBits(10, imageData, pos, false);
		pos += 10;
		int xAdd = readBits(10, imageData, pos, true);
		pos += 10;
		int yAdd = readBits(10, imageData, pos, true);
		// Width and height are inclusive: left 2 and right 5 give width 4. The position is taken
		// from the signed xAdd and yAdd fields, not from left and top.
		return new Rect(xAdd, yAdd, right - left + 1, bottom - top + 1);
	}

	/**
	 * Covers the eight flip and rotate combinations. Cases 4 to 7 swap x and y. Any other t
	 * returns -1, which makes the caller's array write throw.
	 */
	private final static int remapIndex(int x, int y, int w, int h, int off, int scanSize, int t)
	{
		// off is the destination top-left as a linear index. For t 0, x 2, y 1, scanSize 20 and
		// off 45 this gives 45 + 20 + 2 = 67.
		switch (t)
		{
		case 0:
			return off + scanSize * y + x;

		case 1:
			return off + scanSize * (h - y - 1) + x;

		case 2:
			return off + scanSize * y + w - x - 1;

		case 3:
			return off + scanSize * (h - y - 1) + w - x - 1;

		case 4:
			return off + scanSize * x + y;

		case 5:
			return off + scanSize * x + h - y - 1;

		case 6:
			return off + scanSize * (w - x - 1) + y;

		case 7:
			return off + scanSize * (w - x - 1) + h - y - 1;
		}

		return -1;
	}

	public static final Image createImage(byte[] pixels)
	{
		return Image.createImage(pixels, 0, pixels.length);
	}

	/**
	 * Converts the given SPR image data into a PNG stream. Only the selected palette chunk is kept; the palette entry
	 * of the first fully transparent index is set to magenta.
	 * 
	 * @param data
	 *            The byte array containing the SPR file
	 * @param offset
	 *            The starting offset of the data within the given byte array
	 * @param length
	 *            The length of the data within the array
	 * @param framesToInclude
	 *            The index of the palette chunk to include
	 * @param flags
	 *            Bit 0: pad the transparency chunk to the palette size with opaque entries
	 * @return The PNG stream, or null if the computed size does not match
	 */
	public static final byte[] convertToPng(byte[] data, int offset, int length, int framesToInclude, int flags)
	{
		// Bit 0 of flags enables tRNS padding; every other bit is ignored.
		final boolean paletteAlpha = (flags & 0x1) != 0;

		int toIndex = offset;
		int outPos = 0;
		int chunkType = 0;
		int frameCounter = 0;
		int chunkIndex = -1;
		// Five bytes are the flag byte and the two 16-bit dimensions. The optional frame-count
		// byte makes six.
		int headerSize = 5;
		int alphaIndex = -1;
		int flag, numF;

		// Parse sprite header
		if (((flag = data[toIndex++] & 0xff) & 0x8) != 0)
		{
			numF = data[toIndex++] & 0xff;
			headerSize++;
		}
		else
		{
			numF = 1;
			// Without a frame-count byte there is only one palette, so any requested index falls
			// back to 0.
			framesToInclude = 0;
		}

		// Width and height of the image
		int w = (data[toIndex++] & 0xff) << 8 | (data[toIndex++] & 0xff);
		int h = (data[toIndex++] & 0xff) << 8 | (data[toIndex++] & 0xff);
		// Starts from the input size without the header, plus 45 for the PNG signature, IHDR and
		// IEND (8 + 25 + 12). Chunks that are dropped are subtracted below; kept chunks add 8
		// because their 4-byte length prefix becomes length, type and CRC (12 bytes).
		int estSize = length - headerSize + 45;

		// First pass: compute the size of the resulting PNG stream
		int i = offset + headerSize;
		// Walks the chunks as findChunk does: j is the chunk index, and fC counts palette chunks,
		// index 2 and each repeat of 3.
		int j = 0;
		int fC = 0;
		int end = offset + length;
		int pL = 0;
		while (i < end)
		{
			if ((flag & 1 << j) != 0)
			{
				int p = Util.bytesToInt(data, i, true);
				// Only tRNS, IDAT and the selected palette are kept. The other palettes and the 0,
				// 1 and 6 chunks are subtracted together with their length prefixes.
				if (j != 4 && j != 5 && (j != 2 && j != 3 || fC != framesToInclude))
					estSize -= p + 4;
				else
					estSize += 8;

				// pL is taken from the index-2 palette. A 48-byte palette gives 16 entries.
				if (j == 2)
					pL = p / 3; // Palette size (divide by 3, as we have RGB)
				else if (j == 4)
				{
					if (paletteAlpha)
						estSize += pL - p;
					alphaIndex = 0;
					for (int k = 0; k < p; k++)
					{ // Find the first fully transparent palette index
						if (data[i + 4 + k] == 0)
						{
							alphaIndex = k;
							break;
						}
					}
				}

				if (j == 2 || j == 3)
					fC++;
				i += p + 4;
			}
			// Chunk index 3 repeats once per frame
			if (j == 3 && fC != numF)
				continue;
			j++;
		}

		// Now, start building the new byte array
		byte[] newData = new byte[estSize];

		while (toIndex < end)
		{
			int chunkLength;
			// The first iteration writes the signature and IHDR without reading input. toIndex
			// already points at the first chunk because the header was read above.
			if (outPos == 0)
			{
				// Set PNG header, width and height in the new array
				chunkLength = 13;
				java.lang.System.arraycopy(pngSignature, 0, newData, 0, pngSignature.length);
				outPos += pngSignature.length;
				java.lang.System.arraycopy(Util.intToBytes(13), 0, newData, outPos, 4); // Length of chunk
				java.lang.System.arraycopy(Util.intToBytes(0x49484452), 0, newData, outPos + 4, 4); // IHDR
				java.lang.System.arraycopy(Util.intToBytes(w), 0, newData, outPos + 8, 4);
				java.lang.System.arraycopy(Util.intToBytes(h), 0, newData, outPos + 12, 4);
				outPos += 16;
				newData[outPos] = 8; // 8 bpc
				newData[outPos + 1] = 3; // Color type 3, using palettes
				newData[outPos + 2] = 0; // Deflate
				newData[outPos + 3] = 0; // No filtering
				newData[outPos + 4] = 0; // No interlace
				outPos += 5;
			}
			else
			{
				boolean skip = false;
				// Stays on chunk index 3 until all numF palettes are read, mirroring the size
				// pass. The empty loop skips indices whose header flag bit is clear.
				if (chunkIndex != 3 || frameCounter == numF)
				{
					chunkIndex++;
					for (; (flag & 1 << chunkIndex) == 0; chunkIndex++)
					{
					}
				}
				chunkLength = Util.bytesToInt(data, toIndex, true);
				switch (chunkIndex)
				{
				case 0:
					chunkType = 0x664F4E54;
					skip = true;
					break;
				case 1:
					chunkType = 0x614D4153;
					skip = true;
					break;
				case 2:
				case 3:
					chunkType = 0x504C5445; // PLTE
					// frameCounter counts indices 2 and 3 together, so 0 selects the index-2
					// palette and 1 the first index-3 one.
					if (framesToInclude != frameCounter)
						skip = true;
					frameCounter++;
					break;
				case 4:
					chunkType = 0x74524E53; // tRNS
					break;
				case 5:
					chunkType = 0x49444154; // IDAT
					break;
				case 6:
					chunkType = 0x614D4146;
					skip = true;
					break;
				default:
					break;
				}
				if (skip)
				{
					toIndex += 4 + chunkLength;
					continue;
				}

				// Copy length, type and data of the chunk
				java.lang.System.arraycopy(data, toIndex, newData, outPos, 4);
				toIndex += 4;
				outPos += 4;
				java.lang.System.arraycopy(Util.intToBytes(chunkType), 0, newData, outPos, 4);
				outPos += 4;
				java.lang.System.arraycopy(data, toIndex, newData, outPos, chunkLength);
				toIndex += chunkLength;
				outPos += chunkLength;

				// Marks the first index with tRNS alpha 0 as magenta (FF 00 FF), the key colour
				// that composeFrames fills with. alphaIndex stays -1 when there is no tRNS chunk,
				// and is 0 when no zero alpha is found.
				if (chunkType == 0x504C5445 && alphaIndex >= 0)
				{
					// Set the transparent palette entry to magenta
					int chunkStart = outPos - chunkLength;
					// -1 as a byte is 0xFF.
					newData[chunkStart + 3 * alphaIndex] = -1;
					newData[chunkStart + 3 * alphaIndex + 1] = 0;
					newData[chunkStart + 3 * alphaIndex + 2] = -1;
				}
				if (chunkType == 0x74524E53 && paletteAlpha)
				{
					// Pad the transparency chunk to the palette size with opaque entries
					int chunkStart = outPos - chunkLength - 8;
					java.lang.System.arraycopy(Util.intToBytes(pL), 0, newData, chunkStart, 4);
					// Updated so the CRC below covers the padded data.
					chunkLength = pL;
					int paddedEnd = chunkStart + 8 + pL;
					while (outPos < paddedEnd)
					{
						newData[outPos++] = -1;
					}
				}
			}
			// CRC over chunk type and data
			java.lang.System.arraycopy(Util.intToBytes(crc32(newData, chunkLength + 4, outPos - chunkLength - 4)), 0,
					newData, outPos, 4);
			outPos += 4;
		}

		java.lang.System.arraycopy(Util.intToBytes(0), 0, newData, outPos, 4); // Length of IEND chunk
		java.lang.System.arraycopy(Util.intToBytes(0x49454E44), 0, newData, outPos + 4, 4); // IEND
		// IEND has no data, so its CRC is a fixed value.
		java.lang.System.arraycopy(Util.intToBytes(0xAE426082), 0, newData, outPos + 8, 4); // CRC for IEND
		outPos += 12;

		// Basic error checking
		if (outPos != newData.length)
		{
			return null;
		}

		return newData;
	}

	/**
	 * Finds the offset of the chunk with the given index in the given sprite data.
	 * 
	 * @param data
	 *            The byte array containing the SPR file
	 * @param offset
	 *            The starting offset of the data within the given byte array
	 * @param length
	 *            The length of the data within the array
	 * @param chunkIndex
	 *            The index of the chunk to find
	 * @return The offset of the given chunk, or '-1' if the chunk cannot be found
	 */
	private static final int findChunk(byte[] data, int offset, int length, int chunkIndex)
	{
		// Parse sprite header
		int i = offset + 5;
		// i starts past the 5-byte header, and a frame-count byte adds one more.
		int flag, numF;
		if (((flag = data[offset] & 0xff) & 0x8) != 0)
		{
			numF = data[offset + 1] & 0xff;
			i++;
		}
		else
		{
			numF = 1;
		}

		int j = 0;
		int fC = 0;
		int end = offset + length;
		// Must count chunks as convertToPng's size pass does, so chunk indices mean the same in
		// both.
		while (i < end)
		{
			if ((flag & 1 << j) != 0)
			{
				// Each chunk starts with a 4-byte big-endian length that is not counted in its
				// value; the returned offset points at that length field.
				if (j == chunkIndex)
					return i;

				i += Util.bytesToInt(data, i, true) + 4;

				if (j == 2 || j == 3)
					fC++;
			}
			// Chunk index 3 repeats once per frame
			if (j == 3 && fC != numF)
				continue;
			j++;
		}
		return -1;
	}

	/**
	 * Calculates the 32-bit CRC value of the input data in the specified region.
	 * 
	 * @param data
	 *            The PNG input data
	 * @param length
	 *            The length of the data (after the offset)
	 * @param offset
	 *            The starting offset within the array
	 * @return The CRC value of the specified data block
	 */
	public static final int crc32(byte[] data, int length, int offset)
	{
		// The table is built lazily; concurrent first calls may build it twice, with identical
		// contents.
		if (crcTable == null)
			initCrcTable();

		int l = offset + length, r = -1;
		// r starts as all ones and is inverted at the end, as the PNG CRC-32 requires. Masking
		// after the signed shift acts as an unsigned shift.
		for (int n = offset; n < l; n++)
			r = (crcTable[(r ^ data[n]) & 0xff] ^ (r >> 8) & 0x00ffffff);

		return (r ^ 0xffffffff);
	}

	/**
	 * Initialises the CRC table.
	 */
	private static final void initCrcTable()
	{
		crcTable = new int[256];

		for (int n = 0; n < 256; n++)
		{
			int c = n;
			for (byte bitIndex = 0; bitIndex < 8; bitIndex++)
			{
				boolean odd = (c & 1) == 1;
				// The mask clears the sign bit copied by the signed shift. 0xedb88320 is the
				// reflected CRC-32 polynomial.
				c = ((c >> 1) & 0x7fffffff);
				if (odd)
					c = 0xedb88320 ^ c;
			}

			crcTable[n] = c;
		}
	}

	/**
	 * Reads the given number of bits starting with the specified bit pos in a data array. If 'signed' is true the
	 * integer value gets converted to a signed integer.
	 *
	 * @param len
	 *            Length of return integer
	 * @param data
	 *            Data array to read the bits from
	 * @param bit
	 *            First bit to read, range: 0 to (data.length*8-1)
	 * @param signed
	 *            Treat value as signed?
	 * @return int value read from the data array
	 */
	public static final int readBits(int len, byte[] data, int bit, boolean signed)
	{
		// Bit 0 is the top bit of data[0]. readBits(4, {0xAB}, 4, false) returns 0xB = 11.
		int res = 0;
		// Bits are read MSB first within each byte and may span byte boundaries.
		for (int i = bit, c = 0; i < (bit + len); i++, c++)
		{
			if ((data[i / 8] & (1 << (7 - i % 8))) != 0)
				res |= (1 << (len - 1 - c));
		}
		// Two's complement sign extension: for len 10, the raw value 0x3FF becomes -1 and 0x200
		// becomes -512.
		if (signed && (res & (1 << len - 1)) != 0)
		{
			int negMask = (~res) & (((1 << len) - 1));
			res = -(negMask) - 1;
		}
		return res;
	}
}
