/*
 * Exercises tagged event queues, key delivery through Stage, and state switches by calling
 * EventQueue.dispatchAll and Stage.dispatchKeys from the test thread, one step at a time. Most
 * tests first reach the main menu through toMainMenu and then set StateManager.currentIndex by
 * hand, because listeners and pushed events are tagged with whatever state is current at that
 * moment. Private engine arrays are read through Phone.field to check that removal compacts them.
 */
package com.garsazo.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.garsazo.PhoneRunner;
import com.garsazo.states.StateManager;

import usercode.states.MainMenuState;
import usercode.states.ModeSelectState;

/**
 * Event queues, keys and state switches, driven frame by frame from the test: the engine is built
 * but its loop does not run.
 */
@RunWith(PhoneRunner.class)
public class EngineTest
{
	/**
	 * Records each received event's intValue in arrival order, so a test can compare the list's
	 * toString with an expected sequence.
	 */
	static class Recorder implements Listener
	{
		final Vector values = new Vector();

		public void onEvent(Event event)
		{
			values.addElement(new Integer(event.intValue));
		}
	}

	/** Builds the engine and dispatches until the main menu is the current state. */
	static void toMainMenu()
	{
		Engine.getInstance();
		// Capped at five dispatches so that a state machine which never reaches the menu fails the
		// assertion below instead of hanging; on the third pass the menu's mode is set to 1 before
		// dispatching.
		for (int i = 0; i < 5 && StateManager.currentIndex != MainMenuState.stateId8; i++)
		{
			if (i == 2) MainMenuState.setMode((byte) 1);
			EventQueue.dispatchAll();
		}
		assertEquals(MainMenuState.stateId8, StateManager.currentIndex);
	}

	@Test
	public void anEventReachesOnlyTheListenersOfItsTagAndAnotherStatesWaitsAtTheBack()
	{
		toMainMenu();
		int current = StateManager.currentIndex, other = current + 1;
		EventQueue queue = new EventQueue();
		queue.eventType = 4;
		queue.filterByTag = true;
		Recorder mine = new Recorder(), theirs = new Recorder();
		queue.addListenerWithTag(mine, current);
		queue.addListenerWithTag(theirs, other);

		// The event carrying 2 is pushed while other is current and the one carrying 1 while
		// current is, so each takes that state's tag.
		StateManager.currentIndex = other;
		queue.event.intValue = 2;
		queue.pushEvent();
		StateManager.currentIndex = current;
		queue.event.intValue = 1;
		queue.pushEvent();
		EventQueue.dispatchAll();
		assertEquals("[1]", mine.values.toString());
		assertEquals("[]", theirs.values.toString());

		// the other state's event waited and reaches its listener once that state is current
		StateManager.currentIndex = other;
		EventQueue.dispatchAll();
		StateManager.currentIndex = current;
		assertEquals("[2]", theirs.values.toString());
		assertEquals("[1]", mine.values.toString());

		// The queue's event still holds intValue 2; removing the other tag's events before
		// dispatch keeps theirs at [2].
		StateManager.currentIndex = other;
		queue.pushEvent();
		EventQueue.removeEventsByTag(other);
		EventQueue.dispatchAll();
		StateManager.currentIndex = current;
		assertEquals("[2]", theirs.values.toString());
	}

	@Test
	public void aKeyReachesThePressListenersThroughTheStatesMaskAndTheHeldFlagsFollowIt()
	{
		toMainMenu();
		Recorder keys = new Recorder();
		Stage.pressKeys.addListener(keys);

		// 2 is remapped to up, # passes, 1 is not in the mask
		Stage.instance.keyPressed(Canvas.KEY_NUM2);
		Stage.dispatchKeys();
		assertTrue(Stage.upHeld);
		Stage.instance.keyReleased(Canvas.KEY_NUM2);
		Stage.instance.keyPressed(Canvas.KEY_POUND);
		Stage.instance.keyPressed(Canvas.KEY_NUM1);
		Stage.dispatchKeys();
		EventQueue.dispatchAll();
		assertFalse(Stage.upHeld);
		// Values arrive in press order, and KEY_POUND keeps its canvas code 35.
		assertEquals("[-1, 35]", keys.values.toString());
		// pressKeys is a static queue on Stage, so the recorder is taken off to keep later
		// dispatches from reaching it.
		Stage.pressKeys.removeListener(keys);
	}

	@Test
	public void aStateSwitchBuildsTheNewStateAndTearsDownTheOldOnesTimersListenersAndEvents()
	{
		toMainMenu();
		int menu = MainMenuState.stateId8;
		// Before the switch the menu owns timers and pressKeys listeners under its tag, so the
		// null and zero checks after the switch show the teardown.
		assertNotNull(GameTimer.getTimersByTag(menu));
		assertTrue(tagged(Stage.pressKeys, menu) > 0);
		Recorder late = new Recorder();
		EventQueue queue = new EventQueue();
		queue.addListener(late);

		// The switch is requested before the event is pushed, and neither dispatch below delivers
		// that event to the listener added under the menu.
		StateManager.goTo(ModeSelectState.nextStateId, true);
		queue.pushEvent();
		EventQueue.dispatchAll();

		assertEquals(ModeSelectState.nextStateId, StateManager.currentIndex);
		assertNotNull(StateManager.states[ModeSelectState.nextStateId]);
		assertNull(StateManager.states[menu]);
		assertNull(GameTimer.getTimersByTag(menu));
		assertEquals(0, tagged(Stage.pressKeys, menu));
		EventQueue.dispatchAll();
		assertEquals("[]", late.values.toString());
	}

	@Test
	public void removingEntriesKeepsTheOthersWhenTagsAlternateOrTheListIsFull() throws Exception
	{
		toMainMenu();
		int current = StateManager.currentIndex, other = current + 1;
		// tick listeners and events of two states, in turn; removing one state's keeps the other's
		TickListener[] ticks = new TickListener[4];
		EventQueue queue = new EventQueue();
		queue.eventType = 4;
		Recorder events = new Recorder();
		queue.addListener(events);
		for (int i = 0; i < 4; i++)
		{
			// Even i take other's tag and odd i take current's, so removal by other's tag must
			// leave ticks[1] before ticks[3] and events 1 and 3.
			StateManager.currentIndex = i % 2 == 0 ? other : current;
			Engine.addListener(ticks[i] = new TickListener() { public void onTick(int dt) {} });
			queue.event.intValue = i;
			queue.pushEvent();
		}
		StateManager.currentIndex = current;
		Engine.removeListenersByTag(other);
		Vector kept = listeners();
		assertTrue(kept.indexOf(ticks[1]) >= 0 && kept.indexOf(ticks[1]) < kept.indexOf(ticks[3]));
		assertFalse(kept.contains(ticks[0]) || kept.contains(ticks[2]) || kept.contains(null));
		EventQueue.removeEventsByTag(other);
		EventQueue.dispatchAll();
		assertEquals("[1, 3]", events.values.toString());

		// the last of a full list of listeners, and of timers, is removed
		Object[] full;
		// full is re-read on each pass, and listeners are added until the count equals the array's
		// length, so the removal below hits the last occupied slot.
		while (listeners().size() < (full = (Object[]) Phone.field(Engine.instance, "listeners")).length)
			Engine.addListener(new TickListener() { public void onTick(int dt) {} });
		Engine.removeListener((TickListener) full[full.length - 1]);
		assertEquals(full.length - 1, listeners().size());
		assertFalse(listeners().contains(full[full.length - 1]));
		Engine.removeListener(ticks[1]);
		Engine.removeListener(ticks[3]);

		int running = GameTimer.timerCount;
		GameTimer last = null;
		// Raises timerCount to 15, with delays of over a minute so none fires during the test; for
		// example, with 3 already running, 12 are added, and cancelling the last leaves 14.
		for (int i = running; i < 15; i++) (last = new GameTimer()).schedule(60000 + i, false);
		last.cancel();
		assertEquals(14, GameTimer.timerCount);
		assertFalse(last.active);
		while (GameTimer.timerCount > running) GameTimer.timers[GameTimer.timerCount - 1].cancel();
	}

	/**
	 * Copies only the first listenerCount slots, since only those are counted as registered.
	 */
	static Vector listeners() throws Exception
	{
		Object[] all = (Object[]) Phone.field(Engine.instance, "listeners");
		Vector kept = new Vector();
		for (int i = 0; i < ((Integer) Phone.field(Engine.instance, "listenerCount")).intValue(); i++) kept.addElement(all[i]);
		return kept;
	}

	static int tagged(EventQueue queue, int tag)
	{
		int count = 0;
		for (int i = 0; i < queue.listenerCount; i++) if (queue.listenerTags[i] == tag) count++;
		return count;
	}
}
