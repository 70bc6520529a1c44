package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLTableFunction;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLWith;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Moves a sub-query (a range variable or a typed-in SQL query block) into the enclosing WITH
 * clause as a common table expression, and leaves a relation that references it in the sub-query's
 * place. Runs bottom up, so inner sub-queries become CTEs before the ones that contain them.
 */
public class GenerateCTEInWithClauseForRQPSubQuery extends Transformation {
    public static final String PROP_BOOL_NEED_NEW_NAME_FOR_CTE = "needNewNameForCTE";
    public static final String PROP_RELATION_REFERENCE = "sqlRelationReference";
    /**
     * Set on enclosing range variables once a CTE name clash is found below them. A marked range
     * variable can then never reuse a CTE.
     */
    private static final String PROP_CTE_NOT_REUSABLE = "cteNotReusable";

    public GenerateCTEInWithClauseForRQPSubQuery() {
        mName = "Generate common table expressions of WITH clause for RQP sub-queries";
        mPassNumbers = new int[] { 58 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLRANGEVAR, SQLNodeTypeEnum.SQLQUERYBLOCK };
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        String initialRangeVarName = getName(node);

        // Without a WITH ancestor there is no place for a CTE, so the node is left as is.
        // passesNodeCondition only guarantees one for range variables and for query blocks that
        // are not under the LOWEST_SUMMARY_SUBQUERY cache policy.
        SQLWith sqlWith = (SQLWith) node.getAncestorOfType(SQLNodeTypeEnum.SQLWITH);
        if (sqlWith == null) {
            return;
        }
        List<String> cteNameList = sqlWith.getNameList();

        // The parent and the position have to be captured before detach or move, because the
        // replacing relation is inserted at this exact slot.
        IXQEQueryNode parentOfRangeVar = node.getParent();
        int rangeVarPosition = parentOfRangeVar.getPositionOfChild(node);

        // For a range variable, try to reuse an existing CTE of the WITH clause.
        // For a query block, a CTE with the same name forces a new name.
        if (node.getType() == SQLNodeTypeEnum.SQLRANGEVAR) {
            IXQEQueryNode existingCte = findExistingCteThatCanBeReused(sqlWith, node);
            // completeProjectionListOfExistingCTE can change the existing CTE by appending columns
            // to it. It can also set the need-new-name flag and return false, in which case the
            // code falls through and creates a new CTE.
            if (existingCte != null && completeProjectionListOfExistingCTE(existingCte, node)) {
                // Reuse the existing CTE: replace the sub-query by a relation referencing it
                node.detach();
                SQLRelation sqlRelation = (SQLRelation) environment.getNodeFactory()
                        .createNode(SQLNodeTypeEnum.SQLRELATION);
                String newName = getName(existingCte);
                String fullQSName = getFullQSName(existingCte);
                sqlRelation.setName(newName);
                if (fullQSName != null) {
                    sqlRelation.setPropertyValue("fullQSName", fullQSName);
                }
                parentOfRangeVar.addChild(sqlRelation, rangeVarPosition);

                // The reused CTE may carry an indexed name such as NAME_SUB2 while the sub-query
                // was still named NAME_SUB. Parent columns are retargeted only when the two names
                // differ.
                if (!newName.equals(initialRangeVarName)) {
                    // Columns of the parent query still refer to the sub-query's name
                    updateSQLColumnsInParentQuery(initialRangeVarName, newName, parentOfRangeVar);
                }

                return;
            }
        } else if (node.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK) {
            if (findExistingQueryBlockCteWithSameName(sqlWith, node) != null) {
                // A CTE with the same name already exists
                node.setPropertyValue(GenerateCTEInWithClauseForRQPSubQuery.PROP_BOOL_NEED_NEW_NAME_FOR_CTE, true);
            }
        }

        String cteName;
        // Keep the initial name when no new name is needed
        if (canUseSameNameForCte(node)) {
            cteName = initialRangeVarName;
            // The index map is assumed to be present on the WITH node. Recording 1 here means that
            // the next clash on this name produces the suffix 2.
            HashMap<String, Integer> identifierIndex = (HashMap<String, Integer>) sqlWith.getPropertyValue("identifierIndex");
            identifierIndex.put(initialRangeVarName, 1);
        }
        // Otherwise rename the CTE by appending an index to its initial name and
        // update the columns of the parent query that refer to it
        else {
            // Get a new name for the CTE
            cteName = getNewIdentifierForCte(initialRangeVarName, sqlWith);

            // The name before renaming is recorded here. Later calls to getQuerySubjectName and
            // buildRelationNameMap use it to match renamed CTEs back to the original name.
            node.setPropertyValue("originalName", getName(node));
            setName(node, cteName);

            updateSQLColumnsInParentQuery(initialRangeVarName, cteName, parentOfRangeVar);

            if (node.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK) {
                // The item list is copied before its table names are rewritten. This keeps any
                // other holder of the original list unchanged.
                SQLQueryItemList list = ((SQLQueryBlock) node).getQueryItemList().copy();
                ((SQLQueryBlock) node).setQueryItemList(list);
                for (int i = 0; i < list.size(); i++) {
                    SQLQueryItem item = list.get(i);
                    item.setTableName(cteName);
                }
            }
        }

        // Move the sub-query into the WITH clause, before the CTE that contains it
        int ctePositionInWithClause = getCtePositionInWithClause(node);
        // Once this move is done, node.getParent() is the WITH clause. That is why the parent and
        // position captured earlier are used below.
        node.move(sqlWith, ctePositionInWithClause);
        cteNameList.add(ctePositionInWithClause, cteName);

        // Replace the sub-query by a relation referencing the new CTE
        SQLRelation sqlRelation = (SQLRelation) environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLRELATION);
        sqlRelation.setName(cteName);
        String fullQSName = getFullQSName(node);
        if (fullQSName != null) {
             sqlRelation.setPropertyValue("fullQSName", fullQSName);
        }
        parentOfRangeVar.addChild(sqlRelation, rangeVarPosition);
        // Remember the relation that references the CTE
        if (sqlRelation.getAncestorOfType(SQLNodeTypeEnum.SQLSUBQUERY) != null) {
            node.setPropertyValue(PROP_RELATION_REFERENCE, sqlRelation);
        }
    }

    private String getName(IXQEQueryNode node) {
        String initialRangeVarName;
        if (node.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK) {
            initialRangeVarName = ((SQLQueryBlock) node).getName();
        } else {
            initialRangeVarName = ((SQLRangeVar) node).getName();
        }
        return initialRangeVarName;
    }

    private String getFullQSName(IXQEQueryNode node) {
        return (String) node.getPropertyValue("fullQSName");
    }

    private void setName(IXQEQueryNode node, String newName) {
        if (node.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK) {
            ((SQLQueryBlock) node).setName(newName);
        } else {
            ((SQLRangeVar) node).setName(newName);
        }
    }

    /**
     * Walks up until it reaches the child that sits directly under a WITH node, and returns that
     * child's index. Returns -1 when the walk reaches the root without finding a WITH node.
     */
    public static int getCtePositionInWithClause(IXQEQueryNode currentRangeVar) {
        // Position of the ancestor that is a direct child of the WITH clause
        IXQEQueryNode parent = currentRangeVar.getParent();
        if (parent == null) {
            return -1;
        } else if (parent.getType() == SQLNodeTypeEnum.SQLWITH) {
            return parent.getPositionOfChild(currentRangeVar);
        } else {
            return getCtePositionInWithClause(parent);
        }
    }

    private boolean canUseSameNameForCte(IXQEQueryNode inputRangeVar) {
        // Only whether the flag is present matters. Its value is never read.
        if (inputRangeVar.getPropertyValue(PROP_BOOL_NEED_NEW_NAME_FOR_CTE) != null) {
            return false;
        } else {
            return true;
        }
    }

    private IXQEQueryNode findExistingCteThatCanBeReused(SQLWith sqlWithNode, IXQEQueryNode inputNode) {
        SQLRangeVar inputRangeVar = (SQLRangeVar) inputNode;
        // The comparison uses the query subject name, so a sub-query that was renamed with an
        // index suffix can still match its original CTE.
        String inputRangeVarName = getQuerySubjectName(inputRangeVar);
        // Whether a CTE with the same name exists in the WITH clause
        boolean foundCteNameMatch = false;

        for (IXQEQueryNode child : sqlWithNode.getChildrenOfType(SQLNodeTypeEnum.SQLRANGEVAR)) {
            SQLRangeVar cte = (SQLRangeVar) child;

            IXQEQueryNode childOfRangeVar = cte.getChild(0);
            RQPQuery rqpQuery;
            // The assignment to rqpQuery happens only for a way to skip CTEs that have a v5ref.
            // The variable itself is not used afterwards.
            if (childOfRangeVar.getType() == RQPNodeTypeEnum.RQPQUERY && 
                ( rqpQuery = (RQPQuery) childOfRangeVar ).getPropertyValue("v5ref") != null){
            	// CTEs whose RQPQuery still carries a v5ref are not considered for reuse
                continue;
            }
            String cteName = getQuerySubjectName(cte);
            if (cteName.equals(inputRangeVarName)) {	//cte name matches sub-query name
            	foundCteNameMatch = true;
            	if(canReuseCTE(inputRangeVar, cte)){
            		return cte;
            	}
            }
        }

        // No same name CTE can be reused, but one exists,
        // so a different CTE name is needed
        if (foundCteNameMatch) {
            inputRangeVar.setPropertyValue(PROP_BOOL_NEED_NEW_NAME_FOR_CTE, true);
            // the enclosing sub-queries cannot be reused either
            markUpperSubQueriesNotReusable(inputRangeVar);
        }

        return null;
    }
    
    /**
     * Reuse is refused when reuse has been blocked, when either side has a determinant, or when
     * the filters differ.
     */
    private boolean canReuseCTE(SQLRangeVar inputRangeVar, SQLRangeVar cte){
    	//check if it was already marked as "not reusable"
    	if(inputRangeVar.getPropertyValue(PROP_CTE_NOT_REUSABLE) != null)
    		return false;
    	if(hasDeterminant(inputRangeVar, cte))
    		return false;
    	if(hasDifferentFilter(inputRangeVar, cte))
    		return false;
    	
    	return true;
    } 

    private void markUpperSubQueriesNotReusable(SQLRangeVar inputRangeVar){
    	IXQEQueryNode[] sqlRangeVars = inputRangeVar.getAncestorsOfType(SQLNodeTypeEnum.SQLRANGEVAR);
    	for(IXQEQueryNode rv: sqlRangeVars){
    		SQLRangeVar rangeVar = (SQLRangeVar)rv;
    		//skip tables and range variables that are already CTEs of the WITH clause
    		if(rangeVar.getNumberChildren() != 0 && rangeVar.getChild(0).getType()!= SQLNodeTypeEnum.SQLRELATION
    		   && rangeVar.getParent().getNodeType()!= SQLNodeTypeEnum.SQLWITH){ 
    			rangeVar.setPropertyValue(PROP_CTE_NOT_REUSABLE, true);
    		}
    	}
    }
    
    private String getQuerySubjectName(SQLRangeVar sqlRangeVar){
        // The full query subject name, else the original name, else the current name
    	String inputRangeVarName = getFullQSName(sqlRangeVar);
    	if (inputRangeVarName == null) {
    		inputRangeVarName = sqlRangeVar.getOriginalName();
    	}
    	if (inputRangeVarName == null) {
    		inputRangeVarName = sqlRangeVar.getName();
    	}
    	
    	return inputRangeVarName;
    }
    
    private IXQEQueryNode findExistingQueryBlockCteWithSameName(SQLWith sqlWithNode, IXQEQueryNode inputNode) {
        // Find existing SQL query block cte with same name if any
        String inputNodeName = ((SQLQueryBlock) inputNode).getName();
        IXQEQueryNode[] sqlWithChildren = sqlWithNode.getChildren();

        for (IXQEQueryNode child : sqlWithChildren) {
            if (child.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK) {
                String blockName = ((SQLQueryBlock) child).getName();
                if ((blockName != null) && blockName.equals(inputNodeName)) {
                    return child;
                }
            }
        }

        return null;
    }

    private boolean hasDifferentFilter(SQLRangeVar inputRangeVar, SQLRangeVar cte ) {
        // Index 0 is the input side and index 1 is the CTE side. These flags only track a filter
        // converted from a summary filter on child types 801012 and 801024. For 801017, the actual
        // SQLFilter is compared instead.
        boolean [] hasFilter = new boolean[] {
                false, false
        };
        SQLFilter filter1 = null, filter2 = null;
        IXQEQueryNode child = inputRangeVar.getChild(0);
        if (child.getType() == RQPNodeTypeEnum.RQPFOOTERQUERY || child.getType() == RQPNodeTypeEnum.RQPSUMMARYQUERY) {
            if (child.getPropertyValue("hasFilterConvertedFromSummaryFilter") != null) {
                hasFilter[0] = true;
            }
        } else if (child.getType() == RQPNodeTypeEnum.RQPQUERY) {
                filter1 = getSQLFilterNode(child);
        }

        child = cte.getChild(0);
        if (child.getType() == RQPNodeTypeEnum.RQPFOOTERQUERY || child.getType() == RQPNodeTypeEnum.RQPSUMMARYQUERY) {
            if (child.getPropertyValue("hasFilterConvertedFromSummaryFilter") != null) {
                hasFilter[1] = true;
            }
        } else if (child.getType() == RQPNodeTypeEnum.RQPQUERY) {
                filter2 = getSQLFilterNode(child);
        }

        // When there's one filter expression but the other has no filter present
        // we return true. Meaning that the CTE(if exist) does not match the range variable
        // and a new one will be created.
        if ((filter1 != null && filter2 == null) || (filter1 == null && filter2 != null)) {
            return true;
        }

        // At this point either both filters are present or both are null. When both are null, the
        // answer falls back to comparing the summary-filter flags.
        if (filter1 != null) {
            return !filter1.isSameExpression(filter2, false);
        } else {
            return hasFilter[0] != hasFilter[1];
        }
    }

    private SQLFilter getSQLFilterNode(IXQEQueryNode node) {
        // The search follows only first children, depth first. It stops at a nested range variable
        // or relation, so filters that belong to inner sub-queries are ignored.
        if (node.getType() == SQLNodeTypeEnum.SQLFILTER) {
            return (SQLFilter) node;
        } else if (node.getType() == SQLNodeTypeEnum.SQLRANGEVAR || node.getType() == SQLNodeTypeEnum.SQLRELATION) {
            return null;
        } else if (node.getNumberChildren() > 0) {
            return getSQLFilterNode(node.getChild(0));
        }
        return null;
    }

    private boolean hasDeterminant(SQLRangeVar inputRangeVar, SQLRangeVar cte) {
        return ((inputRangeVar.getPropertyValue("hasDeterminant") != null) || (cte
                .getPropertyValue("hasDeterminant") != null));
    }

    /**
     * Returns false only when the same alias maps to a different original column in the existing
     * CTE, and in that case the need-new-name flag is also set. Otherwise, missing columns are
     * moved into the CTE's output list and the method returns true. This includes the trivial
     * cases where there is nothing to compare.
     */
    private boolean completeProjectionListOfExistingCTE(IXQEQueryNode cteOfWithClause, IXQEQueryNode inputNode) {
        if (inputNode.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK) {
        	// for SQLQueryBlock, the existing cte is reused as is
        	return true;
        }
        
        SQLRangeVar inputRangeVar = (SQLRangeVar) inputNode;

        if (inputRangeVar.getSubQueryType() != SQLRangeVar.PropertySubqueryTypeEnum.RMSQLCALCFILTER_OR_RMMODELQUERYASVIEW) {
            return true; 
        }

        SQLValueList rangeVarValueList = inputRangeVar.getOutputList();
        if (rangeVarValueList == null){
            return true;
        }
        
        SQLValueList cteValueList = ((SQLRangeVar) cteOfWithClause).getOutputList(); 
        
        if (cteValueList == null){
            return true;
        }
        List<IXQEQueryNode> derivedColumns = new ArrayList<IXQEQueryNode>();
        for (IXQEQueryNode column : cteValueList.getChildren()) {
            derivedColumns.add(column);
        }
        // The derivedColumns contain all the columns defined in the CTE,
        // and the rangeVarValueList contains the columns needed by the parent of the sub-query.
        // When we reuse the CTE, all the needed columns must be included in the CTE.
        // Category 1: Column in rangeVarValueList and derivedColumns
        //   a. Same original column name: no action is needed
        //   b. Different original column name: a new CTE is needed
        // Category 2: Column in rangeVarValueList but not in derivedColumns:
        //   the column is appended to the CTE
        
        
        // First verify the aliases. The same alias must refer to the same original column name
        for(IXQEQueryNode projection : rangeVarValueList.getChildren()){
            // The code assumes every output entry on the input side is an SQLAlias. On the CTE
            // side, entries that are not aliases (type 301028) are skipped.
            String aliasName = ((SQLAlias)projection).getName();
            String origColName = GenerateCTEInWithClauseForRQPSubQuery.getOriginalColumnName((SQLAlias)projection);
            for( IXQEQueryNode derivedCol : derivedColumns){
                if( derivedCol.getType() != SQLNodeTypeEnum.SQLALIAS )
                    continue;
                if( aliasName.equals( ( (SQLAlias) derivedCol).getName() ) ) {
                    String derivedColOrigName = GenerateCTEInWithClauseForRQPSubQuery.getOriginalColumnName((SQLAlias)derivedCol);
                    if (origColName.equals(derivedColOrigName)) { // alias names and original column name matches
                        continue; // Case 1a, no action is needed
                    } else {// Case 1b. alias names matches, original Col name does not match
                            inputRangeVar.setPropertyValue(GenerateCTEInWithClauseForRQPSubQuery.PROP_BOOL_NEED_NEW_NAME_FOR_CTE, true);
                            return false; 
                    }
                }
            }
        }
                
        // Deal with case 2, the columns in the projection list not in the derived table
        // buildRelationNameMap is CPU intensive, only do it if required
        HashMap<String, String> relationNameMap = null;
        for(IXQEQueryNode projection : rangeVarValueList.getChildren()){
            String aliasName = ((SQLAlias)projection).getName();
            boolean found = false;
            for( IXQEQueryNode derivedCol : derivedColumns){
                if( derivedCol.getType() != SQLNodeTypeEnum.SQLALIAS )
                    continue;
                if( aliasName.equals( ( (SQLAlias) derivedCol ).getName() ) ){
                    found = true;
                    break;
                }
            }
            if( ! found ){
                // append columns to the CTE value list, but need to update table names in the columns
                if (relationNameMap == null) {
                    relationNameMap = buildRelationNameMap(inputRangeVar, cteOfWithClause);
                }
                for (String oldRelationName : relationNameMap.keySet()) {
                    // Table names in a moved column still name the sub-query's relations. They are
                    // rewritten to the CTE's names so the column resolves inside the CTE.
                    updateSQLColumns(oldRelationName, relationNameMap.get(oldRelationName), projection);
                }

                // The projection is moved out of the sub-query's output list, not copied. Adding
                // it to derivedColumns stops a later duplicate alias from being appended a second
                // time.
                projection.move(cteValueList);
                derivedColumns.add(projection);
            }
        }
        return true;
    }
    
    // Map relation names of the sub-query to the matching relation names of the CTE
    private HashMap<String, String> buildRelationNameMap(SQLRangeVar currentRangeVar, IXQEQueryNode cteOfWithClause) {
        List<IXQEQueryNode> relations1 = currentRangeVar.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLRELATION, false);
        List<IXQEQueryNode> relations2 = cteOfWithClause.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLRELATION, false);
        SQLWith sqlWith = (SQLWith) cteOfWithClause.getParent();
        HashMap<String, String> relationNameMap = new HashMap<String, String>();
        for (IXQEQueryNode relation1 : relations1) {
            String relation1Name = ((SQLRelation)relation1).getName();
            SQLRangeVar rVar1 = findSQLRangeVar(sqlWith, relation1Name);
            String originalName1 = null;
            if (rVar1 != null) {
                originalName1 = rVar1.getOriginalName();
            }
            String relation2Name = null;
            for( IXQEQueryNode relation2 : relations2){
                relation2Name = ((SQLRelation)relation2).getName();
                if(relation1Name.equals(relation2Name)) {
                    break;
                }
                if (originalName1 != null && originalName1.equals(relation2Name)) {
                    relationNameMap.put(relation1Name, relation2Name);
                    break;
                }
                SQLRangeVar rVar2 = findSQLRangeVar(sqlWith, relation2Name);
                String originalName2 = null;
                if (rVar2 != null) {
                    originalName2 = rVar2.getOriginalName();
                }
                if (originalName2 != null && originalName2.equals(relation1Name)) {
                    relationNameMap.put(relation1Name, relation2Name);
                    break;
                }
            }
        }
        return relationNameMap;
    }
    
    private SQLRangeVar findSQLRangeVar(SQLWith sqlWith, String relationName) {
        // Find SQLRangeVar node
        for( IXQEQueryNode node: sqlWith.getChildren()){
            if( node.getType() == SQLNodeTypeEnum.SQLRANGEVAR 
                      &&  relationName.equals(((SQLRangeVar)node).getName()))
                return (SQLRangeVar) node;
        }
        return null;
    }
    
    /**
     * Walks up from the sub-query's parent and rewrites table names in columns that can see the
     * sub-query. It stops at the first node type that is not listed, which marks the edge of the
     * parent query's scope.
     */
    public static void updateSQLColumnsInParentQuery( String oldTableName, String newTableName, IXQEQueryNode parentNode){
        boolean beyondParentQueryScope = false;
        switch( parentNode.getType() ){
            case SQLNodeTypeEnum.SQLFILTER:
            case SQLNodeTypeEnum.SQLJOIN:
                // Only the last child is updated, and only when there are at least two children.
                // This leaves the first child, which holds the sub-query's own relation,
                // untouched.
                int lastChildPos = parentNode.getNumberChildren()-1;
                if( lastChildPos > 0)
                    updateSQLColumns(oldTableName, newTableName, parentNode.getChild(lastChildPos));
                break;
            // These types pass through without any rewrite, but the walk still continues upward.
            case SQLNodeTypeEnum.SQLPRODUCT:
            case SQLNodeTypeEnum.SQLFROMCLAUSE:
                break;
                
            case SQLNodeTypeEnum.SQLPROJECT:
                IXQEQueryNode valueList = ( parentNode).getFirstChildByType(SQLNodeTypeEnum.SQLVALUELIST);
                if( valueList != null)
                    updateSQLColumns(oldTableName, newTableName, valueList);
                break;
                
            case SQLNodeTypeEnum.SQLGROUPBY:
                // Update group by list
                IXQEQueryNode groupByList = parentNode.getFirstChildByType(SQLNodeTypeEnum.SQLGROUPBYLIST);
                if( groupByList != null)
                    updateSQLColumns(oldTableName, newTableName, groupByList);
                valueList = parentNode.getFirstChildByType(SQLNodeTypeEnum.SQLVALUELIST);
                if( valueList != null)
                    updateSQLColumns(oldTableName, newTableName, valueList);
                break;
                
            default:
                beyondParentQueryScope = true;
                break;
        }
        if( !beyondParentQueryScope ){
            parentNode = parentNode.getParent();
            if (parentNode != null) {
                updateSQLColumnsInParentQuery(oldTableName, newTableName, parentNode);
            }
        }
    }
    
    /**
     * Relies on every descendant column having a table name that is not null. Table names are
     * compared exactly, with case taken into account.
     */
    private static void updateSQLColumns( String oldTableName, String newTableName, IXQEQueryNode node ){
        // Update all the descendant columns
        IXQEQueryNode[] columns = node.getDescendantsOfType(SQLNodeTypeEnum.SQLCOLUMN, false);
        for ( IXQEQueryNode column : columns) {
            SQLColumn sqlColumnNode = (SQLColumn) column;
            if (sqlColumnNode.getTableName().equals(oldTableName)) {
                sqlColumnNode.setTableName(newTableName);
            }
        }

    }
    
    private String getNewIdentifierForCte (String sqlRangeVarName, SQLWith sqlWith) {
        // Get a new name for the SQLRangeVar by appending the next index
        // recorded for the initial name
        // Example:
        // NAME_SUB already used once (map NAME_SUB -> 1): name = "NAME_SUB2", replace map( NAME_SUB -> 2 )
        // next time: name = "NAME_SUB3", replace map( NAME_SUB -> 3 )


        HashMap<String, Integer> identifierIndex = (HashMap<String, Integer>) sqlWith.getPropertyValue("identifierIndex");
        // With no entry yet, the index is 1, which gives the result NAME_SUB1.
        Integer index = identifierIndex.get(sqlRangeVarName);
        if (index == null) {
            index = 1;
        } else {
            Integer currentIndex = index;
            index = ++currentIndex;
        }

        identifierIndex.put(sqlRangeVarName, index);
        return sqlRangeVarName + index.toString();
    }
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        IXQEQueryNode parent = node.getParent();
        if (node.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK) {
            // False if the query block:
            // (1) is not the root node of the typed-in SQL
            // (2) is not transferred yet to RQPQuery
            // (3) is already a common table expression of WITH clause
            // (4) is still under an RQP node
            // (5) is not under WITH clause, unless the local cache policy is LOWEST_SUMMARY_SUBQUERY
            if (node.getPropertyValue("typedInSQLRootNode") == null) {
                traceQueryCondition(false, "SQLQueryBlock is not the root node of the typed-in SQL.", trace);
                return false;
            } else if ((parent == null) || (parent.getType() == V5NodeTypeEnum.SQLQUERY)) {
                traceQueryCondition(false, "SQLQueryBlock is not transfered yet to RQPQuery.", trace);
                return false;
            } else if (parent.getType() == SQLNodeTypeEnum.SQLWITH) {
                traceQueryCondition(false, "SQLQueryBlock is already a common table expression of WITH clause.", trace);
                return false;
            } else if (node.getAncestorOfType(V5NodeTypeEnum.QUERY) != null) {
                traceQueryCondition(false, "SQLQueryBlock is not transfered to RQPQuery.", trace);
                return false;
            } else if(RQPUtilities.getLocalCachePolicyFromGovernors(environment, node)!= Governors.LocalCachePolicy.LOWEST_SUMMARY_SUBQUERY &&
                    node.getAncestorOfType(SQLNodeTypeEnum.SQLWITH) == null) {
                traceQueryCondition(false, "SQLQueryBlock is not under WITH clause.", trace);
                return false;
            }

            return true;
        } else {

            // False if node:
            // (1) Is marked as a simple database query
            // (2) Represents a table name, not a sub-query
            // (3) Is a derived table of a database query subject
            // (4) Represents a table function, not a sub-query
            // (5) Has no parent or is already a common table expression of WITH clause
            // (6) Has no full query subject name and its first child is of type 301018
            // (7) Is not under a WITH clause created for Norbevia SQL
            // (8) Is the top sub-query of self referencing calculations created for query subject
            

            SQLRangeVar sqlRangeVar = (SQLRangeVar) node;

            if (sqlRangeVar.getSubQueryType() == SQLRangeVar.PropertySubqueryTypeEnum.SIMPLE_DBQUERY) {
                traceQueryCondition(false,
                        "SQLRangeVar is a sub-query under an RMSqlCalcFilter/RMModelQueryAsView query subject, "
                                    + "no need to convert to CTE.", trace);
                return false;
            } else if (node.getNumberChildren() == 0 || (node.getChild(0).getType() == SQLNodeTypeEnum.SQLRELATION) 
                       || (node.getChild(0).getType() == SQLNodeTypeEnum.SQLTABLESAMPLE)) {
                traceQueryCondition(false, "SQLRangeVar represents a table name, not a sub-query.", trace);
                return false;
            } else if (sqlRangeVar.getPropertyValue("derivedTableOfDBQS") != null) {
                traceQueryCondition(false, "SQLRangeVar is a sub-query under an RMSQLAsView, no need to convert to CTE.", trace);
                return false;
            } else if (node.getChild(0).getType() == SQLNodeTypeEnum.SQLTABLEVALUECONSTRUCTOR) {
                traceQueryCondition(false, "SQLRangeVar represents a table function, not a sub-query.", trace);
                return false;
            }
            if (node.getChild(0).getType() == SQLNodeTypeEnum.SQLTABLEFUNCTION) {
                SQLTableFunction sqlTableFunction = (SQLTableFunction) node.getChild(0);
                if(sqlTableFunction.getSubType().equals(SQLTableFunction.SubType.UNNEST) ) {
                    traceQueryCondition(false, "SQLRangeVar represents the UNNEST table function, not a sub-query.", trace);
                    return false;
                }
            }
            if (parent == null || parent.getType() == SQLNodeTypeEnum.SQLWITH) {
                traceQueryCondition(false, "SQLRangeVar is already a common table expression of WITH clause.", trace);
                return false;
            }

            // This case returns false without writing any trace message.
            if(sqlRangeVar.getPropertyValue("fullQSName") == null && (sqlRangeVar.getChild(0).getType() == SQLNodeTypeEnum.SQLSETOPERATOR)){
                return false;
            }

            IXQEQueryNode sqlWith = node.getAncestorOfType(SQLNodeTypeEnum.SQLWITH);
            // Only WITH clauses that carry the createdForNorbeviaSQL marker receive sub-query CTEs.
            // Typed-in SQL WITH clauses are left alone.
            if (sqlWith != null && sqlWith.getPropertyValue("createdForNorbeviaSQL") != null) {
                RQPQuery rqpQuery = (RQPQuery) sqlRangeVar.getFirstChildByType(RQPNodeTypeEnum.RQPQUERY);
                // Because && binds tighter than ||, this tests whether the child RQPQuery is
                // flagged, or whether the range variable itself is flagged through the static
                // check.
                if (rqpQuery != null && rqpQuery.isSubqueryForCalcsInQS() || RQPQuery.isSubqueryForCalcsInQS(sqlRangeVar)) {
                    // no CTE for the top sub-query of self-referencing calculations created for query subject
                    traceQueryCondition(false,
                            "CTE not generated for top subquery of self referencing calculations created for query subject", trace);
                	return false;
                }
                return true;
            } else {
                traceQueryCondition(false,
                        "SQLRangeVar is not under WITH clause or it's under a WITH clause of a typed-in SQL.", trace);

                return false;
            }
        }
    }

    /**
     * Falls back to the alias name when no original column name was recorded. This means that two
     * aliases with no recorded original names are compared by their alias names alone.
     */
    public static String getOriginalColumnName(SQLAlias sqlAlias){
        String origColName = sqlAlias.getOrigColumnName();
        if(origColName == null)
            origColName = sqlAlias.getName();
        return origColName;
    }
}
