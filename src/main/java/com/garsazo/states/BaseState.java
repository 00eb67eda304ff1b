/*
 * Base class for game states that StateManager creates, enters, hides and leaves by index. enter
 * runs onPreCreate, unlocks the CharTable entries for stateId, adds a full-screen ViewNode and an
 * IconBar overlay to the stage, then calls onEnter. leave detaches both, releases the same entries
 * and calls onLeave. Subclasses override the empty hooks.
 */
package com.garsazo.states;

import com.garsazo.engine.CharTable;
import com.garsazo.engine.Event;
import com.garsazo.engine.GameTimer;
import com.garsazo.engine.Listener;
import com.garsazo.engine.Rect;
import com.garsazo.engine.Stage;
import com.garsazo.sapi.StatusBar;
import com.garsazo.sapi.ViewNode;
import usercode.controls.IconBar;

public class BaseState implements Listener {

   public int stateId = 0;
   /**
    * Index of the state shown beneath this one, or -1 when there is none; StateManager walks this
    * chain.
    */
   public int parentIndex = -1;
   public int exitKey = 27;
   public ViewNode view;
   /**
    * Timers paused while another state covers this one, resumed when it shows again.
    */
   public GameTimer[] pageViews;
   protected StatusBar overlay;
   
   public BaseState() {
      
   }
   
   public void onEnter() {
   }
   
   public void onHide() {
   }
   
   public void onLeave() {
   }
   
   protected void onPreCreate()
   {}
   
   public void onEvent(Event event) {
   }

   protected final void enter() {
      onPreCreate();
      // leave releases the same stateId, so each enter pairs with one leave.
      CharTable.unlock(this.stateId);
      this.view = new ViewNode(Stage.engine.bounds);
      Stage.engine.addChild(this.view);
      this.createOverlay();
      if(overlay != null) {
         Stage.engine.addChild(overlay);
         // The view ends where the overlay starts.
         this.view.bounds.height -= this.overlay.bounds.height;
      }
      
      onEnter();
   }
   
   protected final void createOverlay() {
      this.overlay = new IconBar();
   }

   protected final void leave() {
      this.view.detach();
      if(this.overlay != null) {
         this.overlay.detach();
      }

      CharTable.release(this.stateId);
      this.onLeave();
   }

   /**
    * Grows the view by the change in screen size. The overlay takes the new width and moves down by
    * the change in height.
    */
   public void relocate(Rect oldBounds, Rect newBounds) {
      if(this.view != null) {
         // The old size is kept before grow so alignChildren can place children against it.
         int x = this.view.bounds.width;
         int y = this.view.bounds.height;
         this.view.bounds.grow(newBounds.width - oldBounds.width, newBounds.height - oldBounds.height);
         this.view.alignChildren(x, y);
         this.view.repaint();
      }

      if(this.overlay != null) {
         int x = this.overlay.bounds.width;
         int y = this.overlay.bounds.height;

         this.overlay.bounds.setSize(newBounds.width, -1);
         // A screen 40 pixels taller moves the overlay down 40 while the view grows by 40.
         this.overlay.bounds.translate(0, newBounds.height - oldBounds.height);
         this.overlay.alignChildren(x, y);
         this.overlay.repaint();
      }

   }

   protected final void setOverlayPosition(int firstId, int secondId) {
      if(this.overlay != null) {
         // Without an overlay the ids are dropped.
         this.overlay.setTextIds(firstId, secondId);
      }

   }
}
