/*
 * Builds a picker screen from the grid and labels arrays: grid[0] lists the sprites of the cells
 * laid out across the picker, and grid[1] lists the icons the cursor cycles through. The
 * constructor builds the frame, two arrow animations and the cells, then starts shuffleTimer,
 * which reveals one cell per tick in a shuffled order. Key handling is attached on the first
 * reveal tick. The two arrow keys move DeviceConfig.iconPickCursor with wraparound and play the
 * matching arrow once. A confirm key detaches input, marks the choice and starts repeatTimer,
 * whose tick pushes the result through actionSlot. The cursor and the shuffled icon order live in
 * DeviceConfig, so a later picker can resume them.
 */
package usercode.controls;

import com.garsazo.engine.CharTable;
import com.garsazo.engine.Event;
import com.garsazo.engine.Listener;
import com.garsazo.engine.Rect;
import com.garsazo.engine.EventQueue;
import com.garsazo.engine.Stage;
import com.garsazo.engine.GameTimer;
import com.garsazo.lcdui.AnimationData;
import com.garsazo.lcdui.BitmapFont;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.AnimationControl;
import com.garsazo.sapi.PageView;
import com.garsazo.sapi.TextBox;
import com.garsazo.sapi.ViewNode;
import com.garsazo.utils.TextBuffer;
import com.garsazo.utils.Util;
import usercode.DeviceConfig;

/**
 * Picker that cycles a cursor through shuffled icons, reveals cells one by one on a timer, and
 * fires actionSlot one second after a confirm key, with rightMark when the cursor sits on
 * finalIndex and wrongMark otherwise.
 */
public final class CarouselPicker extends ViewNode implements Listener {
    /**
     * Row 0 holds the CharTable ids of the cell sprites, and row 1 holds the ids of the icons
     * shown under the cursor.
     */
    private int[][] grid;
    /**
     * Row 0, when not null, gives a label per cell and switches on the cursor caption; row 1 is
     * indexed by original icon index to give the caption text.
     */
    private String[][] labels;
    private Sprite[] icons;
    private PageView frame;
    private PageView leftArrow;
    private PageView rightArrow;
    private PageView[] cells;
    private Rect cursorArea;
    private AnimationControl cursor;
    private TextBox caption;
    /**
     * Count of cells revealed so far, which is also the next position read from order.
     */
    private int stepIndex;
    /**
     * A shuffled permutation of cell indices that gives the reveal sequence.
     */
    private int[] order;
    private GameTimer shuffleTimer;
    private GameTimer repeatTimer;
    /**
     * Width of the first cell sprite; fillCell centers every icon slot using it.
     */
    int cellWidth;
    /**
     * Slot in icons that holds the last entry of grid[1], the slot that counts as the right pick.
     */
    int finalIndex;
    public EventQueue actionSlot;

    /**
     * When newRound is false, the icon order and cursor position come from DeviceConfig, so the
     * stored iconPickOrder and iconPickCursor must still fit this grid.
     */
    public CarouselPicker(Rect area, int[][] grid, String[][] labels, boolean newRound) {
        super(area);
        this.grid = grid;
        this.labels = labels;
        // buildScene must run first, because it creates the frame, arrows and cells that are added
        // as children below.
        this.buildScene(newRound);
        this.addChild(this.frame);
        this.frame.setFlag(3, true);
        this.addChild(this.leftArrow);
        this.leftArrow.setFlag(4, true);
        this.addChild(this.rightArrow);
        this.rightArrow.setFlag(8, true);
        int index = 0;
        while (index < this.cells.length) {
            this.addChild(this.cells[index]);
            this.cells[index].setFlag(16, true);
            index++;
        }

        this.stepIndex = 0;
        // Ticks every 100 and keeps repeating until it is paused after the last reveal; it starts
        // at once, so the reveal begins together with the picker.
        this.shuffleTimer = new GameTimer(100, true);
        this.shuffleTimer.events.addListener(this);
        this.shuffleTimer.restart();
        // Created with repeat off and not started; only a confirm key restarts it.
        this.repeatTimer = new GameTimer(1000, false);
        this.repeatTimer.events.addListener(this);
        this.actionSlot = new EventQueue();
    }

    private final void buildScene(boolean newRound) {
        // A new round resets the cursor before loadIcons reads it through refreshCursor.
        if (newRound) {
            DeviceConfig.iconPickCursor = 0;
        }

        this.frame = new PageView(1823, Util.lastTouchPoint);
        AnimationData arrowData = (AnimationData) CharTable.getObject(1824);
        // Each arrow is sized from frame 1 of its animation data and placed on the frame's entry 2
        // (left) or entry 3 (right).
        this.leftArrow = new PageView(arrowData, (arrowData.getEntry(1, 0)).getBounds());
        Rect anchor = (this.frame.paginator.getEntry(0, 2)).getBounds();
        this.leftArrow.bounds.setPosition(anchor.x, anchor.y);
        this.leftArrow.scrollTask.addListener(this);
        // Starting paging and pausing at once leaves the arrow still until a key press resumes it.
        this.leftArrow.beginPaging(0, 1, 8);
        this.leftArrow.pauseScroll();
        arrowData = (AnimationData) CharTable.getObject(1825);
        this.rightArrow = new PageView(arrowData, (arrowData.getEntry(1, 0)).getBounds());
        anchor = (this.frame.paginator.getEntry(0, 3)).getBounds();
        this.rightArrow.bounds.setPosition(anchor.x, anchor.y);
        this.rightArrow.scrollTask.addListener(this);
        this.rightArrow.beginPaging(0, 1, 8);
        this.rightArrow.pauseScroll();
        // Clears the result indicator; state 0 returns before any repaint.
        this.setHighlight(((byte) 0));
        // layoutCells comes first because it sets cellWidth, which fillCell uses.
        this.layoutCells(newRound);
        this.loadIcons(newRound);
    }

    private final void loadIcons(boolean newRound) {
        // One slot per icon id in grid[1]; the shuffled order maps each slot to an original index.
        this.icons = new Sprite[this.grid[1].length];
        int[] indices = null;
        if (newRound) {
            // The shuffled order is stored in iconPickOrder and padded with -1 so a later non-new
            // round can rebuild it; iconPickOrder must hold at least as many entries as there are
            // icons.
            indices = Util.shuffledIndices(this.icons.length, this.icons.length);
            int i;
            for (i = 0; i < indices.length; i++) {
                DeviceConfig.iconPickOrder[i] = ((byte) indices[i]);
            }

            while (i < DeviceConfig.iconPickOrder.length) {
                DeviceConfig.iconPickOrder[i] = -1;
                ++i;
            }
        } else {
            // the stored order ends at the first -1 entry
            int count;
            for (count = 0; count < DeviceConfig.iconPickOrder.length; ++count) {
                if (DeviceConfig.iconPickOrder[count] == -1) {
                    break;
                }
            }

            indices = new int[count];
            for (count = 0; count < indices.length; ++count) {
                indices[count] = DeviceConfig.iconPickOrder[count];
            }
        }

        int slot = 0;
        while (slot < this.icons.length) {
            this.icons[slot] = ((Sprite) CharTable.getObject(this.grid[1][indices[slot]]));
            // The slot holding the last grid[1] icon becomes finalIndex; for example, with order
            // {2, 0, 1}, index 2 sits in slot 0, so finalIndex is 0.
            if (indices[slot] == indices.length - 1) {
                this.finalIndex = slot;
            }

            ++slot;
        }

        // Entry 4 of the frame's first page is the cursor; its bounds at this moment are kept as
        // the fixed area the cursor is centered in.
        this.cursor = this.frame.paginator.getEntry(0, 4);
        this.cursorArea = this.cursor.getBounds();
        this.refreshCursor();
    }

    private final void refreshCursor() {
        this.cursor.setFrame(this.icons[DeviceConfig.iconPickCursor]);
        // Shift binds looser than minus, so this is half the spare width: an area 60 wide and a
        // 40-wide icon give dx 10.
        int dx = this.cursorArea.width - this.cursor.getWidth() >> 1;
        int dy = this.cursorArea.height - this.cursor.getHeight() >> 1;
        this.cursor.setX(this.cursorArea.x + dx);
        this.cursor.setY(this.cursorArea.y + dy);
        // The caption appears only when cell labels exist; its text comes from labels[1] at the
        // original index of the icon under the cursor, looked up through iconPickOrder.
        if (this.labels[0] != null) {
            // The TextBox is built once, and later calls only move it and replace its text.
            if (this.caption == null) {
                this.caption = (new TextBox(this.cursor.getBounds(), new TextBuffer(this.labels[1][DeviceConfig.iconPickOrder[DeviceConfig.iconPickCursor]]), ((BitmapFont) CharTable.getObject(1073)), 18));
                this.frame.addChild(this.caption);
            } else {
                this.caption.setBounds(this.cursor.getBounds());
                this.caption.setText(new TextBuffer(this.labels[1][DeviceConfig.iconPickOrder[DeviceConfig.iconPickCursor]]));
            }
        }

        this.repaint();
    }

    private final void layoutCells(boolean newRound) {
        this.cells = new PageView[this.grid[0].length];
        // Every cell's icon is centered as if it had this first sprite's width.
        this.cellWidth = ((Sprite) CharTable.getObject(this.grid[0][0])).width;
        int fitWidth = 0;
        int fitCount = 0;
        int overflowWidth = 0;
        int overflowCount = 0;
        for (int i = 0; i < this.grid[0].length; ++i) {
            int spriteWidth = ((Sprite) CharTable.getObject(this.grid[0][i])).width;
            // A sprite joins the fitting group while the running width stays below the picker
            // width; once one overflows, every later sprite goes to the overflow group too. For
            // example, width 176 and sprites 60, 60, 60 give running widths 60 and 120, and the
            // third (180) overflows.
            if (overflowCount == 0 && fitWidth + spriteWidth < this.bounds.width) {
                fitWidth += spriteWidth;
                ++fitCount;
            } else {
                overflowWidth += spriteWidth;
                ++overflowCount;
            }
        }

        int x = 0;
        // Overflow cells use template 1827 and are laid out before the fitting ones, with the same
        // spacing rule applied over their own widths.
        if (overflowCount > 0) {
            int freeSpace = this.bounds.width - overflowWidth;
            int gap = freeSpace / overflowCount;
            int gapTotal = gap * overflowCount;
            AnimationData template = (AnimationData) CharTable.getObject(1827);
            int end = fitCount + overflowCount;
            for (int i = fitCount; i < end; ++i) {
                Sprite sprite = (Sprite) CharTable.getObject(this.grid[0][i]);
                if (i == fitCount) {
                    // The start x is half a gap, plus half the remainder of the integer division,
                    // minus half of how much wider the cell rect, Util.lastTouchPoint, is than the
                    // sprite.
                    x = (gap >> 1) + (freeSpace - gapTotal >> 1) - (Util.lastTouchPoint.width - sprite.width >> 1);
                }

                // Each cell gets its own copy of the template, so fillCell can change its entries
                // without touching other cells.
                AnimationData data = AnimationData.copy(template);
                this.cells[i] = new PageView(data, Util.lastTouchPoint);
                this.cells[i].bounds.x = x;
                this.fillCell(this.cells[i], sprite, this.labels[0] != null ? this.labels[0][i] : null);
                x += sprite.width + gap;
            }
        }

        // Spreads the spare width over the fitting cells. For example, width 176 and three 40-wide
        // sprites give freeSpace 56, gap 18, gapTotal 54 and a start of 9 + 1 minus the rect
        // adjustment, and x then steps by 58. fitCount must be at least one, which needs the first
        // sprite to be narrower than the picker.
        int freeSpace = this.bounds.width - fitWidth;
        int gap = freeSpace / fitCount;
        int gapTotal = gap * fitCount;
        AnimationData template = (AnimationData) CharTable.getObject(1826);
        for (int i = 0; i < fitCount; ++i) {
            Sprite sprite = (Sprite) CharTable.getObject(this.grid[0][i]);
            if (i == 0) {
                x = (gap >> 1) + (freeSpace - gapTotal >> 1) - (Util.lastTouchPoint.width - sprite.width >> 1);
            }

            AnimationData data = AnimationData.copy(template);
            this.cells[i] = new PageView(data, Util.lastTouchPoint);
            this.cells[i].bounds.x = x;
            this.fillCell(this.cells[i], sprite, this.labels[0] != null ? this.labels[0][i] : null);
            x += sprite.width + gap;
        }

        // Reveal order for shuffleTimer, drawn separately from the icon shuffle.
        this.order = Util.shuffledIndices(this.cells.length, this.cells.length);
    }

    private final void fillCell(PageView cell, Sprite icon, String label) {
        // The slot width comes from page 0, and the same shift is applied on every page, centering
        // a cellWidth-wide icon in the slot.
        int slotWidth = cell.paginator.getEntry(0, 1).getWidth();
        int shift = slotWidth - this.cellWidth >> 1;
        BitmapFont font = null;
        if (label != null) {
            font = (BitmapFont) CharTable.getObject(1073);
        }

        int frameIndex;
        // Every page of the cell receives the icon and, when given, the label.
        for (frameIndex = 0; frameIndex < cell.paginator.getFrameCount(); ++frameIndex) {
            AnimationControl iconSlot = cell.paginator.getEntry(frameIndex, 1);
            iconSlot.setFrame(icon);
            iconSlot.setX(iconSlot.getX() + shift);
            if (label != null) {
                AnimationControl labelSlot = cell.paginator.getEntry(frameIndex, 2);
                labelSlot.setText(new TextBuffer(label));
                labelSlot.setFont(font);
            }
        }
    }

    private final void setHighlight(byte state) {
        AnimationControl indicator = this.frame.paginator.getEntry(0, 1);
        // State 0 clears the indicator; state 2 (cursor on finalIndex) shows sprite 937, and state
        // 1 shows 938.
        if (state == 0) {
            indicator.setReversed(false);
            return;
        }

        indicator.setReversed(true);
        indicator.setFrame(((Sprite) CharTable.getObject((state == 2 ? 937 : 938))));
        this.repaint();
    }

    public final void onEvent(Event event) {
        if (event.owner == Stage.pressKeys) {
            switch (event.intValue) {
                // Removing the key listener first makes the pick final, because later key events
                // no longer reach this picker.
                case -6:
                case -5: {
                    Stage.pressKeys.removeListener(this);
                    this.setHighlight(((byte) (DeviceConfig.iconPickCursor == this.finalIndex ? 2 : 1)));
                    this.repeatTimer.restart();
                    return;
                }
                case -4: {
                    this.rightArrow.resumeScroll();
                    // Wraps forward: with 4 icons, cursor 3 becomes 4 and then 0.
                    ++DeviceConfig.iconPickCursor;
                    DeviceConfig.iconPickCursor %= this.icons.length;
                    this.refreshCursor();
                    return;
                }
                case -3: {
                    this.leftArrow.resumeScroll();
                    --DeviceConfig.iconPickCursor;
                    // Wraps backward from 0 to the last icon.
                    if (DeviceConfig.iconPickCursor < 0) {
                        DeviceConfig.iconPickCursor = this.icons.length - 1;
                    }

                    this.refreshCursor();
                    return;
                }
                default: {
                    return;
                }
            }
        }

        if (event.owner == this.leftArrow.scrollTask) {
            // Stops the arrow once it reaches its last page, so each press plays the animation
            // through once.
            if (this.leftArrow.currentPage == this.leftArrow.paginator.getFrameCount() - 1) {
                this.leftArrow.pauseScroll();
            }

            return;
        }

        if (event.owner == this.rightArrow.scrollTask) {
            if (this.rightArrow.currentPage == this.leftArrow.paginator.getFrameCount() - 1) {
                this.rightArrow.pauseScroll();
            }

            return;
        }

        // The null check skips ticks delivered after detach has dropped the timer.
        if ((this.shuffleTimer != null) && (event.owner == this.shuffleTimer.events)) {
            // Reveals the next cell in shuffled order by paging it from 0 to 1; pausing after the
            // last reveal keeps stepIndex from running past order.
            this.cells[this.order[this.stepIndex++]].beginPaging(0, 1, 4);
            if (this.stepIndex == this.order.length) {
                this.shuffleTimer.pause();
            }

            // The listener is added on the first reveal tick only, so a confirm that removes it
            // during the reveal stays final.
            if (this.stepIndex == 1) Stage.pressKeys.addListener(this);
            return;
        }

        if ((this.repeatTimer != null) && (event.owner == this.repeatTimer.events)) {
            // The result is read at tick time from the cursor, which no key can move after
            // confirm.
            this.actionSlot.event.data = (DeviceConfig.iconPickCursor == this.finalIndex ? DeviceConfig.rightMark : DeviceConfig.wrongMark);
            this.actionSlot.pushEvent();
        }
    }

    public final void detach() {
        // Dropping the listener and nulling both timers makes onEvent ignore any late events.
        super.detach();
        Stage.pressKeys.removeListener(this);
        this.shuffleTimer.cancel();
        this.shuffleTimer = null;
        this.repeatTimer.cancel();
        this.repeatTimer = null;
    }
}
