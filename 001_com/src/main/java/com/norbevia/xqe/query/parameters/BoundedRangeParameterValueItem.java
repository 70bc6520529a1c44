/*
 * Holds a closed range parameter value as two V5ParameterValueItem bounds, start and end, and
 * hands each step (XML or JSON parsing, external value, binding, output, persistence) to start and
 * then to end. bind turns the two bound values into one closed V5LiteralRange, which becomes this
 * item's bound value. The XML, JSON and persisted forms all name the parts "start" and "end", and
 * parse, parseJSON and restore read those same names back.
 */
package com.norbevia.xqe.query.parameters;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralRange;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import org.dom4j.Element;

public class BoundedRangeParameterValueItem extends ParameterValueItem {

	/**
	 * Null only after the no-argument constructor, until restore assigns it; parse, parseJSON,
	 * setExternalValue, bind and hasNullValue dereference both bounds, so both need to be set
	 * first.
	 */
	private V5ParameterValueItem startValue = null;
	private V5ParameterValueItem endValue   = null;
	
	/**
	 * Used by the restore path, which fills both bounds from the persisted "start" and "end"
	 * elements.
	 */
	public BoundedRangeParameterValueItem() {
		this.startValue = null;
		this.endValue   = null;
	}

	public BoundedRangeParameterValueItem(Parameter theAssociatedParameter)
	{
		this.startValue = new V5ParameterValueItem(theAssociatedParameter);
		this.endValue   = new V5ParameterValueItem(theAssociatedParameter);
	}
	
	public V5ParameterValueItem getStartValue()
	{
		return this.startValue;
	}

	public V5ParameterValueItem getEndValue()
	{
		return this.endValue;
	}

	@Override
	public void parse(Element itemElement) {
		// Base properties are read first, then the "start" and "end" child elements that
		// asDOMString writes.
		super.parse(itemElement);
		this.startValue.parse(itemElement.element("start"));
		this.endValue.parse(itemElement.element("end"));
	}

    @Override
	public void parseJSON(JSONObject jValue) {
    	super.parseJSON(jValue);
    	this.startValue.parseJSON((JSONObject) jValue.get("start"));
    	this.endValue.parseJSON((JSONObject) jValue.get("end"));
	}

	@Override
	void setExternalValue(PlanningEnvironment environment) {
		this.startValue.setExternalValue(environment);
		this.endValue.setExternalValue(environment);
	}

	@Override
	public void bind(PlanningEnvironment environment) {
		
		// Both bounds are bound before the range is built because their bound values are read
		// below; start is added as the first child and end as the second, so child order tells
		// them apart.
		this.startValue.bind(environment);
		this.endValue.bind(environment);
		
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		V5LiteralRange literal = (V5LiteralRange) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_RANGE);
		literal.setSubType(V5LiteralRange.SUBTYPE_CLOSED);	// indicate that we have valid start and end values
		literal.setInclusive(this.getInclusive());
		literal.addChild(startValue.getBoundValue());
		literal.addChild(endValue.getBoundValue());
		
		super.setBoundValue(literal);
	}

	@Override
	public void asDOMString(StringBuilder buffer) {

		buffer.append("<item xsi:type=\"bus:boundRangeParmValueItem\">");
		super.asDOMString(buffer);
		this.startValue.asDOMString(buffer, "start");
		this.endValue.asDOMString(buffer,  "end");
		buffer.append("</item>");

	}

	@Override
	public void appendJSON(JSONArray jItems) {
		JSONObject jObj = new JSONObject();
		// The object goes into the array before it is filled; the later puts still show up because
		// the array holds this same object.
		jItems.add(jObj);
		jObj.put("type", getClass().getSimpleName());		
		addInclusive(jObj);
		this.startValue.appendJSON(jObj, "start");
		this.endValue.appendJSON(jObj, "end");
	}

	/**
	 * Appends the base text, then the SAP type of the start bound, a colon, and the SAP type of
	 * the end bound.
	 */
	@Override
	public void asSAPVariablesString(StringBuilder buffer, PlanningEnvironment environment) {

		// put the externally known value into the variables string
		super.asSAPVariablesString(buffer, environment);

		// add the type information
		buffer.append(this.startValue.getSAPTypeInRangeVariableValue()).append(":").
               append(this.endValue.getSAPTypeInRangeVariableValue());
	}

	public String getStartValueLiteral(String prefix, String suffix, IDataSourceCapabilities capabilities) {
		// Renders only the start bound as SQL into a fresh buffer, passing the prefix, suffix and
		// capabilities through to it.
		StringBuilder startBuffer = new StringBuilder();
		this.startValue.asSQLString(startBuffer, prefix, suffix, capabilities);
		return startBuffer.toString();
	}

	public String getEndValueLiteral(String prefix, String suffix, IDataSourceCapabilities capabilities) {
		StringBuilder endBuffer = new StringBuilder();
		this.endValue.asSQLString(endBuffer, prefix, suffix, capabilities);
		return endBuffer.toString();
	}

	@Override
	public boolean hasNullValue() {
		return this.startValue.hasNullValue() ||this.endValue.hasNullValue() ;
	}

	public int hashCode() {
		// Sums the two bound hashes, so swapping start and end gives the same hash; equals still
		// tells such items apart.
		if (this.startValue != null && this.endValue != null){
			return (this.startValue.hashCode() + this.endValue.hashCode());
		}
		return 0;
	}

	/**
	 * Returns true if the BoundedRangeParameterValueItem has the same values
	 */
	public boolean equals(Object pvi)
	{
		if (pvi instanceof BoundedRangeParameterValueItem){
			// Needs both bounds of this item to be set; start is compared with start and end with
			// end.
			return (this.startValue != null && this.endValue != null
					&& this.startValue.equals(((BoundedRangeParameterValueItem)pvi).getStartValue())
					&& this.endValue.equals(((BoundedRangeParameterValueItem)pvi).getEndValue()));
		}
		return false;
	}

	@Override
	public void persistElementProperties(XQEPersistContext ctx) {
        super.persistElementProperties(ctx);
		// A null bound is skipped, so an item built without a parameter persists only its base
		// properties.
		if (this.startValue != null) ctx.elementProperty("start", this.startValue);
		if (this.endValue != null) ctx.elementProperty("end", this.endValue);
	}

	@Override
	protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
		// Dispatches on pname, using the names persistElementProperties writes; any other property
		// goes to the superclass.
		String pname = node.attributeValue("pname");
		if (pname.equals("start")) {
			Object val = ctx.elementValue(node);
			this.startValue = (V5ParameterValueItem)val;
		} else if (pname.equals("end")) {
			Object val = ctx.elementValue(node);
			this.endValue = (V5ParameterValueItem)val;
		}
		else {
			super.restoreElementProperty(ctx, node, inputNode);
		}
	}

}
