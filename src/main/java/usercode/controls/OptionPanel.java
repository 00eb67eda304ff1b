package usercode.controls;

import com.garsazo.engine.CharTable;
import com.garsazo.engine.EventQueue;
import com.garsazo.engine.Rect;
import com.garsazo.lcdui.BitmapFont;
import com.garsazo.lcdui.GraphicsUtil;
import com.garsazo.sapi.ViewNode;
import com.garsazo.utils.TextBuffer;
import com.garsazo.utils.Util;

import javax.microedition.lcdui.Graphics;

/**
 * Lays out a puzzle's candidate answers side by side and posts them on answers, in the table's
 * order, so the right answer stays last. A first showing lays them out in a shuffled order.
 */
public final class OptionPanel extends ViewNode {
    public EventQueue answers;
    private TextBuffer[] options;
    private int[] order;
    private BitmapFont font;

    public OptionPanel(Rect screen, Rect area, Rect panel, String[] candidates, boolean isFirst) {
        super(panel);
        this.font = (BitmapFont) CharTable.getObject(1073);
        this.options = new TextBuffer[candidates.length];
        for (int i = 0; i < candidates.length; i++) {
            this.options[i] = new TextBuffer(candidates[i]);
        }

        if (isFirst) {
            // order maps a drawn slot to an option index. Only the drawing goes through it, so
            // options keep the candidates' order.
            this.order = Util.shuffledIndices(candidates.length, candidates.length);
        } else {
            this.order = new int[candidates.length];
            for (int i = 0; i < this.order.length; i++) {
                this.order[i] = i;
            }
        }

        this.relayout();
        this.answers = new EventQueue();
        // The queue carries options in candidate order, not the shuffled display order.
        this.answers.event.data = this.options;
        // Posted once, from the constructor.
        this.answers.pushEvent();
    }

    /**
     * Keeps the panel one text line high, within the screen width.
     */
    public final void relayout() {
        // Four pixels above and below the text, matching the y of 4 in drawContent.
        this.bounds.height = this.font.height + 8;
        this.repaint();
    }

    public final void drawContent() {
        GraphicsUtil.setColor(-7232001);
        GraphicsUtil.fillRect(0, 0, this.bounds.width, this.bounds.height);
        // Each option gets an equal slot and is centred in it. For example, 120 pixels and 3
        // options give centres at 20, 60 and 100. An empty candidate list divides by zero here.
        int slot = this.bounds.width / this.options.length;
        for (int i = 0; i < this.order.length; i++) {
            GraphicsUtil.drawString(this.options[this.order[i]], this.font, slot * i + (slot >> 1), 4, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
