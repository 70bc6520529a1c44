/*
 * Declares an appendable, paddable list of short values that can be read out as an array.
 */
package com.norbevia.xqe.util.primitive;

public interface ShortList
{
   public void add(short newElement);
   public void pad(short newElement, int newSize);
   public int size();
   public short[] toArray();
}
