/*
 * Helpers for the noCache node property, and for rewriting a query block whose first child is a
 * relation into a derived table. The noCache helpers copy the flag from one node to another, push
 * a TRUE flag down to query block and range variable descendants, and test descendants for it.
 * convertRelationIntoDerivedTable prunes the block's query items to those the enclosing expression
 * references. It then wraps the relation in a project over a range variable and renumbers the
 * affected column references and sort keys to their new positions.
 */
package com.norbevia.xqe.transformation.relational.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLSort;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * RQE utility routines
 */
public final class RQEUtil 
{    
   /**
    * Node property marking nodes that must not be cached
    */
    public static final String PROP_NOCACHE = "noCache";    //$NON-NLS-1$        

    /**
     * Copies whatever value src carries, TRUE or FALSE; when src has no value, tar is left
     * unchanged.
     */
    public static void transferNoCache(
       IXQEQueryNode src, 
       IXQEQueryNode tar 
    ) {            	
    	Object b = src.getPropertyValue(PROP_NOCACHE);
    	if( b != null )
		    tar.setPropertyValue(PROP_NOCACHE, b);
    }

    public static void transferNoCacheToDescendants(IXQEQueryNode src) {    	
    	Boolean b = (Boolean)src.getPropertyValue(PROP_NOCACHE);
    	// Only an explicit TRUE propagates; null or FALSE leaves the descendants untouched.
    	if( Boolean.TRUE.equals(b) ) {
    	    int types[] = new int[] { SQLNodeTypeEnum.SQLQUERYBLOCK, SQLNodeTypeEnum.SQLRANGEVAR };
			IXQEQueryNode[] lst = src.getDescendantsOfTypes(types, false);
    	    for( IXQEQueryNode n : lst)
    	        n.setPropertyValue(PROP_NOCACHE, Boolean.TRUE);
    	}   	
    }

    /**
     * 
     * @param node node with descendant
     * @param types types of descendant
     * @return true if no-cache descendant exists in node
     */
    public static boolean hasNoCacheObjects(IXQEQueryNode node, int[] types ) {    	
		// Returns true at the first descendant flagged TRUE; no descendants, or none flagged,
		// yields false.
		IXQEQueryNode[] vars = node.getDescendantsOfTypes(types, true);
		for( IXQEQueryNode v : vars ) {
	    	Boolean b = (Boolean)v.getPropertyValue(PROP_NOCACHE);
	        if( Boolean.TRUE.equals(b) )
	        	return true;
		}
		return false;        	    	
    }
    
    public static void convertRelationIntoDerivedTable(SQLQueryBlock qBlock, String qBlockName, XQENodeFactory factory)
    {
        IXQEQueryNode parent = qBlock.getParent();
        // Climbs to the nearest ancestor that has a value list child. Its fids are the references
        // to the block, and its parent may be a sort whose keys must be renumbered too.
        while(parent.getChildrenOfType( SQLNodeTypeEnum.SQLVALUELIST ).length == 0)
        {
            parent = parent.getParent();
        }
        SQLSortKeyList sortList = null;
        if(parent.getParent().getType() == SQLNodeTypeEnum.SQLSORT)
        {
            sortList = ((SQLSort)parent.getParent()).getSortKeyList();
        }
        List<IXQEQueryNode> ids = parent.getDescendantsOfTypeOrdered( SQLNodeTypeEnum.SQLFID, false );
        HashSet<String> refIdNames = new HashSet<String>();
        // Collects the column names referenced through qBlockName; query items not in this set are
        // removed below.
        for( IXQEQueryNode id : ids )
        {
            SQLFid fid = (SQLFid)id;
            if( qBlockName.equals(fid.getTableName() ))
            {
                refIdNames.add(fid.getName());
            }
        }
        SQLQueryItemList queryItemList = qBlock.getQueryItemList();
        Iterator<SQLQueryItem> iter = queryItemList.iterator();
        while( iter.hasNext() )
        {
            SQLQueryItem item = iter.next();
            if( ! refIdNames.contains( item.getName()) )
            {
                iter.remove();
            }
        }
        
        // Child 0 must be a relation. The new subtree is project(rangeVar(relation), valueList),
        // with the range variable named after the relation.
        SQLRelation relation = (SQLRelation)qBlock.getChild( 0 );
        SQLProject project = (SQLProject)factory.createNode( SQLNodeTypeEnum.SQLPROJECT );
        SQLRangeVar rangeVar = (SQLRangeVar)factory.createNode( SQLNodeTypeEnum.SQLRANGEVAR );
        rangeVar.setName( relation.getName() );
        SQLValueList valueList = (SQLValueList)factory.createNode( SQLNodeTypeEnum.SQLVALUELIST );
        project.addChild( rangeVar );
        project.addChild( valueList );
        qBlock.exchangeChildNode( relation, project );
        relation.insertParent( rangeVar );
        
        int numOfItemsInList = queryItemList.size();
        ArrayList<SQLFid> idsWithUpdatedColumnNo = new ArrayList<SQLFid>();
        // Each remaining item gets a fid at position i in the value list, and every reference to
        // the same column name through qBlockName gets column number i. For example, items [x, y,
        // z] with only x and z referenced are pruned to [x, z], so references to x get 0 and
        // references to z get 1.
        for( int i = 0; i < numOfItemsInList; i++ )
        {
            SQLQueryItem qItem = queryItemList.get(i);
            SQLFid proj = (SQLFid)factory.createNode( SQLNodeTypeEnum.SQLFID );
            proj.setName( qItem.getName() );
            proj.setTableName( rangeVar.getName() );
            valueList.addChild( proj );
            //Update the column numbers of references to the converted block
            for( IXQEQueryNode id : ids )
            {
                SQLFid fid = (SQLFid)id;
                // Skips references already renumbered, so each one is set at most once.
                if(idsWithUpdatedColumnNo.contains( fid ))
                {
                    continue;
                }
                if(fid.getTableName().equals( qBlockName ))
                {
                    if( fid.getName().equals( proj.getName()))
                    {                       
                        fid.setColumnNo( i );
                        fid.setVirtualColumnNo( i );
                        idsWithUpdatedColumnNo.add( fid );
                    }
                }
            }
            if(sortList != null)
            {
                //Sort keys with the same name take the new column number too
                List<IXQEQueryNode> sortKeys = sortList.getDescendantsOfTypeOrdered( SQLNodeTypeEnum.SQLFID, false );
                // Sort keys are matched by column name alone, not by table name.
                for( IXQEQueryNode s : sortKeys )
                {
                    SQLFid key = (SQLFid)s;
                    if(key.getName().equals( proj.getName() ))
                    {
                        key.setColumnNo( i );
                        key.setVirtualColumnNo( i );
                    }
                }
            }
        }
    }
}
