package com.norbevia.xqe.ast.maExp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.ma.MAQueryNode;
import com.norbevia.xqe.ast.maExp.parser.MAExpressionParser;
import com.norbevia.xqe.ast.maExp.parser.Node;

/**
 * Class for simple node of MA Expression
 *
 */
public abstract class MASimpleNode extends MAQueryNode implements Node
{
    /*
     * static string constants
     */
    public static final String PROP_STRING_VALUE = "value";
    
    public static final String PROP_STRING_NATIVE_NAME = "nativeName";
    
    public static final String PROP_STRING_DATASOURCE = "dataSource";
    
    // JJT node ID
    protected int mJJTid;

    // Reference to parser
    protected MAExpressionParser mParser;

    /**
     * Create an instance of the node
     * 
     * @param p the parser supplying the node factory
     * @param jjtid JJT node ID
     * @param nodetype type of the node to create
     * @return the new node
     */
    protected static MASimpleNode create(MAExpressionParserExt p, int jjtid, int nodetype)
    {
        // The node type comes from the caller's factory, so create fails if the parser's factory
        // was cleared.
        IXQENodeFactory factory = p.getNodeFactory();
        // The cast fails unless the factory builds MASimpleNode subclasses for this type.
        MASimpleNode node = (MASimpleNode) factory
                .createNode(nodetype);
        node.mJJTid = jjtid;
        node.mParser = p;
        return node;
    }

    protected MASimpleNode()
    {
    }

    public void jjtOpen()
    {

    }

    public void jjtClose()
    {

    }

    public Node jjtGetParent()
    {
        // Assumes every parent in a parsed tree is an MASimpleNode; any other parent type fails
        // the cast.
        return (MASimpleNode) getParent();
    }

    public void jjtSetParent(Node n)
    {
        setParent((IXQEQueryNode) n);
    }

    public void jjtAddChild(Node n, int i)
    {
        // Index i is passed straight through; the parser decides the slot order.
        addChildForParsersOnly((IXQEQueryNode)n, i);
    }

    public void addFirstChild(Node n)
    {
        // An empty child list uses a plain append, since inserting at 0 may not be accepted there.
        if (getNumberChildren() == 0)
        {
            addChild((IXQEQueryNode)n);
        }
        else
        {
            addChild((IXQEQueryNode)n, 0);
        }
    }

    public Node jjtGetChild(int i)
    {
        // An index outside the child array throws ArrayIndexOutOfBoundsException.
        return (MASimpleNode) (getChildren()[i]);
    }

    public int jjtGetNumChildren()
    {

        return getChildren().length;
    }

    public void copyContentTo(IXQENodeFactory nodeFactory, IXQEQueryNode target)
    {
        super.copyContentTo(nodeFactory, target);

        MASimpleNode out = (MASimpleNode) target;
        out.mJJTid = mJJTid;
        // The copy shares the same parser reference rather than getting its own.
        out.mParser = mParser;
    }

    @Override
    public int getType()
    {
        return 1101014;
    }

    /**
     * This method is to distinguish the node value and native name.
     */
    public void setNativeName(String s)
    {
        this.setPropertyValue(
            PROP_STRING_NATIVE_NAME,
            s
            );
    }

    /**
     * This method is to distinguish the node value and native name.
     */
    public String getNativeName()
    {
        return (String) this.getPropertyValue(PROP_STRING_NATIVE_NAME);
    }

    /*
     * Get the MA metadata query node
     */
    @Override
    public MAMetadataQuery getMAMetadataQuery()
    {
        return (MAMetadataQuery) this.getAncestorOfType(MANodeTypeEnum.MA_METADATA_QUERY);
    }

    /*
     * Return true if this is a member query, false otherwise
     */
    @Override
    public boolean isMemberQuery()
    {
        // Without an enclosing MA metadata query, the node is never a member query.
        boolean isMemberQuery = false;
        
        // if this is part of a MA query, then the result depends on the MA metadata query node
        MAMetadataQuery mdq = this.getMAMetadataQuery();
        
        if (mdq != null)
        {
            return mdq.isMemberQuery();
        }
        
        return isMemberQuery;
    }
    
    /**
     * Whether this node is a variable constraint; false by default
     */
    public boolean isVariableConstraint()
    {
        return false;
    }
    
    /**
     * Returns the id of this node
     */
    @Override
    public int isValidPlannedQuery()
    {
        return this.getId();
    }
}
