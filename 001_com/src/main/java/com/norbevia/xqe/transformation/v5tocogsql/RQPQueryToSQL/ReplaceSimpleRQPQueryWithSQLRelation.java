package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Collapses a nested RQP query that only selects from a single table relation into that relation.
 * References in the parent query to its computed projections are inlined, and its range var is
 * hoisted in place of the enclosing range var.
 */
public class ReplaceSimpleRQPQueryWithSQLRelation extends RQPTransformation
{
	public ReplaceSimpleRQPQueryWithSQLRelation()
	{
		mName = "ReplaceSimpleRQPQueryWithSQLRelation";
		mPassNumbers = new int[] {
				42
		};
		mTypes = new int[] {
				RQPNodeTypeEnum.RQPQUERY
		};
		mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
	}

	@Override
	public void apply( IXQEQueryNode node, PlanningEnvironment environment )
	{
		// Get parent RQP query and its descendants of type RQP Data item Reference
		RQPQuery parentRQPQuery = (RQPQuery) getImmediateParentQuery(node);
		// Collects every data item reference in the parent query, not descending into nested
		// queries of type 801017, so references inside other subqueries are left alone.
		IXQEQueryNode[] refs = parentRQPQuery.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false, RQPNodeTypeEnum.RQPQUERY);
		
		// For each of these references, we need to update them so that their child
		// represents the real reference in the parent query.  For example you could 
		// have 'select A,B, A + B, B - A from (select 1 as A, 2 as B)', so here we 
		// have to replace A + B with 1 + 2 and B - A with 2 - 1;
		String queryName = ((RQPQuery) node).getName();
		// Get all projection aliases
		IXQEQueryNode[] aliases = ((RQPQuery) node).getProjectionList().getDescendantsOfType(SQLNodeTypeEnum.SQLALIAS,false);
		HashMap<String,String> aliasNames = new HashMap<String,String>();
		HashMap<String, String> v5IdToAlias = new HashMap<String, String>();
		List<String> complexProj = new ArrayList<String>(); 
		// Iterate through each projections, if the projection is of a model item then store the mapping.
		for(IXQEQueryNode alias : aliases)
		{
			// The projection alias's grandchild is the projected expression root. Only a bare
			// model identifier (201116) counts as a direct column; anything else is treated as a
			// complex projection to be inlined.
			IXQEQueryNode v5Id = alias.getChild(0).getChild(0);
			String colName = ((SQLAlias) alias).getOrigColumnName();
			// Falls back to the alias name when no original column name was recorded.
			if(colName == null)
				colName =((SQLAlias) alias).getName(); 
			
			if(v5Id.getType() != V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
			{
				complexProj.add(colName);
			}
			else
			{
				// Map the table alias with the column name
				aliasNames.put(colName, ((V5BoundModelIdentifier) v5Id).getColumnName());
				// Map the table alias with the identifier (Table._::col)
				v5IdToAlias.put(((V5BoundModelIdentifier) v5Id).getIdentifier(), colName);
			}
		}
		// Iterate through each RQP Data Item Reference
		for(IXQEQueryNode r : refs)
		{
			RQPDataItemRef ref = (RQPDataItemRef) r;
			// Check if the reference is from the current query.
			if(ref.getQueryName().equals(queryName) && complexProj.contains(ref.getName()))
			{
				// Get the equivalent projected item of the reference from the inner query.
				RQPDataItem refProj = ref.getNextReferencedItem();
				// Copy the expression of the projected item.
				IXQEQueryNode projExpr = environment.getNodeFactory().deepCopyNode(refProj.getExpression());
				// Replace the reference with the deep copied expression.
				ref.exchange(projExpr);
				// Unmap and bind the new V5 nodes found in the expression.
				IXQEQueryNode[] v5ModelIds = projExpr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
				for(IXQEQueryNode v5ModelId :  v5ModelIds)
				{
					// An identifier that is already projected keeps its projection alias.
					// Otherwise its raw column name is used and registered as projected under
					// itself, so the relation exposes it.
					String aliasName = v5IdToAlias.get( ((V5BoundModelIdentifier) v5ModelId).getIdentifier() );
					if(aliasName == null)
					{
						aliasName =  ((V5BoundModelIdentifier) v5ModelId).getColumnName();
						aliasNames.put(aliasName, aliasName) ;
					}
					RQPDataItemRef dRef = RQPDataItemRef.create(environment, queryName, aliasName);
					v5ModelId.exchange(dRef);
				}
			}
		}
		// Get the from clause relation.
		IXQEQueryNode rangeVar = node.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE).getChild(0);
		IXQEQueryNode relation = rangeVar.getChild(0);
		// Skip over the sql table Sample node.
		if(relation.getType() == SQLNodeTypeEnum.SQLTABLESAMPLE)
		{
			relation = relation.getChild(0);
		}
		// The relation needs the complete alias-to-column map, including names added while
		// inlining, so this must run after the reference loop.
		relation.setPropertyValue("projectedItems", aliasNames);
		
		// Move the sql range var node (with correlation name) to the new parent and exchange with the old parent.
		IXQEQueryNode ancestorRangeVar = node.getParent();
		// The range var is detached before the exchange so it is not replaced along with the
		// subtree it currently belongs to. It is renamed to the query name so existing references
		// with that query name still resolve.
		rangeVar.detach();
		((SQLRangeVar) rangeVar).setName(queryName);
		ancestorRangeVar.exchange(rangeVar);
	}

   // 1. Parent is SQL range var
   // 2. Does not have aggregates
   // 3. Is not a fact or bridge query
   
	@Override
	public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
	{
		// Every check below must pass for the collapse. Any one failing leaves the subquery
		// intact.
		if (!super.passesNodeCondition(node, environment))
		{
			return false;
		}
		
		RQPQuery rqpQuery = (RQPQuery) node;
		if (rqpQuery.getAsViewSubqueryGeneration()) // Used when query acts as saved query view.
		{
			return false;
		}
		
		if(getImmediateParentQuery(node) == null)
		{
			return false;
		}
		
		// The query must sit directly under a SQL range var (301007), because that range var is
		// what apply replaces.
		if(node.getParent().getNodeType() != SQLNodeTypeEnum.SQLRANGEVAR)
		{
			return false;
		}
		
		if (rqpQuery.isFactQuery())
		{
			return false;
		}
		
		if (rqpQuery.isBridgeQuery())
		{
			return false;
		}

		// A non-empty child of any of these three types blocks the collapse. An empty child of
		// these types does not.
		if (containsChildrenOfType(node, RQPNodeTypeEnum.RQPDETAILFILTERLIST) || containsChildrenOfType(node, RQPNodeTypeEnum.RQPSUMMARYFILTERLIST) || containsChildrenOfType(node, RQPNodeTypeEnum.RQPGROUPBYLIST))
		{
			return false;
		}
		
		IXQEQueryNode fromClause = node.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE);
		if (fromClause == null ||
	       fromClause.getNumberChildren() != 1 ||
	       fromClause.getChild(0).getNodeType() != SQLNodeTypeEnum.SQLRANGEVAR ||
	       fromClause.getChild(0).getNumberChildren() != 1 ||
	       (fromClause.getChild(0).getChild(0).getNodeType() != SQLNodeTypeEnum.SQLRELATION && fromClause.getChild(0).getChild(0).getNodeType() != SQLNodeTypeEnum.SQLTABLESAMPLE))
		{
			return false;
		}
		
		IXQEQueryNode projectionList = node.getFirstChildByType(RQPNodeTypeEnum.RQPPROJECTIONLIST);
		if(projectionList == null)
		{
			return false;
		}
		
		// There should be no aggregates 
		if(RQPUtilities.hasAggregateInExpression(node))
		{
			return false;
		}
		
		// Must be inside a parent from clause
		IXQEQueryNode parentFromClause = node.getAncestorOfType(SQLNodeTypeEnum.SQLFROMCLAUSE);
		if(parentFromClause==null)
		{
			return false;
		}
		
		IXQEQueryNode join = node.getAncestorOfType(SQLNodeTypeEnum.SQLJOIN);
		// A join that carries a join filter type other than none blocks the collapse.
		if(join!=null && join.getPropertyValue("joinFilterType")!=null)
		{
			IRelationship.JoinFilterType jft = (IRelationship.JoinFilterType) join.getPropertyValue("joinFilterType");
			if(jft!=IRelationship.JoinFilterType.FILTER_TYPE_NONE)
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * A child of the given type that has no children counts as absent.
	 */
	private boolean containsChildrenOfType(IXQEQueryNode node, int childType) {
		IXQEQueryNode child = node.getFirstChildByType(childType);
		return child != null && child.getNumberChildren() > 0;
	}

	/*
	 * Find the parent query
	 */
	private IXQEQueryNode getImmediateParentQuery(IXQEQueryNode node)
	{
		IXQEQueryNode parentFromClause = node.getAncestorOfType(SQLNodeTypeEnum.SQLFROMCLAUSE);
		if(null != parentFromClause)
		{
			return parentFromClause.getParent();
		}
		return null;
	}
}
