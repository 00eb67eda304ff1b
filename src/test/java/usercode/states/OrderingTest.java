package usercode.states;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.garsazo.PhoneRunner;
import com.garsazo.engine.Phone;

import usercode.DeviceConfig;
import usercode.LookupTables;

/** Ordering, tile 4 of the map, played with the keys. */
@RunWith(PhoneRunner.class)
@PhoneRunner.Midlet("com.garsazo.engine.AMAMIDlet")
public class OrderingTest
{
	static void open() throws Exception
	{
		// Row 5 of the play menu, with intro byte 2 marked as shown.
		MenuJobsTest.play(5, 2);
		Phone.awaitState(LevelStartState.stateId14);
	}

	@Test
	public void cyclingTheOptionsAndConfirmingCountsTheRightSlots() throws Exception
	{
		open();
		// the right options of profile 0 are 3, 0, 1, 2; every slot starts at 0
		Phone.pressAndWait(-3);
		Phone.pressAndWait(-2);
		Phone.pressAndWait(-2);
		Phone.pressAndWait(-4);
		assertEquals("[3, 0, 1, 0]", java.util.Arrays.toString(DeviceConfig.orderingChoices));
		// select shows the help, whose keys the slots do not get, and hides it
		Phone.pressAndWait(-5);
		Phone.pressAndWait(-4);
		Phone.pressAndWait(-5);
		assertEquals(1, DeviceConfig.orderingChoices[2]);

		// -6 confirms. Slots 0 to 2 hold 3, 0, 1, which are right, and slot 3 holds 0 instead of
		// 2, so 3 of 4 slots are right.
		Phone.pressAndWait(-6);
		assertEquals(LookupTables.orderingPoints[0] * 3 / 4, DeviceConfig.orderingScores[0][0]);
		assertEquals(24, DeviceConfig.orderingScores[0][1]);
		Phone.awaitState(ProgressState.stateId5);
		assertEquals(true, DeviceConfig.isFlagSet((byte) 4));
	}

	@Test
	public void whenTheTimeRunsOutTheSlotsAreCountedAsIfConfirmed() throws Exception
	{
		open();
		Phone.pressAndWait(-3);
		Phone.onLoop(new Runnable()
		{
			public void run()
			{
				// Clears bit 4 so the last assert shows that the timeout sets it again.
				DeviceConfig.finishedGames[0] &= ~(1 << 4);
				DeviceConfig.orderingSecondsLeft = 0;
			}
		});
		Thread.sleep(1200);
		Phone.awaitState(ProgressState.stateId5);
		// Only slot 0 was changed to 3. Slot 1 is right at its start value 0, so 2 of 4 slots are
		// right.
		assertEquals(LookupTables.orderingPoints[0] * 2 / 4, DeviceConfig.orderingScores[0][0]);
		assertEquals(0, DeviceConfig.orderingScores[0][1]);
		// the game counts as finished, as a confirm makes it
		assertEquals(true, DeviceConfig.isFlagSet((byte) 4));
	}
}
