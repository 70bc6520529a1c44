/*
 * Rewrites an IN predicate whose second child is a subquery over a table value constructor.
 * passesNodeCondition admits the node only when that subquery holds a column and a table value
 * constructor, and when the enclosing RQPSQL query holds a relation named after the column's
 * original table. apply then swaps the subquery's first range var for a new one named after the
 * column's table and attaches a deep copy of that relation to it.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLSubQuery;
import com.norbevia.xqe.ast.sql.SQLTableValueConstructor;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

/**
 * For a filter subquery over a table value constructor, replace its range var with a new range var
 * named after the column's table, holding a copy of the matching SQLRelation.
 */
public class ReplaceValueTableInFilterSubquery extends RQPTransformation {

	public ReplaceValueTableInFilterSubquery() {
		mName = "Replace value table in filter subquery"; 

		mPassNumbers = new int[] { 66 };
		mTypes = new int[] {SQLNodeTypeEnum.SQLIN};
	}

	@Override
    public void apply(IXQEQueryNode node,PlanningEnvironment environment) {
		XQENodeFactory nodeFactory = environment.getNodeFactory();
		
		// These casts and lookups repeat the ones in passesNodeCondition and hold only for nodes
		// that it accepted.
		SQLSubQuery subQuery = (SQLSubQuery)node.getChild(1);
		SQLColumn sqlColumn = (SQLColumn)subQuery.getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLCOLUMN, false);
		
		SQLRangeVar rangeVarToReplace = (SQLRangeVar)subQuery.getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLRANGEVAR, false);
		SQLRangeVar rangeVarToKeep = (SQLRangeVar)nodeFactory.createNode(SQLNodeTypeEnum.SQLRANGEVAR);
		rangeVarToKeep.setName(sqlColumn.getTableName());
		rangeVarToReplace.exchange(rangeVarToKeep);
		
		// A deep copy is attached, so the matching relation stays where it already sits in the
		// query.
		SQLRelation sqlRelation = (SQLRelation)nodeFactory.deepCopyNode(findMatchingSQLRelation(node, sqlColumn));
		
		rangeVarToKeep.addChild(sqlRelation);
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {		
		// Only a subquery as the IN node's second child is processed; anything else is left alone.
		if(node.getChild(1).getType() != SQLNodeTypeEnum.SQLSUBQUERY)
			return false;
		
		SQLSubQuery subQuery = (SQLSubQuery)node.getChild(1);
		SQLColumn sqlColumn = (SQLColumn)subQuery.getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLCOLUMN, false);
		SQLTableValueConstructor tableValueConstructor = (SQLTableValueConstructor)subQuery.getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLTABLEVALUECONSTRUCTOR, false);
		
		if(null == tableValueConstructor || null == sqlColumn){
			return false;
		}
		else{
			// The node is accepted only when a relation also matches, so apply never deep-copies a
			// missing relation.
			if(null == findMatchingSQLRelation(node, sqlColumn))
				return false;
			else
				return true;
		}
	}

	private static IXQEQueryNode findMatchingSQLRelation(IXQEQueryNode node, SQLColumn sqlColumn){
		// The search covers the whole enclosing RQPSQL query, not just the subquery. It returns
		// the first relation in descendant order whose name equals the column's original table
		// name, or null if none matches.
		IXQEQueryNode rootQuery = node.getAncestorOfType(RQPNodeTypeEnum.RQPSQL);
		IXQEQueryNode []allRelations = rootQuery.getDescendantsOfType(SQLNodeTypeEnum.SQLRELATION, false);
		
		for (int i=0; i<allRelations.length; i++){
			SQLRelation rel = (SQLRelation) allRelations[i];
			if(sqlColumn.getOriginalTableName().equals(rel.getName())){
				return rel;
			}				
		}
		return null;
	}
}
