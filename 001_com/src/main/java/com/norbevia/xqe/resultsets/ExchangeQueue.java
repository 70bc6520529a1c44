/*
 * Bounded blocking queue of ExchangeBuffer batches; put blocks once the constructor's capacity is
 * reached.
 */
package com.norbevia.xqe.resultsets;

import java.util.concurrent.LinkedBlockingQueue;

public class ExchangeQueue extends LinkedBlockingQueue<ExchangeBuffer> {
    private static final long serialVersionUID = 6687050606035184956L;
    
    public ExchangeQueue(int capacity) {
        super(capacity);
    }

}
