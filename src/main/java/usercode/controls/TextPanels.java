/*
 * Pairs two PageViews, each built from the first entry of its own animation data, and places a
 * TextBox at entry 2 of each panel; the view is as tall as the taller panel. The two setters fill
 * the labels. setBlink runs a repeating GameTimer whose ticks flip the visibility of the labels
 * marked to blink, until detach cancels it.
 */
package usercode.controls;

import com.garsazo.engine.CharTable;
import com.garsazo.engine.Event;
import com.garsazo.engine.Rect;
import com.garsazo.engine.GameTimer;
import com.garsazo.lcdui.AnimationData;
import com.garsazo.lcdui.BitmapFont;
import com.garsazo.sapi.PageView;
import com.garsazo.sapi.TextBox;
import com.garsazo.sapi.ViewNode;
import com.garsazo.utils.TextBuffer;

public final class TextPanels extends ViewNode {
  public PageView leftPanel;
  public PageView rightPanel;

  public TextBox leftLabel;
  public TextBox rightLabel;

  public TextPanels(Rect bounds) {
    super(bounds);
    AnimationData imageData = (AnimationData) CharTable.getObject(1840);
    Rect actionArea = new Rect(imageData.getEntry(0, 0).getBounds());
    leftPanel = new PageView(imageData, actionArea);
    imageData = (AnimationData) CharTable.getObject(1841);
    actionArea = new Rect(imageData.getEntry(0, 0).getBounds());
    rightPanel = new PageView(imageData, actionArea);
    // Example: panels 40 and 32 high make this view 40 high.
    this.bounds.height =
      leftPanel.bounds.height > rightPanel.bounds.height ?
      leftPanel.bounds.height : rightPanel.bounds.height;
    font = (BitmapFont) CharTable.getObject(1073);
    // Both labels share the one font and start with empty text.
    leftLabel = new TextBox(leftPanel.paginator.getEntry(0, 2)
                            .getBounds(), 
    new TextBuffer(""), font,
                            18);
    rightLabel = new TextBox(rightPanel.paginator.getEntry(0, 2)
                             .getBounds(), 
    new TextBuffer(""), font,
                             18);
    addChild(leftPanel);
    leftPanel.addChild(leftLabel);
    addChild(rightPanel);
    rightPanel.addChild(rightLabel);
    leftPanel.setFlag(20, true);
    rightPanel.setFlag(24, true);
    // Not restarted here; setBlink does that once a label should blink.
    blinkTimer = new GameTimer(500, true);
    blinkTimer.events.addListener(this);
  }

  public final void setLeftText(TextBuffer text) {
    leftLabel.setText(text);
  }

  public final void setRightText(TextBuffer text) {
    rightLabel.setText(text);
  }

  private BitmapFont font;

  /**
   * Returns at once when nothing changes, so a running blink keeps its phase. Otherwise both
   * labels become visible first, so a label that stops blinking is never left hidden and blinking
   * labels start in step.
   */
  public final void setBlink(boolean left, boolean right) {
    if (leftBlink == left && rightBlink == right) {
      return;
    }
    leftBlink = left;
    rightBlink = right;
    leftLabel.setVisible(true);
    rightLabel.setVisible(true);
    if (!leftBlink && !rightBlink) {
      blinkTimer.stop();
    }
    else if (!blinkTimer.active) {
      blinkTimer.restart();
    }
  }

  public final void onEvent(Event e) {
    // Each blinking label flips on every tick; a label that is not blinking keeps its state.
    if (e.owner == blinkTimer.events) {
      if (leftBlink) {
        leftLabel.setVisible(!leftLabel.visible);
      }
      if (rightBlink) {
        rightLabel.setVisible(!rightLabel.visible);
      }
    }
  }

  public final void detach() {
    super.detach();
    // Cancelling stops ticks from reaching the detached view.
    blinkTimer.cancel();
    blinkTimer = null;
  }

  private GameTimer blinkTimer;
  private boolean leftBlink;
  private boolean rightBlink;
}
