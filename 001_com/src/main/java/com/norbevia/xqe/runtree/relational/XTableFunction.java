package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.data.json.JSONUtil;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.FunctionManager;
import com.norbevia.xqe.function.IFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ITableFunction;
import com.norbevia.xqe.function.json.JSONTable;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IColumnInfo;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.caching.CachedResultSet;
import com.norbevia.xqe.resultsets.caching.CachedTabularResultSet;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.IXDataSource;
import com.norbevia.xqe.runtree.IXExpression;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.runtree.relational.vectorization.IVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.ConnectionUtil;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.IQueryReuseManager;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.List;

import org.dom4j.Element;

/**
 * Node that evaluates a table function with its children as arguments. It can also act as a data
 * source and as a vectorization context.
 */
public class XTableFunction extends XTabularResultSet
		implements IParameterEvaluator, IXDataSource, IVectorContext {

	private static final long serialVersionUID = 1L;

	private static final String ATTRIBUTE_FUNCTION = "function";
	private static final String ATTRIBUTE_IS_NESTED = "isNested";
	private static final String ATTRIBUTE_ON_ERROR_POLICY = "onErrorPolicy";
	private static final String CURSOR_FUNCTION = "Cursor";
	private static final String ELEMENT_ROWSETINFO = "RowsetInfo";
	private static final String EMPTY_STR = "";

	private static final String STRING_PROPERTY_EXECUTION_TREE = "executionTree";
	private ITableFunction function;

	private XNode executionTree = null;
	private IDataSource dataSource;

	private IDataType dataType;
	private boolean isNested;

	private SQLAbstractFunction.OnErrorPolicy onErrorPolicy;

	@Override
	protected IValue executeImpl(XDataContext context) {
		return new TabularHybridResultSet(context, new XTableFunctionResultSet(context), getId());
	}

    /**
     * Set the function that is evaluated by this node.
     * 
     * @param theFunction The function
     */
    public void setFunction(IFunction theFunction) {
        this.function = (ITableFunction)theFunction;
    }
    
    public void setDatasource(IDataSource aDataSource) {
        this.dataSource = aDataSource;
    }

    /**
	 * Set the data type.
	 *
	 * @param dType The data type.
	 */
	public void setDataType(IDataType dType) {
		this.dataType = dType;
	}

	/**
     * Get the data type.
     * 
     * @return The data type.
     */
    public IDataType getDataType() {
        return dataType;
    }

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
	 */
	@Override
	public int getType() {
		return XNodeTypeEnum.XTABLEFUNCTION;
	}

	/**
	 * Define nested attribute.
	 *
	 * @param value nested attribute.
	 */
	public void setIsNested(boolean value) {
		isNested = value;
	}

	/**
	 * Get nested attribute.
	 *
	 * @return nested attribute value.
	 */
	public boolean isNested() {
		return isNested;
	}

    /**
     * Is it a flat table function
     * 
     * @return true if no child is an XTableFunction
     */
    public boolean isFlatTableFunction() {
      for (IXQEQueryNode child : getChildren()) {
        if (child instanceof XTableFunction) {
          return false;
        }
      }
      return true;
    }

	/**
	 * Capture the table node data information.
	 *
	 * @param env The planning environment.
	 * @param inputNode The node to capture.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		// An optional leading RowsetInfo element fixes the result type. That element is not an
		// argument, so it is skipped when children are captured, and the argument count drops by
		// one.
		List<Element> children = inputNode.elements();
		int nChildren = children.size();
		if (nChildren > 0) {
			Element child = children.get(0);
			// the first element could be a signature node
			if (child.getName().equals(ELEMENT_ROWSETINFO)) {
				RowsetInfo rowsetInfo = new RowsetInfo();
				rowsetInfo.capture(env, children.get(0));
				this.dataType = rowsetInfo.getDataType();
				nChildren--;
				super.capture(env, inputNode, 1);
			}
			else {
				super.capture(env, inputNode, 0);
			}
		}
		// With no child elements, nChildren stays 0 and super.capture is never called. The
		// function is then looked up with no argument types.
		IDataType[] argTypes = new IDataType[nChildren];
		for (int i = 0; i < nChildren; i++) {
			argTypes[i] = ((IXExpression)this.getChild(i)).getDataType();
		}
		String fName = inputNode.attributeValue(ATTRIBUTE_FUNCTION);
		// The function is resolved by name together with its argument types. An unknown
		// combination fails planning with the function name as the message.
		this.function = (ITableFunction)FunctionManager.getFunction(fName, argTypes);
		if (function == null) {
			throw new UnsupportedOperationException(fName);
		}
        // A captured RowsetInfo takes precedence. Only when it is absent is the result type
        // derived from the function signature.
        if (this.dataType == null) {
            this.dataType = function.getResultDataType(argTypes);
        }

		this.isNested = Boolean.parseBoolean(inputNode.attributeValue(ATTRIBUTE_IS_NESTED));

		String onErrorPolicyValue = inputNode.attributeValue(ATTRIBUTE_ON_ERROR_POLICY);
		// Only the ERROR and NULL policy values are recognized. Any other value, or a missing
		// attribute, leaves the policy null.
		if (SQLAbstractFunction.OnErrorPolicy.ERROR.getOnErrorPolicyValue().equals(onErrorPolicyValue)) {
			this.onErrorPolicy = SQLAbstractFunction.OnErrorPolicy.ERROR;
		}
		else if (SQLAbstractFunction.OnErrorPolicy.NULL.getOnErrorPolicyValue().equals(onErrorPolicyValue)) {
			this.onErrorPolicy = SQLAbstractFunction.OnErrorPolicy.NULL;
		}

	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.XNode#dumpExtraInfo(com.norbevia.xqe.trace.XQETrace, boolean)
	 */
	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		// function must already be set, by capture, restore or setFunction, before tracing.
		trace.attribute(ATTRIBUTE_FUNCTION, function.getName());
		trace.attribute(ATTRIBUTE_IS_NESTED, isNested);
		if (onErrorPolicy != null) {
			trace.attribute(ATTRIBUTE_ON_ERROR_POLICY, onErrorPolicy.getOnErrorPolicyValue());
		}
		if (vContext != null) {
			vContext.dumpInfo(trace);
		}

		if (dataType instanceof RowType) {
			((RowType)dataType).getRowsetInfo().dumpFormattedXMLResult(trace);
		}

		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
	}

	/**
	 * Returns the number of parameters, which is the number of children.
	 *
	 * @return The number of parameters.
	 */
	public int getParameterCount() {
		return this.getNumberChildren();
	}

	/**
	 * Evaluate a parameter by executing the child at the given index.
	 *
	 * @param context The XQE context needed for evaluation.
	 * @param index The index of the parameter.
	 * @return The parameter value.
	 */
	public IValue getParameter(XDataContext context, int index) {
		return ((IExecutable)this.getChild(index)).execute(context);
	}

	/**
	 * Retrieve all parameter values.
	 *
	 * @param context The XQE context needed for parameter evaluation.
	 * @return The array containing all parameters.
	 */
	public IValue[] getParameters(XDataContext context) {
		int nChildren = this.getNumberChildren();
		IValue[] pValues = new IValue[nChildren];
		for (int i = 0; i < nChildren; i++) {
			pValues[i] = this.getParameter(context, i);
		}
		return pValues;
	}

	/**
	 * Get the parameter name.
	 *
	 * @param index The parameter index.
	 * @return Always null.
	 */
	@Override
	public String getParameterName(int index) {
		return null;
	}

	/**
	 * Is the parameter a literal.
	 *
	 * @param index The parameter index.
	 * @return Always false.
	 */
	@Override
	public boolean isParameterLiteral(int index) {
		return false;
	}

	/**
	 * Retrieve the parameter type.
	 *
	 * @param index The index of the parameter type to retrieve.
	 * @return Always null.
	 */
	@Override
	public IDataType getParameterType(int index) {
		return null;
	}

	/**
	 * Get the function.
	 * 
	 * @return The function
	 */
	public IFunction getFunction() {
	    return this.function;
	}

	@Override
	public XVectorContext getVectorizationContext() {
		return vContext;
	}
	
    /**
     * If this is a Cursor table function whose result set is cached, starts
     * loading that result set in the background.
     *
     * @return true if background loading was started.
     */
    @Override
    public boolean loadInBackground() {
      boolean ret = false;
      // is the function Cursor?
      if (this.getFunction().getName().equals(CURSOR_FUNCTION)) {
        IExecutionEnvironment execEnv = ExecutionEnvironmentContext.getExecutionEnvironment();
        IRequestEnvironment reqEnv = execEnv.getRequestEnvironment();
        // For Cursor, child 0 must be an XLiteral wrapping a CursorInfo, which is used to find the
        // reused result set.
        ITabularResultSet rs = reqEnv.getQueryReuseManager().getResultSet((IQueryReuseManager.CursorInfo)((XLiteral)this.getChild(0)).getValue().getObject(), execEnv.getDataContext());
        // if the result is a cached result-set otherwise return false
        if (rs instanceof CachedTabularResultSet) {
          ((CachedTabularResultSet)rs).loadInBackground();
          // Only cached result sets support background loading. Any other result leaves this
          // returning false.
          ret = true;
        }
      }
      return ret;
    }

	/**
	 * The XQE result set for a table function.
	 */
	private final class XTableFunctionResultSet extends XResultSetBase implements ITabularResultSet {

		private ITabularResultSet result;

		XTableFunctionResultSet(XDataContext context) {
			super(context, XTableFunction.this.getId());
			// dataType must be a RowType here. The cast fails for any other type.
			rowsetInfo = ((RowType)dataType).getRowsetInfo();
			if (dataSource != null) {
				ConnectionUtil.connect(context.getEnvironment(), dataSource);
			}
			for (IXQEQueryNode child : getChildren()) {
				if (child instanceof IXExpression) {
					((IXExpression)child).open(context, rowsetInfo);
				}
				else {
					((XTableFunction)child).open(context, rowsetInfo);
				}
			}
			// Every child is opened against the rowset info before the function executes, because
			// arguments are evaluated during execution.
			result = function.execute(context, XTableFunction.this, rowsetInfo);
			IRowsetInfo iRowsetInfo = result.getTabularRowsetInfo();
			// The column types the function actually returns replace the planned ones. This
			// assumes the result has at least as many columns as the planned rowset.
			for (int i = 0; i < rowsetInfo.getNumColumns(); i++) {
				IColumnInfo columnInfo = rowsetInfo.getColumnInfo(i);
				columnInfo.setDataType(iRowsetInfo.getColumnInfo(i).getDataType());
			}
		}

        @Override
        public ITabularIterator getTabularIterator() {
		    IRequestEnvironment reqEnv = this.getDataContext().getEnvironment().getRequestEnvironment();
		    try {
		        // Cached results take the vectorization context so that iteration can use it.
		        if (result instanceof CachedResultSet) {
		            return ((CachedResultSet)result).getTabularIterator(vContext);
		        }
                return result.getTabularIterator();
		    }
		    catch (LogonFailureException e) {
		        // The logon failure is tagged with this node's data source so the caller knows
		        // which connection to re-authenticate.
		        e.setDataSource(dataSource);
		        throw e;
		    }
            catch (XQERuntimeException e) {
                // if function is cursor()
                if (XTableFunction.this.getFunction().getName().equals(CURSOR_FUNCTION)) {
                    // try to remove the <store> node of the cursor from the query-reuse-cache
                    reqEnv.getQueryReuseManager().removeQueryByName(((XLiteral)XTableFunction.this.getChild(0)).getValue().getString());
                }
                // For Cursor, a failed iteration evicts the stored query by the name in child 0,
                // so a later request does not reuse it.
                throw e;
            }
        }

        /**
		 * Release the resources held by the result set.
		 */
		@Override
		public void releaseImpl() {
			for (IXQEQueryNode child : getChildren()) {
				if (child instanceof IXExpression) {
					((IXExpression)child).close(getDataContext());
				}
				else {
					((XTableFunction)child).close(getDataContext());
				}
			}
			// Children are closed before the function result is released, mirroring the order in
			// which they were opened.
			result.release();
			
	         if (XTableFunction.this.getFunction().getName().equals(CURSOR_FUNCTION)) {
                 IExecutionEnvironment execEnv = ExecutionEnvironmentContext.getExecutionEnvironment();
                 Governors gvr = execEnv.getGovernors();
	             // Without governors, cursor cleanup is skipped entirely.
	             if (gvr == null) {
	             	return;
	             }
	               
	             // Only the query-per-page cursor mode drops the stored query once its page is
	             // done. Other modes keep it for reuse.
	             switch (gvr.getCursorMode()) {
	               case CURSOR_MODE_QUERY_PER_PAGE: {
	                 // try to remove the <store> node of the cursor from the query-reuse-cache
	                 IRequestEnvironment reqEnv = execEnv.getRequestEnvironment();
	                 reqEnv.getQueryReuseManager().removeQueryByName(((XLiteral)XTableFunction.this.getChild(0)).getValue().getString());
	                 break;
	               }
	               default:
	                 break;
	             }
	         }
				
		}
	}

	@Override
	public IDataSource getDataSource() {
		return this.dataSource;
	}

	@Override
	public String getQueryText() {
        // Only JSON table functions have query text. Child 0 is taken to be a JSON literal holding
        // METHOD, URL and DATA.
        if (!(function instanceof JSONTable)) {
            return EMPTY_STR;
        }
        XLiteral xLiteral = (XLiteral)this.getChild(0);
        String content = xLiteral.getValue().getString();
        JSONObject jObject = null;
        try {
            jObject = JSONObject.parse(content);
        } catch (IOException e) {
            return EMPTY_STR;
        }
        String method = (String)jObject.get("METHOD");
        // A GET request is described by its URL. Other methods are described by the DATA body,
        // pretty-printed, or by an empty string when DATA is absent.
        if (method.equals("GET")) {
            return (String)jObject.get("URL");
        }
        String data = (String)jObject.get("DATA");
        if (data == null) {
            return EMPTY_STR;
        }
        return JSONUtil.prettyPrint(data);
	}

        public XNode getSubTree() {
        return executionTree;
    }
                    
	
        
    /**
     * Recursively opens the argument expressions. Non-expression children are taken to be nested
     * table functions.
     */
    public void open(XDataContext context, IRowsetInfo rowsetInfo) {
      for (IXQEQueryNode child : getChildren()) {
        if (child instanceof IXExpression) {
          ((IXExpression)child).open(context, rowsetInfo);
        }
        else {
          ((XTableFunction)child).open(context, rowsetInfo);
        }
      }
    }
    
    public void close(XDataContext context) {
      for (IXQEQueryNode child : getChildren()) {
        if (child instanceof IXExpression) {
          ((IXExpression)child).close(context);
        }
        else {
          ((XTableFunction)child).close(context);
        }
      }
    }
    public void setSubTree(XNode execTree) {
        executionTree=execTree;
    }

    /**
     * This method is called when this object needs to store additional attribute 
     * properties, which are String properties that can be persisted as attributes.
     * 
     * @param ctx XQE persist context.
     */
    @Override
    protected void persistAttributeProperties(XQEPersistContext ctx) {
    	super.persistAttributeProperties(ctx);
    	if (function != null) {
    		ctx.property(ATTRIBUTE_FUNCTION, function.getName());
    	}
    }

    /**
     * This method is called when this object needs to store additional element 
     * properties, which are Object properties that cannot be persisted as attributes.
     * 
     * @param ctx Persist context.
     */
    @Override
    protected void persistElementProperties(XQEPersistContext ctx) {
    	super.persistElementProperties(ctx);
    	
    	if (dataType instanceof RowType) {
    		((RowType)dataType).getRowsetInfo().persist(ctx, ELEMENT_ROWSETINFO);
        }
    	if (executionTree != null) {
    	    ctx.elementProperty(STRING_PROPERTY_EXECUTION_TREE, executionTree);
    	}
    }
    
    @Override
    protected void restoreElementProperty(XQERestoreContext ctx, org.dom4j.Element node, Element inputNode) {
        String pname=node.attributeValue("pname");
        // An element without a pname is passed straight to the superclass.
        if (pname!=null) {
            if(pname.equals(STRING_PROPERTY_EXECUTION_TREE)) {
        	Object value = ctx.elementValue(node);
        	executionTree=((XNode)value);       	    	
            }
            else if (pname.equals(ELEMENT_ROWSETINFO)) {
                Object value = ctx.elementValue(node);
                RowsetInfo rowsetInfo = ((RowsetInfo)value);
                // A restored RowsetInfo sets dataType. That stops restoreChildren from overwriting
                // it with the type derived from the function signature.
                dataType = rowsetInfo.getDataType();
            }
        	else {
        		super.restoreElementProperty(ctx, node, inputNode);
        }
        }
        else {
            // if pname is null, let the super class handle it
            super.restoreElementProperty(ctx, node, inputNode);
        }        
    }
    
    /**
     * This method is called when this object needs to restore the children nodes 
     * for this type of node.
     * 
     * In the case of @XTableFunction, the signature of the function should be
     * redefined when reloading the plan.
     * 
     * @param ctx Restore context.
     * @param node Node to restore.
     */
    @Override
    protected void restoreChildren(XQERestoreContext ctx, org.dom4j.Element node) {
    	// Children are restored first because the function lookup needs each argument's data type.
    	// Unlike capture, an unresolved function here leaves function null rather than throwing.
    	super.restoreChildren(ctx, node);

		int nChildren = getChildren().length;
		IDataType[] argTypes = new IDataType[nChildren];
		for (int i=0; i < nChildren; i++) {
			argTypes[i] = ((IXExpression)this.getChild(i)).getDataType();
		}

        String fName = node.attributeValue(ATTRIBUTE_FUNCTION);
		this.function = (ITableFunction)FunctionManager.getFunction(fName, argTypes);
		if (this.function != null && dataType == null) {
		    this.dataType = function.getResultDataType(argTypes);
		}
    }

    @Override
    public SQLAbstractFunction.OnErrorPolicy getOnErrorPolicy() {
        return onErrorPolicy;
    }

    public void setOnErrorPolicy(SQLAbstractFunction.OnErrorPolicy oep) {
        onErrorPolicy = oep;
    }
    
}
