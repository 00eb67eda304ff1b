package usercode.states;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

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
		// -1 leaves the intro unmarked.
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
		// The seed is static; 0 builds the board with no turn.
		seed.setByte(null, (byte) 0);
		if (layout != null)
		{
			Field saved = PuzzleBoard.class.getDeclaredField("savedLayout");
			saved.setAccessible(true);
			// A copy, because the board saves its layout into this array as it goes and LAYOUT
			// must stay as written.
			saved.set(game().puzzleView, layout.clone());
			// the pieces' images, which a board built from a saved layout takes from slidingImages
			DeviceConfig.slidingImages[0] = 586;
			DeviceConfig.slidingImages[1] = 639;
		}
		// isLoaded picks the saved layout over the round's.
		DeviceConfig.isLoaded = layout != null;
		// 42 is the key code of '*'.
		Phone.pressAndWait(42);
	}

	static void keys(int[] keys) throws Exception
	{
		for (int i = 0; i < keys.length; i++) Phone.pressAndWait(keys[i]);
	}

	/**
	 * Builds the round's board as the game does when a round starts, until it comes unturned, with
	 * no moves counted yet.
	 */
	static void buildUnturned() throws Exception
	{
		final Method start = LevelState.class.getDeclaredMethod("startRound", boolean.class);
		final Field seed = PuzzleBoard.class.getDeclaredField("shuffleSeed");
		start.setAccessible(true);
		seed.setAccessible(true);
		DeviceConfig.isLoaded = false;
		DeviceConfig.slidingMoves = 0;
		Phone.onLoop(new Runnable()
		{
			public void run()
			{
				try
				{
					// startRound is repeated until it leaves the seed at 0, which means an
					// unturned board.
					do start.invoke(game(), Boolean.TRUE); while (seed.getByte(null) != 0);
				}
				catch (Exception e)
				{
					// The reflection exceptions are wrapped because Runnable.run cannot throw
					// them.
					throw new RuntimeException(e);
				}
			}
		});
	}

	@Test
	public void theRoundsOwnLayoutIsWonByClearingTheWayAndMovingTheExitPieceOut() throws Exception
	{
		open();
		buildUnturned();
		// layoutData[0]: exit at the top of column 2; three long pieces across rows 0 to 2, the
		// upright exit piece last, in rows 4 and 5 of column 2
		assertEquals("[20,20,60,20]", piece(0).toString());
		assertEquals("[60,100,20,40]", piece(6).toString());

		// the long piece of row 0 goes right until the frame stops it; then row 1's
		keys(new int[] { -5, -4, -4, -4, -4 });
		// x 80 is column 3, so the 60 px piece fills columns 3 to 5, against the frame of the
		// 6-column board.
		assertEquals("[80,20,60,20]", piece(0).toString());
		keys(new int[] { -5, -2, -5, -4, -4, -4 });
		// the piece beside the exit piece is stopped by it; the exit piece does not go sideways, and
		// goes up one row, to the long piece of row 2
		keys(new int[] { -5, -2, -2, -5, -4 });
		assertEquals("[20,100,40,20]", piece(3).toString());
		keys(new int[] { -5, -4, -5, -3, -4, -1, -1 });
		assertEquals("[60,80,20,40]", piece(6).toString());
		assertEquals(7, DeviceConfig.slidingMoves);
		// row 2's piece goes right, and the exit piece out at the top
		keys(new int[] { -5, -1, -5, -4, -4, -4, -5, -2, -3, -5, -1, -1 });
		assertEquals(0, DeviceConfig.slidingRound);
		Phone.pressAndWait(-1);
		// The round advances only after a delay, so it is read after this pause.
		Thread.sleep(800);
		assertEquals(1, DeviceConfig.slidingRound);
		// won in 13 moves, the par, with time left: the round's points and 3 + 5
		assertEquals(LookupTables.slidingRoundPoints[0], DeviceConfig.slidingScores[0][0]);
		assertEquals(3 + 5, DeviceConfig.slidingScores[0][1]);
		Phone.awaitState(StageIntroState.stateId15);
	}

	@Test
	public void aSavedBoardIsBuiltFromTheRecordAndTurnsKeepEachPiecesShape() throws Exception
	{
		// the record of a session in which this game was played, with a board of two pieces
		MenuJobsTest.toMenu((byte) 2);
		PuzzleBoard.copyLayout(LAYOUT);
		DeviceConfig.slidingImages[0] = 586;
		DeviceConfig.slidingImages[1] = 639;
		DeviceConfig.introShown[0] = 1;
		DeviceConfig.isLoaded = true;
		open();
		// LAYOUT holds an exit pair and then one pair per piece: (6 >> 1) - 1 = 2 pieces.
		assertEquals(2, ((Rect[]) Phone.field(game().puzzleView, "pieceBounds")).length);

		// three quarter turns and one more bring the exit and a flat piece of type 5 back
		Method rotate = PuzzleBoard.class.getDeclaredMethod("rotateLayout", byte[].class, int.class, byte.class);
		rotate.setAccessible(true);
		byte[] layout = { 17, 2, 13, 5 };
		// Three quarter turns and then one more make a full turn, so the layout must come back
		// unchanged.
		rotate.invoke(game().puzzleView, layout, 6, (byte) 3);
		rotate.invoke(game().puzzleView, layout, 6, (byte) 1);
		assertEquals("[17, 2, 13, 5]", java.util.Arrays.toString(layout));
	}

	@Test
	public void starRebuildsTheBoardOfTheRoundFromItsLayout() throws Exception
	{
		open();
		rebuild(LAYOUT);
		keys(new int[] { -5, -2 });
		// After select and down, piece 0 moves from row 2 (y 60) to row 3 (y 80).
		assertEquals(80, piece(0).y);

		rebuild(null);
		byte[] round = LevelConfig.layoutData[DeviceConfig.slidingRound];
		// The first pair is the exit, and each later pair is one piece.
		for (int i = 0; i < (round.length >> 1) - 1; i++)
		{
			// The cell index gives column (index % 6) and row (index / 6). For example, cell 15
			// gives x = 3 * 20 + 20 = 80 and y = 2 * 20 + 20 = 60.
			assertEquals(round[(i + 1) << 1] % 6 * 20 + 20, piece(i).x);
			assertEquals(round[(i + 1) << 1] / 6 * 20 + 20, piece(i).y);
		}
	}
}
