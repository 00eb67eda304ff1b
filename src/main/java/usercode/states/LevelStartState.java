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
import usercode.controls.OptionsPanel;
import usercode.controls.SlotSelectorPanel;
import usercode.controls.TextPanels;

// /// [MARKER] --> LevelStartState <--
public final class LevelStartState extends BaseState {

	// /// [MARKER] --> LevelStartState.stateId <--
	
	public static int stateId14 = StateManager.register(factory());
	
	
	// /// [MARKER] --> LevelStartState.data SETS <--
	
	private final int[][] labelIds = {
		{
			1192 + LevelMapState.textOffset, 1194 + LevelMapState.textOffset,
			1196 + LevelMapState.textOffset, 1198 + LevelMapState.textOffset,
		},
		{
			1200 + LevelMapState.textOffset, 1202 + LevelMapState.textOffset,
			1204 + LevelMapState.textOffset, 1206 + LevelMapState.textOffset,
		},
		{
			1208 + LevelMapState.textOffset, 1210 + LevelMapState.textOffset,
			1212 + LevelMapState.textOffset, 1214 + LevelMapState.textOffset,
		},
		{
			1216 + LevelMapState.textOffset, 1218 + LevelMapState.textOffset,
			1220 + LevelMapState.textOffset, 1222 + LevelMapState.textOffset,
		}
	};
	
	private final int[][] optionIds = {
		{
			545, 543, 538, 552,
		},
		{
			1224 + LevelMapState.textOffset, 1226 + LevelMapState.textOffset,
			1228 + LevelMapState.textOffset, 1230 + LevelMapState.textOffset,
		},
		{
			533, 535, 534, 532,
		},
		{
			547, 546, 548, 549,
		}
	};
	
	private final byte[][] optionOrder = {
		{
			3, 0, 1, 2,
		},
		{
			2, 3, 0, 1,
		},
		{
			3, 2, 1, 0,
		},
		{
			1, 0, 3, 2,
		},
	};
	
	private final byte[] defaults = {
		0, 1, 0, 0,
	};
	
	private final int[][] helpIds = {
		{
			1240 + LevelMapState.textOffset,
			1242 + LevelMapState.textOffset,
			1244 + LevelMapState.textOffset,
		},
		{
			1246 + LevelMapState.textOffset,
			1248 + LevelMapState.textOffset,
			1250 + LevelMapState.textOffset,
			1252 + LevelMapState.textOffset,
		},
		{
			1254 + LevelMapState.textOffset,
			1256 + LevelMapState.textOffset,
			1258 + LevelMapState.textOffset,
		},
		{
			1260 + LevelMapState.textOffset,
			1262 + LevelMapState.textOffset,
			1264 + LevelMapState.textOffset,
			1266 + LevelMapState.textOffset,
		}
	};
	
	// GameTimer label.
	private TextPanels timerLabel;
	
	// Multi-select list and options list.
	private SlotSelectorPanel optionList;
	private OptionsPanel infoBox;
	
	private GameTimer countdown;
	private boolean finished = false;
	
		
	// /// [MARKER] --> LevelStartState factory() <--
	
	public static final StateBuilder factory() {
		return new StateBuilder() {
			public final BaseState build() { return new LevelStartState(); }
		};
	}
	
	
	// /// [MARKER] --> LevelStartState.onPreCreate() <--
	
	protected final void onPreCreate() {
		stateId = 1917;
	}
	
	
	// /// [MARKER] --> LevelStartState.onEnter() <--
	
	public final void onEnter() {		
		exitKey = 23;
		
		AnimationData animData = (AnimationData)CharTable.getObject(1829);
		Rect backgroundBounds = animData.getEntry(0, 0).getBounds();
		
		// Center animation on screen and attach to layer.
		final int xShift = backgroundBounds.width - Util.screenWidth;
		// Centres the animation. Width 300 on a 240 screen gives xShift 60 and a move of -30; the
		// vertical move works the same way against the view height.
		backgroundBounds.translate(-(xShift >> 1), -((backgroundBounds.height - view.bounds.height) >> 1));
		PageView backgroundLayer = new PageView(animData, backgroundBounds);

		backgroundLayer.addFlags(3);
		view.addChild(backgroundLayer);

		timerLabel = new TextPanels(Util.touchPoint);
		timerLabel.addFlags(12);
		
		Rect optionBounds = new Rect(0, Util.screenHeight / 8,
			Util.screenWidth, Util.lastTouchPoint.height);
		
		// A game first opened now has nothing saved: the loaded record is not for it.
		if(DeviceConfig.introShown[2] == 0) DeviceConfig.isLoaded = false;
		// All four per-profile tables are indexed by DeviceConfig.profileIndex, so each needs a
		// row for every profile. Each optionOrder row is a permutation of 0..3.
		optionList = new SlotSelectorPanel(optionBounds,
			defaults[DeviceConfig.profileIndex], labelIds[DeviceConfig.profileIndex],
				optionIds[DeviceConfig.profileIndex], optionOrder[DeviceConfig.profileIndex],
					DeviceConfig.isLoaded);
			
		view.addChild(optionList);
		
		optionList.setFlag(
			1, true);
		optionList.showHint();
		
		// Compile information text.
		Rect messageBounds = Util.lastTouchPoint;
		TextBuffer buffer = new TextBuffer("");
		
		// Lines are numbered "1. ", "\n2. ", and so on. Help rows have three or four entries
		// depending on the profile.
		for(int idx=0; idx<helpIds[DeviceConfig.profileIndex].length; idx++) {
			buffer.append((idx == 0)
				?	new TextBuffer("1. ") : new TextBuffer("\n" + (idx + 1) + ". "));
			buffer.append(CharTable.getStorage(helpIds[DeviceConfig.profileIndex][idx]));
		}
		
		infoBox = new OptionsPanel(messageBounds, buffer);
		view.addChild(infoBox);
		infoBox.setFlag(3, true);
			
		view.addChild(timerLabel);
		
		// orderingSecondsLeft counts whole seconds left and is reset from the profile limit on every
		// entry.
		DeviceConfig.orderingSecondsLeft = LookupTables.orderingTimeLimits[DeviceConfig.profileIndex]; // Update duration.
		
		countdown = new GameTimer(1000, true);
		countdown.events.addListener(this);
		countdown.restart();
		
		// Called at once so the full time shows before the first tick; it also takes one second
		// off.
		updateTimer();
		timerLabel.leftPanel.setVisible(false);
		
		Stage.pressKeys.addListener(this);
		
		// Show the tips only the first time.
		if(DeviceConfig.introShown[2] == 0) {
			// introShown[2] records that the tips were shown. It is set right after, so later
			// entries skip them and set the overlay labels instead.
			StageIntroState.enterStage(stateId14, 1268 + LevelMapState.textOffset, 2);
			DeviceConfig.introShown[2] = 1;
			
		} else overlay.setTextIds(1116 + LevelMapState.textOffset, 1098 + LevelMapState.textOffset);
		SoundPlayer.stopSound(1791, -1);
	}
	
	
	// /// [MARKER] --> LevelStartState.onHide() <--
	
	public final void onHide() {
		overlay.setTextIds(1116 + LevelMapState.textOffset, 1098 + LevelMapState.textOffset);
	}
	
	
	// /// [MARKER] --> LevelStartState.onLeave() <--
	
	public final void onLeave() {
		// Stop the timer and drop the key listener so no events reach this state after leaving.
		countdown.stop();
		countdown = null;
		Stage.pressKeys.removeListener(this);
	}
	
	
	// /// [MARKER] --> LevelStartState.onEvent() <--
	
	public final void onEvent(Event evt) {
		if(evt.owner == Stage.pressKeys) {
			switch(evt.intValue) {
				
			case -7:
			{
				MainMenuState.setMode((byte) 2);
				break;
			}
				
			case -6:
			{
				// finished stops a second confirm from awarding points and opening the progress
				// state again.
				if(!finished) {
					updateTimer();
					// At zero updateTimer has already ended the round.
					if(finished) break;
					awardPoints(optionList.countCorrect());
					
					// Set end game overlay.
					overlay.setTextIds(1098 + LevelMapState.textOffset,
						1102 + LevelMapState.textOffset);
					finished = true;
					
					DeviceConfig.setFlag((byte) 4);
					ProgressState.open(BoardState.stateId11, LookupTables.computeOrderingLevel(DeviceConfig.profileIndex),
								LookupTables.computeOrderingBonus(DeviceConfig.profileIndex), 2);
				}

				break;
			}
				
			case -5:
			{
				// Toggle info box; while it is expanded the option list gets no keys.
				infoBox.setExpanded(!infoBox.expanded);				
				// While the info box is expanded the option list loses key input, so presses
				// cannot change selections hidden behind it.
				if(infoBox.expanded)
					Stage.pressKeys.removeListener(optionList);
				else Stage.pressKeys.addListener(optionList);
				
				break;
			}
			}
			
		} else {
			if(evt.owner == countdown.events)
				updateTimer();
		}
	}
	

	// /// [MARKER] --> LevelStartState.relocate() <--

	public final void relocate(Rect oldBounds, Rect idealBounds) {
		super.relocate(oldBounds, idealBounds);
	}
	
	
	// /// [MARKER] --> LevelStartState.updateTimer() <--
	
	private final void updateTimer() {
		
		// At zero the round ends as if confirmed: points are awarded and the progress state opens.
		if(DeviceConfig.orderingSecondsLeft == 0) {
			awardPoints(optionList.countCorrect());
			overlay.setTextIds(1102 + LevelMapState.textOffset,
				1098 + LevelMapState.textOffset);
			finished = true;
			
			DeviceConfig.setFlag((byte) 4);
			ProgressState.open(BoardState.stateId11, LookupTables.computeOrderingLevel(DeviceConfig.profileIndex),
						LookupTables.computeOrderingBonus(DeviceConfig.profileIndex), 2);
			
			return;
		}
		
		// Divide into minutes and seconds.
		final int secondsLeft = DeviceConfig.orderingSecondsLeft;
		// 125 seconds shows as "02:05". Values under 10 get a leading zero, and minutes over 99
		// show three digits.
		final int seconds = secondsLeft % 60;
		final int minutes = secondsLeft / 60;
		
		// Construct text string.
		TextBuffer text = new TextBuffer(""
			+ (minutes > 9 ? "" + minutes : "0" + minutes)
			+ ":"
			+ (seconds > 9 ? "" + seconds : "0" + seconds));
		
		timerLabel.setRightText(text);
		// Decremented after display, so the highlight turns on once 10 or fewer seconds remain
		// after this tick.
		DeviceConfig.orderingSecondsLeft--;
		
		timerLabel.setBlink(false, (DeviceConfig.orderingSecondsLeft <= 10));
	}
	
	
	// /// [MARKER] --> LevelStartState.awardPoints() <--
	
	public final void awardPoints(byte correctCount) {
		// With no correct answers the score table keeps its previous values.
		if(correctCount == 0) return; // Do not award points for zero corrects.
		
		// Points are orderingPoints * correct / 4 with integer division: 100 points and 3 correct
		// give 75. The bonus of 24 needs at least 5 seconds left.
		int bonusPoints = 0;
		if(DeviceConfig.orderingSecondsLeft >= 5)
			bonusPoints = 24; // Award speed bonus points.
		
		// Set points.
		DeviceConfig.orderingScores[DeviceConfig.profileIndex][0] =
			((LookupTables.orderingPoints[DeviceConfig.profileIndex] * correctCount) / 4);
		DeviceConfig.orderingScores[DeviceConfig.profileIndex][1] =
			bonusPoints;
		
		// Compute duration.
		DeviceConfig.orderingTimes[DeviceConfig.profileIndex] =
			LookupTables.orderingTimeLimits[DeviceConfig.profileIndex] - DeviceConfig.orderingSecondsLeft;
		
		// orderingTimes above holds the seconds used: a limit of 90 with 30 left gives 60.
		System.out.println("LEVEL POINTS: " + DeviceConfig.orderingScores[DeviceConfig.profileIndex][0]);
		System.out.println("BONUS POINTS: " + DeviceConfig.orderingScores[DeviceConfig.profileIndex][1]);
	}
}
