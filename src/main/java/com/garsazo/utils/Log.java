/*
 * Writes numbered lines to standard output and draws the held message over the top of the screen
 * in lines of 20 characters.
 */
package com.garsazo.utils;

import javax.microedition.lcdui.Graphics;

import com.garsazo.lcdui.GraphicsUtil;

public final class Log {

   static int count = 0;
   private static String message = "";


   public static final void log(String s) {
      // Lines are numbered from 0 in call order.
      System.out.println("[" + count + "]" + s);
      ++count;
   }

   public static final void drawMessage() {
      if(message != null && message != "") {
         Graphics g;
         (g = GraphicsUtil.graphics).setClip(0, 0, Util.screenWidth, Util.screenHeight);
         g.setColor(0);
         // Each line gets 20 pixels: a 45-character message gives 45 / 20 + 1 = 3 lines, a
         // 60-pixel band and text at y 1, 21 and 41.
         g.fillRect(0, 0, Util.screenWidth, 20 * (message.length() / 20 + 1));
         // 0xFF00 is pure green as an RGB int.
         g.setColor('\uff00');

         // 20 characters per line
         for(int line = 0; line < message.length() / 20 + 1; ++line) {
            if(message.length() < (line + 1) * 20) {
               g.drawString(message.substring(line * 20, message.length()), 2, 1 + line * 20, 0);
            } else {
               g.drawString(message.substring(line * 20, (line + 1) * 20), 2, 1 + line * 20, 0);
            }
         }

      }
   }
}
