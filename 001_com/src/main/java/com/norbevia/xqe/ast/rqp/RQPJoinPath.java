package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.metadata.IMetadata;

import java.util.HashMap;
import java.util.List;

/**
 * An AST class node used to save the join path information for a RQP Query
 */
public class RQPJoinPath extends RQPNode {
	
	RQPJoinPath() {
		super();
	}
	
	@Override
	public int getType() {
		return RQPNodeTypeEnum.RQPJOINPATH;
	}
	
	public List<IMetadata> getJoinPath() {
		return (List<IMetadata>) getPropertyValue(PROP_STRING_JOINPATH);
	}
	
	public void setJoinPath(List<IMetadata> joinPath) {
		this.setPropertyValue(PROP_STRING_JOINPATH, joinPath);
	}
	
	public HashMap<String, IXQEQueryNode> getJoinPathToJoinExpression() {
		return (HashMap<String, IXQEQueryNode>) getPropertyValue(PROP_STRING_JOINPATH_TO_JOIN_EXPRESSION);
	}
	
	public void setJoinPathToJoinExpression(HashMap<String, IXQEQueryNode> joinPathToJoinExpression) {
		this.setPropertyValue(PROP_STRING_JOINPATH_TO_JOIN_EXPRESSION, joinPathToJoinExpression);
	}
	
	public List<IMetadata> getOuterJoins() {
		return (List<IMetadata>) getPropertyValue(PROP_STRING_OUTERJOINS);
	}
	
	public void setOuterJoins(List<IMetadata> outerJoins) {
		this.setPropertyValue(PROP_STRING_OUTERJOINS, outerJoins);
	}
	
	public IXQEQueryNode getStartGroup() {
		return (IXQEQueryNode) getPropertyValue(PROP_STRING_STARTGROUP);
	}
	
	public void setStartGroup(IXQEQueryNode start) {
		this.setPropertyValue(PROP_STRING_STARTGROUP, start);
	}
	
	public IXQEQueryNode getParsedJoinExpression(IMetadata join) {
		for (IXQEQueryNode child : this.getChildren()) {
			// The lookup compares by reference to the stored relationship and returns the first
			// child that matches, or null.
			if (join == child.getPropertyValue(PROP_PARSED_JOINEXPRESSION)) {
				return child;
			}
		}
		return null;
	}
	

	// this holds the join path including dummy joins.
	public void setJoinPathWithDummyJoins(List<IMetadata> joinPath) {
		this.setPropertyValue(PROP_STRING_JOINPATH_WITHDUMMYJOINS, joinPath);
	}

	public List<IMetadata> getJoinPathWithDummyJoins() {
		// This returns null until setJoinPathWithDummyJoins has been called.
		return (List<IMetadata>) getPropertyValue(PROP_STRING_JOINPATH_WITHDUMMYJOINS);
	}

	// the join path as a List<IMetadata>.
	public final static String PROP_STRING_JOINPATH = "joinPath";


	// a map from join path key to the query node containing that join expression.
	public final static String PROP_STRING_JOINPATH_TO_JOIN_EXPRESSION = "joinPathToJoinExpression";
	
	// property on a child node holding the relationship its join expression was parsed for.
	public final static String PROP_PARSED_JOINEXPRESSION = "parsedJoinExpression";
	
	// This is the join path that is used to generate outer joins
	public final static String PROP_STRING_OUTERJOINS = "outerJoins";
	
	// the starting group of the join graph, saved as an IXQEQueryNode.
	public final static String PROP_STRING_STARTGROUP = "start group";
	
	// this is used to keep the information about the dynamic querysubjects created as part of this join path
	public final static String PROP_DYNAMIC_QS = "dynamicQSInfo";

	private static final String PROP_STRING_JOINPATH_WITHDUMMYJOINS = "joinPathWithDummyJoins";
}
