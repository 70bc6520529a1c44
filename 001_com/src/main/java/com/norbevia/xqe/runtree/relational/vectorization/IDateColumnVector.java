/*
 * Reads a row's date as milliseconds plus a nanosecond part.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

public interface IDateColumnVector
{
    public long getMilliseconds(int elementNum);
    
    public int getNanoseconds(int elementNum);
}
