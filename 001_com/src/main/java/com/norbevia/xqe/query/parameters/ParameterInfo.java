package com.norbevia.xqe.query.parameters;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.runtree.XDataContext;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * 
 * A parameter in an expression can be prompted. In cases where as a result of parameter
 * seeding, an expression becomes un-prompted, we use property names (in the datasource
 * capabilities) to apply the value of the parameter in the pushed SQL
 *
 */
public class ParameterInfo implements IXQEPersist {

	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_USE_PARAMETERIZED_SQL = "useParameterizedSQL";
	private static final String ATTRIBUTE_VALUE_PREFIX = "valuePrefix";
	private static final String ATTRIBUTE_VALUE_SUFFIX = "valueSuffix";

	// name of the parameter
	private String name = new String();

	// whether the pushed SQL is a parameterized SQL
	private boolean useParameterizedSQL;

	// whether the parameter is the descendant of a like expression
	private boolean isParamDescendantOfLike;

	// prefix and suffix used to generate value
	private String valuePrefix;
	private String valueSuffix;

	public ParameterInfo(String paramName) {
		name = paramName;
		useParameterizedSQL = false;
		isParamDescendantOfLike = false;
		valuePrefix = new String();
		valueSuffix = new String();
	}

	// getters and setters
	public String getName() { return name; }
			
	public boolean getUseParameterizedSQL() { return useParameterizedSQL; }
	public void setUseParameterizedSQL(boolean flag) { useParameterizedSQL = flag; }
	
	public boolean getIsParamDescendantOfLike() { return isParamDescendantOfLike; }
	public void setIsParamDescendantOfLike(boolean value) { isParamDescendantOfLike = value; }
	
	public String getValuePrefix() { return valuePrefix; }
	public void setValuePrefix(String prefix) { valuePrefix = prefix; }
	
	public String getValueSuffix() { return valueSuffix; }
	public void setValueSuffix(String suffix) { valueSuffix = suffix; }

	// this function generates a string representation of the parameter's value 
	// (surrounded by prefix and suffix, if any) as an SQL literal, e.g.  "('mgr','dev')"
	// it does NOT generate the parameter marker string (e.g. use "?")
	//
	public String generateLiteralValueStringForSQL(XDataContext dataContext, IDataSourceCapabilities dsc)
	{
		// The parameter is looked up by name in the data context, so the name restored or passed
		// in must match a parameter defined there for this call to find it.
		Parameter param = dataContext.getParameter(name);

		ParameterValues paramValueItems = param.getParameterValueItems();
		// Prefix and suffix wrap each value when it is rendered, so a LIKE pattern can carry
		// wildcards around the literal; both start as empty strings, which adds nothing.
		return paramValueItems.asSQLString(valuePrefix, valueSuffix, dsc);
	}
	
	@Override
	public void persist(XQEPersistContext ctx, String optionalName)
	{
		// Properties are written only when beginElement returns true; on false nothing is written
		// and endElement is not called, so the two calls stay paired.
		if( ctx.beginElement(this, optionalName, -1) )
		{
			ctx.property(ATTRIBUTE_NAME, name);
			// The flag is written as a Boolean object so restore can cast the attribute value back
			// to Boolean.
			ctx.property(ATTRIBUTE_USE_PARAMETERIZED_SQL, Boolean.valueOf(useParameterizedSQL));
			// isParamDescendantOfLike is not persisted, so after a restore it keeps its
			// constructor default of false.
			ctx.property(ATTRIBUTE_VALUE_PREFIX, valuePrefix);
			ctx.property(ATTRIBUTE_VALUE_SUFFIX, valueSuffix);

			ctx.endElement();
		}
	}

	@Override
	public void restore(XQERestoreContext ctx, Element node)
	{
		restoreAttributes(ctx, node);
	}

	public void restoreAttributes(XQERestoreContext ctx, Element node)
	{
		// Attributes are matched by name, not position, so their order in the node does not
		// matter; unknown attributes are ignored and missing ones keep their current values.
		int size = node.attributeCount();

		for( int i=0; i < size; i++) {
			Attribute att = node.attribute(i);
			String attname = att.getName();
			if( attname.equals(ATTRIBUTE_NAME) ) {	
				Object value = ctx.attributeValue(att);
				name = (String) value;
			} else if( attname.equals( ATTRIBUTE_USE_PARAMETERIZED_SQL) ) {	
				Object value = ctx.attributeValue(att);
				// The cast assumes the restore context returns a Boolean for this attribute, as
				// persist wrote it; any other type throws ClassCastException.
				useParameterizedSQL = ((Boolean) value).booleanValue();			
			}
			else if( attname.equals( ATTRIBUTE_VALUE_PREFIX) ) {	
				Object value = ctx.attributeValue(att);
				valuePrefix = (String) value;			
			}
			else if( attname.equals( ATTRIBUTE_VALUE_SUFFIX ) ) {	
				Object value = ctx.attributeValue(att);
				valueSuffix = (String) value;			
			}
		}
	}

}
