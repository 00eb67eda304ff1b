/*
 * Shows a one-screen introduction before a game stage, then hands control to the state the caller
 * chose. Callers set static fields through enterStage, enterStageRetry or enterStageWithData,
 * which then switch to this state. onEnter reads those fields and shows either scrollable text or
 * a StageControl built from level data. Up and down keys scroll the text or move the control and
 * briefly show pressed confirm or cancel sprites, which a short timer restores. The first select
 * may replace the content with a round text and switch into retry mode, and a select in retry mode
 * moves on to the stored next state.
 */
package usercode.states;

import com.garsazo.engine.CharTable;
import com.garsazo.engine.Event;
import com.garsazo.engine.GameTimer;
import com.garsazo.engine.Rect;
import com.garsazo.engine.Stage;
import com.garsazo.lcdui.AnimationData;
import com.garsazo.lcdui.BitmapFont;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.Icon;
import com.garsazo.sapi.PageView;
import com.garsazo.sapi.TextBox;
import com.garsazo.states.BaseState;
import com.garsazo.states.StateBuilder;
import com.garsazo.states.StateManager;
import com.garsazo.utils.TextBuffer;
import com.garsazo.utils.Util;

import usercode.DeviceConfig;
import usercode.controls.StageControl;

/**
 * The static fields outlive any instance and are read by onEnter, so an entry method must set them
 * before this state is shown. The instance fields are rebuilt on each onEnter.
 */
public final class StageIntroState extends BaseState {
    public static int stateId15 = StateManager.register(stateFactory());
    
    // Sprite CharTable indices for each stage type
    private final int[] itemIds = new int[] { 645, 643, 644, 646, 647, 648 };

    /**
     * Sized in onEnter to the furthest right and bottom edges of all entries in layer 0 of the
     * tile animation, measured from 0,0.
     */
    private PageView container;
    private TextBox introPanel;
    /**
     * Created only for stages 1 and 3 outside retry and null otherwise. onEvent checks it before
     * using it for those stages.
     */
    private StageControl stageControl;
    private Icon confirmButton;
    private Icon cancelButton;
    /**
     * Created only by addConfirmButtons. onEvent and onLeave test it for null because entries
     * without buttons never create it.
     */
    private GameTimer timer;
    /**
     * Indexes itemIds, so it must be in 0..5. It also decides whether text or a StageControl is
     * shown.
     */
    private static int stageIndex;
    /**
     * Set by enterStage and enterStageRetry; enterStageWithData leaves it unchanged.
     */
    private static int textId;
    private static int nextStateId;
    private static int[] levelData;
    private static TextBuffer[] levelNames;
    /**
     * When true, content is shown in the second font with no buttons, and select goes straight to
     * nextStateId. The select handler also sets it after showing a round text.
     */
    private static boolean inRetry;
    private AnimationData tileLayer;
   

    public static final StateBuilder stateFactory() {

        return (StateBuilder) (new StateBuilder() {

            public final BaseState build() {
                return new StageIntroState();
            }
        });
    }

    protected final void onPreCreate() {
        stateId = 1903;
    }

    /**
     * Reads stageIndex, inRetry, textId and, for stages 1 and 3 outside retry, levelData and
     * levelNames, all of which an entry method must already have set.
     */
    public final void onEnter() {
        exitKey = 23;
        Icon background = new Icon(Util.touchPoint, CharTable.getSprite(660));
        view.addChild(background);
        int maxWidth = 0;
        int maxHeight = 0;
        tileLayer = (AnimationData) CharTable.getObject(1799);
        int entryCount = tileLayer.getEntryCount(0);

        // Keeps the largest right and bottom edges over all entries so the container covers every
        // entry; entries to the left of or above 0 do not make it smaller.
        for (int i = 0; i < entryCount; ++i) {
            Rect entryBounds = tileLayer.getEntry(0, i).getBounds();
            if (maxWidth < entryBounds.right()) {
                maxWidth = entryBounds.right();
            }

            if (maxHeight < entryBounds.bottom()) {
                maxHeight = entryBounds.bottom();
            }
        }

        container = new PageView(tileLayer, new Rect(0, 0, maxWidth, maxHeight));
        Sprite itemSprite = CharTable.getSprite(this.itemIds[stageIndex]);
        // Entry 3 of the layer shows the stage's item sprite; for example, stage 4 uses itemIds[4]
        // = 647.
        tileLayer.getEntry(0, 3).setFrame(itemSprite);
        if (stageIndex == 0 || stageIndex == 4 || stageIndex == 5 || stageIndex == 2) {
            if (inRetry) {
                introPanel = new TextBox(tileLayer.getEntry(0, 4).getBounds(), CharTable.getStorage(textId), (BitmapFont) CharTable.getObject(1075), 18);
                this.container.addChild(introPanel);
                hideConfirmButtons();
            } else {
                introPanel = new TextBox(tileLayer.getEntry(0, 4).getBounds(), CharTable.getStorage(textId), (BitmapFont) CharTable.getObject(1073), 18);
                this.container.addChild(introPanel);
                // Buttons are added only when the text can scroll; for text that fits,
                // updateButtons returns early and up or down only calls the scroll methods.
                if (introPanel.getMaxScroll() != 0) {
                    addConfirmButtons();
                }
            }
        } else if (stageIndex == 3 || stageIndex == 1) {
            if (inRetry) {
                introPanel = new TextBox(tileLayer.getEntry(0, 4).getBounds(), CharTable.getStorage(textId), (BitmapFont) CharTable.getObject(1075), 18);
                this.container.addChild(introPanel);
                hideConfirmButtons();
            } else {
                stageControl = new StageControl(tileLayer.getEntry(0, 4).getBounds(), levelData, levelNames);
                container.addChild(stageControl);
                // The same rule as for text: without a ready control, no buttons and no timer are
                // created.
                if (stageControl.isReady()) {
                    addConfirmButtons();
                }
            }
        }

        this.view.addChild(container);
        container.setFlag(3, true);
        overlay.setTextIds(1102 + LevelMapState.textOffset, -1);
        Stage.pressKeys.addListener(this);
        // Repeat events are handled exactly like presses, so a held key keeps scrolling or moving
        // the control.
        Stage.repeatKeys.addListener(this);
    }

    public final void onEvent(Event event) {
        if (event.owner == Stage.pressKeys || event.owner == Stage.repeatKeys) {
            switch (event.intValue) {

                // Navigation down
                case -2: {
                    // For stages 3 and 1, down calls moveLeft and up calls moveRight on the
                    // control; other stages scroll the text panel.
                    if (this.stageIndex == 3 || this.stageIndex == 1) {
                        if (this.stageControl != null) {
                            this.stageControl.moveLeft();
                            this.stageControl.repaint();
                            this.updateButtons(-2, true);
                        }
                    } else if (this.introPanel != null) {
                        this.introPanel.scrollDown();
                        this.introPanel.repaint();
                        this.updateButtons(-2, true);
                    }
                    return;
                }

                // Navigation up
                case -1: {
                    if (this.stageIndex == 3 || this.stageIndex == 1) {
                        if (this.stageControl != null) {
                            this.stageControl.moveRight();
                            this.stageControl.repaint();
                            this.updateButtons(-1, true);
                        }
                    } else if (this.introPanel != null) {
                        this.introPanel.scrollUp();
                        this.introPanel.repaint();
                        this.updateButtons(-1, true);
                    }
                    return;
                }
                
                // Select
                case -6:
                case -5: {
                    // In retry mode the screen only shows a message, so select continues at once.
                    if (inRetry) {
                        StateManager.goTo(StageIntroState.nextStateId, true);
                        break;
                    }
                    
                    // Follow-up text offset for this stage, -1 when there is none
                    byte round = -1;
                    // Stages 1 and 2 have no round here and keep -1, so they skip the round text
                    // and move on directly.
                    switch (this.stageIndex) {
                        case 0: {
                            round = DeviceConfig.slidingRound;
                            break;
                        }
                        case 3: {
                            round = DeviceConfig.mazeRound;
                            break;
                        }
                        case 4: {
                            round = DeviceConfig.iconPickRound;
                            break;
                        }
                        case 5: {
                            round = DeviceConfig.arithmeticRound;
                            break;
                        }
                    }

                    if (round == -1) {
                        StateManager.goTo(StageIntroState.nextStateId, true);
                    } else {
                        
                        // Hides whichever content was shown; the round text is then placed in the
                        // same entry bounds.
                        if (this.stageControl != null) {
                            this.stageControl.setVisible(false);
                            
                        } else {
                            
                            if (this.introPanel != null) {
                                this.introPanel.setVisible(false);
                            }
                        }
                        
                        // The text id is 1176 + round; for example, round 2 gives 1178, the same
                        // id CountdownState passes to enterStageRetry for that round.
                        TextBox statusBox = new TextBox(this.tileLayer.getEntry(0, 4).getBounds(), CharTable.getStorage(1176 + round), (BitmapFont) CharTable.getObject(1075), 18);
                        this.container.addChild(statusBox);
                        // With inRetry set, the next select goes on to nextStateId and
                        // updateButtons no longer touches the buttons.
                        StageIntroState.inRetry = true;
                        this.hideConfirmButtons();
                    }
                    break;
                }
                
                default: {
                    return;
                }
            }
        } else if (this.timer != null && event.owner == this.timer.events) {
            // The timer tick restores the unpressed button sprites.
            this.updateButtons(0, false);
        }
    }

    public final void onLeave() {

        // Stops the timer only if addConfirmButtons made one. Both key listeners added in onEnter
        // are removed.
        if (this.timer != null) {
            this.timer.stop();
            this.timer = null;
        }

        Stage.pressKeys.removeListener(this);
        Stage.repeatKeys.removeListener(this);
    }

    public static final void enterStage(int stateId, int textId, int stageIndex) {
        StageIntroState.nextStateId = stateId;
        StageIntroState.textId = textId;
        StageIntroState.stageIndex = stageIndex;
        StageIntroState.inRetry = false;
        // Resets inRetry so that a retry flag left by an earlier entry does not carry over.
        StateManager.goTo(StageIntroState.stateId15, false);
    }

    /**
     * Like enterStage, but the caller chooses retry mode; CountdownState passes true to show a
     * round text that select only dismisses.
     */
    public static final void enterStageRetry(int stateId, int textId, int stageIndex, boolean retry) {
        StageIntroState.nextStateId = stateId;
        StageIntroState.textId = textId;
        StageIntroState.stageIndex = stageIndex;
        StageIntroState.inRetry = retry;
        StateManager.goTo(StageIntroState.stateId15, false);
    }

    /**
     * Supplies the levelData and levelNames that StageControl uses for stages 1 and 3.
     */
    public static final void enterStageWithData(int stateId, int[] data, TextBuffer[] names, int stageIndex) {
        StageIntroState.nextStateId = stateId;
        StageIntroState.stageIndex = stageIndex;
        StageIntroState.levelData = data;
        StageIntroState.levelNames = names;
        StageIntroState.inRetry = false;
        StateManager.goTo(StageIntroState.stateId15, false);
    }

    private final void addConfirmButtons() {
        Sprite confirmSprite = CharTable.getSprite(565);
        Sprite cancelSprite = CharTable.getSprite(567);
        // Subtraction binds tighter than >>, so x centres the sprite: a container width of 200 and
        // a sprite width of 60 give x = 70. The cancel button uses the confirm sprite's size and
        // sits at the container's bottom edge.
        this.confirmButton = new Icon(new Rect(this.container.bounds.width - confirmSprite.width >> 1, this.container.bounds.height / 2 + 20, confirmSprite.width, confirmSprite.height), confirmSprite);
        this.cancelButton = new Icon(new Rect(this.container.bounds.width - confirmSprite.width >> 1, this.container.bounds.height - confirmSprite.height, confirmSprite.width, confirmSprite.height), cancelSprite);
        this.container.addChild(this.confirmButton);
        this.container.addChild(this.cancelButton);
        // updateButtons restarts this timer on each up or down press, and its tick calls
        // updateButtons(0, false).
        this.timer = new GameTimer(200, false);
        this.timer.events.addListener(this);
    }
    
    /**
     * Checks each button for null because retry entries and non-scrolling content never create
     * them.
     */
    private final void hideConfirmButtons() {
        if (this.confirmButton != null) {
            this.confirmButton.setVisible(false);
        }
        if (this.cancelButton != null) {
            this.cancelButton.setVisible(false);
        }
    }

    /**
     * The early returns match the conditions under which onEnter created the buttons, which a
     * retry entry never does. Up (-1)
     * shows the pressed confirm sprite 564, and down (-2) shows the pressed cancel sprite 566. The
     * restarted timer later calls this with false to restore 565 and 567.
     */
    private final void updateButtons(int actionId, boolean pageFull) {
        if (inRetry) {
            return;
        }
        if (this.introPanel != null) {
            if (this.introPanel.getMaxScroll() == 0) {
                return;
            }
        }
        if (this.stageControl != null) {
            if (!this.stageControl.isReady()) {
                return;
            }
        }
        if (pageFull) {
            // Each press restarts the timer, so a pressed sprite stays until 200 ms pass without
            // another press.
            this.timer.restart();
            if (actionId == -1) {
                this.confirmButton.sprite = CharTable.getSprite(564);
            } else if (actionId == -2) {
                this.cancelButton.sprite = CharTable.getSprite(566);
            }
        } else {
            this.confirmButton.sprite = CharTable.getSprite(565);
            this.cancelButton.sprite = CharTable.getSprite(567);
        }
        this.view.repaint();
    }

}
