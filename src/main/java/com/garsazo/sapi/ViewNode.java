package com.garsazo.sapi;

import com.garsazo.engine.Event;
import com.garsazo.engine.Listener;
import com.garsazo.engine.Rect;
import com.garsazo.engine.Stage;
import com.garsazo.lcdui.GraphicsUtil;
import com.garsazo.utils.Log;

/**
 * UI element
 *
 */
public class ViewNode implements Listener
{
	public Rect bounds = null;

	// Reusable clipping rectangle used while painting the children.
	public Rect clipBounds;

	// References to all children of this node
	public ViewNode[] children;

	public int childCount = 0;
	public ViewNode parent;
	public boolean visible;

	//ALIGNMENT
	public int flags;

	// Constructor
	public ViewNode(Rect fixBounds)
	{
		//set the area of this drawable
		if (fixBounds != null)
		{
			bounds = new Rect(fixBounds);
		}

		visible = true;
		childCount = 0;
		flags = 0;
	}

	// Called when an event occurs
	public void onEvent(Event event)
	{}

	//ALIGNMENT
	public final void setFlag(int flag, boolean add)
	{
		if (parent != null)
		{
			// Requires bounds to be set and the parent to have bounds; alignment is applied
			// immediately and the flag is kept for later resizes.
			bounds.alignWithin(flag, 0, 0, parent.bounds.width, parent.bounds.height);
		}
		if (add)
		{
			addFlags(flag);
		}
	}

	public final void addFlags(int flags)
	{
		this.flags |= flags;
	}

	// Re-aligns the children after this node changed from the given size.
	public final void alignChildren(int prevWidth, int prevHeight)
	{
		// Children keep positions relative to this node; a resize by delta moves centred children
		// by half the delta and right or bottom aligned children by the full delta.
		if ((children == null) || (childCount == 0))
		{
			return;
		}

		ViewNode node;
		boolean reAlign = false;
		int tempW = -1;
		int tempH = -1;

		for (int i = 0; i < childCount; i++)
		{
			if (((node = children[i]) == null) || (node.flags == 0))
			{
				continue;
			}

			//Horizontal
			if ((node.flags & 1) != 0)
			{
				//resolve the horizontal alignment
				node.bounds.x += ((bounds.width - prevWidth) >> 1);
			}
			else if ((node.flags & 8) != 0)
			{
				//resolve the horizontal alignment
				if ((node.flags & 4) != 0)
				{
					tempW = node.bounds.width;
					reAlign = true;

					// Stretch children grow with the parent instead of moving, so their own
					// children must be realigned too.
					node.bounds.width += bounds.width - prevWidth;
				}
				else
				{
					node.bounds.x += bounds.width - prevWidth;
				}
			}

			//Vertical
			if ((node.flags & 2) != 0)
			{
				//resolve the vertical alignment
				node.bounds.y += ((bounds.height - prevHeight) >> 1);
			}
			else if ((node.flags & 0x20) != 0)
			{
				//resolve the vertical alignment
				if ((node.flags & 0x10) != 0)
				{
					tempH = node.bounds.height;

					reAlign = true;
					node.bounds.height += bounds.height - prevHeight;
				}
				else
				{
					node.bounds.y += bounds.height - prevHeight;
				}
			}

			if (reAlign)
			{
				// The dimension that was not stretched is passed at its current size, so the
				// recursive call sees no change there.
				if (tempW < 0)
				{
					tempW = node.bounds.width;
				}
				else if (tempH < 0)
				{
					tempH = node.bounds.height;
				}

				node.alignChildren(tempW, tempH);
				tempW = tempH = -1;
				reAlign = false;
			}
		}
	}

	//VISIBLE
	public final void setVisible(boolean visible)
	{
		if (visible && (!this.visible))
		{
			this.visible = true;
			repaint();
		}
		else if ((!visible) && this.visible)
		{
			this.visible = false;
			repaint();
		}
	}

	public void drawContent()
	{}

	// Paints the children that overlap with the clip rectangle
	public final void paintChildren()
	{
		if (childCount == 0)
		{
			return;
		}

		if (clipBounds == null)
		{
			clipBounds = new Rect(0, 0, 0, 0);
		}

		// The incoming clip is saved so it can be restored after each child narrows it.
		clipBounds.readClip(GraphicsUtil.graphics);

		for (int i = 0; i < childCount; i++)
		{
			ViewNode child = children[i];

			if (!child.visible)
			{
				continue;
			}

			if (clipBounds.intersects(child.bounds))
			{
				// Set clip to child rectangle.
				GraphicsUtil.graphics.clipRect(child.bounds.x, child.bounds.y,
					child.bounds.width, child.bounds.height);
				// Children draw in their own coordinates; the translation is undone below after
				// drawing.
				GraphicsUtil.graphics.translate(child.bounds.x, child.bounds.y);

				child.drawContent();
				child.paintChildren();

				GraphicsUtil.graphics.translate(-child.bounds.x, -child.bounds.y);
			}

			// Restored on every iteration, including skipped children, so no child's clip leaks to
			// the next.
			clipBounds.applyClip(GraphicsUtil.graphics);
		}
	}

	public final void repaintRect(Rect rect)
	{
		repaintRegion(rect.copy());
	}

	// Requests a repaint of the whole area of this node.
	public final void repaint()
	{
		// Internally call repaintRegion with a rectangle bounding this node.
		repaintRegion(new Rect(0, 0, bounds.width, bounds.height));
	}

	// Recursively calls parent repaint until the root.
	private final void repaintRegion(Rect region)
	{
		// Nodes not attached to the root cannot reach the screen, so their repaint requests are
		// dropped.
		if ((parent == null) && (this != Stage.engine))
		{
			return;
		}

		// Move the region to the parent's coordinates and limit it to this node.
		region.translate(this.bounds.x, this.bounds.y);
		region.intersect(this.bounds);

		if (parent == null)
		{
			if ((Stage.clipRect.width > 0) && (Stage.clipRect.height > 0))
			{
				// An existing dirty area is merged with the new region; an empty one is simply
				// replaced.
				Stage.clipRect.union(region);
			}
			else
			{
				Stage.clipRect.copyFrom(region);
			}
		}
		else if (parent.visible)
		{
			// A hidden parent hides this node too, so the request stops here.
			parent.repaintRegion(region);
		}
	}

	// Removes this node from the parent's array of children and removes all the children from this node's array.
	public void detach()
	{
		removeAllChildren();

		if (parent != null)
		{
			parent.removeChild(this);
		}
	}

	public final void addChild(ViewNode child)
	{
		insertChild(child, childCount);
	}

	public final void removeAllChildren()
	{
		while (childCount > 0)
		{
			// detach removes the first child from this array, shrinking childCount until the loop
			// ends.
			children[0].detach();
		}
	}

	// Removes a child from the array.
	public final void removeChild(ViewNode child)
	{
		if (child.parent != this)
		{
			return;
		}

		if (child.visible)
		{
			child.repaint();
		}

		int skip = 0;

		// Compacts the array in place, shifting later entries down by the number of matches found.
		for (int i = 0; i < childCount; i++)
		{
			if (children[i] == child)
			{
				skip++;
				childCount--;
			}

			if (skip > 0 && i < childCount)
			{
				children[i] = children[i + skip];
				children[i + skip] = null;
			}
		}
		children[childCount] = null;

		child.parent = null;
	}

	// Adds a child to the array.
	public final void insertChild(ViewNode child, int index)
	{
		// A node has at most one parent, so it is removed from the old one first.
		if (child.parent != null)
		{
			child.parent.removeChild(child);
		}
		// Removing it from this node shortens the array, so an index past the new end becomes the end.
		if (index > childCount) index = childCount;

		if (children == null)
		{
			// The array starts at 10 slots and doubles whenever it fills.
			children = new ViewNode[10];
		}

		if (childCount == children.length)
		{
			// If we run out of space in our array, we just double it.
			ViewNode[] tempArray = new ViewNode[children.length << 1];
			System.arraycopy(children, 0, tempArray, 0, children.length);
			children = tempArray;
			Log.log("Warning: Max number of children reached. Increasing array to " + children.length);
		}

		// Entries from index onward shift up one slot to open the insertion point.
		for (int i = childCount - 1; i >= index; i--)
		{
			children[i + 1] = children[i];
		}

		child.parent = this;
		children[index] = child;
		childCount++;

		if (child.visible)
		{
			child.repaint();
		}
	}
}
