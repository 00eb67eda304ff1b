/*
 * Drives the running game through MIDlet lifecycle calls, a canvas resize and the sound queue. It
 * checks the effects on game time, timers, layout and the calls recorded by the phone's sound
 * line.
 */
package com.garsazo.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.garsazo.PhoneRunner;
import com.garsazo.media.SoundPlayer;
import com.garsazo.states.StateManager;
import com.garsazo.utils.Util;

import usercode.controls.ItemListView;
import usercode.states.MainMenuState;

/** What the phone does to the running game: pause and restore it, resize it, play sound. */
@RunWith(PhoneRunner.class)
@PhoneRunner.Midlet("com.garsazo.engine.AMAMIDlet")
public class PhoneEventsTest
{
	@Test
	public void minimisingPausesGameTimeTimersAndSoundAndRestoringCarriesOnWithoutAJumpWithTheKeysAnswering() throws Exception
	{
		Phone.awaitState(MainMenuState.stateId8);
		final Vector fired = new Vector();
		final long[] start = new long[1];
		Phone.onLoop(new Runnable()
		{
			public void run()
			{
				// A single 400 ms timer is armed on the loop's thread, and start holds the game
				// time at which it was armed.
				GameTimer timer = new GameTimer(400, false);
				timer.events.addListener(new Listener()
				{
					public void onEvent(Event event)
					{
						fired.addElement(new Long(Engine.getGameTime()));
					}
				});
				timer.restart();
				start[0] = Engine.getGameTime();
			}
		});
		Phone.lifecycle("pauseApp");
		assertTrue(Phone.sounds().contains("stop"));
		long paused = Engine.getGameTime();
		Thread.sleep(1000);
		// Across a one-second pause, game time may move by at most 40, and the timer stays silent.
		assertTrue(Engine.getGameTime() - paused <= 40);
		assertEquals(0, fired.size());

		Phone.lifecycle("startApp");
		Thread.sleep(700);
		assertEquals(1, fired.size());
		long firedAt = ((Long) fired.elementAt(0)).longValue();
		// The firing lands 400 to under 500 after start in game time, so the second spent paused
		// did not count toward the timer.
		assertTrue("fired at " + (firedAt - start[0]), firedAt - start[0] >= 400 && firedAt - start[0] < 500);
		// Under 900 since pausing: the 700 ms waited after restoring counted, and the 1000 ms
		// paused did not.
		assertTrue(Engine.getGameTime() - paused < 900);
		ItemListView menu = (ItemListView) Phone.field(StateManager.currentState(), "menu");
		Phone.pressAndWait(-2);
		// A key press after restoring still moves the menu's selection, here to index 1.
		assertEquals(1, menu.selectedIndex);
	}

	@Test
	public void aResizeMovesTheCurrentStatesViewAndTheSoftKeyBarToTheNewSize() throws Exception
	{
		Phone.awaitState(MainMenuState.stateId8);
		Stage.instance.sizeChanged(240, 320);
		Phone.frames(3);
		assertEquals(240, Util.screenWidth);
		// The soft-key bar takes the bottom 18 rows and the view keeps the rest: 320 - 18 = 302.
		assertEquals("[0,0,240,302]", StateManager.currentState().view.bounds.toString());
		Object bar = Phone.field(StateManager.currentState(), "overlay");
		assertEquals("[0,302,240,18]", ((com.garsazo.sapi.ViewNode) bar).bounds.toString());
	}

	@Test
	public void aQueuedSoundReachesThePlayerOnTheNextFrame() throws Exception
	{
		Phone.awaitState(MainMenuState.stateId8);
		final Vector sounds = Phone.sounds();
		final int[] before = new int[1];
		Phone.onLoop(new Runnable()
		{
			public void run()
			{
				// The calls are cleared and counted in the same tick as stopSound, so before is 0
				// when nothing reaches the line during the call itself.
				sounds.removeAllElements();
				SoundPlayer.stopSound(1790, -1);
				before[0] = sounds.size();
			}
		});
		Phone.frames(2);
		assertEquals(0, before[0]);
		// the game asks for endless loops (-1), after closing the player of a sound still open
		assertTrue(sounds.toString(), sounds.toString().matches("\\[(close, )?open 800, loop -1, start\\]"));
	}
}
