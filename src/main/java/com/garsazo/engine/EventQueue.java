/*
 * Each queue owns a listener list and a template Event, while all queues share one static ring of
 * up to 20 pending events. pushEvent copies the template, stamps it with the current state index
 * and appends it to the ring. Engine calls dispatchAll once per frame; events of the current state
 * go to their owner's listeners, and events of other states are moved to the back to wait.
 * removeEventsByTag and removeListenersWithTag drop everything belonging to a state.
 */
package com.garsazo.engine;

import com.garsazo.states.StateManager;

public final class EventQueue {

          private static final int QUEUE_SIZE = 20;

          // ring buffer of pending events shared by all queues
          private static Event[] eventRing = new Event[QUEUE_SIZE];

          /**
           * Pending events in the ring, counted from ringHead; at most QUEUE_SIZE.
           */
          private static int eventCount = 0;

          private static int ringHead = 0;

          /**
           * Events still to be taken in the current dispatchAll pass.
           */
          private static int dispatchCount = 0;

          /**
           * Selects which Event fields copy() keeps; 1 is the timer event.
           */
          public int eventType = 0;

          protected Listener[] listeners;

          protected int[] listenerTags;

          protected int listenerCount = 0;

          public boolean filterByTag = false;

          public Event event;

          public EventQueue() {
                    listeners     = new Listener[15];
                    listenerTags  = new int[15];
                    event         = new Event(this);
          }


          /**
           * Takes exactly as many events as were pending at the start, so events pushed by
           * listeners during the pass, and events moved to the back, wait for a later call.
           */
          public static final void dispatchAll() {

                    dispatchCount = eventCount;
                    while (dispatchCount > 0) {
                              dispatchNext();
                              dispatchCount--;
                    }
          }

          private static final void dispatchNext() {
                    Event event = eventRing[ringHead];
                    eventRing[ringHead] = null;

                    ringHead = (ringHead + 1) % QUEUE_SIZE;

                    // events of another state are moved to the back of the ring
                    if (event.tag != StateManager.currentIndex) {
                              // After ringHead has advanced, head + eventCount - 1 is the slot
                              // just past the last pending event. Example: head 0 with events in
                              // slots 0 to 2 gives head 1, and the event goes to slot 3.
                              // eventCount is unchanged, so such events keep counting toward the
                              // 20 limit until their state is current again or they are removed.
                              int insertIndex = (ringHead + eventCount - 1) % QUEUE_SIZE;
                              eventRing[insertIndex] = event;
                              return;
                    }

                    // Counted out before dispatch, so a listener can push a new event into the
                    // freed space.
                    eventCount--;
                    event.dispatch();
                    event.clear();
          }

          public static final void removeEventsByTag(int tag) {
                    // Compacts the pending events in place, keeping their order. Example from the
                    // head: [A, B, A] with tag A gives [B]. The first A is cleared and its slot
                    // refilled with B, the next slot is refilled with the second A, which is
                    // cleared, and slots past the new count are set to null.
                    int index = -1, displace = 0, l = eventCount, ah;
                    while (++index < l) {
                              ah = (ringHead + index) % QUEUE_SIZE;
                              if (index >= eventCount) {
                                        eventRing[ah] = null;
                                        continue;
                              }

                              // The slot is first filled from displace places on, then checked.
                              if (displace > 0)
                                        eventRing[ah] = eventRing[(ah + displace) % QUEUE_SIZE];

                              if (eventRing[ah].tag == tag) {
                                        eventRing[ah].clear();
                                        eventRing[ah] = null;

                                        displace++;
                                        eventCount--;
                                        // A removed event within the first dispatchCount positions
                                        // was still due in the running dispatchAll pass, so that
                                        // pass is shortened by one.
                                        if (dispatchCount > 0)
                                                  if (ringHead + index < ringHead + dispatchCount)
                                                            dispatchCount--;

                                        // Steps back so the same slot is refilled and checked
                                        // again.
                                        index--;
                              }
                    }
          }

          /**
           * Stamps the copy with the current state, so dispatchAll delivers it only while that
           * state is current. Throws once 20 events are pending.
           */
          public final void pushEvent() {
                    Event copy = event.copy();
                    copy.tag = StateManager.currentIndex;
                    if (eventCount == QUEUE_SIZE) throw new RuntimeException("The maximum number of events has been reached. Stack is full...");
                    int insertIndex = (ringHead + eventCount++) % QUEUE_SIZE;
                    eventRing[insertIndex] = copy;

          }

          /**
           * Delivers the template immediately, without going through the ring.
           */
          public final void dispatch() {
                    event.dispatch();
          }

          public final void addListener(Listener listener) {
                    addListenerWithTag(listener, StateManager.currentIndex);
          }

          /**
           * A listener already present only gets its tag updated; the arrays hold 15 listeners and
           * are not grown here.
           */
          public final void addListenerWithTag(Listener listener, int tag) {
                    int listenerIndex = 0;
                    while (listenerIndex < listenerCount) {
                              if (listeners[listenerIndex] == listener) {
                                        listenerTags[listenerIndex] = tag;
                                        return;
                              }
                              ++listenerIndex;
                    }
                    listeners[listenerCount] = listener;
                    listenerTags[listenerCount++] = tag;
          }

          /**
           * Compares with equals rather than identity. Example: [A, B, C] without B gives [A, C],
           * and the freed slot is set to null.
           */
          public final void removeListener(Listener listener) {
                    int removeCount = 0, l = listenerCount;
                    for (int i = 0; i < l; i++) {
                              if (listeners[i].equals(listener)) {
                                        removeCount++;
                                        listenerCount--;
                              }

                              if (i >= listenerCount) {
                                        listeners[i] = null;
                                        continue;
                              }

                              if (removeCount > 0) {
                                        listeners[i] = listeners[i + removeCount];
                                        listenerTags[i] = listenerTags[i + removeCount];
                              }
                    }
          }

          public final void removeListenersWithTag(int tag) {

                    int displaced = 0;
                    for (int i = 0; i < listenerCount; i++) {

                              if (displaced > 0) {
                                        listeners[i] = listeners[i + displaced];
                                        listeners[i + displaced] = null;
                                        listenerTags[i] = listenerTags[i + displaced];
                                        listenerTags[i + displaced] = -1;
                              }

                              if (listenerTags[i] == tag) {
                                        displaced++;
                                        listenerCount--;
                                        i--;
                              }
                    }

                    // Needed when the last listeners are removed: for [A, B] and tag B the loop
                    // ends without moving anything, so slot 1 still holds B until it is cleared
                    // here.
                    if (listenerCount < listeners.length)
                              if (listeners[listenerCount] != null) {
                                        listeners[listenerCount] = null;
                                        listenerTags[listenerCount] = -1;
                              }
          }

}
