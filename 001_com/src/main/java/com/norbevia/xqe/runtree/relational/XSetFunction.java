package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.IValueExpression;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.function.FunctionManager;
import com.norbevia.xqe.function.IFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunction;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.udf.UDAggregateFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.runtree.IXExpression;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * A set function.
 */
public class XSetFunction extends XNode implements IParameterEvaluator, IValueExpression, IXExpression {

	private static final long serialVersionUID = 1L;
	private static final String ATTRIBUTE_FUNCTION = "function";
	private static final String ATTRIBUTE_DATATYPE = "dataType";
	private static final String ATTRIBUTE_DISTINCT = "distinct";
	private static final String ATTRIBUTE_ISUDF = "isUDF";
	private static final String ATTRIBUTE_ON_ERROR_POLICY = "onErrorPolicy";
	private static final String VALUE_TRUE = "true";
	protected ISetFunction function;
	protected IDataType dataType;
	protected SQLAbstractFunction.OnErrorPolicy onErrorPolicy;
	
	/**
	 * @see com.norbevia.xqe.runtree.relational.XExpression#open(com.norbevia.xqe.runtree.XDataContext,
	 *      com.norbevia.xqe.resultset.interfaces.IRowsetInfo)
	 */
	public void open (XDataContext context, IRowsetInfo rowsetInfo) {
		// Opening one of the set function expressions (aggregates) involves opening the internal rows and that's it.
		for (IXQEQueryNode proxyNode : getChildren()) {
			// Only children that are XExpression instances get opened, whereas close below casts
			// and closes every child, so other child kinds must tolerate close without an open.
			if (proxyNode instanceof XExpression) {
				((IXExpression) proxyNode).open(context, rowsetInfo);
			}
		}
	}

	/**
	 * @see com.norbevia.xqe.runtree.relational.XExpression#close(com.norbevia.xqe.runtree.XDataContext)
	 */
	public void close(XDataContext context) {
		for (IXQEQueryNode proxyNode : getChildren()) {
			((IXExpression) proxyNode).close(context);
		}
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.norbevia.xqe.ast.IRowsetExpression#getName(com.norbevia.xqe.resultset.interfaces.IRowsetInfo, int)
	 */
	public String getName(IRowsetInfo rowsetInfo, int index) {
		return function.toString() + index;
	}

	/**
	 * This implementation returns the datatype specified, or, if the datatype
	 * is the dynamic (nil) type, it computes the appropriate return type from the underlying
	 * set function.
	 * 
	 * @see com.norbevia.xqe.runtree.IXExpression#getDataType(com.norbevia.xqe.resultset.interfaces.IRowsetInfo, int)
	 */
	public IDataType getDataType(IRowsetInfo rowsetInfo, int index)
	{
		// 22 is the type code of the dynamic (nil) type
		if (dataType.getCCLTypeCode() != DataTypeCode.CCLDTYPEVARIANT)
		{
			return dataType;
		}

		// dynamic data type -- compute datatype ...
		IDataType[] arguments = new IDataType[getNumberChildren()];
		for (int i = 0; i < getNumberChildren(); i++) 
		{
			arguments[i] = ((IXExpression) getChild(i)).getDataType(rowsetInfo, i);
		}
		dataType = getFunction().getResultDataType(arguments);
		
		return dataType;
	}

	
	/**
	 * 
	 * @param context - XDataContext
	 * @return ISetFunctionState
	 */
	public ISetFunctionState initialize(XDataContext context) {
		return function.initialize(context, this, dataType);
	}

	/**
	 * 
	 * @param context - XDataContext
	 * @param state ISetFunctionState
	 */
	public void iterate(XDataContext context, ISetFunctionState state) {
		iterate(context, state, this);
	}
	
	/**
	 * 
	 * @param context - XDataContext
	 * @param state - ISetFunctionState
	 * @param pEvaluator - IParameterEvaluator
	 */
	public void iterate(XDataContext context, ISetFunctionState state, IParameterEvaluator pEvaluator) {
		function.iterate(context, state, pEvaluator);
	}

	/**
	 * @param context - XDataContext
	 * @param state - ISetFunctionState
	 */
	public void remove(XDataContext context, ISetFunctionState state) {
		remove(context, state, this);
	}

	/**
	 * Remove the current parameter(s) from the state.
	 * 
	 * @param context - XDataContext
	 * @param state - ISetFunctionState
	 * @param pEvaluator - IParameterEvaluator
	 */
	public void remove(XDataContext context, ISetFunctionState state, IParameterEvaluator pEvaluator) {
		function.remove(context, state, pEvaluator);
	}
	
	/**
	 * @param context - XDataContext
	 * @param state - ISetFunctionState
	 * @param value - IValue receiving the result
	 */
	public void getResult(XDataContext context, ISetFunctionState state, IValue value) {
		function.getResult(context, state, value);
	}
	
	/**
	 * 
	 * @param context - XDataContext
	 * @param state - ISetFunctionState
	 */
	public void terminate(XDataContext context, ISetFunctionState state) {
		function.terminate(context, state);
	}
	
	/** Sets the data type for this function.
	 * @param aDataType
	 */
	public void setDataType(IDataType aDataType) {
		this.dataType = aDataType;
	}

	/** Returns the data type for this function.
	 */
	public IDataType getDataType() {
		return this.dataType;
	}

	/** Returns the number of parameters to this function.
	 * @see com.norbevia.xqe.function.IParameterEvaluator#getParameterCount()
	 */
	public int getParameterCount() {
		return getNumberChildren();
	}

	/** Returns the specified parameter value.
	 * @param context
	 * @param index
	 * @see com.norbevia.xqe.function.IParameterEvaluator#getParameter(com.norbevia.xqe.runtree.XDataContext, int)
	 */
	public IValue getParameter(XDataContext context, int index) {
        IValueExpression xnode = (IValueExpression) getChild(index);
        // For a window function argument the value is taken from its first child, so the window
        // node itself is not executed here.
        if (xnode instanceof XWindowFunction) {
            IXQEQueryNode xchild = xnode.getChild(0);
            return ((XExpression) xchild).execute(context);
        }
		return ((XExpression) xnode).execute(context);
	}
	
	/** Returns all parameter values as an array.
	 * @param context
	 * @see com.norbevia.xqe.function.IParameterEvaluator#getParameters(com.norbevia.xqe.runtree.XDataContext)
	 */
	public IValue[] getParameters(XDataContext context) {
        // When the first child is a value list, its items become the parameters, and any further
        // children are ignored.
        if (getChild(0) instanceof SQLValueList) {
            int nChildren = getChild(0).getNumberChildren();
            IValueExpression xnode = (IValueExpression) getChild(0);
            IValue[] pValues = new IValue[nChildren];
            for (int i = 0; i < nChildren; i++) {
                IXQEQueryNode xchild = xnode.getChild(i);
                pValues[i] = ((XExpression) xchild).execute(context);
            }
            return pValues;
                
        } else {
    		int nChildren = getNumberChildren();
    		IValue[] pValues = new IValue[nChildren];
    		for (int i = 0; i < nChildren; i++) {
    			pValues[i] = getParameter(context, i);
    		}
    		return pValues;
        }
	}

	/** Returns the name of the parameter.  We just use the function name plus the parameter number for consistency with
	 * the other uses of getParameterName which is used for the generation of the output row info.
	 * @param index
	 * @see com.norbevia.xqe.function.IParameterEvaluator#getParameterName(int)
	 */
	public String getParameterName(int index) {
		return function.toString() + index;
	}

	/** Returns the data type of the specified parameter.
	 * @param index
	 * @see com.norbevia.xqe.function.IParameterEvaluator#getParameterType(int)
	 */
	public IDataType getParameterType(int index) {
		return ((XExpression) getChild(index)).getDataType();
	}

	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
	 */
	public int getType() {
		return XNodeTypeEnum.XSETFUNCTION;
	}
	
	/** @see com.norbevia.xqe.runtree.IXExpression#getName(int)
	 */
	public String getName(int index) {
		return function.toString() + index;
	}
	
	/** Returns whether the specified child parameter is a literal value.
	 * @see com.norbevia.xqe.function.IParameterEvaluator#isParameterLiteral(int)
	 */
	public boolean isParameterLiteral(int index) {
		// Whether a child counts as a literal is decided purely by its node type code.
		return (getChild(index).getType() == XNodeTypeEnum.XLITERAL);
	}	
	
	/*
	 * Internal methods
	 */
	
	/**
	 * Set the function object to be executed.
	 */
	public void setFunction(ISetFunction theFunction) {
		function = theFunction;
	}
	
	/** Returns the function executed by this object.
	 */
	public IFunction getFunction() {
		return function;
	}		

	/** Dump diagnostic information about this object.
	 * @param trace
	 * @param includeRuntimeSpecifics
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#dumpExtraInfo(com.norbevia.xqe.trace.XQETrace,
	 *      boolean)
	 */
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) 
	{
		trace.attribute(ATTRIBUTE_FUNCTION, function.toString());
		trace.attribute(ATTRIBUTE_DATATYPE, dataType.toString());
		trace.attribute(ATTRIBUTE_DISTINCT, Boolean.toString(function.isDistinct()));
		if (onErrorPolicy != null ){
		    trace.attribute(ATTRIBUTE_ON_ERROR_POLICY, onErrorPolicy.getOnErrorPolicyValue());
		}
		if (function instanceof com.norbevia.xqe.function.udf.UDAggregateFunction)
		{
		    trace.attribute(ATTRIBUTE_ISUDF, VALUE_TRUE);
		}
	}

    /** Captures an XML representation of a function reference and attaches it
     *  to this node.
     * @see com.norbevia.xqe.ast.IXQEQueryNode#capture(com.norbevia.xqe.query.engine.PlanningEnvironment,
     *      org.dom4j.Element)
     */
    public void capture(PlanningEnvironment env, Element inputNode) 
    {
    	// The dataType attribute has to be present in the input; if it is missing, the attribute
    	// lookup returns null and this line fails.
    	setDataType(DataTypeFactory.getType(inputNode.attribute(ATTRIBUTE_DATATYPE).getValue()));
    	boolean isUDF = false;
    	Attribute isUDFattr = inputNode.attribute(ATTRIBUTE_ISUDF);
    	if (isUDFattr != null)
    	{
    		isUDF = (isUDFattr.getValue().equalsIgnoreCase(VALUE_TRUE));    		
    	}
		// The base capture runs only after the data type has been set and the UDF flag read, and
		// before the function is looked up.
		super.capture(env, inputNode);
		
    	String fname = inputNode.attribute(ATTRIBUTE_FUNCTION).getStringValue();
    	if (isUDF)
    	{
            // A user-defined function is looked up by name only, with null passed as the argument
            // type list.
            IDataType [] argTypes = null;
            function = (ISetFunction) FunctionManager.getUserDefinedFunction(fname, argTypes);
    	}
    	else
    	{
        	function = (ISetFunction) FunctionManager.getBuiltinFunction(fname);
    	}
    	Attribute distinctAttr = inputNode.attribute(ATTRIBUTE_DISTINCT);
    	if (distinctAttr != null)
    	{
        	function.setDistinct(distinctAttr.getValue().equalsIgnoreCase(VALUE_TRUE));    		
    	}
    	
    	// Any value for the on-error policy other than ERROR or NULL, or no value at all, leaves
    	// the current policy as it was.
    	String onErrorPolicyValue = inputNode.attributeValue(ATTRIBUTE_ON_ERROR_POLICY);
        if (SQLAbstractFunction.OnErrorPolicy.ERROR.getOnErrorPolicyValue().equals(onErrorPolicyValue)) {
            onErrorPolicy = SQLAbstractFunction.OnErrorPolicy.ERROR;
        } else if (SQLAbstractFunction.OnErrorPolicy.NULL.getOnErrorPolicyValue().equals(onErrorPolicyValue)) {
            onErrorPolicy = SQLAbstractFunction.OnErrorPolicy.NULL;
        }
    }

	public IDataSource getDataSource() {
		return null;
	}


    /** Subclasses may override this method to persist attributes associated
     *  with this class.
     * @param ctx The instance of XQEPersistContext used to persist childern and
     * attributes.
     */
    protected void persistAttributeProperties(XQEPersistContext ctx) {
        super.persistAttributeProperties(ctx);
        ctx.property(ATTRIBUTE_DATATYPE, dataType);
        // Nothing about the function is persisted when it is null, so the restore code finds no
        // function attribute to read back.
        if (function != null) {
            ctx.property(ATTRIBUTE_FUNCTION, function.toString());
            ctx.property(ATTRIBUTE_DISTINCT, Boolean.valueOf(function.isDistinct()));
    		if (function instanceof com.norbevia.xqe.function.udf.UDAggregateFunction)
    		{   
    			ctx.attribute(ATTRIBUTE_ISUDF, VALUE_TRUE);
    		}
        }
    }
    
    /** Subclasses must override this method to restore attributes previously
     *  persisted.
     * @param ctx The XQERestoreContext. 
     * @param att The attribute node.
     * @param inputNode The input node representing XML data containing persisted
     * information.
     */
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode) {
        String attname = att.getName();
        if (attname.equals(ATTRIBUTE_DATATYPE)) {
            Object val = ctx.attributeValue(att);
            this.dataType = (IDataType) val;
        } else if (attname.equals(ATTRIBUTE_FUNCTION)) {
        	boolean isUDF = false;
        	// The UDF flag is read from the node that holds this attribute, so the function is
        	// resolved correctly whatever order the attributes come in.
        	Attribute isUDFattr = inputNode.attribute(ATTRIBUTE_ISUDF);
        	if (isUDFattr != null) {
        		isUDF = isUDFattr.getValue().equalsIgnoreCase(VALUE_TRUE);    		
        	}
            String fname = (String)ctx.attributeValue(att);
        	if (isUDF) {
                IDataType[] argTypes = null;
        		function = (ISetFunction) FunctionManager.getUserDefinedFunction(fname, argTypes);
        	} else {
        		function = (ISetFunction) FunctionManager.getBuiltinFunction(fname);
        	}
            Attribute distinctAttr = inputNode.attribute(ATTRIBUTE_DISTINCT);
            if (distinctAttr != null) {
            	boolean distinct = ((Boolean) ctx.attributeValue(distinctAttr)).booleanValue();
    	        function.setDistinct(distinct);
    	    }
		} else {
			super.restoreAttributeProperty(ctx, att, inputNode);
        }
    }

    public SQLAbstractFunction.OnErrorPolicy getOnErrorPolicy() {
        return this.onErrorPolicy;
    }
    
    public void setOnErrorPolicy(SQLAbstractFunction.OnErrorPolicy oep) {
        this.onErrorPolicy = oep;
    }
	
}
