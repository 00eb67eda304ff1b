/*
 * Mutable integer rectangle used for clip regions, screen bounds and layout; most methods change
 * this instance in place rather than returning a new one. Edges are derived as x + width and y +
 * height, and alignment reads the Graphics anchor bits.
 */
package com.garsazo.engine;

import javax.microedition.lcdui.Graphics;

public final class Rect
{
	public int x;    public int y;   
	public int width; public int height;
	
	public Rect(int x, int y, int width, int height)
	{
		this.y = y;
		this.x = x;
		this.width = width;
		this.height = height;
	}
	
	public Rect(Rect source)
	{
		this.y = source.y;
		this.x = source.x;
		this.width = source.width;
		this.height = source.height;
	}
	
	public final Rect copy() { return new Rect(this); }
	
	public final void translate(int dx, int dy)
	{
		if(dx != 0) x += dx;
		if(dy != 0) y += dy;
	}
	
	public final void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Unlike setSize, adds without a check, so a negative delta can push a side below zero.
	 */
	public final void grow(int dx, int dy)
	{
		width  += dx;
		height += dy;
	}
	
	public final void setSize(int width, int height)
	{
		// A negative argument leaves that side unchanged: setSize(-1, 10) only sets height to 10.
		if(width >= 0) this.width = width;
		if(height >= 0) this.height  = height;
	}
	
	/**
	 * Pushes every edge outward: [10,10,20,20] expanded by 2 and 3 becomes [8,7,24,26]; returns
	 * this for chaining.
	 */
	public final Rect expand(int horizBy, int vertBy)
	{
		x -= horizBy;
		width += (horizBy << 1);
		y -= vertBy;
		height += (vertBy << 1);
		
		return this;		
	}
	
	public final int right() { return x + width; }
	
	/**
	 * A right edge left of x is ignored; one equal to x gives width 0.
	 */
	public final void setRight(int right)
	{
		if(right < x) return;
		width = right - x;
	}
	
	public final int bottom() { return y + height; }
	
	public final void setBottom(int bottom)
	{
		if(bottom < y) return;
		height = bottom - y;
	}
	
	/**
	 * Clips this rectangle to comp and reports whether any area remains. Example: [0,0,10,10]
	 * against [5,5,10,10] becomes [5,5,5,5] and returns true; against [20,20,5,5] both sides clamp
	 * to 0 and it returns false. A null comp changes nothing.
	 */
	public final boolean intersect(Rect comp)
	{
		if(comp == null) return false;
		if(this.y < comp.y)
		{
			this.height += (this.y - comp.y);
			this.y = comp.y;
		}
		
		if(this.x < comp.x)
		{
			this.width += (this.x - comp.x);
			this.x = comp.x;
		}
		
		if(this.y + this.height > comp.y + comp.height) this.height = comp.y + comp.height - this.y;
		if(this.x + this.width > comp.x + comp.width) this.width = comp.x + comp.width - this.x;
		
		if(this.height < 0) this.height = 0;
		if(this.width < 0) this.width = 0;
		
		return this.width * this.height != 0;
	}
	
	public final void copyFrom(Rect source)
	{
		this.x = source.x;
		this.y = source.y;
		this.width = source.width;
		this.height = source.height;
	}
	
	public final void set(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Read-only test with strict comparisons, so rectangles that only share an edge do not
	 * intersect.
	 */
	public final boolean intersects(Rect test)
	{ return  (this.y + this.height > test.y && this.y < test.y + test.height && 
			  (this.x + this.width > test.x && this.x < test.x + test.width)); }
	
	/**
	 * Grows this to the bounding box of both; top and left move first, so setBottom and setRight
	 * measure from the new corner.
	 */
	public final void union(Rect comp)
	{
		if(this.y > comp.y)
		{
			this.height += (this.y - comp.y);
			this.y = comp.y;
		}
		
		if(this.x > comp.x)
		{
			this.width += (this.x - comp.x);
			this.x = comp.x;
		}
		
		if(this.bottom() < comp.bottom()) this.setBottom(comp.bottom());
		if(this.right() < comp.right()) this.setRight(comp.right());
	}
	
	public final void readClip(Graphics g)
	{
		this.x = g.getClipX();
		this.width = g.getClipWidth();
		this.y = g.getClipY();
		this.height = g.getClipHeight();
	}
	
	public final void applyClip(Graphics g) { g.setClip(this.x, this.y, this.width, this.height); }

	public final void alignTo(int alignJ, Rect to) { alignWithin(alignJ, to.x, to.y, to.width, to.height); }
	
	/**
	 * HCENTER wins over LEFT and RIGHT; LEFT with RIGHT keeps x at leftX and stretches width to
	 * the box; RIGHT alone moves x so the right edges meet. Vertical bits work alike. Example:
	 * width 10 centered in a box at 0 of width 100 gets x = 45; odd gaps round down through the
	 * shift.
	 */
	public final void alignWithin(int alignJ, int leftX, int topY, int width, int height)
	{
		if((alignJ & Graphics.HCENTER) != 0) this.x = leftX + ((width - this.width) >> 1);
		else
		{
			if((alignJ & Graphics.LEFT) != 0) this.x = leftX;
			if((alignJ & Graphics.RIGHT) != 0)
			{
				if((alignJ & Graphics.LEFT) != 0) this.width = leftX + width - this.x;
				else this.x = leftX + width - this.width;
			}
		}
		if((alignJ & Graphics.VCENTER) != 0) this.y = topY + ((height - this.height) >> 1);
		else
		{
			if((alignJ & Graphics.TOP) != 0) this.y = topY;
			if((alignJ & Graphics.BOTTOM) != 0)
			{
				if((alignJ & Graphics.TOP) != 0) this.height = topY + height - this.y;
				else this.y = topY + height - this.height;
			}
		}
	}
	
	/**
	 * With justify the box is taken at 0 on that axis, so only the size of to matters.
	 */
	public final void centerHorizontally(Rect to, boolean justify)
	{ alignWithin(Graphics.HCENTER, (justify) ? 0 : to.x, to.y, to.width, to.height); }
	
	public final void centerVertically(Rect to, boolean justify)
	{	alignWithin(Graphics.VCENTER, to.x, (justify) ? 0 : to.y, to.width, to.height); }

	public final void center(Rect to, boolean justify)
	{ alignWithin(Graphics.HCENTER | Graphics.VCENTER, (justify) ? 0 : to.x, (justify) ? 0 : to.y, to.width, to.height); }
	
	public final void centerOn(Rect to) { alignWithin(Graphics.HCENTER | Graphics.VCENTER, to.x, to.y, to.width, to.height); }
	
	public final boolean sameAs(Rect comp) { return this.x == comp.x && this.y == comp.y && this.width == comp.width && this.height == comp.height; }
	
	public final String toString()
	{ return new StringBuffer().append("[").append(this.x).append(",").append(this.y).append(",").append(this.width).append(",").append(this.height).append("]").toString(); }
}
