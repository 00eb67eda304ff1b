/*
 * Tests the level map through key presses. openMap goes to the play menu (mode 2) and selects into
 * LevelMapState, and the helpers read that state's tiles or walk two levels of its view tree. The
 * tests check three things. Selecting a tile starts its game, and back returns to mode 2.
 * Finishing the maze's three stages leads through the progress and results screens to a map
 * showing the tile's percentage. Filling every score table to 100 lets the profile advance.
 */
package usercode.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.garsazo.PhoneRunner;
import com.garsazo.engine.Phone;
import com.garsazo.sapi.TextBox;
import com.garsazo.sapi.ViewNode;
import com.garsazo.states.StateManager;
import com.garsazo.utils.TextBuffer;

import usercode.DeviceConfig;
import usercode.LookupTables;

/** The level map, and the screens that end every game and lead back to it. */
@RunWith(PhoneRunner.class)
@PhoneRunner.Midlet("com.garsazo.engine.AMAMIDlet")
public class MapTest
{
	static void openMap() throws Exception
	{
		// Mode 2 is the same mode the back test later expects on returning.
		MenuJobsTest.toMenu((byte) 2);
		Phone.pressAndWait(-5);
		Phone.awaitState(LevelMapState.stateId17);
	}

	static String percentShown(int tile) throws Exception
	{
		// Reads the map state from StateManager.states rather than the current state, so the
		// tile's text can be read by index alone.
		Object[] tiles = (Object[]) Phone.field(StateManager.states[LevelMapState.stateId17], "tiles");
		return ((TextBuffer) Phone.field(tiles[tile], "percentText")).asString();
	}

	/** Whether a text box on the map, one level down, shows the profile's title. */
	static boolean titleShown()
	{
		ViewNode view = StateManager.states[LevelMapState.stateId17].view;
		// Searches only the children of the view's direct children, and compares the text content
		// with LevelMapState.titleText rather than the object.
		for (int i = 0; i < view.childCount; i++)
			for (int j = 0; j < view.children[i].childCount; j++)
				if (view.children[i].children[j] instanceof TextBox && ((TextBox) view.children[i].children[j]).getText().asString().equals(LevelMapState.titleText.asString()))
					return true;
		return false;
	}

	@Test
	public void selectingATileStartsItsGameAndBackReturnsToThePlayMenu() throws Exception
	{
		openMap();
		// the profile's title is shown while tiles are still to be done
		assertTrue(titleShown());
		// One move from the first tile lands on tile 1, which the mapSelection check confirms.
		Phone.pressAndWait(-4);
		Phone.pressAndWait(-5);
		Phone.awaitState(StageIntroState.stateId15);
		assertEquals(1, DeviceConfig.mapSelection);
		// Starting the tile's game must have created LevelState in the states array.
		assertNotNull(StateManager.states[LevelState.stateId7]);

		openMap();
		Phone.pressAndWait(-7);
		Phone.awaitState(MainMenuState.stateId8);
		assertEquals(2, MainMenuState.mode);
	}

	@Test
	public void aGamesEndLeadsThroughProgressAndResultsBackToTheMapShowingItsPercentage() throws Exception
	{
		openMap();
		assertEquals("0%", percentShown(0));
		MazeTest.openMaze();
		// Each slide finishes a stage. The first two lead to the stage intro and back into the
		// maze; the third goes on to the progress screen.
		for (int stage = 0; stage < 3; stage++)
		{
			MazeTest.slide(-4);
			if (stage < 2)
			{
				Phone.awaitState(StageIntroState.stateId15);
				Phone.pressAndWait(-5);
				Phone.awaitState(TimedLevelState.stateId19);
			}
		}
		Phone.awaitState(ProgressState.stateId5);
		Phone.pressAndWait(-7);
		Phone.awaitState(ResultsState.stateId9);
		assertEquals(3, ResultsState.mode);
		Phone.pressAndWait(-5);
		Phone.awaitState(LevelMapState.stateId17);
		// The expected figure is tile 0's maze level plus its bonus. It must be above 0 and appear
		// in percentText followed by a % sign.
		int percent = LookupTables.computeMazeLevel(0) + LookupTables.computeMazeBonus(0);
		assertTrue(percent > 0);
		assertEquals(percent + "%", percentShown(0));
		assertTrue(DeviceConfig.isFlagSet((byte) 0));
	}

	@Test
	public void theProfileAdvancesWhenEveryCategoryReachesTheBar() throws Exception
	{
		openMap();
		// Slots 0 to 5 of profile 0 are set to 100 in four tables, and slot 0 in the other two, so
		// canAdvance already holds before the key is pressed.
		DeviceConfig.profileIndex = 0;
		int[][][] tables = { DeviceConfig.mazeScores, DeviceConfig.slidingScores, DeviceConfig.arithmeticScores, DeviceConfig.iconPickScores };
		for (int t = 0; t < tables.length; t++) for (int i = 0; i < 6; i++) tables[t][0][i] = 100;
		DeviceConfig.orderingScores[0][0] = 100;
		DeviceConfig.boardScores[0][0] = 100;
		assertTrue(LevelMapState.canAdvance());
		Phone.pressAndWait(-5);
		Phone.awaitState(LevelMapState.stateId17);
		// Confirming on the map moves the profile from 0 to 1.
		assertEquals(1, DeviceConfig.profileIndex);
	}
}
