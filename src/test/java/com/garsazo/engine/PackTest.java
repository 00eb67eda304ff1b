/*
 * Reads objects from CharTable by id and checks that each id range decodes to the class the game
 * casts it to, and that quiz answers are valid button numbers. Each test calls init first. The
 * second test shows that release alone leaves an entry readable and that the following sweep frees
 * it.
 */
package com.garsazo.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.garsazo.PhoneRunner;
import com.garsazo.lcdui.AnimationData;
import com.garsazo.lcdui.BitmapFont;
import com.garsazo.lcdui.Sprite;
import com.garsazo.media.SoundData;
import com.garsazo.utils.TextBuffer;

import usercode.states.LevelData;

/** The shipped pack, read through the phone's class loader as the game reads it. */
@RunWith(PhoneRunner.class)
public class PackTest
{
	/**
	 * Inclusive id ranges, given as first and last, walked by check.
	 */
	static final int[][] SPRITES = { { 479, 486 }, { 489, 490 }, { 497, 527 }, { 530, 535 }, { 538, 543 }, { 545, 549 }, { 552, 552 },
			{ 560, 561 }, { 563, 568 }, { 586, 625 }, { 639, 648 }, { 660, 660 }, { 696, 696 }, { 699, 710 }, { 712, 730 },
			{ 732, 759 }, { 937, 938 }, { 1053, 1053 }, { 1055, 1057 }, { 1062, 1068 } };
	static final int[][] LAYOUTS = { { 1799, 1805 }, { 1809, 1827 }, { 1829, 1830 }, { 1832, 1835 }, { 1837, 1837 }, { 1840, 1841 } };

	@Test
	public void everyIdTheCodeReadsDecodesToTheClassItsCallersCastItTo()
	{
		CharTable.init();
		// Each of the twenty scope ids from 1900 to 1919 must report type 6 before any is
		// unlocked.
		for (int scope = 1900; scope <= 1919; scope++) assertEquals(6, CharTable.getType(scope));
		CharTable.unlock(1900);
		check(SPRITES, Sprite.class);
		check(new int[][] { { 1073, 1075 } }, BitmapFont.class);
		check(new int[][] { { 1092, 1632 } }, TextBuffer.class);
		check(new int[][] { { 1787, 1793 } }, SoundData.class);
		check(LAYOUTS, AnimationData.class);
		// the layouts show decoded sprites
		assertNotNull(((AnimationData) CharTable.getObject(1835)).getEntry(0, 0).getFrame());

		// the quiz's right answers are button numbers
		for (int profile = 0; profile < LevelData.textIds.length; profile++)
			for (int i = 0; i < LevelData.textIds[profile].length; i += 2)
			{
				// Each textIds row holds pairs of a text id and a button count; the text at id
				// plus 2 must parse as a number from 1 to that count, for example 3 with four
				// buttons, and a non-numeric one fails in parseInt.
				int answer = Integer.parseInt(CharTable.getStorage(LevelData.textIds[profile][i] + 2).asString());
				assertTrue(answer >= 1 && answer <= LevelData.textIds[profile][i + 1]);
			}
		// Balances the unlock at the start of the test.
		CharTable.release(1900);
	}

	@Test
	public void leavingAStateScopeFreesItsEntriesAtTheNextSweep()
	{
		CharTable.init();
		CharTable.unlock(1903);
		assertNotNull(CharTable.getObject(660));
		CharTable.release(1903);
		assertNotNull(CharTable.getObject(660));
		CharTable.sweep();
		assertNull(CharTable.getObject(660));
		// After the sweep, the layout id 1800 gives null as well.
		assertNull(CharTable.getObject(1800));
	}

	static void check(int[][] ranges, Class type)
	{
		for (int r = 0; r < ranges.length; r++)
			for (int id = ranges[r][0]; id <= ranges[r][1]; id++)
				if (id != 731) assertEquals("id " + id, type, CharTable.getObject(id).getClass());
	}
}
