package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.ArrayType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.ArrayValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class XParameter extends XExpression
{
    private static final long serialVersionUID = 1L;
    
    private static final String ATTRIBUTE_PARAMETERNAME = "name";
    
    /** Precomputed value for parameter name */
    private String name;

    /** Precomputed value for value prefix */
    private String prefix = new String(); 
    
    /** Precomputed value for value suffix */
    private String suffix = new String();

    @Override
    protected IValue executeImpl(XDataContext context)
    {
        // Every value bound to the name is returned; there must be at least one, or indexing the
        // first value fails.
        IValue[] paramValues = context.getParameterValues(name);

        // if there's only one value that's being passed in, then treat it as a
        // simple parameter, and return it.
        if (paramValues.length == 1)
        {
            IValue val = paramValues[0];
            IDataType dt = val.getDataType();

            // prefix and suffix are only applied to text values; anything
            // else is returned as is.
            if (dt != null && dt.isTextType())
            {
                // With both affixes empty, the bound value itself is returned rather than a copy.
                if (getValuePrefix().length() != 0 || getValueSuffix().length() != 0) 
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append(getValuePrefix());
                    sb.append(val.toString());
                    sb.append(getValueSuffix());
                
                    // The prefix and suffix go on a copy, so the value held by the context is left
                    // unchanged.
                    TextValue newVal = (TextValue)val.copy(); 
                    newVal.set(sb.toString());
                    
                    return newVal;
                } 
                else
                 {
                    return val;    
                }
            }    
            
            // A value with no data type or of another kind is returned without prefix or suffix.
            return val;     
        }

        // if there are multiple values being passed in for referencing as $(#x),
        // we cannot simply return a value, since we do not know the datatype,
        // so we have to return an array of values.
        ArrayType dType = DataTypeFactory.getArrayType(paramValues[0].getDataType(), paramValues.length);
        ArrayValue arrayParamValues = DataValueFactory.createArrayValue(dType);
        arrayParamValues.set(paramValues);
        return arrayParamValues; 
    }
    
    public void setParameterName(String theName)
    {
        name = theName;
    }
    
    public String getParameterName()
    {
        return name;
    }
    
    public int getType()
    {
        return XNodeTypeEnum.XPARAMETER;
    }
    
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("name", name);
    }

    /**
     * The name attribute is required; if it is absent, capture throws a NullPointerException.
     */
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        setParameterName(inputNode.attribute(ATTRIBUTE_PARAMETERNAME).getValue());
    }

    /**
     * Persist any class-specific properties into attributes with ctx.property() calls
     * @param ctx persist context
     */
    protected void persistAttributeProperties(XQEPersistContext ctx)
    {
        // ensure we persist the super's properties
        super.persistAttributeProperties(ctx);

        ctx.property("name", name);
        if (prefix.length() != 0)
        {
            ctx.property("prefix", prefix);
        }
        if (suffix.length() != 0)
        {
            ctx.property("suffix", suffix);
        }
    }

    /**
     * Restore any class-specific attributes as properties using ctx.attributeValue calls.
     * @param ctx restore context
     * @param att restored attribute
     * @param inputNode xml element for node being restored
     */
    protected void restoreAttributeProperty(XQERestoreContext ctx, org.dom4j.Attribute att, Element inputNode)
    {
        String attname = att.getName();
        if (attname.equals(ATTRIBUTE_PARAMETERNAME))
        {
            Object val = ctx.attributeValue(att);
            name = (String)val;
        }
        else if (attname.equals("prefix"))
        {
            prefix = (String)ctx.attributeValue(att);
        }
        else if (attname.equals("suffix"))
        {
            suffix = (String)ctx.attributeValue(att);
        }
        else
        {
            // call super-class if it's not one of my attributes
            super.restoreAttributeProperty(ctx, att, inputNode);
        }
    }    
    
    public void setValuePrefix(String p)
    {
        prefix = p;
    }
    
    public String getValuePrefix()
    {
        return prefix;
    }
    
    public void setValueSuffix(String s)
    {
        suffix = s;
    }
    
    public String getValueSuffix()
    {
        return suffix;
    }

}
