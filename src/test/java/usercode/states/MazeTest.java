package usercode.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.garsazo.PhoneRunner;
import com.garsazo.engine.Phone;
import com.garsazo.engine.Rect;
import com.garsazo.states.StateManager;

import usercode.DeviceConfig;
import usercode.LookupTables;
import usercode.controls.MazeLevel;

/** The maze, tile 0 of the map, played with the keys from the play menu. */
@RunWith(PhoneRunner.class)
@PhoneRunner.Midlet("com.garsazo.engine.AMAMIDlet")
public class MazeTest
{
	/** Opens the maze from the play menu, past its one-time intro. */
	static MazeLevel openMaze() throws Exception
	{
		// Row 1 of the play menu, with intro byte 3 marked as shown.
		MenuJobsTest.play(1, 3);
		Phone.awaitState(TimedLevelState.stateId19);
		return maze();
	}

	static MazeLevel maze() throws Exception
	{
		return (MazeLevel) Phone.field(StateManager.states[TimedLevelState.stateId19], "levelSelector");
	}

	static void slide(int key) throws Exception
	{
		// A single press starts a slide; the sleep lets the slide run to its end.
		Phone.press(key);
		Thread.sleep(1500);
	}

	@Test
	public void theMazeIsPlayedFromItsStartToItsEnd() throws Exception
	{
		MazeLevel maze = openMaze();
		Rect player = (Rect) Phone.field(maze, "player");
		int x = player.x;

		// down slides to the bottom wall and stops there
		slide(-2);
		assertFalse(MazeLevel.started);
		assertEquals(x, player.x);
		// The player's bottom edge ends 16 + 10 * 16 = 176 px below the maze's offset.
		assertEquals(16 + 10 * 16 - player.height, player.y - (Integer) Phone.field(maze, "offsetY"));

		// up leaves the screen through the gap: a life is lost and the stage starts again
		slide(-1);
		Phone.awaitState(TimedLevelState.stateId19);
		// One of the 3 lives is gone, and the round is unchanged.
		assertEquals(2, DeviceConfig.mazeLives);
		assertEquals(0, DeviceConfig.mazeRound);

		// right reaches the goal from its open side: the stage is won and scored
		slide(-4);
		assertEquals(1, DeviceConfig.mazeRound);
		assertEquals(LookupTables.mazeRoundPoints[0], DeviceConfig.mazeScores[0][0]);
		assertEquals(8 + 2 * 5, DeviceConfig.mazeScores[0][1]);
		Phone.awaitState(StageIntroState.stateId15);
		Phone.pressAndWait(-5);
		Phone.awaitState(TimedLevelState.stateId19);

		// with no life left, leaving the screen ends the stage unscored
		DeviceConfig.mazeLives = 0;
		slide(-1);
		assertEquals(2, DeviceConfig.mazeRound);
		assertEquals(0, DeviceConfig.mazeScores[0][2]);
		// Lives are back to 3 for the next stage.
		assertEquals(3, DeviceConfig.mazeLives);
	}
}
