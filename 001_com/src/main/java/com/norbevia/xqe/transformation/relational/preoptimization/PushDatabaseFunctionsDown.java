package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLSetOperator;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLWith;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.function.FunctionManager;
import com.norbevia.xqe.function.IFunction;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqe.transformation.relational.optimization.CreateSortForWindowedAggregates;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PushDatabaseFunctionsDown extends RQETransformation {

	public PushDatabaseFunctionsDown() {
		super();
		mName = "Push database functions to leaf queries.";
		mPassNumbers = new int[] {
		    11 };
		mTypes = new int[] { SQLNodeTypeEnum.SQLFUNCTION };
                mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
	}

	/**
	 * Moves a UDF call into the projection of each derived query found, replacing the call with a
	 * column reference to the new output column; when nothing is moved, the function is marked so
	 * it is not tried again.
	 */
	public void apply(IXQEQueryNode function, IPlanningEnvironment env) {
		SQLValueList projectionList = null;
		boolean moved = false;

		List<SQLQueryBlock> derivedQueryList = findDerivedQueryBlocks(function, env);
		IXQEQueryNode functionTemplate = derivedQueryList.size() > 1
		        ? env.getNodeFactory().deepCopyNode(function) : null;
		for (int derivedQueryIdx = 0; derivedQueryIdx < derivedQueryList.size(); derivedQueryIdx++) {
		    SQLQueryBlock derivedQuery = derivedQueryList.get(derivedQueryIdx);
		    
		    // each further derived query gets its own copy of the function
		    if (derivedQueryIdx > 0) {
		        XQENodeFactory f = env.getNodeFactory();
		        function = f.deepCopyNode(functionTemplate);
		    }
		    
			projectionList = derivedQuery.getOutputList();
			if (projectionList != null) {
				IXQENodeFactory f = env.getNodeFactory();
				SQLFid newFid = (SQLFid) f.createNode(SQLNodeTypeEnum.SQLFID);
				SQLFid copiedNewFid = null;
				int numOfColumns = projectionList.getNumberChildren();
				SQLFid fidUnderFunc = (SQLFid) function.getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLFID, false);
				int sourceNo = 0;
				int vColumnOffset = 0;
                                //figure out sourceNo
                                if (isChildOfJoinOrProductNode(derivedQuery)) {
                                    IXQEQueryNode joinOrProductNode = derivedQuery.getParent();
                                    sourceNo = joinOrProductNode.getPositionOfChild(derivedQuery);
                                    // For the right leg of a join or product, virtual columns
                                    // follow all left-side columns, so the offset is the left
                                    // query item count.
                                    if (sourceNo == 1) { //find virtual column offset
                                        SQLQueryNode leftSide = (SQLQueryNode) joinOrProductNode.getChild(0);
                                        vColumnOffset = leftSide.getQueryItemList().size();
                                    }
                                }
				// A column under the function overrides the position-based guess: its own virtual
				// minus column number gives the leg's offset.
				if (fidUnderFunc != null) {
				    sourceNo = fidUnderFunc.getSourceNo();
				    newFid.setTableName(fidUnderFunc.getTableName());
				    vColumnOffset = (fidUnderFunc.getVirtualColumnNo() - fidUnderFunc.getColumnNo());
				}
				newFid.setSourceNo(sourceNo);
				newFid.setColumnNo(numOfColumns);
				// The new column is appended, e.g. 3 existing columns with offset 5 give column 3
				// and virtual column 8.
				newFid.setVirtualColumnNo(numOfColumns + vColumnOffset);
				newFid.setDataType(DataTypeFactory.getVariantType());

				// Find other similar function in a different leg of join/product when 
				// we apply this function on a compound query. Create the same FID and 
				// replace the same function call.
                SQLQueryBlock parentQueryBlock = (SQLQueryBlock) function.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
                List<IXQEQueryNode> copiedNewFids = null;
                if (parentQueryBlock != null) {
                    IXQEQueryNode[] functionNodes = parentQueryBlock.getDescendantsOfType(SQLNodeTypeEnum.SQLFUNCTION, false, SQLNodeTypeEnum.SQLQUERYBLOCK);
                    for (int i = 0; i < functionNodes.length; i++) {
                        // Identical calls elsewhere in the same block are replaced too, so each
                        // reads the same new column instead of being pushed again.
                        if (functionNodes[i] != function && functionNodes[i].isSameExpression(function, false)) {
                            copiedNewFid = (SQLFid) f.deepCopyNode(newFid);
                            functionNodes[i].exchange(copiedNewFid);
                            if (copiedNewFids == null) {
                                copiedNewFids = new ArrayList<IXQEQueryNode>();
                            }
                            copiedNewFids.add(copiedNewFid);
                        }
                    }
                }

                //for the first query block, replace the function with new FID. for any following query block,
                //the function have been replaced in the previous iteration.
                if (derivedQueryIdx == 0) {
                    function.exchange(newFid);
                }

				List<SQLAlias> aList = projectionList.getAliasList();
				if (aList != null) {
					// Unaliased plain column outputs get their column name as alias, so later name
					// generation sees every existing name.
					for (int i = 0; i < projectionList.getNumberChildren(); i++)
						if (aList.get(i) == null && projectionList.getChild(i).getType() == SQLNodeTypeEnum.SQLFID) {
							SQLAlias aliasNode = (SQLAlias) f.createNode(SQLNodeTypeEnum.SQLALIAS);
							aliasNode.setName(((SQLFid) projectionList.getChild(i)).getName());
							aList.set(i, aliasNode);
						}
				}

				String newProjectionName = getNewProjectionName(projectionList);
				SQLQueryItemList qList = derivedQuery.getQueryItemList();
				if (qList != null) {
					SQLQueryItem qItem = new SQLQueryItem(newProjectionName, newFid.getDataType(), newFid
							.getVirtualColumnNo());
					qList.add(qItem);
				}
				
				// derived column list can be null if this is non-parameterized table reference 
				// (e.g. 'SELECT * FROM foo')
				List<String> dcList = derivedQuery.getDerivedColumnList();
				if (dcList != null) {
					dcList.add(newProjectionName);
				}
				newFid.setName(newProjectionName);
				if (copiedNewFids != null) {
				    for (IXQEQueryNode copiedFid : copiedNewFids) {
				        ((SQLFid) copiedFid).setName(newProjectionName);
				    }
				}
				
				// Move the function expression into the output list and make it
				// reference the items in the output list.
				projectionList.addChild(function);
				// Column references inside the moved function pointed at the derived query's
				// outputs; they are replaced by copies of the expressions at those positions so
				// they resolve inside the derived query.
				IXQEQueryNode[] fids = function.getDescendantsOfType(SQLNodeTypeEnum.SQLFID, false);
				for (int i = 0; i < fids.length; i++) {
					SQLFid fid = (SQLFid) fids[i];
					IXQEQueryNode newNode = projectionList.getChild(fid.getColumnNo());
					newNode = f.deepCopyNode(newNode);

					fid.exchange(newNode);
				}

				// Add an alias for the new column.
				SQLAlias alias = (SQLAlias) f.createNode(SQLNodeTypeEnum.SQLALIAS);
				alias.setName(newProjectionName);
				if (projectionList.getAliasList() == null) {
					List<SQLAlias> aliasList = new ArrayList<SQLAlias>();
					projectionList.setAliasList(aliasList);
					// Stops one short of the query item just added, whose alias is appended below.
					for (int i = 0; i < qList.size() - 1; i++) {
						SQLAlias nameAlias = (SQLAlias) f.createNode(SQLNodeTypeEnum.SQLALIAS);
						nameAlias.setName(qList.get(i).getName());
						aliasList.add(nameAlias);
					}
				}
				// A new list is set instead of changing the current one in place.
				List<SQLAlias> newAliasList = new ArrayList<SQLAlias>(projectionList.getAliasList());
				newAliasList.add(alias);
				projectionList.setAliasList(newAliasList);

				moved = true;
				
				derivedQuery.setNumberColumns(projectionList.getNumberChildren());
			}
		}
		if (!moved) {
			function.setPropertyValue("IsPushedFarEnough", Boolean.TRUE);
		}
	}

	/**
	 * Returns "C" followed by one more than the largest "C<digits>" name present, with a minimum
	 * of 2: names C3 and C7 give C8, and no such names give C2.
	 */
	private String getNewProjectionName(SQLValueList valueList) {
		int cNum=1;
		final String cChar = "C";
		List<SQLAlias> aliasList = valueList.getAliasList();

		Set<String> columnNames = new HashSet<String>();
		if(aliasList != null) {
			for(SQLAlias alias : aliasList)
				if (alias != null)
					columnNames.add(alias.getName());
		} else {
			for (IXQEQueryNode node : valueList.getChildren())
				if (node.getType() == SQLNodeTypeEnum.SQLFID)
					columnNames.add(((SQLFid)node).getName());
		}
		
		for (String name : columnNames)
			if (!name.equals(cChar) && name.matches(cChar + "[0-9]+"))
			{
				// Digit strings too long for int make parseInt throw here.
				int num = Integer.parseInt(name.substring(1));
				if (num > cNum)
					cNum = num;
			}

		String cName = cChar + Integer.toString(cNum+1);
		return cName;
	}

	private List<SQLQueryBlock> findDerivedQueryBlocks(IXQEQueryNode node, IPlanningEnvironment env) {
		List<SQLQueryBlock> queryBlockList = new ArrayList<SQLQueryBlock>();
		SQLQueryBlock sourceBlock = null;

		// Column references are collected without descending below 301059 nodes.
		IXQEQueryNode[] fids = node.getDescendantsOfType(SQLNodeTypeEnum.SQLFID, false, SQLNodeTypeEnum.SQLSUBQUERY);
		// All references must come from one source, because the function can be pushed into only a
		// single leg.
		if(fids.length > 1) { //more than one FID
    		int sourceNo = ((SQLFid)fids[0]).getSourceNo();
    		for(int i = 1; i < fids.length; i++)
    		    if(sourceNo != ((SQLFid)fids[i]).getSourceNo()) //FIDs point to different sources - case not supported
    		        return Collections.emptyList(); 
		}
		
		SQLQueryBlock parent = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
		sourceBlock = (SQLQueryBlock) parent.getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLQUERYBLOCK, false);
		if (null!=sourceBlock) { 
			
			if (isChildOfJoinOrProductNode(sourceBlock)) {
				//if join/product in the middle of query blocks is not executed locally,
				//we do not traverse through N layers to push the function down.  
				IXQEQueryNode joinNode = sourceBlock.getParent();
				IXQEQueryNode productNodeOnTopOfJoin = null;
				if (joinNode.getParent() != null && joinNode.getParent().getNodeType() == SQLNodeTypeEnum.SQLPRODUCT)
				    productNodeOnTopOfJoin = joinNode.getParent();
				
                // If neither the join nor a product directly above it passes its decomposition
                // condition, nothing is pushed.
                if (!isJoinNodeThatWillBeLocallyProcessed(joinNode, env)
                        && (productNodeOnTopOfJoin == null || !isJoinNodeThatWillBeLocallyProcessed(productNodeOnTopOfJoin, env)))
                    return Collections.emptyList();
				
				//If the function references FID, then locate the exact query block that can be referenced by
				//this FID based on the table name
				if (fids.length > 0) {
				    IXQEQueryNode matchingJoinLeg = getJoinChildWithMatchingTableName(joinNode, ((SQLFid)fids[0]).getTableName());
				    //if a product node is the parent of the join while we can't find the matching FID under join leg, 
				    //try to find the matching FID under the product leg
				    if (matchingJoinLeg == null && productNodeOnTopOfJoin != null)
				        matchingJoinLeg = getJoinChildWithMatchingTableName(productNodeOnTopOfJoin, ((SQLFid)fids[0]).getTableName());
				    
				    if (matchingJoinLeg != null && matchingJoinLeg.getNodeType() == SQLNodeTypeEnum.SQLQUERYBLOCK) //found a matching query block, traverse to it
				        sourceBlock = (SQLQueryBlock) matchingJoinLeg;
				    else
				        return Collections.emptyList(); 
				}
			}
			
			else if (hasSetOperatorChild(sourceBlock)) {
			    IDataSource dataSource = sourceBlock.getDataSource();
			    // Set-operator legs become targets only when the outer compound block's data
			    // source does not support the function.
			    if (dataSource != null && !sourceBlock.isSupported(dataSource)) {
			        //only make the query blocks of the set operator possible functions push target
			        //when the outer compound query block is NOT supported
			        SQLSetOperator setOp = (SQLSetOperator)(sourceBlock.getChild(0)); 
			        getSetOperatorQueryBlockLegs(setOp, queryBlockList);
			    }
			    return queryBlockList;
			}
            
			IXQEQueryNode temp = sourceBlock.getParent();
			// Walks up until the outer block or a 301076 node is reached; reaching the latter
			// first means a subquery lies between them.
			while (temp != parent && temp.getNodeType() != SQLNodeTypeEnum.SQLIN)
				temp = temp.getParent();

			// if there is a sub query between parent and sourceBlock, we don't
			// push the function to the sub query block. 
			if (temp != parent) 
				return Collections.emptyList();
		}

		if (null==sourceBlock) {
			int[] types = { SQLNodeTypeEnum.SQLSETOPERATOR };

			// if there is a set operator inside the parent query, we don't 
			// push the function to query blocks.
			List<IXQEQueryNode> subQueries = parent.getDescendantsOfTypesOrdered(types, false);
			if (!subQueries.isEmpty()) 
				return Collections.emptyList();

			//table reference to a WITH clause query
			SQLRelation relation = (SQLRelation) parent.getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLRELATION, false);
			if (null != relation && relation.isWithClauseQueryRef()) {
			    if (isChildOfJoinOrProductNode(relation)) {
			        if (!isJoinNodeThatWillBeLocallyProcessed(relation.getParent(), env))
			            return Collections.emptyList();
			        
			        //if function is referencing a FID, then locate query block from join
			        if (fids.length > 0) {
                        IXQEQueryNode matchingJoinLeg = getJoinChildWithMatchingTableName(relation.getParent(), ((SQLFid)fids[0]).getTableName());
                        if (matchingJoinLeg != null) //found the correct leg
                            relation = (SQLRelation) matchingJoinLeg;
                        else
                            return Collections.emptyList();
                    }
			    }
			    SQLWith sqlWith = (SQLWith) relation.getAncestorOfType(SQLNodeTypeEnum.SQLWITH);
			    sourceBlock = sqlWith.getQueryByName(relation.getName());
			}
		}
		
		if (null!=sourceBlock) {
			int blockType = sourceBlock.getBlockType();
			// Type 301052 is always rejected, and every type other than the four listed is
			// rejected too.
			if (blockType == SQLNodeTypeEnum.SQLFLATTEN) 
				return Collections.emptyList();
			else if (blockType != SQLNodeTypeEnum.SQLPROJECT
					&& blockType != SQLNodeTypeEnum.SQLGROUPBY
					&& blockType != SQLNodeTypeEnum.SQLDISTINCT 
					&& blockType != SQLNodeTypeEnum.SQLSORT) 
				return Collections.emptyList();

			queryBlockList.add(sourceBlock);			
		}
		return queryBlockList;
	}

    private boolean isChildOfJoinOrProductNode(IXQEQueryNode node) {
        return node.getParent() != null && (
                node.getParent().getNodeType() == SQLNodeTypeEnum.SQLJOIN || 
                node.getParent().getNodeType() == SQLNodeTypeEnum.SQLPRODUCT);
    }

    private boolean hasSetOperatorChild(IXQEQueryNode node) {
        return node.getChild(0) != null && node.getChild(0).getNodeType() == SQLNodeTypeEnum.SQLSETOPERATOR;
    }
    
    private void getSetOperatorQueryBlockLegs(SQLSetOperator setOp, List<SQLQueryBlock> queryBlockList) {
        // Only binary set operators whose two children are query blocks are expanded; nested set
        // operators recurse, so every leaf block is collected.
        if (setOp.getNumberChildren() == 2 && setOp.getChild(0).getNodeType() == SQLNodeTypeEnum.SQLQUERYBLOCK
                && setOp.getChild(1).getNodeType() == SQLNodeTypeEnum.SQLQUERYBLOCK) {
            for (int i = 0; i < setOp.getNumberChildren(); i++) {
                SQLQueryBlock sqlQueryBlock = (SQLQueryBlock) setOp.getChild(i);
                if (hasSetOperatorChild(sqlQueryBlock)) {
                    getSetOperatorQueryBlockLegs((SQLSetOperator) sqlQueryBlock.getChild(0), queryBlockList);
                } else {
                    queryBlockList.add(sqlQueryBlock);
                }
            }
        }
    }
    
    private boolean isJoinNodeThatWillBeLocallyProcessed(IXQEQueryNode node, IPlanningEnvironment env) {
        //If any DecomposeSQLProduct/DecomposeSQLJoin::passesNodeCondition return true, push down the function to query blocks.
        if (node.getNodeType() == SQLNodeTypeEnum.SQLJOIN) {
            // Uses the decomposition transformations' own conditions so this stays consistent with
            // whether the join will be split locally.
            DecomposeSQLJoin tr = new DecomposeSQLJoin();
            if (tr.passesNodeCondition(node, env)) {
                return true;
            }
        }
        if (node.getNodeType() == SQLNodeTypeEnum.SQLPRODUCT) {
            DecomposeSQLProduct tr = new DecomposeSQLProduct();
            if (tr.passesNodeCondition(node, env)) {
                return true;
            }
        }
        return false;
    }

    private IXQEQueryNode getJoinChildWithMatchingTableName(IXQEQueryNode sqlJoin, String tableNameToMatch) {
        // A reference with no table name can match no leg.
        if (tableNameToMatch == null)
            return null;
        
        IXQEQueryNode[] joinChildren =  sqlJoin.getChildren();
        for (int i = 0; i < joinChildren.length; i++) {
            String joinLegTableName = null;
            if (joinChildren[i].getNodeType() == SQLNodeTypeEnum.SQLQUERYBLOCK) {
                joinLegTableName = ((SQLQueryBlock)joinChildren[i]).getName();
            } else if (joinChildren[i].getNodeType() == SQLNodeTypeEnum.SQLRELATION) {
                joinLegTableName = ((SQLRelation)joinChildren[i]).getName();
            }
            if (joinLegTableName != null && joinLegTableName.equals(tableNameToMatch)) {
                return joinChildren[i];
            }
        }
        return null;
    }
		
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment env) {

		XQETrace trace = env.getTrace();
		SQLFunction function = (SQLFunction) node;
		// A function marked IsPushedFarEnough by an earlier apply is never retried.
		boolean status = function.getSubType() == SQLFunction.SubType.UDF && function.getBooleanPropertyValue("IsPushedFarEnough") == null;
		
		// a known user defined function that is not a database function is not pushed down.
        if (status) {
            IFunction f = FunctionManager.getUserDefinedFunction(function.getFunctionName(), function.getParameterTypes());
            if (f != null && !f.isDbFunction()) {
                status = false;
            }
        }
        
		SQLQueryBlock parentQueryBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
		if (status) 
		{
			IDataSource dataSource = parentQueryBlock.getDataSource();
			// push down if the DB function involved in query is not supported.
			status = dataSource != null  && ! parentQueryBlock.isSupported(dataSource);
		}
		
		if (status)
		{
			//a DB function containing aggregates is only pushed down when a sort for windowed aggregates is required
			IXQEQueryNode[] aggrs = node.getDescendantsOfType(SQLNodeTypeEnum.SQLAGGREGATE, false, SQLNodeTypeEnum.SQLQUERYBLOCK);
			if (aggrs.length > 0 && !CreateSortForWindowedAggregates.sortRequired(parentQueryBlock))
			    status = false;
		}
		
		if (status)
			traceQueryCondition(status, "The DB function needs to be pushed down.", trace);
		else
			traceQueryCondition(status, "The DB function can not be pushed down.", trace);
		return status;
	}
}
