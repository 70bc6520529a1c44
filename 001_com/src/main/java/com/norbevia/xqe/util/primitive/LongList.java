/*
 * Declares a list of primitive long values whose operations follow the shape of java.util.List,
 * taking long elements and other LongList instances directly, so no boxing is involved.
 * Index-based methods come in two forms: a checked form declaring IndexOutOfBoundsException and a
 * Fast form declaring none.
 */
package com.norbevia.xqe.util.primitive;

public interface LongList
{
   public int size();
   public boolean isEmpty();
   public boolean contains(long o);
   public LongIterator iterator();
   public long[] toArray();
   /**
    * Both bounds are named inclusive, as in fillRange, removeRange and subList, so passing one
    * index twice names a single element.
    */
   public long[] toArrayRange(int firstInclusive, int lastInclusive);
   public void add(long o);
   public void add(int index, long element) throws IndexOutOfBoundsException;
   public boolean remove(long o);
   public boolean containsAll(LongList c);
   public void addAll(LongList c);
   public void addAll(int index, LongList c) throws IndexOutOfBoundsException;
   public boolean removeAll(LongList c);
   public boolean retainAll(LongList c);
   public void fillRange(long o, int firstInclusive, int lastInclusive)
         throws IndexOutOfBoundsException;
   public void pad(long o, int size);
   public void clear();

   public boolean equals(Object o);
   public int hashCode();

   public long first() throws IndexOutOfBoundsException;
   public long last() throws IndexOutOfBoundsException;
   public long get(int index) throws IndexOutOfBoundsException;
   /**
    * Declares no IndexOutOfBoundsException, so the caller keeps the index in range.
    */
   public long getFast(int index);
   public long set(int index, long element) throws IndexOutOfBoundsException;
   public void setFast(int index, long element);
   public void addFast(int index, long element);
   public long removeAt(int index) throws IndexOutOfBoundsException;
   public void removeAtFast(int index);
   public void removeRange(int firstInclusive, int lastInclusive)
         throws IndexOutOfBoundsException;
   public void removeRangeFast(int firstInclusive, int lastInclusive);
   public int indexOf(long o);
   public int lastIndexOf(long o);
   public LongList subList(int firstInclusive, int lastInclusive)
         throws IndexOutOfBoundsException;
}
