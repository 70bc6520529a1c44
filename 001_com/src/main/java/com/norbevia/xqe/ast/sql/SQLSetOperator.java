/*
 * Represents one set operation between query operands (UNION, EXCEPT or INTERSECT, each with an
 * optional ALL), with all of its state held in the node's property map: the sub-type, the ALL
 * flag, the bound flag and the query item list. The column count and the nesting depth are read
 * through the first child, so nested set operators form a chain down child 0. alignColumnNames
 * pushes a single alias list into the output list of every descendant that is not a set operator.
 * For persistence, the SubType enum is treated as a simple attribute written with the "sub:"
 * prefix, and restore maps it back by constant name when the attribute's namespace is the SubType
 * URI.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * Union (and all), except (and all), Intersect (and all)
 */
public class SQLSetOperator extends SQLDataFlowNode {

	public static final String PROPERTY_BOOLEAN_ALL = "all";
	public static final String PROP_OBJECT_QUERYITEMS = "queryItems";
	public static final String PROP_BOOLEAN_ISBOUND = "isBound";
	public static final String PROP_ENUM_SUBTYPE = "subType";

	/**
	 * INTERSECT has precedence 1 while UNION and EXCEPT share 2, and each constant's key() string
	 * becomes part of the capability key built by getKey.
	 */
	public static enum SubType {
		UNION("Union", 2), EXCEPT("Except", 2), INTERSECT("Intersect", 1);

		private String key;
		private int precedence;

		SubType(String theKey, int thePrecedence) {
			key = theKey;
			precedence = thePrecedence;
		}

		public String key() {
			return key;
		}

		public int precedence() {
			return precedence;
		}
	}

	public static Node jjtCreate(SQLParser p, int jjtid) {
		return create(p, jjtid, SQLNodeTypeEnum.SQLSETOPERATOR);
	}

	public SQLSetOperator() {
		super();
		// ALL defaults to false so that getAll, which unboxes without a null check, works before
		// setAll is ever called.
		setPropertyValue(PROPERTY_BOOLEAN_ALL, Boolean.FALSE);
	}

	/**
	 * Accept method as required by visitor pattern.
	 */
	@Override
	public void accept(SQLQueryNodeVisitor visitor,
			IDataSourceCapabilities capabilities) {
		visitor.visit(this, capabilities);
	}

	/**
	 * Return type of node as used by factory.
	 */
	@Override
	public int getType() {
		return SQLNodeTypeEnum.SQLSETOPERATOR;
	}

	public SubType getSubType() {
		return (SubType)getPropertyValue(PROP_ENUM_SUBTYPE);
	}
	
	public void setSubType(SubType subType) {
		setPropertyValue(PROP_ENUM_SUBTYPE, subType);
	}

	public void setAll(boolean all){
		setPropertyValue(PROPERTY_BOOLEAN_ALL, all);
	}
	
	public boolean getAll(){
		Boolean b = (Boolean) getPropertyValue(PROPERTY_BOOLEAN_ALL);
		return b.booleanValue();
	}
	
	/**
	 * Explicitly report the QueryItems for this model query.
	 * 
	 * @param queryItems
	 *            the list of QueryItems
	 */
	@Override
	public void setQueryItemList(SQLQueryItemList queryItems) {
		setPropertyValue(PROP_OBJECT_QUERYITEMS, queryItems);
	}	
	
	@Override
	public SQLQueryItemList getQueryItemList() {
		return (SQLQueryItemList)getPropertyValue(PROP_OBJECT_QUERYITEMS);
	}
	
	/**
	 * If a Model SetOperator has been bound with Metadata.
	 * 
	 * @param flag
	 */		
	public void setIsBound(boolean flag) {
		setPropertyValue(PROP_BOOLEAN_ISBOUND, flag);
	}	
	
	public boolean isBound() {
		// Reads as false when the bound flag has never been set.
		return getBooleanPropertyValue(PROP_BOOLEAN_ISBOUND, Boolean.valueOf(false));
	}
	
	@Override
	public int getNumberColumns(){
		// The column count is taken from the first operand only, so it assumes that every operand
		// projects the same number of columns.
		return ((SQLQueryNode)getChild(0)).getNumberColumns();
	}
	
	/**
	 * Counts the set operators chained through first children; for (A UNION B) UNION C seen from
	 * the outer UNION, child 0 is a set operator whose child 0 is a plain query, so the result is
	 * 1.
	 */
	public int getNestedLevel() {
		int nestedLevel = 0;
		SQLQueryNode node = (SQLQueryNode) getChild(0);
		while (node != null && node.getType() == SQLNodeTypeEnum.SQLSETOPERATOR) {
			nestedLevel++;
			node = (SQLQueryNode)node.getChild(0);
		}
		return nestedLevel;
	}

	public String getSetOperatorName() {
		// The sub-type must already be set, because a switch on a null enum throws
		// NullPointerException.
		SubType setOperatorSubType = (SubType) getPropertyValue(PROP_ENUM_SUBTYPE);
		switch (setOperatorSubType) {
		case UNION: 
			if (getAll()) {
				return "UNION ALL";
			}else{
				return "UNION";
			}
		case EXCEPT: 
			if (getAll()) {
				return "EXCEPT ALL";
			}else{
				return "EXCEPT";
			}
		case INTERSECT:
			if (getAll()) {
				return "INTERSECT ALL";
			}else{
				return "INTERSECT";
			}
		default: 
		{
			return null;
		}
		}
	}

	@Override
	protected String getKey() {
		StringBuilder key = new StringBuilder();
		// For example, EXCEPT with ALL set yields "operators.set.Except.all", while plain UNION
		// yields "operators.set.Union".
		key.append("operators.set.").append(getSubType().key());
		if ( getAll()) {
			key.append(".").append("all");
		}
		return key.toString();
	}
	
	/**
	 * Post process the tree to ensure that only the top level select of
	 * the union gives headings to all the union children.
	 * If the union children all have the same aliases, then, we can use them if we want.
	 * 
	 * @param aliasList
	 *            An alias list
	 */
	public void alignColumnNames(List<SQLAlias> aliasList) {
		// Nested set operators are recursed into, so every leaf query under this node ends up
		// sharing the same alias list object.
		for (int i = 0; i < getNumberChildren(); i++) {
			IXQEQueryNode child = getChild(i);
			if (child.getType() == SQLNodeTypeEnum.SQLSETOPERATOR) {
				((SQLSetOperator)child).alignColumnNames(aliasList);
			}else{
				SQLValueList projectList = ((SQLQueryNode)child).getOutputList();
				List<SQLAlias> currentAliasList = projectList.getAliasList();
				// The comparison is by reference, so a list that is equal in content but a
				// different object is still replaced by the shared one.
				if((currentAliasList==null)||(currentAliasList != aliasList)){
					projectList.setAliasList(aliasList);
				}
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.norbevia.xqe.ast.sql.SQLQueryNode#isVectorizable(java.util.List)
	 */
	@Override
	public boolean isVectorizable(List<String> reasons) {
		boolean vectorizable = true;
		// The loop stops at the first child that is not vectorizable, so later children add no
		// reasons to the list.
		for ( int i = 0; i < getNumberChildren() && vectorizable; ++i ) {
			vectorizable = (( ISQLQueryNode )getChild( i ))
			.isVectorizable( reasons );
		}
		return vectorizable;
	}

	@Override
	protected boolean isSimpleType( XQEPersistContext ctx, Object value )
	{
		// SubType values are persisted as simple attribute values as well.
		return super.isSimpleType( ctx, value ) || value instanceof SubType;
	}

	@Override
	protected void persistAttributeProperty( XQEPersistContext ctx, String key, Object value )
	{
		if ( value instanceof SubType )
			ctx.property( key, ( ( SubType )value ).name(), "sub:" );
		else
			super.persistAttributeProperty( ctx, key, value );
	}

	@Override
	protected void restoreAttributeProperty( XQERestoreContext ctx, Attribute att, Element inputNode )
	{
		Namespace ns = att.getNamespace();
		if ( ns.getURI().equals( "http://developer.norbevia.com/Types/SubType" ) )
		{
			// Matches the attribute value against each constant name; a value in this namespace
			// that matches none sets no property at all.
			for ( SubType val : SubType.values() )
			{
				if ( val.name().equals( att.getValue() ) )
				{
					setPropertyValue( att.getName(), val );
					return;
				}
			}
		}
		else
			super.restoreAttributeProperty( ctx, att, inputNode );
	}
}
