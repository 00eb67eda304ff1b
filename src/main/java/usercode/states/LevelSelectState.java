/*
 * Shows one textIds entry as a scrollable text panel with a row of level buttons, and reports
 * whether the chosen button matches a stored index. onEnter advances levelIndex through a
 * once-shuffled order, builds the layers, reads maxIndex, then lays out the panel and buttons from
 * the same textIds pair. Left and right keys move a wrapping selection, and up and down scroll the
 * panel with label feedback that the popup timer undoes. Either confirm key sets lastResult, moves
 * the static difficulty within 0 to 2, and goes to BoardState.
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
import com.garsazo.sapi.AnimationControl;
import com.garsazo.sapi.PageView;
import com.garsazo.sapi.TextBox;
import com.garsazo.states.BaseState;
import com.garsazo.states.StateBuilder;
import com.garsazo.states.StateManager;
import com.garsazo.utils.TextBuffer;
import com.garsazo.utils.Util;

import usercode.DeviceConfig;
import usercode.controls.LevelButton;

// /// [MARKER] --> LevelSelectState <--
public final class LevelSelectState extends BaseState implements LevelData {
	
	// /// [MARKER] --> LevelSelectState.stateId <--
	
	public static int stateId13 = StateManager.register(factory());
	
	
	// /// [MARKER] --> LevelSelectState buttonIds <--
		
	private final int[] buttonIds = {
		1834, 1832, 1833,
	};
	
	
	// /// [MARKER] --> LevelSelectState.byte lastResult <--
	
	public static byte lastResult = -1;
	
	
	// /// [MARKER] --> LevelSelectState pages <--
	
	PageView mainLayer;
	PageView selectionLayer;
	
	
	// /// [MARKER] --> LevelSelectState controls <--
	
	TextBox infoPanel;
	/**
	 * Sized from the count half of the current textIds pair; selectedIndex indexes this array, and
	 * confirm compares it with maxIndex.
	 */
	LevelButton[] levelButtons;
	int selectedIndex;
	int maxIndex;
	
	
	// /// [MARKER] --> LevelSelectState misc vars <--
	
	private static byte difficulty = 1;
	
	/**
	 * A 100 ms timer started when a scroll hits an edge; its event restores both label frames.
	 */
	GameTimer popup;
	AnimationControl leftLabel;
	AnimationControl rightLabel;
	
	/**
	 * Static, so the position in order survives across entries and instances.
	 */
	private static int levelIndex; // Current level.
	/**
	 * Null until the first onEnter, and built with as many indices as textIds has pairs.
	 */
	public static int[] order; // Level order.
	
		
	// /// [MARKER] --> LevelSelectState factory() <--
	
	public static final StateBuilder factory() {
		return new StateBuilder() {
			public final BaseState build() { return new LevelSelectState(); }
		};
	}
	
	
	// /// [MARKER] --> LevelSelectState.onPreCreate() <--
	
	protected final void onPreCreate() {
		stateId = 1918;
	}
	
	
	// /// [MARKER] --> LevelSelectState.onEnter() <--
	
	/**
	 * Prepare states, active controls, and load data result.
	 */
	public final void onEnter() {
		exitKey = 23;
		
		/**
		 * Initialize level order (only first time) and
		 * set level index.
		 */
		if(order == null)
			order = Util.shuffledIndices(
				(textIds[DeviceConfig.profileIndex].length >> 1),
				(textIds[DeviceConfig.profileIndex].length >> 1));	
		
		// Incrementing before use means the first entry after resetOrder reads order[1], not
		// order[0]. With 10 pairs, index 9 becomes 10 and the modulo below wraps it to 0.
		levelIndex++;
		levelIndex %= (textIds[DeviceConfig.profileIndex].length >> 1);
			
		/**
		 * Create PageViews.
		 */
		mainLayer = new PageView(
			AnimationData.copy((AnimationData)CharTable.getObject(
				1830)), new Rect(0, 0,
					Util.lastTouchPoint.width,
					Util.lastTouchPoint.height));
		
		// Get label animations.
		leftLabel = mainLayer.paginator.getEntry(0, 4);
		rightLabel = mainLayer.paginator.getEntry(0, 5);		
		// Entry (0, 0) supplies only the size of the selection layer created below.
		Rect labelBounds = mainLayer.paginator.getEntry(0, 0).getBounds();
				
		// Move the layer to the corner of the touch area.
		mainLayer.bounds.setPosition(
			Util.lastTouchPoint.x,
			Util.lastTouchPoint.y);
			
		// Selection layer.
		selectionLayer = new PageView(buttonIds[difficulty], new Rect(0, 0,
			labelBounds.width, labelBounds.height));
		// buttonIds has three entries and onEvent keeps difficulty within 0 to 2, so the lookup
		// above stays in range.
		mainLayer.addChild(selectionLayer);
			
		selectionLayer.setFlag(17, true);
		selectionLayer.beginPaging(0, 1, 8);
		
		// Must run after order and levelIndex are set, since it reads the pair chosen by
		// order[levelIndex].
		maxIndex = loadMaxIndex();
		
		// Runs after leftLabel and rightLabel are fetched, because it sets their reversed flags.
		buildInfoPanel();
		buildLevelButtons();
		
		view.addChild(mainLayer);
		mainLayer.setFlag(3, true);
		
		// GameTimer that restores the label frames.
		popup = new GameTimer(100, false);
		popup.events.addListener(this);
				
		Stage.pressKeys.addListener(this);
		setOverlayPosition(1108 + LevelMapState.textOffset, -1);
	}
	
	
	// /// [MARKER] --> LevelSelectState.resetOrder() <--
	
	public static final void resetOrder() {
		// With order null, the next onEnter reshuffles and then moves levelIndex from 0 to 1
		// before first use.
		order = null;
		levelIndex = 0;
	}
	
	
	// /// [MARKER] --> LevelSelectState.loadMaxIndex() <--
	
	private final int loadMaxIndex() {		
		// Storage id base+2 of the current pair holds the expected button as decimal text, counted
		// from 1.
		TextBuffer resultText = CharTable.getStorage(
			(textIds[DeviceConfig.profileIndex][order[levelIndex] << 1] + 2));
		
		// Subtracting 1 makes it zero-based to match selectedIndex: stored text 2 gives index 1.
		return (Util.parseDecimal(resultText.asString().getBytes()) - 1);
	}
	
	
	// /// [MARKER] --> LevelSelectState.buildInfoPanel() <--
	
	private final void buildInfoPanel() {
		// Create text box, and add to the main layer.
		infoPanel = new TextBox(
			mainLayer.paginator.getEntry(0, 2).getBounds(), CharTable.getStorage(
				textIds[DeviceConfig.profileIndex][order[levelIndex] << 1]),
					(BitmapFont)CharTable.getObject(1073), 18);

		mainLayer.addChild(infoPanel);
		
		
		// Refresh labels.
		leftLabel.setReversed(false);
		// rightLabel is reversed only when the panel holds more text than fits.
		rightLabel.setReversed(infoPanel.getMaxScroll() > 0);
	}
	
	
	// /// [MARKER] --> LevelSelectState.buildLevelButtons() <--
	
	private final void buildLevelButtons() {
		// Create list controls.
		levelButtons = new LevelButton[
			textIds[DeviceConfig.profileIndex][(order[levelIndex] << 1) + 1]];
		
		BitmapFont labelFont = (BitmapFont)CharTable.getObject(1073);
		Rect labelBounds = mainLayer.paginator.getEntry(0, 3).getBounds();
		
		// Get width of text in every level button.
		int cumulativeWidth = 0;
		// Labels are read at base+4, base+6 and so on. Base 1282 with count 2 (before the offset)
		// reads 1286 and 1288.
		for(int index=0; index<levelButtons.length; index++) {
			levelButtons[index] = new LevelButton(Util.lastTouchPoint,
				CharTable.getStorage(textIds[DeviceConfig.profileIndex][order[levelIndex] << 1] + 4
					+ (index << 1)), labelFont);
			levelButtons[index].bounds.y = labelBounds.y;
			levelButtons[index].setSelected(index == selectedIndex);

			// Accumulate widths.
			cumulativeWidth += levelButtons[index].bounds.width;
		}
		
		// Calculate spaces.
		final int freeSpace = labelBounds.width - cumulativeWidth;
		// The free space is split into equal gaps. In a 200-wide area with buttons 40 and 50 wide,
		// freeSpace 110 gives spaceGap 55 and spaceRem 0.
		final int spaceGap = freeSpace / levelButtons.length;
		int spaceRem = freeSpace - (spaceGap * levelButtons.length);
		
		// Calculate position of first button.
		int posX = labelBounds.x + (spaceGap >> 1) + (spaceRem >> 1);
		
		// Add level buttons to the layer. 
		for(int index=0; index<levelButtons.length; index++) {
			// The row starts with half a gap plus half the remainder. In the example, the first
			// button is at x+27 and the second at x+27+40+55 = x+122, ending 28 short of the right
			// edge.
			levelButtons[index].bounds.x = posX;
			mainLayer.addChild(levelButtons[index]);
			posX += levelButtons[index].bounds.width + spaceGap;
		}
	}
	
	
	// /// [MARKER] --> LevelSelectState.onEvent() <--
	
	public final void onEvent(Event evt) {		
		if(evt.owner == Stage.pressKeys) {
			switch(evt.intValue) {
				
				// Moving left wraps from the first button to the last.
				case -3:
				{
					levelButtons[selectedIndex].setSelected(false);
					--selectedIndex;
					
					if(selectedIndex < 0)
						selectedIndex = levelButtons.length - 1;
					
					levelButtons[selectedIndex].setSelected(true);
					
					break;
				}
				
				case -4:
				{
					levelButtons[selectedIndex].setSelected(false);
					++selectedIndex;
					// The modulo wraps past the last button to 0: with 2 buttons, index 1 becomes
					// 0.
					selectedIndex %= levelButtons.length;
					levelButtons[selectedIndex].setSelected(true);
					
					break;
				}
				
				case -1:
				{
					// With nothing to scroll, the key is ignored and no repaint happens.
					if(infoPanel.getMaxScroll() == 0) return;
					// A failed scroll up swaps the left label to sprite 525 and restarts popup,
					// whose event later puts back 524 and 531.
					if(!infoPanel.scrollUp()) {
						leftLabel.setFrame(
							(Sprite)CharTable.getObject(
								525));
						popup.restart();
						
					} else leftLabel.setReversed(false);
					rightLabel.setReversed(true);
					
					view.repaint();
					break;
				}
				
				case -2:
				{
					// Mirrors the up case, using rightLabel and sprite 530.
					if(infoPanel.getMaxScroll() == 0) return;
					if(!infoPanel.scrollDown()) {
						rightLabel.setFrame(
							(Sprite)CharTable.getObject(
								530));
						popup.restart();
								
					} else rightLabel.setReversed(false);
					leftLabel.setReversed(true);
					
					view.repaint();
					break;
				}
				
				// Both confirm keys share this branch. When selectedIndex equals maxIndex,
				// lastResult becomes 0 and difficulty steps up to at most 2. Otherwise lastResult
				// becomes 1 and difficulty steps down to at least 0.
				case -6:
				case -5:
				{
					// Set forward action.
					if(selectedIndex == maxIndex) {
						lastResult = 0;
						if(difficulty < 2) difficulty++;
					
					} else {
						lastResult = 1;
						if(difficulty > 0) difficulty--;
					}
							
					// Go to the next state.
					StateManager.goTo(BoardState.stateId11, true);
					setOverlayPosition(-1, -1);
					
					break;
				}
			}
			
		} else if(evt.owner == popup.events) {
			
			// Restore to original frame.
			popup.restart();
			// The restart on the line above rearms the timer each time it fires, so these frames
			// are set again on every tick.
			leftLabel.setFrame((Sprite)CharTable.getObject(524));
			rightLabel.setFrame((Sprite)CharTable.getObject(531));
			view.repaint();
		}
	}
	
	
	// /// [MARKER] --> LevelSelectState.returnToMenu() <--
	
	public static final void returnToMenu() {
		// Passes false to StateManager.goTo, while the confirm path passes true.
		StateManager.goTo(stateId13, false); // Return to this state.
	}
}
