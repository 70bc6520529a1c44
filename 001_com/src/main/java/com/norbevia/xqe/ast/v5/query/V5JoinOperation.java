package com.norbevia.xqe.ast.v5.query;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Node for a joinOperation element. Attributes are rejected; joinFilter and joinOperands are
 * unwrapped so their own children become direct children of this node, in document order.
 */
public class V5JoinOperation extends V5QueryNode
{
	//local ident
	public static final String NODE_TYPE_NAME = "V5JoinOperation";
	public static final String V5_NODE_NAME = "joinOperation";
	private static final String JOIN_FILTER = "joinFilter";
	private static final String JOIN_OPERANDS = "joinOperands";
	private static final String JOIN_TYPE = "joinType";
	private static final String APPLY_FILTER_JOIN = "applyFilterJoin"; // node consists of whether it is any condition filter or not
	private static final String FILTER_TYPE = "filterType"; // filterType = in, between, etc...
	public static final String JOIN_FILTER_TYPE = "joinFilterType";
	
	public static final String FJO_ADVANCED = "fjoAdvanced";
	
	@Override
	public int getType()
	{
		return V5NodeTypeEnum.JOINOPERATION;
	}
	
	@Override
	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}
	
	@Override
	public void capture(PlanningEnvironment env, Element iElement ) throws V5InvalidAttributeException, V5InvalidElementException
	{
		XQENodeFactory factory = env.getNodeFactory();

		// Any attribute is an error; only the first is named in the exception.
		if(iElement.attributeCount() > 0)
		{
			Attribute att = iElement.attribute(0);
			String attname = att.getName();
			throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute,attname,iElement.getName());
		}
		List<Element> children = iElement.elements();
		int size = children.size();
		for(int i = 0; i < size; i++ )
		{
			Element child = children.get(i);
			String childname = child.getName();
			
			if( childname.equals(JOIN_FILTER) || childname.equals(JOIN_OPERANDS))
			{
				List<Element> grandchildren = child.elements();
				int gsize = grandchildren.size();
				for(int j = 0; j < gsize; j++)
				{
					Element grandchild = grandchildren.get(j);
					String grandchildname = grandchild.getName();
					// Grandchildren the factory cannot build are skipped without error.
					V5QueryNode node = factory.createV5Node(grandchildname);
					if( node != null )
					{
						addChild(node);
						node.capture(env, grandchild);
					}
				}
			}
			else if(childname.equals(APPLY_FILTER_JOIN))
			{
				// Stored as an enum, not a string, so getJoinFilterType can cast it directly.
				setPropertyValue(JOIN_FILTER_TYPE, convertToJoinFilterType( child.attributeValue(FILTER_TYPE)));
			}
			else
			{
				//unknown element
				throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, iElement.getName());
			}
		}
	}
	
	/**
	 * convert the 'filterType' value (specified on the tag <applyFilterJoin>) 
	 * to the Java enum JoinFilterType
	 */
	private IRelationship.JoinFilterType convertToJoinFilterType(String attributeValue) {
		// Only all-lower or all-upper spellings match; mixed case such as "In" and any unknown
		// value fall back to FILTER_TYPE_NONE.
		if (attributeValue == null || attributeValue.isEmpty())
			return IRelationship.JoinFilterType.FILTER_TYPE_NONE;
		else if ("in".equals(attributeValue) || "IN".equals(attributeValue))
			return IRelationship.JoinFilterType.FILTER_TYPE_IN;
		else if ("between".equals(attributeValue) || "BETWEEN".equals(attributeValue))
			return IRelationship.JoinFilterType.FILTER_TYPE_BETWEEN;
		else if ("table".equals(attributeValue) || "TABLE".equals(attributeValue))
			return IRelationship.JoinFilterType.FILTER_TYPE_TABLE;
		return IRelationship.JoinFilterType.FILTER_TYPE_NONE;
	}

	public void setJoinType(SQLJoin.SubType jointype)
	{
		setPropertyValue(JOIN_TYPE, jointype );
	}
	
	/**
	 * Get the join type.
	 * @return the join type.
	 */
	public SQLJoin.SubType getJoinType()
	{
		return (SQLJoin.SubType)getPropertyValue(JOIN_TYPE);
	}
	
	/**
	 * Get all names of Join Operand Elements
	 * @return names of join operand elements below the current joinOperation 
	 */
	public Set<String> getJoinOperandNames(){
		// 101021 is the type code returned by V5JoinOperand, so this gathers join operands in tree
		// order.
		List<IXQEQueryNode> joinOperands = getDescendantsOfTypeOrdered(V5NodeTypeEnum.JOIN_OPERAND, false);
		// Returns null rather than an empty set when there are no join operands.
		if(joinOperands==null || joinOperands.size()==0)
			return null;
	
		// LinkedHashSet keeps first-seen order and drops repeated query references.
		Set<String> joinOperandNames = new LinkedHashSet<String>();
		
		for(IXQEQueryNode n:joinOperands){
			V5JoinOperand targetJO = (V5JoinOperand)n;
			String queryRefName = targetJO.getQueryRef(); // e.g. Q_Jk2 			
			if(queryRefName==null || queryRefName.isEmpty())
				throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidJoinOperand,((V5Query)getParent().getParent()).getV5QueryName());
			
			joinOperandNames.add(queryRefName);
		}
				
		return joinOperandNames;
	}
	
	/**
	 * Get the join filter expression node 
	 * This node will contain the filter expn.
	 * @return join filter expn node V5 representation
	 */
	public IXQEQueryNode getJoinFilterExpressionNode(){
		// Positional: this returns the third child, so the filter node is expected after the two
		// operand nodes in capture order.
		return getChild(2);
	}
	
	/**
	 * Get the filter type attribute value of the join filter node.
	 * @return filter type
	 */
	public IRelationship.JoinFilterType getJoinFilterType(){
		IRelationship.JoinFilterType joinFilterType = 
			(IRelationship.JoinFilterType) getPropertyValue(JOIN_FILTER_TYPE);
		// Defaults to FILTER_TYPE_NONE when no applyFilterJoin element was captured.
		if (joinFilterType == null)
			return IRelationship.JoinFilterType.FILTER_TYPE_NONE;
		return joinFilterType;
	}
	
	/**
	 * Get the fjoAdvanced property of this join operation.
	 */
	public String getFJOAdvancedProperty(){
		// Capture never sets this property, so it is null unless set elsewhere.
		return (String)getPropertyValue(FJO_ADVANCED);
	}
}
