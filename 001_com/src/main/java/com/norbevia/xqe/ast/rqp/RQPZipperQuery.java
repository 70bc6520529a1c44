/*
 * Query node subclass that only reports the zipper-query type constant.
 */
package com.norbevia.xqe.ast.rqp;

public class RQPZipperQuery extends RQPQuery
{
    /**
     * Package-private, so only this package can create instances.
     */
    RQPZipperQuery()
    {}
    
    public int getType()
    {
        return RQPNodeTypeEnum.RQPZIPPERQUERY;
    }
}
