/*
 * Shared tree plumbing for parser-built DDL nodes: a parent link and an index-addressed child
 * list, with open and close hooks that do nothing.
 */
package com.norbevia.xqe.ast.ddl;

import com.norbevia.xqe.ast.ddl.parser.Node;

import java.util.ArrayList;

/**
 * Base class for all node types found in the DDL abstract syntax trees.
 * 
 */
public abstract class DDLNode implements Node {
    private Node parent;
    private ArrayList<Node> children = new ArrayList<Node>();
    
    protected DDLNode() {
    }
    
    public void jjtOpen() {
    }

    public void jjtClose() {
    }
    

    /** 
     * {@inheritDoc}
     */
    public Node jjtGetParent() {
        return this.parent;
    }

    /** 
     * {@inheritDoc}
     */
    public void jjtSetParent(Node node) {
        this.parent = node;
    }

    /** 
     * {@inheritDoc}
     */
    public void jjtAddChild(Node node, int i) {
        // An index already in range replaces the child stored there.
        if (i < jjtGetNumChildren()) {
            children.set(i, node);
        }
        else {
            // An index past the end is padded with nulls first; for example, index 3 on a
            // one-child node adds two nulls, so the node lands at 3 and the count becomes 4.
            int d = i - jjtGetNumChildren();
            for (int j = 0; j < d; j++) {
                children.add(null);
            }
            children.add(node);
        }
    }

    /** 
     * {@inheritDoc}
     */
    public Node jjtGetChild(int i) {
        return children.get(i);
    }

    /** 
     * {@inheritDoc}
     */
    public int jjtGetNumChildren() {
        return children.size();
    }
}
