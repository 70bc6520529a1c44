/*
 * A query node that reports type DAMQUERYNODE, belongs to no category, adds nothing to the base
 * trace dump and answers false to isQueryNode.
 */
package com.ibm.cognos.aurora.core.expert.ast;

import com.norbevia.xqe.trace.XQETrace;

public final class XQENodeTemplate extends XQEQueryNode
{

    public int getType ( )
    {
        return XQENodeTypeEnum.DAMQUERYNODE;
    }

    public boolean isOfCategory( int category )
    {
        return false;
    }

    public void dumpExtraInfo( XQETrace t )
    {
        super.dumpExtraInfo( t );
    }

    public boolean isQueryNode()
    {
        return( false );
    }

   
}
