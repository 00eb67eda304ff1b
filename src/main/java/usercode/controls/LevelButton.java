/*
 * Draws a fixed label inside a one-pixel frame and sizes itself from its font so the label fits
 * inside the padding. setSelected toggles a fill behind the frame and label and repaints.
 */
package usercode.controls;

import com.garsazo.engine.Rect;
import com.garsazo.lcdui.BitmapFont;
import com.garsazo.lcdui.GraphicsUtil;
import com.garsazo.sapi.ViewNode;
import com.garsazo.utils.TextBuffer;

import javax.microedition.lcdui.Graphics;

/**
 * Quiz answer button sized to its label, framed, and filled while it is selected.
 */
public final class LevelButton extends ViewNode {
    private TextBuffer label;
    private BitmapFont font;
    private boolean selected;

    public LevelButton(Rect area, TextBuffer label, BitmapFont font) {
        super(area);
        this.label = label;
        this.font = font;
        // Four pixels of padding on each side of the label.
        this.bounds.width = font.stringWidth(label) + 8;
        // The height gets the same 4-pixel margin above and below, replacing the area's own
        // height.
        this.bounds.height = font.height + 8;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
        this.repaint();
    }

    public final void drawContent() {
        if (this.selected) {
            GraphicsUtil.setColor(-7232001);
            GraphicsUtil.fillRect(0, 0, this.bounds.width, this.bounds.height);
        }

        GraphicsUtil.setColor(-16772508);
        // drawRect covers width + 1 by height + 1 pixels, so subtracting one keeps the frame
        // inside the bounds.
        GraphicsUtil.graphics.drawRect(0, 0, this.bounds.width - 1, this.bounds.height - 1);
        // Drawn at (4, 4) so the label sits inside the padding.
        GraphicsUtil.drawString(this.label, this.font, 4, 4, Graphics.LEFT | Graphics.TOP);
    }
}
