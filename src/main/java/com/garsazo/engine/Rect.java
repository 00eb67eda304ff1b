package com.garsazo.engine;

import javax.microedition.lcdui.Graphics;

/**
 * Mutable rectangle with origin (left, top). Right and bottom are exclusive: right = left + width.
 */
public final class Rect
{
	public int top;    public int left;   
	public int width; public int height;
	
	public Rect(int x, int y, int width, int height)
	{
		this.top = y;
		this.left = x;
		this.width = width;
		this.height = height;
	}
	
	public Rect(Rect source)
	{
		this.top = source.top;
		this.left = source.left;
		this.width = source.width;
		this.height = source.height;
	}
	
	public final Rect copy() { return new Rect(this); }
	
	public final void move(int x, int y)
	{
		if(x != 0) left += x;
		if(y != 0) top += y;
	}
	
	public final void setPosition(int x, int y)
	{
		left = x;
		top = y;
	}
	
	public final void grow(int dx, int dy)
	{
		width  += dx;
		height += dy;
	}
	
	public final void setSize(int width, int height)
	{
		// Negative values are ignored per axis, so setSize(-1, 40) changes only the height.
		if(width >= 0) this.width = width;
		if(height >= 0) this.height  = height;
	}
	
	/**
	 * Grows by the amount on both sides and returns this for chaining. [10,10,20,20].expand(2,3)
	 * gives [8,7,24,26].
	 */
	public final Rect expand(int horizBy, int vertBy)
	{
		left -= horizBy;
		width += (horizBy << 1);
		top -= vertBy;
		height += (vertBy << 1);
		
		return this;		
	}
	
	public final int getRight() { return left + width; }
	
	public final void setRight(int right)
	{
		// A right edge left of left is ignored, so this call never makes width negative.
		if(right < left) return;
		width = right - left;
	}
	
	public final int getBottom() { return top + height; }
	
	public final void setBottom(int bottom)
	{
		if(bottom < top) return;
		height = bottom - top;
	}
	
	/**
	 * Clips this rectangle in place to comp and clamps negative sizes to 0. It returns true when
	 * some area remains. A null comp returns false and leaves this unchanged. [0,0,10,10] with
	 * [5,5,10,10] gives [5,5,5,5].
	 */
	public final boolean intersect(Rect comp)
	{
		if(comp == null) return false;
		if(this.top < comp.top)
		{
			this.height += (this.top - comp.top);
			this.top = comp.top;
		}
		
		if(this.left < comp.left)
		{
			this.width += (this.left - comp.left);
			this.left = comp.left;
		}
		
		if(this.top + this.height > comp.top + comp.height) this.height = comp.top + comp.height - this.top;
		if(this.left + this.width > comp.left + comp.width) this.width = comp.left + comp.width - this.left;
		
		if(this.height < 0) this.height = 0;
		if(this.width < 0) this.width = 0;
		
		return this.width * this.height != 0;
	}
	
	public final void assign(Rect source)
	{
		this.left = source.left;
		this.top = source.top;
		this.width = source.width;
		this.height = source.height;
	}
	
	public final void set(int x, int y, int width, int height)
	{
		this.left = x;
		this.top = y;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Comparisons are strict, so rectangles that only share an edge do not overlap. [0,0,10,10]
	 * and [10,0,5,5] give false.
	 */
	public final boolean overlaps(Rect test)
	{ return  (this.top + this.height > test.top && this.top < test.top + test.height && 
			  (this.left + this.width > test.left && this.left < test.left + test.width)); }
	
	/**
	 * Grows this in place to the smallest rectangle covering both.
	 */
	public final void union(Rect comp)
	{
		if(this.top > comp.top)
		{
			this.height += (this.top - comp.top);
			this.top = comp.top;
		}
		
		if(this.left > comp.left)
		{
			this.width += (this.left - comp.left);
			this.left = comp.left;
		}
		
		if(this.getBottom() < comp.getBottom()) this.setBottom(comp.getBottom());
		if(this.getRight() < comp.getRight()) this.setRight(comp.getRight());
	}
	
	public final void readClip(Graphics g)
	{
		this.left = g.getClipX();
		this.width = g.getClipWidth();
		this.top = g.getClipY();
		this.height = g.getClipHeight();
	}
	
	public final void applyClip(Graphics g) { g.setClip(this.left, this.top, this.width, this.height); }

	public final void alignTo(int alignJ, Rect to) { alignWithin(alignJ, to.left, to.top, to.width, to.height); }
	
	/**
	 * HCENTER overrides LEFT and RIGHT, and LEFT|RIGHT together stretch width to fill. Vertical
	 * flags work the same way. Centering width 20 in width 100 at leftX 0 gives left 40.
	 */
	public final void alignWithin(int alignJ, int leftX, int topY, int width, int height)
	{
		if((alignJ & Graphics.HCENTER) != 0) this.left = leftX + ((width - this.width) >> 1);
		else
		{
			if((alignJ & Graphics.LEFT) != 0) this.left = leftX;
			if((alignJ & Graphics.RIGHT) != 0)
			{
				if((alignJ & Graphics.LEFT) != 0) this.width = leftX + width - this.left;
				else this.left = leftX + width - this.width;
			}
		}
		if((alignJ & Graphics.VCENTER) != 0) this.top = topY + ((height - this.height) >> 1);
		else
		{
			if((alignJ & Graphics.TOP) != 0) this.top = topY;
			if((alignJ & Graphics.BOTTOM) != 0)
			{
				if((alignJ & Graphics.TOP) != 0) this.height = topY + height - this.top;
				else this.top = topY + height - this.height;
			}
		}
	}
	
	/**
	 * With justify, centering uses the target's size from origin 0 and ignores its position.
	 */
	public final void centerHorizontally(Rect to, boolean justify)
	{ alignWithin(Graphics.HCENTER, (justify) ? 0 : to.left, to.top, to.width, to.height); }
	
	public final void centerVertically(Rect to, boolean justify)
	{	alignWithin(Graphics.VCENTER, to.left, (justify) ? 0 : to.top, to.width, to.height); }

	public final void center(Rect to, boolean justify)
	{ alignWithin(Graphics.HCENTER | Graphics.VCENTER, (justify) ? 0 : to.left, (justify) ? 0 : to.top, to.width, to.height); }
	
	public final void centerOn(Rect to) { alignWithin(Graphics.HCENTER | Graphics.VCENTER, to.left, to.top, to.width, to.height); }
	
	public final boolean sameAs(Rect comp) { return this.left == comp.left && this.top == comp.top && this.width == comp.width && this.height == comp.height; }
	
	public final String toString()
	{ return new StringBuffer().append("[").append(this.left).append(",").append(this.top).append(",").append(this.width).append(",").append(this.height).append("]").toString(); }
}
