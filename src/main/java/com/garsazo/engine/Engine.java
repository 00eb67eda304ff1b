/*
 * Runs the game loop on its own thread at a target of 50 frames per second, keeping gameTime as
 * the milliseconds of real time since startTime, with paused spans left out. Each frame applies
 * any pending resize, fires due GameTimers into the shared event ring, dispatches queued keys and
 * events, ticks the registered TickListeners, repaints, sleeps out the rest of the 20 ms frame and
 * advances gameTime. pause, resume, shutdown and requestResize only set flags or fields, and the
 * loop acts on them at fixed points in the frame. Each listener carries the state index that was
 * current when it was added, so all of a state's listeners can be dropped together.
 */
package com.garsazo.engine;

import javax.microedition.lcdui.Display;
import com.garsazo.media.SoundPlayer;
import com.garsazo.states.StateManager;
import com.garsazo.utils.Util;

public final class Engine implements Runnable {
    /**
     * Counts consecutive late frames that skipped the sleep; it goes back to 0 whenever the loop
     * sleeps.
     */
    private int sleepCounter = 0;
    public static Stage stage = null;
    public static Engine instance = null;
    /**
     * Milliseconds of game time, advanced each frame by the real time not yet counted since
     * startTime, so it does not grow while the loop spins paused.
     */
    public long gameTime;
    /**
     * Re-based on resume and when the clock goes backwards, so that currentTimeMillis() -
     * startTime matches gameTime again.
     */
    public long startTime;
    private long lastTickTime;
    /**
     * Minimum gameTime between listener ticks; nothing in this class assigns it, so it keeps its
     * default 0.
     */
    private int tickPeriod;

    private TickListener[] listeners;

    private int listenerCount;

    /**
     * Parallel to listeners: the StateManager.currentIndex at registration, matched by
     * removeListenersByTag.
     */
    private int[] listenerTags;

    // bit 0x1: pause requested, 0x2: resume requested, 0x4: shutdown requested
    private int pauseFlags;

    private static boolean hasPendingResize = false;

    public static int pendingWidth;

    public static int pendingHeight;

    // Set by the phone's thread and read by the loop, which spins while it is set.
    public static volatile boolean paused;

    public static boolean stopped;

    public static final Engine getInstance() {
              if( instance == null )
                    instance = new Engine();

              return instance;
    }

    /**
     * Links the stage back to this engine, stamps the start time, seeds Util's random generator
     * from the clock and makes room for 10 listeners before StateManager.startGame and
     * CharTable.init run.
     */
    private Engine() {
              stage    = Stage.getInstance();
              stage.thread = this;
              startTime     = System.currentTimeMillis();
              gameTime      = 0;
              Util.setSeed(System.currentTimeMillis());
              listeners = new TickListener[10];
              listenerTags = new int[10];
              listenerCount = 0;
              StateManager.startGame();
              CharTable.init();
    }

    /**
     * Clears each used slot and then drops both arrays; called only from processPauseFlags on
     * shutdown, just before the loop stops.
     */
    private final void releaseListeners() {
              for( int i = 0; i < listenerCount; i++ )
                        listeners[i] = null;

              listeners    = null;
              listenerTags = null;
    }

    public final void run() {

              // At 50 fps the frame budget (duration) is 1000 / 50 = 20 ms.
              final int targetFps = 50;
              final int duration = 1000 / targetFps;
              // Holds the real time the previous frame took; listeners receive it, so the first
              // tick gets 0.
              long delta = 0;
              try {
                        while (!stopped) {
                                  if (paused) continue;
                                  // A resize stored by requestResize is applied here, at the start
                                  // of a frame, before timers and input run.
                                  if (hasPendingResize) {
                                            hasPendingResize = false;
                                            Stage.onResize(pendingWidth, pendingHeight);
                                            Stage.updateEngine();
                                  }
                                  // Due timers push their events first, so EventQueue.dispatchAll
                                  // can deliver them in this same frame.
                                  processTimers();
                                  if (Stage.keyEventCount > 0) Stage.dispatchKeys();
                                  // While any pause, resume or shutdown bit is set, queued events
                                  // stay in the ring; the bits are cleared at the end of the
                                  // frame, so dispatch restarts on the next one.
                                  if (pauseFlags == 0) EventQueue.dispatchAll();
                                  // With tickPeriod at 0 the time check passes on every frame;
                                  // each listener gets the previous frame's delta cast to int.
                                  if (listenerCount > 0)
                                            if (gameTime >= lastTickTime + tickPeriod) {
                                                      lastTickTime = gameTime;
                                                      for (int i = 0; i < listenerCount; i++) listeners[i].onTick((int) delta);
                                            }
                                  Stage.repaintAndWait();
                                  Thread.yield();
                                  // keep the frame length; when running late, still sleep every 16th frame
                                  long sleepAmount;
                                  // sleepAmount starts as how far elapsed real time is ahead of
                                  // gameTime. Example: 1005 ms elapsed with gameTime 1000 gives 5,
                                  // so the loop sleeps 15 ms; a negative value is clamped to 0, so
                                  // a sleep never exceeds 20 ms.
                                  if ((sleepAmount = System.currentTimeMillis() - startTime - gameTime) < duration) {
                                            if (sleepAmount < 0) sleepAmount = 0;
                                            try {
                                                      Thread.sleep(duration - sleepAmount);
                                                      sleepCounter = 0;
                                            } catch (InterruptedException ex) { }
                                  } else if (++sleepCounter >= 16) {
                                            try {
                                                      Thread.sleep(duration);
                                                      sleepCounter = 0;
                                            } catch (InterruptedException ex) { }
                                  }
                                  SoundPlayer.update();
                                  // delta becomes all real time not yet counted, sleep included,
                                  // so gameTime catches up with the clock every frame. A negative
                                  // value means the clock went back; startTime is then re-based
                                  // and the frame counts as exactly 20 ms.
                                  if ((delta = System.currentTimeMillis() - startTime - gameTime) < 0) {
                                            startTime = System.currentTimeMillis() - gameTime;
                                            delta = duration;
                                  }
                                  gameTime += delta;
                                  // Pause, resume and shutdown requests are handled only here,
                                  // after the frame's time step; a shutdown releases the
                                  // listeners, sets stopped and leaves the loop so destroyApp
                                  // runs.
                                  if (pauseFlags != 0) {
                                            processPauseFlags();
                                            if (stopped) break;
                                  }
                                  Display.getDisplay(AMAMIDlet.instance).flashBacklight(500000);
                        }
                        // Reached once stopped is true, so the app is destroyed from the loop
                        // thread.
                        AMAMIDlet.instance.destroyApp(false);
              } catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Reads the singleton's field, so getInstance must already have run.
     */
    public static final long getGameTime() {
              return instance.gameTime;
    }

    public static final void collectGarbage() {
              // System.gc() is only a request to the VM; the calling thread then sleeps 30 ms.
              final long sleepAmount = 30;
              System.gc();
              try { Thread.sleep(sleepAmount); } catch(InterruptedException ie) { }
    }

    /**
     * Sets paused, which makes run spin without advancing time, and stops sound. The pause bit is
     * recorded unless a shutdown is already pending; a second call while paused does nothing.
     */
    public final void pause() {
              if (paused) return;
              paused = true;
              SoundPlayer.stop();
              if ((pauseFlags & 0x4) == 0) pauseFlags |= 0x1;
    }

    /**
     * Stage.updateEngine runs even when not paused. startTime is re-based to now - gameTime before
     * paused is cleared, so a 3000 ms pause is not added to the next frame's delta.
     */
    public final void resume() {
              Stage.updateEngine();
              if (!paused) return;
              startTime = System.currentTimeMillis() - gameTime;
              if ((pauseFlags & 0x4) == 0) pauseFlags |= 0x2;
              paused = false;
    }

    /**
     * Asks the loop to stop at the end of the frame; it then releases its listeners and destroys
     * the app.
     */
    public final void shutdown() {
              pauseFlags |= 0x4;
    }

    /**
     * Clearing bits 0x1 and 0x2 lets events dispatch again next frame. Bit 0x4 is never cleared,
     * so once a shutdown is requested pause and resume set no more bits.
     */
    private final void processPauseFlags() {
              if ((pauseFlags & 0x1) != 0) pauseFlags &= ~0x1;
              if ((pauseFlags & 0x2) != 0) pauseFlags &= ~0x2;
              if ((pauseFlags & 0x4) != 0) { releaseListeners(); stopped = true; }

    }

    /**
     * Stores the size, then raises the flag; run applies it at the next frame start, and repeated
     * calls before then keep only the last size.
     */
    public static final void requestResize(int w, int h) {
              pendingWidth     = w;
              pendingHeight    = h;
              hasPendingResize = true;
    }

    // fires every timer that is due and reschedules the repeating ones
    private final void processTimers() {
              // timers is sorted by due time, so only the front needs checking, and the loop stops
              // at the first timer not yet due.
              GameTimer[] gt = GameTimer.timers;
              while (GameTimer.timerCount > 0) {
                        GameTimer t = gt[0];
                        long dueTime;
                        if ((dueTime = t.getDueTime()) > gameTime) break;
                        // The event is built in the template of the timer's own queue; pushEvent
                        // then copies it into the shared ring, tagged with the current state.
                        EventQueue eq = t.events;
                        // event type 1: timer event
                        eq.eventType = 1;
                        eq.event.timer = t;
                        eq.pushEvent();
                        // A repeating timer is rescheduled from the current gameTime, not from its
                        // due time: due at 1000, fired at 1010 with period 100, it is next due at
                        // 1110. setPeriod keeps period at least 1, so the new due time is past
                        // gameTime and the while loop ends.
                        if (!t.repeating) t.cancel();
                        else              t.schedule(t.period, true);
              }
    }

    /**
     * Registers under the state that is current now; adding a listener again only updates its tag.
     */
    public static final void addListener(TickListener listener) {
              instance.insertListener(listener, StateManager.currentIndex);
    }

    private final void insertListener(TickListener listener, int tag) {
              int i = 0;
              while (i < listenerCount) {
                        if (listeners[i] == listener) {
                                  listenerTags[i] = tag;
                                  return;
                        }
                        i++;
              }

              // When full, both arrays double (10 to 20) and the used part is copied across.
              if (listenerCount == listeners.length) {
                        TickListener[] temp = new TickListener[listeners.length * 2];
                        System.arraycopy(listeners, 0, temp, 0, listenerCount); listeners = temp;
                        int[] tempTags = new int[listenerTags.length * 2];
                        System.arraycopy(listenerTags, 0, tempTags, 0, listenerCount); listenerTags = tempTags;
              }

              listeners[listenerCount] = listener;
              listenerTags[listenerCount++] = tag;
    }

    public static final void removeListener(TickListener listener) {
              instance.deleteListener(listener);
    }

    /**
     * Finds the match and shifts every later listener and tag one slot left; the freed last slot
     * gets null and tag -1. An absent listener leaves everything unchanged.
     */
    private final void deleteListener(TickListener listener) {
              boolean shouldRemove = false;
              for (int i = 0; i < listenerCount; i++) {
                        if (listeners[i] == listener) shouldRemove = true;
                        if (shouldRemove && i + 1 < listenerCount) {
                                  listeners[i]    = listeners[i + 1];
                                  listenerTags[i] = listenerTags[i + 1];
                        }
              }

              if (shouldRemove) {
                        listeners[--listenerCount] = null;
                        listenerTags[listenerCount] = -1;
              }
    }

    public static final void removeListenersByTag(int tag) {
              instance.removeTaggedListeners(tag);
    }

    /**
     * Removes every listener with the tag and keeps the rest in order. Each slot is first filled
     * from displace places on, then checked; stepping i back refills and rechecks it after a removal.
     */
    private final void removeTaggedListeners(int tag) {
              // Example: tags [A, B, A, C] with tag A. Slot 0 is dropped and refilled with B. Slot
              // 1 is refilled with the second A, which is dropped, and then refilled with C. The
              // result is [B, C] with listenerCount 2.
              int displace = 0;
              boolean shouldDisplace = false;
              for (int i = 0; i < listenerCount; i++) {
                        if (displace > 0) {
                                  listeners[i] = listeners[i + displace];
                                  listeners[i + displace] = null;
                                  listenerTags[i] = listenerTags[i + displace];
                                  listenerTags[i + displace] = -1;
                        }

                        if (listenerTags[i] == tag) {
                                  displace++;
                                  shouldDisplace = true;
                                  listenerCount--;
                        }

                        if (shouldDisplace) {
                                  i--;
                                  shouldDisplace = false;
                        }
              }
    }

}
