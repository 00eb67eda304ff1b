/*
 * Draws one row per label, with the label on the left and the row's current option from the shared
 * DeviceConfig.orderingChoices in the right half. Keys come from Stage.pressKeys, which the panel
 * joins in the constructor and leaves in detach. Each handled key changes either the selected row
 * or that row's entry in orderingChoices, then repaints. The choices live in DeviceConfig rather
 * than in the panel, so a panel built later with restore shows them again. countCorrect checks
 * them against optionOrder.
 */
package usercode.controls;

import com.garsazo.engine.CharTable;
import com.garsazo.engine.Event;
import com.garsazo.engine.Rect;
import com.garsazo.engine.Stage;
import com.garsazo.lcdui.BitmapFont;
import com.garsazo.lcdui.GraphicsUtil;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.ViewNode;
import com.garsazo.utils.TextBuffer;

import javax.microedition.lcdui.Graphics;

import usercode.DeviceConfig;

/**
 * Four labelled slots, each showing one of four options, sprites or texts. Up and down pick a
 * slot, left and right cycle its option. The choices are kept in DeviceConfig.orderingChoices, and
 * a slot is right when its choice equals its entry in optionOrder.
 */
public final class SlotSelectorPanel extends ViewNode {
    private TextBuffer[] labels;
    private Object[] options;
    private byte[] optionOrder;
    private BitmapFont font;
    /**
     * This is the taller of the font height and every sprite option; each row takes this plus 4
     * pixels.
     */
    private int rowHeight;
    private int selectedSlot;
    private boolean hintShown;

    /**
     * textOptions 1 reads optionIds as text ids, 0 as sprite ids. With restore the choices saved
     * in orderingChoices are kept; otherwise every slot starts at option 0.
     */
    public SlotSelectorPanel(Rect bounds, byte textOptions, int[] labelIds, int[] optionIds, byte[] optionOrder, boolean restore) {
        super(bounds);
        this.font = (BitmapFont) CharTable.getObject(1073);
        this.optionOrder = optionOrder;
        this.labels = new TextBuffer[labelIds.length];
        // Only indices below labelIds.length are filled, so optionIds must have at least as many
        // entries as labelIds.
        this.options = new Object[optionIds.length];
        this.rowHeight = this.font.height;
        for (int i = 0; i < labelIds.length; i++) {
            this.labels[i] = CharTable.getStorage(labelIds[i]);
            this.options[i] = textOptions == 1 ? (Object) CharTable.getStorage(optionIds[i]) : (Object) CharTable.getSprite(optionIds[i]);
            // Only sprite options can raise the row height; text options keep the font height.
            if (textOptions == 0 && ((Sprite) this.options[i]).height > this.rowHeight) {
                this.rowHeight = ((Sprite) this.options[i]).height;
            }
        }

        // Clears every entry of the shared array, including any beyond this panel's rows.
        if (!restore) {
            for (int i = 0; i < DeviceConfig.orderingChoices.length; i++) {
                DeviceConfig.orderingChoices[i] = 0;
            }
        }

        // Example: font height 10, a 14-pixel sprite and four labels give (14 + 4) * 4 = 72
        // pixels.
        this.bounds.height = (this.rowHeight + 4) * labelIds.length;
        Stage.pressKeys.addListener(this);
    }

    /**
     * Shows the arrows beside the selected slot's option.
     */
    public final void showHint() {
        this.hintShown = true;
        this.repaint();
    }

    /**
     * Counts over optionOrder's length. Example: choices {0, 1, 2, 3} against order {0, 2, 1, 3}
     * match at slots 0 and 3, giving 2.
     */
    public final byte countCorrect() {
        byte count = 0;
        for (int i = 0; i < this.optionOrder.length; i++) {
            if (DeviceConfig.orderingChoices[i] == this.optionOrder[i]) {
                count++;
            }
        }

        return count;
    }

    public final void onEvent(Event event) {
        if (event.owner != Stage.pressKeys) {
            return;
        }

        // The row count is the modulus for moving the selection; adding it before subtracting
        // keeps the index from going negative.
        int count = this.labels.length;
        switch (event.intValue) {
            case -1:
                this.selectedSlot = (this.selectedSlot + count - 1) % count;
                break;
            case -2:
                this.selectedSlot = (this.selectedSlot + 1) % count;
                break;
            case -3:
                // Steps the option back with wrap-around, so with 4 options choice 0 becomes 3;
                // the sum is narrowed back to byte for storage.
                DeviceConfig.orderingChoices[this.selectedSlot] = (byte) ((DeviceConfig.orderingChoices[this.selectedSlot] + this.options.length - 1) % this.options.length);
                break;
            case -4:
                DeviceConfig.orderingChoices[this.selectedSlot] = (byte) ((DeviceConfig.orderingChoices[this.selectedSlot] + 1) % this.options.length);
                break;
            default:
                // Any other key leaves the state alone and skips the repaint.
                return;
        }

        this.repaint();
    }

    public final void drawContent() {
        // Options start at half the width, and the hint arrows sit just left of that column and at
        // the right edge.
        int column = this.bounds.width >> 1;
        for (int i = 0; i < this.labels.length; i++) {
            int y = i * (this.rowHeight + 4);
            if (i == this.selectedSlot) {
                GraphicsUtil.setColor(-7232001);
                GraphicsUtil.fillRect(0, y, this.bounds.width, this.rowHeight + 4);
            }

            GraphicsUtil.drawString(this.labels[i], this.font, 4, y + 2, Graphics.LEFT | Graphics.TOP);
            // The stored choice indexes options, so it must stay below options.length; the key
            // handlers' modulus keeps it there.
            Object option = this.options[DeviceConfig.orderingChoices[i]];
            // The constructor stored either TextBuffer or Sprite options, so this test picks the
            // drawing call.
            if (option instanceof Sprite) {
                GraphicsUtil.drawSprite((Sprite) option, column, y + 2);
            } else {
                GraphicsUtil.drawString((TextBuffer) option, this.font, column, y + 2, Graphics.LEFT | Graphics.TOP);
            }

            if (this.hintShown && i == this.selectedSlot) {
                Sprite left = CharTable.getSprite(526);
                Sprite right = CharTable.getSprite(527);
                // The arrows are looked up on every paint, and only for the selected row.
                GraphicsUtil.drawSprite(left, column - left.width - 2, y + 2);
                GraphicsUtil.drawSprite(right, this.bounds.width - right.width - 2, y + 2);
            }
        }
    }

    public final void detach() {
        super.detach();
        Stage.pressKeys.removeListener(this);
    }
}
