package com.norbevia.xqe.pool.connection;

public interface IConnectionSelector {

    /**
     * NEXT_PASS defers the decision to a later selection pass.
     */
    public enum ReturnCode {
        MATCH,
        NEXT_PASS,
        NOT_MATCH
    }


    /**
     * Select a connection to borrow. If it returns MATCH, the connection will be borrowed.
     */
    ReturnCode selectConnection(ConnectionParameters connectionParameters, ISelectorContext selectorContext,
            IPooledConnection pooledConnection);

}
