package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqe.transformation.relational.preoptimization.SQLPreoptimizerUtil;

import java.util.BitSet;
import java.util.Collection;
import java.util.List;

/**
 * The SQLProduct class represents a cross SQL product.
 */
public class SQLProduct extends SQLQueryNode
{
    private final static String PROP_OBJECT_DATASOURCES = "dataSources" ;

    /**
     * Factory method.
     *
     * @param p
     *            The parser
     * @param jjtid
     *            The node id.
     *
     * @return The node
     */
    public static Node jjtCreate(SQLParser p, int jjtid)
    {
        return create(p, jjtid, SQLNodeTypeEnum.SQLPRODUCT);
    }

    public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities targetCapabilities)
    {
        visitor.visit(this, targetCapabilities);
    }

    public int getType()
    {
        return SQLNodeTypeEnum.SQLPRODUCT;
    }

    public void setDataSourceList(Collection<IDataSource> dsList)
    {
        setPropertyValue(PROP_OBJECT_DATASOURCES, dsList);
    }

    public Collection<IDataSource> getDataSourceList()
    {
        return (Collection<IDataSource>) getPropertyValue(PROP_OBJECT_DATASOURCES);
    }

    public SQLQueryItemList getQueryItemList()
    {
        SQLQueryItemList result = new SQLQueryItemList();
        for (int i = 0 ; i < getNumberChildren() ; i++)
        {
            // Each child's items are stamped with that child's index as the source number; this
            // changes the child's own item objects.
            SQLQueryItemList queryItems = ((SQLQueryNode)getChild(i)).getQueryItemList();
            if (null != queryItems)
            {
                for( int j = 0; j<queryItems.size();j++){
                    SQLQueryItem queryItem = queryItems.get(j);
                    queryItem.setSourceNo(i);
                }
                result.addAll(queryItems);
            }                
        }
        return result;
    }

    public int getNumberColumns()
    {
        int nColumns = 0;
        for( int i = 0; i < getNumberChildren(); i++ )
        {
            nColumns += ((SQLQueryNode)getChild(i)).getNumberColumns();
        }    
        return nColumns;
    }
    
    public int getNumberOfLeafNodes()
    {
        int nLeafNodes = 0;
        for( int i = 0; i < getNumberChildren(); i++ )
        {
            nLeafNodes += ((SQLQueryNode)getChild(i)).getNumberOfLeafNodes();
        }    
        return nLeafNodes;
    }

    public IXQEQueryNode getLeafNodeForPredicatePushdown(IXQEQueryNode predicate){
        IXQEQueryNode leafNode = null;
        List<IXQEQueryNode> leafNodes = SQLPreoptimizerUtil.getLeafNodes(this);
        // This assumes the predicate holds a node of type 301032 that is an SQLFid; virtual column
        // numbers run across the leaves in order.
        IXQEQueryNode virtualColumnRef = predicate.getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLFID, false);
        int nColumns = 0;
        for ( int i = 0; i < leafNodes.size(); i++){
            SQLQueryNode child = (SQLQueryNode)leafNodes.get(i);
            nColumns += child.getNumberColumns();
            // E.g. leaves of 3 and 4 columns: column 5 is under the running total 7, so it belongs
            // to the second leaf.
            if (((SQLFid)virtualColumnRef).getVirtualColumnNo() < nColumns){
                leafNode = child;
                break;
            }
        }
        
        // Under a node of type 301011, the join must allow the pushdown, or no leaf is returned.
        if (leafNode != null && leafNode.getParent().getType()==SQLNodeTypeEnum.SQLJOIN){
            //is the leaf node a simple child of a SQLJoin. If it is complex, we will not push the predicate.
            if (!SQLJoin.canPushPredicateThroughJoin(this, leafNode))
                leafNode = null;
        }
        
        return leafNode;
    }

    /**
     * Checks if the query item product tree is supported on the given data source.
     *
     * @param dataSource
     *            The data source
     * @return true if the query tree is supported.
     */
    protected boolean isSupportedImpl(IDataSource dataSource, List<String> ul)
    {
        if(!super.isSupportedImpl(dataSource, ul))
            return false;
        
        // If cross products and both join kinds are supported, no predicate analysis is needed.
        if(supportsCrossProduct(dataSource) && supportsEquiJoin(dataSource) && supportsThetaJoin(dataSource))
            return true;
        
        boolean validJoin = false;
        IXQEQueryNode parent = getParent();
        // Walks the chain of filter ancestors looking for comparisons that join two or more
        // inputs.
        while(parent.getType() == SQLNodeTypeEnum.SQLFILTER)
        {
           if(validFilterNode((SQLFilter)parent))
           {
                IXQEQueryNode[] comparisons = ((SQLFilter)parent).getPredicate().getDescendantsOfType(SQLNodeTypeEnum.SQLCOMPARISON, true);
                for( IXQEQueryNode comparison: comparisons) {
                    // A comparison spanning more than one input acts as a join; if any such
                    // comparison is unsupported, the whole product is unsupported.
                    if(((SQLQueryNode)comparison).incidence().cardinality() > 1) {
                        if(!comparison.isSupported(dataSource))
                            return false;
                        else
                            validJoin = true;
                    }
                }
           }
            parent = parent.getParent();
        } 

        // Without a supported join predicate the product is a plain cross product.
        if(validJoin)
            return true;
        else
            return supportsCrossProduct(dataSource);
    }
    
    /**
     * 
     * Check if predicated below join are mulitply correlated
     *
     * @param factor
     * @return
     */
    public boolean validFilterNode(SQLFilter factor)
    {
        // The filter's incidence set is changed in place by the AND; the filter covers this
        // product when it includes every bit of the product's incidence.
        BitSet fIncidence = factor.incidence();
        fIncidence.and(incidence());
           
        return fIncidence.equals(incidence());
    }

    /**
     * Returns if the cross-product query item list is supported
     *
     * @param dataSource
     *            The data source.
     *
     * @return True on success
     */
    private boolean supportsCrossProduct(IDataSource dataSource)
    {
        return dataSource.getCapabilities().getBooleanValue("supports.crossProducts");
    }

    /**
     * Returns if the equi-join query item list is supported
     *
     * @param dataSource
     *            The data source.
     *
     * @return True on success
     */
    private boolean supportsEquiJoin(IDataSource dataSource)
    {
        return dataSource.getCapabilities().getBooleanValue("supports.equiJoins");
    }

    /**
     * Returns if the theta-join query item list is supported
     *
     * @param dataSource
     *            The data source.
     *
     * @return True on success
     */
    private boolean supportsThetaJoin(IDataSource dataSource)
    {
        return dataSource.getCapabilities().getBooleanValue("supports.thetaJoins");
    }
}
