/*
 * Starts the MIDlet through the phone runner and checks the main menu. On start the menu has valid
 * resources, two apps, and mode 1 with six rows. Select switches the same state to mode 2 with
 * seven rows, and back returns it to mode 1.
 */
package usercode.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.garsazo.PhoneRunner;
import com.garsazo.engine.AMAMIDlet;
import com.garsazo.engine.Phone;
import com.garsazo.states.StateManager;

/** The MIDlet started by the phone, from its start to the main menu and its play sub-menu. */
@RunWith(PhoneRunner.class)
@PhoneRunner.Midlet("com.garsazo.engine.AMAMIDlet")
public class StartTest
{
	static MainMenuState menu()
	{
		return (MainMenuState) StateManager.currentState();
	}

	@Test
	public void theGameReachesTheMainMenuAndSelectOpensThePlayMenuAndBackReturns() throws Exception
	{
		Phone.awaitState(MainMenuState.stateId8);
		assertTrue(AMAMIDlet.resourcesValid);
		assertEquals(2, AMAMIDlet.appCount);
		assertEquals(1, MainMenuState.mode);
		assertEquals(6, menu().menu.childCount);

		Phone.pressAndWait(-5);
		Phone.awaitState(MainMenuState.stateId8);
		assertEquals(2, MainMenuState.mode);
		assertEquals(7, menu().menu.childCount);

		Phone.pressAndWait(-7);
		Phone.awaitState(MainMenuState.stateId8);
		assertEquals(1, MainMenuState.mode);
	}

	@Test
	public void upAndDownMoveTheSelectionWithWrapAround() throws Exception
	{
		Phone.awaitState(MainMenuState.stateId8);
		int rows = menu().menu.childCount;
		Phone.pressAndWait(-1);
		// Moving up from row 0 wraps to the last row, and moving down from there wraps back to 0.
		assertEquals(rows - 1, menu().menu.selectedIndex);
		Phone.pressAndWait(-2);
		assertEquals(0, menu().menu.selectedIndex);
	}
}
