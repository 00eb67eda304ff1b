/*
 * Shows the time results of one game for the current profile. setVariant stores which game in the
 * static mode field and opens this state. onEnter then builds one or three time labels from the
 * matching DeviceConfig time array and a title chosen by profileIndex, and stacks the labels
 * centered vertically over a background sprite. Key -6 or -5 goes to LevelMapState.
 */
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

import usercode.DeviceConfig;

//#GeneratedCode:StateTemplate_begin
public final class ResultsState
    extends BaseState
{
    /**
     * Registered at class load; setVariant opens it through this id.
     */
    public static int stateId9 = StateManager.register(createFactory());

    public static final StateBuilder createFactory()
    {
        return new StateBuilder()
        {
            public final BaseState build()
            {
                return new ResultsState();
            }
        };
    }

//#GeneratedCode:StateTemplate_end

    public static int mode;

    //#GeneratedCode:IncludeControls_begin
    public TextBox[] timeLabels;

    //#GeneratedCode:IncludeControls_end

    protected final void onPreCreate()
    {
        stateId = 1908;
    }

    public final void onEnter()
    {
        exitKey = 23;

        {
            //#GeneratedCode:LoadSprite_begin

            ViewNode spriteView_2 = new Icon(Util.touchPoint, CharTable.getSprite(568));
            view.addChild(spriteView_2);
            spriteView_2.setFlag(60, true);

            //#GeneratedCode:LoadSprite_end
        }

        // One font serves the title and every label; each box is as wide as its text and one font
        // line high.
        BitmapFont sharedFont = (BitmapFont)CharTable.getObject(1073);

            // Build per-round time text boxes
            TextBuffer labelBuf = null;
            // Modes 0, 3, 4 and 5 show three rounds from a two-dimensional array indexed by
            // profile, then round; modes 1 and 2 show a single value per profile.
            switch(mode) {
                case 0:
                    // Three rounds make three boxes, which the loop fills by round index.
                    timeLabels = new TextBox[3];
                    for(int round = 0; round < timeLabels.length; round++){
                        // round runs 0..2 but is shown as "Round 1".."Round 3". The value is read
                        // from the current profile's row at that round index.
                        labelBuf = new TextBuffer("Round " + (round + 1) + " time: " + DeviceConfig.slidingTimes[DeviceConfig.profileIndex][round] + " sec");
                        timeLabels[round] = new TextBox(new Rect(0, 0, sharedFont.stringWidth(labelBuf), sharedFont.height), labelBuf, sharedFont, 18);
                    }
                    break;
                case 1:
                    timeLabels = new TextBox[1];
                    // boardTimes is filled by BoardState.computeScore as the time limit minus the
                    // seconds left.
                    labelBuf = new TextBuffer("Time: " + DeviceConfig.boardTimes[DeviceConfig.profileIndex] + " sec");
                    timeLabels[0] = new TextBox(new Rect(0, 0, sharedFont.stringWidth(labelBuf), sharedFont.height), labelBuf, sharedFont, 18);
                    break;
                case 2:
                    timeLabels = new TextBox[1];
                    labelBuf = new TextBuffer("Time: " + DeviceConfig.orderingTimes[DeviceConfig.profileIndex] + " sec");
                    timeLabels[0] = new TextBox(new Rect(0, 0, sharedFont.stringWidth(labelBuf), sharedFont.height), labelBuf, sharedFont, 18);
                    break;
                case 3:
                    timeLabels = new TextBox[3];
                    for(int round = 0; round < timeLabels.length; round++){
                        labelBuf = new TextBuffer("Round " + (round + 1) + " time: " + DeviceConfig.mazeTimes[DeviceConfig.profileIndex][round] + " sec");
                        timeLabels[round] = new TextBox(new Rect(0, 0, sharedFont.stringWidth(labelBuf), sharedFont.height), labelBuf, sharedFont, 18);
                    }
                    break;
                case 4:
                    timeLabels = new TextBox[3];
                    for(int round = 0; round < timeLabels.length; round++){
                        labelBuf = new TextBuffer("Round " + (round + 1) + " time: " + DeviceConfig.iconPickTimes[DeviceConfig.profileIndex][round] + " sec");
                        timeLabels[round] = new TextBox(new Rect(0, 0, sharedFont.stringWidth(labelBuf), sharedFont.height), labelBuf, sharedFont, 18);
                    }
                    break;
                case 5:
                    timeLabels = new TextBox[3];
                    for(int round = 0; round < timeLabels.length; round++){
                        // arithmeticTimes gets one entry per round from PuzzleState.computeScore,
                        // indexed by arithmeticRound.
                        labelBuf = new TextBuffer("Round " + (round + 1) + " time: " + DeviceConfig.arithmeticTimes[DeviceConfig.profileIndex][round] + " sec");
                        timeLabels[round] = new TextBox(new Rect(0, 0, sharedFont.stringWidth(labelBuf), sharedFont.height), labelBuf, sharedFont, 18);
                    }
                    break;
            }

            // Build title line for the current profile
            TextBuffer titleBuf;
            // Profiles 0 to 3 each have a stored title; any other index gets an empty text, so the
            // title box has the width of an empty string.
            switch(DeviceConfig.profileIndex) {
                case 0:
                    titleBuf = CharTable.getStorage(1184 + LevelMapState.textOffset);
                    break;
                case 1:
                    titleBuf = CharTable.getStorage(1186 + LevelMapState.textOffset);
                    break;
                case 2:
                    titleBuf = CharTable.getStorage(1188 + LevelMapState.textOffset);
                    break;
                case 3:
                    titleBuf = CharTable.getStorage(1190 + LevelMapState.textOffset);
                    break;
                default:
                    titleBuf = new TextBuffer("");
                    break;
                }
        TextBox titleTB = new TextBox(new Rect(0, 0, sharedFont.stringWidth(titleBuf), sharedFont.height), titleBuf, sharedFont, 18);
        view.addChild(titleTB);
        titleTB.setFlag(17, true);

        // Vertically center all time labels
        int totalH = 0;
        for(int round = 0; round < timeLabels.length; round++){
            totalH += timeLabels[round].bounds.height;
        }
        // The free height is split equally above and below. For example, three 20-pixel labels in
        // a 200-pixel view give totalH 60 and offY 70, so the labels sit at 70, 90 and 110.
        int offY = (view.bounds.height - totalH) >> 1;
        for(int round = 0; round < timeLabels.length; round++){
            // Each label's y is set before it is added, and offY then grows by that label's
            // height, so the labels stack with no gap.
            timeLabels[round].bounds.y = offY;
            view.addChild(timeLabels[round]);
            timeLabels[round].setFlag(1, true);
            offY += timeLabels[round].bounds.height;
        }

        setOverlayPosition(1102 + LevelMapState.textOffset, -1);

        Stage.pressKeys.addListener(this);
    }

    public final void onEvent(Event e)
    {
        if (e.owner == Stage.pressKeys){
            switch(e.intValue) {
                case -6:
                // Both keys go to the level map; as the last case it needs no break.
                case -5: {
                    StateManager.goTo(LevelMapState.stateId17, true);
                }
            }
        }
    }

    public static final void setVariant(int value, int modeIdx)
    {
        // mode is set before goTo, so onEnter builds labels for this game.
        mode = modeIdx;
        StateManager.goTo(ResultsState.stateId9, true);
    }
}
