package usercode.states;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.garsazo.PhoneRunner;
import com.garsazo.states.StateManager;

@RunWith(PhoneRunner.class)
@PhoneRunner.Midlet("com.garsazo.engine.AMAMIDlet")
public class StartTest
{
	@Test
	public void reachesTheMainMenu() throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (StateManager.currentIndex != MainMenuState.stateId8 && System.currentTimeMillis() < end) Thread.sleep(50);
		assertEquals(MainMenuState.stateId8, StateManager.currentIndex);
	}
}
