/*
 * Runs a timed board level. onEnter centers a background image, builds a LevelBoard from either
 * the saved DeviceConfig record or the profile's entry in LevelData.levelData, and adds a
 * two-panel clock fed by a one-second GameTimer. onEvent dispatches by event owner: timer ticks
 * run updateClock, a sharedGroup event restarts the timer, a board tickGroup event adds one to
 * boardMoves, and a pauseGroup event runs computeScore and then showResults. The steps share state
 * through DeviceConfig static fields, above all boardSecondsLeft, boardMoves, boardScores and
 * boardTimes, which ResultsState later reads.
 */
package usercode.states;

import com.garsazo.engine.CharTable;
import com.garsazo.engine.Event;
import com.garsazo.engine.GameTimer;
import com.garsazo.engine.Rect;
import com.garsazo.engine.Stage;
import com.garsazo.lcdui.AnimationData;
import com.garsazo.media.SoundPlayer;
import com.garsazo.sapi.PageView;
import com.garsazo.states.BaseState;
import com.garsazo.states.StateBuilder;
import com.garsazo.states.StateManager;
import com.garsazo.utils.TextBuffer;
import com.garsazo.utils.Util;

import usercode.DeviceConfig;
import usercode.LookupTables;
import usercode.controls.LevelBoard;
import usercode.controls.TextPanels;

//#GeneratedCode:StateTemplate_begin
public final class BoardState
    extends BaseState
    implements LevelData
{
    /**
     * Registered once, when the class loads; other states pass this id to StateManager.goTo or
     * StageIntroState to open this board.
     */
    public static int stateId11 = StateManager.register(createFactory());

    public static final StateBuilder createFactory()
    {
        return new StateBuilder()
        {
            public final BaseState build()
            {
                return new BoardState();
            }
        };
    }

//#GeneratedCode:StateTemplate_end

    //#GeneratedCode:IncludeControls_begin
    GameTimer timer;

    TextPanels clock;

    LevelBoard board;

    //#GeneratedCode:IncludeControls_end

    protected final void onPreCreate()
    {
        stateId = 1919;
    }

    public final void onEnter()
    {
        exitKey = 23;

        LevelSelectState.resetOrder();

        {
            //#GeneratedCode:LoadImage_begin

            AnimationData imgAnim_1 = ((AnimationData)CharTable.getObject(1809));

            Rect imgRect_1 = imgAnim_1.getEntry(0, 0).getBounds();
            // Half the size difference between image and screen; translating by its negative
            // centers the image. For example, a 300-wide image on a 240-wide screen gives 30, so
            // the image moves 30 left and overhangs 30 on each side.
            int imgCX_1 = (imgRect_1.width - Util.screenWidth) >> 1;
            int imgCY_1 = (imgRect_1.height - Util.screenHeight) >> 1;
            imgRect_1.translate(-imgCX_1, -imgCY_1);

            PageView imgView_1 = new PageView(imgAnim_1, imgRect_1);
            imgView_1.addFlags(3);
            view.addChild(imgView_1);

            //#GeneratedCode:LoadImage_end
        }

        // Determine board data source: saved data or global level table
        int[] srcGrid;
        int savedFlag = -1;
        int savedProgress = -1;
        // A game first opened now has nothing saved: the loaded record is not for it.
        if(DeviceConfig.introShown[1] == 0) DeviceConfig.isLoaded = false;
        if(DeviceConfig.isLoaded){
            srcGrid = DeviceConfig.boardCells;
            savedFlag = DeviceConfig.boardPlayerX;
            savedProgress = DeviceConfig.boardPlayerY;
            // Cleared right after reading, so the saved record feeds only this one entry; a later
            // onEnter reads the level table unless isLoaded is set again.
            DeviceConfig.isLoaded = false;
        }else{
            srcGrid = LevelData.levelData[DeviceConfig.profileIndex];
            // A fresh board counts its route from 0; a saved one goes on from its saved count.
            DeviceConfig.boardMoves = 0;
        }

        board = new LevelBoard(Util.lastTouchPoint, srcGrid, 9, 10, savedFlag, savedProgress);
        view.addChild(board);
        board.setFlag(3, true);
        // sharedGroup is a static group of LevelBoard, while pauseGroup and tickGroup belong to
        // this board instance; onEvent tells the three apart by event owner.
        LevelBoard.sharedGroup.addListener(this);
        board.pauseGroup.addListener(this);
        board.tickGroup.addListener(this);

        // Start the countdown from this profile's time limit
        DeviceConfig.boardSecondsLeft = LookupTables.boardTimeLimits[DeviceConfig.profileIndex];

        // Two-panel display with the left panel hidden
        clock = new TextPanels(Util.touchPoint);
        clock.leftPanel.setVisible(false);
        view.addChild(clock);
        clock.setFlag(12, true);
        // Fires every 1000 ms, and each event reaches onEvent and runs updateClock; a sharedGroup
        // event calls restart on it.
        timer = new GameTimer(1000, true);
        timer.events.addListener(this);
        // Shows the starting time at once. Like every tick, this call also takes one second off
        // boardSecondsLeft.
        updateClock();

        Stage.pressKeys.addListener(this);

        if(DeviceConfig.introShown[1] == 0){
            StageIntroState.enterStageWithData(BoardState.stateId11, new int[]{503, 509, 515, 516, 505}, new TextBuffer[]{CharTable.getStorage(1610 + LevelMapState.textOffset),CharTable.getStorage(1612 + LevelMapState.textOffset),CharTable.getStorage(1614 + LevelMapState.textOffset),CharTable.getStorage(1616 + LevelMapState.textOffset),CharTable.getStorage(1618 + LevelMapState.textOffset)}, 1);
            // Set only after the earlier check that drops the loaded record, so on the first visit
            // saved data is ignored and later visits take the else branch.
            DeviceConfig.introShown[1] = 1;
        } else {
            setOverlayPosition(-1, 1098 + LevelMapState.textOffset);
        }

        SoundPlayer.stopSound(1792, -1);
    }

    public final void onHide()
    {
        if(LevelSelectState.lastResult != -1){
            // When LevelSelectState.lastResult holds any value but -1, the board's fire handler
            // runs before the overlay is set to the same right-hand command that onEnter uses.
            board.handleFire();
        }
        setOverlayPosition(-1, 1098 + LevelMapState.textOffset);
    }

    public final void onLeave()
    {
        // Stopping and dropping the timer ends the ticks that drive updateClock; the key listener
        // added in onEnter is removed to match.
        timer.stop();
        timer = null;
        Stage.pressKeys.removeListener(this);
    }

    public final void onEvent(Event e)
    {
        if (e.owner == Stage.pressKeys){
            switch(e.intValue) {
                case -7:{
                    MainMenuState.setMode((byte) 2);
                }
                break;
            }
        } else if (e.owner == timer.events) {
            // Update countdown timer
            updateClock();
        }else if (e.owner == LevelBoard.sharedGroup) {
            // Start the countdown
            timer.restart();
        }else if (e.owner == board.pauseGroup) {
            // Board finished -- tally results and advance
            computeScore();
            // computeScore runs first, so boardScores and boardTimes are filled before showResults
            // opens the progress screen.
            showResults();
        }else if (e.owner == board.tickGroup) {
            // Board sent a tick -- count it
            DeviceConfig.boardMoves++;
        }
    }

    private final void showResults()
    {
        int usedSlot = DeviceConfig.profileIndex;
        // Only profiles 0 to 3 open the progress screen, with TimedLevelState as the following
        // state; any higher profileIndex leaves this state showing.
        if(usedSlot <= 3){
            DeviceConfig.setFlag((byte) 5);
            ProgressState.open(TimedLevelState.stateId19, LookupTables.computeBoardLevel(DeviceConfig.profileIndex), LookupTables.computeBoardBonus(DeviceConfig.profileIndex), 1);
        }
    }

    private final void updateClock()
    {
        // boardSecondsLeft is in seconds; this splits it into minutes and seconds. For example, 125
        // shows as 02:05. Values under 10 get a leading zero.
        int minutes = DeviceConfig.boardSecondsLeft / 60;
        int seconds = DeviceConfig.boardSecondsLeft % 60;
        // At zero the display reads 00:00 and results open without a decrement, so
        // boardSecondsLeft stays 0; computeScore is not called on this path.
        if(DeviceConfig.boardSecondsLeft == 0){
            clock.setRightText(new TextBuffer("" + (minutes > 9 ? minutes + "" : "0" + minutes) + ":" + (seconds > 9 ? seconds + "" : "0" + seconds)));
            showResults();
            return;
        }
        clock.setRightText(new TextBuffer("" + (minutes > 9 ? minutes + "" : "0" + minutes) + ":" + (seconds > 9 ? seconds + "" : "0" + seconds)));
        // The decrement follows the display, so blinking starts while 00:11 is shown: 11 drops to
        // 10 and the test is true.
        DeviceConfig.boardSecondsLeft--;
        clock.setBlink(false, DeviceConfig.boardSecondsLeft <= 10);
    }

    public final void computeScore()
    {
        int timeBonus = 0;

        // The total is 0, 9, 15 or 24: 15 for five or more seconds left, plus 9 when boardMoves
        // does not exceed the profile's stageSizes entry. For example, 7 seconds left with too
        // many moves gives 15.
        if(DeviceConfig.boardSecondsLeft >= 5){
            timeBonus = 15;
        }

        int completionPoints = 0;
        if(DeviceConfig.boardMoves <= LevelData.stageSizes[DeviceConfig.profileIndex]){
            completionPoints = 9;
        }
        int total = timeBonus + completionPoints;
        // Slot 0 takes the profile's fixed table points and slot 1 the earned total.
        DeviceConfig.boardScores[DeviceConfig.profileIndex][0] = LookupTables.boardPoints[DeviceConfig.profileIndex];
        DeviceConfig.boardScores[DeviceConfig.profileIndex][1] = total;
        // Time used is the limit minus what remains. Because onEnter's updateClock already took
        // one second, a board finished before any tick records 1.
        DeviceConfig.boardTimes[DeviceConfig.profileIndex] = LookupTables.boardTimeLimits[DeviceConfig.profileIndex] - DeviceConfig.boardSecondsLeft;
        System.out.println("LEVEL POINTS: " + DeviceConfig.boardScores[DeviceConfig.profileIndex][0]);
        System.out.println("BONUS POINTS: " + DeviceConfig.boardScores[DeviceConfig.profileIndex][1]);
    }
}
