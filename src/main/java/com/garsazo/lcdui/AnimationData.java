/*
 * Decodes packed animation scripts into flat command tables and draws them through GraphicsUtil.
 * The static load must run first: it indexes shared control records in rawData and allocates the
 * header scratch array. Each constructor call runs readTable to size the frame arrays and then
 * decode, which unpacks every control through readControl into commands. draw walks a frame's
 * command indices and renders sprites, filled rectangles and text taken from resources.
 */
package com.garsazo.lcdui;

import com.garsazo.engine.CharTable;
import com.garsazo.engine.Rect;
import com.garsazo.sapi.AnimationControl;
import com.garsazo.utils.TextBuffer;
import com.garsazo.utils.Util;

public final class AnimationData {
	/**
	 * Resource slots each opcode takes in resourceIds: ops 0, 1 and 7 take one (a sprite), op 3
	 * takes two (font and text), the rest none.
	 */
	public static final int[] opStepCounts = { 1, 1, 0, 2, 0, 0, 0, 1};
	/**
	 * Shorts each decoded command occupies in commands, indexed by opcode; readTable sums these to
	 * size commands and readControl copies the value into recordWidth.
	 */
	public static final int[] opDataBits = { 4, 5, 9, 9, 9, 9, 9, 5};
	/**
	 * Byte length of an inline control per opcode, matching the fields readControl reads: op 0 is
	 * 4+10+10+16 = 40 bits = 5 bytes; op 3 is 50 bits, rounded up to 7.
	 */
	public static final int[] opCodeBits = { 5, 6, 6, 7, 7, 8, 7, 6};
	/**
	 * Shared scratch of 9 shorts: readTable leaves the totals in slots 0..3, then readControl
	 * overwrites it with one decoded command at a time.
	 */
	private static short[] header;
	private static int recordWidth;
	public static byte[] rawData;
	/**
	 * Byte offset of each shared record within rawData; as shorts they stay positive only below
	 * 32768.
	 */
	public static short[] recordOffsets;
	/**
	 * Per frame: slot 0 holds the 16-bit frame flags, slots 1..n the start index of each command
	 * in commands.
	 */
	public short[][] entries;
	public short[] commands;
	public Object[] resources;
	public short[] resourceIds;
	public static Rect clipRect;

	public AnimationData(byte[] data, int offset) {
		entries = readTable(data, offset);
		int commandCount;
		// readTable just stored each total split into high and low shorts; they must be read
		// before decode reuses header.
		commandCount = (header[0] & 65535) << 16 | header[1] & 65535;
		int resourceCount;
		resourceCount = (header[2] & 65535) << 16 | header[3] & 65535;
		commands = new short[commandCount];
		resources = new Object[resourceCount];
		resourceIds = new short[resourceCount];
		decode(data, offset, commands, entries, resourceIds);
		for (int i = 0; i < resourceIds.length; i++) {
			if (CharTable.objects[resourceIds[i]] != null) {
				resources[i] = CharTable.objects[resourceIds[i]];
			}
		}
	}

	public AnimationData() {
	}

	/**
	 * commands, entries and resourceIds get new arrays, but resources copies only references, so
	 * both objects share sprites, fonts and texts.
	 */
	public static final AnimationData copy(AnimationData source) {
		AnimationData result;
		result = new AnimationData();
		//creeaza mapa comenzilor animatiei
		result.commands = new short[source.commands.length];
		System.arraycopy(source.commands, 0, result.commands, 0,source.commands.length);
		result.entries = new short[source.entries.length][];
		for (int i = 0; i < source.entries.length; i++) {
			result.entries[i] = new short[source.entries[i].length];
			System.arraycopy(source.entries[i], 0, result.entries[i], 0,
					source.entries[i].length);
		}
		result.resources = new Object[source.resources.length];
		System.arraycopy(source.resources, 0, result.resources, 0,
				source.resources.length);
		result.resourceIds = new short[source.resourceIds.length];
		System.arraycopy(source.resourceIds, 0, result.resourceIds, 0,
				source.resourceIds.length);
		return result;
	}

	public static final void decode(byte[] data, int offset, short[] commandsOut, short[][] entriesOut, short[] resourceIdsOut) {
		int pos;
		pos = offset;
		byte entryCount;
		int commandPos;
		int resourcePos;
		entryCount = data[pos++];
		commandPos = 0;
		resourcePos = 0;
		try {
			for (int entryIdx = 0; entryIdx < entryCount; entryIdx++) {
				int slot;
				slot = 0;
				int readBits;
				readBits = (data[pos] & 255) << 8 | data[pos + 1] & 255;
				pos += 2;
				entriesOut[entryIdx][slot++] = (short) readBits;
				byte controlCount;
				controlCount = data[pos++];
				for (int controlIdx = 0; controlIdx < controlCount; controlIdx++) {
					entriesOut[entryIdx][slot++] = (short) commandPos;
					byte b;
					b = data[pos];
					// High bit set: a 15-bit index into recordOffsets plus a skipped third byte;
					// e.g. bytes 0x81 0x02 select record 258.
					if ((b & 128) != 0) {
						// referinta pe 3 octeti catre o comanda din rawData
						int low;
						int recordIdx;
						low = (data[pos + 1] & 255);
						recordIdx = ((b &= 127) << 8) + low;
						pos += 2;
						pos++;
						readControl(rawData, recordOffsets[recordIdx]);
					} else {
						readControl(data, pos);
						// header[0] is the opcode readControl just read, so the inline length is
						// known only after that call.
						pos += opCodeBits[header[0]];
					}
					// The CharTable id in the command is moved into resourceIdsOut and replaced by
					// its slot number, which draw uses to index resources; for text, slot+1 gets
					// id 0.
					switch (header[0]) {
					default:
						break;
					case 7:
					case 0:
					case 1:
						resourceIdsOut[resourcePos] = header[3];
						header[3] = (short) resourcePos;
						break;
					case 3:
						resourceIdsOut[resourcePos] = header[5];
						header[5] = (short) resourcePos;
						resourceIdsOut[resourcePos + 1] = 0;
						header[7] = (short) (resourcePos + 1);
						break;
					}
					System.arraycopy(header, 0, commandsOut, commandPos, recordWidth);
					commandPos += recordWidth;
					resourcePos += opStepCounts[header[0]];
				}
			}
		} catch (Exception e) {
			// A malformed script stops decoding here, leaving later commands and entry slots at
			// zero.
			e.printStackTrace();
		}
	}

	private static final void readControl(byte[] data, int offset) {
		int pos;
		pos = offset << 3;
		short op;
		op = (short) Util.readBits(4, data, pos);
		pos += 4;
		recordWidth = opDataBits[op];
		header[0] = op;
		header[1] = (short) Util.readBits(10, data, pos);
		pos += 10;
		header[2] = (short) Util.readBits(10, data, pos);
		pos += 10;
		
		//valorile pe 10 biti au bitul 9 ca semn: se transforma in valori negative
		if ((header[1] & 512) != 0) {
			// Sign-magnitude: e.g. 0x205 (517) loses bit 9 to give 5 and becomes -5.
			header[1] &= -513;
			header[1] = (short) -header[1];
		}

		//la fel
		if ((header[2] & 512) != 0) {
			header[2] &= -513;
			header[2] = (short) -header[2];
		}
		
		switch (op) {
		case 0:
			header[3] = (short) Util.readBits(16, data, pos);
			break;
		case 1:
		case 7:
			header[3] = (short) Util.readBits(16, data, pos);
			pos += 16;
			// 8-bit alpha; only partial values 1..254 trigger CharTable.preload of the resource.
			header[4] = (short) Util.readBits(8, data, pos);
			if (header[4] > 0 && header[4] < 255)
				CharTable.preload(header[3]);
			break;
		case 3:
			header[3] = (short) Util.readBits(9, data, pos);
			pos += 9;
			header[4] = (short) Util.readBits(9, data, pos);
			pos += 9;
			header[5] = (short) Util.readBits(5, data, pos);
			pos += 5;
			header[6] = (short) Util.readBits(3, data, pos);
			header[7] = 0;
			break;
		case 2:
			header[3] = (short) Util.readBits(9, data, pos);
			pos += 9;
			header[4] = (short) Util.readBits(9, data, pos);
			// Both color halves set to 255 give 0xFF00FF, which draw does not paint.
			header[5] = 255;
			header[6] = 255;
			break;
		default:
			System.out
					.println(new StringBuffer()
							.append("CONTROL ANIMATIE NEIMPLEMENTAT: ")
							.append(op).toString());
			break;
		}
	}

	public final void play(int frameIndex) {
		draw(frameIndex, (Rect) null);
	}

	public final void draw(int frameIndex, Rect area) {
		if (frameIndex < 0 || frameIndex >= entries.length)
			return;
		if (area != null && clipRect == null) {
			clipRect = new Rect(0, 0, 0, 0);
		}
		short[] frameEntries;
		//primeste tabelul cu intrari
		frameEntries = entries[frameIndex];
		//primeste numarul acestora
		int count;
		count = frameEntries.length - 1;
		for (int index = 1; index <= count; index++) {
			short command;
			command = frameEntries[index];
			short op;
			op = commands[command + 0];
			int x;
			x = commands[command + 1];
			short y;
			y = commands[command + 2];
			//daca e data o zona, se sar comenzile care nu o intersecteaza
			if (area != null) {
				int w, h;
				w = 0;
				h = 0;
				if (op != 3 && op != 2) {
					Sprite sprite;
					// Sprite commands are culled by the sprite's full size; rectangles and text
					// use their stored box.
					// A sprite not loaded yet keeps a size of 0, so its command is skipped.
					sprite = (Sprite) resources[commands[command + 3]];
					if (sprite != null) {
						w = sprite.width;
						h = sprite.height;
					}
				} else {
					w = commands[command + 3];
					h = commands[command + 4];
				}
				    clipRect.set(x, y, w, h);
					if (!clipRect.intersects(area))
						continue;
			}
			switch (op) {
			default:
				break;
			case 7:
			case 0:
			case 1:
			{
				Sprite sprite;
				// Ops 1 and 7 pass their stored alpha; op 0 draws opaque at 255.
				sprite = (Sprite) resources[commands[command + 3]];
				if (sprite != null)
					GraphicsUtil.drawSprite(sprite, x, y, op == 1 || op == 7 ? commands[command + 4] : 255);
			}
				break;
			case 2:
				int colorToDraw;
				// Color is rebuilt from two shorts: high 16 bits in slot 5, low in slot 6.
				colorToDraw = (commands[command + 5] & 65535) << 16
						| commands[command + 6] & 65535;
				//culoarea 0xFF00FF nu se deseneaza
				if (colorToDraw != (255 << 16 | 255)) {
					GraphicsUtil.setColor(colorToDraw);
					GraphicsUtil.fillRect(x, y, commands[command + 3], commands[command + 4]);
				}
				break;
			case 3:
				BitmapFont font;
				font = (BitmapFont) resources[commands[command + 5]];
				TextBuffer text;
				text = (TextBuffer) resources[commands[command + 7]];
				short align;//tip de centrare text pe axa OX
				align = commands[command + 6];
				int boxWidth;
				boxWidth = commands[command + 3];
				if (font == null || text == null)
					break;
				// The shift binds after the subtraction: box 100 and text width 40 give x += 30
				// for center (1) and x += 60 for right (2); other values keep left.
				switch (align) {
				case 1:
					x += boxWidth - font.stringWidth(text) >> 1;
					break;
				case 2:
					x += boxWidth - font.stringWidth(text);
					break;
				}
				GraphicsUtil.drawString(text, font, x, y, 4);
				break;
			}
		}
	}

	public final int getEntryCount(int index) {
		if(index < 0 || index >= entries.length)
			return -1;
		return entries[index].length - 1;
	}
	
	/**
	 * entryControlIdx is zero-based and skips the flags slot; the control gets the opcode, this
	 * object and the command's start index.
	 */
	public final AnimationControl getEntry(int entryIdx, int entryControlIdx) {
		if (entryIdx < 0 || entryIdx >= entries.length)
			return null;
		if (entryControlIdx < 0 || entryControlIdx + 1 >= entries[entryIdx].length)
			return null;
		short command;
		command = entries[entryIdx][entryControlIdx + 1];
		short code;
		code = commands[command];
		AnimationControl control;
		control = new AnimationControl(code, this, command);
		return control;
	}

	public static final void load(byte[] provideData, int offset) {
		int pos;
		pos = offset;
		byte flagCount;
		int skipLength;
		// A count byte followed by ceil(count/2) skipped bytes, e.g. 5 gives 3; they stay inside
		// rawData and its offsets.
		skipLength = (flagCount = provideData[pos++]) % 2 != 0 ? flagCount / 2 + 1 : flagCount / 2;
		System.arraycopy(provideData, pos, new byte[skipLength], 0, skipLength);
		pos += skipLength;
		int recordCount;
		recordCount = (provideData[pos] & 255) << 8 | provideData[pos + 1] & 255;
		pos += 2;
		recordOffsets = new short[recordCount];
		try {
			for (int recordIdx = 0; recordIdx < recordCount; recordIdx++) {
				recordOffsets[recordIdx] = (short) (pos - offset);
				// Each record's length follows from its 4-bit opcode, so records can only be
				// walked in order.
				pos += opCodeBits[Util.readBits(4, provideData, pos << 3)];
			}
			rawData = new byte[pos - offset];
			System.arraycopy(provideData, offset, rawData, 0, rawData.length);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		recordWidth = 0;
		header = new short[9];
	}

	/**
	 * Walks the same layout decode reads without storing commands, sizing one entry array per
	 * frame and totalling shorts and resource slots; totals go to header as high/low shorts, e.g.
	 * 70000 becomes 1 and 4464.
	 */
	public static final short[][] readTable(byte[] provideData, int tablePos) {
		int i;
		i = tablePos;
		int commandCount = 0;
		int resourceCount;
		resourceCount = 0;
		byte tableSize = 0;
		tableSize = provideData[i++];
		short[][] animationStates;
		animationStates = new short[tableSize][];
		for (int loadingState = 0; loadingState < tableSize; loadingState++) {
			i++;
			i++;
			int perform;
			byte effectCount = 0;
			effectCount = provideData[i++];
			for (int effectIdx = 0; effectIdx < effectCount; ++effectIdx) {
				byte b;
				b = provideData[i];
				if ((b & 128) != 0) {
					// referinta pe 3 octeti catre o comanda din rawData
					int recordIdx;
					int high;
					high = (provideData[i] & 127) << 8;
					recordIdx = high | provideData[i + 1] & 255;
					perform = Util.readBits(4, rawData, recordOffsets[recordIdx] << 3);
					i += 3;
				} else {
					perform = Util.readBits(4, provideData, i << 3);
					i += opCodeBits[perform];	
				}
				
				commandCount += opDataBits[perform];
				resourceCount += opStepCounts[perform];
			}
			
			animationStates[loadingState] = new short[effectCount + 1];
		}
		header[0] = (short) (commandCount >> 16 & 65535);
		header[1] = (short) (commandCount & 65535);
		header[2] = (short) (resourceCount >> 16 & 65535);
		header[3] = (short) (resourceCount & 65535);
		return animationStates;
	}

	public final int getFrameCount() {
		return entries.length;
	}

	public final int getFrameFlags(int frameIndex) {
		if (frameIndex < 0 || frameIndex >= entries.length)
			return 0;
		// Flags stored as short come back sign-extended, so values of 0x8000 and up are negative.
		return entries[frameIndex][0];
	}
}
