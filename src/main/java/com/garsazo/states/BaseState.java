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

/**
 * Base for game screens: owns a view under the root and an optional overlay bar, and is linked to
 * a parent state by index.
 */
public class BaseState implements Listener {

   public int stateId = 0;
   public int parentIndex = -1;
   public int exitKey = 27;
   public ViewNode view;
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
      // The resource scope is opened before any view is built, and leave() closes it only after
      // the views are detached.
      CharTable.unlock(this.stateId);
      this.view = new ViewNode(Stage.engine.bounds);
      Stage.engine.addChild(this.view);
      this.createOverlay();
      if(overlay != null) {
         Stage.engine.addChild(overlay);
         // Moves the view up by the overlay's y offset.
         this.view.bounds.y -= this.overlay.bounds.y;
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
    * Moves the view by the change in screen origin. The overlay takes the new x as its width and
    * moves only vertically.
    */
   public void relocate(Rect oldBounds, Rect newBounds) {
      if(this.view != null) {
         int x = this.view.bounds.x;
         int y = this.view.bounds.y;
         this.view.bounds.grow(newBounds.x - oldBounds.x, newBounds.y - oldBounds.y);
         this.view.alignChildren(x, y);
         this.view.repaint();
      }

      if(this.overlay != null) {
         int x = this.overlay.bounds.x;
         int y = this.overlay.bounds.y;

         this.overlay.bounds.setSize(newBounds.x, -1);
         this.overlay.bounds.translate(0, newBounds.y - oldBounds.y);
         this.overlay.alignChildren(x, y);
         this.overlay.repaint();
      }

   }

   protected final void setOverlayPosition(int firstId, int secondId) {
      if(this.overlay != null) {
         this.overlay.setTextIds(firstId, secondId);
      }

   }
}
