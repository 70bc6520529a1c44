/*
 * Base class for one value item of a query parameter. Each item holds an inclusive flag, which
 * defaults to true, and an optional bound query node. It renders the flag as a DOM fragment, a
 * JSON property or an INCLUDING/EXCLUDING keyword, while the SQL and binding hooks here do nothing
 * and are left to subclasses. Persist writes attributes and then element properties, and restore
 * reads them back in the same split, so a subclass extends both sides by overriding the
 * per-attribute and per-element hooks.
 */
package com.norbevia.xqe.query.parameters;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public abstract class ParameterValueItem implements IXQEPersist{
	protected static final String ELEMENT_TYPE_NAME_INCLUSIVE = "inclusive"; //$NON-NLS-1$
	protected static final String ELEMENT_TEXT_VALUE_TRUE = "true"; //$NON-NLS-1$
	
	protected static final String ELEMENT_TYPE_NAME_START = "start"; //$NON-NLS-1$
	protected static final String ELEMENT_TYPE_NAME_END = "end"; //$NON-NLS-1$
	protected static final String ELEMENT_TYPE_NAME_VALUE = "value"; //$NON-NLS-1$
	protected static final String COLON = ":"; //$NON-NLS-1$
	protected static final String EXCLUDING = " EXCLUDING "; //$NON-NLS-1$
	protected static final String INCLUDING = " INCLUDING "; //$NON-NLS-1$
	protected static final String CLOSINGITEM = "</item>"; //$NON-NLS-1$
	protected static final String ELEMENT_BOUND_VALUE = "boundValue"; //$NON-NLS-1$
		
	private boolean isInclusive = true;
	IXQEQueryNode   boundValue = null;
	
	ParameterValueItem(){
		// do nothing
	}
	public void setInclusive(boolean value){
		isInclusive = value;
	}
	public boolean getInclusive(){
		return isInclusive;
	}
	
	void setBoundValue(IXQEQueryNode value){
		boundValue = value;
	}
	public IXQEQueryNode getBoundValue(){
		return boundValue;
	}

	/**
	 * Range items are any items that are neither V5 nor hierarchical items, judged by runtime
	 * type, so a new subclass counts as a range item unless it is added to this check.
	 */
	public boolean isRangeParameterValueItem() {
		return ( !(this instanceof V5ParameterValueItem) &&
				!(this instanceof HierarchicalParmValueItem) );
	}
	
	// 
	// Gets the within-parameter external value for non V5 or
	// sets the external value and external role value for V5
	//
	void setExternalValue(PlanningEnvironment env) {
	}
	//
	// Binds the within-parameter external value to its value item
	//
	public void bind(PlanningEnvironment env) {
	}
	
	/**
	 * Writes only the inclusive element, e.g. <inclusive xsi:type="xsd:boolean">false</inclusive>,
	 * with no surrounding item tags; callers add those.
	 */
	public void asDOMString(StringBuilder returnStr)
	{
		returnStr.append("<inclusive xsi:type=\"xsd:boolean\">"); //$NON-NLS-1$
		returnStr.append(getInclusive());
		returnStr.append("</inclusive>"); //$NON-NLS-1$
	}
	
	public void appendJSON(JSONArray jItems){
	
	}
	
	protected void addInclusive(JSONObject jObj){
		jObj.put(ParameterValueItem.ELEMENT_TYPE_NAME_INCLUSIVE, getInclusive());
		
	}
	
	/**
	 * The keyword carries a leading and a trailing space, so it can sit between other tokens
	 * without extra padding.
	 */
	public void asSAPVariablesString(StringBuilder sqlStringBuffer, PlanningEnvironment env) {
		if( this.getInclusive() ) {
			sqlStringBuffer.append(INCLUDING);
		}
		else {
			sqlStringBuffer.append(EXCLUDING);		
		}
	}
	
	
	public void asSQLString(
			StringBuilder sqlStringBuffer, 
			String valuePrefix, 
			String valueSuffix, 
			IDataSourceCapabilities dsc) {
		// do nothing. Let subclasses implement
	}

	/**
	 * The base version returns sqlText unchanged, so items that do not override it leave the
	 * parameter marker in place.
	 */
	public String substituteParameterWithLiteral(String valuePrefix,
			String valueSuffix, IDataSourceCapabilities dsc, String sqlText,
			String parmMarker) {
		return sqlText; // do nothing. Let subclasses implement
	}
	
	public boolean hasNullValue ()
    {
        return false;
    }
	
	/**
	 * Only the exact text "true" sets the flag; any other text, such as "TRUE", makes the item
	 * exclusive, and a missing element keeps the current value.
	 */
	public void parse(Element itemElement){
		Element inclusiveElem = itemElement.element(ELEMENT_TYPE_NAME_INCLUSIVE);
		if(null != inclusiveElem){
			setInclusive(inclusiveElem.getText().equals(ELEMENT_TEXT_VALUE_TRUE));
		}
	}
	
	/**
	 * A null object or an absent inclusive key leaves the flag unchanged; when present, the value
	 * is read as a Boolean.
	 */
	public void parseJSON(JSONObject jValue)
	{
		if(jValue != null)
		{
			Boolean inclusive = (Boolean)jValue.get(ParameterValueItem.ELEMENT_TYPE_NAME_INCLUSIVE);
			
			if(null != inclusive)
			{
			setInclusive(inclusive.booleanValue());
			}
		}
	}
	
	@Override
	public void persist(XQEPersistContext ctx, String optionalName)
	{
		// When beginElement returns false, nothing is written and endElement is not called.
		if( ctx.beginElement(this, optionalName, -1) )
		{
			persistAttributeProperties(ctx);
			persistElementProperties(ctx);
			
			ctx.endElement();
		}
	}
	
	public void persistAttributeProperties(XQEPersistContext ctx)
	{
		ctx.property(ELEMENT_TYPE_NAME_INCLUSIVE, Boolean.valueOf(isInclusive));
	}
	
	public void persistElementProperties(XQEPersistContext ctx)
	{
		// A null bound value is left out rather than written, so a later restore leaves boundValue
		// null.
		if( boundValue != null )
		{
			ctx.elementProperty(ELEMENT_BOUND_VALUE, boundValue);
		}
	}
	
	@Override
	public void restore(XQERestoreContext ctx, Element node)
	{
		restoreAttributes(ctx, node);
		restoreChildren(ctx, node);
	}
	
	public void restoreAttributes(XQERestoreContext ctx, Element node)
	{
		int size = node.attributeCount();

		for( int i=0; i < size; i++) {
			Attribute att = node.attribute(i);
			restoreAttributeProperty(ctx, att, node);
		}
	}
	
	protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element node)
	{
		String attName = att.getName();
		
		// Attribute names other than inclusive are ignored here; subclasses can override this to
		// handle their own and call it for the inclusive flag.
		if( attName.equals(ELEMENT_TYPE_NAME_INCLUSIVE) ) {
			Object val = ctx.attributeValue(att);
			isInclusive = ((Boolean) val).booleanValue();
		}
	}
	
	protected void restoreChildren(XQERestoreContext ctx, Element node)
	{
		// Go through the elements to get the children
		List<Element> childList = node.elements();
		

		int nChildren = childList.size();

		for( int i = 0; i < nChildren; i++) {
			Element child = childList.get(i);
			
			// Children with an empty namespace URI are skipped, so only namespaced elements are
			// restored as properties.
			if( !child.getNamespace().getURI().isEmpty() ){
				restoreElementProperty(ctx, child, node);
			}
		}
	}

	protected void restoreElementProperty(
			XQERestoreContext ctx, Element node, Element inputNode)
	{
		// Each namespaced child is expected to carry a pname attribute naming the field it
		// restores; only boundValue is recognised at this level.
		final String pname = node.attributeValue("pname");  //$NON-NLS-1$

		if( pname.equals(ELEMENT_BOUND_VALUE) ){ 
			Object val = ctx.elementValue(node);
			boundValue = (IXQEQueryNode)val;
		}
	}
}
