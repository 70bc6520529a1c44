package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPSql;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLIdentifier;
import com.norbevia.xqe.ast.sql.SQLNativeSql;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.relational.binding.SQLBinderUtil;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPNameGenerator;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Renames SQL range vars and query blocks whose names are not valid SQL identifiers, too long, or
 * duplicated, and propagates each new name to the columns, relations and bind items that refer to
 * it.
 */
public class CreateUniqueValidSqlIdentifierForSqlRangeVar extends RQPTransformation 
{   private static final String TRANSFORMATION_HAS_BEEN_DONE = "CreateUniqeValidSqlIdentifierForSqlRangeVarDone";
	public CreateUniqueValidSqlIdentifierForSqlRangeVar()
	{   mName = "Create valid SQL identifier for SqlRangeVar.";
		mPassNumbers = new int[] {61};
		mTypes = new int[] {RQPNodeTypeEnum.RQPSQL};
	}
	//If the input tree is a RQPQuery, this transformation is supposed to run once against each RQPSql query block. 
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		// Passing false to the ordered lookup keeps document order, which the reversed loops below
		// rely on to rename inner range vars first.
		List<IXQEQueryNode> allRangeVars = node.getDescendantsOfTypesOrdered(new int[] { SQLNodeTypeEnum.SQLRANGEVAR, SQLNodeTypeEnum.SQLQUERYBLOCK }, false);
		List<IXQEQueryNode> rangeVars = new ArrayList<IXQEQueryNode>();
		//Query blocks without a name or not typed in the SQL root node, and pass-through native SQL query blocks, keep their names.
		for (IXQEQueryNode rv : allRangeVars) {
			if (rv.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK) {
				// Both properties must be present, otherwise the query block keeps its name and is
				// never counted as taken in validNames.
				if (rv.getPropertyValue("typedInSQLRootNode") == null || rv.getPropertyValue("name") == null) {
					continue;
				}
				IXQEQueryNode child = rv.getChild(0);
				if (child.getType()== SQLNodeTypeEnum.SQLNATIVESQL && ((SQLNativeSql)child).isPassThrough()) {
					continue;
				}
			}
			rangeVars.add(rv);
		}
		// A governor value replaces the environment limit only when the environment limit is
		// positive and the governor is nonzero; a limit of zero or less is never overridden.
		int maxLength = RQPUtilities.getMaxTableNameLength(environment);
        if (maxLength > 0) {
           int govMaxLength = node.getGovernors().getMaxTableNameLength();
           if (govMaxLength != 0) {
               maxLength = govMaxLength;
           }
        }
                
		// validNames doubles as the set of taken names, so every generated name is added here and
		// later renames cannot reuse it.
		HashSet<String> validNames = new HashSet<String>();
		HashSet<String> duplicatedRangeVars = new HashSet<String>();
		//Find valid names 
		for (int i = 0; i < rangeVars.size(); ++i) {
			IXQEQueryNode rangeVar = rangeVars.get(i);
			String rangeVarName = (String) rangeVar.getPropertyValue("name");
			boolean isValidSqlIdentifier = RQPNameGenerator.isValidSqlIdentifier(rangeVarName, maxLength);
			if (isValidSqlIdentifier) {
				// A name seen twice is recorded as duplicated but stays in validNames, so the
				// first loop leaves both holders alone; the FROM-clause loop below decides which
				// one is renamed.
				if (validNames.contains(rangeVarName)) duplicatedRangeVars.add(rangeVarName);
				validNames.add(rangeVarName);
			}
		}
		//Generate unique and valid names for the range vars whose names are not valid. These names 
		//could be long or duplicated or match reserved words.
		//We iterate rangeVars in reversed order because for any nested for clauses in $tablex, we would use inner range var in SQL.
		//Doing this in reversed order will make sure that if $c and $d in the following example share the same tablee, $d will 
		//end up being renamed.
		//"for $c in $tablex, [for $d in source[$tablex]/tablea/child][...]"
		for (int j = rangeVars.size() - 1; j >= 0; --j) {
			IXQEQueryNode rangeVar = rangeVars.get(j);
			String oldName = (String) rangeVar.getPropertyValue("name");
			// A duplicate that is itself valid is never renamed here, because validNames already
			// contains it.
			if (!validNames.contains(oldName)) {
              modifyCorrelationName(maxLength, validNames, j, rangeVar, oldName);
			}
		}
		//Try avoiding over qualification change. In DB2, you are required to use correlation name for a table in FROM clause whenever you need
		//to reference the table in where, left, on or select clause. When you have [selectlist from sales_staff "sales_staff"/E], 
		//sales_staff is not the table name but is a correlation name for the table. To avoid the over-qualification change in RQP, 
		//"sales_staff"/E will become "sales_staffErp"/E and sales_staff will never be long or duplicated enough to cause new name
		//generated for the item in the from clause, [sales_staff.[sales_staff].id] is automatically turned into 
		//"sales_staffErp"/$sqlext_1. The fix is to make sure that no duplicated correlation name is introduced for the table in FROM clause.
		for (int j = rangeVars.size() - 1; j >= 0; --j) {			
			IXQEQueryNode rangeVar = rangeVars.get(j);
			String oldName = (String) rangeVar.getPropertyValue("name");
			IXQEQueryNode parent = rangeVar.getParent();
			// Only range vars inside a parent of type 301022 marked createdForNorbeviaSQL are
			// considered, and they are renamed even when their name is valid.
			if (parent != null && parent.getType() == SQLNodeTypeEnum.SQLWITH && parent.getPropertyValue("createdForNorbeviaSQL") != null
				&& (existSameTableNameInFromClauseOf(rangeVar) || duplicatedRangeVars.contains(oldName))) {
              modifyCorrelationName(maxLength, validNames, j, rangeVar, oldName);
			}
		}
		
		((RQPSql)node).setMaxTableNameLength(maxLength);
		node.setPropertyValue(TRANSFORMATION_HAS_BEEN_DONE, "");
	}
	
	private void modifyCorrelationName(int maxLength, HashSet<String> validNames, int index, IXQEQueryNode rangeVar, String oldName) {
        // The index and validNames are passed so the generated name avoids every taken name;
        // validNames is handed in so that the new name can be recorded as taken.
        String newName = RQPNameGenerator.getUniqueColumnOrTableName(validNames, oldName, index, maxLength, true);
        //When a query block is renamed, the tableName attribute of the SQLQueryItems within its queryItemList is changed as well.
        if (rangeVar.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK) {
        	SQLQueryItemList bindItems = ((SQLQueryBlock)rangeVar).getQueryItemList();
        	for (SQLQueryItem item : bindItems) {
        		item.setTableName(newName);
        	}
        }
        // Must run before the name property is overwritten, because updateCorrelationName reads
        // the old name from that property.
        updateCorrelationName(rangeVar, newName);
        rangeVar.setPropertyValue("name", newName);
        // Keeping the old name lets lateral range var lists, which may still hold it, be matched
        // later.
        rangeVar.setPropertyValue("originalName", oldName);
	}

	 /**
    Find the datasource the SQLRangeVar is on;
    Try SQLIdentifier,SQLParameterMarker, SQLRangeVar
    search SQLIdentifiers for their type and datasource property because they should
    have them set by this point, if not, we tried.
    @param node
    @return datasource
	 */
	public static IDataSource getDataSource(IXQEQueryNode node, PlanningEnvironment planningEnv)
	{   IDataSource dataSource = null;
	    String databaseName = null;
	    SQLIdentifier identifierNode = null;
	    // Get all the sqlIdentifers under this parameter marker
	    int[] types = {SQLNodeTypeEnum.SQLRELATION, SQLNodeTypeEnum.SQLCALL};
	    IXQEQueryNode[] sqlIdNodes = node.getDescendantsOfTypes(types, true);
	
	    // I needed a SQlIdentifier, so if its a sqlParameterMarker, its a query
	    if( sqlIdNodes.length>0)
	    {	identifierNode = (SQLIdentifier)sqlIdNodes[0];
	    }
	    //Case sqlRangeVar->sqlBlock. No SQLIdentifier below sqlRangeVar which contains sql Block
	    if (identifierNode == null) {
	    	// Reached only when no 301016 or 301061 descendant exists; the range var's own data
	    	// source is used only when its first child is an identifier.
	    	SQLRangeVar sqlRangeVar = (SQLRangeVar)node.getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLRANGEVAR, true);
	    	if (sqlRangeVar != null && sqlRangeVar.getChild(0) != null && sqlRangeVar.getChild(0) instanceof SQLIdentifier) {
	    		return sqlRangeVar.getDataSource();
	    	}
	    }
	    if (identifierNode != null)
	    {	 //Resolve Secondary RangeVar identifiers too.
	        databaseName = identifierNode.getDatabaseName();
	        // A null database name means binding already attached the data source; a named
	        // database is looked up or created through the planning environment.
	        if(databaseName==null)
	        {   //this should have been set during binding, and if it was, we are done.
	            dataSource = identifierNode.getDataSource();
	        }
	        else
	        {   //we don't know which database it is stored in
	            dataSource = SQLBinderUtil.findOrCreateDataSource(planningEnv,identifierNode);
	        }
		    if(dataSource==null)
		    {   //if we still haven't found it then check any select block inside the node before
		        //using the relations
		    	SQLQueryBlock qblockNode = (SQLQueryBlock)node.getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLQUERYBLOCK, false);
		    	if(qblockNode != null)
		    	{	dataSource = qblockNode.getDataSource();
		    	}
		    	if(dataSource==null)
	
		    	{   // if we can't resolve that then let's look at the relations
		    	    IXQEQueryNode[] relations = node.getDescendantsOfType(SQLNodeTypeEnum.SQLRELATION, false);
		    	    // Returns the first relation that resolves to a data source, so relation order
		    	    // decides the result when relations disagree.
		    	    for(IXQEQueryNode relationNode:relations)
		    	    {	identifierNode = (SQLRelation)relationNode;
		        		databaseName = identifierNode.getDatabaseName();
		    	        if(databaseName==null)
		    	        {   dataSource = identifierNode.getDataSource();
		    	        }
		    	        else
		    	        {   //we don't know which database it is stored in
		    	            dataSource = SQLBinderUtil.findOrCreateDataSource(planningEnv,identifierNode);
		    	        }
		    	        if(dataSource != null)
		    	        {   return dataSource;
		    	        }
		    	    }
		    	}
		    }
	
	
	    }
	    return dataSource;
	}
	
	private boolean existSameTableNameInFromClauseOf(IXQEQueryNode inputRangeVar) {
		// Throws if the name property is null; callers only pass range vars that went through the
		// earlier name checks.
		String lowerCaseName = ((String)inputRangeVar.getPropertyValue("name")).toLowerCase();
		if (inputRangeVar.getChild(0).getType() == SQLNodeTypeEnum.SQLNATIVESQL && !((SQLNativeSql)inputRangeVar.getChild(0)).isPassThrough()) {
			String sqlText = ((SQLNativeSql)inputRangeVar.getChild(0)).getSqlString();
			String upperCaseName = lowerCaseName.toUpperCase();
			// Native SQL is matched by substring in all lower case or all upper case only, so
			// mixed-case text is missed and a name inside a longer word still counts as a match.
			if (sqlText.indexOf(lowerCaseName) != -1 || sqlText.indexOf(upperCaseName) != -1)
				return true;
			else 
				return false;
		} else {
		    IXQEQueryNode[] children = inputRangeVar.getDescendantsOfTypes(new int[] {SQLNodeTypeEnum.SQLRELATION, SQLNodeTypeEnum.SQLRANGEVAR}, false);
		    for (IXQEQueryNode child : children) {
		    	if (child.getType() == SQLNodeTypeEnum.SQLRELATION) {
		    		if (((SQLRelation)child).getName().toLowerCase().equals(lowerCaseName)) return true;
		    	} else {
		    		if (((SQLRangeVar)child).getName().toLowerCase().equals(lowerCaseName)) return true;
		    	}
		    }
		    return false;
		}
	}
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) 
	{	Object done = node.getPropertyValue(TRANSFORMATION_HAS_BEEN_DONE);
		return done == null ;
	}
	
	private void updateCorrelationName(IXQEQueryNode rangeVar, String newTableName) {
		String oldName = (String)rangeVar.getPropertyValue("name");
		IXQEQueryNode parent = rangeVar.getParent();
		if (parent == null) return;
		//case 1: renaming for SQLRangeVar subType NESTED_QUBQUERY/Relation
		if (parent.getType() == SQLNodeTypeEnum.SQLWITH) {
			Object sqlRelation = rangeVar.getPropertyValue("sqlRelationReference");
			if (sqlRelation !=null)
			{
				updateSQLColumnsWithinParentQuery((SQLRelation)sqlRelation, newTableName);
				((SQLRelation)sqlRelation).setName(newTableName); 
				rangeVar.removeProperty("sqlRelationReference");
			}
			
			// Only CTEs after this one in the WITH clause can refer to it, so the scan starts one
			// past its position.
			int childrenOfSqlWith = parent.getNumberChildren();
			int ctePositionInWithClause = GenerateCTEInWithClauseForRQPSubQuery.getCtePositionInWithClause(rangeVar);
			for (int i = ctePositionInWithClause + 1; i < childrenOfSqlWith; i++) {
				IXQEQueryNode cteToUpdate = parent.getChild(i);
				List<IXQEQueryNode> allRelations = cteToUpdate.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLRELATION, false);
				List<IXQEQueryNode> relations = new ArrayList<IXQEQueryNode>();
				if (cteToUpdate instanceof SQLRangeVar) {
					SQLRangeVar aRangeVar = (SQLRangeVar)cteToUpdate;
					for (IXQEQueryNode relation : allRelations) {
						SQLRelation aRelation = (SQLRelation)relation;
						// Inside a range var CTE, relations qualified by a database name point at
						// real tables, not at this CTE, so they are skipped.
						if (aRelation.getDatabaseName() != null) continue;
						relations.add(relation);
					}
				} else {
					relations = allRelations;
				}
				for (IXQEQueryNode relationNode : relations) {
					SQLRelation relation = (SQLRelation)relationNode;
					if (relation.getName().equals(oldName) && !relation.isDatabaseTable() && relation.isEligibleForRenaming(rangeVar)) {
						SQLRangeVar sqlRangeVar = (SQLRangeVar)relation.getAncestorOfType(SQLNodeTypeEnum.SQLRANGEVAR);
						// For a simple database subquery without a 301018 child, the enclosing
						// range var is renamed instead of the relation, and its columns are matched
						// by the range var's former name.
						String columnOldName = oldName;
						if (sqlRangeVar != null && sqlRangeVar.getSubQueryType() != null && sqlRangeVar.getSubQueryType().equals(SQLRangeVar.PropertySubqueryTypeEnum.SIMPLE_DBQUERY) && !sqlRangeVar.hasChildOfType(SQLNodeTypeEnum.SQLSETOPERATOR)) {
							columnOldName = (String)sqlRangeVar.getPropertyValue("name");
							sqlRangeVar.setPropertyValue("name", newTableName);
						} else {
							relation.setName(newTableName); 
						}
						List<IXQEQueryNode> columns  = cteToUpdate.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLCOLUMN, false);
						updateTableNameInSqlColumns(columnOldName, newTableName, columns);
					}
				}
			}
		//Following scenario include RangeVar, cross join, left join. We want to update two relation joined together.
		} else {
		   updateSQLColumnsWithinParentQuery(rangeVar, newTableName);
		}
	}

	private void updateSQLColumnsWithinParentQuery(IXQEQueryNode rangeVar, String newTableName) {
		int[] types = new int[]{SQLNodeTypeEnum.SQLRANGEVAR, SQLNodeTypeEnum.SQLSETOPERATOR, SQLNodeTypeEnum.SQLCOMPARISON, SQLNodeTypeEnum.SQLIN, RQPNodeTypeEnum.RQPQUERY, RQPNodeTypeEnum.RQPSQL};
		IXQEQueryNode ancestor = rangeVar;
		IXQEQueryNode parent  = rangeVar.getParent();
		// Climbs until the parent is one of the listed types; this assumes such an ancestor
		// exists, because a null parent would throw.
		while (!parent.isOfTypes(types)) {
			ancestor = parent;
			parent = parent.getParent();
		}
		// Passing 301007 as the third argument leaves columns of nested range vars out of the
		// rename.
		List<IXQEQueryNode> columns  = ancestor.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLCOLUMN, false, SQLNodeTypeEnum.SQLRANGEVAR);
		
		if (rangeVar.getType() == SQLNodeTypeEnum.SQLRANGEVAR) {
			//For a lateral range var, we need to explore all the range vars in its root query block for SQLColumns, which might reference the parent we are attempting to rename.
			SQLRangeVar sqlRangeVar = (SQLRangeVar)rangeVar;
			ArrayList<String> lateralRangeVarNames = sqlRangeVar.getLateralSQLRangeVars();
			if (lateralRangeVarNames != null) {
				ArrayList<String> updatedLateralRVNames = new ArrayList<String>();
				IXQEQueryNode parentOfRangeVar = rangeVar.getParent();
				IXQEQueryNode[] rangeVarSiblings = parentOfRangeVar.getChildrenOfTypeOrdered(SQLNodeTypeEnum.SQLRANGEVAR);
				// The lateral list is rebuilt with current names so later renames still match;
				// siblings matched only by original name are stored under their new name.
				for (int i = rangeVarSiblings.length - 1; i >= 0; i--) {
					SQLRangeVar current = (SQLRangeVar)rangeVarSiblings[i];
					if (lateralRangeVarNames.contains(current.getName()) || lateralRangeVarNames.contains(current.getOriginalName())) {
						List<IXQEQueryNode> moreColumns  = current.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLCOLUMN, false, SQLNodeTypeEnum.SQLRANGEVAR);
						columns.addAll(moreColumns);
						updatedLateralRVNames.add(current.getName());
					}
				}
				sqlRangeVar.setLateralSQLRangeVars(updatedLateralRVNames);	
			}
		}
		updateTableNameInSqlColumns((String)rangeVar.getPropertyValue("name"), newTableName, columns);
	}
	
	private void updateTableNameInSqlColumns(String oldTableName, String newTableName, List<IXQEQueryNode> columns) {
		for (IXQEQueryNode c : columns) {
		    SQLColumn column = (SQLColumn)c;
			String tableName = column.getTableName();	
			if (tableName != null) {
				//only update if it's referring to the range var/relation we renamed.
				if (tableName.equals(oldTableName)) {
					column.setTableName(newTableName);
				}
			} else {
				String[] idChains = column.getIdentifierChain();
				// With no table name set, every qualifier in the chain except the last element,
				// which is the column itself, is checked; for a.b.c, b is checked first and then
				// a.
				for (int j = idChains.length - 2; j >= 0; j--) {
					if (idChains[j].equals(oldTableName)) {
						column.setTableName(newTableName);
						break;
					}
				}
			}
		}
	}
}
