package com.garsazo.sapi;

import com.garsazo.engine.Rect;
import com.garsazo.lcdui.AnimationData;
import com.garsazo.lcdui.BitmapFont;
import com.garsazo.lcdui.Sprite;
import com.garsazo.utils.TextBuffer;
import com.garsazo.utils.Util;

/**
 * Wraps one entry in an AnimationData command table; index points at the entry, offset 1 is x, 2
 * is y, and higher offsets depend on type.
 */
public final class AnimationControl
{
	public int type;
	private AnimationData table;
	private int index;

	// A step for animating reversed frames.
	private static final int frameStep = Util.screenWidth << 1;

	public AnimationControl(int type, AnimationData table, int itemIndex)
	{
		this.type = type;
		this.table = table;
		index = itemIndex;
	}

	//X & Y
	public final int getX()
	{
		return table.commands[index + 1];
	}

	public final void setX(int xValue)
	{
		// The command table stores shorts, so values outside the short range wrap.
		table.commands[index + 1] = (short) xValue;
	}

	public final int getY()
	{
		return table.commands[index + 2];
	}

	public final void setY(int yValue)
	{
		table.commands[index + 2] = (short) yValue;
	}

	/**
	 * Builds a rectangle for the animation.
	 * @return
	 * 		A rectangle containing information.
	 */
	public final Rect getBounds()
	{
		return new Rect(getX(), getY(), getWidth(), getHeight());
	}

	/**
	 * Indicates whether or not the animation is positioned near the
	 * left border of the screen.
	 * @return
	 * 		True if the X value is less than the step, false otherwise.
	 */
	public final boolean isNearStart()
	{
		if ((table.commands[index + 1]) < frameStep)
		{
			return true;
		}

		return false;
	}

	/**
	 * Sets the reversed values to the frame.
	 * @param reversed
	 * 		True for a reversed frame, false for a regular one.
	 */
	public final void setReversed(boolean reversed)
	{
		// Reversing subtracts the shift only from values shifted past the screen, bringing them
		// back, and restoring adds it only to values on the screen, moving them off, so repeated
		// calls do not stack.
		if (reversed && (table.commands[index + 1]
						 > Util.screenWidth))
		{
			table.commands[index + 1] -= frameStep;
		}
		else if ((!reversed) && (table.commands[index + 1]
								 < Util.screenWidth))
		{
			table.commands[index + 1] += frameStep;
		}
	}

	//FRAMES
	public final Sprite getFrame()
	{
		// Only types 0, 1 and 7 hold a sprite; at offset 3 they store its resource index.
		if ((type != 1 &&
				(type != 7)) &&
				(type != 0))
		{
			throw new RuntimeException("Class cast exception: Animation control");
		}

		return (Sprite) table.resources[table.commands[index + 3]];
	}

	public final void setFrame(Sprite frame)
	{
		if ((type == 1) || (type == 7) ||
				(type == 0))
		{
			table.resources[table.commands[index + 3]] = frame;
		}
		else
		{
			throw new RuntimeException("Invalid property set/get for animation control of type:" + type);
		}
	}

	//TEXT
	public final void setText(TextBuffer buff)
	{
		if (type == 3)
		{
			table.resources[table.commands[index + 7]] = buff;
		}
		else
		{
			throw new RuntimeException("Invalid property set/get for animation control of type:" + type);
		}
	}

	public final void setFont(BitmapFont newFont)
	{
		if (type == 3)
		{
			table.resources[table.commands[index + 5]] = newFont;
		}
		else
		{
			throw new RuntimeException("Invalid property set/get for animation control of type:" + type);
		}
	}

	public final int getWidth()
	{
		// Types 2 and 3 store their size directly in the commands at offsets 3 and 4, unlike
		// sprite types.
		if ((type == 3) || (type == 2))
		{
			return table.commands[index + 3];
		}
		else
		{
			return getFrame().width;
		}
	}

	public final int getHeight()
	{
		if ((type == 3) || (type == 2))
		{
			return table.commands[index + 4];
		}
		else
		{
			return getFrame().height;
		}
	}
}
