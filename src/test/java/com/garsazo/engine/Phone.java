package com.garsazo.engine;

import java.lang.reflect.Field;

import com.garsazo.states.StateManager;

/**
 * Drives the game from a test as the phone does: keys through the canvas, and waits for the game
 * loop. Work that must not race the loop runs on the loop's own thread, in a tick.
 */
public final class Phone
{
	public static void press(int key)
	{
		// Press and release come back to back, without waiting for a frame.
		Stage.instance.keyPressed(key);
		Stage.instance.keyReleased(key);
	}

	/** Holds a key down for the time given, then lets it go and waits until the game has seen it. */
	public static void hold(int key, int millis) throws InterruptedException
	{
		Stage.instance.keyPressed(key);
		Thread.sleep(millis);
		Stage.instance.keyReleased(key);
		// Five frames give the game time to see the release.
		frames(5);
	}

	/** Presses a key and waits until the game has handled it. */
	public static void pressAndWait(int key) throws InterruptedException
	{
		press(key);
		frames(5);
	}

	/** Waits until the given state is the current one, for at most ten seconds. */
	public static void awaitState(int index) throws InterruptedException
	{
		// If no state exists yet, the boot gets half a second before the ten-second deadline
		// starts.
		if (StateManager.currentIndex == -1) Thread.sleep(500);
		long end = System.currentTimeMillis() + 10000;
		// Also waits until the state's object has been built, not just until its index is current.
		while ((StateManager.currentIndex != index || StateManager.states[index] == null) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// Three more frames let the new state settle before the test goes on.
		frames(3);
		if (StateManager.currentIndex != index) throw new AssertionError("state " + index + " not reached, at " + StateManager.currentIndex + " " + StateManager.states[StateManager.currentIndex]);
	}

	/**
	 * Runs the task on the game loop's thread, in its next tick, and waits for it. The tick listener
	 * carries the current state's tag, so a state switch drops it; it is then added again.
	 */
	public static void onLoop(final Runnable task) throws InterruptedException
	{
		// This array serves as both the flag and the lock shared with the loop's thread.
		final boolean[] done = new boolean[1];
		TickListener listener = new TickListener()
		{
			public void onTick(int dt)
			{
				// Removed first so the task runs in one tick only.
				Engine.removeListener(this);
				task.run();
				synchronized (done)
				{
					done[0] = true;
					done.notifyAll();
				}
			}
		};
		long end = System.currentTimeMillis() + 10000;
		synchronized (done)
		{
			while (!done[0] && System.currentTimeMillis() < end)
			{
				// The listener is added again every 200 ms until the task has run, which covers a
				// state switch that dropped it.
				Engine.addListener(listener);
				// wait releases the lock, so the loop's thread can set the flag.
				done.wait(200);
			}
		}
		if (!done[0]) throw new AssertionError("the game loop did not run the task");
	}

	/** Waits for the given number of frames of the game loop. */
	public static void frames(int count) throws InterruptedException
	{
		// Each empty task takes one tick of the loop.
		for (int i = 0; i < count; i++) onLoop(new Runnable() { public void run() {} });
	}

	/** A field of the object, read whatever its access. */
	public static Object field(Object object, String name) throws Exception
	{
		for (Class type = object.getClass(); ; type = type.getSuperclass())
			try
			{
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object);
			}
			catch (NoSuchFieldException e)
			{
				// The field is looked for up the superclasses. NoSuchFieldException is thrown once
				// there are none left.
				if (type.getSuperclass() == null) throw e;
			}
	}

	/** The calls that the phone's sound line has had: SilentMixer's, as Java Sound loaded it. */
	public static java.util.Vector sounds() throws Exception
	{
		// The system loader holds the class that Java Sound loaded. A copy loaded through the
		// MIDlet's loader would have a calls vector of its own.
		return (java.util.Vector) ClassLoader.getSystemClassLoader().loadClass("com.garsazo.SilentMixer").getField("calls").get(null);
	}

	/**
	 * Calls the MIDlet's lifecycle method (pauseApp, startApp) as the phone does when its window is
	 * minimised or restored, through the phone's own classes.
	 */
	public static void lifecycle(String call) throws Exception
	{
		// The phone's classes are reached by reflection through the system loader, because the
		// copies the test names are different classes.
		ClassLoader phone = ClassLoader.getSystemClassLoader();
		Class bridge = phone.loadClass("org.microemu.MIDletBridge");
		Object midlet = bridge.getMethod("getCurrentMIDlet").invoke(null);
		Object access = bridge.getMethod("getMIDletAccess", phone.loadClass("javax.microedition.midlet.MIDlet")).invoke(null, midlet);
		phone.loadClass("org.microemu.MIDletAccess").getMethod(call).invoke(access);
	}

	/**
	 * Puts PhoneRunner.Host between the MIDlet and the phone and returns it. The phone's classes
	 * that a test names are copies of the MIDlet's class loader, so the host is reached through the
	 * loader that loaded the phone.
	 */
	public static Object installHost() throws Exception
	{
		return ClassLoader.getSystemClassLoader().loadClass("com.garsazo.PhoneRunner$Host").getMethod("install").invoke(null);
	}
}
