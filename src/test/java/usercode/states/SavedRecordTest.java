/*
 * Runs the engine's entry states without a MIDlet, dispatching queued events by hand. A record
 * saved with profile 2 and a maze score of 17 must be back in DeviceConfig, and isLoaded must be
 * set, while the loading state is current. The next dispatch must then move on to the main menu.
 */
package usercode.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.garsazo.PhoneRunner;
import com.garsazo.engine.Engine;
import com.garsazo.engine.EventQueue;
import com.garsazo.states.StateManager;

import usercode.DeviceConfig;

/** The entry state, run frame by frame from the test with a saved record in the phone's store. */
@RunWith(PhoneRunner.class)
public class SavedRecordTest
{
	@Test
	public void theEntryStateLoadsTheSavedRecordAndGoesOnToTheMainMenu()
	{
		DeviceConfig.init();
		DeviceConfig.profileIndex = 2;
		DeviceConfig.mazeScores[2][1] = 17;
		DeviceConfig.save();
		DeviceConfig.init();

		Engine.getInstance();
		EventQueue.dispatchAll();
		assertEquals(LoadingState.stateId3, StateManager.currentIndex);
		assertEquals(2, DeviceConfig.profileIndex);
		assertEquals(17, DeviceConfig.mazeScores[2][1]);
		assertTrue(DeviceConfig.isLoaded);

		EventQueue.dispatchAll();
		assertEquals(MainMenuState.stateId8, StateManager.currentIndex);
	}
}
