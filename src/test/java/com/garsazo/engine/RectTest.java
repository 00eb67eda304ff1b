/*
 * Unit checks of Rect's in-place clipping, union and alignment, with results read from toString as
 * [x,y,width,height].
 */
package com.garsazo.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class RectTest
{
	@Test
	public void intersectClipsInPlaceAndTellsWhetherAreaRemains()
	{
		Rect r = new Rect(0, 0, 10, 10);
		assertTrue(r.intersect(new Rect(5, 5, 10, 10)));
		// On each axis, the overlap of 0..10 and 5..15 is 5..10, giving x 5 and width 5.
		assertEquals("[5,5,5,5]", r.toString());

		Rect apart = new Rect(0, 0, 10, 10);
		assertFalse(apart.intersect(new Rect(20, 0, 5, 5)));
		assertEquals(0, apart.width);

		Rect kept = new Rect(1, 2, 3, 4);
		assertFalse(kept.intersect(null));
		assertEquals("[1,2,3,4]", kept.toString());
	}

	@Test
	public void unionGrowsToCoverBoth()
	{
		Rect r = new Rect(10, 10, 5, 5);
		r.union(new Rect(0, 20, 4, 10));
		// x runs from 0 to the larger right edge 15, and y from 10 to the larger bottom 30.
		assertEquals("[0,10,15,20]", r.toString());
	}

	@Test
	public void alignWithinCentresAnchorsAndStretches()
	{
		Rect r = new Rect(0, 0, 20, 10);
		r.alignWithin(Graphics.HCENTER | Graphics.BOTTOM, 0, 0, 100, 50);
		// (100 - 20) / 2 = 40 across, and 50 - 10 = 40 down.
		assertEquals("[40,40,20,10]", r.toString());

		r.alignWithin(Graphics.RIGHT | Graphics.VCENTER, 10, 0, 100, 50);
		assertEquals("[90,20,20,10]", r.toString());

		// LEFT and RIGHT together stretch the width to the right edge.
		r.alignWithin(Graphics.LEFT | Graphics.RIGHT, 5, 0, 100, 50);
		// No vertical anchor is given, so y keeps the 20 from the previous alignment.
		assertEquals("[5,20,100,10]", r.toString());
	}
}
