package usercode.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.garsazo.PhoneRunner;
import com.garsazo.engine.Phone;
import com.garsazo.engine.Rect;
import com.garsazo.sapi.ViewNode;
import com.garsazo.states.StateManager;

import usercode.DeviceConfig;
import usercode.controls.LevelBoard;

/** The board and its quiz, tile 5 of the map, played with the keys. */
@RunWith(PhoneRunner.class)
@PhoneRunner.Midlet("com.garsazo.engine.AMAMIDlet")
public class BoardQuizTest
{
	/**
	 * A saved board: the player on cell 0, walled left and above; a question item (16) two cells
	 * to its right and its partner (32) further on; the exit (4194304) below the cell between them.
	 */
	static int[] board()
	{
		// A 90-cell board in which every cell not set here is 0, so only the player, the two
		// question items and the exit are placed.
		int[] cells = new int[90];
		cells[0] = 1 | 2 | 8388608;
		cells[2] = 16;
		cells[40] = 32;
		cells[10] = 4194304;
		return cells;
	}

	/** Opens the game on the saved board, with the count of the route walked that it was saved with. */
	static void open(int count) throws Exception
	{
		open(count, board());
	}

	static void open(int count, int[] cells) throws Exception
	{
		// Marking the board's intro as shown makes the board open directly; the last test leaves
		// it unmarked and gets StageIntroState instead.
		MenuJobsTest.toMenu((byte) 2);
		DeviceConfig.introShown[1] = 1;
		DeviceConfig.boardCells = cells;
		DeviceConfig.boardPlayerX = -1;
		DeviceConfig.boardPlayerY = -1;
		DeviceConfig.boardMoves = count;
		// With isLoaded set, the board is built from boardCells rather than from the level table.
		DeviceConfig.isLoaded = true;
		// Up from the play menu's first row wraps to its last row, which opens this board.
		Phone.pressAndWait(-1);
		Phone.pressAndWait(-5);
		Phone.awaitState(BoardState.stateId11);
		// the board is revealed cell by cell, 20 ms each
		Thread.sleep(2500);
	}

	static ViewNode player() throws Exception
	{
		return (ViewNode) Phone.field(((BoardState) StateManager.states[BoardState.stateId11]).board, "player");
	}

	static int items(int kind) throws Exception
	{
		Object[] sprites = (Object[]) Phone.field(((BoardState) StateManager.states[BoardState.stateId11]).board, "sprites");
		int count = 0;
		// Counts the sprites of one kind; this is 0 once a pair has been cleared.
		for (int i = 0; i < sprites.length; i++) if (((Integer) Phone.field(sprites[i], "kind")).intValue() == kind) count++;
		return count;
	}

	/** Runs into the question item, answers the quiz rightly or not, and comes back to the board. */
	static void answer(boolean right) throws Exception
	{
		// Holding right runs the player into the question item two cells away, which opens the
		// quiz.
		Phone.hold(-4, 1000);
		Phone.awaitState(LevelSelectState.stateId13);
		LevelSelectState quiz = (LevelSelectState) StateManager.currentState();
		// maxIndex is the right answer; a wrong answer takes the next button, wrapping to 0 after
		// the last.
		int target = right ? quiz.maxIndex : (quiz.maxIndex + 1) % quiz.levelButtons.length;
		while (quiz.selectedIndex != target) Phone.pressAndWait(-4);
		Phone.pressAndWait(-5);
		Phone.awaitState(BoardState.stateId11);
	}

	@Test
	public void wallsStopThePlayerARightAnswerClearsThePairAndTheExitEndsTheGame() throws Exception
	{
		open(0);
		// the walls left of and above cell 0 hold the player, which ends flush against them
		Phone.hold(-3, 500);
		// A second hold in each direction follows, so the next asserts prove the walls stop the
		// player.
		Phone.hold(-1, 500);
		int x = player().bounds.x, y = player().bounds.y;
		assertTrue(x >= 4 && y >= 4);
		Phone.hold(-3, 500);
		Phone.hold(-1, 500);
		assertEquals(x, player().bounds.x);
		assertEquals(y, player().bounds.y);

		assertEquals(1, items(16));
		answer(true);
		// lastResult is 0 for a right answer and 1 for a wrong one.
		assertEquals(0, LevelSelectState.lastResult);
		assertEquals(0, items(16));
		// A right answer removes the question item and its partner together.
		assertEquals(0, items(32));

		// Holding down reaches the exit and ends the game; flag 5 marks tile 5 as finished.
		Phone.hold(-2, 1000);
		Phone.awaitState(ProgressState.stateId5);
		assertTrue(DeviceConfig.isFlagSet((byte) 5));
		// a route of 2 cells, within the stage size: the completion points
		assertEquals(2, DeviceConfig.boardMoves);
		// 15 points plus 9 for finishing within the stage size; the next test keeps only the 15.
		assertEquals(15 + 9, DeviceConfig.boardScores[0][1]);
	}

	@Test
	public void aRouteLongerThanTheStageSizeLosesTheCompletionPointsAndAFreshBoardCountsFromZero() throws Exception
	{
		// the saved board goes on from its saved count, here the stage size
		open(LevelData.stageSizes[0]);
		answer(true);
		Phone.hold(-2, 1000);
		Phone.awaitState(ProgressState.stateId5);
		// The walk adds its 2 cells on top of the saved count.
		assertEquals(LevelData.stageSizes[0] + 2, DeviceConfig.boardMoves);
		assertEquals(15, DeviceConfig.boardScores[0][1]);

		// A nonzero count that a freshly built board must reset to 0.
		DeviceConfig.boardMoves = 50;
		MenuJobsTest.toMenu((byte) 2);
		Phone.pressAndWait(-1);
		Phone.pressAndWait(-5);
		Phone.awaitState(BoardState.stateId11);
		assertEquals(0, DeviceConfig.boardMoves);
	}

	@Test
	public void aPushedBlockIsRepaintedWithThePlayersOldSpot() throws Exception
	{
		// a block (2097152) in the cell right of the player, pushed along the empty row
		int[] cells = new int[90];
		cells[0] = 1 | 2 | 8388608;
		cells[1] = 2097152;
		open(0, cells);
		final Object board = ((BoardState) StateManager.states[BoardState.stateId11]).board;
		// The block is the only sprite. Its bounds are read through the live Rect, so the later
		// assert sees where it moved.
		final Rect block = ((ViewNode) ((Object[]) Phone.field(board, "sprites"))[0]).bounds;
		final int start = block.x;
		// Phone.hold blocks for its full time, so the key is held from another thread while the
		// ticks run on the loop.
		Thread key = new Thread()
		{
			public void run()
			{
				try
				{
					Phone.hold(-4, 1000);
				}
				catch (InterruptedException e)
				{
				}
			}
		};
		key.start();
		// A few frames pass so the key is already down before the ticks.
		Phone.frames(3);
		// the ticks, run here one after another, after which the repainted area misses the player's
		// rect from before the tick
		final int[] missed = new int[1];
		final Rect player = player().bounds;
		Phone.onLoop(new Runnable()
		{
			public void run()
			{
				for (int i = 0; i < 40; i++)
				{
					// The tick moves the player's rect in place, so a copy keeps the spot from
					// before.
					Rect before = new Rect(player);
					((LevelBoard) board).onTick(30);
					try
					{
						Rect repainted = (Rect) Phone.field(board, "previousPlayerRect");
						// A miss is counted when the repainted rect does not fully contain the old
						// rect.
						if (repainted.x > before.x || repainted.y > before.y || repainted.right() < before.right() || repainted.bottom() < before.bottom()) missed[0]++;
					}
					catch (Exception e)
					{
						// A missing field or a wrong type also counts as a miss.
						missed[0]++;
					}
				}
			}
		});
		key.join();
		// The block has moved more than 10 px to the right.
		assertTrue(block.x > start + 10);
		assertEquals(0, missed[0]);
	}

	@Test
	public void aWrongAnswerCostsTenSecondsAndLeavesTheItem() throws Exception
	{
		open(0);
		answer(false);
		int before = DeviceConfig.boardSecondsLeft;
		assertEquals(1, LevelSelectState.lastResult);
		assertEquals(1, items(16));
		// the clock ran on while the quiz was open; the penalty came on top
		assertTrue(DeviceConfig.boardSecondsLeft <= 60 - 10 - 2);
		// The clock never rises after the quiz, so the later value is at most the earlier one.
		assertTrue(before >= DeviceConfig.boardSecondsLeft);
	}

	@Test
	public void aRestartAfterPlayingOnlyTheMazeOpensAFreshBoard() throws Exception
	{
		// the record of a session in which only the maze was played; then the game starts again
		MenuJobsTest.toMenu((byte) 1);
		// This runs on the game loop, so the reset, the save and the state change do not
		// interleave with a frame.
		Phone.onLoop(new Runnable()
		{
			public void run()
			{
				DeviceConfig.init();
				// Only the maze's intro is marked, so the board's intro will still show.
				DeviceConfig.introShown[3] = 1;
				DeviceConfig.save();
				StateManager.goTo(LoadingState.stateId3, true);
			}
		});
		// Ten frames give LoadingState time to read the record back and set isLoaded.
		Phone.frames(10);
		assertTrue(DeviceConfig.isLoaded);
		MenuJobsTest.toMenu((byte) 2);
		Phone.pressAndWait(-1);
		Phone.pressAndWait(-5);
		// the board's intro, shown on a first visit, covers the board built from the level table
		Phone.awaitState(StageIntroState.stateId15);
		// Opening a board that was not saved clears isLoaded.
		assertFalse(DeviceConfig.isLoaded);
		Object board = ((BoardState) StateManager.states[BoardState.stateId11]).board;
		assertTrue(Arrays.equals(LevelData.levelData[0], (int[]) Phone.field(board, "cellFlags")));
	}
}
