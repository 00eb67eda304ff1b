package usercode.controls;

import com.garsazo.engine.CharTable;
import com.garsazo.engine.Rect;
import com.garsazo.lcdui.BitmapFont;
import com.garsazo.lcdui.GraphicsUtil;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.TextBox;
import com.garsazo.sapi.ViewNode;
import com.garsazo.utils.TextBuffer;

/**
 * Shows one sprite and its caption at a time from parallel lists; moveLeft and moveRight page to
 * the previous and the next pair and stop at the ends.
 */
public final class StageControl extends ViewNode {
    private int[] spriteIds;
    private TextBuffer[] captions;
    private int page;
    private Sprite sprite;
    private TextBox caption;

    /**
     * spriteIds and captions run in parallel and must not be empty; the first pair shows at once.
     */
    public StageControl(Rect bounds, int[] spriteIds, TextBuffer[] captions) {
        super(bounds);
        this.spriteIds = spriteIds;
        this.captions = captions;
        this.sprite = CharTable.getSprite(spriteIds[0]);
        // The caption fills the area below the sprite.
        this.caption = new TextBox(new Rect(0, this.sprite.height, this.bounds.width, this.bounds.height - this.sprite.height), captions[0], (BitmapFont) CharTable.getObject(1073), 18);
        this.addChild(this.caption);
    }

    /**
     * True when there is more than one pair to page through.
     */
    public final boolean isReady() {
        return this.spriteIds.length > 1;
    }

    public final void moveLeft() {
        // Paging stops at either end and never wraps.
        if (this.page > 0) {
            this.showPage(this.page - 1);
        }
    }

    public final void moveRight() {
        // The last page is spriteIds.length - 1; captions must be as long.
        if (this.page < this.spriteIds.length - 1) {
            this.showPage(this.page + 1);
        }
    }

    /**
     * The sprite and the caption always change together.
     */
    private final void showPage(int page) {
        this.page = page;
        this.sprite = CharTable.getSprite(this.spriteIds[page]);
        this.caption.setText(this.captions[page]);
        this.repaint();
    }

    public final void drawContent() {
        // Only the sprite is centred on each page. The caption's top comes from the first sprite's
        // height, so taller sprites on later pages overlap it.
        GraphicsUtil.drawSprite(this.sprite, this.bounds.width - this.sprite.width >> 1, 0);
    }
}
