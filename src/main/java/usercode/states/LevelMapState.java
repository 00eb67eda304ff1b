/*
 * Shows a per-profile menu of six tiles. Each tile is a PercentBar filled from one game's
 * level-plus-bonus total. The view also has a title, the average total as a percentage once all
 * six flags are set, and a side panel whose overlay sprite steps with that average. onEnter builds
 * the whole view and lays the tiles on a grid beside the panel, and relocate repeats the same grid
 * arithmetic when the view moves. Key presses move a wrapping selection over the tiles and then
 * open the chosen tile's state, advance to the next profile, or return to the main menu.
 */
package usercode.states;

import com.garsazo.engine.AMAMIDlet;
import com.garsazo.engine.CharTable;
import com.garsazo.engine.Event;
import com.garsazo.engine.Listener;
import com.garsazo.engine.Rect;
import com.garsazo.engine.Stage;
import com.garsazo.lcdui.AnimationData;
import com.garsazo.lcdui.BitmapFont;
import com.garsazo.lcdui.Sprite;
import com.garsazo.media.SoundPlayer;
import com.garsazo.sapi.Icon;
import com.garsazo.sapi.PageView;
import com.garsazo.sapi.TextBox;
import com.garsazo.sapi.ViewNode;
import com.garsazo.states.BaseState;
import com.garsazo.states.StateBuilder;
import com.garsazo.states.StateManager;
import com.garsazo.utils.TextBuffer;
import com.garsazo.utils.Util;

import usercode.DeviceConfig;
import usercode.LookupTables;
import usercode.controls.PercentBar;

/**
 * tileIds, returnStates and tiles are parallel arrays that share the tile index 0..5, and onEnter
 * uses the same index for totals and for DeviceConfig flags. Keep all of them in the same order
 * and length when adding or moving a tile.
 */
public final class LevelMapState extends BaseState implements Listener {
    

    // Icon CharTable indices for each selectable tile
    private final int[] tileIds = new int[] {
        
                                            646,

                                            645,
                                            
                                            648,
                                            
                                            647,
                                            
                                            644,
                                            
                                            643 };

    // Title text ids for each profile
    private final int[] labelIds = new int[] { 1184 + LevelMapState.textOffset, 1186 + LevelMapState.textOffset, 1188 + LevelMapState.textOffset, 1190 + LevelMapState.textOffset };
    
    // State to launch for each tile
    private final int[] returnStates = new int[] { TimedLevelState.stateId19,
                                                LevelState.stateId7,
                                                PuzzleState.stateId12,
                                                CountdownState.stateId16,
                                                LevelStartState.stateId14,
                                                BoardState.stateId11 };
    
    // Tile controls
    private PercentBar[] tiles = new PercentBar[tileIds.length];
    
    // Bounds of single selection cell
    private Rect tileBounds;
    
    // Header image
    private Sprite headerImage;
    
    // Footer image
    private Sprite footerImage;
    
    // Side panel
    private Icon panel;
    
    // Overlay on the side panel, chosen from the average score
    private Icon cursor;
    
    // Width of the side panel
    private int panelWidth;
    
    // Full size of single tile cell
    private int tileWidth;
    /**
     * Set in onEnter to the cell sprite's height plus 10, like tileWidth; relocate reuses both
     * values without reloading the sprite.
     */
    private int tileHeight;

    // Tile currently being selected
    private byte selectedIndex = 0;
    
    // Offset added to text ids
    public static int textOffset = 0;
    
    /**
     * Static, and replaced on each onEnter with the current profile's title storage, on which
     * onEnter then calls toUpperCase.
     */
    public static TextBuffer titleText;
    /**
     * Reset to 0 at the start of onEnter and raised once per tile created, so it ends equal to
     * tileIds.length, which is 6.
     */
    public int tileCount;

    /**
     * Registered when the class initializes. After the select handler raises profileIndex it
     * navigates to this id, so the map is shown again for the next profile.
     */
    public static int stateId17 = StateManager.register(stateFactory());

    // Grid layout
    private int columns;
    /**
     * Only gapY uses this; each tile's row comes from i / columns, not from rows.
     */
    private int rows;
    /**
     * Written only by onEnter; relocate computes its own local gaps and leaves this field and gapY
     * unchanged.
     */
    public int gapX;
    public int gapY;
    
    /**
     * Each build() call returns a new LevelMapState; stateId17 is registered with this builder.
     */
    public static final StateBuilder stateFactory() {
        return (StateBuilder) (new StateBuilder() {

            public final BaseState build() {
                return new LevelMapState();
            }
        });
    }
    
    /**
     * Uses one fixed stateId for every profile, unlike CountdownState, which picks its id from a
     * table by profileIndex.
     */
    protected final void onPreCreate() {
        stateId = 1906;
    }
    
    /**
     * Expects DeviceConfig.profileIndex to be in 0..3, since labelIds is indexed by it. Children
     * are added in this order: background, header, title, footer, side panel with its overlay,
     * then the tiles. Key listening starts only after every tile exists.
     */
    public final void onEnter() {

        // Reset so that a repeated onEnter on the same instance counts its tiles from zero.
        tileCount = 0;
        exitKey = 23;

        // Selection cell size
        tileWidth = CharTable.getSprite(486).width + 10;
        tileHeight = CharTable.getSprite(486).height + 10;

        
        // One level-plus-bonus total per game. totals[i] fills tile i, and all six feed the
        // average below.
        int[] totals = new int[6];
        
        totals[0] = LookupTables.computeMazeBonus(DeviceConfig.profileIndex) + LookupTables.computeMazeLevel(DeviceConfig.profileIndex);
        totals[1] = LookupTables.computeSlidingBonus(DeviceConfig.profileIndex) + LookupTables.computeSlidingLevel(DeviceConfig.profileIndex);
        totals[2] = LookupTables.computeArithmeticBonus(DeviceConfig.profileIndex) + LookupTables.computeArithmeticLevel(DeviceConfig.profileIndex);
        totals[3] = LookupTables.computeIconPickBonus(DeviceConfig.profileIndex) + LookupTables.computeIconPickLevel(DeviceConfig.profileIndex);
        totals[4] = LookupTables.computeOrderingBonus(DeviceConfig.profileIndex) + LookupTables.computeOrderingLevel(DeviceConfig.profileIndex);
        totals[5] = LookupTables.computeBoardBonus(DeviceConfig.profileIndex) + LookupTables.computeBoardLevel(DeviceConfig.profileIndex);

        
        // Average of all totals
        int sum = 0;
        for (int i = 0; i < totals.length; i++) {
            sum += totals[i];
        }
        // Integer division truncates: six totals summing to 275 give an average of 45.
        int average = sum / 6;

        // Full screen background
        ViewNode background = new Icon(Util.touchPoint, CharTable.getSprite(489));
        this.view.addChild(background);
        background.setFlag(60, true);

        // Header
        headerImage = CharTable.getSprite(490);
        ViewNode headerIcon = new Icon(new Rect(0, 0, headerImage.width, headerImage.height), headerImage);
        this.view.addChild(headerIcon);
        headerIcon.setFlag(16, true);

        // Category title and progress
        AnimationData titleAnim = (AnimationData) CharTable.getObject(1837);
        ViewNode titleView = new PageView(titleAnim, Util.lastTouchPoint);
        BitmapFont font = (BitmapFont) CharTable.getObject(1074);

        // Title
        titleText = CharTable.getStorage(labelIds[DeviceConfig.profileIndex]);
        
        titleText.toUpperCase();
        titleView.addChild(new TextBox(titleAnim.getEntry(0, 0).getBounds(), titleText, font, 18));

        // Percent complete
        if (this.allLevelsUnlocked()) {
            // The percentage appears only once flags 0..5 are all set; CountdownState sets flag 3
            // after its last round.
            titleView.addChild(new TextBox(titleAnim.getEntry(0, 2).getBounds(), new TextBuffer("" + average + "%"), font, 18));
        }
        this.view.addChild(titleView);
        titleView.setFlag(17, true);

        // Footer
        footerImage = CharTable.getSprite(485);
        ViewNode footerIcon = new Icon(new Rect(0, 0, footerImage.width, footerImage.height), footerImage);
        this.view.addChild(footerIcon);
        footerIcon.setFlag(32, true);

        // Side panel
        Sprite panelSprite = CharTable.getSprite(479);
        panelWidth = panelSprite.width;
        panel = new Icon(new Rect(0, 0, panelSprite.width, panelSprite.height), panelSprite);
        this.view.addChild(panel);
        panel.setFlag(10, true);

        // Overlay picked by the average score
        cursor = new Icon(new Rect(0, 0, panelSprite.width, panelSprite.height), CharTable.getSprite(484 - average / 20));
        // The overlay sprite index drops by one for every full 20 points of average: an average of
        // 45 gives 45 / 20 = 2, so sprite 484 - 2 = 482 is used.
        panel.addChild(cursor);

        // Columns that fit beside the panel
        columns = (Util.screenWidth - panelWidth) / tileWidth;
        
        // Rows that fit in the view height
        rows = view.bounds.height / tileHeight;
        
        // Evenly divide space around borders and between tiles
        gapX = (Util.screenWidth - panelWidth - (columns * tileWidth)) / (columns + 1);
        
        // Vertical gaps below the header
        gapY = (view.bounds.height - headerImage.height - (rows * tileHeight)) / (rows + 1);
        
        // Draw icons for each tile
        for (int i = 0; i < tileIds.length; i++) {
            
            // Right and down index increments with wrapping
            int tileX = gapX * (i % columns + 1) + (i % columns * tileWidth);
            // Column is i % columns and row is i / columns. With 3 columns, tile 4 is in row 1,
            // column 1, so tileX = 2 * gapX + tileWidth and tileY = header height + 2 * gapY +
            // tileHeight. columns must be at least 1, or i % columns throws ArithmeticException.
            int tileY = headerImage.height + gapY * (i / columns + 1) + (i / columns * tileHeight);
            // When the loop ends, tileBounds holds only the last tile's rectangle.
            tileBounds = new Rect(tileX, tileY, tileWidth, tileHeight);
            // Flag i gives the bar its boolean argument and totals[i] gives its value, so tile i
            // shows game slot i.
            tiles[i] = new PercentBar(tileBounds, DeviceConfig.isFlagSet((byte) i), tileIds[i], totals[i]);
            this.view.addChild(tiles[i]);
            tileCount++;
        }
        
        // Highlights the tile at selectedIndex; every key move first turns the old tile off, then
        // turns the new one on.
        tiles[selectedIndex].setRunning(true);
        Stage.pressKeys.addListener(this);
        // The first overlay text id depends on whether all six flags are set; the second id is
        // fixed.
        setOverlayPosition(this.allLevelsUnlocked() ? 1102 + LevelMapState.textOffset : 1108 + LevelMapState.textOffset, 1098 + LevelMapState.textOffset);
        
        SoundPlayer.stopSound(1793, -1);
    }

    /**
     * onEnter registers only the key listener, so only that listener is removed here.
     */
    public final void onLeave() {
        Stage.pressKeys.removeListener(this);
    }

    /**
     * Only key presses are handled; any other event returns at once.
     */
    public final void onEvent(Event event) {
        if (event.owner != Stage.pressKeys) {
            return;
        }
        
        switch (event.intValue) {
            
            case -7: {
                MainMenuState.setMode((byte) 2);
                break;
            }
            
            // Make selection
            case -6:
            case -5: {
                
                // Last profile completed
                if (DeviceConfig.profileIndex == 3 && canAdvance()) {
                    // Selecting on the last profile, index 3, once every level score reaches 30
                    // leaves for the main menu. The mode is 1 when AMAMIDlet.resourcesValid is
                    // true and 0 otherwise.
                    MainMenuState.setMode(AMAMIDlet.resourcesValid ? (byte) 1 : (byte) 0);
                    
                // Move on to the next profile
                } else if (canAdvance()) {
                    // While canAdvance holds, select always advances instead of opening a tile.
                    // The map then reloads itself through stateId17 for the new profile.
                    DeviceConfig.profileIndex++;
                    StateManager.goTo(stateId17, true);
                    
                // Enter level option from selection cursor
                } else {
                    // Records the chosen tile in DeviceConfig.mapSelection, then opens the state
                    // at the same index in returnStates.
                    DeviceConfig.mapSelection = selectedIndex;
                    StateManager.goTo(returnStates[selectedIndex], true);
                }
                return;
            }
            
            // Navigation right
            case -4: {
                // Right moves to the next tile and wraps past the end: from 5, (5 + 1) % 6 gives
                // 0.
                tiles[selectedIndex].setRunning(false);
                
                // Wrap select index
                selectedIndex = (byte) ((selectedIndex + 1) % tiles.length);
                tiles[selectedIndex].setRunning(true);
                return;
            }

            // Navigation left
            case -3: {
                // Adding tiles.length before subtracting keeps the remainder non-negative: from 0,
                // (0 + 6 - 1) % 6 gives 5.
                tiles[selectedIndex].setRunning(false);

                // Wrap select index
                selectedIndex = (byte) (((selectedIndex + tiles.length) - 1) % tiles.length);
                tiles[selectedIndex].setRunning(true);
                return;
            }

            // Navigation down
            case -2: {
                tiles[selectedIndex].setRunning(false);
                // Down adds one row's worth of columns and wraps into the top rows: with 3
                // columns, tile 4 goes to 7 % 6 = 1.
                selectedIndex = (byte) ((selectedIndex + columns) % tiles.length);
                tiles[selectedIndex].setRunning(true);
                return;
            }

            // Navigation up
            case -1: {
                tiles[selectedIndex].setRunning(false);
                // Up reverses down: with 3 columns, tile 1 goes to (1 + 6 - 3) % 6 = 4. The result
                // stays non-negative only while columns is at most 6.
                selectedIndex = (byte) (((selectedIndex + tiles.length) - columns) % tiles.length);
                tiles[selectedIndex].setRunning(true);
                return;
            }
            
            default: {
                return;
            } 
        }
    }
    
    // Recompute tile positions when the layout changes
    public final void relocate(Rect previous, Rect next) {
        // Lets the base class update first, then recomputes columns, rows and gaps from the
        // current screen and view sizes with the same formulas as onEnter.
        super.relocate(previous, next);
        columns = (Util.screenWidth - panelWidth) / tileWidth;
        rows = view.bounds.height / tileHeight;
        // These locals shadow the gapX and gapY fields, so the public fields keep their onEnter
        // values.
        int gapX = (Util.screenWidth - panelWidth - (columns * tileWidth)) / (columns + 1);
        int gapY = (view.bounds.height - headerImage.height - (rows * tileHeight)) / (rows + 1);
        for (int i = 0; i < tileIds.length; i++) {
            int tileX = gapX * (i % columns + 1) + (i % columns * tileWidth);
            int tileY = headerImage.height + gapY * (i / columns + 1) + (i / columns * tileHeight);
            // Only x and y move; each tile keeps the width and height it was built with.
            tiles[i].bounds.y = tileY;
            tiles[i].bounds.x = tileX;
        }
    }

    /////////////////////////////////
    ///////////HELPER METHODS ///////
    /////////////////////////////////

    private final boolean allLevelsUnlocked() {
        // Checks flags 0 through 5, the same flags each tile's PercentBar receives, and returns
        // false at the first unset one.
        for (byte i = 0; i <= 5; i++) {
            if (!DeviceConfig.isFlagSet(i)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * True only when all six level scores for the current profile are at least 30; bonus points
     * are not counted. Each check returns false as soon as one score is below 30.
     */
    public static final boolean canAdvance() {
        int totalStars = 0;

        if (LookupTables.computeBoardLevel(DeviceConfig.profileIndex) < 30) {
            return false;
        }
        
        if (LookupTables.computeOrderingLevel(DeviceConfig.profileIndex) < 30) {
            return false;
        }
        
        if (LookupTables.computeSlidingLevel(DeviceConfig.profileIndex) < 30) {
            return false;
        }
        
        if (LookupTables.computeMazeLevel(DeviceConfig.profileIndex) < 30) {
            return false;
        }
        
        if (LookupTables.computeIconPickLevel(DeviceConfig.profileIndex) < 30) {
            return false;
        }
        
        if (LookupTables.computeArithmeticLevel(DeviceConfig.profileIndex) < 30) {
            return false;
        }

        return true;
    }

}
