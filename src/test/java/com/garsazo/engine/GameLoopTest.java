/*
 * Checks timers and tick listeners against the real game loop. Setup and teardown run on the
 * loop's thread through Phone.onLoop, while the test thread sleeps as frames pass. Firing and tick
 * times are read from Engine.getGameTime.
 */
package com.garsazo.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.garsazo.PhoneRunner;

import usercode.states.MainMenuState;

/** Timers and ticks as the running game loop drives them. */
@RunWith(PhoneRunner.class)
@PhoneRunner.Midlet("com.garsazo.engine.AMAMIDlet")
public class GameLoopTest
{
	@Test
	public void timersFireInDueOrderAndARepeatingOneIsRescheduledFromTheGameTime() throws Exception
	{
		Phone.awaitState(MainMenuState.stateId8);
		final Vector fired = new Vector();
		final GameTimer[] timers = new GameTimer[3];
		Phone.onLoop(new Runnable()
		{
			public void run()
			{
				// The third timer, period 160, is the repeating one, so the expected order is 100,
				// 160, 300, then 160 again at about 320, all within the 600 ms sleep.
				int[] periods = { 300, 100, 160 };
				for (int i = 0; i < 3; i++)
				{
					final int name = i;
					timers[i] = new GameTimer(periods[i], i == 2);
					timers[i].events.addListener(new Listener()
					{
						public void onEvent(Event event)
						{
							fired.addElement(new long[] { name, Engine.getGameTime() });
						}
					});
					timers[i].restart();
				}
			}
		});
		Thread.sleep(600);
		// Cancelled on the loop's thread so the repeating timer stops adding entries once the
		// sleep is over.
		Phone.onLoop(new Runnable() { public void run() { timers[2].cancel(); } });

		// 100, 160, 300, then the repeating one again
		assertEquals(1, ((long[]) fired.elementAt(0))[0]);
		assertEquals(2, ((long[]) fired.elementAt(1))[0]);
		assertEquals(0, ((long[]) fired.elementAt(2))[0]);
		assertEquals(2, ((long[]) fired.elementAt(3))[0]);
		// The two firings of the repeating timer are compared in game time; a gap under 160 would
		// mean its next due time was not counted from the first firing.
		long first = ((long[]) fired.elementAt(1))[1], second = ((long[]) fired.elementAt(3))[1];
		assertTrue("the repeat counts from the firing: " + (second - first), second - first >= 160);
	}

	@Test
	public void aTickListenerGetsEachFrameTheTimeThatPassed() throws Exception
	{
		Phone.awaitState(MainMenuState.stateId8);
		final Vector ticks = new Vector();
		final TickListener listener = new TickListener()
		{
			public void onTick(int dt)
			{
				ticks.addElement(new long[] { Engine.getGameTime(), dt });
			}
		};
		Phone.onLoop(new Runnable() { public void run() { Engine.addListener(listener); } });
		Thread.sleep(300);
		Phone.onLoop(new Runnable() { public void run() { Engine.removeListener(listener); } });

		assertTrue(ticks.size() > 5);
		for (int i = 1; i < ticks.size(); i++)
		{
			long[] before = (long[]) ticks.elementAt(i - 1), tick = (long[]) ticks.elementAt(i);
			// Each tick's dt must equal the game time that passed since the previous tick.
			assertEquals(tick[0] - before[0], tick[1]);
		}
	}
}
