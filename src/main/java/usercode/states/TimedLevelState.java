/*
 * Runs one timed maze round. onEnter builds a centred background, a MazeLevel chosen from levelIds
 * by profile and round, and a TextPanels bar with one icon per remaining life and the time left. A
 * one-second repeating GameTimer drives updateTimer, which shows mm:ss and counts
 * DeviceConfig.mazeSecondsLeft down. Maze wins, maze deaths and the time running out all go
 * through onLevelResult. That method updates the shared DeviceConfig counters, then either
 * re-enters this state or, after the third round, opens ProgressState.
 */
package usercode.states;

import com.garsazo.engine.CharTable;
import com.garsazo.engine.Event;
import com.garsazo.engine.GameTimer;
import com.garsazo.engine.Rect;
import com.garsazo.engine.Stage;
import com.garsazo.lcdui.AnimationData;
import com.garsazo.lcdui.Sprite;
import com.garsazo.media.SoundPlayer;
import com.garsazo.sapi.Icon;
import com.garsazo.sapi.PageView;
import com.garsazo.states.BaseState;
import com.garsazo.states.StateBuilder;
import com.garsazo.states.StateManager;
import com.garsazo.utils.TextBuffer;
import com.garsazo.utils.Util;
import usercode.DeviceConfig;
import usercode.LookupTables;
import usercode.controls.MazeLevel;
import usercode.controls.TextPanels;

/**
 * Timed maze stage. DeviceConfig.mazeSecondsLeft holds the seconds left, mazeLives the lives and
 * mazeRound the stage (0 to 2) within the current profile.
 */
public final class TimedLevelState extends BaseState {
    public static int stateId19 = StateManager.register(factory());
    private TextPanels timerDisplay;
    private MazeLevel levelSelector;
    /**
     * Static, so it is shared by all instances. onLevelResult sets it true when a round ends and
     * the next begins, and false when a life is lost. onEnter reads it to decide whether to show
     * the retry intro.
     */
    private static boolean continuePending;
    private GameTimer countdownTimer;
    /**
     * Rows are indexed by DeviceConfig.profileIndex and columns by mazeRound, so profileIndex
     * must stay within 0 to 3 and mazeRound within 0 to 2.
     */
    private int levelIds[][] = {
            {1810, 1811, 1812},
            {1813, 1814, 1815},
            {1816, 1817, 1818},
            {1819, 1820, 1821}
    };
    /**
     * Set by onLevelResult; once it is true, further death events are ignored.
     */
    private boolean finished = false;

    public static final StateBuilder factory() {
        return new StateBuilder() {
            public final BaseState build() {
                return new TimedLevelState();
            }
        };
    }

    protected final void onPreCreate() {
        this.stateId = 1909;
    }

    public final void onEnter() {
        this.exitKey = 23;
        AnimationData backgroundAnim = (AnimationData) CharTable.getObject(1809);
        Rect bgRect;
        bgRect = backgroundAnim.getEntry(0, 0).getBounds();
        bgRect.translate(-(bgRect.width - Util.screenWidth >> 1), -(bgRect.height - Util.screenHeight >> 1));
        PageView background = new PageView(backgroundAnim, bgRect);
        background.addFlags(3);
        // A game first opened now has nothing saved: the loaded record is not for it.
        if (DeviceConfig.introShown[3] == 0) DeviceConfig.isLoaded = false;
        // isLoaded is handed to MazeLevel and cleared right after, so later entries pass false
        // unless something sets it again.
        this.levelSelector = new MazeLevel(Util.touchPoint, this.levelIds[DeviceConfig.profileIndex][DeviceConfig.mazeRound], DeviceConfig.isLoaded);
        DeviceConfig.isLoaded = false;
        this.levelSelector.addFlags(3);
        this.levelSelector.winEvent.addListener(this);
        this.levelSelector.deathEvent.addListener(this);
        this.timerDisplay = new TextPanels(Util.touchPoint);
        this.timerDisplay.addFlags(12);
        Sprite lifeSprite = (Sprite) CharTable.getObject(712);
        // Life icons are spaced two sprite widths apart, so a 10-wide sprite gives x offsets 0, 20
        // and 40 for 3 lives.
        int lifeOffset = 2 * lifeSprite.width;

        // One icon per remaining life
        for (int i = 0; i < DeviceConfig.mazeLives; i++) {
            // The loop runs only when mazeLives is above zero, so this division never divides by
            // zero.
            Rect lifeRect = new Rect(this.timerDisplay.leftLabel.bounds.x + (i * lifeOffset), this.timerDisplay.leftLabel.bounds.y, this.timerDisplay.leftLabel.bounds.width / DeviceConfig.mazeLives, this.timerDisplay.leftLabel.bounds.height);
            Icon lifeIcon = new Icon(lifeRect, lifeSprite);
            this.timerDisplay.leftPanel.addChild(lifeIcon);
        }

        this.view.addChild(background);
        this.view.addChild(this.levelSelector);
        this.view.addChild(this.timerDisplay);
        // Ticks every 1000 ms. Its events reach onEvent, which calls updateTimer once per tick.
        this.countdownTimer = new GameTimer(1000, true);
        this.countdownTimer.events.addListener(this);

        // The four-part intro shows only while introShown[3] is 0. Setting it to 1 makes later
        // entries skip the intro.
        if (DeviceConfig.introShown[3] == 0) {
            int[] sprites = {703, 699, 752, 710};
            TextBuffer[] texts = {
                    CharTable.getStorage(1620 + LevelMapState.textOffset),
                    CharTable.getStorage(1622 + LevelMapState.textOffset),
                    CharTable.getStorage(1624 + LevelMapState.textOffset),
                    CharTable.getStorage(1626 + LevelMapState.textOffset)
            };
            StageIntroState.enterStageWithData(stateId19, sprites, texts, 3);
            DeviceConfig.introShown[3] = 1;
        } else if (continuePending) {
            // The retry intro's text id is offset by the round, so round 1 uses 1177.
            StageIntroState.enterStageRetry(stateId19, 1176 + DeviceConfig.mazeRound, 3, true);
            setOverlayPosition(1102 + LevelMapState.textOffset, 1098 + LevelMapState.textOffset);
        } else if (DeviceConfig.isLoaded) {
            setOverlayPosition(1102 + LevelMapState.textOffset, 1098 + LevelMapState.textOffset);
        }

        // updateTimer runs at once, so the time shows without waiting for the first tick. This
        // call also takes one second off.
        this.countdownTimer.restart();
        updateTimer();
        Stage.pressKeys.addListener(this);
        setOverlayPosition(1102 + LevelMapState.textOffset, 1098 + LevelMapState.textOffset);
        SoundPlayer.stopSound(1789, -1);
    }

    public final void onHide() {
        // Reapplies the overlay ids that onEnter sets.
        setOverlayPosition(1102 + LevelMapState.textOffset, 1098 + LevelMapState.textOffset);
    }

    public final void onLeave() {
        // The timer is stopped and dropped here. onEnter creates a new one on each entry.
        this.countdownTimer.stop();
        this.countdownTimer = null;
        Stage.pressKeys.removeListener(this);
    }

    public final void onEvent(Event event) {
        // A win always ends the round with scoring.
        if (event.owner == this.levelSelector.winEvent) {
            onLevelResult(true, true);
            return;
        }

        if (event.owner == this.levelSelector.deathEvent) {
            if (!this.finished) {
                // With lives left, a death costs one life and restarts the round. With none left,
                // the round ends without scoring.
                if (DeviceConfig.mazeLives > 0) {
                    onLevelResult(false, false);
                    return;
                }

                onLevelResult(true, false);
            }

            return;
        }

        if (event.owner == Stage.pressKeys) {
            switch (event.intValue) {
                case -7:
                    // Key -7 leaves to the main menu with mode 2.
                    MainMenuState.setMode((byte) 2);
                    break;
            }

            return;
        }

        if (event.owner == this.countdownTimer.events) {
            updateTimer();
        }
    }

    /**
     * Formats the seconds left as two-digit minutes and seconds, so 75 shows as 01:15. It shows
     * that text and then takes one second off, so the shown value is the one before the decrement.
     */
    private void updateTimer() {
        TextBuffer timeText;
        int minutes = DeviceConfig.mazeSecondsLeft / 60;
        int seconds = DeviceConfig.mazeSecondsLeft % 60;

        // At zero the round ends unscored. The text still shows 00:00, because minutes and seconds
        // were computed before onLevelResult reset mazeSecondsLeft. Cancelling the timer stops
        // further ticks.
        if (DeviceConfig.mazeSecondsLeft == 0) {
            onLevelResult(true, false);
            timeText = new TextBuffer(new StringBuffer()
                    .append("")
                    .append(minutes > 9 ? new StringBuffer().append("").append(minutes).toString() : new StringBuffer().append("0").append(minutes).toString())
                    .append(":")
                    .append(seconds > 9 ? new StringBuffer().append("").append(seconds).toString() : new StringBuffer().append("0").append(seconds).toString())
                    .toString());
            this.timerDisplay.setRightText(timeText);
            this.countdownTimer.cancel();
            return;
        }

        timeText = new TextBuffer(new StringBuffer()
                .append("")
                .append(minutes > 9 ? new StringBuffer().append("").append(minutes).toString() : new StringBuffer().append("0").append(minutes).toString())
                .append(":")
                .append(seconds > 9 ? new StringBuffer().append("").append(seconds).toString() : new StringBuffer().append("0").append(seconds).toString())
                .toString());
        this.timerDisplay.setRightText(timeText);
        DeviceConfig.mazeSecondsLeft--;
        // Blinking starts once 10 or fewer seconds remain. Showing 00:11 leaves 10, which turns it
        // on.
        this.timerDisplay.setBlink(false, DeviceConfig.mazeSecondsLeft <= 10);
    }

    /**
     * When the first argument is true the stage ends: lives reset to 3, time resets from
     * mazeTimeLimits and play moves to the next stage. After the third stage, progress opens
     * instead.
     * When it is false one life is lost and the same stage restarts.
     */
    private void onLevelResult(boolean failed, boolean scored) {
        this.finished = failed;

        if (this.finished) {
            if (scored) {
                recordScore();
            }

            DeviceConfig.mazeLives = 3;
            DeviceConfig.mazeSecondsLeft = LookupTables.mazeTimeLimits[DeviceConfig.profileIndex];
            DeviceConfig.mazeRound++;

            // After round index 2 the round wraps to 0, flag 0 is set, and ProgressState opens
            // with the profile's computed level and bonus values.
            if (DeviceConfig.mazeRound >= 3) {
                DeviceConfig.mazeRound = 0;
                DeviceConfig.setFlag((byte) 0);
                ProgressState.open(LevelState.stateId7, LookupTables.computeMazeLevel(DeviceConfig.profileIndex), LookupTables.computeMazeBonus(DeviceConfig.profileIndex), 3);
            } else {
                // Marks the re-entry as a new round, so onEnter shows the retry intro.
                continuePending = true;
                StateManager.goTo(stateId19, true);
            }
        } else {
            DeviceConfig.mazeLives--;
            // Clearing the flag makes the re-entry after a lost life skip the retry intro.
            continuePending = false;
            StateManager.goTo(stateId19, true);
        }
    }

    /**
     * Each stage uses two slots per profile: [2*stage] holds the level points and [2*stage+1]
     * holds the bonus. For stage 1 these are slots 2 and 3. With 2 lives and 7 seconds left the
     * bonus slot gets 8 + 10 = 18. mazeTimes receives the seconds used.
     */
    public final void recordScore() {
        int bonus = 0;

        // The bonus of 8 needs at least 5 seconds left; 4 seconds gives 0.
        if (DeviceConfig.mazeSecondsLeft >= 5) {
            bonus = 8;
        }

        int points = DeviceConfig.mazeLives * 5;
        // Level points come from the per-profile table, whatever happened in play.
        DeviceConfig.mazeScores[DeviceConfig.profileIndex][DeviceConfig.mazeRound << 1] = LookupTables.mazeRoundPoints[DeviceConfig.profileIndex];
        DeviceConfig.mazeScores[DeviceConfig.profileIndex][(DeviceConfig.mazeRound << 1) + 1] = bonus + points;
        // Seconds used: a 90-second limit with 7 left stores 83.
        DeviceConfig.mazeTimes[DeviceConfig.profileIndex][DeviceConfig.mazeRound] = LookupTables.mazeTimeLimits[DeviceConfig.profileIndex] - DeviceConfig.mazeSecondsLeft;
        // Both stored totals are printed to standard output.
        System.out.println(new StringBuffer()
                .append("LEVEL POINTS: ")
                .append(DeviceConfig.mazeScores[DeviceConfig.profileIndex][DeviceConfig.mazeRound << 1])
                .toString());
        System.out.println(new StringBuffer()
                .append("BONUS POINTS: ")
                .append(DeviceConfig.mazeScores[DeviceConfig.profileIndex][(DeviceConfig.mazeRound << 1) + 1])
                .toString());
    }
}
