/*
 * Holds a sound's encoded bytes and the type code the player uses to pick their MIME type.
 */
package com.garsazo.media;

/**
 * Sound container.
 *
 */
public final class SoundData
{
	protected byte[] data;
	/**
	 * Used by SoundPlayer as an index into MIME_TYPES, so it must be 0 to 4.
	 */
	protected byte type;

	public SoundData(byte[] data, byte type)
	{
		this.data = data;
		this.type = type;
	}
}
