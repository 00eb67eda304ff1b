package com.garsazo.sapi;

import com.garsazo.engine.CharTable;
import com.garsazo.engine.Event;
import com.garsazo.engine.Rect;
import com.garsazo.lcdui.BitmapFont;
import com.garsazo.lcdui.GraphicsUtil;
import com.garsazo.utils.TextBuffer;
import com.garsazo.utils.Util;

import javax.microedition.lcdui.Graphics;

/**
 *  View that draws a status bar with a left and a right text.
 */
public class StatusBar extends ViewNode
{
	public TextBuffer leftText;
	public TextBuffer rightText;

	protected BitmapFont font;
	/**
	 * Color and font id are static, so a change affects every status bar created afterwards.
	 */
	protected static int textColor = 0x00000000;
	protected static int fontId = -1;

	// Horizontal padding of the texts.
	protected int padding;

	// Default constructor. Sets member's values.
	public StatusBar()
	{
		super(new Rect(0, 0, Util.screenWidth, 0));
		// Fixed at 18 pixels and placed on the bottom edge of the screen.
		bounds.height = 18; // Fixed height.
		bounds.y = Util.screenHeight - bounds.height;

		if (fontId >= 0)
		{
			font = (BitmapFont) CharTable.getObject(fontId);
		}
	}

	// Sets the text's id.
	public void setTextIds(int leftTextId, int rightTextId)
	{
		leftText = (leftTextId < 0 ? null
								   : CharTable.getStorage(leftTextId));
		rightText = (rightTextId < 0 ? null
									 : CharTable.getStorage(rightTextId));

		repaint();
	}

	// Sets the font's id for the text.
	public final void setFontId(int id)
	{
		fontId = id;
		font = null;

		if (id >= 0)
		{
			font = (BitmapFont) CharTable.getObject(id);
		}
	}

	// Sets the text's color.
	public final void setTextColor(int color)
	{
		textColor = color;
	}

	// Listens to the view's events.
	public void onEvent(Event event)
	{}

	// Draws the status bar, and the available text.
	public void drawContent()
	{
		// The text color also fills the background.
		GraphicsUtil.setColor(textColor);
		GraphicsUtil.fillRect(0, 0, bounds.width, bounds.height);

		// Without a font the bar shows only its background.
		if (font == null)
		{
			return;
		}

		if (leftText != null)
		{
			GraphicsUtil.drawString(leftText, font, padding, bounds.height >> 1,
				Graphics.LEFT | Graphics.VCENTER);
		}

		if (rightText != null)
		{
			GraphicsUtil.drawString(rightText, font, bounds.width - padding,
				bounds.height >> 1, Graphics.RIGHT | Graphics.VCENTER);
		}
	}

	// Removes the object's references.
	public void detach()
	{
		// References are dropped only after detaching, so the removal repaint runs first.
		super.detach();
		font = null;
		leftText = null;
		rightText = null;
	}
}
