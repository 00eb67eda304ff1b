/*
 * Static screen, touch and input state shared across the program, plus byte and bit decoding, a
 * seeded random generator, index shuffling and decimal parsing.
 */
package com.garsazo.utils;

import com.garsazo.engine.Rect;
import com.garsazo.lcdui.BitmapFont;

public final class Util {

   public static int screenWidth;
   public static int screenHeight;
   public static Rect touchPoint;
   public static int viewX;
   public static int viewY;
   public static Rect lastTouchPoint;
   public static boolean inputLocked;
   /**
    * PageView turns this off while a cyclic paging run is active.
    */
   public static boolean inputEnabled = true;
   public static TextBuffer drawable;
   public static BitmapFont screen;
   public static Rect origin;
   public static int frameCount;
   private static long seed;

   /**
    * Big-endian: 0x01020304 gives {1, 2, 3, 4}.
    */
   public static final byte[] intToBytes(int value) {
      byte[] bytes = new byte[4];
      for (int i = 3; i >= 0; i--) {
          bytes[i] = (byte) (value & 0xFF);
          value >>= 8;
      }
      return bytes;
   }

   public static final int bytesToInt(byte[] bytes, int offset, boolean bigEndian) {
      int result = 0;
      int start = bigEndian?3:0;
      int step = bigEndian?-1:1;

      for(int i = offset; i < offset + 4; ++i) {
         // Reads bytes offset to offset + 3; big-endian puts the byte at offset in bits 24 to 31,
         // little-endian puts it in bits 0 to 7.
         result |= (bytes[i] & 255) << (start + step * (i - offset)) * 8;
      }

      return result;
   }

   public static final int readBits(int count, byte[] bytes, int bitOffset) {
      int result = 0;

      for(int i = bitOffset; i < bitOffset + count; ++i) {
         // Bits are read most significant first: with {0xB0}, count 3 and offset 0, the bits 1, 0,
         // 1 give 5.
         if((bytes[i >> 3] & 1 << (7 - i & 7)) != 0) {
            result |= 1 << count - 1 - (i - bitOffset);
         }
      }

      return result;
   }

   // branch-free absolute value
   public static final int absolute(int value) {
      // The sign bit s is 1 for negatives, and (x ^ -1) + 1 negates x, so -5 gives 4 + 1 = 5;
      // Integer.MIN_VALUE stays negative.
      return (value ^ ~(value >> 31 & 1) + 1) + (value >> 31 & 1);
   }

   // same linear congruential generator as java.util.Random
   public static final void setSeed(long value) {
      // Keeps the low 48 bits; the same seed always gives the same sequence.
      seed = (value ^ 25214903917L) & 281474976710655L;
   }

   public static final int nextInt() {
      seed = seed * 25214903917L + 11L & 281474976710655L;
      // Returns the top 32 of the 48 state bits.
      return (int)(seed >>> 16);
   }

   public static final int nextBounded(int bound) {
      if(bound <= 0) {
         throw new IllegalArgumentException("n must be positive");
      } else {
         seed = seed * 25214903917L + 11L & 281474976710655L;
         // Takes the top 31 bits, so the result lies in 0 to bound - 1.
         return (int)(seed >>> 17 & 2147483647L) % bound;
      }
   }

   public static final int[] shuffledIndices(int size, int count) {
      int[] indices = new int[size];

      for(int i = 0; i < indices.length; ++i) {
         indices[i] = i;
      }

      return shuffle(indices, count);
   }

   /**
    * Each position swaps with a random one, then the first count values are returned; a count
    * above size makes arraycopy throw.
    */
   private static final int[] shuffle(int[] values, int count) {
      for(int i = 0; i < values.length; ++i) {
         int other = absolute(nextInt() % values.length);
         int tmp = values[i];
         values[i] = values[other];
         values[other] = tmp;
      }

      int[] result = new int[count];
      System.arraycopy(values, 0, result, 0, result.length);
      return result;
   }

   public static final int parseDecimalString(String text) {
      // Bytes come from the platform default encoding.
      return parseDecimal(text.getBytes());
   }

   public static final int parseDecimal(byte[] digits) {
      int result = 0;

      for(int i = 0; i < digits.length; ++i) {
         result *= 10;
         // Each byte is taken as an ASCII digit with no sign or check: "305" gives 305, and an
         // empty input gives 0.
         result += digits[i] - 48;
      }

      return result;
   }

   public static final int min(int first, int second) {
      return first < second?first:second;
   }
}
