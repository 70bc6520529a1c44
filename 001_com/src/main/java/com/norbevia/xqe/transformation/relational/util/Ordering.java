/*
 * Holds an ordered list of sort requirements on field identifiers and combines them. Each
 * OrderItem records a field, a direction that may be left open, and a null ordering that may be
 * UNSPECIFIED. Items are built from fid or sort key nodes, compared with isCompatible, filled in
 * by merge, and turned back into sort key nodes by createSortKey. Ordering.merge folds items into
 * the first compatible entry, and Ordering.isCompatible compares two orderings position by
 * position over their common prefix.
 */
package com.norbevia.xqe.transformation.relational.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.sql.SQLSortKey.NullOrdering;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.ArrayList;

/**
 * Ordering class that contains order item list and provides several 
 * functions for ordering manipulations.
 */

public class Ordering
{
    ArrayList<OrderItem> list = new ArrayList<OrderItem>();

    public Ordering()
    {
        
    }
    
    /**
     * Builds one item per node, in array order; each node must be a fid or a sort key, or the
     * OrderItem constructor throws.
     */
    public Ordering( IXQEQueryNode queryNodes[])
    {
        this();

        for ( int i = 0; i < queryNodes.length; i++ )
        {
            OrderItem item = new OrderItem( queryNodes[i] );
            list.add( item );
        }
    }
    
    /**
     * Merges into the first compatible item and stops; the item is appended only when no entry is
     * compatible. For example, adding a DESC on a to [a with open direction] turns that entry into
     * DESC instead of adding a second entry.
     */
    public void addOrMerge( OrderItem anOrderItem )
    {
        boolean add = true;
        
        for( OrderItem item : list )
        {
            if( item.isCompatible( anOrderItem ))
            {
                item.merge( anOrderItem );
                add = false;
                break;
            }
        }
        
        if( add )
        {
            list.add( anOrderItem );
        }
    }
    
    public void merge( Ordering anOrdering )
    {
        for( int i = 0; i < anOrdering.size(); i++ )
        {
            addOrMerge( anOrdering.get( i ));
        }
    }

    /**
     * Only the common prefix is checked, so a shorter ordering is compatible with a longer one
     * that agrees with it position by position. For example, [a ASC] and [a ASC, b DESC] are
     * compatible, but [a ASC] and [a DESC] are not.
     */
    public boolean isCompatible( Ordering anOrdering )
    {
        int size = Math.min( anOrdering.size(), this.size());
        
        boolean compatible = true;
        
        for( int i = 0; i < size; i++ )
        {
            if( ! this.get( i ).isCompatible( anOrdering.get( i )))
            {
                compatible = false;
                break;
            }
        }
        
        return compatible;
    }
    
    public int size()
    {
        return list.size();
    }
    
    public OrderItem get( int index )
    {
        return list.get( index );
    }
    
    public static class OrderItem
    {
        static final int SORT_ASCENDING = 0;
        static final int SORT_DESCENDING = 1;
        /**
         * Direction not fixed; a fid node yields this value, and it is compatible with either
         * fixed direction.
         */
        static final int SORT_ASC_OR_DESC = 2;
        
        protected int order;
        protected NullOrdering nullOrder;
        protected SQLFid fid;
        
        public OrderItem( IXQEQueryNode queryNode )
        {
            if( queryNode.getType() == SQLNodeTypeEnum.SQLFID )
            {
                fid = (SQLFid)queryNode;
                nullOrder = NullOrdering.UNSPECIFIED;
                order = SORT_ASC_OR_DESC;
            }
            else if( queryNode.getType() == SQLNodeTypeEnum.SQLSORTKEY )
            {
                SQLSortKey sortKey = (SQLSortKey)queryNode;
                fid = (SQLFid)sortKey.getChild( 0  );
                if( sortKey.isAscending())
                {
                    order = SORT_ASCENDING;
                } else {
                    order = SORT_DESCENDING;
                }
                nullOrder = sortKey.getNullOrder();
            }
            else
            {
                throw new XQERuntimeException( XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Invalid node type" );
            }
        }
        
        /**
         * The fields must be the same expression. After that, only a direct ASC/DESC clash or a
         * NULLS_FIRST/NULLS_LAST clash makes the items incompatible, so an open direction or an
         * UNSPECIFIED null order matches anything.
         */
        public boolean isCompatible( OrderItem aLightSortKey )
        {
            if( ! fid.isSameExpression( aLightSortKey.fid, false ))
            {
                return false;
            } else {
                if( order != aLightSortKey.order )
                {
                    if( order == SORT_ASCENDING && aLightSortKey.order == SORT_DESCENDING ||  // incompatible
                        order == SORT_DESCENDING && aLightSortKey.order == SORT_ASCENDING )
                    {
                        return false;
                    }
                }
                
                if( nullOrder != aLightSortKey.nullOrder )
                {
                    if( nullOrder == NullOrdering.NULLS_FIRST && aLightSortKey.nullOrder == NullOrdering.NULLS_LAST ||
                        nullOrder == NullOrdering.NULLS_LAST && aLightSortKey.nullOrder == NullOrdering.NULLS_FIRST )
                    {
                        return false;
                    }
                }
            }
            return true;
        }
        
        /**
         * Fills in open values only and never overrides a fixed direction or null ordering;
         * addOrMerge calls it only after isCompatible has passed.
         */
        public void merge( OrderItem anOrderItem )
        {
            if( order == SORT_ASC_OR_DESC )
            {
                order = anOrderItem.order;
            }
            if( nullOrder == NullOrdering.UNSPECIFIED )
            {
                nullOrder = anOrderItem.nullOrder;
            }
        }
        
        public SQLSortKey createSortKey( XQENodeFactory nodeFactory )
        {
            SQLSortKey sortKey = (SQLSortKey)nodeFactory.createNode( SQLNodeTypeEnum.SQLSORTKEY );
            sortKey.setNullOrder( nullOrder );
            
            // Only DESC changes the new key; ASC and the open direction keep whatever direction
            // the factory created the key with.
            if( order == SORT_DESCENDING )
            {
                sortKey.setAscending( false );
            }
            // The fid is deep copied, so the item's own fid is not placed in the new tree.
            sortKey.addChild( nodeFactory.deepCopyNode( fid ));
            
            return sortKey;
        }
    }
}
