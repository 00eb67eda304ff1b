/*
 * Tests the jobs reached from the main menu and provides the navigation helpers that the other
 * tests in this package call. toMenu waits out the start and loading states and then switches the
 * menu mode on the game loop. play and choose step down a menu's rows and select one. The tests
 * cover several jobs: the options intro returning to the menu, and the reset screen keeping data
 * on back but resetting and saving it on select. They also cover scrolling the text pages and
 * stepping through the app images with wrap-around.
 */
package usercode.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.garsazo.PhoneRunner;
import com.garsazo.engine.AMAMIDlet;
import com.garsazo.engine.Phone;
import com.garsazo.sapi.TextBox;
import com.garsazo.states.StateManager;

import usercode.DeviceConfig;

/** The jobs reached from the main menu, played with the keys. */
@RunWith(PhoneRunner.class)
@PhoneRunner.Midlet("com.garsazo.engine.AMAMIDlet")
public class MenuJobsTest
{
	/** Opens the main menu in the mode, wherever the game is. */
	static void toMenu(final byte mode) throws Exception
	{
		while (StateManager.currentIndex == -1 || StateManager.currentIndex == LoadingState.stateId3) Thread.sleep(20);
		// setMode runs through Phone.onLoop, and only once a state other than none (-1) or loading
		// is current. The following wait covers the switch to the main menu.
		Phone.onLoop(new Runnable() { public void run() { MainMenuState.setMode(mode); } });
		Phone.awaitState(MainMenuState.stateId8);
	}

	/**
	 * Opens the game of the play menu's row, with its one-time intro marked as shown when the
	 * DeviceConfig.introShown byte that records it is given (-1 for none).
	 */
	static void play(int row, int introShown) throws Exception
	{
		toMenu((byte) 2);
		// A negative index leaves every introShown byte as it is.
		if (introShown >= 0) DeviceConfig.introShown[introShown] = 1;
		// Makes one downward move per row, so row 0 selects the first row.
		for (int i = 0; i < row; i++) Phone.pressAndWait(-2);
		Phone.pressAndWait(-5);
	}

	/** From the top menu, moves down to the row and selects it. */
	static void choose(int row) throws Exception
	{
		toMenu((byte) 1);
		for (int i = 0; i < row; i++) Phone.pressAndWait(-2);
		Phone.pressAndWait(-5);
	}

	@Test
	public void theOptionsIntroPlaysAndGoesBackToTheMenu() throws Exception
	{
		choose(2);
		// Row 2 of the top menu leaves the same state in mode 3.
		assertEquals(3, MainMenuState.mode);
		Phone.pressAndWait(-5);
		Phone.awaitState(IntroState.stateId4);
		// three pages of 1.2 s, then the state it was given
		Thread.sleep(4500);
		Phone.awaitState(MainMenuState.stateId8);
		assertEquals(3, MainMenuState.mode);
	}

	@Test
	public void theResetScreenKeepsTheDataOnBackAndResetsAndSavesItOnSelect() throws Exception
	{
		choose(2);
		Phone.pressAndWait(-2);
		Phone.pressAndWait(-5);
		Phone.awaitState(InfoState.stateId10);
		// The index is changed while the reset screen is open, so leaving by back must keep the
		// value 3.
		DeviceConfig.profileIndex = 3;
		Phone.pressAndWait(-7);
		Phone.awaitState(MainMenuState.stateId8);
		assertEquals(3, DeviceConfig.profileIndex);

		Phone.pressAndWait(-2);
		Phone.pressAndWait(-5);
		Phone.awaitState(InfoState.stateId10);
		Phone.pressAndWait(-5);
		Phone.awaitState(MainMenuState.stateId8);
		// Selecting resets profileIndex to 0 and saves it, so the first byte of record 1 in the
		// IQBLE store must also be 0.
		assertEquals(0, DeviceConfig.profileIndex);
		RecordStore store = RecordStore.openRecordStore("IQBLE", false);
		assertEquals(0, store.getRecord(1)[0]);
		store.closeRecordStore();
	}

	@Test
	public void theTextPagesScrollAndGoBack() throws Exception
	{
		// Rows 3 and 4 each open a text page in the state named by ModeSelectState.nextStateId.
		for (int row = 3; row <= 4; row++)
		{
			choose(row);
			Phone.awaitState(ModeSelectState.nextStateId);
			TextBox text = (TextBox) Phone.field(Phone.field(StateManager.currentState(), "messageControl"), "scroller");
			Phone.pressAndWait(-2);
			Phone.pressAndWait(-2);
			// Two moves down must scroll past the top. One move up must then reduce the offset,
			// though not necessarily to 0.
			int scrolled = text.getScrollOffset();
			assertTrue(scrolled > 0);
			Phone.pressAndWait(-1);
			assertTrue(text.getScrollOffset() < scrolled);
			Phone.pressAndWait(-7);
			Phone.awaitState(MainMenuState.stateId8);
		}
	}

	@Test
	public void theAppListStepsThroughTheImagesWithWrapAroundAndGoesBack() throws Exception
	{
		choose(1);
		Phone.awaitState(ItemBrowserState.stateId18);
		ItemBrowserState browser = (ItemBrowserState) StateManager.currentState();
		assertEquals(0, AMAMIDlet.imageIndex);
		Phone.pressAndWait(-3);
		assertEquals(1, AMAMIDlet.imageIndex);
		// The sprite must show the very bitmap object held at index 1 in the image list, compared
		// by identity.
		assertTrue(browser.imageSprite.bitmap == AMAMIDlet.images.elementAt(1));
		// With two images, the first step back goes from 1 to 0 and the second wraps round to 1.
		// The third step returns to 0.
		Phone.pressAndWait(-4);
		Phone.pressAndWait(-4);
		assertEquals(1, AMAMIDlet.imageIndex);
		Phone.pressAndWait(-4);
		assertEquals(0, AMAMIDlet.imageIndex);
		Phone.pressAndWait(-7);
		Phone.awaitState(MainMenuState.stateId8);
	}
}
