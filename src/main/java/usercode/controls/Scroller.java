/*
 * Holds three sprite-sized icons and sizes itself for a given width: the constructor builds each
 * icon from a stored sprite, and layoutBars picks a stacked or two-row layout.
 */
package usercode.controls;

import com.garsazo.engine.Rect;
import com.garsazo.engine.CharTable;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.Icon;
import com.garsazo.sapi.ViewNode;

final class Scroller extends ViewNode
{
	public Icon scoreBar;
	public Icon timeBar;
	public Icon bonusBar;
	
	public Scroller(Rect rect)
	{
		super(rect);
		Sprite spr = (Sprite)CharTable.getObject(1056);
		scoreBar = new Icon(new Rect(0, 0, spr.width, spr.height), spr);
		addChild(scoreBar);
		scoreBar.setFlag(20, true);
		
		spr = (Sprite)CharTable.getObject(1055);
		timeBar = new Icon(new Rect(0, 0, spr.width, spr.height), spr);
		addChild(timeBar);
		
		spr = (Sprite)CharTable.getObject(1057);
		bonusBar = new Icon(new Rect(0, 0, spr.width, spr.height), spr);
		addChild(bonusBar);
	}
	
	public final void layoutBars(int widths)
	{
		bounds.width = widths;
		// Stacks when the score and time bars can't share one row; for example, widths 60 and 50
		// against 100 give 110 > 100, so the time bar moves below the score bar and the height
		// sums all three bars.
		if (scoreBar.bounds.width + timeBar.bounds.width > bounds.width)
		{
			bounds.height = scoreBar.bounds.height + timeBar.bounds.height + bonusBar.bounds.height;
			timeBar.bounds.setPosition(0, scoreBar.bounds.bottom());
			bonusBar.setFlag(40, true);
		}
		else 
		{
			bounds.height = scoreBar.bounds.height + bonusBar.bounds.height;
			timeBar.setFlag(24, false);
            bonusBar.setFlag(40, true);
		}
	}
}
