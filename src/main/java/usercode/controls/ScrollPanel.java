/*
 * Framed text panel: a TextBox set inside corner sprites, a filled background and border lines,
 * scrolled by keys -1 and -2. When the text can scroll (getMaxScroll is not 0), the panel also
 * adds up and down button icons, a two-line track and a marker whose position follows the scroll
 * offset. A key swaps the matching button to its pressed sprite and restarts blinkTimer, whose
 * tick restores both buttons. Key listeners are added in the constructor and removed in detach.
 */
package usercode.controls;

import com.garsazo.engine.CharTable;
import com.garsazo.engine.Event;
import com.garsazo.engine.Rect;
import com.garsazo.engine.Stage;
import com.garsazo.engine.GameTimer;
import com.garsazo.lcdui.BitmapFont;
import com.garsazo.lcdui.GraphicsUtil;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.Icon;
import com.garsazo.sapi.TextBox;
import com.garsazo.sapi.ViewNode;
import com.garsazo.utils.TextBuffer;

public final class ScrollPanel extends ViewNode {
    private Sprite topLeftCorner;
    private Sprite topRightCorner;
    private Sprite bottomLeftCorner;
    private Sprite bottomRightCorner;
    private Sprite marker;
    private Sprite upIcon;
    private Sprite downIcon;
    /**
     * Holds the text; its getMaxScroll decides whether the buttons, timer and track exist.
     */
    private TextBox scroller;
    private Icon upButton;
    private Icon downButton;
    private GameTimer blinkTimer;

    public ScrollPanel(Rect area, TextBuffer text) {
        super(area);
        this.bottomLeftCorner = (Sprite) CharTable.getObject(539);
        this.bottomRightCorner = (Sprite) CharTable.getObject(540);
        this.topLeftCorner = (Sprite) CharTable.getObject(541);
        this.topRightCorner = (Sprite) CharTable.getObject(542);
        this.marker = (Sprite) CharTable.getObject(1068);
        this.upIcon = CharTable.getSprite(565);
        this.downIcon = CharTable.getSprite(567);
        BitmapFont font = (BitmapFont) CharTable.getObject(1073);
        // The text is inset by half a corner on the left and top (raised 5 pixels), and is
        // narrowed and shortened by one corner size.
        this.scroller = new TextBox(new Rect(this.bottomLeftCorner.width / 2, this.bottomLeftCorner.height / 2 - 5, this.bounds.width - this.bottomLeftCorner.width, this.bounds.height - this.bottomLeftCorner.height), text, font, 17);
        this.addChild(this.scroller);
        // The buttons and blinkTimer exist only for scrollable text; setButtonState and
        // drawContent check getMaxScroll before using them.
        if (this.scroller.getMaxScroll() != 0) {
            // The buttons sit this far left of the right edge: a 12-wide icon gives 11 + 4 = 15.
            int inset = 11 + (this.upIcon.width - 2 - 2) / 2;
            this.upButton = new Icon(new Rect(this.bounds.width - inset, this.topRightCorner.height, this.upIcon.width, this.upIcon.height), this.upIcon);
            this.downButton = new Icon(new Rect(this.bounds.width - inset, this.bounds.height - this.topRightCorner.height - this.upIcon.height, this.upIcon.width, this.upIcon.height), this.downIcon);
            this.addChild(this.upButton);
            this.addChild(this.downButton);
            // Created with repeat off and started only by a key press in setButtonState.
            this.blinkTimer = new GameTimer(200, false);
            this.blinkTimer.events.addListener(this);
        }

        Stage.pressKeys.addListener(this);
        Stage.repeatKeys.addListener(this);
    }

    public final void drawContent() {
        // The bottom corners and the bottom edge are drawn 10 pixels above the panel's bottom.
        GraphicsUtil.drawSprite(this.bottomLeftCorner, 0, this.bounds.height - this.bottomLeftCorner.height - 10);
        GraphicsUtil.drawSprite(this.bottomRightCorner, this.bounds.width - this.bottomRightCorner.width, this.bounds.height - this.bottomRightCorner.height - 10);
        GraphicsUtil.drawSprite(this.topLeftCorner, 0, 0);
        GraphicsUtil.drawSprite(this.topRightCorner, this.bounds.width - this.topRightCorner.width, 0);
        // Fills the top strip between the corners, then the middle, then the bottom strip between
        // the corners.
        GraphicsUtil.setColor(-7232001);
        GraphicsUtil.fillRect(this.topLeftCorner.width, 0, this.bounds.width - 2 * this.topLeftCorner.width, this.topLeftCorner.height);
        GraphicsUtil.fillRect(0, this.topLeftCorner.height, this.bounds.width, this.bounds.height - 2 * this.bottomLeftCorner.height);
        GraphicsUtil.fillRect(this.bottomLeftCorner.width, this.bounds.height - this.bottomLeftCorner.height, this.bounds.width - 2 * this.bottomRightCorner.width, this.bottomLeftCorner.height - 10);
        // Border lines along the top, right, bottom and left edges, leaving the corners to the
        // sprites.
        GraphicsUtil.setColor(-16772508);
        GraphicsUtil.drawLine(this.topLeftCorner.width, 0, this.bounds.width - this.topLeftCorner.width, 0);
        GraphicsUtil.drawLine(this.bounds.width - 1, this.topLeftCorner.height, this.bounds.width - 1, this.bounds.height - this.topLeftCorner.height);
        GraphicsUtil.drawLine(this.bottomLeftCorner.width, this.bounds.height - 1 - 10, this.bounds.width - this.bottomLeftCorner.width, this.bounds.height - 1 - 10);
        GraphicsUtil.drawLine(0, this.topLeftCorner.height, 0, this.bounds.height - this.bottomLeftCorner.height);
        if (this.scroller.getMaxScroll() != 0) {
            GraphicsUtil.setColor(-16772508);
            GraphicsUtil.drawLine(this.bounds.width - 7, this.topRightCorner.height + 2 * this.upIcon.height, this.bounds.width - 7, this.bounds.height - this.topLeftCorner.height - 2 * this.upIcon.height);
            GraphicsUtil.drawLine(this.bounds.width - 7 - 2, this.topRightCorner.height + 2 * this.upIcon.height, this.bounds.width - 7 - 2, this.bounds.height - this.topLeftCorner.height - 2 * this.upIcon.height);
            System.out.println("pos:" + (this.topRightCorner.height + this.scroller.getScrollOffset() * (this.bounds.height - this.topLeftCorner.height) / this.scroller.getMaxScroll()));
            // Marker y = top corner + 2 button heights + offset * track / maxScroll, where the
            // track is the height minus 2 corners minus 4 button heights. For example, height 200,
            // corner 10 and icon 8 give a track of 148 and a start of 26, and offset 5 of 10 gives
            // 100.
            GraphicsUtil.drawSprite(this.marker, this.bounds.width - 7 - (this.marker.width - 2), this.topRightCorner.height + 2 * this.upIcon.height + this.scroller.getScrollOffset() * (this.bounds.height - 2 * this.topLeftCorner.height - 4 * this.upIcon.height) / this.scroller.getMaxScroll());
        }
    }

    public final void onEvent(Event event) {
        if ((event.owner == Stage.pressKeys) || (event.owner == Stage.repeatKeys)) {
            System.out.println("key event");
            switch (event.intValue) {
                case -2: {
                    this.scroller.scrollDown();
                    this.setButtonState(-2, true);
                    return;
                }
                case -1: {
                    this.scroller.scrollUp();
                    this.setButtonState(-1, true);
                    return;
                }
                default: {
                    return;
                }
            }
        }

        // Reached only for non-key events; a blinkTimer tick resets both buttons.
        if (event.owner == this.blinkTimer.events) {
            this.setButtonState(0, false);
        }
    }

    private final void setButtonState(int keyCode, boolean pressed) {
        // Without scrolling there are no buttons or timer to touch.
        if (this.scroller.getMaxScroll() == 0) {
            return;
        }

        if (pressed) {
            // Restarting on each press keeps the pressed sprite until 200 after the last key.
            this.blinkTimer.restart();
            if (keyCode == -1) {
                this.upButton.sprite = CharTable.getSprite(564);
            } else if (keyCode == -2) {
                this.downButton.sprite = CharTable.getSprite(566);
            }
        } else {
            this.upButton.sprite = CharTable.getSprite(565);
            this.downButton.sprite = CharTable.getSprite(567);
        }

        this.repaint();
    }

    public final void detach() {
        super.detach();
        Stage.pressKeys.removeListener(this);
        Stage.repeatKeys.removeListener(this);
    }
}
