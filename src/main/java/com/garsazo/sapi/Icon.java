package com.garsazo.sapi;

import com.garsazo.engine.Rect;
import com.garsazo.lcdui.AlphaImage;
import com.garsazo.lcdui.GraphicsUtil;
import com.garsazo.lcdui.Sprite;

/**
 *  A View that draws an image or in its absence a rectangle.
 *
 */
public final class Icon extends ViewNode
{
	/**
	 * With no sprite or bitmap, this value is used as the fill color.
	 */
	public int imageIndex; // Color of the rectangle drawn when there is no image.
	public Sprite sprite;
	public AlphaImage bitmap;

	public Icon(Rect bounds, int imageIndex)
	{
		super(bounds);

		this.imageIndex = imageIndex;
	}

	public Icon(Rect bounds, Sprite sprite)
	{
		super(bounds);

		this.sprite = sprite;
	}

	public Icon(Rect bounds, AlphaImage bitmap)
	{
		super(bounds);

		this.bitmap = bitmap;
	}

	// Draws a sprite, image or rect according to the member's values.
	public final void drawContent()
	{
		// Sprite comes first, then bitmap, then the fill of the whole bounds.
		if (sprite != null)
		{
			GraphicsUtil.drawSprite(sprite, 0, 0);
		}
		else if (bitmap != null)
		{
			GraphicsUtil.drawImage(bitmap, 0, 0, 0);
		}
		else
		{
			GraphicsUtil.setColor(imageIndex);
			GraphicsUtil.fillRect(0, 0, bounds.width, bounds.height);
		}
	}
}
