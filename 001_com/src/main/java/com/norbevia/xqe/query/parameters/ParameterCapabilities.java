package com.norbevia.xqe.query.parameters;

import com.norbevia.developer.schemas.bibus._3.ParameterCapabilityEnum;
import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * ParameterCapabilities is a HashSet of ParameterCapabilityEnum values
 * Parameter capabilities include isMultivalued and usedInSingleAndMultiValueContext.
 * 
 */
public class ParameterCapabilities extends HashSet<ParameterCapabilityEnum> 
                                   implements IXQEPersist {
	
	/**
	 * Capability set with flags that track how queries use the parameter. Because add and remove
	 * only work on the set, those flags must be persisted separately.
	 */
	private static final long serialVersionUID = 1L;

	// attributes for maintaining how the parameter is used by its queries
	private static final String ATTRIBUTE_IS_USED_IN_SINGLE_VALUE_CONTEXT = "isUsedInSingleValueContext";
	private static final String ATTRIBUTE_IS_USED_IN_MULTI_VALUE_CONTEXT  = "isUsedInMultiValueContext";
	private static final String ATTRIBUTE_IS_REQUIRED = "isRequired";
	
	// elements and attributes of the DOM representation
	private static final String CAPABILITIES = "capabilities";
	private static final String CAPABILITY_ENUM = "bus:parameterCapabilityEnum";
	private static final String ARRAY_TYPE = "SOAP-ENC:arrayType";
	private static final String TYPE = "xsi:type";
	private static final String ITEM = "item";


	// "transient" conditions
	private boolean isUsedInSingleValueContext = false;
	private boolean isUsedInMultiValueContext  = false;
	private boolean isRequired = false;

	
	/**
	 * Sorts by the enum's value string so that DOM and JSON output have a stable order whatever
	 * the hash order.
	 */
	public class ParameterCapabilityEnumComparator implements Comparator<ParameterCapabilityEnum>
    {
            public int compare(ParameterCapabilityEnum first, 
            		           ParameterCapabilityEnum second)
            {
            	return first.getValue().compareTo(second.getValue());
            }
    };

	
	/**
	 * @return returns true if the parameter is multivalued
	 */
	public boolean isMultivalued()
	{
		return contains(ParameterCapabilityEnum.multivalued);
	}

	/**
	 * 
	 * Sets the multivalued capability to true or false
	 * 
	 * @param value: true if can be multivalued, false if not
	 * 
	 */
	public void setMultivalued(boolean value)
	{
		// Once any use has been single-valued, multivalued can no longer be set. For example,
		// calling setMultivalued(false) and then setMultivalued(true) leaves the parameter not
		// multivalued.
		if (!this.isUsedInSingleValueContext){
			// we are multivalued till proven otherwise
			this.setCapability(ParameterCapabilityEnum.multivalued, value);
		}
		if (value){
			this.isUsedInMultiValueContext = true;
		}
		else {
			this.isUsedInSingleValueContext = true;
		}
	}
	
	/**
	 * @return true if the parameter is used somewhere in a single value context
	 * and somewhere else in a multivalued context.
	 */
	public boolean isUsedInSingleAndMultiValueContext(){
		return this.isUsedInSingleValueContext && this.isUsedInMultiValueContext;
	}

	/**
	 * @return returns true if the parameter is optional
	 */
	public boolean isOptional()
	{
		return contains(ParameterCapabilityEnum.optional);
	}
	
	/**
	 * 
	 * Sets the parameter optional capability to true or false
	 * 
	 * @param value: When true set optional, otherwise set cardinalityOne
	 * 
	 */
	public void setOptional(boolean value)
	{
		// once a usage marks the parameter as required it stays that way
		if (!this.isRequired){
			// if not Required reset with the current setting
			setCapability(ParameterCapabilityEnum.optional, value);
		}
		if (!value){
			// if current setting is required, then we have to mark isRequired as true
			this.isRequired = true;
		}
	}

	
	/**
	 * Discrete values win over bounded ranges, and bounded ranges win over unbounded ones. A
	 * lower-priority request never takes away a higher-priority capability that is already set.
	 */
	public void setRangeSupport(ParameterCapabilityEnum rangeSupport)
	{
		boolean isDiscrete = contains(ParameterCapabilityEnum.discreteValue);
		boolean isBoundRange = contains(ParameterCapabilityEnum.boundRange);
		
		// we mark the parameter as supporting as few range options as possible:
		// discreteValue takes precedence over boundRange, which takes precedence
		// over unboundedRange
		//
		if (rangeSupport == ParameterCapabilityEnum.discreteValue){
			setCapability(ParameterCapabilityEnum.discreteValue, true);
			setCapability(ParameterCapabilityEnum.boundRange, false);
			setCapability(ParameterCapabilityEnum.unboundedRange, false);
		}
		else if (rangeSupport == ParameterCapabilityEnum.boundRange && !isDiscrete){
			setCapability(ParameterCapabilityEnum.boundRange, true);
			setCapability(ParameterCapabilityEnum.unboundedRange, false);
		}
		else if (rangeSupport == ParameterCapabilityEnum.unboundedRange && !isDiscrete && !isBoundRange){
			setCapability(ParameterCapabilityEnum.unboundedRange, true);
		}
	}
	
	public boolean isDiscreteValue()
	{
		return contains(ParameterCapabilityEnum.discreteValue);
	}
	
	public boolean isBoundRange()
	{
		return contains(ParameterCapabilityEnum.boundRange);
	}
	
	public boolean isUnboundRange()
	{
		return contains(ParameterCapabilityEnum.unboundedRange);
	}
	
	
	public boolean isExcludeValues()
	{
		return contains(ParameterCapabilityEnum.excludeValues);
	}

	
	public void setExcludeValues(boolean value)
	{
		setCapability(ParameterCapabilityEnum.excludeValues, value);
	}

	/**
	 * Adds the capability with a true value and removes it with a 
	 * false value
	 * 
	 * @param capability - The capability to set
	 * @param value true or false to set to
	 * 
	 */
	public void setCapability(ParameterCapabilityEnum capability, 
	                          boolean value)
	{
		if (value)
		{
			add(capability);
		}
		else
		{
			remove(capability);
		}
	}
	
	/**
	 * @return The DOMString representation of the ParameterCapabilities object.
	 * 
	 */
	public String asDOMString()
	{
		StringBuilder capabilitiesString = new StringBuilder();
		
		// An empty set produces an empty string, and asDOMElement returns null in the same case.
		if (size() > 0)
		{
			capabilitiesString.append("<capabilities SOAP-ENC:arrayType=" + getArrayTypeString());
			
			ParameterCapabilityEnum[] sortedSet = new ParameterCapabilityEnum[size()];
		
			// toArray fills the array because it is exactly size() long, so sorting that returned
			// array also sorts sortedSet.
			Arrays.sort(toArray(sortedSet), 
			            new ParameterCapabilityEnumComparator());
		
			for (ParameterCapabilityEnum capability : sortedSet)
			{
				capabilitiesString.append("<item xsi:type=\"bus:parameterCapabilityEnum\">" + capability + "</item>"); 
			}
			
			capabilitiesString.append("</capabilities>");
		}
		
		return capabilitiesString.toString();
	}
	
	/**
	 * @param parent element
	 * 
	 * @return XML Structure added as child nodes to parent node
	 * 
	 */
	public Element asDOMElement(Element parent)
	{
		Element capabilitiesElement = null;

		if (size() > 0)
		{
			capabilitiesElement = parent.addElement(CAPABILITIES);
			capabilitiesElement.addAttribute(ARRAY_TYPE, CAPABILITY_ENUM + "[" + size() + "]");
			capabilitiesElement.addAttribute(TYPE, "SOAP-ENC:Array");

			ParameterCapabilityEnum[] sortedSet = new ParameterCapabilityEnum[size()];

			Arrays.sort(toArray(sortedSet), 
					new ParameterCapabilityEnumComparator());

			for (ParameterCapabilityEnum capability : sortedSet)
			{
				Element capabilityItem = capabilitiesElement.addElement(ITEM);
				capabilityItem.addAttribute(TYPE, CAPABILITY_ENUM);
				capabilityItem.setData(capability);
			}
		}

		return capabilitiesElement;
	}

    private String getArrayTypeString()
    {
        // The string already closes the opening tag with '>', so callers must not add one.
        return "\"bus:parameterCapabilityEnum[" + size() + "]\" xsi:type=\"SOAP-ENC:Array\">";
    }

	//
	// persist / restore hooks
	// 
	@Override
	public void persist(XQEPersistContext ctx, String optionalName) {
		// A begin of false means this element is skipped, so no attributes or children are
		// written.
		if (ctx.beginElement(this, optionalName, -1)) {
			persistAttributeProperties(ctx);
			persistElementProperties(ctx);
			ctx.endElement();
		}
	}
	
	public void persistAttributeProperties(XQEPersistContext ctx) {
		ctx.property(ATTRIBUTE_IS_USED_IN_SINGLE_VALUE_CONTEXT, Boolean.valueOf(this.isUsedInSingleValueContext));
		ctx.property(ATTRIBUTE_IS_USED_IN_MULTI_VALUE_CONTEXT, Boolean.valueOf(this.isUsedInMultiValueContext));
		ctx.property(ATTRIBUTE_IS_REQUIRED, Boolean.valueOf(this.isRequired));
	}
	
	public void persistElementProperties(XQEPersistContext ctx) {
		//persist the individual elements
		Iterator<ParameterCapabilityEnum> iter = this.iterator();
	    while (iter.hasNext())
	    {
	    	ParameterCapabilityEnum value = iter.next();
	    	// Children carry no name; restore tells them apart only by namespace and value.
	    	ctx.elementProperty(null, value.toString());
	    }
	}
	
	@Override
	public void restore(XQERestoreContext ctx, Element node) {
		restoreAttributes(ctx, node);
		restoreChildren(ctx, node);
	}

	public void restoreAttributes(XQERestoreContext ctx, Element node) {
		int size = node.attributeCount();
		for (int i=0; i < size; i++) {
			Attribute att = node.attribute(i);
			restoreAttributeProperty(ctx, att, node);
		}
	}
	
	protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element node) {
		String attName = att.getName();
	    if (attName.equals(ATTRIBUTE_IS_USED_IN_SINGLE_VALUE_CONTEXT)) {
			Object val = ctx.attributeValue(att);
				// Throws if the stored attribute value is not a Boolean.
				this.isUsedInSingleValueContext = (Boolean)val;
	    } else if (attName.equals(ATTRIBUTE_IS_USED_IN_MULTI_VALUE_CONTEXT)) {
			Object val = ctx.attributeValue(att);
			this.isUsedInMultiValueContext = (Boolean)val;
	    } else if (attName.equals(ATTRIBUTE_IS_REQUIRED)) {
			Object val = ctx.attributeValue(att);
			this.isRequired = (Boolean)val;
	    }
	}

	protected void restoreChildren(XQERestoreContext ctx, Element node) {
		List<Element> childList = node.elements();
		int nChildren = childList.size();
		for (int i=0; i<nChildren; i++) {
			Element child = childList.get(i);
			// if namespace is available, try to parse the child element
			if (!child.getNamespace().getURI().isEmpty()) {
				restoreElementProperty(ctx, child, node);
			}
		}
	}
	
	protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
    	Object strValue = ctx.elementValue(node);
    	if (strValue != null) {
    		// Duplicates are absorbed by the set.
    		ParameterCapabilityEnum value = ParameterCapabilityEnum.fromString((String) strValue);
    		add(value);
    	}
	}

	/* Build up json for parameter capabilities item: the sorted capabilities as an array, e.g.
	 * "capabilities": ["optional", "unboundedRange", "boundRange"]
	 */
	
	public void appendJSON(JSONObject owner) {

		// Always writes the key, with an empty array when there are no capabilities.
		JSONArray jItems = new JSONArray();
		owner.put("capabilities", jItems);
		
		ParameterCapabilityEnum[] sortedSet = new ParameterCapabilityEnum[size()];
		Arrays.sort(toArray(sortedSet), new ParameterCapabilityEnumComparator());

		for (ParameterCapabilityEnum capability : sortedSet)
		{
			jItems.add(capability.toString());
		}
	}
}
