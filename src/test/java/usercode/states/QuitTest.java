package usercode.states;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.garsazo.PhoneRunner;
import com.garsazo.engine.Phone;

import usercode.DeviceConfig;

/** Save and quit, the main menu's last row. */
@RunWith(PhoneRunner.class)
@PhoneRunner.Midlet("com.garsazo.engine.AMAMIDlet")
public class QuitTest
{
	@Test
	public void saveAndQuitWritesTheSettingsAndEndsTheMidlet() throws Exception
	{
		Object host = Phone.installHost();
		MenuJobsTest.choose(0);
		DeviceConfig.profileIndex = 2;
		Phone.pressAndWait(-7);
		for (int i = 0; i < 5; i++) Phone.pressAndWait(-2);
		// the game loop ends with the MIDlet, so only the phone is asked
		Phone.press(-5);
		for (int i = 0; i < 100 && Phone.field(host, "destroyed") == Boolean.FALSE; i++) Thread.sleep(50);
		assertEquals(Boolean.TRUE, Phone.field(host, "destroyed"));
		RecordStore store = RecordStore.openRecordStore("IQBLE", false);
		assertEquals(2, store.getRecord(1)[0]);
		store.closeRecordStore();
	}
}
