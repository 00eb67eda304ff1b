package usercode.states;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.garsazo.PhoneRunner;
import com.garsazo.engine.Phone;
import com.garsazo.states.StateManager;

import usercode.DeviceConfig;

/** Arithmetic, tile 2 of the map, played with the keys. */
@RunWith(PhoneRunner.class)
@PhoneRunner.Midlet("com.garsazo.engine.AMAMIDlet")
public class ArithmeticTest
{
	@Test
	public void rightAndWrongPicksAreToldApartAndCountedAndARoundEndsAfterItsFivePuzzlesOrOnTheClock() throws Exception
	{
		MenuJobsTest.play(3, 5);
		Phone.awaitState(StageIntroState.stateId15);
		// Key -5 leaves the intro.
		Phone.pressAndWait(-5);
		Phone.awaitState(PuzzleState.stateId12);

		// the first candidate is not the right one: a wrong pick, counted as an attempt only
		Phone.pressAndWait(-5);
		assertEquals(0, DeviceConfig.arithmeticAnswers[0]);
		assertEquals(1, DeviceConfig.arithmeticAnswers[1]);
		assertEquals(1, DeviceConfig.arithmeticPuzzle);

		// left from the first candidate turns to the last, the right one
		for (int puzzle = 0; puzzle < 4; puzzle++)
		{
			// Each of the four later puzzles is answered with key -3, then -5.
			Phone.pressAndWait(-3);
			Phone.pressAndWait(-5);
		}
		assertEquals(1, DeviceConfig.arithmeticAnswers[2]);
		assertEquals(1, DeviceConfig.arithmeticAnswers[3]);
		assertEquals(0, DeviceConfig.arithmeticPuzzle);
		assertEquals(0, DeviceConfig.arithmeticRound);

		// the missed puzzle comes back; solving it ends the round: 2 points for it, 5 for each other
		Phone.pressAndWait(-3);
		Phone.pressAndWait(-5);
		assertEquals(1, DeviceConfig.arithmeticRound);
		// 22 points in all.
		assertEquals(2 + 4 * 5, DeviceConfig.arithmeticScores[0][0]);
		// all five solved with time left: the time bonus
		assertEquals(13, DeviceConfig.arithmeticScores[0][1]);
		Phone.awaitState(StageIntroState.stateId15);
		// The intro returns to the puzzle state, which is its parent.
		assertEquals(PuzzleState.stateId12, StateManager.states[StageIntroState.stateId15].parentIndex);

		// the clock, which the rounds share, runs out in the next one: it and the last end, with no
		// bonus
		Phone.pressAndWait(-5);
		Phone.awaitState(PuzzleState.stateId12);
		// One second left, so the shared clock runs out during this round.
		DeviceConfig.arithmeticSecondsLeft = 1;
		Phone.awaitState(ProgressState.stateId5);
		// The slot for the last round stays at 0.
		assertEquals(0, DeviceConfig.arithmeticScores[0][3]);
	}
}
