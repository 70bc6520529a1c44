/*
 * Wraps a single V5ParameterValueItem and hands it each step: XML or JSON parsing, external value,
 * binding, output and persistence. bind makes the wrapped item's bound value this item's own bound
 * value. The XML, JSON and persisted forms keep the wrapped item under the name "value".
 * substituteParameterWithLiteral renders the value as SQL once and splices it into the SQL text in
 * place of the markers.
 */
package com.norbevia.xqe.query.parameters;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import org.dom4j.Element;

public class HierarchicalParmValueItem extends ParameterValueItem {

	/**
	 * Null only after the no-argument constructor, until restore sets it; parse, parseJSON, bind
	 * and hasNullValue dereference it.
	 */
	private V5ParameterValueItem value = null;
	
	public HierarchicalParmValueItem() {
		this.value = null;
	}

	public HierarchicalParmValueItem(Parameter theAssociatedParameter)
	{
		this.value = new V5ParameterValueItem(theAssociatedParameter);
	}
	
	public V5ParameterValueItem getValue() {
		return this.value;
	}

	@Override
	public void parse(Element itemElement) {
		super.parse(itemElement);
		this.value.parse(itemElement.element("value"));
	}

    @Override
	public void parseJSON(JSONObject jValue) {
    	super.parseJSON(jValue);
    	this.value.parseJSON((JSONObject) jValue.get("value"));
	}

    @Override
	void setExternalValue(PlanningEnvironment environment) {
		this.value.setExternalValue(environment);
	}

	@Override
	public void bind(PlanningEnvironment environment) {
		this.value.bind(environment);
		// The wrapped item is bound first because its bound value is read here; that value becomes
		// this item's bound value with no range node around it.
		super.setBoundValue(this.value.getBoundValue());
	}

	@Override
	public void asDOMString(StringBuilder buffer) {

		buffer.append("<item xsi:type=\"bus:hierarchicalParmValueItem\">");
		super.asDOMString(buffer);
		this.value.asDOMString(buffer, "value");
		buffer.append("</item>");

	}

	@Override
	public void appendJSON(JSONArray jItems) {
		JSONObject jObj = new JSONObject();
		jItems.add(jObj);
		jObj.put("type", getClass().getSimpleName());
		addInclusive(jObj);
		this.value.appendJSON(jObj, "value");
	}

	/**
	 * Appends the base text, then the wrapped item's external value followed by a colon.
	 */
	@Override
	public void asSAPVariablesString(StringBuilder buffer, PlanningEnvironment environment) {

		// put the external value into the variables string
		super.asSAPVariablesString(buffer, environment);
		
		// add the external value of the item
		buffer.append(this.value.getExternalValue()).append(":");
	}
	
	@Override
	public String substituteParameterWithLiteral(String prefix, String suffix, IDataSourceCapabilities capabilities, String sqlText, String parmMarker) {
		
		// first get the string value of the value item; the end buffer stays empty
		StringBuilder startBuffer = new StringBuilder();
		StringBuilder endBuffer = new StringBuilder();
		// The wrapped item writes the SQL literal, using the prefix, suffix and capabilities
		// passed in.
		this.value.asSQLString(startBuffer, prefix, suffix, capabilities);
		
		// now replace the parameter markers alternately with the start and end strings
		int pos = sqlText.indexOf(parmMarker);
		boolean useStart = true;
		while (pos >= 0) {
			// the marker and the value are used literally, and inserted text is not searched again
			String replacement = useStart ? startBuffer.toString() : endBuffer.toString();
			sqlText = sqlText.substring(0, pos) + replacement + sqlText.substring(pos + parmMarker.length());
			// Searching resumes at pos plus the length of the inserted text. For example, a marker
			// at position 4 replaced by 3 characters moves the next search to position 7.
			pos = sqlText.indexOf(parmMarker, pos + replacement.length());
			useStart = !useStart;
		}
		// If the marker never occurs, sqlText comes back unchanged.
		return sqlText;
	}
	
	@Override
	public boolean hasNullValue() {
		return this.value.hasNullValue();
	}

	public int hashCode() {
		// Hash of the wrapped item, or 0 while it is unset.
		if (this.value != null) {
			return this.value.hashCode();
		}
		return 0;
	}

	/**
	 * Returns true if this HierarchicalParmValueItem has the same values
	 */
	public boolean equals(Object pvi)
	{
		if (pvi instanceof HierarchicalParmValueItem){
			// When the wrapped value is null, equals returns false.
			return (this.value != null
					&& this.value.equals(((HierarchicalParmValueItem)pvi).getValue()));
		}
		return false;
	}
	
	@Override
	public void persistElementProperties(XQEPersistContext ctx) {
        super.persistElementProperties(ctx);
		// Skipped when null, so a restored copy keeps value null.
		if (this.value != null) ctx.elementProperty("value", this.value);
	}

	@Override
	protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
		String pname = node.attributeValue("pname");
		// Only the "value" property is handled here; any other property goes to the superclass.
		if (pname.equals("value")) {
			Object val = ctx.elementValue(node);
			this.value = (V5ParameterValueItem)val;
		}
		else {
			super.restoreElementProperty(ctx, node, inputNode);
		}
	}

}
