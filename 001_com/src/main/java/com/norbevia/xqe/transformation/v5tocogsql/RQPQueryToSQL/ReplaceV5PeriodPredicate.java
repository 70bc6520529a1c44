/*
 * Maps a V5 period predicate onto an SQL period predicate in pass 44. The apply method creates an
 * empty SQLPeriodPredicate and translates the V5 integer subtype constant into the matching
 * SQLPeriodPredicate.SubType enum value. It then exchanges the new node for the old one.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLPeriodPredicate;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5PeriodPredicate;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

public final class ReplaceV5PeriodPredicate extends RQPTransformation
{
	
	public ReplaceV5PeriodPredicate()
	{
		mName = "Replace V5PeriodPredicate node with SQLPeriodPredicate node.";
		// Registered for pass 44 alongside the other V5-to-SQL node replacements in this package,
		// and only for nodes of the period predicate type.
		mPassNumbers = new int[] { 44 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_PERIOD_PREDICATE };
	}

	@Override
	public void apply( IXQEQueryNode node, PlanningEnvironment env )
	{
		// Get the node factory.
		IXQENodeFactory nodeFactory = env.getNodeFactory();
		V5PeriodPredicate v5PeriodPredicate = (V5PeriodPredicate)node;
		SQLPeriodPredicate sqlPeriodPredicate = (SQLPeriodPredicate)nodeFactory.createNode(SQLNodeTypeEnum.SQLPERIODPREDICATE);
	
		// Seven subtypes are handled, each mapped one to one by name; for example
		// SUBTYPE_IMMEDIATELY_PRECEDES becomes SubType.IMMEDIATELY_PRECEDES.
		switch (v5PeriodPredicate.getSubType()) {
			case V5PeriodPredicate.SUBTYPE_OVERLAPS:
				sqlPeriodPredicate.setSubType(SQLPeriodPredicate.SubType.OVERLAPS);
				break;
			case V5PeriodPredicate.SUBTYPE_EQUALS:
				sqlPeriodPredicate.setSubType(SQLPeriodPredicate.SubType.EQUALS);
				break;
			case V5PeriodPredicate.SUBTYPE_CONTAINS:
				sqlPeriodPredicate.setSubType(SQLPeriodPredicate.SubType.CONTAINS);
				break;
			case V5PeriodPredicate.SUBTYPE_PRECEDES:
				sqlPeriodPredicate.setSubType(SQLPeriodPredicate.SubType.PRECEDES);
				break;
			case V5PeriodPredicate.SUBTYPE_SUCCEEDS:
				sqlPeriodPredicate.setSubType(SQLPeriodPredicate.SubType.SUCCEEDS);
				break;
			case V5PeriodPredicate.SUBTYPE_IMMEDIATELY_PRECEDES:
				sqlPeriodPredicate.setSubType(SQLPeriodPredicate.SubType.IMMEDIATELY_PRECEDES);
				break;
			case V5PeriodPredicate.SUBTYPE_IMMEDIATELY_SUCCEEDS:
				sqlPeriodPredicate.setSubType(SQLPeriodPredicate.SubType.IMMEDIATELY_SUCCEEDS);
				break;
		}
		
		// The exchange happens after the subtype is set, so the new node is complete when it
		// enters the tree.
		node.exchange(sqlPeriodPredicate, true);
	}
}
