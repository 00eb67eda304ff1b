package usercode.states;

import com.garsazo.engine.CharTable;
import com.garsazo.engine.Event;
import com.garsazo.engine.GameTimer;
import com.garsazo.engine.Rect;
import com.garsazo.engine.Stage;
import com.garsazo.lcdui.AnimationData;
import com.garsazo.media.SoundPlayer;
import com.garsazo.states.BaseState;
import com.garsazo.states.StateBuilder;
import com.garsazo.states.StateManager;
import com.garsazo.utils.TextBuffer;
import com.garsazo.utils.Util;

import usercode.DeviceConfig;
import usercode.LookupTables;
import usercode.controls.KeypadScreen;
import usercode.controls.MovingSprites;
import usercode.controls.OptionPanel;
import usercode.controls.TextPanels;

//#GeneratedCode:StateTemplate_begin
public final class PuzzleState
    extends BaseState
    implements PuzzleTable
{
    public static int stateId12 = StateManager.register(createFactory());

    public static final StateBuilder createFactory()
    {
        return new StateBuilder()
        {
            public final BaseState build()
            {
                return new PuzzleState();
            }
        };
    }

//#GeneratedCode:StateTemplate_end

    // UI elements for the quiz question view
    //#GeneratedCode:IncludeControls_begin
    TextPanels infoPanel;

    MovingSprites header;

    OptionPanel board;

    KeypadScreen choices;

    GameTimer timer;

    //#GeneratedCode:IncludeControls_end

    // Currently loaded puzzle set
    public static int puzzleSet;

    protected final void onPreCreate()
    {
        stateId = 1911;
    }

    public final void onEnter()
    {
        exitKey = 23;

        header = new MovingSprites(Util.touchPoint);
        view.addChild(header);
        header.setFlag(60, true);

        // Pick the puzzle set: profile * 3 + current round
        puzzleSet = DeviceConfig.profileIndex * 3 + DeviceConfig.arithmeticRound;

        // A game first opened now has nothing saved: the loaded record is not for it.
        if(DeviceConfig.introShown[5] == 0) DeviceConfig.isLoaded = false;
        // Fresh session: shuffle which puzzle indices to ask and reset answer tracking
        if(!DeviceConfig.isLoaded){
            // puzzles[set] holds two entries per puzzle, so length >> 1 is the puzzle count.
            // arithmeticPuzzles receives the chosen puzzle indices and is indexed by
            // arithmeticPuzzle.
            DeviceConfig.arithmeticPuzzles = Util.shuffledIndices(PuzzleTable.puzzles[puzzleSet].length >> 1, 5);
            // Two bytes per chosen puzzle. [2i] counts correct answers and [2i+1] counts attempts.
            // Both start at zero for a fresh session.
            DeviceConfig.arithmeticAnswers = new byte[DeviceConfig.arithmeticPuzzles.length << 1];
        }
        // Build the option panel and answer keypad for the current puzzle
        loadControls(!DeviceConfig.isLoaded);
        // Cleared only after loadControls has used it, so a saved session is restored once and the
        // next round starts fresh.
        DeviceConfig.isLoaded = false;
        // The keypad stays hidden until onHide shows it, which happens once the intro screen
        // covers this state.
        choices.setVisible(false);

        // Right panel displays the remaining time as MM:SS
        infoPanel = new TextPanels(Util.touchPoint);
        view.addChild(infoPanel);
        infoPanel.setFlag(12, true);
        updateInfo();
        // Draws the starting time before the first tick. This call also takes one second off
        // arithmeticSecondsLeft.
        updateTimer();
        timer = new GameTimer(1000, true);
        timer.events.addListener(this);
        timer.restart();

        // One-shot flag: the full intro plays on the first visit only; later visits use the
        // per-round retry intro.
        if(DeviceConfig.introShown[5] == 0){
            StageIntroState.enterStage(PuzzleState.stateId12, 1630 + LevelMapState.textOffset, 5);
            DeviceConfig.introShown[5] = 1;
        } else {
            // The text id moves on by one for each round (arithmeticRound 0..2).
            StageIntroState.enterStageRetry(PuzzleState.stateId12, 1176 + DeviceConfig.arithmeticRound, 5, true);
        }

        Stage.pressKeys.addListener(this);

        SoundPlayer.stopSound(1787, -1);

    }

    public final void onHide()
    {
        choices.setVisible(true);
        setOverlayPosition(1108 + LevelMapState.textOffset, 1098 + LevelMapState.textOffset);
    }

    public final void onLeave()
    {
        timer.stop();
        timer = null;
        Stage.pressKeys.removeListener(this);
    }

    public final void relocate(Rect oldBounds, Rect newBounds)
    {
        super.relocate(oldBounds, newBounds);
        // After a resize, every child is laid out again for the new bounds before the repaint.
        board.relayout();
        choices.layoutPanels();
        header.syncWidth();
        view.repaint();
    }

    private final void loadControls(boolean isFirst)
    {
        // Tear down the previous question's panel and keypad
        if(board != null){
            board.detach();
        }
        // board and choices are always created together in this method, so testing board also
        // covers choices.
        if(board != null){
            choices.detach();
        }
        // Load the panel background animation for question display
        AnimationData boardBg = ((AnimationData)CharTable.getObject(1804));
        // The odd entry of the chosen pair feeds the panel and the even entry feeds the keypad.
        // For example, index 3 uses entries 7 and 6.
        board = new OptionPanel(Util.touchPoint, Util.lastTouchPoint, boardBg.getEntry(0, 0).getBounds(), PuzzleTable.puzzles[puzzleSet][(DeviceConfig.arithmeticPuzzles[DeviceConfig.arithmeticPuzzle] << 1) + 1], isFirst);
        board.answers.addListener(this);


        // Create the answer keypad for this puzzle
        choices = new KeypadScreen(PuzzleTable.puzzles[puzzleSet][DeviceConfig.arithmeticPuzzles[DeviceConfig.arithmeticPuzzle] << 1]);
        choices.resultChannel.addListener(this);
        // Inserting the keypad at 1 and then the board at 1 leaves the board at index 1 and the
        // keypad at index 2.
        view.insertChild(choices, 1);
        choices.setFlag(44, true);

        view.insertChild(board, 1);
        board.setFlag(14, true);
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
        }else if (e.owner == board.answers) {
            // New question text arrived -- display it on the keypad
            choices.showQuestion((TextBuffer[])e.data);
        }else if (e.owner == choices.resultChannel) {
            // Player answered -- record result, count the attempt, load next puzzle
            boolean isCorrect = ((Boolean)e.data).booleanValue();
            if(isCorrect){
                // Only a correct answer raises the solved byte; the attempt byte below always
                // rises.
                DeviceConfig.arithmeticAnswers[DeviceConfig.arithmeticPuzzle << 1]++;
            }
            DeviceConfig.arithmeticAnswers[(DeviceConfig.arithmeticPuzzle << 1) + 1]++;
            // -1 is kept through the byte cast and marks that all five puzzles are solved.
            DeviceConfig.arithmeticPuzzle = (byte)nextUnsolved();
            if(DeviceConfig.arithmeticPuzzle != -1){
                updateInfo();
                loadControls(true);
            }else{
                // The timer is cancelled first so no later tick can call nextRound a second time.
                timer.cancel();
                nextRound();
            }
        }else if (e.owner == timer.events) {
            // Each tick -- update the countdown display
            updateTimer();
        }
    }

    private final void updateInfo()
    {
        // Shows solved puzzles out of the five asked, for example "3/5" after the label text.
        infoPanel.setLeftText(new TextBuffer(CharTable.getStorage(1140 + LevelMapState.textOffset).asString() + countSolved() + "/" + 5));
    }

    private final void updateTimer()
    {
        // If countdown reached zero, score the puzzle round immediately
        if(DeviceConfig.arithmeticSecondsLeft == 0){
            // When the time runs out, the round is scored and ended even with puzzles still
            // unsolved.
            nextRound();
            return;
        }
        int mins = DeviceConfig.arithmeticSecondsLeft / 60;
        int secs = DeviceConfig.arithmeticSecondsLeft % 60;

        // Show remaining time as MM:SS in the right panel
        infoPanel.setRightText(new TextBuffer("" + (mins > 9 ? mins + "" : "0" + mins) + ":" + (secs > 9 ? secs + "" : "0" + secs)));
        DeviceConfig.arithmeticSecondsLeft--;
        infoPanel.setBlink(false, DeviceConfig.arithmeticSecondsLeft <= 10);
    }

    private final void nextRound()
    {
        // Calculate and store the score for this round
        computeScore();
        // Advance the round counter (0->1->2)
        DeviceConfig.arithmeticRound++;
    // Reset slot tracking so the next round starts fresh
    DeviceConfig.arithmeticPuzzle = 0;

        // All rounds complete -- show progress and move on
        if(DeviceConfig.arithmeticRound >= 3){
            DeviceConfig.arithmeticRound = 0;
            DeviceConfig.arithmeticPuzzle = 0;
            // The timer for the next stage is loaded here, before the progress screen opens.
            DeviceConfig.arithmeticSecondsLeft = LookupTables.iconPickTimeLimits[DeviceConfig.profileIndex];
            DeviceConfig.setFlag((byte) 2);
            ProgressState.open(CountdownState.stateId16, LookupTables.computeArithmeticLevel(DeviceConfig.profileIndex), LookupTables.computeArithmeticBonus(DeviceConfig.profileIndex), 5);
            return;
        }
        // Reload this state for the next round (arithmeticRound already advanced)
        StateManager.goTo(PuzzleState.stateId12, true);
    }

    private final int nextUnsolved()
    {
        // Find the next unsolved puzzle starting from the one after arithmeticPuzzle
        int start = DeviceConfig.arithmeticPuzzle;
        // The search starts at the slot after arithmeticPuzzle and wraps modulo 5, so
        // arithmeticPuzzle 4 starts at 0. arithmeticPuzzle itself is checked last.
        int idx = ++start % 5;
        // Solved slots are skipped; after five skips -1 is returned. For example,
        // arithmeticPuzzle 2 with slots 3 and 4 solved returns 0.
        for(int cnt = 0; DeviceConfig.arithmeticAnswers[idx << 1] > 0; idx = ++idx % 5){
            cnt++;
            if(cnt == 5){
                return -1;
            }
        }

        return idx;
    }

    private final int countSolved()
    {
        int cnt = 0;
        // A puzzle counts as solved once it has at least one correct answer, however many attempts
        // it took.
        for(int i = 0; i < DeviceConfig.arithmeticAnswers.length >> 1; i++){
            if(DeviceConfig.arithmeticAnswers[i << 1] > 0){
                cnt++;
            }
        }

        return cnt;
    }

    public final void computeScore()
    {
        // Time bonus when at least 5 seconds remain
        int timeBonus = 0;
        // A 13-point bonus is given only when at least 5 seconds are left.
        if(DeviceConfig.arithmeticSecondsLeft >= 5){
            timeBonus = 13;
        }
        int basePoints = 0;
        int completed = 0;

        // Only award points for solved puzzles; fewer attempts score more
        for(int idx = 0; idx < 5; idx++){
            if(DeviceConfig.arithmeticAnswers[idx << 1] > 0){
                completed++;
                byte detail = DeviceConfig.arithmeticAnswers[(idx << 1) + 1];
                // Points depend on the attempt count: 1 attempt gives 5, 2 give 2, and any other
                // count gives 1.
                switch(detail) {
                case 0:
                default:
                    basePoints++;
                    break;
                case 1:
                    basePoints += 5;
                    break;
                case 2:
                    basePoints += 2;
                    break;
                }
            }
        }
        // Each round takes two slots: points at arithmeticRound * 2 and the bonus at
        // arithmeticRound * 2 + 1. For example, round 1 uses slots 2 and 3.
        DeviceConfig.arithmeticScores[DeviceConfig.profileIndex][DeviceConfig.arithmeticRound << 1] = basePoints;
        if(completed >= 5){
            DeviceConfig.arithmeticScores[DeviceConfig.profileIndex][(DeviceConfig.arithmeticRound << 1) + 1] = timeBonus;
        }
        // Seconds used this round is the limit minus the time left; ResultsState mode 5 shows it
        // per round.
        DeviceConfig.arithmeticTimes[DeviceConfig.profileIndex][DeviceConfig.arithmeticRound] = LookupTables.arithmeticTimeLimits[DeviceConfig.profileIndex] - DeviceConfig.arithmeticSecondsLeft;
        System.out.println("LEVEL POINTS: " + DeviceConfig.arithmeticScores[DeviceConfig.profileIndex][DeviceConfig.arithmeticRound << 1]);
        System.out.println("BONUS POINTS: " + DeviceConfig.arithmeticScores[DeviceConfig.profileIndex][(DeviceConfig.arithmeticRound << 1) + 1]);
    }
}
