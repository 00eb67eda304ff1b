/*
 * Vertical list of item views whose text comes from CharTable storage ids; only as many as fit the
 * height are built, and scrolling past the window rewrites their texts rather than moving them.
 * selectedIndex indexes itemIds while focusIndex indexes the visible children, so the window
 * starts at selectedIndex - focusIndex. The focused item is pushed right by the marker width, and
 * a timer with interval 40 slides the others back a quarter of that width per tick. Keys -1 and -2
 * scroll with wrap, and -6 or -5 push commandTarget.
 */
package usercode.controls;

import com.garsazo.engine.CharTable;
import com.garsazo.engine.Event;
import com.garsazo.engine.Rect;
import com.garsazo.engine.EventQueue;
import com.garsazo.engine.Stage;
import com.garsazo.engine.GameTimer;
import com.garsazo.lcdui.GraphicsUtil;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.ViewNode;

public final class ItemListView extends ViewNode {
    private int[] itemIds;
    public int selectedIndex;
    /**
     * Position of the selected item among the visible children.
     */
    private int focusIndex;
    private int visibleCount;
    /**
     * Pushed when key -6 or -5 arrives.
     */
    public EventQueue commandTarget;
    private Sprite markerIcon;
    int markerWidth;
    /**
     * Vertical offset that centers the marker on an item, computed from the first child's height.
     */
    int markerOffset;
    GameTimer refreshTimer;

    public ItemListView(Rect area, int[] ids) {
        super(area);
        this.itemIds = ids;
        this.commandTarget = new EventQueue();
        this.markerIcon = ((Sprite) CharTable.getObject(560));
        this.markerWidth = this.markerIcon.width;
        this.layoutItems();
        this.refreshTimer = new GameTimer(40, true);
        this.refreshTimer.events.addListener(this);
        this.refreshTimer.restart();
        Stage.pressKeys.addListener(this);
        Stage.repeatKeys.addListener(this);
    }

    public final void layoutItems() {
        // Each item counts its height plus 5, and an item whose addition passes the height is
        // built but not added. For example, height 100 and five items 20 high give totals 25, 50,
        // 75, 100, 125, so four are shown and usedHeight stays 100.
        int usedHeight = 0;
        this.visibleCount = 0;
        for (int i = 0; i < this.itemIds.length; ++i) {
            ItemView item = new ItemView(this.bounds, CharTable.getStorage(this.itemIds[i]));
            usedHeight += item.bounds.height + 5;
            if (usedHeight > this.bounds.height) {
                usedHeight -= item.bounds.height + 5;
                break;
            }

            this.addChild(item);
            item.setSelected(this.selectedIndex == i);
            ++this.visibleCount;
        }

        // At least one item must fit, since children[0] is read here and visibleCount is used as a
        // divisor.
        this.markerOffset = this.children[0].bounds.height - this.markerIcon.height >> 1;
        int freeSpace = this.bounds.height - usedHeight;
        int gap = freeSpace / this.visibleCount;
        int gapTotal = gap * this.visibleCount;
        // Leftover height is split into equal gaps. With exactly two items the start is doubled
        // and steps use gap / 30; otherwise the first item starts 22 lower. In the five-item
        // example freeSpace and gap are 0, so items sit at 22, 42, 62 and 82.
        int y = this.visibleCount == 2 ? (gap >> 1) + (freeSpace - gapTotal >> 1) : 22 + ((gap >> 1) + (freeSpace - gapTotal >> 1));
        // The width leaves room for the marker to the left of an item.
        this.bounds.width = this.markerWidth + this.children[0].bounds.width;
        for (int i = 0; i < this.visibleCount; ++i) {
            if (this.visibleCount == 2) {
                this.children[i].bounds.setPosition(i == this.selectedIndex ? this.markerWidth : 0, 2 * y);
                y += this.children[i].bounds.height + gap / 30;
            } else {
                this.children[i].bounds.setPosition(i == this.selectedIndex ? this.markerWidth : 0, y);
                y += this.children[i].bounds.height + gap;
            }
        }
    }

    public final void drawContent() {
        // Draws the marker at x 0, beside the focused child.
        GraphicsUtil.drawSprite(this.markerIcon, 0, this.children[this.focusIndex].bounds.y + this.markerOffset);
    }

    public final void scrollUp(int step, boolean wrap) {
        // Moves the focus within the window when it can; otherwise focus stays at the top and
        // updateItems shifts the texts. With wrap, 6 items and 4 visible, moving up from 0 selects
        // item 5 at focus 3, so the window shows items 2 to 5.
        if (this.selectedIndex >= step) {
            this.selectedIndex -= step;
            if (this.focusIndex >= step) {
                this.selectItem(this.focusIndex - step);
            } else {
                this.updateItems();
            }
        } else {
            if (wrap) {
                this.selectedIndex = this.itemIds.length - 1;
                this.selectItem(this.visibleCount - 1);
                this.updateItems();
            }
        }
    }

    public final void scrollDown(int step, boolean wrap) {
        // Mirror of scrollUp: for example, with 6 items, 4 visible, and selection and focus both
        // at 3, moving down selects 4 with focus still 3, and the window shifts to items 1 to 4.
        if (this.selectedIndex < this.itemIds.length - step) {
            this.selectedIndex += step;
            if (this.focusIndex < this.visibleCount - step) {
                this.selectItem(this.focusIndex + step);
            } else {
                this.updateItems();
            }
        } else {
            if (wrap) {
                this.selectedIndex = 0;
                this.selectItem(0);
                this.updateItems();
            }
        }
    }

    private final void selectItem(int index) {
        (((ItemView) this.children[this.focusIndex])).setSelected(false);
        this.focusIndex = index;
        // The new item jumps right by the marker width; fadeItems slides back only the unfocused
        // items.
        this.children[this.focusIndex].bounds.x = this.markerWidth;
        (((ItemView) this.children[this.focusIndex])).setSelected(true);
        this.repaint();
    }

    private final void fadeItems() {
        for (int i = 0; i < this.visibleCount; ++i) {
            if ((this.children[i].bounds.x > 0) && (this.focusIndex != i)) {
                // Each tick moves an item back by a quarter of the marker width, clamped at 0: a
                // 12-wide marker returns in four ticks of 3.
                this.children[i].bounds.x -= this.markerWidth >> 2;
                if (this.children[i].bounds.x < 0) {
                    this.children[i].bounds.x = 0;
                }
            }
        }

        this.repaint();
    }

    public final void onEvent(Event event) {
        if ((event.owner == Stage.pressKeys) || (event.owner == Stage.repeatKeys)) {
            switch (event.intValue) {
                case -6:
                case -5: {
                    this.commandTarget.pushEvent();
                    break;
                }
                case -2: {
                    this.scrollDown(1, true);
                    break;
                }
                case -1: {
                    this.scrollUp(1, true);
                    break;
                }
            }

            return;
        }

        // The null check skips ticks that arrive after detach has dropped the timer.
        if ((this.refreshTimer != null) && (event.owner == this.refreshTimer.events)) {
            this.fadeItems();
        }
    }

    private final void updateItems() {
        // The first itemIds entry shown is selectedIndex - focusIndex, and the visible children
        // are retexted in order from it.
        int itemIndex = this.selectedIndex - this.focusIndex;
        for (int i = 0; i < this.visibleCount; ++i) {
            (((ItemView) this.children[i])).setText(CharTable.getStorage(this.itemIds[itemIndex++]));
        }
    }

    public final void detach() {
        super.detach();
        this.refreshTimer.cancel();
        this.refreshTimer = null;
        Stage.pressKeys.removeListener(this);
        Stage.repeatKeys.removeListener(this);
    }
}
