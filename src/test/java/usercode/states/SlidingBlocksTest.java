package usercode.states;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.garsazo.PhoneRunner;
import com.garsazo.engine.Phone;
import com.garsazo.engine.Rect;
import com.garsazo.states.StateManager;

import usercode.DeviceConfig;
import usercode.LookupTables;
import usercode.controls.PuzzleBoard;

/** Sliding blocks, tile 1 of the map, played with the keys. */
@RunWith(PhoneRunner.class)
@PhoneRunner.Midlet("com.garsazo.engine.AMAMIDlet")
public class SlidingBlocksTest
{
	// exit on the right of cell 17; an upright two-cell piece on cell 15, the exit piece on cell 12
	static final byte[] LAYOUT = { 17, 2, 15, 1, 12, 4 };

	static LevelState game()
	{
		return (LevelState) StateManager.states[LevelState.stateId7];
	}

	static Rect piece(int i) throws Exception
	{
		return ((Rect[]) Phone.field(game().puzzleView, "pieceBounds"))[i];
	}

	/** Opens the game from the play menu, past the round's intro, once its first board is built. */
	static void open() throws Exception
	{
		MenuJobsTest.play(2, -1);
		Phone.awaitState(StageIntroState.stateId15);
		// the first time, the intro's text and then the round's
		for (int i = 0; i < 2 && StateManager.currentIndex == StageIntroState.stateId15; i++) Phone.pressAndWait(-5);
		Phone.awaitState(LevelState.stateId7);
		Thread.sleep(1000);
	}

	/**
	 * Rebuilds the board with `*`, with no turn of the board: from the given layout, which the
	 * board being replaced saves as it goes, or else from the round's.
	 */
	static void rebuild(byte[] layout) throws Exception
	{
		Field seed = PuzzleBoard.class.getDeclaredField("shuffleSeed");
		seed.setAccessible(true);
		seed.setByte(null, (byte) 0);
		if (layout != null)
		{
			Field saved = PuzzleBoard.class.getDeclaredField("savedLayout");
			saved.setAccessible(true);
			saved.set(game().puzzleView, layout.clone());
			// the pieces' images, which a board built from a saved layout takes from entryIds
			DeviceConfig.entryIds[0] = 586;
			DeviceConfig.entryIds[1] = 639;
		}
		DeviceConfig.inSession = layout != null;
		Phone.pressAndWait(42);
	}

	static void keys(int[] keys) throws Exception
	{
		for (int i = 0; i < keys.length; i++) Phone.pressAndWait(keys[i]);
	}

	@Test
	public void piecesSlideIntoFreeCellsUpToTheFrameAndTheLastOneLeavingWinsTheRound() throws Exception
	{
		open();
		rebuild(LAYOUT);
		int moves = DeviceConfig.startOffset;
		assertEquals("[80,60,20,40]", piece(0).toString());
		assertEquals("[20,60,40,20]", piece(1).toString());

		// select the exit piece, then right: one cell, then the upright piece is in the way
		keys(new int[] { -3, -5, -4, -4 });
		assertEquals("[40,60,40,20]", piece(1).toString());
		// the upright piece goes down until the frame stops it, and left and right do not move it
		keys(new int[] { -5, -4, -5, -2, -2, -2, -4 });
		assertEquals("[80,100,20,40]", piece(0).toString());
		assertEquals(moves + 3, DeviceConfig.startOffset);

		// the exit piece leaves: the round is won in six moves more, under the par of 13
		keys(new int[] { -5, -3, -5, -4, -4, -4 });
		Thread.sleep(800);
		assertEquals(1, DeviceConfig.modeFlag);
		assertEquals(LookupTables.divisorsB[0], DeviceConfig.energyBuckets[0][0]);
		assertEquals(5 + 3, DeviceConfig.energyBuckets[0][1]);
		Phone.awaitState(StageIntroState.stateId15);
	}

	@Test
	public void starRebuildsTheBoardOfTheRoundFromItsLayout() throws Exception
	{
		open();
		rebuild(LAYOUT);
		keys(new int[] { -5, -2 });
		assertEquals(80, piece(0).y);

		rebuild(null);
		byte[] round = LevelConfig.layoutData[DeviceConfig.modeFlag];
		for (int i = 0; i < (round.length >> 1) - 1; i++)
		{
			assertEquals(round[(i + 1) << 1] % 6 * 20 + 20, piece(i).x);
			assertEquals(round[(i + 1) << 1] / 6 * 20 + 20, piece(i).y);
		}
	}
}
