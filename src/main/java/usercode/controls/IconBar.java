/*
 * Status bar that, while customLayout is on, draws up to three sprites instead of the superclass
 * content. setTextIds maps each text id to a sprite id, setIcon stores the sprite in the left or
 * right slot, and drawContent paints a filled background with the stored sprites centered
 * vertically. customLayout is set in the constructor and never cleared here, so the superclass
 * paths are not taken by this code.
 */
package usercode.controls;

import com.garsazo.engine.CharTable;
import com.garsazo.engine.Event;
import com.garsazo.lcdui.GraphicsUtil;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.StatusBar;
import usercode.states.LevelMapState;

public final class IconBar extends StatusBar {
    /**
     * Fill color for the bar, set to 0 in the static block.
     */
    protected static int backgroundColor;

    static {
        IconBar.backgroundColor = 0;
    }

    private boolean customLayout;
    private Sprite leftIcon;
    private Sprite centerIcon;
    private Sprite rightIcon;

    public IconBar() {
        super();
        this.customLayout = true;
    }

    /**
     * Only the left and right slots are set here; the center slot keeps whatever it held.
     */
    public final void setTextIds(int leftTextId, int rightTextId) {
        if (this.customLayout) {
            this.setIcon(((byte) 0), this.mapTextId(leftTextId));
            this.setIcon(((byte) 2), this.mapTextId(rightTextId));
            return;
        }

        super.setTextIds(leftTextId, rightTextId);
    }

    /**
     * Maps a text id, offset by LevelMapState.textOffset, to a sprite id. Seven ids share 1063,
     * 1104 and 1112 share 1062, and 1098, 1118, 1122 and 1124 each have their own sprite; any
     * other id gives -1. For example, 1118 plus the offset returns 1066.
     */
    private final int mapTextId(int textId) {
        int spriteId = -1;
        if ((textId != 1096 + LevelMapState.textOffset) && (textId != 1108 + LevelMapState.textOffset) && (textId != 1116 + LevelMapState.textOffset) && (textId != 1102 + LevelMapState.textOffset) && (textId != 1106 + LevelMapState.textOffset) && (textId != 1120 + LevelMapState.textOffset) && (textId != 1114 + LevelMapState.textOffset)) {
            if (textId == 1098 + LevelMapState.textOffset) {
                spriteId = 1064;
            } else {
                if (textId == 1118 + LevelMapState.textOffset) {
                    spriteId = 1066;
                } else if (textId != 1122 + LevelMapState.textOffset) {
                    if ((textId == 1104 + LevelMapState.textOffset) || (textId == 1112 + LevelMapState.textOffset)) {
                        spriteId = 1062;
                    } else {
                        if (textId == 1124 + LevelMapState.textOffset) {
                            spriteId = 1065;
                        }
                    }
                } else {
                    spriteId = 1067;
                }
            }
        } else {
            spriteId = 1063;
        }


        return spriteId;
    }

    /**
     * A sprite id of -1 clears the slot; slot ids other than 0, 1 and 2 change nothing.
     */
    private final void setIcon(byte slotId, int spId) {
        switch (slotId) {
            case 0: {
                this.leftIcon = (spId != -1 ? CharTable.getSprite(spId) : null);
                break;
            }
            case 1: {
                this.centerIcon = (spId != -1 ? CharTable.getSprite(spId) : null);
                break;
            }
            case 2: {
                this.rightIcon = (spId != -1 ? CharTable.getSprite(spId) : null);
                break;
            }
        }
    }

    /**
     * Ignores every event.
     */
    public final void onEvent(Event event) {
    }

    public final void drawContent() {
        if (this.customLayout) {
            // Fills the whole bar each time, so a cleared slot leaves no old icon behind.
            GraphicsUtil.setColor(IconBar.backgroundColor);
            GraphicsUtil.fillRect(0, 0, this.bounds.width, this.bounds.height);
            if (this.leftIcon != null) {
                GraphicsUtil.drawSprite(this.leftIcon, this.padding, this.bounds.height - this.leftIcon.height >> 1);
            }

            if (this.centerIcon != null) {
                GraphicsUtil.drawSprite(this.centerIcon, this.bounds.width - this.centerIcon.width >> 1, this.bounds.height - this.centerIcon.height >> 1);
            }

            if (this.rightIcon == null) {
                return;
            }

            // The right icon ends padding pixels from the right edge; for example, width 176,
            // padding 4 and a 16x16 icon in a 20-high bar draw at 156, 2.
            GraphicsUtil.drawSprite(this.rightIcon, this.bounds.width - this.padding - this.rightIcon.width, this.bounds.height - this.rightIcon.height >> 1);
            return;
        }

        super.drawContent();
    }

    public final void detach() {
        super.detach();
    }
}
