package com.garsazo.media;

import com.garsazo.engine.CharTable;
import com.garsazo.engine.Engine;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 *  Sound player.
 */
public final class SoundPlayer
{
	public static boolean enabled = true;

	public static int state;

	private static int currentId = -1;
	private static SoundData pending;
	private static int pendingLoops;
	private static SoundData queued;
	private static int queuedLoops;
	private static javax.microedition.media.control.VolumeControl volume;
	private static Player[] cache;
	private static int[] cacheIds;
	private static boolean busy;
	private static Player player;

	//PAUSING & RESUMING
	public static int pauseCounter = 0;

	/**
	 * Indexed by SoundData.type; null entries have no supported format and make player creation
	 * fail.
	 */
	private static final String MIME_TYPES[] =
	{
		"audio/x-wav", "audio/midi", null, "audio/amr", null
	};

	/**
	 * Tells if the player is playing or not.
	 */
	public final static boolean isPlaying()
	{
		if ((player != null) && (player.getState() == javax.microedition.media.Player.STARTED))
		{
			return true;
		}

		return false;
	}

	/**
	 * Makes a request to play a sound.
	 *
	 * @param sound - a SoundData object.
	 * @param id - the sound id.
	 * @param type - the type.
	 * @param loopCount - the number of loops.
	 */
	public final static void requestSound(SoundData sound,
										  int id, int type, int loopCount)
	{
		if (!enabled)
		{
			return;
		}

		// Only request types 100 to 105 are accepted; anything else is dropped silently.
		if ((sound == null) || (id < 0) ||
				(type < 100) || (type > 105))
		{
			return;
		}

		boolean isPlaying = isPlaying();

		if (currentId == id)
		{
			// A replay of the sound already playing is ignored for types 101, 102 and 105.
			if (isPlaying &&
					((type == 101) || (type == 105) ||
					 (type == 102)))
			{
				return;
			}

			if (!isPlaying && Engine.paused)
			{
				stop();
			}
		}

		// Type 101 never interrupts whatever is currently playing.
		if ((101 == type) && isPlaying)
		{
			return;
		}

		// Type 102 waits behind a playing sound; update() promotes the queued sound once playback
		// stops.
		if (102 == type)
		{
			if (isPlaying)
			{
				queued = sound;
				queuedLoops = loopCount;

				return;
			}
			else
			{
				pending = sound;
				pendingLoops = loopCount;
				currentId = id;

				return;
			}
		}

		// Type 100 cuts off the current sound before the new one becomes pending.
		if (100 == type)
		{
			stop();
		}

		pending = sound;
		pendingLoops = loopCount;
		currentId = id;
		pauseCounter = 0;
	}

	/**
	 * Makes a request to play a vCode.
	 *
	 * @param vCode - the vCode.
	 * @param loopCount - the number of loops.
	 */
	public final static void stopSound(int vCode, int loopCount)
	{
		playSound(vCode, 105, loopCount);
	}

	/**
	 * Makes a request to play a vCode.
	 *
	 * @param vCode - the vCode.
	 * @param type - the type.
	 * @param loopCount - the number of loops.
	 */
	public final static void playSound(int vCode, int type, int loopCount)
	{
		if (vCode < 0)
		{
			return;
		}

		if (!enabled)
		{
			return;
		}

		SoundData sound = (SoundData) CharTable.getObject(vCode);
		requestSound(sound, vCode, type, loopCount);
	}

	/**
	 * Stops the sound.
	 */
	public final static synchronized void stop()
	{
		pauseCounter = 0;

		if (!busy)
		{
			pending = null;
		}

		// While startPlayback is setting up a player, stop() leaves it alone and keeps the pending
		// request.
		if (busy || (player == null))
		{
			return;
		}

		try
		{
			player.stop();
			state = Player.PREFETCHED;
			player.deallocate();
			player.close();
		}
		catch (Exception e)
		{
			// ignored
		}

		player = null;
		volume = null;
	}

	/**
	 * Updates the player.
	 */
	public static final void update()
	{
		if (pauseCounter > 0)
		{
			return;
		}

		if (player != null)
		{
			state = player.getState();
		}
		else
		{
			// A negative value no Player state uses, marking that there is no player.
			state = -10;
		}

		if ((state != javax.microedition.media.Player.STARTED) &&
				(queued != null) && (pending == null))
		{
			// The queued sound is replayed as type 100 under id 0, so it stops any leftover
			// player.
			requestSound(queued, 0, 100, queuedLoops);
			queued = null;
		}

		if (pending == null)
		{
			return;
		}

		try
		{
			startPlayback();
		}
		catch (Exception e)
		{
			System.out.println("Play Exception");
			busy = false;
		}

		// Cleared even after a failure, so a broken sound is not retried every update.
		pending = null;
	}

	/**
	 * Starts playing a vCode.
	 */
	private final synchronized static void startPlayback()
	throws Exception
	{
		if (!enabled)
		{
			return;
		}

		//busy keeps stop() from releasing the player while it is set up
		busy = true;

		ByteArrayInputStream stream = new ByteArrayInputStream(
			pending.data);

		//TYPE
		byte type = pending.type;

		// Cleared before the slow player setup so a new request made meanwhile is not lost when
		// update clears it again.
		pending = null;

		System.out.println("PLAY REQUEST");

		if (player != null)
		{
			player.close();
			player = null;
		}

		//get player from cache
		if (cache != null)
		{
			int i = 0;

			// The cache is assumed to hold exactly 10 slots, parallel to cacheIds.
			for (; i < 10; i++)
			{
				if ((cache[i] != null) && (cacheIds[i] == currentId))
				{
					break;
				}
			}

			if (i < 10)
			{
				player = cache[i];
			}
		}

		if (player == null)
		{
			player = Manager.createPlayer(stream, MIME_TYPES[type]);
			player.realize();
			player.prefetch();
		}

		//volume is set for amr, wav and midi sounds
		if ((type == 3) ||
				(type == 0) ||
				(type == 1))
		{
			volume = (VolumeControl) ((Controllable) player)
				.getControl("javax.microedition.media.control.VolumeControl");

			// getControl gives null where the player has no volume control, as MicroEmulator's
			// players have none; the player then keeps its own level.
			if (volume == null)
			{
			}
			else if (type == 0)
			{
				volume.setLevel(100);
			}
			else
			{
				volume.setLevel(100);
			}
		}

		// A loop count of 0 would be rejected by Player.setLoopCount, so it is skipped.
		if (pendingLoops != 0)
		{
			player.setLoopCount(pendingLoops);
		}

		//only plays if the engine is not busy
		if (!Engine.paused)
		{
			player.start();
		}

		busy = false;
	}
}
