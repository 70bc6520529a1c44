/*
 * Represents a range that starts at one value and has no end, keeping the start as a nested
 * V5ParameterValueItem and passing parsing, external value setup and binding on to it. bind wraps
 * the start's bound value in a literal range node of the unbounded-end subtype that carries this
 * item's inclusive flag. The same start value is written to DOM, JSON, persisted state and an SAP
 * variable string, where an end value is made up for dates.
 */
package com.norbevia.xqe.query.parameters;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralRange;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import org.dom4j.Element;

public class UnboundedEndRangeParameterValueItem extends ParameterValueItem {
	private static final String ELEMENT_START = "start";
	private static final String LATEST_DISPLAY_DATE = "Dec 31, 9999";
	private static final String LATEST_INTERNAL_DATE = "99991231";
	/**
	 * Null after the no-argument constructor until restore sets it; parse, parseJSON,
	 * setExternalValue, bind and asSAPVariablesString all read it, so it must be set before any of
	 * them is called.
	 */
	private V5ParameterValueItem startValue = null;
	
	public UnboundedEndRangeParameterValueItem (Parameter theAssociatedParameter) {
		this.startValue = new V5ParameterValueItem(theAssociatedParameter);
	}
	
	public UnboundedEndRangeParameterValueItem () {
		// No member vars to initialize.
	}
	
	public V5ParameterValueItem getStartValue () {
		return this.startValue;
	}
	
	@Override
	public void parse(Element itemElement)
	{
		super.parse(itemElement);
		// Reads the start from the child element named start, the same tag asDOMString writes.
		this.startValue.parse(itemElement.element("start"));
	}
	
	@Override
	public void parseJSON(JSONObject jValue)
	{
		super.parseJSON(jValue);
		this.startValue.parseJSON((JSONObject) jValue.get("start"));
	}
	
	@Override
	void setExternalValue(PlanningEnvironment environment)
	{
		this.startValue.setExternalValue(environment);
	}
	
	@Override
	public void bind(PlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		// literal range node with an unbounded end
		V5LiteralRange literalRange = (V5LiteralRange) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_RANGE);
		literalRange.setSubType(V5LiteralRange.SUBTYPE_UNBOUNDEND);
		literalRange.setInclusive(this.getInclusive());
		
		// The start is bound first because its bound value becomes the only child added to the
		// range node.
		this.startValue.bind(environment);
		literalRange.addChild(this.startValue.getBoundValue());
		super.setBoundValue(literalRange);
	}
	
	@Override
	public void asDOMString(StringBuilder buffer)
	{
		buffer.append("<item xsi:type=\"bus:unboundedEndRangeParmValueItem\">");
		super.asDOMString(buffer);
		this.startValue.asDOMString(buffer, "start");
		buffer.append("</item>");
	}
	
	@Override	
	public void appendJSON(JSONArray jItems)
	{
		JSONObject jObj = new JSONObject();
		jItems.add(jObj);
		jObj.put("type", getClass().getSimpleName());
		addInclusive(jObj);
		this.startValue.appendJSON(jObj, "start");
	}
	
	@Override
	public void asSAPVariablesString(StringBuilder buffer, PlanningEnvironment environment) {
		
		super.asSAPVariablesString(buffer, environment);

		// Output is the start, a colon, then an end: for a parameter whose type name is date, a
		// new item holding fixed latest display and internal date values with the start's
		// inclusive flag; for any other type the start item itself serves as the end.
		Parameter parameter = this.startValue.getAssociatedParameter();
		buffer.append(this.startValue.getSAPTypeInRangeVariableValue());
		buffer.append(":");
		V5ParameterValueItem endValue = new V5ParameterValueItem(parameter);
		
		if (parameter.getDataType().getTypeName().equals("date")) {
			endValue.setAll(this.startValue.getInclusive(), LATEST_DISPLAY_DATE, LATEST_INTERNAL_DATE);
			endValue.setExternalValue(environment);
		}
		
		else {
			endValue = this.startValue;
		}
		
		// The test reads the start's internal value: with no [ in it the end's internal value is
		// appended as is, otherwise the end is written in its SAP range-variable form.
		if (!this.startValue.getInternalValue().contains("["))
			buffer.append(endValue.getInternalValue());
		else
			buffer.append(endValue.getSAPTypeInRangeVariableValue());
	}
	
	public boolean hasNullValue()
	{
		return this.startValue.hasNullValue();
	}
	
	@Override
	public int hashCode()
	{
		// Hash and equality depend only on the start value, so this item's own inclusive flag
		// plays no part in comparing two open-ended ranges.
		if (this.startValue != null)
		{
			return this.startValue.hashCode();
		}
		return 0;
	}
	
	@Override
	public boolean equals(Object pvi)
	{
		if (pvi instanceof UnboundedEndRangeParameterValueItem)
		{
			return this.startValue != null && this.startValue.equals(((UnboundedEndRangeParameterValueItem)pvi).getStartValue());
		}
		return false;
	}
	
	/**
	 * Persist the attributes of this class into the persisted format.
	 * 
	 * @param ctx
	 *            the persist context.
	 **/	
	@Override
	public void persistElementProperties(XQEPersistContext ctx)
	{
		super.persistElementProperties(ctx);
		if (this.startValue != null)
			ctx.elementProperty(ELEMENT_START, this.startValue);
	}
	
	/**
	 * restore and initialize attributes on this class, using the persisted file.
	 * 
	 * @param ctx
	 *            the restore context.
	 * @param node
	 *            the xml node representing the object in the persisted file.
	 **/
	@Override
	protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode)
	{
		String pname = node.attributeValue ("pname");
		if (pname.equals(ELEMENT_START))
		{
			Object val = ctx.elementValue(node);
			this.startValue = (V5ParameterValueItem) val;
		} 
		else
		{
			super.restoreElementProperty(ctx, node, inputNode);
		}
	}
}
