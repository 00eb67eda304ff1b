/*
 * Draws a single text row whose height is forced to one line of its font. setSelected and setText
 * each store the new value and request a repaint. drawContent paints the fill only while selected,
 * then draws the text over it.
 */
package usercode.controls;

import com.garsazo.engine.CharTable;
import com.garsazo.engine.Rect;
import com.garsazo.lcdui.BitmapFont;
import com.garsazo.lcdui.GraphicsUtil;
import com.garsazo.sapi.ViewNode;
import com.garsazo.utils.TextBuffer;

import javax.microedition.lcdui.Graphics;

/**
 * One row of an ItemListView: its text in font 1073, one line high, on a light fill while it is
 * selected.
 */
final class ItemView extends ViewNode {
    private TextBuffer text;
    private BitmapFont font;
    private boolean selected;

    public ItemView(Rect bounds, TextBuffer text) {
        super(bounds);
        this.font = (BitmapFont) CharTable.getObject(1073);
        // This replaces whatever height the caller's bounds carried; the width stays as passed.
        this.bounds.height = this.font.height;
        this.text = text;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
        this.repaint();
    }

    public final void setText(TextBuffer text) {
        this.text = text;
        this.repaint();
    }

    public final void drawContent() {
        if (this.selected) {
            GraphicsUtil.setColor(-7232001);
            GraphicsUtil.fillRect(0, 0, this.bounds.width, this.bounds.height);
        }

        // The text is anchored at the row's top-left corner and drawn after the fill, so it stays
        // on top.
        GraphicsUtil.drawString(this.text, this.font, 0, 0, Graphics.LEFT | Graphics.TOP);
    }
}
