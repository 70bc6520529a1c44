package com.norbevia.xqe.resultsets;

import com.norbevia.xqe.data.values.IRow;

import java.util.LinkedList;

/**
 * A list of rows that reports itself full once it holds the given number of rows.
 * 
 */
public class ExchangeBuffer extends LinkedList<IRow> {
    private static final long serialVersionUID = 2809298749483010675L;
    
    private int capacity;    
    public ExchangeBuffer(int maxSize) {
        this.capacity = maxSize;
    }

    public ExchangeBuffer(ExchangeBuffer buffer) {
        super(buffer);
        this.capacity = buffer.capacity;
    }
    
    public ExchangeBuffer copy() {
        return new ExchangeBuffer(this);
    }
    
    public boolean isFull() {
        // With capacity 0 a buffer is full only while empty; the copy constructor keeps the
        // capacity of the source buffer.
        return size() == capacity;
    }
}
