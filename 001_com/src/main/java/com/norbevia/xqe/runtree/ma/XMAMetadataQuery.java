/*
 * Marks a query node as a metadata query by reporting the XMAMETADATAQUERY type.
 */
package com.norbevia.xqe.runtree.ma;

import com.norbevia.xqe.runtree.XNodeTypeEnum;

public class XMAMetadataQuery extends XMAQuery
{
    private static final long serialVersionUID = 1L;

    public int getType() 
    {
        return XNodeTypeEnum.XMAMETADATAQUERY;
    }
}
