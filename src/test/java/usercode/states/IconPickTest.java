/*
 * Drives the icon pick game with key presses and checks DeviceConfig's counters after each answer.
 * The test opens the game from the play menu, checks that every cell's icon lies within the screen
 * width, and then answers through pick. pick reads the picker's finalIndex by reflection and steps
 * the cursor until DeviceConfig.iconPickCursor matches, so it needs the picker stored as the
 * countdown state's boardControl. Three answers end round 0 and score it. A further answer is then
 * pushed on the game loop straight into the picker's action slot, and it must leave the seconds
 * left unchanged.
 */
package usercode.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.garsazo.PhoneRunner;
import com.garsazo.engine.EventQueue;
import com.garsazo.engine.Phone;
import com.garsazo.sapi.AnimationControl;
import com.garsazo.sapi.PageView;
import com.garsazo.states.StateManager;
import com.garsazo.utils.Util;

import usercode.DeviceConfig;
import usercode.controls.CarouselPicker;

/** The icon pick, tile 3 of the map, played with the keys. */
@RunWith(PhoneRunner.class)
@PhoneRunner.Midlet("com.garsazo.engine.AMAMIDlet")
public class IconPickTest
{
	/** Turns the carousel to the right icon, or one past it, and confirms. */
	static void pick(boolean right) throws Exception
	{
		// Waits before reading the picker, which must already be set up on the countdown state.
		Thread.sleep(600);
		Object picker = Phone.field(StateManager.states[CountdownState.stateId16], "boardControl");
		// A wrong answer aims one past the right index, and the loop compares against target % 4,
		// so it wraps. For example, a finalIndex of 3 gives a target of 4, and the cursor stops at
		// 0.
		int target = ((Integer) Phone.field(picker, "finalIndex")).intValue() + (right ? 0 : 1);
		while (DeviceConfig.iconPickCursor != target % 4) Phone.pressAndWait(-4);
		// Confirms the answer under the cursor.
		Phone.pressAndWait(-5);
		// Gives the answer time to be counted before the caller checks the counters.
		Thread.sleep(1300);
	}

	@Test
	public void theRightIconAndAWrongOneGiveDifferentResultsAndThreeAttemptsEndARound() throws Exception
	{
		// Moves four rows down the play menu and marks introShown[4] as already shown before
		// selecting.
		MenuJobsTest.play(4, 4);
		Phone.awaitState(StageIntroState.stateId15);
		Phone.pressAndWait(-5);
		Phone.awaitState(CountdownState.stateId16);
		// each revealed cell shows its icon on the screen
		PageView[] cells = (PageView[]) Phone.field(Phone.field(StateManager.currentState(), "boardControl"), "cells");
		for (int i = 0; i < cells.length; i++)
		{
			AnimationControl icon = cells[i].paginator.getEntry(0, 1);
			// The icon's x is relative to its cell, so the cell's bounds.x is added to get a
			// screen position.
			int x = cells[i].bounds.x + icon.getX();
			assertTrue(x >= 0 && x + icon.getWidth() <= Util.screenWidth);
		}

		pick(true);
		// The first answer is right, so both counters reach 1.
		assertEquals(1, DeviceConfig.iconPickCorrect);
		assertEquals(1, DeviceConfig.iconPickAnswers);
		pick(false);
		// The second answer is wrong: the answer count rises to 2 while the right count stays at
		// 1, and the round is still 0.
		assertEquals(1, DeviceConfig.iconPickCorrect);
		assertEquals(2, DeviceConfig.iconPickAnswers);
		assertEquals(0, DeviceConfig.iconPickRound);

		// The third answer ends round 0. The answer count goes back to 0, and the round's score is
		// 2 right answers times 10.
		pick(true);
		assertEquals(1, DeviceConfig.iconPickRound);
		assertEquals(0, DeviceConfig.iconPickAnswers);
		assertEquals(2 * 10, DeviceConfig.iconPickScores[0][0]);
		Phone.awaitState(StageIntroState.stateId15);

		// an answer costs the clock nothing: only the timer's ticks count it down
		Phone.pressAndWait(-5);
		Phone.awaitState(CountdownState.stateId16);
		final EventQueue answers = ((CarouselPicker) Phone.field(StateManager.currentState(), "boardControl")).actionSlot;
		final int[] clock = new int[2];
		// The block reads the seconds left just before and just after pushing and dispatching one
		// answer. Any difference between the two readings could therefore come only from that
		// answer.
		Phone.onLoop(new Runnable()
		{
			public void run()
			{
				clock[0] = DeviceConfig.iconPickSecondsLeft;
				answers.event.data = DeviceConfig.wrongMark;
				answers.pushEvent();
				EventQueue.dispatchAll();
				clock[1] = DeviceConfig.iconPickSecondsLeft;
			}
		});
		// Only the pushed answer has been counted in the new round.
		assertEquals(1, DeviceConfig.iconPickAnswers);
		assertEquals(clock[0], clock[1]);
	}
}
