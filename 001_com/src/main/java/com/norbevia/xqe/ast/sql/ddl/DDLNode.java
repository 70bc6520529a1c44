/*
 * Stores a parent link and index-addressed children for a parse-tree node; the open and close
 * hooks do nothing.
 */
package com.norbevia.xqe.ast.sql.ddl;

import com.norbevia.xqe.ast.sql.parser.Node;

import java.util.ArrayList;

/**
 * The common base class for implementing
 * SQL/PSM node objects based on the default
 * javacc node code template.
 *
 */
public abstract class DDLNode implements Node
{
    private Node parent;
    private ArrayList<Node> children = new ArrayList<Node>();

    protected DDLNode() {}

    public void jjtOpen() {}

    public void jjtClose() {}

    public Node jjtGetParent() { return this.parent; }

    public void jjtSetParent(Node n) { parent = n; }

    public void jjtAddChild(Node n, int i) 
    {
        if (i < jjtGetNumChildren()) {
            children.set(i, n);
        }

        else {

            // With 2 children, adding at index 5 gives d = 3, so slots 2 to 4 are padded with null
            // and the node lands at slot 5; jjtGetChild then returns null for the padded slots.
            int d = i - jjtGetNumChildren();

            for (int j = 0; j < d; j++) {
                children.add(null);
            }

            children.add(n);
        }
    }

    public Node jjtGetChild(int i) { return children.get(i); }

    public int jjtGetNumChildren() { return children.size(); }
}
