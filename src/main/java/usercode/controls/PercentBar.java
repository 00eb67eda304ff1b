package usercode.controls;

import com.garsazo.engine.CharTable;
import com.garsazo.engine.Rect;
import com.garsazo.lcdui.BitmapFont;
import com.garsazo.lcdui.GraphicsUtil;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.ViewNode;
import com.garsazo.utils.TextBuffer;

import javax.microedition.lcdui.Graphics;

/**
 * One tile of the level map: the game's icon, its percentage below it, a done mark in the corner
 * and, while the tile is highlighted, the selection cell behind it.
 */
public final class PercentBar extends ViewNode {
    private Sprite icon;
    private Sprite cell;
    private BitmapFont font;
    private TextBuffer percentText;
    private boolean done;
    private boolean running;

    public PercentBar(Rect tile, boolean done, int iconSprite, int percent) {
        super(tile);
        this.done = done;
        this.icon = CharTable.getSprite(iconSprite);
        // The cell is loaded even when the tile never runs, because drawContent may need it after
        // setRunning.
        this.cell = CharTable.getSprite(486);
        this.font = (BitmapFont) CharTable.getObject(1073);
        // The text is fixed here, so a new percentage needs a new tile.
        this.percentText = new TextBuffer(percent + "%");
    }

    public final void setRunning(boolean running) {
        this.running = running;
        this.repaint();
    }

    public final void drawContent() {
        if (this.running) {
            // The cell goes first so the icon and the text draw over it.
            GraphicsUtil.drawSprite(this.cell, this.bounds.width - this.cell.width >> 1, this.bounds.height - this.cell.height >> 1);
        }

        // The icon sits above the percentage, both centred in the tile.
        GraphicsUtil.drawSprite(this.icon, this.bounds.width - this.icon.width >> 1, this.bounds.height - this.icon.height - this.font.height >> 1);
        // The text's bottom sits 2 pixels above the tile's bottom. For example, with a 48 high
        // tile, a 24 high icon and a 12 high font, the icon's top is at 6 and the text ends at 46.
        GraphicsUtil.drawString(this.percentText, this.font, this.bounds.width >> 1, this.bounds.height - 2, Graphics.HCENTER | Graphics.BOTTOM);
        if (this.done) {
            GraphicsUtil.setColor(0x00A000);
            // An 8 by 8 mark, 2 pixels in from the top and right edges.
            GraphicsUtil.fillRect(this.bounds.width - 10, 2, 8, 8);
        }
    }
}
