/*
 * Builds query nodes from an int node type, a class name or an existing node, and copies existing
 * nodes through copyNode and deepCopyNode. V5 nodes come from createV5Node by class name. The
 * factory also holds a trace, an XQENodeIndex (the type IXQEQueryNode.setNodeIndex accepts) and
 * low and high node IDs.
 */
package com.norbevia.xqe.ast;

import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.trace.XQETrace;

public interface IXQENodeFactory {
    
    public IXQEQueryNode createNode( int anIXQENodeType );    
    
    public IXQEQueryNode createNode( int anIXQENodeType, IXQEQueryNode anOldNode );
    
    public IXQEQueryNode createNode( String aClassName );
    
    public IXQEQueryNode createXNode( int anIXQENodeType );
    
    public V5QueryNode createV5Node( String aClassName );
    
    public void setTrace( XQETrace aTrace );
    
    public IXQEQueryNode deepCopyNode( IXQEQueryNode anOldNode );
    
    public IXQEQueryNode copyNode( IXQEQueryNode anOldNode );
    
    public XQENodeIndex getNodeIndex();
    
    public String getNodeTypeName( int anIXQENodeType );

    public int getLowNodeID();

    public int getHighNodeID();
}
