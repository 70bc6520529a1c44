/*
 * Base for expression nodes that call a built-in function. The function is looked up by name
 * through FunctionManager when captured from a trace element or restored. Its toString form is
 * what gets traced and persisted, so that string must be a name getBuiltinFunction accepts for a
 * round trip to work. Capture also sets the data type from the element's dataType attribute.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.function.FunctionManager;
import com.norbevia.xqe.function.IFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Represents a function
 *
 */
public abstract class XFunction 
	extends XExpression 
    implements IParameterEvaluator
{
    private static final long serialVersionUID = 1L;

    private static final String ATTRIBUTE_FUNCTION  = "function";
    private static final String ATTRIBUTE_DATATYPE  = "dataType";

    /**
     * The function we wish to call
     */
    protected IFunction function;
    
    public void setFunction( IFunction theFunction )
    {
        function = theFunction;
    }
    
    public IFunction getFunction( )
    {
        return function;
    }
    
	@Override
	public void dumpExtraInfo( XQETrace trace, boolean includeRuntimeSpecifics )
	{
        // Writes only the function and data type, without calling the base dump; both fields must
        // be non-null here.
        trace.attribute( ATTRIBUTE_FUNCTION, function.toString() );
        trace.attribute( ATTRIBUTE_DATATYPE, dataType.toString() );
	}

	/**
	 * Capture the function and data type from the XML trace element
	 */
	@Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {        
        // Both attributes must be present on the element; function and data type are set before
        // the base capture runs.
        setFunction( FunctionManager.getBuiltinFunction( inputNode.attribute(ATTRIBUTE_FUNCTION).getStringValue()) );
        setDataType( DataTypeFactory.getType( inputNode.attribute(ATTRIBUTE_DATATYPE).getValue() ) );
        
		super.capture(env, inputNode);
    }
	

	@Override
	protected void persistAttributeProperties( XQEPersistContext ctx )
	{
		super.persistAttributeProperties( ctx );
		// Only the function name is saved here; this class does not write the data type.
		ctx.property(ATTRIBUTE_FUNCTION, function.toString());
	}

	@Override
	protected void restoreAttributeProperty( XQERestoreContext ctx, Attribute att, Element inputNode )
	{
		String attname = att.getName();
		if( attname.equals( ATTRIBUTE_FUNCTION ))
		{
			Object val = ctx.attributeValue( att );
			// The stored string is resolved again against the built-in functions, so the restored
			// node refers to the registry's instance.
			setFunction( FunctionManager.getBuiltinFunction( (String) val ));
		}
		else
		{
			super.restoreAttributeProperty( ctx, att, inputNode );
		}
	}

}
