package usercode.states;

import com.garsazo.engine.CharTable;
import com.garsazo.engine.Event;
import com.garsazo.engine.Rect;
import com.garsazo.engine.Stage;
import com.garsazo.lcdui.BitmapFont;
import com.garsazo.sapi.Icon;
import com.garsazo.sapi.TextBox;
import com.garsazo.sapi.ViewNode;
import com.garsazo.states.BaseState;
import com.garsazo.states.StateBuilder;
import com.garsazo.states.StateManager;
import com.garsazo.utils.TextBuffer;
import com.garsazo.utils.Util;

/**
 * Shown when a game ends: the level and bonus percentages it earned. Select or the left soft key
 * goes on to the next game, the right soft key to the results in the game's mode.
 */
public final class ProgressState extends BaseState {
    public static int stateId5 = StateManager.register(stateFactory());

    /**
     * These statics are set by open just before the switch and read in onEnter and onEvent.
     * Entering this state any other way shows stale values.
     */
    private static int nextStateId;
    private static int levelPercent;
    private static int bonusPercent;
    private static int resultsMode;

    public static final StateBuilder stateFactory() {
        return new StateBuilder() {
            public final BaseState build() {
                return new ProgressState();
            }
        };
    }

    protected final void onPreCreate() {
        stateId = 1907;
    }

    public final void onEnter() {
        exitKey = 23;
        ViewNode background = new Icon(Util.touchPoint, CharTable.getSprite(568));
        view.addChild(background);
        background.setFlag(60, true);

        BitmapFont font = (BitmapFont) CharTable.getObject(1074);
        // The percentages are shown as given, with no clamping.
        TextBuffer[] lines = { new TextBuffer("Level: " + levelPercent + "%"), new TextBuffer("Bonus: " + bonusPercent + "%") };
        // The two lines are stacked in the middle of the view.
        int y = (view.bounds.height >> 1) - font.height;
        for (int i = 0; i < lines.length; i++) {
            // Each line is as wide as its own text and starts at x 0.
            TextBox line = new TextBox(new Rect(0, y, font.stringWidth(lines[i]), font.height), lines[i], font, 18);
            view.addChild(line);
            line.setFlag(1, true);
            y += font.height;
        }

        setOverlayPosition(1102 + LevelMapState.textOffset, 1098 + LevelMapState.textOffset);
        Stage.pressKeys.addListener(this);
    }

    public final void onLeave() {
        // Pairs with the listener added in onEnter.
        Stage.pressKeys.removeListener(this);
    }

    public final void onEvent(Event event) {
        if (event.owner == Stage.pressKeys) {
            switch (event.intValue) {
                // Both keys go to the state passed to open.
                case -6:
                case -5:
                    StateManager.goTo(nextStateId, true);
                    break;
                case -7:
                    // The results get the sum of both percentages, with the mode from open.
                    ResultsState.setVariant(levelPercent + bonusPercent, resultsMode);
                    break;
            }
        }
    }

    /**
     * The mode is the one ResultsState.setVariant takes: it picks which game's round times show.
     */
    public static final void open(int stateId, int levelPct, int bonusPct, int mode) {
        // All four values must be stored before goTo, because onEnter reads them.
        nextStateId = stateId;
        levelPercent = levelPct;
        bonusPercent = bonusPct;
        resultsMode = mode;
        StateManager.goTo(ProgressState.stateId5, true);
    }
}
