package com.garsazo.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.garsazo.PhoneRunner;

/**
 * An app list in which one entry's image is missing, one has a text key with no value, and the
 * last has no image line.
 */
@RunWith(PhoneRunner.class)
@PhoneRunner.Midlet(value = "com.garsazo.engine.AMAMIDlet", resources = "target/test-classes/missingimage")
public class AppListTest
{
	@Test
	public void anEntryWhoseImageTextOrLineIsMissingIsDroppedFromAllThreeLists()
	{
		// The list still counts as valid even though it has faulty entries.
		assertTrue(AMAMIDlet.resourcesValid);
		// Only the two complete entries remain, and the texts, URLs and images stay aligned by
		// index.
		assertEquals(2, AMAMIDlet.appCount);
		assertEquals("[App one, App two]", AMAMIDlet.texts.toString());
		assertEquals("[http://localhost/app-one, http://localhost/app-two]", AMAMIDlet.urls.toString());
		assertEquals("[app1.png, app2.png]", AMAMIDlet.imagePaths.toString());
		assertEquals(2, AMAMIDlet.images.size());
	}
}
