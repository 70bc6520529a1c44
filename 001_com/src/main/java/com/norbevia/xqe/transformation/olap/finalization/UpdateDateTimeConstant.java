/*
 * Switches a dateTime constant to the other date type when it is compared against an operand of
 * the opposite date/timestamp type. A date constant becomes a timestamp with " 00:00:00" appended
 * to its text. A timestamp constant becomes a date, with everything from the first space dropped.
 * passesNodeCondition selects constants whose parent is a comparison operator and whose other
 * operand differs in type, as decided by isDifferentDateTimeDataTypes. apply then flags the node
 * with UPDATE_DATETIME_DONE so it is converted at most once.
 */
package com.norbevia.xqe.transformation.olap.finalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.CogMDXProperties;
import com.norbevia.xqe.ast.olap.MDXDateTimeConstant;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.TimestampValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public final class UpdateDateTimeConstant extends Transformation {
	public UpdateDateTimeConstant() {
		mName = "Fix dateTime constant by adding time portion if it is missing";

		mPassNumbers = new int[] { 46 };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_DATETIME_CONSTANT };
	}

	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		MDXDateTimeConstant dateTimeConst = (MDXDateTimeConstant) node;
		Value dateTimeValue = dateTimeConst.getConstantValue();
		// The new value is parsed from the text of the "value" property, while the type decision
		// uses getConstantValue.
		String strValue = ((Value) dateTimeConst.getPropertyValue("value")).getString();
		
		if (dateTimeValue.getDataType().isDate())
		{
			// A date text D becomes "D 00:00:00" and is parsed into a new timestamp value.
			strValue += TIME_PORTION;
			TimestampValue tsValue = DataValueFactory.createTimestampValue();
			tsValue.set(strValue);
			((MDXDateTimeConstant) node).setConstantValue(tsValue);
		}
		else if (dateTimeValue.getDataType().isTimestamp())
		{
			// Text with no space is passed to the DateValue unchanged.
			int timeSeparatorPos = strValue.indexOf(" ");
			if (timeSeparatorPos >= 0)
				strValue = strValue.substring(0, timeSeparatorPos);
			
			DateValue dtValue = DataValueFactory.createDateValue();
			dtValue.set(strValue);
			((MDXDateTimeConstant) node).setConstantValue(dtValue);
		}
		// The flag is set in every case, even when the constant is neither a date nor a timestamp,
		// so passesNodeCondition never selects this node again.
		node.setPropertyValue(UPDATE_DATETIME_DONE, Boolean.TRUE);
	}

	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		if (!super.passesNodeCondition(node, environment)) {
			return false;
		}
		node.throwOnInvalidChildCategories();

		if (!node.getParent().isOfCategory(OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR)) {
			traceNodeCondition(false,
					"Transformation only needed for comparison on dateTime constant.",
					trace);
			return false;
		}
		// The other operand is taken from the first two children of the comparison; if the
		// constant is in neither slot, sibling stays null.
		IXQEQueryNode[] children = node.getParent().getChildren();
		
		MDXDateTimeConstant dateTimeConst = (MDXDateTimeConstant) node;
		Value dateTimeValue = dateTimeConst.getConstantValue();
		IXQEQueryNode sibling = null;
		if (children[0].equals(node)){
			sibling = children[1];
		}
		else if (children[1].equals(node)){
			sibling = children[0];
		}
		
		if (node.getPropertyValue(UPDATE_DATETIME_DONE) != null) {
			traceNodeCondition(false, "DateTime constant already updated.",
					trace);
			return false;
		}
		if (!isDifferentDateTimeDataTypes(sibling, dateTimeValue)) {
			traceNodeCondition(false,
					"Transformation only needed when two sides are different dateTime dataTypes.",
					trace);
			return false;
		}

		traceNodeCondition(true,
				"MSAS dateTime value can't have millisecond part.", trace);
		return true;
	}

	/**
	 * Unwraps a VBA format call to its first child, then checks two shapes. A properties node is
	 * judged by its date or dateTime property kind. A value node is judged only when its first
	 * child is a tuple whose first member is a base measure, by that measure's metadata type. Any
	 * other shape returns false; for example, a timestamp measure against a date constant returns
	 * true.
	 */
	public boolean isDifferentDateTimeDataTypes(IXQEQueryNode node, Value dateTimeValue)
	{
		boolean isDiffDataType = false;
		if (node.isOfCategory(OLAPNodeTypeEnum.MDX_MS_VBA_FORMAT)) {
			node = node.getChild(0);
		}
		if (node.isOfCategory(OLAPNodeTypeEnum.COGMDX_PROPERTIES)) {
			if ((((CogMDXProperties)node).isDateTimeProperty() && 
					dateTimeValue.getDataType().isDate()) || 
				(((CogMDXProperties)node).isDateProperty() && 
					dateTimeValue.getDataType().isTimestamp()))
			{
				isDiffDataType =  true;
			}
		}
		else if (node.isOfCategory(OLAPNodeTypeEnum.MDX_VALUE)){
			if(node.getChild(0).getType() == OLAPNodeTypeEnum.MDX_TUPLE){
				AbstractMDXMember baseMember = (AbstractMDXMember) ((MDXTuple) node.getChild(0)).getChild(0);
				if(baseMember.getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER && ((BaseMember)baseMember).isMeasure()){
					IMember memberMeta = ((BaseMember)baseMember).getMember();
					if((memberMeta.getDataType().isTimestamp() && dateTimeValue.getDataType().isDate()) ||
					   (memberMeta.getDataType().isDate() && dateTimeValue.getDataType().isTimestamp())){
						
						isDiffDataType =  true;
					}
				}
			}
		}
		return isDiffDataType;
	}
    
	/**
	 * The key is package-private; apply writes it and passesNodeCondition reads it.
	 */
	static final String UPDATE_DATETIME_DONE = "dateTimeValueUpdated";
	/**
	 * Appended to a date's text to make a timestamp at midnight.
	 */
	private final static String TIME_PORTION = " 00:00:00"; 
}
