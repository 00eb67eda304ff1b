package com.garsazo.sapi;

import com.garsazo.engine.Rect;
import com.garsazo.lcdui.BitmapFont;
import com.garsazo.lcdui.GraphicsUtil;
import com.garsazo.utils.TextBuffer;

import javax.microedition.lcdui.Graphics;

/**
 * Engine-dependant TextBox class.
 *
 */
public final class TextBox extends ViewNode
{
	private int lineHeight = 3; // Height of a line
	private TextBuffer text; // Current text
	private int alignment; // Alignment
	public BitmapFont font; // Current Font used to draw the text

	private int scrollOffset;
	private int lineStarts[];

	// Visible lines according to the bounds rectangle.
	protected int visibleLines;

	// Default color to be used behind the text box
	private int highlight = -1;

	// Visible area. This space may differ from its bounds.
	private Rect textBounds;

	// Constructor
	public TextBox (Rect bounds, TextBuffer text, BitmapFont font, int alignment)
	{
		super(bounds);

		this.font = font;
		// The font is required; a null font fails here.
		lineHeight = this.font.height;
		this.alignment = alignment;

		// Set the text's bounds.
		textBounds = new Rect(this.bounds);
		textBounds.x = 0;
		// Rounded down to whole lines and centred vertically; with a 50 pixel box and 12 pixel
		// lines the text area is 48 high with y = 1.
		textBounds.height = (bounds.height / lineHeight) * lineHeight;
		textBounds.y = (bounds.height - textBounds.height) >> 1;

		setText(text);
	}

	// Sets the bounds of this box
	public final void setBounds(Rect bounds)
	{
		this.bounds = bounds;

		// Set the text's bounds
		textBounds.x = 0;
		textBounds.width = bounds.width;
		textBounds.height = (bounds.height / lineHeight) * lineHeight;
		textBounds.y = (bounds.height - textBounds.height) >> 1;
		// The text is wrapped again for the new width.
		setText(text);
	}

	public final void setFont(BitmapFont font)
	{
		this.font = font;
		lineHeight = font.height;
		setBounds(bounds);
	}

	// Sets the text for this text box and wraps it into lines.
	public final void setText(TextBuffer text)
	{
		// The box keeps its own copy, so later edits to the caller's buffer have no effect.
		this.text = new TextBuffer(text);
		scrollOffset = 0;
		wrapLines();

		int visibleLinesTemp;

		// Limit the visible lines to the ones that fit in the textBounds area
		if ((visibleLinesTemp = (textBounds.height / font.height)) < getMaxLine())
		{
			visibleLines = visibleLinesTemp;
		}
		else // If all lines fit, all of them are visible
		{
			visibleLines = getMaxLine();
		}

		repaint();
	}

	public final TextBuffer getText()
	{
		return new TextBuffer(text);
	}

	public final int getMaxLine()
	{
		// Since we have an element extra that marks the end of the text, the "real" number of lines is actually one less
		// than the array's size.
		return lineStarts.length - 1;
	}

	public final int getMaxScroll()
	{
		// Example: 10 lines of 12 pixels in a 48 pixel area scroll up to 72 pixels.
		int maxScroll = getMaxLine() * font.height - textBounds.height;

		return (maxScroll < 0) ? 0 : maxScroll;
	}

	// Sets the scroll offset. Returns true if the offset had to be clamped to a limit.
	public final boolean setScrollOffset(int newOffset)
	{
		if (getMaxScroll() == 0)
		{
			return false;
		}

		boolean isMax = false;

		if (newOffset >= getMaxScroll())
		{
			newOffset = getMaxScroll();
			isMax = true;
		}
		if (newOffset <= 0)
		{
			newOffset = 0;
			isMax = true;
		}

		// Stored negated because it is added directly as the drawing y.
		scrollOffset = -newOffset;

		return isMax;
	}

	public final int getScrollOffset()
	{
		return -scrollOffset;
	}

	public final boolean scrollDown()
	{
		return setScrollOffset(getScrollOffset() + lineHeight);
	}

	public final boolean scrollUp()
	{
		return setScrollOffset(getScrollOffset() - lineHeight);
	}

	// Draws the text according to the given data. The background is only filled if highlight is not -1.
	public void drawContent()
	{
		if (highlight != -1)
		{
			GraphicsUtil.setColor(highlight);
			GraphicsUtil.fillRect(0, 0, bounds.width, bounds.height);
		}
		if (this.text == null)
		{
			return;
		}

		// Clip the text within its bounds
		GraphicsUtil.setClip(textBounds);

		// Current position of the text
		int x = 0;

		int y = 0;

		short lineHeight = font.height;

		// The maximum drawing area can vary depending on the scroll or the alignment
		if (getMaxScroll() > 0)
		{
			// If the text won't fit the space, the scrolling position is used
			y = scrollOffset;
		}
		else if ((alignment & 0x20) != 0)
		{
			y = textBounds.height - (lineHeight * visibleLines);
		}
		else if ((alignment & 0x10) != 0)
		{
			y = (textBounds.height - (lineHeight * visibleLines)) >> 1;
		}

		// Lines scrolled fully above the top are skipped; one extra line is drawn for a partly
		// visible last line.
		int start = (y >= 0 ? 0
							: (-y / lineHeight));
		int finish = start + visibleLines;

		if (finish < getMaxLine())
		{
			finish++;
		}

		int stringAnchor = Graphics.TOP;

		// Loop over start to finish - 1; the pre-increment starts at start.
		for (int i = start - 1; ++i < finish;)
		{
			int s = lineStarts[i];
			int e = lineStarts[i + 1];

			// Trim white spaces in line
			while ((s < e) && (text.byteAt(s) == ' '))
			{
				s++;
			}
			while ((e > s) && (text.byteAt(e - 1) == ' '))
			{
				e--;
			}

			if ((alignment & 2) != 0)
			{
				x = (textBounds.width >> 1);
				// The anchor is never reset, so the flags keep their value across lines.
				stringAnchor |= Graphics.HCENTER;
			}
			else if ((alignment & 4) != 0)
			{
				x = textBounds.width;
				stringAnchor |= Graphics.RIGHT;
			}

			GraphicsUtil.drawString(text, font, s, e - s, x, y + (lineHeight * i) + textBounds.y, stringAnchor);
		}
	}

	// Wraps the lines according to the bounds rectangle
	private final void wrapLines()
	{
		// tempsLEN is a temporary buffer that stores the indices of the line starts
		final int len = text.length();
		int prevSpace = 0;

		// width of the current string
		int strLength = 0;

		// Width of the character removed when cutting a word
		int strW = 0;

		// Temporary buffer for the line start indices
		int[] tempsLEN = new int[len + 2];

		// Index for tempsLEN
		int tempLength = 0;

		tempsLEN[tempLength++] = 0;

		// Wrap lines
		for (int c = 0; c < len; c++)
		{
			byte ch = text.byteAt(c);

			// Check if the char is a line break
			if (ch == 10)
			{
				// Reset line counters
				strLength = 0;

				prevSpace = c;

				// Add new line index
				tempsLEN[tempLength++] = c;
			}
			else
			{
				if (ch == ' ')
				{
					prevSpace = c;
				}

				strLength += font.charWidth(ch);

				// Check if the current line's width is bigger than the box's bounds
				if (strLength > textBounds.width)
				{
					// Check for words in line and break line
					// into chunks of textBounds.width blocks
					if ((prevSpace == -1) || (prevSpace == tempsLEN[tempLength - 1]))
					{
						// In case there are no white spaces, the word is cut
						strW = 0;
						while (strLength > textBounds.width)
						{
							// Steps back over the characters that overflow the width.
							strW = font.charWidth(text.byteAt(c--));
							strLength -= strW;
						}
						c += 1;

						prevSpace = c;
					}
					else
					{
						// The scan resumes after the last space, which then starts the new line.
						c = prevSpace;
					}

					strLength = 0;

					// Add new line index
					tempsLEN[tempLength++] = c;
				}
			}
		}

		// Add last line index
		tempsLEN[tempLength++] = len;

		lineStarts = new int[tempLength];

		System.arraycopy(tempsLEN, 0, lineStarts, 0, tempLength);
	}

	// ToString data
	public final String toString()
	{
		return "adr: " + this.hashCode() + "; type: " + this.getClass() + "; alignment: " + alignment + "; bounds: " + bounds;
	}
}
