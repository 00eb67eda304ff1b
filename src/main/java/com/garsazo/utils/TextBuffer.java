package com.garsazo.utils;

/**
 * A mutable byte string. Length, indexing, search and comparison all work on raw bytes, not chars.
 */
public final class TextBuffer
{
	private byte[] bytes;

	public TextBuffer()
	{
		bytes = new byte[0];
	}

	public TextBuffer(String aString)
	{
		// getBytes uses the platform default charset, so non-ASCII text may give different bytes
		// on another platform.
		bytes = aString.getBytes();
	}

	/**
	 * The array is kept, not copied, so later changes through either reference are shared.
	 */
	public TextBuffer(byte[] aByteArray)
	{
		bytes = aByteArray;
	}

	/**
	 * Unlike the array constructor, this one makes its own copy.
	 */
	public TextBuffer(TextBuffer aByteString)
	{
		bytes = new byte[aByteString.bytes.length];
		java.lang.System.arraycopy(aByteString.bytes, 0, bytes, 0, aByteString.bytes.length);
	}

	public final int length()
	{
		return bytes.length;
	}

	public final byte byteAt(int offset)
	{
		return bytes[offset];
	}

	/**
	 * Uses the platform default charset, as does the String constructor.
	 */
	public final String asString()
	{
		return new String(bytes);
	}

	/**
	 * Compares contents byte by byte from the end. null or any other type gives false.
	 */
	public final boolean equals(Object anObject)
	{
		if (!(anObject instanceof TextBuffer))
			return false;

		byte[] otherBytes = ((TextBuffer) anObject).bytes;
		int len = bytes.length;
		if (len != otherBytes.length)
			return false;

		while (--len >= 0)
			if (bytes[len] != otherBytes[len])
				return false;

		return true;
	}

	/**
	 * Adds the given byte string at the end of this byte string.
	 * 
	 * @param byteString the given byte string
	 */
	public final void append(TextBuffer byteString)
	{
		if (byteString == null)
			return;

		// Always allocates a new array, so an array passed to the array constructor stops being
		// shared after an append.
		byte[] newBytes = new byte[bytes.length + byteString.bytes.length];
		java.lang.System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
		java.lang.System.arraycopy(byteString.bytes, 0, newBytes, bytes.length, byteString.bytes.length);
		bytes = newBytes;
	}

	/**
	 * Returns the index of the first occurrence of a the given byte string starting at the given start index in this
	 * byte string. Returns -1 if the given byte string could not be found in this byte string.
	 * 
	 * @param byteString the given byte string
	 * @param fromIndex start index
	 * @return the index of the first occurrence of a the given byte string
	 */
	public final int indexOf(TextBuffer byteString, int fromIndex)
	{
		// An empty pattern is found at fromIndex whenever fromIndex is at most the length.
		int searchLength = byteString.bytes.length;
		if ((bytes.length - fromIndex) < searchLength)
			return -1;

		// maxi is the last start position where the pattern still fits.
		for (int i = fromIndex, isFound, j, maxi = bytes.length - searchLength + 1; i < maxi; i++)
		{
			isFound = 1;
			for (j = 0; j < searchLength; j++)
			{
				if (bytes[i + j] != byteString.bytes[j])
				{
					isFound = 0;
					break;
				}
			}

			if (isFound != 0)
				return i;
		}

		return -1;
	}

	public final int indexOf(TextBuffer byteString)
	{
		return indexOf(byteString, 0);
	}
	/**
	 * Replaces all occurrences of a given byte string by another byte string.
	 *
	 * @param subString The given byte string which will be replaced
	 * @param replString The new byte string to be inserted instead
	 */
	public final void replace(TextBuffer subString, TextBuffer replString) {
		// Get local copies of the two byte strings
		byte[] searstrArr = subString.bytes, repstrArr = replString.bytes;
		
		// Check for sanity
		if(searstrArr == null || repstrArr == null || searstrArr.length == 0) return;
		
		/* First all occurrences are located and their positions in the new
		   array are stored; then the new array is built in a single pass. */
		// Counter for matching characters in bytes array
		int matchlen = 0, mc = 0, posLength = bytes.length/searstrArr.length + 1;

		// Array for occurrence positions; the number of matches cannot exceed
		// bytes.length/subString.length().
		int[] pos = new int[posLength];

		// A match resets matchlen, so matches never overlap: "aaa" with "aa" matches once, at 0.
		for (int offset = 0; offset < bytes.length; offset++) {
			// Count matching characters; on a mismatch restart after the start of the partial match
			if (bytes[offset] == searstrArr[matchlen]) {
				matchlen++;
			} else {
				// Moves back so the loop's increment resumes one byte after where the partial
				// match started; a partial match like "aab" against "ab" is then still found.
				offset -= matchlen;
				matchlen = 0;
			}
			
			
			// In this case we found an exact match
			if (matchlen == searstrArr.length) {	
				// First, get the offset of the beginning of the matching pattern
				pos[mc] = (offset-matchlen)+1-mc*(searstrArr.length-repstrArr.length);
				// Set the new start of search
				matchlen = 0;
				// One pattern was found, increase the pattern match counter
				mc++;
			}
		}

		// With no match the array is kept as it is.
		byte[] newBytes = bytes;

		// If patterns were found, there is still some work to do
		if (mc > 0) {
			// Initialize the new byte array
			newBytes = new byte[bytes.length-mc*(searstrArr.length-repstrArr.length)];
			// Terminate the pattern position array
			pos[mc] = newBytes.length;

			// Index of the current occurrence
			int i = 0;
			
			// For "xaby" with "ab" replaced by "QQQ": pos[0] is 1, the new length 5, and the
			// result "xQQQy".
			for(int n = 0; n < newBytes.length; n++) {
				// If the replacement has been written completely, move to the next occurrence;
				// adjacent occurrences replaced by nothing share a position and are all passed.
				while((n-pos[i]) == repstrArr.length) i++;
					
				// Inside an occurrence: copy the replacement
				if((n-pos[i]) < repstrArr.length && (n-pos[i]) >=0)
					newBytes[n] = repstrArr[n-pos[i]];
				else
					// Outside an occurrence: copy the original bytes, shifted by the
					// size difference of all occurrences passed so far.
					newBytes[n] = bytes[n + i*(searstrArr.length-repstrArr.length)];
			}
		}
		
		bytes = newBytes;
	}
	
	/**
	 * Accepts only lowercase ASCII and Latin-1 lowercase letters (0xE0-0xF6, 0xF8-0xFF). Uppercase
	 * letters and 0xF7 are rejected.
	 */
	public static final boolean isLetter(byte a) {
		char c = (char) (a & 0xff);
		return
			(c >= 'a' && c <= 'z') || (c >= '\u00e0' && c <= '\u00f6') || (c >= '\u00f8'
					&& c <= '\u00ff');
	}

	/**
	 * Transformes a byte into an upper case representation of the character.
	 * 
	 * @param lowerCaseChar The character which will be transformed into upper case
	 * @return The upper case byte representation of the given character
	 */
	public static final byte toUpperCaseByte(byte lowerCaseChar) {
		char c = (char)(lowerCaseChar & 0xff);
		
		if (isLetter(lowerCaseChar)) {
			// Both Latin-1 and ASCII lowercase are 32 above their uppercase form; 0xFF maps to
			// 0xDF.
			if(c  >= 'a' && c  <= 'z')
				return (byte) (c - 32);
			else 				
				return (byte) (c - 32);
		} else {
			return lowerCaseChar;
		}
	}
	
	/**
	 * Transforms this byte string into upper case.
	 */
	public final void toUpperCase() {
		// Changes the bytes in place, and any TextBuffer built on the same array sees it.
		for(int i = -1; ++i < bytes.length;) {
			bytes[i] = toUpperCaseByte(bytes[i]);
		}
	}
	
	public final String toString()
	{
		return new String(bytes);
	}
}
