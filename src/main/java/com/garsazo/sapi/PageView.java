/*
 * Shows one frame of an AnimationData as a page and steps through frames on a GameTimer.
 * startPaging or beginPaging sets the target page and the mode bits in flags2, then calls onEvent
 * directly. Each timer event shows nextPage, fires scrollTask, reschedules the timer while
 * scrolling and lets advancePage pick the following page. Once advancePage marks the end with bit
 * 64, the next event runs finishScroll, which stops the timer and fires finishedTask. While cyclic
 * is set, paging keeps Util.inputEnabled false, and pausing, finishing or detaching turns it back
 * on.
 */
package com.garsazo.sapi;

import com.garsazo.engine.CharTable;
import com.garsazo.engine.Event;
import com.garsazo.engine.EventQueue;
import com.garsazo.engine.GameTimer;
import com.garsazo.engine.Rect;
import com.garsazo.lcdui.AnimationData;
import com.garsazo.utils.Util;

public final class PageView extends ViewNode {

   public AnimationData paginator;
   /**
    * Page to show on the next timer event; advancePage sets it from currentPage.
    */
   private int nextPage;
   /**
    * firstPage and lastPage bound the wrap range used with bit 8; lastPage starts at the last
    * frame.
    */
   public int firstPage;
   public int lastPage;
   public int currentPage;
   public GameTimer animator;
   int flags2;
   public EventQueue scrollTask;
   public EventQueue finishedTask;
   /**
    * Percentage added to each page's time: at 50, a page of length 200 is held for 200 + 50 * 200
    * / 100 = 300.
    */
   int scrollOffset = 0;
   public boolean cyclic;


   public PageView(AnimationData pager, Rect bounds) {
      super(bounds);
      this.paginator = pager;
      this.animator = new GameTimer();
      this.scrollTask = new EventQueue();
      this.finishedTask = new EventQueue();
      this.animator.events.addListener(this);
      this.firstPage = 0;
      // Without an AnimationData the range is the single page 0.
      this.lastPage = pager == null?0:pager.getFrameCount() - 1;
   }

   public PageView(int id, Rect bounds) {
      this((AnimationData)null, bounds);
      // The id must resolve to an AnimationData, since getFrameCount is called on it at once.
      this.paginator = (AnimationData)CharTable.getObject(id);
      this.lastPage = this.paginator.getFrameCount() - 1;
   }

   public final void drawContent() {
      this.paginator.play(this.currentPage);
   }

   public final void onEvent(Event event) {
      // Events from any other queue are ignored.
      if(event.owner != this.animator.events) {
         return;
      }

      if((this.flags2 & 64) != 0) {
         this.finishScroll();
      } else {
         this.repaint();
         if((this.flags2 & 32) != 0) {
            // The delay comes from the page about to be shown, read before currentPage takes its
            // value.
            int length = this.paginator.getFrameFlags(this.nextPage);
            this.animator.schedule(length + this.scrollOffset * length / 100, false);
         }

         this.scrollTask.pushEvent();
         this.currentPage = this.nextPage;
         // Computing the next page here is what lets the following event show it.
         this.advancePage();
      }
   }

   // Flags: 1 forward, 2 backward, 4 stop at the ends, 8 wrap between firstPage and lastPage,
   // 32 scrolling, 64 finished.
   private final void advancePage() {
      // With neither bit 4 nor bit 8 set, nextPage stays on the current page. With bit 8 forward,
      // firstPage 2 and lastPage 5, the page after 5 is 2.
      this.nextPage = this.currentPage;
      if((this.flags2 & 4) != 0) {
         if((this.flags2 & 1) != 0) {
            if(this.nextPage == this.paginator.getFrameCount() - 1) {
               // Reaching the end only sets bit 64; the next timer event calls finishScroll.
               this.flags2 |= 64;
            } else {
               ++this.nextPage;
            }
         } else if((this.flags2 & 2) != 0) {
            if(this.nextPage == 0) {
               this.flags2 |= 64;
            } else {
               --this.nextPage;
            }
         }
      }

      if((this.flags2 & 8) != 0) {
         if((this.flags2 & 1) != 0) {
            if(this.nextPage == this.lastPage) {
               this.nextPage = this.firstPage;
            } else if(this.nextPage == this.paginator.getFrameCount() - 1) {
               this.nextPage = 0;
            } else {
               ++this.nextPage;
            }
         }

         if((this.flags2 & 2) != 0) {
            if(this.nextPage == this.firstPage) {
               this.nextPage = this.lastPage;
            } else if(this.nextPage == 0) {
               this.nextPage = this.paginator.getFrameCount() - 1;
            } else {
               --this.nextPage;
            }
         }
      }

      if(this.cyclic) {
         Util.inputEnabled = false;
      }

   }

   public final void startPaging(int page, int direction, int mode, boolean cyclic) {
      // Mode 16 keeps the cyclic setting from the previous call.
      if(mode != 16) {
         this.cyclic = cyclic;
      }

      if(this.cyclic) {
         Util.inputEnabled = false;
      }

      this.beginPaging(page, direction, mode);
   }

   public final void beginPaging(int page, int direction, int mode) {
      this.nextPage = page;
      if(mode == 16) {
         // Mode 16 drops the scrolling bit, so onEvent shows the page once without scheduling the
         // timer, and advancePage leaves nextPage on it.
         this.flags2 = 16;
      } else {
         this.flags2 = direction | mode | 32;
         // -65 clears only bit 64, so an earlier finish does not end the new run on its first
         // event.
         this.flags2 &= -65;
      }

      // The page appears at once rather than after a delay; onEvent acts only if this event's
      // owner is animator.events.
      this.onEvent(this.animator.events.event);
   }

   public final void pauseScroll() {
      if((this.flags2 & 32) != 0) {
         // -33 clears only the scrolling bit.
         this.flags2 &= -33;
      } else {
         return;
      }

      if(this.animator.active) {
         this.animator.pause();
      }

      if(this.cyclic) {
         Util.inputEnabled = true;
      }

   }

   public final void resumeScroll() {
      if((this.flags2 & 64) != 0) {
         return;
      }

      // With flags2 exactly 16 there is no timer run to resume.
      if(this.flags2 != 16) {
         this.flags2 |= 32;
         this.animator.resume();
      }

      if(this.cyclic) {
         Util.inputEnabled = false;
      }

   }

   public final void finishScroll() {

      // Once bit 64 is set, resumeScroll does nothing until beginPaging clears it.
      this.flags2 |= 64;
      this.flags2 &= -33;
      this.finishedTask.pushEvent();
      if(this.animator.active) {
         this.animator.pause();
      }

      if(this.cyclic) {
         Util.inputEnabled = true;
      }

   }

   public final void detach() {
      this.animator.cancel();
      super.detach();
      // Input is re-enabled so a detached cyclic view does not leave it blocked.
      if(this.cyclic) {
         Util.inputEnabled = true;
      }

   }
}
