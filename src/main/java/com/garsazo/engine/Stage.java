/*
 * Canvas singleton that buffers key input from the system callbacks and paints the view tree on
 * request. Key callbacks store code and type pairs in a small fixed buffer; dispatchKeys later
 * maps each code through the current state's key flags, pushes it into the press, repeat or
 * release EventQueue and tracks which directions are held. Drawing happens only inside
 * repaintAndWait, which clears paintFinished, forces a paint and waits for paint to set it again.
 * Size changes go to Engine.requestResize, and onResize pushes an event with the screen rectangle
 * before and after.
 */
package com.garsazo.engine;

import com.garsazo.lcdui.GraphicsUtil;
import com.garsazo.sapi.ViewNode;
import com.garsazo.states.StateManager;
import com.garsazo.utils.Log;
import com.garsazo.utils.Util;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Stage extends Canvas
{
	public static Stage instance;
	
	public Engine thread = null;
	public static ViewNode engine;
	/**
	 * Area to redraw; repaintAndWait does nothing while it has zero width or height and zeroes its
	 * size after each paint.
	 */
	public static final Rect clipRect = new Rect(0, 0, 0, 0);
	/**
	 * Set by press and cleared by release in dispatchKeys; repeats leave these flags alone.
	 */
	public static boolean upHeld = false;
	public static boolean downHeld = false;
	public static boolean leftHeld = false;
	public static boolean rightHeld = false;
	public static final EventQueue pressKeys = new EventQueue();
	public static final EventQueue repeatKeys = new EventQueue();
	public static final EventQueue releaseKeys = new EventQueue();
	public static final EventQueue miscKeys = new EventQueue();
	// pairs of key code and event type
	private static int[] keyEvents = new int[20];
	/**
	 * Number of stored pairs, at most 10 since keyEvents holds 20 ints.
	 */
	static int keyEventCount = 0;
	/**
	 * Starts true, so paints the system requests outside repaintAndWait return without drawing.
	 */
	public static boolean paintFinished = true;
	public static boolean splashPending = false;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;

	public static final Stage getInstance()
	{
		if(instance == null) instance = new Stage();
		return instance;
	}

	Stage()
	{
		// event types: 4 press, 5 repeat, 6 release, 3 resize
		pressKeys.eventType = 4;
		pressKeys.filterByTag = true;
		repeatKeys.eventType = 5;
		repeatKeys.filterByTag = true;
		releaseKeys.eventType = 6;
		releaseKeys.filterByTag = true;
		Util.viewX = 202;
		Util.viewY = 202;
		// Created before updateScreenSize runs, so that call centers it inside the screen
		// rectangle.
		Util.lastTouchPoint = new Rect(0, 0, Util.viewX, Util.viewY);
		updateScreenSize(getWidth(), getHeight());
		miscKeys.eventType = 3;
		engine = new ViewNode(Util.touchPoint);
	}

	protected static final void onResize(int width, int height)
	{
		// touchPoint is resized in place, so copies keep the old and new sizes apart in the event.
		miscKeys.event.sourceSlot = Util.touchPoint.copy();
		updateScreenSize(width, height);
		if(engine != null) engine.bounds.setSize(width, height);
		miscKeys.event.destSlot = Util.touchPoint.copy();
		miscKeys.pushEvent();
	}

	public final void sizeChanged(final int width, final int height) { Engine.requestResize(width, height); }

	private static final void updateScreenSize(int width, int height)
	{
		Util.screenWidth = width;
		Util.screenHeight = height;
		if(Util.touchPoint == null) Util.touchPoint = new Rect(0, 0, width, height);
		else Util.touchPoint.setSize(width, height);
		// Example: a 202 by 202 rectangle on a 240 by 320 screen moves to x 19, y 59.
		if(Util.lastTouchPoint != null) Util.lastTouchPoint.alignTo(Graphics.HCENTER | Graphics.VCENTER, Util.touchPoint);
	}

	protected final synchronized void hideNotify() { if(thread != null) thread.pause(); }

	protected final synchronized void showNotify() { if(thread != null) thread.resume(); }

	protected final void keyPressed(final int key)
	{
		// Keys that arrive while input is disabled are dropped, not buffered.
		if(!Util.inputEnabled) return;
		queueKey(key, 4);
	}

	protected final void keyRepeated(final int key)
	{
		if(!Util.inputEnabled) return;
		queueKey(key, 5);
	}

	protected final void keyReleased(final int key)
	{
		if(!Util.inputEnabled) return;
		queueKey(key, 6);
	}

	private static final synchronized void queueKey(final int keyCode, final int eventType)
	{
		// buffer full: drop the oldest event
		if(keyEventCount == 10)
		{
			// Example: with 10 pairs stored, every int moves two places left, the count falls to 9
			// and the new pair lands at indices 18 and 19.
			for(int k = 0; k < keyEvents.length - 2; k++)
				keyEvents[k] = keyEvents[k + 2];
			keyEventCount--;
		}
		int buf = keyEventCount << 1;
		keyEvents[buf++] = keyCode;
		keyEvents[buf] = eventType;
		keyEventCount++;
	}

	public static final synchronized void dispatchKeys()
	{
		// While input is disabled the buffer is emptied without dispatch, so stale keys do not
		// fire once input returns.
		if(!Util.inputEnabled || keyEventCount == 0)
		{
			keyEventCount = 0;
			return;
		}
		int ind = 0;
		EventQueue queue;
		int key;
		// without a current state every key group except the number pad remap is accepted
		int keyMask = (StateManager.currentIndex == -1) ? 27 : StateManager.currentState().exitKey;
		for(int j = 0; j < keyEventCount; j++, ind+=2)
		{
			queue = null;
			int keyCode = keyEvents[ind];
			int eventType = keyEvents[ind + 1];
			// Codes the current flags reject are skipped without touching the held flags.
			if((key = mapKey(keyCode, keyMask)) == -128) continue;
			if(eventType == 4) queue = pressKeys;
			else if(eventType == 5) queue = repeatKeys;
			else if(eventType == 6) queue = releaseKeys;
			else continue;
			if(eventType != 5)
			{
				boolean pressed = eventType == 4;
				switch(key)
				{
					case -1: upHeld = pressed; break;
					case -2: downHeld = pressed; break;
					case -3: leftHeld = pressed; break;
					case -4: rightHeld = pressed;
				}
			}
			queue.event.intValue = key;
			queue.pushEvent();
		}
		keyEventCount = 0;
	}

	// returns -128 for keys not accepted by the given flags
	private static final int mapKey(int code, int flags)
	{
		if((flags & 1) != 0)
		{
			switch(code)
			{
				case -4: return -4;
				case -3: return -3;
				case -2: return -2;
				case -1: return -1;
			}
		}
		if((flags & 2) != 0)
		{
			switch(code)
			{
				case -8: return -8;
				case -7: return -7;
				case -6: return -6;
				case -5: return -5;
			}
		}
		if((flags & 0x10) != 0)
		{
			switch(code)
			{
				case Canvas.KEY_POUND: return Canvas.KEY_POUND;
				case Canvas.KEY_STAR: return Canvas.KEY_STAR;
			}
		}
		// number keys remapped to navigation codes
		if((flags & 4) != 0)
		{
			switch(code)
			{
				case Canvas.KEY_NUM2: return -1;
				case Canvas.KEY_NUM4: return -3;
				case Canvas.KEY_NUM5: return -5;
				case Canvas.KEY_NUM6: return -4;
				case Canvas.KEY_NUM8: return -2;
			}
		}
		if((flags & 8) != 0) return code;
		return -128;
	}

	public static final void updateEngine()
	{
		if(engine != null) engine.repaint();
	}

	public static final void repaintAndWait()
	{
		// Blocks the caller until paint has run: serviceRepaints forces the pending paint, and the
		// loop yields until paint sets paintFinished.
		if(clipRect == null || (clipRect.width == 0 || clipRect.height == 0)) return;
		paintFinished = false;
		instance.repaint();
		instance.serviceRepaints();
		while(!paintFinished) Thread.yield();
		clipRect.setSize(0, 0);
	}

	protected final synchronized void paint(Graphics graphics)
	{
		if(paintFinished) return;
		GraphicsUtil.graphics = graphics;
		if(splashPending)
		{
			drawSplash(graphics);
			splashPending = false;
		}
		else
		{
			clipRect.applyClip(graphics);
			if(engine != null) engine.paintChildren();
			Log.drawMessage();
		}
		paintFinished = true;
	}

	public static final void drawSplash(Graphics g)
	{
		if(Util.origin != null)
		{
			clipX = Util.origin.x;
			clipY = Util.origin.y;
			clipWidth = Util.origin.width;
			clipHeight = Util.origin.height;
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.setColor(Util.frameCount);
		g.fillRect(clipX, clipY, clipWidth, clipHeight);
		// Without Util.screen the default font draws the text centered on both axes; otherwise
		// GraphicsUtil draws it centered horizontally at the top.
		if(Util.screen == null && Util.drawable != null)
		{
			g.setColor(0);
			g.drawString(Util.drawable.asString(), clipX + clipWidth / 2, clipY + (clipHeight - Font.getDefaultFont().getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
		}
		else if(Util.drawable != null) GraphicsUtil.drawString(Util.drawable, Util.screen, clipX + (clipWidth - Util.screen.stringWidth(Util.drawable)) / 2, clipY, Graphics.LEFT | Graphics.TOP);
	}
}
