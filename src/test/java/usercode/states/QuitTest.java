package usercode.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.garsazo.PhoneRunner;
import com.garsazo.engine.Engine;
import com.garsazo.engine.Phone;

import usercode.DeviceConfig;

/** Save and quit, the main menu's last row. */
@RunWith(PhoneRunner.class)
@PhoneRunner.Midlet("com.garsazo.engine.AMAMIDlet")
public class QuitTest
{
	/** Whether a thread still runs the game loop. */
	static boolean loopRunning()
	{
		// Scans every thread's stack for a frame in Engine.run.
		for (Iterator i = Thread.getAllStackTraces().values().iterator(); i.hasNext();)
		{
			StackTraceElement[] stack = (StackTraceElement[]) i.next();
			for (int j = 0; j < stack.length; j++)
				if (stack[j].getClassName().equals(Engine.class.getName()) && stack[j].getMethodName().equals("run")) return true;
		}
		return false;
	}

	@Test
	public void saveAndQuitWritesTheSettingsAndEndsTheMidlet() throws Exception
	{
		// The installed host records whether the MIDlet was destroyed.
		Object host = Phone.installHost();
		MenuJobsTest.choose(0);
		DeviceConfig.profileIndex = 2;
		// Back from the play menu returns to the top menu, whose 6 rows end with save and quit at
		// row 5.
		Phone.pressAndWait(-7);
		for (int i = 0; i < 5; i++) Phone.pressAndWait(-2);
		// the game loop ends with the MIDlet, so only the phone is asked
		Phone.press(-5);
		// Polls for up to 100 × 50 ms = 5 s.
		for (int i = 0; i < 100 && Phone.field(host, "destroyed") == Boolean.FALSE; i++) Thread.sleep(50);
		assertEquals(Boolean.TRUE, Phone.field(host, "destroyed"));
		// the game loop stopped itself, and its thread ends
		assertTrue(Engine.stopped);
		for (int i = 0; i < 100 && loopRunning(); i++) Thread.sleep(50);
		assertFalse(loopRunning());
		RecordStore store = RecordStore.openRecordStore("IQBLE", false);
		// The first byte of record 1 holds the profile index set above.
		assertEquals(2, store.getRecord(1)[0]);
		store.closeRecordStore();
	}
}
