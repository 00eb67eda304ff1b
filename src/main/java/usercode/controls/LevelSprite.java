package usercode.controls;

import com.garsazo.engine.Rect;
import com.garsazo.lcdui.GraphicsUtil;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.ViewNode;

/**
 * An item on the LevelBoard: its base sprite, an optional second sprite centred over it, and a
 * frame while it is selected. kind is the item's cell bit.
 */
final class LevelSprite extends ViewNode {
    public int kind;
    public Sprite base;
    public Sprite image;
    public boolean selected;

    public LevelSprite(Rect bounds, Sprite base, Sprite image, int kind) {
        super(bounds);
        this.base = base;
        this.image = image;
        this.kind = kind;
    }

    public final void setImages(Sprite base, Sprite image) {
        this.base = base;
        this.image = image;
        this.repaint();
    }

    /**
     * Base, then image, then frame: the selection frame always lies on top.
     */
    public final void drawContent() {
        GraphicsUtil.drawSprite(this.base, 0, 0);
        if (this.image != null) {
            // Minus binds tighter than the shift, so this is (cell - image) / 2. For example, a 24
            // wide cell with a 16 wide image puts it at 4.
            GraphicsUtil.drawSprite(this.image, this.bounds.width - this.image.width >> 1, this.bounds.height - this.image.height >> 1);
        }

        if (this.selected) {
            GraphicsUtil.setColor(0xFFFF00);
            // Minus one keeps drawRect's extra pixel inside the bounds.
            GraphicsUtil.graphics.drawRect(0, 0, this.bounds.width - 1, this.bounds.height - 1);
        }
    }
}
