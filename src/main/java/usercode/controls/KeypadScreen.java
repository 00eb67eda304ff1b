/*
 * Builds one centred line from the expression tokens, bracketing the current candidate wherever a
 * token is "?", and turns key presses into candidate steps and a true/false answer event. The
 * screen joins Stage.pressKeys in the constructor and leaves it only in detach, so detach must run
 * when it is removed. Until showQuestion supplies candidates, keys are ignored and "?" is drawn as
 * is.
 */
package usercode.controls;

import com.garsazo.engine.CharTable;
import com.garsazo.engine.Event;
import com.garsazo.engine.EventQueue;
import com.garsazo.engine.Rect;
import com.garsazo.engine.Stage;
import com.garsazo.lcdui.BitmapFont;
import com.garsazo.lcdui.GraphicsUtil;
import com.garsazo.sapi.ViewNode;
import com.garsazo.utils.TextBuffer;
import com.garsazo.utils.Util;

import javax.microedition.lcdui.Graphics;

/**
 * Shows a puzzle's expression with the picked candidate in place of the "?". Left and right step
 * through the candidates that showQuestion gives, and select posts on resultChannel whether the
 * pick is the right answer, the last candidate.
 */
public final class KeypadScreen extends ViewNode {
    public EventQueue resultChannel;
    private String[] expression;
    private TextBuffer[] candidates;
    private int pick;
    private BitmapFont font;

    public KeypadScreen(String[] expression) {
        super(new Rect(0, 0, Util.screenWidth, 0));
        this.expression = expression;
        this.font = (BitmapFont) CharTable.getObject(1074);
        this.resultChannel = new EventQueue();
        this.layoutPanels();
        Stage.pressKeys.addListener(this);
    }

    public final void layoutPanels() {
        this.bounds.width = Util.screenWidth;
        // Leaves four pixels above and below the text, matching the y of 4 that drawContent uses.
        this.bounds.height = this.font.height + 8;
        this.repaint();
    }

    public final void showQuestion(TextBuffer[] candidates) {
        this.candidates = candidates;
        // Each new question restarts at the first candidate, which is the right one only when
        // there is a single candidate.
        this.pick = 0;
        this.repaint();
    }

    public final void onEvent(Event event) {
        // Hidden screens ignore the shared key stream.
        if (event.owner != Stage.pressKeys || this.candidates == null || !this.visible) {
            return;
        }

        switch (event.intValue) {
            case -3:
                // Adding length before subtracting keeps the value non-negative: with 4
                // candidates, pick 0 becomes (0 + 4 - 1) % 4 = 3.
                this.pick = (this.pick + this.candidates.length - 1) % this.candidates.length;
                this.repaint();
                break;
            case -4:
                this.pick = (this.pick + 1) % this.candidates.length;
                this.repaint();
                break;
            case -6:
            case -5:
                // The answer goes out as a Boolean in the queue's event data, true only for the
                // last candidate; pick is left where it was.
                this.resultChannel.event.data = new Boolean(this.pick == this.candidates.length - 1);
                this.resultChannel.pushEvent();
                break;
        }
    }

    public final void drawContent() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < this.expression.length; i++) {
            if (i > 0) {
                text.append(' ');
            }

            // Every "?" token is replaced, and all of them show the same candidate.
            text.append("?".equals(this.expression[i]) && this.candidates != null ? "[" + this.candidates[this.pick].asString() + "]" : this.expression[i]);
        }

        GraphicsUtil.drawString(new TextBuffer(text.toString()), this.font, this.bounds.width >> 1, 4, Graphics.HCENTER | Graphics.TOP);
    }

    public final void detach() {
        super.detach();
        Stage.pressKeys.removeListener(this);
    }
}
