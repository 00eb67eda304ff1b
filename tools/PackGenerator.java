import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

/**
 * Writes the game's placeholder resource pack: /res (the entry table), /data0 (the streamed image
 * data), /gmg.txt (the app list) and its two PNG images, in the formats that CharTable.loadResource,
 * CharTable.decodeObject, DataReader and AMAMIDlet.loadConfig read. Art is plain boxes, fonts are
 * blocks, texts are their own ids.
 *
 * Run from the project root: java tools/PackGenerator.java [output folder]
 */
public class PackGenerator
{
	static final int TEXT = 1, IMAGE = 2, LAYOUT = 3, FONT = 4, LIST = 6, SPRITE = 7, CHUNK = 9, SOUND = 10, RECORDS = 11;

	/** Range flags per type: 1 inline, 8 an uncounted link, 16 a counted link. */
	static final Map<Integer, Integer> FLAGS = Map.of(TEXT, 1, IMAGE, 1 | 8, LAYOUT, 1 | 8, FONT, 1 | 8, LIST, 1,
			SPRITE, 1 | 16, CHUNK, 0, SOUND, 1, RECORDS, 1);

	/**
	 * link is the id this entry draws on (sprite to image, image or font to chunk, layout to
	 * LAYOUT_LINK), or 0. It is written only for types with flag 8 or 16.
	 */
	static class Entry
	{
		int type;
		int link;
		byte[] payload;

		Entry(int type, int link, byte[] payload)
		{
			this.type = type;
			this.link = link;
			this.payload = payload;
		}
	}

	/**
	 * Sorted so writePack walks ids in ascending order. A later put with the same id replaces the
	 * earlier entry.
	 */
	static final TreeMap<Integer, Entry> entries = new TreeMap<>();

	// Sprite sheets: one per colour, each a fill half and a darker outline half of SHEET x SHEET.
	static final int SHEET = 320;
	static final int[] COLOURS = { 0xE8D8A0, 0xA0C8E8, 0xB8E0A8, 0xE8B0B0, 0xC8B8E8, 0xF0C890, 0xA8E0D8, 0xD0D0D0 };
	/**
	 * Sheets use chunks 20 to 27 and images 100 to 107. Chunks handed out from 13 must stay below
	 * 20, or they replace a sheet's chunk.
	 */
	static final int FIRST_CHUNK = 20, FIRST_IMAGE = 100;
	/**
	 * A layout links the last sheet's data, so that the table decodes it after that data and after
	 * every sprite: an inline entry with no streamed link would be decoded ahead of all streamed
	 * data, before the sprites its controls show.
	 */
	static final int LAYOUT_LINK = FIRST_CHUNK + COLOURS.length - 1;
	static final List<List<byte[]>> sheetFrames = new ArrayList<>();
	// Chunks of single images and fonts take the ids below the sheets' chunks.
	static int nextChunk = 13, nextImage = FIRST_IMAGE + COLOURS.length;

	public static void main(String[] args) throws IOException
	{
		String out = args.length > 0 ? args[0] : "src/main/resources";
		new File(out).mkdirs();
		for (int i = 0; i < COLOURS.length; i++) sheetFrames.add(new ArrayList<>());

		// sprites() must run before the sheet chunks are built, because box() collects their
		// frames. The single sprite takes chunk 13 and image 108 here, before fonts() takes chunks
		// 14 to 16.
		sprites();
		for (int i = 0; i < COLOURS.length; i++)
		{
			entries.put(FIRST_CHUNK + i, new Entry(CHUNK, 0, sheetChunk(COLOURS[i], sheetFrames.get(i))));
			entries.put(FIRST_IMAGE + i, new Entry(IMAGE, FIRST_CHUNK + i, new byte[] { 0 }));
		}
		fonts();
		texts();
		sounds();
		layouts();
		lists();
		// Id 1930 leaves a gap after the lists (1900 to 1919), since ranges must not touch.
		entries.put(1930, new Entry(RECORDS, 0, sharedRecords()));

		writePack(out);
		writeApps(out);
	}

	// ---------------------------------------------------------------------------------- sprites

	static void sprites()
	{
		// level map
		box(479, 36, 150, false);
		for (int id = 480; id <= 484; id++) box(id, 36, 150, true);
		box(485, 320, 14, false);
		box(486, 36, 36, true);
		box(489, 320, 320, false);
		box(490, 320, 20, false);
		// a sprite with an image of its own, drawn half transparent by the main menu's layout
		single(487, 40, 40, 0xFF6060);
		// layout parts
		box(488, 70, 16, false);
		box(491, 40, 40, true);
		box(492, 16, 16, false);
		box(493, 120, 40, false);
		box(494, 170, 170, false);
		box(495, 320, 320, false);
		box(496, 170, 40, false);
		// board and quiz: walls, corners, items and marks
		box(497, 4, 18, false);
		box(498, 18, 4, false);
		for (int id = 499; id <= 502; id++) box(id, 4, 4, false);
		box(522, 4, 18, false);
		box(523, 18, 4, false);
		// the pushed block (514) is a mover, like the player: LevelBoard rests movers in a 12-pixel band
		for (int id = 503; id <= 515; id++) box(id, id == 514 ? 12 : 14, id == 514 ? 12 : 14, false);
		for (int id = 516; id <= 519; id++) box(id, 8, 8, false);
		box(520, 14, 14, false);
		box(521, 14, 14, false);
		for (int id : new int[] { 524, 525, 526, 527, 530, 531 }) box(id, 12, 16, false);
		// ordering options
		for (int id : new int[] { 532, 533, 534, 535, 538, 543, 545, 546, 547, 548, 549, 552 }) box(id, 24, 14, false);
		// text panels, menu marker, decorations, scroll buttons and backgrounds
		for (int id = 539; id <= 542; id++) box(id, 8, 8, false);
		box(560, 10, 10, false);
		box(561, 20, 20, false);
		box(563, 20, 20, false);
		for (int id = 564; id <= 567; id++) box(id, 12, 12, false);
		box(568, 320, 320, false);
		// sliding block pieces: two and three cells long, across and upright; the exit piece's types 4
		// and 6 (639, 641) are upright, as LevelConfig.layoutData and PuzzleBoard.rotateLayout take them
		for (int id : new int[] { 587, 589, 591, 593, 594, 596, 598, 600, 611, 613, 640, 642 }) box(id, 38, 18, false);
		for (int id : new int[] { 586, 588, 590, 592, 595, 597, 599, 601, 610, 612, 639, 641 }) box(id, 18, 38, false);
		for (int id : new int[] { 602, 604, 607, 609 }) box(id, 58, 18, false);
		for (int id : new int[] { 603, 605, 606, 608 }) box(id, 18, 58, false);
		for (int id = 614; id <= 621; id++) box(id, 8, 8, false);
		// the exit's mark, one for each side of the board
		for (int id = 622; id <= 625; id++) box(id, 20, 20, false);
		for (int id = 643; id <= 648; id++) box(id, 28, 28, false);
		box(660, 320, 320, false);
		box(696, 320, 320, false);
		// maze tiles and the player's frames
		// walls filled, goals (703 to 706) framed only
		for (int id = 699; id <= 710; id++) box(id, 16, 16, id >= 703 && id <= 706);
		for (int id = 712; id <= 750; id++) if (id != 731) box(id, 12, 12, false);
		for (int id = 751; id <= 759; id++) box(id, 16, 16, false);
		box(937, 20, 20, false);
		box(938, 20, 20, false);
		box(1053, 320, 320, false);
		for (int id = 1055; id <= 1057; id++) box(id, 60, 8, false);
		for (int id = 1062; id <= 1067; id++) box(id, 16, 14, false);
		box(1068, 6, 6, false);
	}

	/** A box sprite, filled with a black outline, or outline only, on the sheet of its colour. */
	static void box(int id, int w, int h, boolean outlineOnly)
	{
		// The sheet is chosen by id, so consecutive ids spread over the eight sheets. A sprite
		// stores its frame index in one byte, so a sheet holds at most 256 frames.
		int sheet = id % COLOURS.length;
		List<int[]> parts = new ArrayList<>();
		// The fill is taken from the left half, all index 0. w and h must not exceed SHEET, or the
		// part leaves that half.
		if (!outlineOnly) parts.add(new int[] { 0, 0, w, h, 0, 0 });
		// Outline strips one pixel wide come from the right half: top, bottom at dy h-1, left, and
		// right at dx w-1. A 36 x 150 box puts its bottom at 149.
		parts.add(new int[] { SHEET, 0, w, 1, 0, 0 });
		parts.add(new int[] { SHEET, 0, w, 1, 0, h - 1 });
		parts.add(new int[] { SHEET, 0, 1, h, 0, 0 });
		parts.add(new int[] { SHEET, 0, 1, h, w - 1, 0 });
		List<byte[]> frames = sheetFrames.get(sheet);
		frames.add(frame(w, h, parts));
		// The payload is the frame's position in its sheet's list.
		entries.put(id, new Entry(SPRITE, FIRST_IMAGE + sheet, new byte[] { (byte) (frames.size() - 1) }));
	}

	/** A sprite whose image is its own, one part covering the whole image. */
	static void single(int id, int w, int h, int colour)
	{
		List<byte[]> frames = new ArrayList<>();
		frames.add(frame(w, h, List.of(new int[] { 0, 0, w, h, 0, 0 })));
		// All zeros, so every pixel takes palette index 0, the given colour.
		byte[] pixels = new byte[w * h];
		int imageId = image(chunk(w, h, pixels, new int[] { colour }, frames, null));
		entries.put(id, new Entry(SPRITE, imageId, new byte[] { 0 }));
	}

	/** Adds the chunk and an image showing it with palette 0; returns the image's id. */
	static int image(byte[] chunk)
	{
		entries.put(nextChunk, new Entry(CHUNK, 0, chunk));
		entries.put(nextImage, new Entry(IMAGE, nextChunk++, new byte[] { 0 }));
		return nextImage++;
	}

	/** Frame record: part count, 12-bit width and height, then 64-bit parts. */
	static byte[] frame(int w, int h, List<int[]> parts)
	{
		BitWriter b = new BitWriter();
		b.put(parts.size(), 8);
		b.put(w, 12);
		b.put(h, 12);
		for (int[] p : parts)
		{
			// source x, y, inclusive right and bottom, placement dx, dy, transform 0
			b.put(p[0], 10);
			b.put(p[1], 10);
			// The inclusive right edge is x + w - 1. For each outline strip's right edge that is
			// 320 + 1 - 1 = 320. Ten bits hold 639, the sheet's widest x.
			b.put(p[0] + p[2] - 1, 10);
			b.put(p[1] + p[3] - 1, 10);
			// Masking keeps a negative offset from spilling into the next field.
			b.put(p[4] & 1023, 10);
			b.put(p[5] & 1023, 10);
			b.put(0, 4);
		}
		return b.bytes();
	}

	static byte[] sheetChunk(int colour, List<byte[]> frames)
	{
		// The sheet is 640 x 320, one byte per pixel. The right half is set to palette index 1
		// (outline); the left half stays 0 (the sheet's colour).
		byte[] pixels = new byte[2 * SHEET * SHEET];
		for (int y = 0; y < SHEET; y++)
			for (int x = SHEET; x < 2 * SHEET; x++)
				pixels[y * 2 * SHEET + x] = 1;
		return chunk(2 * SHEET, SHEET, pixels, new int[] { colour, 0x202020 }, frames, null);
	}

	/**
	 * The image container DataReader reads: flag byte, u16 width and height, then the chunks the
	 * flag names, each a u32 length and its data: 1 frame table, 2 palette, 5 zlib rows, 6 glyphs.
	 */
	static byte[] chunk(int w, int h, byte[] pixels, int[] palette, List<byte[]> frames, byte[] glyphs)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Flag bit n has value 1 << n. Palette (4) and rows (32) are always present; the frame
		// table (2) only with frames, glyphs (64) only for a font. Sections follow in that bit
		// order.
		int flag = 4 | 32 | (frames != null ? 2 : 0) | (glyphs != null ? 64 : 0);
		out.write(flag);
		// Width and height are big-endian u16; write keeps the low byte.
		out.write(w >> 8);
		out.write(w);
		out.write(h >> 8);
		out.write(h);
		if (frames != null)
		{
			ByteArrayOutputStream table = new ByteArrayOutputStream();
			// The frame count is one byte, so more than 255 frames would wrap.
			table.write(frames.size());
			for (byte[] f : frames) table.writeBytes(f);
			section(out, table.toByteArray());
		}
		byte[] rgb = new byte[palette.length * 3];
		for (int i = 0; i < palette.length; i++)
		{
			rgb[i * 3] = (byte) (palette[i] >> 16);
			rgb[i * 3 + 1] = (byte) (palette[i] >> 8);
			rgb[i * 3 + 2] = (byte) palette[i];
		}
		section(out, rgb);
		ByteArrayOutputStream rows = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++)
		{
			// Each row starts with a 0 byte, so the input is h * (w + 1) bytes: 320 * 641 = 205120
			// for a sheet.
			rows.write(0);
			rows.write(pixels, y * w, w);
		}
		// Deflater's default output carries the zlib header and checksum.
		Deflater deflater = new Deflater(9);
		deflater.setInput(rows.toByteArray());
		deflater.finish();
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		// Deflating until finished collects output larger than the buffer over several passes.
		byte[] buf = new byte[4096];
		while (!deflater.finished()) zipped.write(buf, 0, deflater.deflate(buf));
		section(out, zipped.toByteArray());
		if (glyphs != null) section(out, glyphs);
		return out.toByteArray();
	}

	static void section(ByteArrayOutputStream out, byte[] data)
	{
		// The section length is big endian, unlike the little-endian le() used for /res.
		out.write(data.length >>> 24);
		out.write(data.length >>> 16);
		out.write(data.length >>> 8);
		out.write(data.length);
		out.writeBytes(data);
	}

	// ------------------------------------------------------------------------------------ fonts

	/**
	 * Fonts 1073 to 1075: every printable character a solid block in the font's colour, and the
	 * line break, with which a text box starts each line after the first, drawn as nothing.
	 */
	static void fonts()
	{
		// Each row is id, height, glyph width, colour. width - 1 and height - 3 must each fit in 5
		// bits.
		int[][] fonts = { { 1073, 10, 5, 0x102080 }, { 1074, 14, 7, 0x801020 }, { 1075, 10, 5, 0x106010 } };
		for (int[] f : fonts)
		{
			int height = f[1], width = f[2];
			BitWriter g = new BitWriter();
			// 96 glyphs: the 95 printable codes 32 to 126, plus the line break.
			g.put(127 - 32 + 1, 8);
			g.put(height, 8);
			g.put(0, 16);
			g.put(10, 16);
			for (int c = 32; c < 127; c++)
			{
				boolean space = c == ' ';
				// short header: flag 0, 9-bit advance, 6-bit part count; then the 16-bit code
				g.put(0, 1);
				// An advance of width + 1 leaves a one-pixel gap between blocks.
				g.put(width + 1, 9);
				// The space has no parts, so no part fields follow its code.
				g.put(space ? 0 : 1, 6);
				g.put(c, 16);
				if (!space)
				{
					// source x, y, width - 1, height - 1, dx, dy
					g.put(0, 10);
					g.put(0, 10);
					g.put(width - 1, 5);
					// The block is height - 2 rows tall, one row down: 8 rows for the 10-pixel
					// fonts, 12 for 1074.
					g.put(height - 3, 5);
					g.put(0, 5);
					g.put(1, 5);
				}
			}
			byte[] pixels = new byte[width * height];
			entries.put(nextChunk, new Entry(CHUNK, 0, chunk(width, height, pixels, new int[] { f[3] }, null, g.bytes())));
			entries.put(f[0], new Entry(FONT, nextChunk++, new byte[] { 0 }));
		}
	}

	// ------------------------------------------------------------------------------------ texts

	/**
	 * Texts 1092 to 1632 hold their own id, such as T1160, except the quiz's right-button texts:
	 * for each level id B of LevelData.textIds, B+2 holds a number from 1 to its button count. The
	 * texts shown in scrolling boxes (the two text pages, the tips and the stage intros) run over
	 * thirty lines, each starting with the id.
	 */
	static void texts() throws IOException
	{
		Map<Integer, String> special = new TreeMap<>();
		// The relative path requires running from the project root; elsewhere this throws an
		// IOException.
		String levelData = new String(Files.readAllBytes(Paths.get("src/main/java/usercode/states/LevelData.java")), StandardCharsets.UTF_8);
		// Matches "N + LevelMapState.textOffset, M", where N is the level's base text id and M its
		// button count.
		Matcher m = Pattern.compile("(\\d+) \\+ LevelMapState\\.textOffset,\\s*(\\d+)").matcher(levelData);
		while (m.find())
		{
			int base = Integer.parseInt(m.group(1)), count = Integer.parseInt(m.group(2));
			// The value stays within 1 to count. For base 1200 and count 4, 150 % 4 = 2 gives "3".
			// A count of 0 throws ArithmeticException.
			special.put(base + 2, Integer.toString(base / 8 % count + 1));
		}
		// This replaces any value found above for the same id. The lines are "T1134", then "T1134
		// 2" through "T1134 30".
		for (int id : new int[] { 1134, 1136, 1268, 1620, 1622, 1624, 1626, 1628, 1630, 1632 })
		{
			StringBuilder lines = new StringBuilder("T" + id);
			for (int line = 2; line <= 30; line++) lines.append("\nT").append(id).append(' ').append(line);
			special.put(id, lines.toString());
		}
		for (int id = 1092; id <= 1632; id++)
		{
			byte[] text = special.getOrDefault(id, "T" + id).getBytes(StandardCharsets.ISO_8859_1);
			// Byte 0 stays 0 and bytes 1 and 2 hold the length little endian, so a text is at most
			// 65535 bytes.
			byte[] payload = new byte[3 + text.length];
			payload[1] = (byte) text.length;
			payload[2] = (byte) (text.length >> 8);
			System.arraycopy(text, 0, payload, 3, text.length);
			entries.put(id, new Entry(TEXT, 0, payload));
		}
	}

	// ----------------------------------------------------------------------------------- sounds

	/** Sounds 1787 to 1793: a tenth of a second of silence, 8 kHz 8-bit mono WAV. */
	static void sounds()
	{
		int samples = 800;
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		wav.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		// The RIFF size is the file length less 8: 36 header bytes plus 800 samples gives 836.
		le(wav, 36 + samples, 4);
		wav.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		le(wav, 16, 4);
		// Format 1 (PCM), one channel.
		le(wav, 1, 2);
		le(wav, 1, 2);
		le(wav, 8000, 4);
		// The byte rate is 8000 Hz x 1 channel x 1 byte. Block align is 1 and there are 8 bits per
		// sample.
		le(wav, 8000, 4);
		le(wav, 1, 2);
		le(wav, 8, 2);
		wav.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		le(wav, samples, 4);
		// 8-bit WAV samples are unsigned, so 128 is silence.
		for (int i = 0; i < samples; i++) wav.write(128);
		for (int id = 1787; id <= 1793; id++) entries.put(id, new Entry(SOUND, 0, wav.toByteArray()));
	}

	// ---------------------------------------------------------------------------------- layouts

	static void layouts()
	{
		// stage intro: a panel, two bars, the stage's sprite (control 3) and its text box (4)
		layout(1799, fr(0, sprite(0, 0, 494), rect(4, 4, 162, 16), rect(4, 150, 162, 16), sprite(71, 24, 643), text(8, 60, 154, 86)));
		// sliding blocks: background, a header paging to the board area, the exit panel
		layout(1800, fr(0, sprite(0, 0, 495)));
		layout(1801, fr(150, rect(0, 0, 120, 120), sprite(0, 0, 492)), fr(150, rect(0, 0, 120, 120), sprite(52, 0, 492)),
				fr(150, rect(0, 0, 120, 120), sprite(104, 0, 492)));
		layout(1802, fr(200, rect(0, 0, 20, 20), sprite(2, 2, 492)), fr(200, rect(0, 0, 20, 20), sprite(4, 4, 492)));
		// arithmetic: drifting sprites and the candidates' panel
		layout(1803, fr(0, sprite(0, 30, 643), sprite(50, 60, 644), sprite(100, 40, 645), sprite(150, 70, 646)));
		layout(1804, fr(0, rect(0, 0, 170, 40)));
		// the intro pages
		layout(1805, fr(1200, sprite(0, 0, 495), sprite(35, 75, 494), sprite(106, 146, 643)),
				fr(1200, sprite(0, 0, 495), sprite(35, 75, 494), sprite(106, 146, 644)),
				fr(1200, sprite(0, 0, 495), sprite(35, 75, 494), sprite(106, 146, 645)));
		layout(1809, fr(0, sprite(0, 0, 495)));
		mazes();
		// icon pick: backdrop, frame with the mark (1) below the cells and above the cursor, arrow
		// anchors (2, 3) and cursor (4)
		layout(1822, fr(0, sprite(0, 0, 495)));
		layout(1823, fr(0, rect(0, 0, 170, 170), sprite(75, 60, 937), rect(4, 120, 16, 16), rect(150, 120, 16, 16), sprite(65, 100, 491)));
		layout(1824, fr(100, sprite(0, 0, 526)), fr(100, sprite(2, 0, 526)));
		layout(1825, fr(100, sprite(0, 0, 527)), fr(100, sprite(2, 0, 527)));
		// icon pick cells: centred in the 202-wide design square (Util.lastTouchPoint), as
		// CarouselPicker.layoutCells places them
		for (int id = 1826; id <= 1827; id++)
			layout(id, fr(100, rect(81, 0, 40, 50), sprite(93, 0, 492), text(81, 40, 40, 10)),
					fr(100, rect(81, 0, 40, 50), sprite(93, 4, 492), text(81, 40, 40, 10)));
		// ordering: the picture behind the slots, on a background
		layout(1829, fr(0, sprite(0, 0, 495), sprite(35, 80, 494)));
		// quiz: labels row (0), text box (2), buttons row (3), scroll arrows (4, 5)
		layout(1830, fr(0, rect(0, 0, 170, 20), sprite(0, 20, 496), text(10, 24, 150, 100), rect(5, 130, 160, 24), sprite(0, 60, 524), sprite(158, 60, 531)));
		// The second frame's x is 30, 60 and 90 for ids 1832 to 1834.
		for (int id = 1832; id <= 1834; id++)
			layout(id, fr(300, sprite(0, 2, 492)), fr(300, sprite(30 * (id - 1831), 2, 492)));
		// main menu: background, title bar, the menu's area (3); a second frame, which the menu never
		// shows, holds a half transparent badge, whose pixels the table builds when it decodes this
		layout(1835, fr(0, sprite(0, 0, 495), sprite(0, 0, 490), rect(0, 0, 4, 4), rect(0, 0, 150, 130)), fr(0, alpha(120, 200, 487, 128)));
		// level map title (0) and average (2)
		layout(1837, fr(0, text(0, 0, 140, 16), rect(140, 0, 4, 16), text(144, 0, 50, 16)));
		// timer panels: panel (0) and label (2)
		for (int id = 1840; id <= 1841; id++) layout(id, fr(0, sprite(0, 0, 488), rect(0, 0, 70, 16), text(2, 2, 66, 12)));
	}

	/**
	 * Mazes 1810 to 1821 on a 16-pixel grid: a wall frame open at the top, the player (712) in the
	 * gap's column, the goal entered moving right (704) on the right; later mazes add a power tile,
	 * bonus tiles and a pair of portals. Control 0 is a wall, so no bonus or portal sits at index 0.
	 */
	static void mazes()
	{
		// n % 3 of 0 gives the bare frame, 1 adds the power and bonus tiles, and 2 also adds the
		// portals.
		for (int n = 0; n < 12; n++)
		{
			List<byte[]> c = new ArrayList<>();
			// 11 x 11 cells one row down. The top row skips column 5, its walls cycle 699 to 702,
			// and the first wall added is control 0. That makes 40 to 45 controls, within the
			// one-byte count.
			int cols = 11, rows = 11, ox = 0, oy = 16;
			for (int x = 0; x < cols; x++)
				if (x != 5) c.add(sprite(ox + x * 16, oy, 699 + x % 4));
			for (int x = 0; x < cols; x++) c.add(sprite(ox + x * 16, oy + (rows - 1) * 16, 699 + x % 4));
			for (int y = 1; y < rows - 1; y++)
			{
				c.add(sprite(ox, oy + y * 16, 700));
				// The right wall is open at row 5, where the goal goes.
				if (y != 5) c.add(sprite(ox + (cols - 1) * 16, oy + y * 16, 701));
			}
			c.add(sprite(ox + (cols - 1) * 16, oy + 5 * 16, 704));
			// Offset 2 centres the 12-pixel player in its 16-pixel cell.
			c.add(sprite(ox + 5 * 16 + 2, oy + 5 * 16 + 2, 712));
			if (n % 3 >= 1)
			{
				c.add(sprite(ox + 3 * 16, oy + 8 * 16, 710));
				c.add(sprite(ox + 7 * 16, oy + 2 * 16, 751));
				c.add(sprite(ox + 8 * 16, oy + 2 * 16, 751));
			}
			if (n % 3 == 2)
			{
				c.add(sprite(ox + 5 * 16, oy + 7 * 16, 752));
				c.add(sprite(ox + 8 * 16, oy + 8 * 16, 752));
			}
			layout(1810 + n, fr(0, c.toArray(new byte[0][])));
		}
	}

	/**
	 * Control kinds in 4 bits: 0 sprite, 1 sprite with alpha, 2 area, 3 text box.
	 */
	static byte[] sprite(int x, int y, int id)
	{
		BitWriter b = new BitWriter();
		b.put(0, 4);
		xy(b, x, y);
		b.put(id, 16);
		return b.bytes();
	}

	static byte[] alpha(int x, int y, int id, int alpha)
	{
		BitWriter b = new BitWriter();
		b.put(1, 4);
		xy(b, x, y);
		b.put(id, 16);
		b.put(alpha, 8);
		return b.bytes();
	}

	/** An area: drawn in the skipped colour, so only its bounds count. */
	static byte[] rect(int x, int y, int w, int h)
	{
		BitWriter b = new BitWriter();
		b.put(2, 4);
		xy(b, x, y);
		// Width and height in 9 bits, up to 511.
		b.put(w, 9);
		b.put(h, 9);
		return b.bytes();
	}

	/** A text box with no font, filled by the code that uses it. */
	static byte[] text(int x, int y, int w, int h)
	{
		BitWriter b = new BitWriter();
		b.put(3, 4);
		xy(b, x, y);
		b.put(w, 9);
		b.put(h, 9);
		b.put(0, 5);
		b.put(0, 3);
		return b.bytes();
	}

	/** 10-bit sign and magnitude coordinates. */
	static void xy(BitWriter b, int x, int y)
	{
		// Bit 512 is the sign and the magnitude is at most 511, so -5 becomes 517.
		b.put(x < 0 ? 512 | -x : x, 10);
		b.put(y < 0 ? 512 | -y : y, 10);
	}

	/** A frame: 16-bit flags (PageView's time for the frame), control count, controls. */
	static byte[] fr(int millis, byte[]... controls)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Millis is big endian, up to 65535. The control count is one byte.
		out.write(millis >> 8);
		out.write(millis);
		out.write(controls.length);
		for (byte[] c : controls) out.writeBytes(c);
		return out.toByteArray();
	}

	static void layout(int id, byte[]... frames)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The frame count is one byte.
		out.write(frames.length);
		for (byte[] f : frames) out.writeBytes(f);
		entries.put(id, new Entry(LAYOUT, LAYOUT_LINK, out.toByteArray()));
	}

	/** The shared animation records that CharTable.init unlocks: one area record. */
	static byte[] sharedRecords()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// These are the same bytes as fr(0, rect(0, 0, 1, 1)).
		out.write(0);
		out.write(0);
		out.write(1);
		out.writeBytes(rect(0, 0, 1, 1));
		return out.toByteArray();
	}

	// ------------------------------------------------------------------------------------ lists

	/** State scopes 1900 to 1919: each lists every group of content. */
	static void lists()
	{
		// A u16 count, then each type code as a u16, little endian. All 20 scopes get identical
		// copies.
		int[] groups = { TEXT, IMAGE, LAYOUT, FONT, SPRITE, SOUND };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		le(out, groups.length, 2);
		for (int g : groups) le(out, g, 2);
		for (int id = 1900; id <= 1919; id++) entries.put(id, new Entry(LIST, 0, out.toByteArray()));
	}

	// ------------------------------------------------------------------------------------- pack

	/**
	 * /res: a header record, then one range record per type in ascending id order. Streamed chunk
	 * data goes to /data0 in id order.
	 */
	static void writePack(String out) throws IOException
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		ByteArrayOutputStream res = new ByteArrayOutputStream();
		List<int[]> ranges = new ArrayList<>();
		for (Map.Entry<Integer, Entry> e : entries.entrySet())
		{
			// Consecutive ids of one type join a single range. Unused ids inside it are written
			// with an empty payload and link 0.
			int[] last = ranges.isEmpty() ? null : ranges.get(ranges.size() - 1);
			if (last != null && last[0] == e.getValue().type) last[2] = e.getKey();
			else ranges.add(new int[] { e.getValue().type, e.getKey(), e.getKey() });
		}
		// Each range must start at least two ids past the previous range's end, so one ending at
		// 1919 forbids the next starting at 1920.
		for (int i = 1; i < ranges.size(); i++)
			if (ranges.get(i)[1] <= ranges.get(i - 1)[2] + 1)
				throw new IllegalStateException("ranges " + ranges.get(i - 1)[1] + " and " + ranges.get(i)[1] + " touch");
		// The count is the highest id plus two, so 1930 gives 1932.
		int entryCount = entries.lastKey() + 2;

		int streamed = 0;
		// Only chunks lack the inline flag, so this totals the chunk bytes. It is stored in 3
		// bytes, so /data0 must stay under 16 MB.
		for (Entry e : entries.values()) if (FLAGS.get(e.type) == 0) streamed += e.payload.length;

		ByteArrayOutputStream header = new ByteArrayOutputStream();
		// Header layout: byte 0, u16 entry count, byte 1, u24 0, u24 streamed size.
		header.write(0);
		le(header, entryCount, 2);
		header.write(1);
		le(header, 0, 3);
		le(header, streamed, 3);
		record(res, 1, header.toByteArray());

		for (int[] r : ranges)
		{
			int type = r[0], flags = FLAGS.get(type);
			// Each type gets exactly one range, so a type's ids must not be interleaved with
			// another type's ids.
			if (ranges.stream().filter(x -> x[0] == type).count() > 1) throw new IllegalStateException("two ranges of type " + type);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(type);
			body.write(flags);
			// A streamed range records where its data starts in /data0, which is the count of
			// bytes written there by earlier streamed ranges.
			if ((flags & 1) == 0) le(body, stream.size(), 3);
			le(body, r[1], 2);
			le(body, r[2] - r[1] + 1, 2);
			for (int id = r[1]; id <= r[2]; id++)
			{
				Entry e = entries.get(id);
				byte[] payload = e == null ? new byte[0] : e.payload;
				// Flags 8 and 16 both carry a 2-byte link. Lengths are u16, so a payload must stay
				// under 64 KB.
				if ((flags & 24) != 0) le(body, e == null ? 0 : e.link, 2);
				le(body, payload.length, 2);
				if ((flags & 1) != 0) body.writeBytes(payload);
				else stream.writeBytes(payload);
			}
			// The limit covers the whole record body, inline payloads included.
			if (body.size() > 32 * 1024) throw new IllegalStateException("range " + r[1] + " is over 32 KB");
			record(res, 2, body.toByteArray());
		}

		try (FileOutputStream f = new FileOutputStream(new File(out, "res"))) { f.write(res.toByteArray()); }
		try (FileOutputStream f = new FileOutputStream(new File(out, "data0"))) { f.write(stream.toByteArray()); }
	}

	static void record(ByteArrayOutputStream res, int type, byte[] body)
	{
		// A record is a type byte (1 header, 2 range), a u32 little-endian length, then the body.
		res.write(type);
		le(res, body.length, 4);
		res.writeBytes(body);
	}

	static void le(ByteArrayOutputStream out, int value, int bytes)
	{
		// Writes the low byte first. write keeps only the low 8 bits, so bits beyond `bytes` are
		// dropped silently.
		for (int i = 0; i < bytes; i++) out.write(value >> (8 * i));
	}

	// ------------------------------------------------------------------------------------- apps

	/** The app list: two apps, CR line ends, each image a plain PNG in the jar's root. */
	static void writeApps(String out) throws IOException
	{
		// The last field is the image's fill colour as hex RGB.
		String[][] apps = { { "App one", "http://localhost/app-one", "app1.png", "3070C0" }, { "App two", "http://localhost/app-two", "app2.png", "C07030" } };
		StringBuilder list = new StringBuilder();
		for (String[] app : apps)
		{
			list.append("apptext: ").append(app[0]).append('\r');
			list.append("appurl: ").append(app[1]).append('\r');
			list.append("appimg: ").append(app[2]).append('\r');
			// 64 x 64 with a 2-pixel black border.
			BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 64; y++)
				for (int x = 0; x < 64; x++)
					img.setRGB(x, y, x < 2 || y < 2 || x > 61 || y > 61 ? 0 : Integer.parseInt(app[3], 16));
			ImageIO.write(img, "png", new File(out, app[2]));
		}
		Files.write(Paths.get(out, "gmg.txt"), list.toString().getBytes(StandardCharsets.US_ASCII));
	}

	/** Writes values most significant bit first, as Util.readBits reads them. */
	static class BitWriter
	{
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private int current, count;

		void put(int value, int bits)
		{
			for (int i = bits - 1; i >= 0; i--)
			{
				// Takes the low `bits` bits of value, highest first, and drops higher bits, so
				// put(5, 3) writes 101.
				current = current << 1 | (value >> i & 1);
				if (++count == 8)
				{
					out.write(current);
					current = count = 0;
				}
			}
		}

		byte[] bytes()
		{
			// Pads a partial byte with zero bits, so put(5, 3) then bytes() gives 0xA0.
			if (count > 0) put(0, 8 - count);
			return out.toByteArray();
		}
	}
}
