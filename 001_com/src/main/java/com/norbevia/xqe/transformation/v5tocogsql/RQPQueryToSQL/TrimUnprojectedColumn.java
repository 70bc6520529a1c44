package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Trim the unprojected columns from a range var in the FROM clause.
 *
 */
public class TrimUnprojectedColumn extends RQPTransformation {

    public TrimUnprojectedColumn() {
        mName = "Trim Unprojected Column";
        mPassNumbers = new int[]{65};
        mTypes = new int[]{SQLNodeTypeEnum.SQLRANGEVAR};
    }

    /** remove the unused aliases of the range var */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
    	
		// The marker property is removed before any early return, so a range var is never
		// processed twice.
		node.removeProperty("selectControl"); //$NON-NLS-1$
    	
		IXQEQueryNode rootRQPSQL = node.getAncestorOfType(RQPNodeTypeEnum.RQPSQL);
    
    	// Without a root query there is nowhere to look for column uses, so nothing is trimmed.
    	if(rootRQPSQL == null){
    		return;
    	}
    	
    	SQLRangeVar rangeVar = (SQLRangeVar)node;

    	String tableName = rangeVar.getName();
    	

    	// get the list of used alias
    	HashSet<String> usedAlias = new HashSet<String>();
    	getUsedSQLAliasNamesOfTable(usedAlias, rootRQPSQL, node, tableName);
    	
    	// With no recognised column reference, trimming would remove every alias, so the
    	// projection is kept whole.
    	if(usedAlias.isEmpty()){
    		// There is no column reference, so do nothing
    		return;
    	}
    	
    	IXQEQueryNode proj = rangeVar.getChildren()[0];
    	IXQEQueryNode [] vList = proj.getChildrenOfType(SQLNodeTypeEnum.SQLVALUELIST);
    	
    	// Only a projection with exactly one value list is trimmed; other shapes are left as they
    	// are.
    	if(vList.length != 1)
    		return;
    	
    	IXQEQueryNode [] alias = vList[0].getChildren();
    	
    	// We cannot remove the alias while traversing the list, so save them in another list and remove them later
    	ArrayList<IXQEQueryNode> nodeToRemoved = new ArrayList<>();
    	
    	for(IXQEQueryNode a : alias){
    		SQLAlias sqlAlias = (SQLAlias)a;
    		if(!usedAlias.contains(sqlAlias.getName())){
    			nodeToRemoved.add(a);
    		}
    	}
    	
    	for(IXQEQueryNode del : nodeToRemoved){
    		del.detach();
    	}    	
    }

    /**
     * Walk the tree below the given node, skipping nodeSkip; for every sqlColumn of the given table
     * with a single-element ID chain, add that element to the list of used aliases
     */
    protected void getUsedSQLAliasNamesOfTable(HashSet<String> usedAlias, IXQEQueryNode node, IXQEQueryNode nodeSkip, String tableName){
    	// The range var's own subtree is skipped, so its own aliases do not count as uses.
    	if(node.equals(nodeSkip))
    		return;
    	
    	if(node.getType() == SQLNodeTypeEnum.SQLCOLUMN){
    		SQLColumn sqlColumn = (SQLColumn)node;
    		String tName = sqlColumn.getTableName();
    		if(tableName.equals(tName )){
    			String [] idChain = sqlColumn.getIdentifierChain();
    			
    			// Only single-part identifier chains name an alias of this table directly; longer
    			// chains are not counted.
    			if(idChain.length == 1){
    				usedAlias.add(idChain[0]);
    			}
    		}
    	}   	
    	
    	IXQEQueryNode []children = node.getChildren();
    	for( IXQEQueryNode c : children){
    		getUsedSQLAliasNamesOfTable(usedAlias, c, nodeSkip, tableName);
    	}
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
    	// only range vars that select the used query items are processed
		IQuerySubject.SelectListControl aProp = (IQuerySubject.SelectListControl)node.getPropertyValue("selectControl"); //$NON-NLS-1$
		if(IQuerySubject.SelectListControl.USEDQUERYITEMS == aProp && preCheckCanApply((SQLRangeVar)node))
			return true;
		
		return false;
    }
    
    protected boolean preCheckCanApply(SQLRangeVar rangeVar){
    	// Cannot apply to reusable common table, any query with reusable nodes treat the children as read only
    	if(rangeVar.getReusableQuery() != null){
    		return false;
    	}   
    	
    	// Simple common tables are not trimmed
    	IXQEQueryNode [] children = rangeVar.getChildren();
    	// Only range vars whose single child is of type 301015 and that are not simple common
    	// tables are trimmed; anything else is rejected.
    	if(children.length == 1 && children[0].getType() == SQLNodeTypeEnum.SQLPROJECT){
    		return (!CollapseSimpleCommonTable.isSimpleCommonTable(rangeVar));
    	}
    	
    	return false;
    }
}
