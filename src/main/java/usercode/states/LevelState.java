/*
 * Runs a timed sliding-puzzle level of three rounds, keeping round, moves, seconds and scores in
 * DeviceConfig statics. onEnter starts the header animation and the intro message; when the header
 * finishes, onEvent builds the first board, the info panel and the countdown, and starts listening
 * for keys. Each countdown tick shows and decrements the time, board events count moves or finish
 * a round, and nextRound either builds the next board or, after the third round, opens the
 * progress screen.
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

import javax.microedition.lcdui.Canvas;

import usercode.DeviceConfig;
import usercode.LookupTables;
import usercode.controls.PuzzleBoard;
import usercode.controls.TextPanels;

public final class LevelState extends BaseState implements LevelConfig
{
	/**
	 * Registered when the class loads; StageIntroState calls pass this id so they return to this
	 * state.
	 */
	public static int stateId7 = StateManager.register(createFactory());

	PageView backgroundSprite;
	PageView headerSprite;
	PuzzleBoard puzzleView;
	Rect puzzleBounds;
	TextPanels infoPanel;
	GameTimer countdownTimer;
	/**
	 * Loaded from text storage on first use and reused for every later move-count update.
	 */
	String cachedTitle;

	public static final StateBuilder createFactory()
	{
		return new StateBuilder()
		{
			public final BaseState build()
			{
				return new LevelState();
			}
		};
	}

	protected final void onPreCreate()
	{
		this.stateId = 1910;
	}

	public final void onEnter()
	{
		this.exitKey = 23;
		AnimationData bgAnim = (AnimationData) CharTable.getObject(1800);
		Rect bgBounds = bgAnim.getEntry(0, 0).getBounds();
		backgroundSprite = new PageView(bgAnim, bgBounds);
		this.view.addChild(this.backgroundSprite);
		this.backgroundSprite.setFlag(3, true);
		
		headerSprite = new PageView(1801, Util.lastTouchPoint);
		this.view.addChild(this.headerSprite);
		this.headerSprite.setFlag(3, true);
		// Subscribed before paging starts, so the finished event reaches onEvent, which builds the
		// board.
		headerSprite.finishedTask.addListener(this);
		this.headerSprite.beginPaging(0, 1, 4);
		// Cleared here, unless this game was played before the record was saved, so the board
		// built after the header animation uses layoutData rather than a record not made for it.
		if (DeviceConfig.introShown[0] == 0) DeviceConfig.isLoaded = false;
		// Created here but only restarted once the header animation finishes, so the intro time
		// isn't counted.
		this.countdownTimer = new GameTimer(1000, true);
		this.countdownTimer.events.addListener(this);
		// The intro message 1628 is shown only while introShown[0] is 0. It is then set to 1, so
		// later entries show the per-round message 1176 + slidingRound.
		if (DeviceConfig.introShown[0] == 0)
		{
			StageIntroState.enterStage(stateId7, 1628 + LevelMapState.textOffset, 0);
			DeviceConfig.introShown[0] = 1;
			overlay.setTextIds(1102 + LevelMapState.textOffset, 1098 + LevelMapState.textOffset);
		}
		else
		{
			StageIntroState.enterStageRetry(stateId7, (1176 + DeviceConfig.slidingRound), 0, true);
			overlay.setTextIds(1102 + LevelMapState.textOffset, 1098 + LevelMapState.textOffset);
		}
		SoundPlayer.stopSound(1790, -1);
	}

	public final void onLeave()
	{
		// The key listener is removed here because onEvent adds it on each header completion.
		countdownTimer.stop();
		countdownTimer = null;
        Stage.pressKeys.removeListener(this);
	}

	private final void startRound(boolean ready)
	{
		// The old board is detached first so a rebuild, such as the star key's, leaves only one
		// board in the view.
		if(puzzleView != null)
		{
			puzzleView.detach();
			puzzleView = null;
		}
		// The board takes its size from the header animation's last frame and its position from
		// the last touch point.
		puzzleBounds = headerSprite.paginator.getEntry(headerSprite.paginator.getFrameCount() - 1, 0).getBounds();
		puzzleBounds.setPosition(Util.lastTouchPoint.x, Util.lastTouchPoint.y);
		// slidingRound stays in 0..2 (nextRound wraps it at 3), so each profile has three rounds; for
		// example, profile 2, round 1 gives 7.
		int difficulty = DeviceConfig.profileIndex * 3 + DeviceConfig.slidingRound;
        byte[] layout = null;
		// A saved layout is used once; clearing the flag makes later rounds fall back to
		// layoutData.
		if (DeviceConfig.isLoaded)
		{
			layout = DeviceConfig.slidingLayout;
			DeviceConfig.isLoaded = false;
		}
		else 
			layout = layoutData[difficulty];
		
		puzzleView = new PuzzleBoard(puzzleBounds, layout, altIds, bundleIds, iconIds, ready);
		puzzleView.clickTimer.addListener(this);
		puzzleView.moveTimer.addListener(this);
		
		// Inserted at a fixed index rather than appended, so a rebuilt board keeps its place below
		// the info panel that was appended after the first board.
		view.insertChild(puzzleView, 2);
		puzzleView.setFlag(3, true);
	}

	public final void onEvent(Event event)
	{
		if (event.owner == Stage.pressKeys)
		{
			switch(event.intValue)
			{
				case -7:
					MainMenuState.setMode((byte)2);
					break;
				case Canvas.KEY_STAR:
					startRound(false);
					break;
			}
			return;
		}
		// The board must be built and infoPanel added before refreshTimer and refreshTitle, which
		// both write to the panel.
		if (event.owner == headerSprite.finishedTask)
		{
			startRound(true);
			this.infoPanel = new TextPanels(Util.touchPoint);
			this.view.addChild(this.infoPanel);
			this.infoPanel.setFlag(12, true);
			refreshTimer();
			refreshTitle();
			this.countdownTimer.restart();
            Stage.pressKeys.addListener(this);
			return;
		}
		else if (event.owner == puzzleView.clickTimer)
		{
			// A click event from the board ends the round as completed, so nextRound records its
			// scores.
			nextRound(true);
			return;	
		}
		else if (event.owner == puzzleView.moveTimer)
		{
			DeviceConfig.slidingMoves++;
			refreshTitle();
			return;
		}
		else if (event.owner == this.countdownTimer.events)
		{
			refreshTimer();
			return;
		}
	}

	private final void refreshTitle()
	{
		if (cachedTitle == null)
		{
			cachedTitle = CharTable.getStorage(1138 + LevelMapState.textOffset).asString();
		}
		infoPanel.setLeftText(new TextBuffer(new StringBuffer().append(cachedTitle)
				.append(DeviceConfig.slidingMoves).toString()));
	}

	private final void refreshTimer()
	{
		// For example, 75 seconds gives 1 and 15, shown as "01:15"; values up to 9 get a leading
		// zero.
		int mins = DeviceConfig.slidingSecondsLeft / 60;
		int secs = DeviceConfig.slidingSecondsLeft % 60;
		// Zero ends the round before anything is drawn, and without recording scores.
		if (DeviceConfig.slidingSecondsLeft == 0)
		{
			nextRound(false);
			return;
		}
		infoPanel.setRightText(new TextBuffer(new StringBuffer().append("")
				.append(mins > 9 ? new StringBuffer().append("").append(mins).toString() : new StringBuffer().append("0").append(mins).toString()).append(":")
				.append(secs > 9 ? new StringBuffer().append("").append(secs).toString() : new StringBuffer().append("0").append(secs).toString()).toString()));
		// Decremented after drawing, so the stored value is one less than the time just shown.
		DeviceConfig.slidingSecondsLeft--;
		// Blinking starts once 10 or fewer seconds remain.
		infoPanel.setBlink(false, DeviceConfig.slidingSecondsLeft <= 10);
	}

	private final void nextRound(boolean ready)
	{
		// Scores are recorded before slidingRound is incremented below, since recordProgress
		// indexes by the current round.
		if (ready)
			recordProgress();
		
		// Each new round restarts from the current profile's full time limit, with the move count
		// cleared.
		DeviceConfig.slidingSecondsLeft = LookupTables.slidingTimeLimits[DeviceConfig.profileIndex];
		DeviceConfig.slidingRound++;
		DeviceConfig.slidingMoves = 0;
		// After the third round the counter wraps to 0 and the return skips building a fourth
		// board.
		if (DeviceConfig.slidingRound >= 3)
		{
			DeviceConfig.slidingRound = 0;
			DeviceConfig.setFlag((byte)1);
			ProgressState.open(PuzzleState.stateId12, LookupTables.computeSlidingLevel(DeviceConfig.profileIndex), LookupTables.computeSlidingBonus(DeviceConfig.profileIndex), 0);
			return;
		}
		startRound(true);
		refreshTimer();
		refreshTitle();
		StageIntroState.enterStageRetry(stateId7, (1176 + DeviceConfig.slidingRound), 0, true);
	}
	
	/**
	 * Must run before nextRound increments slidingRound, because it indexes by the current round. Each
	 * round m writes slidingScores slots 2m (base) and 2m + 1 (bonus 0, 3, 5 or 8); for example,
	 * round 2 writes slots 4 and 5.
	 */
	public final void recordProgress()
	{
		int timeBonus = 0;
		if (DeviceConfig.slidingSecondsLeft >= 5)
			timeBonus = 5;
		
		int moveBonus = 0;
		// Uses the same profileIndex * 3 + slidingRound index as the board layout in startRound.
		if (DeviceConfig.slidingMoves <= tileCodes[DeviceConfig.profileIndex * 3 + DeviceConfig.slidingRound])
			moveBonus = 3;
		
		DeviceConfig.slidingScores[DeviceConfig.profileIndex][DeviceConfig.slidingRound << 1] = LookupTables.slidingRoundPoints[DeviceConfig.profileIndex];
		DeviceConfig.slidingScores[DeviceConfig.profileIndex][(DeviceConfig.slidingRound << 1) + 1] = timeBonus + moveBonus;
		// Seconds used in the round; for example, a limit of 120 with 45 left records 75.
		DeviceConfig.slidingTimes[DeviceConfig.profileIndex][DeviceConfig.slidingRound] = LookupTables.slidingTimeLimits[DeviceConfig.profileIndex] - DeviceConfig.slidingSecondsLeft;
	}
}
