/*
 * Holds every registered state by index and switches between them through a queued event. register
 * stores a builder and returns its index, and createState builds states only when first needed.
 * requestSwitch writes the target into the scheduler event and queues it; onEvent then runs
 * switchTo. An animated switch replaces the current state and its parents, while a plain one
 * pushes the new state over the current one and pauses that state's timers until it shows again.
 * Events from Stage.miscKeys relocate the current state and each state beneath it.
 */
package com.garsazo.states;

import com.garsazo.engine.Engine;
import com.garsazo.engine.Event;
import com.garsazo.engine.EventQueue;
import com.garsazo.engine.GameTimer;
import com.garsazo.engine.Listener;
import com.garsazo.engine.Stage;
import com.garsazo.utils.Log;
import usercode.states.LoadingState;

public final class StateManager implements Listener {

   /**
    * Built states by index; a null slot means that state is not live.
    */
   public static BaseState[] states;
   public static StateBuilder[] builders;
   private static EventQueue scheduler = new EventQueue();
   public static int currentIndex = -1;
   public static int lastIndex = -1;

   /**
    * Sized to cover the indices registered so far, or 20 if none.
    */
   private StateManager() {
      scheduler.addListener(this);
      if(lastIndex >= 0) {
         states = new BaseState[lastIndex + 1];
      } else {
         states = new BaseState[20];
      }

      Stage.miscKeys.addListener(this);
   }

   /**
    * Register states before calling this; the entry index comes from LoadingState.stateId3 and
    * must be non-negative.
    */
   public static final void startGame() {
      new StateManager();
      int entry;
      if((entry = LoadingState.stateId3) >= 0) {
         goTo(entry, true);
      } else {
         throw new RuntimeException("Entry point not set! Set the property PROJECT_ENTRY_POINT to set the first state of the game.");
      }
   }

   public static final int register(StateBuilder builder) {
      // Doubling when full: with lastIndex 19 in a 20-slot array, the next index, 20, lands in a
      // 40-slot array. Before startGame, states is null and only builders grows.
      if(states != null && lastIndex == states.length - 1) {
         BaseState[] tmp = new BaseState[states.length * 2];
         System.arraycopy(states, 0, tmp, 0, states.length);
         states = tmp;
      }

      if(builders == null) {
         builders = new StateBuilder[20];
      } else if(lastIndex == builders.length - 1) {
         StateBuilder[] tmp = new StateBuilder[builders.length * 2];
         System.arraycopy(builders, 0, tmp, 0, builders.length);
         builders = tmp;
      }

      // A null builder still takes an index; createState throws only when that index is entered.
      if(builder == null) {
         Log.log("WARNING: State with no builder was registered. Game will crash if this state is instantiated!");
      }

      builders[++lastIndex] = builder;
      return lastIndex;
   }

   public static final void goTo(int index, boolean animated) {
      requestSwitch(index, animated, false);
   }

   public static final void requestSwitch(int index, boolean animated, boolean forced) {
      EventQueue sched = scheduler;
      // The scheduler's single event object is filled in before each push.
      sched.eventType = 2;
      sched.event.index = index;
      sched.event.flag = animated;
      sched.event.enabled = forced;
      sched.pushEvent();
   }

   public final void onEvent(Event event) {
      if(event.owner == scheduler) {
         switchTo(event.index, event.flag, event.enabled);
      } else if(event.owner == Stage.miscKeys) {
         // Resize events are ignored until a state is shown.
         if(currentIndex == -1) {
            return;
         }

         BaseState state;
         // Walks from the shown state down its parentIndex chain, so covered states follow the new
         // size too.
         for(state = currentState(); state != null; state = state.parentIndex == -1?null:states[state.parentIndex]) {
            state.relocate(event.sourceSlot, event.destSlot);
         }
      }

   }

   static final void switchTo(int index, boolean animated, boolean forced) {
      int parent = -1;
      if(animated) {
         // Re-entering the shown state rebuilds it and keeps its parent.
         if(index == currentIndex) {
            parent = states[index].parentIndex;
            destroyState(index);
         } else if(currentIndex != -1) {
            // Destroys the current state and its ancestors up to target; if target is beneath it,
            // target survives and is shown again.
            replaceState(currentIndex, index);
         }
      } else {
         // the current state stays below the new one
         parent = currentIndex;
         loadPageViews(currentIndex);
      }

      currentIndex = index;
      // An animated switch to -1 leaves no state shown.
      if(currentIndex == -1) {
         return;
      }

      BaseState state = states[currentIndex];
      // Forcing rebuilds a live state instead of showing it again.
      if(forced && state != null) {
         destroyState(currentIndex);
         state = null;
      }

      if(state == null) {
         createState(currentIndex, parent);
      } else {
         // A state still alive, such as one uncovered by replaceState, gets its timers resumed and
         // onHide instead of a new enter.
         disposeState(currentIndex);
      }

   }

   static final void createState(int index, int parent) {
      if(builders[index] == null) {
         throw new RuntimeException("State " + index + " has no IStateBuilder! It cannot be instantiated");
      } else {
          BaseState state = builders[index].build();
         states[index] = state;
         state.parentIndex = parent;
         state.enter();
      }
   }

   static final void destroyState(int index) {
      BaseState state = states[index];
      // Everything tagged with the index is removed before leave, so no queued event, key or
      // engine listener reaches the state afterwards.
      EventQueue.removeEventsByTag(index);
      Stage.pressKeys.removeListenersWithTag(index);
      Stage.repeatKeys.removeListenersWithTag(index);
      Stage.releaseKeys.removeListenersWithTag(index);
      Engine.removeListenersByTag(index);
      state.leave();
      states[index] = null;
      Engine.collectGarbage();
   }

   static final void replaceState(int index, int target) {
      int parent;
      // With states 3 over 2 over 1, switching to 1 destroys 2, then 3, and keeps 1.
      if((parent = states[index].parentIndex) != -1 && parent != target) {
         states[index].parentIndex = -1;
         replaceState(parent, target);
      }

      destroyState(index);
   }

   static final void loadPageViews(int index) {
      BaseState state = states[index];
      // Timers tagged with this index are paused and kept on the state so disposeState resumes
      // exactly these.
      GameTimer[] animators = GameTimer.getTimersByTag(index);
      state.pageViews = animators;
      if(animators != null) {
         for(int i = 0; i < animators.length; ++i) {
            animators[i].pause();
         }
      }

   }

   static final void disposeState(int index) {
      BaseState state;
      int i;
      if((state = states[index]).pageViews != null) {
         for(i = 0; i < state.pageViews.length; ++i) {
            state.pageViews[i].resume();
         }

         state.pageViews = null;
      }

      state.onHide();
      state.view.repaint();
   }

   public static final BaseState currentState() {
      // Valid only while currentIndex is at least 0.
      return states[currentIndex];
   }
}
