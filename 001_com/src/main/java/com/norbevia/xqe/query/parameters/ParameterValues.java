/*
 * Holds the ordered value items of one query parameter. It builds them from an XML element or a
 * JSON array, or from direct calls, and writes them out as SOAP array XML, JSON, SQL literal text
 * or comma-separated external names. The parse methods choose an item subclass for each entry and
 * then let that item parse its own content. The valueExplicitlyNotSupplied flag records input that
 * was missing, nil or empty, and output keeps it: an empty list with the flag set still produces a
 * nil wrapper. persist and restore carry the two flags, the associated parameter and the items
 * through the XQE persistence contexts.
 */
package com.norbevia.xqe.query.parameters;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * The list order is the input order, and the SQL, CSV and literal writers rely on it. Every item
 * created here receives the associatedParameter current at creation time, so set the parameter
 * before parsing or adding values.
 */
public
class ParameterValues extends ArrayList<ParameterValueItem> 
implements IXQEPersist
{
	private static final long serialVersionUID = 1L;

	public static final String ITEM_ELEMENT = "item";
	/**
	 * Name of the XML attribute or JSON key that selects the item subclass. It is compared only
	 * after any namespace prefix is stripped.
	 */
	public static final String VALUE_ITEM_TYPE_PROP = "type";
	public static final String VALUE_ITEM_TYPE_SIMPLE = "simpleParmValueItem";
	public static final String VALUE_ITEM_TYPE_HIERARCHICAL = "hierarchicalParmValueItem";
	public static final String VALUE_ITEM_TYPE_BOUND = "boundRangeParmValueItem";
	public static final String VALUE_ITEM_TYPE_UNBOUNDSTART = "unboundedStartRangeParmValueItem";
	public static final String VALUE_ITEM_TYPE_UNBOUNDEND = "unboundedEndRangeParmValueItem";
	/**
	 * Name of the XML attribute or JSON key that marks a nil value. XML needs the exact string
	 * "true", and JSON needs a boolean true.
	 */
	public static final String VALUE_ITEM_NIL_PROP = "nil";
	public static final String SINGLE_QUOTE_STR = "\'";
 
	
	private static final String ATTRIBUTE_VALUE_EXPLICITLY_NOT_SUPPLIED
	    = "valueExplicitlyNotSupplied";
	private static final String ATTRIBUTE_SAP_HIERARCHY_VARIABLE_ADDED_TO_SLICER
	   = "sapHierarachyVariableAddedToSlicer";
	private static final String ELEMENT_ASSOCIATED_PARAMETER
	   = "associatedParameter";
	
	private static final char COLON_CHAR = ':';

	/**
	 * Set by the parse methods or by restore, and read by both writers to decide whether an empty
	 * list still yields a nil wrapper.
	 */
	private boolean valueExplicitlyNotSupplied = false;
	/**
	 * Must be non-null before a nil item is parsed, because both parse methods call
	 * isMasterDetailLinkParameter on it for such items.
	 */
	private Parameter associatedParameter = null;
	/**
	 * Has three states: null until setSAPHierVarialbeAddedToSlicer or restore assigns it.
	 * persistAttributeProperties passes it on unchanged, null included.
	 */
	private Boolean sapHierarachyVariableAddedToSlicer = null;

	public ParameterValues(Parameter theAssociatedParameter ) {
		associatedParameter = theAssociatedParameter;
	}

	public ParameterValues() {
	}

	public Parameter getAssociatedParameter() {
		return associatedParameter;
	}

	/**
	 * Carries the location of the previous parameter over to the new one. If no parameter was set
	 * before, or its location is null, the new parameter's location is left as it is.
	 */
	public void setAssociatedParameter( Parameter theAssociatedParameter ) {
		Parameter.LOCATION location = null;
		if( associatedParameter != null ) {
			location = associatedParameter.getLocation();
		}
		associatedParameter = theAssociatedParameter;
		if( location != null ) {
			associatedParameter.setLocation(location);
		}
	}

	/**
	 * Returns true when the list ends up with at least one item or the flag is set. A null element
	 * sets the flag but does not clear the list, so earlier items stay. A nil element, or one with
	 * no child elements, clears the list and sets the flag. Otherwise the flag is reset before the
	 * items are read.
	 */
	protected boolean parse( Element valueElement ) {
		if( valueElement == null ) {
			setValueExplicitlyNotSupplied(true);
		}
		else {
			clear();

			if( isNil( valueElement ) ) {
				setValueExplicitlyNotSupplied(true);
			}
			else {
				List<Element> items = valueElement.elements();
				if( items.size() == 0 ) {
					setValueExplicitlyNotSupplied(true);
				}
				else {
					setValueExplicitlyNotSupplied(false);
					for( Element itemElement : items ) {
						ParameterValueItem item = null;
						if( isNil( itemElement ) ) {
							// A nil item still adds an empty simple item. For a master-detail link
							// parameter it also marks the whole value as explicitly not supplied,
							// even though the list is non-empty.
							if( associatedParameter.isMasterDetailLinkParameter() ) {
								setValueExplicitlyNotSupplied(true);
							}
							item = new V5ParameterValueItem(associatedParameter);
						}
						else {
							String valueItemTypeName = itemElement.attributeValue(ParameterValues.VALUE_ITEM_TYPE_PROP);
							if( valueItemTypeName != null ) {
								// Strips a namespace prefix up to the first colon, so
								// "bus:boundRangeParmValueItem" becomes "boundRangeParmValueItem".
								if( valueItemTypeName.contains(":") ) {
									valueItemTypeName = valueItemTypeName.substring(valueItemTypeName.indexOf(COLON_CHAR)+1);
								}
								// A type name that matches none of the five constants leaves item
								// null, and the entry is then dropped without any error.
								if( valueItemTypeName.equals( ParameterValues.VALUE_ITEM_TYPE_SIMPLE )) {
									item = new V5ParameterValueItem(associatedParameter);
								}
								else if( valueItemTypeName.equals( ParameterValues.VALUE_ITEM_TYPE_BOUND )) {
									item = new BoundedRangeParameterValueItem(associatedParameter);
								}
								else if( valueItemTypeName.equals( ParameterValues.VALUE_ITEM_TYPE_UNBOUNDSTART )) {
									item = new UnboundedStartRangeParameterValueItem(associatedParameter);
								}
								else if( valueItemTypeName.equals( ParameterValues.VALUE_ITEM_TYPE_UNBOUNDEND )) {
									item = new UnboundedEndRangeParameterValueItem(associatedParameter);
								}
								else if( valueItemTypeName.equals(VALUE_ITEM_TYPE_HIERARCHICAL)) {
									item = new HierarchicalParmValueItem(associatedParameter);
								}
							}
							else {
								// Items without the value type attribute: if we find elements
								// indicating upper and/or lower bounds, we create the
								// corresponding range type. Otherwise it's a simple value.
								boolean bStart = false;
								boolean bEnd = false;
								List<Element> itemChildren = itemElement.elements();
								for( Element element : itemChildren ) {
									String childName = element.getName();
									if( childName.equals("start") ) {
										bStart = true;
									}
									else if( childName.equals("end")) {
										bEnd = true;
									}
								}
								// A start child alone means the upper end is open, which gives the
								// unbounded-end type. An end child alone gives the unbounded-start
								// type. Example: children start and end give a bounded range, and
								// start alone gives an unbounded-end range.
								if (bStart && bEnd) {
									item = new BoundedRangeParameterValueItem( associatedParameter );
								}
								else if( bStart ) {
									item = new UnboundedEndRangeParameterValueItem( associatedParameter );
								}
								else if( bEnd ) {
									item = new UnboundedStartRangeParameterValueItem( associatedParameter );
								}
								else {
									item = new V5ParameterValueItem(associatedParameter);
								}
							}
							// The subclass is chosen before parsing, and the item reads its own
							// element. Nil items skip this step and stay empty.
							if(item != null) {
								item.parse(itemElement);
							}
						}
						if(item != null) {
							add( item );
						}
					}
				}
			}
		}
		return containsValues() || isValueExplicitlyNotSupplied();
	}
	
	/**
	 * This is the JSON counterpart of parse. Here an empty array counts the same as a null one:
	 * the flag is set and the existing items are kept, not cleared. A JSON array has no nil marker
	 * for the whole value, so only individual elements can be nil.
	 */
	protected boolean parseJSON( JSONArray jsonValues ) {
		// if a JSONArray wasn't supplied, that also tells us the value was
		// explicitly not supplied
		if( jsonValues == null || jsonValues.size() == 0 ) {
			setValueExplicitlyNotSupplied(true);
		}
		else {
			clear();
			setValueExplicitlyNotSupplied(false);
			for( int i = 0; i < jsonValues.size(); i++ ) {
				// Each element must be a JSON object, because the cast runs before any check.
				JSONObject jValue = (JSONObject)jsonValues.get(i);
				ParameterValueItem item = null;
				if( isNilJSON( jValue ) ) {
					if( associatedParameter.isMasterDetailLinkParameter() ) {
						setValueExplicitlyNotSupplied(true);
					}
					item = new V5ParameterValueItem(associatedParameter);
				}
				else {
					String valueItemTypeName = (String) jValue.get(ParameterValues.VALUE_ITEM_TYPE_PROP);
					if( valueItemTypeName != null ) {
						if( valueItemTypeName.contains(":") ) {
							valueItemTypeName = valueItemTypeName.substring(valueItemTypeName.indexOf(COLON_CHAR)+1);
						}
						if( valueItemTypeName.equals( ParameterValues.VALUE_ITEM_TYPE_SIMPLE )) {
							item = new V5ParameterValueItem(associatedParameter);
						}
						else if( valueItemTypeName.equals( ParameterValues.VALUE_ITEM_TYPE_BOUND )) {
							item = new BoundedRangeParameterValueItem(associatedParameter);
						}
						else if( valueItemTypeName.equals( ParameterValues.VALUE_ITEM_TYPE_UNBOUNDSTART )) {
							item = new UnboundedStartRangeParameterValueItem(associatedParameter);
						}
						else if( valueItemTypeName.equals( ParameterValues.VALUE_ITEM_TYPE_UNBOUNDEND )) {
							item = new UnboundedEndRangeParameterValueItem(associatedParameter);
						}
						else if( valueItemTypeName.equals(VALUE_ITEM_TYPE_HIERARCHICAL)) {
							item = new HierarchicalParmValueItem(associatedParameter);
						}
					}
					else {
						// Items without the value type attribute: if we find keys
						// indicating upper and/or lower bounds, we create the
						// corresponding range type. Otherwise it's a simple value.
						boolean bStart = jValue.containsKey( "start" );
						boolean bEnd = jValue.containsKey( "end" );
						
						if (bStart && bEnd) {
							item = new BoundedRangeParameterValueItem( associatedParameter );
						}
						else if( bStart ) {
							item = new UnboundedEndRangeParameterValueItem( associatedParameter );
						}
						else if( bEnd ) {
							item = new UnboundedStartRangeParameterValueItem( associatedParameter );
						}
						else {
							item = new V5ParameterValueItem(associatedParameter);
						}
					}
					if(item != null) {
						item.parseJSON(jValue);
					}
				}
				if(item != null) {
					add( item );
				}
			}
		}
		return containsValues() || isValueExplicitlyNotSupplied();
	}

	/**
	 * The comparison is case-sensitive, so "TRUE" or "1" is not treated as nil, and neither is a
	 * missing attribute.
	 */
	public static boolean isNil(Element element) {
		String nilValue = element.attributeValue( VALUE_ITEM_NIL_PROP );
		return (nilValue != null && nilValue.equals("true"));
	}


	/**
	 * A missing key or false returns false. The value under the key is cast to Boolean, so it must
	 * be a JSON boolean.
	 */
	public static boolean isNilJSON(JSONObject jValue) {
		Boolean nilValue = (Boolean)jValue.get(VALUE_ITEM_NIL_PROP);
		return Boolean.TRUE.equals(nilValue);
	}


	/**
	 * An identifier counts as present only when it is non-null and non-empty. Display strings are
	 * never checked. With ranges allowed: low only gives an unbounded-end range, high only gives
	 * an unbounded-start range, both give a bounded range, and neither adds nothing. Without
	 * ranges, one simple item is added and low wins. Example: allowRanges false with low "10" and
	 * high "20" adds only "10".
	 */
	public void addValue(boolean allowRanges, String lowIdentifier, String lowDisplay, String highIdentifier, String highDisplay) {
		boolean hasLowValue = (lowIdentifier != null && lowIdentifier.length() > 0);
		boolean hasHighValue = (highIdentifier != null && highIdentifier.length() > 0);

		ParameterValueItem newValue = null;
		if (allowRanges) {
			if (hasLowValue && !hasHighValue) {
				UnboundedEndRangeParameterValueItem newRangeValue = new UnboundedEndRangeParameterValueItem(associatedParameter);
				newRangeValue.getStartValue().setAll(true, lowDisplay, lowIdentifier);
				newValue = newRangeValue;
			}
			else if (hasHighValue && !hasLowValue) {
				UnboundedStartRangeParameterValueItem newRangeValue = new UnboundedStartRangeParameterValueItem(associatedParameter);
				newRangeValue.getEndValue().setAll(true, highDisplay, highIdentifier);
				newValue = newRangeValue;
			}
			else if (hasLowValue) {
				BoundedRangeParameterValueItem newRangeValue = new BoundedRangeParameterValueItem(associatedParameter);
				newRangeValue.getStartValue().setAll(true, lowDisplay, lowIdentifier);
				newRangeValue.getEndValue().setAll(true, highDisplay, highIdentifier);
				newValue = newRangeValue;
			}
		}
		else {
			if (hasLowValue || hasHighValue) {
				V5ParameterValueItem parameterValueItem = new V5ParameterValueItem(associatedParameter);
				if (hasLowValue) {
					parameterValueItem.setAll(true, lowDisplay, lowIdentifier);
				}
				else  {
					parameterValueItem.setAll(true, highDisplay, highIdentifier);
				}
				newValue = parameterValueItem;
			}
		}
		if (newValue != null) {
			add (newValue);
		}
	}

	public void addValue( String value ) {
		V5ParameterValueItem item = new V5ParameterValueItem(associatedParameter);
		item.setInternalValue( value );
		add(item);
	}

	public void addValue( IValue value ) {
		SimpleParameterValueItem item = new SimpleParameterValueItem(associatedParameter);
		item.setValue( value );
		add(item);
	}
	
	public void addValue( boolean inclusive, String theDisplayValue, String theInternalValue ) {
		V5ParameterValueItem item = new V5ParameterValueItem(associatedParameter);
		item.setInclusive(inclusive);
		item.setDisplayValue(theDisplayValue);
		item.setInternalValue(theInternalValue);
		add( item );
	}

	/**
	 * External values are set on every item before any item is bound. The error check runs only
	 * after all items have been bound.
	 */
	public void bind( PlanningEnvironment environment ) {
		setExternalValues( environment );
		for( ParameterValueItem iterator : this ) {
			iterator.bind(environment);
		}
		// If binding set an error on the parameter, its value items are cleared.
		if (getAssociatedParameter().getErrorCode() != null) {
			getAssociatedParameter().clearParameterValueItems();
		}
	}

	void setExternalValues( PlanningEnvironment environment ) {
		for( ParameterValueItem iterator : this ) {
			iterator.setExternalValue(environment);
		}
	}

	// Writes the items as a SOAP array element named wrapperName.
	public String asDOMString(String wrapperName) {
		StringBuilder buffer = new StringBuilder();
		// Three outcomes are possible. If items wrote text, that text is wrapped. If they wrote
		// nothing and the flag is set, an empty wrapper with xsi:nil="true" is returned. Otherwise
		// the result is "". Items that write no text count as empty. The xsi, SOAP-ENC and bus
		// prefixes are not declared here, so the enclosing document must bind them.
		boolean isValueExplicitlyNotSupplied = isValueExplicitlyNotSupplied();

		for(ParameterValueItem iterator : this) {
			iterator.asDOMString(buffer);
		}
		// If the value buffer is not empty or the parameter value is explicitly not supplied
		// then add the wrapper around the buffer.
		// Otherwise, return buffer as empty string.
		if ( (buffer.length()>0) || isValueExplicitlyNotSupplied ) {
			StringBuilder wrapperBuffer = new StringBuilder();
			wrapperBuffer.append("<");
			wrapperBuffer.append(wrapperName);
			wrapperBuffer.append(" ");
			if( buffer.length() == 0 && isValueExplicitlyNotSupplied) {
				wrapperBuffer.append("xsi:nil=\"true\" ");
			}
			wrapperBuffer.append("SOAP-ENC:arrayType=\"bus:parmValueItem[]\" xsi:type=\"SOAP-ENC:Array\">");
			// The opening tag is built separately and inserted at position 0, because the item
			// text has to be produced first to know whether it is empty.
			buffer.insert(0, wrapperBuffer);
			buffer.append("</");
			buffer.append(wrapperName);
			buffer.append(">");
		}
		return buffer.toString();
	}

	/**
	 * Mirrors asDOMString. With no items and the flag set, it stores a one-element array
	 * [{"nil":true}], which isNilJSON recognises. With no items and no flag, the owner is left
	 * untouched.
	 */
	public void appendJSON( String wrapperName, JSONObject owner ) {
		boolean isValueExplicitlyNotSupplied = isValueExplicitlyNotSupplied();
		
		JSONArray jItems = new JSONArray();
		for(ParameterValueItem iterator : this) {
			iterator.appendJSON(jItems);
		}
		// If there are items, add them to the owner under wrapperName.
		// If there are none but the value is explicitly not supplied, add a nil item.
		// Otherwise, add nothing.
		if ( (jItems.size()>0) || isValueExplicitlyNotSupplied ) {
			if( jItems.size() == 0 && isValueExplicitlyNotSupplied) {
				JSONObject jNil = new JSONObject();
				jNil.put(VALUE_ITEM_NIL_PROP, true);
				jItems.add(jNil);
				
				owner.put(wrapperName, jItems);
			}
			else if( jItems.size() > 0) {
				owner.put(wrapperName, jItems);
			}
		}
	}

	/**
	 * Multivalued parameters get the items joined by a bare comma. For a single-valued parameter
	 * the loop stops as soon as some item has written text, so only that first non-empty item is
	 * used. Example: items a and b on a single-valued parameter give "a".
	 */
	public String asSQLString( String prefix, String suffix, IDataSourceCapabilities capabilities  ) {

		StringBuilder buffer = new StringBuilder();

		for( ParameterValueItem iterator : this ) {
			if( buffer.length() > 0 ) {
				if(getAssociatedParameter().getCapabilities().isMultivalued()) {
					buffer.append( ',' );

				} else {
					break;
				}
			}
			iterator.asSQLString( buffer, prefix, suffix, capabilities );
		}
		return buffer.toString();
	}

	/**
	 * getValueLiteral
	 *
	 * This is a wrapping method.  Internal to this method the delegate method is invoked
	 * for a given Parameter Value Item within this Parameter Values instance.
	 *
	 * @param prefix String
	 * @param suffix String
	 * @param capabilities IDataSourceCapabilities
	 * @return String
	 */
	public String getValueLiteral( String prefix, String suffix, IDataSourceCapabilities capabilities ) {
		return getValueLiteral(prefix, suffix, capabilities, false);
	}


	/**
	 * getValueLiteral
	 *
	 * This method only returns simple values w/o range and hierarchies. Processing stops
	 * at the first non-simple value.
	 *
	 * @param prefix String
	 * @param suffix String
	 * @param capabilities IDataSourceCapabilities
	 * @param isParamDescendantOfLike boolean
	 * @return String
	 */
	public String getValueLiteral( String prefix, String suffix, IDataSourceCapabilities capabilities, boolean isParamDescendantOfLike ) {

		StringBuilder buffer = new StringBuilder();

		boolean bParamValueItemPatternFound = false;
		for( ParameterValueItem iterator : this ) {
			if( iterator instanceof V5ParameterValueItemPattern ) {
				bParamValueItemPatternFound = true;
				break;
			}
		}

		// Items are separated by a comma and a space, unlike asSQLString. A single-valued
		// parameter stops after the first text written.
		for( ParameterValueItem iterator : this ) {

			if( !(iterator instanceof SimpleParameterValueItem) ) {
				break;
			}


			if( buffer.length() > 0 ) {

				if(getAssociatedParameter().getCapabilities().isMultivalued()) {
					buffer.append( ',' );
					buffer.append( ' ' );
				} else {
					break;
				}
			}
			// The condition reduces to this: an item is skipped only when some pattern item
			// exists, isParamDescendantOfLike is true, and this item is not itself a pattern. In
			// that case only the pattern items are written.
			if (!bParamValueItemPatternFound ||
				   (bParamValueItemPatternFound && !isParamDescendantOfLike) ||
			   (bParamValueItemPatternFound && isParamDescendantOfLike &&
				iterator instanceof V5ParameterValueItemPattern)) {
				iterator.asSQLString( buffer, prefix, suffix, capabilities );
			}

		}

		return buffer.toString();
	}

	/**
	 * Only V5ParameterValueItem entries with a non-empty external value contribute, joined by ",
	 * ". Example: external values "East", null and "West" give "East, West". An empty list gives
	 * "".
	 */
	public String asCSVString() {
		StringBuilder buffer = new StringBuilder();

		for( ParameterValueItem iterator : this ) {
			if( iterator instanceof V5ParameterValueItem ) {
				V5ParameterValueItem simpleValue = (V5ParameterValueItem)iterator;
				String externalName = simpleValue.getExternalValue();
				if( externalName != null && externalName.length() > 0) {
					if( buffer.length() > 0 ) {
						buffer.append(", ");
					}
					buffer.append(externalName);
				}
			}
		}
		return buffer.toString();
    }

	/**
	 * Looks only at the list size. The explicitly-not-supplied flag is not considered.
	 */
	public boolean containsValues() {
		return size() > 0;
	}

	public final boolean isValueExplicitlyNotSupplied() {
		return valueExplicitlyNotSupplied;
	}

	public void setValueExplicitlyNotSupplied(boolean flag) {
		this.valueExplicitlyNotSupplied = flag;
	}

	/**
	 * Stops at the first item that reports a null value. An empty list returns false.
	 */
	public boolean hasNullValue() {
		for(ParameterValueItem iterator : this) {
			if(iterator.hasNullValue()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Produces one entry per item, in list order. Hierarchical items give the external value of
	 * their inner value. Every other item must be a V5ParameterValueItem because of the cast. With
	 * replaceNulls, a null becomes "", so the result can be joined without null checks.
	 */
	public List<String> getExternalValues(boolean replaceNulls) {

		ArrayList<String> externalValues = new ArrayList<String>();

		String externalValue = null;
		for(ParameterValueItem iterator : this) {
			if(iterator instanceof HierarchicalParmValueItem) {
				externalValue = ((HierarchicalParmValueItem)iterator).getValue().getExternalValue();
			}
			else {
				externalValue = ((V5ParameterValueItem)iterator).getExternalValue();
			}
			if(replaceNulls && externalValue == null) {
				externalValue = "";
			}
			externalValues.add( externalValue );
		}
		return externalValues;
	}

	/**
	 *
	 * @param capabilities IDataSourceCapabilities
	 * @return String
	 */
	public String getIsNullPattern(IDataSourceCapabilities capabilities) {

        String pattern = capabilities.getStringValue("predicates.IsNull", null);

		String nullValuePattern = null;

		if (pattern != null && pattern.length() != 0) {
			nullValuePattern = String.format(pattern, ""); 
		}

		return nullValuePattern;
	}

	// Flag to indicate that SAP Hierarchy variable is added to the SAPSlicer.
	public void setSAPHierVarialbeAddedToSlicer() {
		// Only this setter and restore change the field, and this setter can only make it true.
		sapHierarachyVariableAddedToSlicer = true;	
	}
	
	// Accessor for the SAP Hierarchy Variable added to Slicer flag.
	public Boolean getSAPHierVarialbeAddedToSlicer () {
		return sapHierarachyVariableAddedToSlicer;
	}

	@Override
	public void persist( XQEPersistContext ctx, String optionalName ) {
		// If beginElement returns false, nothing is written. Attributes are written before element
		// children.
		if( ctx.beginElement(this,optionalName,-1) ) {
			persistAttributeProperties(ctx);
			persistElementProperties(ctx);
			ctx.endElement();
		}

	}

	public void persistAttributeProperties( XQEPersistContext ctx ) {
		ctx.property(ATTRIBUTE_VALUE_EXPLICITLY_NOT_SUPPLIED,Boolean.valueOf(valueExplicitlyNotSupplied));
		ctx.property(ATTRIBUTE_SAP_HIERARCHY_VARIABLE_ADDED_TO_SLICER,sapHierarachyVariableAddedToSlicer);
	}

	/**
	 * The associated parameter goes first as a named element. The items follow without a name, in
	 * list order. restoreElementProperty tells the two apart by the pname attribute.
	 */
	public void persistElementProperties( XQEPersistContext ctx ) {
		if(associatedParameter!=null) {
			ctx.elementProperty(ELEMENT_ASSOCIATED_PARAMETER, associatedParameter);
		}
		Iterator<ParameterValueItem> iter = this.iterator();
		while( iter.hasNext() ) {
			ParameterValueItem val = iter.next();
			ctx.elementProperty(null, val);
		}
	}

	@Override
	public void restore(XQERestoreContext ctx, Element node) {
		restoreAttributes( ctx, node );
		restoreChildren( ctx,node );
	}

	public void restoreAttributes( XQERestoreContext ctx, Element node ) {
		int size = node.attributeCount();
		for( int i = 0; i < size; i++ ) {
			Attribute att = node.attribute(i);
			restoreAttributeProperty(ctx,att,node);
		}
	}

	/**
	 * Attributes with other names are ignored. The cast assumes the context returns a Boolean for
	 * the not-supplied attribute.
	 */
	protected void restoreAttributeProperty( XQERestoreContext ctx, Attribute att, Element node ) {
		String attName = att.getName();
		if( attName.equals(ATTRIBUTE_VALUE_EXPLICITLY_NOT_SUPPLIED) ) {
			Object val = ctx.attributeValue(att);
			this.valueExplicitlyNotSupplied = ((Boolean)val).booleanValue();
		}
		else if( attName.equals(ATTRIBUTE_SAP_HIERARCHY_VARIABLE_ADDED_TO_SLICER) ) {
			Object val = ctx.attributeValue(att);
			this.sapHierarachyVariableAddedToSlicer = (Boolean)val;
		}

	}

	protected void restoreChildren( XQERestoreContext ctx, Element node ) {
		List<Element> childList = node.elements();
		int nChildren = childList.size();
		for( int i = 0; i < nChildren; i++ ) {
			Element child = childList.get(i);
			// Assumes all child elements are XQE object persistence elements
			// and the XQE object elements have non-empty namespaces.
			if ( !child.getNamespace().getURI().isEmpty() ) {
				restoreElementProperty(ctx,child,node);
			}
		}
	}

	protected void restoreElementProperty( XQERestoreContext ctx, Element node, Element inputNode ) {
		String pname = node.attributeValue("pname");
		// A child whose pname is associatedParameter replaces the parameter. Any other child is
		// restored as an item, and a null result is dropped.
		if( pname != null && pname.equals(ELEMENT_ASSOCIATED_PARAMETER) ) {
			Object val = ctx.elementValue(node);
			this.associatedParameter = (Parameter)val;
		}
		else {
			Object val = ctx.elementValue(node);
			if ( val != null )
				add( (ParameterValueItem)val );
		}
	}

	/**
	 * The location is carried over by setAssociatedParameter. Only SimpleParameterValueItem
	 * entries are then pointed at the new parameter; items of other types keep their earlier
	 * reference.
	 */
	public void replaceAssociatedParameter( Parameter newParam ) {
		setAssociatedParameter( newParam );

		for ( int i = 0; i < size(); i++ ) {
			ParameterValueItem valueItem = get( i );

			if ( valueItem instanceof SimpleParameterValueItem  ) {
				((SimpleParameterValueItem)valueItem).setAssociatedParameter( newParam );
			}
		}
	}
}
