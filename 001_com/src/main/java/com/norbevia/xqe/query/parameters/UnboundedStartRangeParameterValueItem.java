/*
 * Represents a range that ends at one value and has no start, keeping the end as a nested
 * V5ParameterValueItem and passing parsing, external value setup and binding on to it. bind wraps
 * the end's bound value in a literal range node of the unbounded-start subtype that carries this
 * item's inclusive flag. The same end value is written to DOM, JSON, persisted state and an SAP
 * variable string, where a start value is made up for dates.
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

public class UnboundedStartRangeParameterValueItem extends ParameterValueItem {
	private static final String ELEMENT_END = "end";
	private static final String EARLIEST_DISPLAY_DATE = "Jan 1, 0000";
	private static final String EARLIEST_INTERNAL_DATE = "00000101";
	/**
	 * Null after the no-argument constructor until restore sets it; parse, parseJSON,
	 * setExternalValue, bind and asSAPVariablesString all read it, so it must be set before any of
	 * them is called.
	 */
	private V5ParameterValueItem endValue = null;
	
	public UnboundedStartRangeParameterValueItem (Parameter theAssociatedParameter) {
		this.endValue = new V5ParameterValueItem(theAssociatedParameter);
	}
	
	public UnboundedStartRangeParameterValueItem () {
		// No member vars to initialize.
	}
	
	public V5ParameterValueItem getEndValue () {
		return this.endValue;
	}
	
	@Override
	public void parse(Element itemElement)
	{
		super.parse(itemElement);
		// Reads the end from the child element named end, the same tag asDOMString writes.
		this.endValue.parse(itemElement.element("end"));
	}
	
	@Override
	public void parseJSON(JSONObject jValue)
	{
		super.parseJSON(jValue);
		this.endValue.parseJSON((JSONObject) jValue.get("end"));
	}
	
	@Override
	void setExternalValue(PlanningEnvironment environment)
	{
		this.endValue.setExternalValue(environment);
	}
	
	@Override
	public void bind(PlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		// literal range node with an unbounded start
		V5LiteralRange literalRange = (V5LiteralRange) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_RANGE);
		literalRange.setSubType(V5LiteralRange.SUBTYPE_UNBOUNDSTART);
		literalRange.setInclusive(this.getInclusive());
		
		// The end is bound first because its bound value becomes the only child added to the range
		// node.
		this.endValue.bind(environment);
		literalRange.addChild(this.endValue.getBoundValue());
		super.setBoundValue(literalRange);
	}
	
	@Override
	public void asDOMString(StringBuilder buffer)
	{
		buffer.append("<item xsi:type=\"bus:unboundedStartRangeParmValueItem\">");
		super.asDOMString(buffer);
		this.endValue.asDOMString(buffer, "end");
		buffer.append("</item>");
	}
	
	@Override
	public void appendJSON(JSONArray jItems)
	{
		JSONObject jObj = new JSONObject();
		jItems.add(jObj);
		jObj.put("type", getClass().getSimpleName());
		addInclusive(jObj);
		this.endValue.appendJSON(jObj, "end");
	}	
	
	@Override
	public void asSAPVariablesString(StringBuilder buffer, PlanningEnvironment environment) {
		
		super.asSAPVariablesString(buffer, environment);
		
		// Output is a start, a colon, then the end in SAP range-variable form; for a parameter
		// whose type name is date the start is a new item holding fixed earliest display and
		// internal date values, and for any other type the end item itself serves as the start.
		Parameter parameter = this.endValue.getAssociatedParameter();
		V5ParameterValueItem startValue = new V5ParameterValueItem(parameter);
		
		if (parameter.getDataType().getTypeName().equals("date")) {
			startValue.setAll(startValue.getInclusive(), EARLIEST_DISPLAY_DATE, EARLIEST_INTERNAL_DATE);
			startValue.setExternalValue(environment);
		}
		
		else {
			startValue = this.endValue;
		}
		
		// The test reads the end's internal value: with no [ in it the start's internal value is
		// appended as is, otherwise the start is written in its SAP range-variable form.
		if (!this.endValue.getInternalValue().contains("["))
			buffer.append(startValue.getInternalValue());
		else
			buffer.append(startValue.getSAPTypeInRangeVariableValue());
		buffer.append(":");
		buffer.append(this.endValue.getSAPTypeInRangeVariableValue());
	}
	
	public boolean hasNullValue()
	{
		return this.endValue.hasNullValue();
	}
	
	@Override
	public int hashCode()
	{
		// Hash and equality depend only on the end value, so this item's own inclusive flag plays
		// no part in comparing two open-started ranges.
		if (this.endValue != null)
		{
			return this.endValue.hashCode();
		}
		return 0;
	}
	
	@Override
	public boolean equals(Object pvi)
	{
		if (pvi instanceof UnboundedStartRangeParameterValueItem)
		{
			return this.endValue != null && this.endValue.equals(((UnboundedStartRangeParameterValueItem)pvi).getEndValue());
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
		if (this.endValue != null)
			ctx.elementProperty(ELEMENT_END, this.endValue);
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
		if (pname.equals(ELEMENT_END))
		{
			Object val = ctx.elementValue(node);
			this.endValue = (V5ParameterValueItem) val;
		} 
		else
		{
			super.restoreElementProperty(ctx, node, inputNode);
		}
	}
}
