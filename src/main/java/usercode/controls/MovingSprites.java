/*
 * Animated backdrop in which a PageView of sprite entries drifts sideways over a background
 * sprite, with a Scroller child on top. A repeating GameTimer drives onEvent, which steps every
 * entry by its own random speed. Once an entry has fully left the view, it wraps to the far edge.
 * detach cancels the timer.
 */
package usercode.controls;

import com.garsazo.engine.CharTable;
import com.garsazo.engine.Event;
import com.garsazo.engine.Listener;
import com.garsazo.engine.Rect;
import com.garsazo.engine.GameTimer;
import com.garsazo.lcdui.AnimationData;
import com.garsazo.lcdui.GraphicsUtil;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.AnimationControl;
import com.garsazo.sapi.PageView;
import com.garsazo.sapi.ViewNode;
import com.garsazo.utils.Util;

public final class MovingSprites
  extends ViewNode implements Listener {
  private final byte[] offsets = new byte[] {
    ( -2), ( -1), (1), (2)};
  PageView panel;
  Scroller scroller;
  /**
   * The loop finds the horizontal span of the group 0 entries, with -1 meaning not set yet. For
   * entries at x 10 width 20 and x 50 width 30, minX is 10 and maxX is 80, so the panel becomes 70
   * wide.
   */
  public MovingSprites(Rect bounds) {
    super(bounds);
    AnimationData imageData = (AnimationData) CharTable.getObject(1803);
    int minX = -1;
    int maxX = -1;
    for (int i = 0; i < imageData.getEntryCount(0); i++) {
      AnimationControl entry = imageData.getEntry(0, i);
      if (minX > entry.getX() || minX == -1) {
        minX = entry.getX();
      }
      if (maxX < entry.getX() + entry.getWidth() || maxX == -1) {
        maxX = entry.getX() + entry.getWidth();
      }
    }
    panel = new PageView(1803, bounds);
    panel.bounds.width = maxX - minX;
    // initItems reads panel.paginator, so it must run after the panel exists.
    initItems();
    background = ((Sprite) CharTable.getObject(1053));
    addChild(panel);
    panel.setFlag(20, true);
    scroller = new Scroller(this.bounds);
    addChild(scroller);
    scroller.setFlag(32, true);
    animTimer = new GameTimer( (60), true);
    animTimer.events.addListener(this);
    animTimer.restart();
  }

  /**
   * Keeps the scroller as wide as this view after the view's width changes.
   */
  public final void syncWidth() {
    scroller.bounds.width = bounds.width;
  }

  // Gives each sprite of the animation a random horizontal speed.
  private final void initItems() {
    speeds = new byte[panel.paginator.getEntryCount(0)];
    items = new AnimationControl[speeds.length];
    for (int i = 0; i < speeds.length; i++) {
      items[i] = panel.paginator.getEntry(0, i);
      // offsets has no zero, so every entry moves one or two units each tick, left or right.
      speeds[i] = offsets[Util.nextBounded(offsets.length)];
    }
  }

  AnimationControl[] items;
  Sprite background;

  public final void drawContent() {
    GraphicsUtil.drawSprite(background, 0, 0);
  }

  /**
   * Any event repaints, but only timer ticks move the entries.
   */
  public final void onEvent(Event e) {
    if (e.owner == animTimer.events) {
      moveItems();
    }
    repaint();
  }

  GameTimer animTimer;
  byte[] speeds;

  // Moves the sprites and wraps them around at the edges.
  private final void moveItems() {
    for (int i = 0; i < items.length; i++) {
      items[i].setX(items[i].getX() + speeds[i]);
      // Wrapping checks the direction of travel. With a width of 100, an entry 20 wide at x 99
      // with speed 2 reaches 101 and jumps to -20, re-entering from the left.
      if (items[i].getX() >= bounds.width &&
          speeds[i] > 0) {
        items[i].setX( -items[i].getWidth());
      }
      else if (items[i].getX() + items[i].getWidth() <= 0 &&
               speeds[i] < 0) {
        items[i].setX(bounds.width);
      }
    }
  }

  public final void detach() {
    super.detach();
    // Cancelling stops ticks from reaching a detached view.
    animTimer.cancel();
    animTimer = null;
  }
}
