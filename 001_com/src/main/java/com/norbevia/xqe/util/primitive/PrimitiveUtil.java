/*
 * Maps booleans to bytes 1 and 0; any nonzero byte reads back as true.
 */
package com.norbevia.xqe.util.primitive;

public class PrimitiveUtil
{
   public static boolean getBoolean(byte b)
   {
      return b != 0;
   }

   public static byte getByte(boolean b)
   {
      return b ? (byte) 1 : (byte) 0;
   }
}
