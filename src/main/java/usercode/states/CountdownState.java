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
import usercode.controls.CarouselPicker;
import usercode.controls.TextPanels;

/**
 * Timed answer rounds for the current profile. ChoiceTable supplies the per-board text and value
 * tables.
 */
public final class CountdownState extends BaseState implements ChoiceTable {
    public static int stateId16 = StateManager.register(stateFactory());
    
    // State id for each profile
    private static final int[] titleIds = new int[] { 1913, 1914, 1915, 1916 };

    PageView screen;
    CarouselPicker boardControl;
    TextPanels timerLabel;
    GameTimer timer;

    
    public static final StateBuilder stateFactory() {

        return (StateBuilder) (new StateBuilder() {

            public final BaseState build() {
                return new CountdownState();
            }
        });
    }

    protected final void onPreCreate() {
        // The state id is fixed by the profile active when the state is created.
        stateId = CountdownState.titleIds[DeviceConfig.profileIndex];
    }

    public final void onEnter() {
        exitKey = 23;
        AnimationData backdrop = (AnimationData) CharTable.getObject(1822);
        this.screen = new PageView(backdrop, backdrop.getEntry(0, 0).getBounds());
        this.view.addChild(this.screen);
        this.screen.setFlag(3, true);
        
        this.timerLabel = new TextPanels(Util.touchPoint);
        this.view.addChild(this.timerLabel);
        this.timerLabel.setFlag(12, true);

        // A game first opened now has nothing saved: the loaded record is not for it.
        if (DeviceConfig.introShown[4] == 0) DeviceConfig.isLoaded = false;
        // Initial setup
        this.rebuildBoard();

        // One tick per second
        this.timer = new GameTimer(1000, true);
        this.timer.events.addListener(this);
        this.timer.restart();
        
        Stage.pressKeys.addListener(this);
        
        // introShown[4] marks whether the first intro has been shown. The intro is entered at once
        // and returns here through stateId16.
        if (DeviceConfig.introShown[4] == 0) {
            StageIntroState.enterStage(CountdownState.stateId16, 1632 + LevelMapState.textOffset, 4);
            DeviceConfig.introShown[4] = 1;
        } else {
            // Later entries show the round text 1176 + iconPickRound, the same id StageIntroState
            // uses for stage 4's follow-up.
            StageIntroState.enterStageRetry(CountdownState.stateId16, 1176 + DeviceConfig.iconPickRound, 4, true);
            setOverlayPosition(1108 + LevelMapState.textOffset, 1098 + LevelMapState.textOffset);
        }
        
        SoundPlayer.stopSound(1788, -1);
    }

    public final void onHide() {
        this.rebuildBoard();
        setOverlayPosition(1108 + LevelMapState.textOffset, 1098 + LevelMapState.textOffset);
    }

    public final void onLeave() {
        this.timer.stop();
        this.timer = null;
        Stage.pressKeys.removeListener(this);
    }
    
    private final void rebuildBoard() {

        // The previous board is detached first so boards do not stack in the view.
        if (boardControl != null) {
            boardControl.detach();
            boardControl = null;
        }

        // One board per profile, round and attempt: profile * 9 + round * 3 + attempt, giving
        // 0..35. For example, profile 1, round 2, attempt 0 gives 9 + 6 + 0 = 15. finishAttempt
        // keeps iconPickRound and iconPickAnswers within 0..2.
        int index = DeviceConfig.profileIndex * 3 * 3 + DeviceConfig.iconPickRound * 3 + DeviceConfig.iconPickAnswers;
        this.boardControl = new CarouselPicker(new Rect(0,
                Util.lastTouchPoint.y,
                Util.min(Util.screenWidth, Util.screenHeight),
                Util.lastTouchPoint.height),
                ChoiceTable.textIdTable[index],
                ChoiceTable.valueTable[index],
                !DeviceConfig.isLoaded);
        
        // Only the first board built after isLoaded was set gets false as its last argument.
        DeviceConfig.isLoaded = false;
        this.boardControl.actionSlot.addListener(this);
        // Index 1 puts the board right after the backdrop page and ahead of the label in the child
        // list.
        this.view.insertChild(this.boardControl, 1);
        this.boardControl.setFlag(3, true);

        this.updateAttemptsLabel();

        this.updateCountdown();
        this.view.repaint();
    }

    public final void onEvent(Event event) {
         if (event.owner != Stage.pressKeys) {
            // Every answer ends the attempt; only an answer equal to rightMark adds to the count.
            if (event.owner == this.boardControl.actionSlot) {

                // Count the answer when it matches
               if (((TextBuffer) event.data).equals(DeviceConfig.rightMark)) {

                   DeviceConfig.iconPickCorrect++;
                   this.updateAttemptsLabel();
               }

               this.finishAttempt(false);
               return;
            }

            if (event.owner == this.timer.events) {
                // Next second: only the timer's ticks count the clock down, not the rebuilds.
                DeviceConfig.iconPickSecondsLeft--;
                this.updateCountdown();
            }
            
            return;
        }

        switch (event.intValue) {

            case -7: {
                MainMenuState.setMode((byte) 2);
                break;   
            }
        }
    }

    private final void updateAttemptsLabel() {
        this.timerLabel.setLeftText(new TextBuffer(CharTable.getStorage(1140 + LevelMapState.textOffset).asString() + DeviceConfig.iconPickCorrect));
    }

    // Shows the time left
    private final void updateCountdown() {

        // The tick that brings the value to 0 ends the round, so 00:00 is never displayed.
        if (DeviceConfig.iconPickSecondsLeft == 0) {

            // Force end game
            this.finishAttempt(true);
            return;
        }

        // Divide seconds into minutes and seconds
        int minutes = DeviceConfig.iconPickSecondsLeft / 60;
        int seconds = DeviceConfig.iconPickSecondsLeft % 60;

        // Format as mm:ss with leading zeros
        this.timerLabel.setRightText(new TextBuffer("" + (minutes > 9 ? "" + minutes : "0" + minutes) + ":" + (seconds > 9 ? "" + seconds : "0" + seconds)));

        // Flag the last 10 seconds
        this.timerLabel.setBlink(false, DeviceConfig.iconPickSecondsLeft <= 10);
    }

    // Handle the end of an attempt: answer given or timer elapsed
    private final void finishAttempt(boolean timeExpired) {
        // iconPickAnswers counts answers in the round. The round ends after the third answer or on
        // timeout. The clock is not reset between attempts.
        DeviceConfig.iconPickAnswers++;
        if (DeviceConfig.iconPickAnswers < 3 && !timeExpired) {
            this.rebuildBoard();
            return;
        }
        
        // Must run before iconPickRound++, because recordResult indexes by the current round.
        this.recordResult();
        DeviceConfig.iconPickRound++;
        DeviceConfig.iconPickCorrect = 0;
        DeviceConfig.iconPickSecondsLeft = LookupTables.iconPickTimeLimits[DeviceConfig.profileIndex];
        DeviceConfig.iconPickAnswers = 0;
        
        // Intro of the next round
        if (DeviceConfig.iconPickRound < 3) {
            StageIntroState.enterStageRetry(CountdownState.stateId16, 1176 + DeviceConfig.iconPickRound, 4, true);
            
        // All rounds done: show the results
        } else {
            DeviceConfig.iconPickRound = 0;
            // Index 3 is this state's tile slot in LevelMapState.
            DeviceConfig.setFlag((byte) 3);
            ProgressState.open(LevelStartState.stateId14, LookupTables.computeIconPickLevel(DeviceConfig.profileIndex), LookupTables.computeIconPickBonus(DeviceConfig.profileIndex), 4);
        }
    }

    /**
     * Each profile row holds a pair per round: [2r] is points and [2r + 1] is bonus. For round 1
     * that is slots 2 and 3. roundTimes stores the seconds used, which is the limit minus what
     * remains.
     */
    public final void recordResult() {
        int bonus = 0;

        // Bonus when at least 5 seconds remain
        if (DeviceConfig.iconPickSecondsLeft >= 5) {
            bonus = 8;
        }

        // 10 points per correct answer; for example, 4 correct answers give 40.
        int points = DeviceConfig.iconPickCorrect * 10;
        DeviceConfig.iconPickScores[DeviceConfig.profileIndex][DeviceConfig.iconPickRound << 1] = points;
        DeviceConfig.iconPickScores[DeviceConfig.profileIndex][(DeviceConfig.iconPickRound << 1) + 1] = bonus;
        DeviceConfig.iconPickCorrect = 0;
        DeviceConfig.iconPickTimes[DeviceConfig.profileIndex][DeviceConfig.iconPickRound] = LookupTables.iconPickTimeLimits[DeviceConfig.profileIndex] - DeviceConfig.iconPickSecondsLeft;
        System.out.println("LEVEL POINTS: " + DeviceConfig.iconPickScores[DeviceConfig.profileIndex][DeviceConfig.iconPickRound << 1]);
        System.out.println("BONUS POINTS: " + DeviceConfig.iconPickScores[DeviceConfig.profileIndex][(DeviceConfig.iconPickRound << 1) + 1]);
    }
}
