/*
 * Converts a SQLTableFunction into an XTableFunction. When the node has no resolved function, one
 * is looked up from its name, the data types of its children and its UDF flag. The new node
 * receives the data source, data type, nesting flag, any explicitly set on-error policy and any
 * cursor execution plan subtree, and it gets a vectorization context when a vectorized decoration
 * sits above it. doTransformation is public and static, so callers can run it without the query
 * condition. Its vectorization branch handles nodes that passesQueryCondition turns away.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLTableFunction;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.function.FunctionManager;
import com.norbevia.xqe.function.IFunction;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XExpression;
import com.norbevia.xqe.runtree.relational.XTableFunction;
import com.norbevia.xqe.runtree.relational.decoration.XValueDecoration;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.relational.RQETransformation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Converts a SQLTableFunction to an XTableFunction node.
 */
public final class GenerateXTableFunction extends RQETransformation
{
    public GenerateXTableFunction()
    {
        mName = "Generate XTableFunction node.";
        mPassNumbers = new int[] { 9 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLTABLEFUNCTION };
    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        GenerateXTableFunction.doTransformation(node, environment);
    }
    
    /**
     * The shared conversion that apply delegates to; it either throws an unsupported-query
     * exception or ends by exchanging the SQL node for the new runtime node.
     */
    public static void doTransformation(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        final IXQENodeFactory nodeFactory = environment.getNodeFactory();
        SQLTableFunction fNode = (SQLTableFunction) node;
        
        // Get the IFunction for the definition ...
        IFunction function = fNode.getFunction();
        // Lookup runs only when the node carries no function; an existing function is used as is.
        if (null == function)
        {
            int nChildren = fNode.getNumberChildren();
            LinkedList<IDataType> argumentTypes = new LinkedList<IDataType>();
            
            // Argument types follow child order, and a row-typed XTableFunction child expands into
            // one type per column; for example, a 3-column table function child followed by one
            // expression gives 4 argument types.
            for (int i = 0; i < nChildren; i++)
            {
            	if (fNode.getChild(i) instanceof XTableFunction)
            	{
                    // The child's data type is cast to DataType so it can be tested for being a
                    // row type.
                    DataType dataType = (DataType)((XTableFunction)fNode.getChild(i)).getDataType();
                    if (dataType.isRowType()) 
                    {
                    	RowType rowType = (RowType) dataType;
                    	for (int j=0; j<rowType.getNumberColumns(); j++)
                    	{
                    		// add appends at the tail of the list, so argument types keep the
                    		// order of children and columns.
                    		argumentTypes.add(rowType.getFieldDataType(j));
                    	}
                    }
                    else 
                    {
                    	argumentTypes.add(((XExpression)fNode.getChild(i)).getDataType());
                    }            		
            	}
            	else 
            	{
                    argumentTypes.add(((XExpression)fNode.getChild(i)).getDataType());
            	}
            }	
            
            List<IXQEQueryNode> messageContext = new ArrayList<IXQEQueryNode>();
            messageContext.add(node);
            
            // The lookup matches on the function name, the argument types in order and whether the
            // function is a UDF.
            function = FunctionManager.getFunction(fNode.getFunctionName(),
                    argumentTypes.toArray(new IDataType[argumentTypes.size()]), fNode.isUdf());

            // With no match, planning fails with an unsupported-function message naming the
            // function and carrying this node as context.
            if (null == function)
            {
                XQEMessage message = new XQEMessage(XQEMessageKeys.PLN_UnsupportedFunction, fNode.getFunctionName(), messageContext);
                throw new XQEOlapUnsupportedQueryException(message);
            }
        }

        XVectorContext vContext = null;        
        XTableFunction xNode = (XTableFunction) nodeFactory.createXNode(XNodeTypeEnum.XTABLEFUNCTION);
        xNode.setFunction(function);
        xNode.setDatasource(fNode.getDataSource());
        xNode.setDataType(fNode.getDataType());
        xNode.setIsNested(fNode.isNested());
        
        // The policy is copied only when it was explicitly set on the SQL node, so an unset policy
        // leaves the runtime node's own default in place.
        if(fNode.hasOnErrorPolicyBeenSet())
        {
            xNode.setOnErrorPolicy(fNode.getOnErrorPolicy());
        }

        // A "cursorExecutionPlan" property holds an already built runtime subtree; its
        // vectorization context, if any, is reused below.
        final XNode subTree = (XNode)fNode.getPropertyValue("cursorExecutionPlan");
        if (subTree != null)
        {
        	xNode.setSubTree(subTree);
        	vContext = subTree.getVectorizationContext();
        }
                
        // Set VectorizationContext only if the query is vectorized
        XValueDecoration valueDecorationNode = (XValueDecoration)node.getAncestorOfType(XNodeTypeEnum.XVALUEDECORATION);
        // Vectorization settings are applied only under a vectorized XValueDecoration ancestor;
        // otherwise the node keeps no context from this method.
        if (null != valueDecorationNode && valueDecorationNode.isVectorized())
        {	
            if (fNode.isNested() && (fNode.getSubType() == SQLTableFunction.SubType.JSON_TABLE))
            {
            	/** 
                 * Do not vectorize nested JSON_TABLE.
                 */
                xNode.setVectorizationContext(null);  
            }
            else
            {
               	/**
                 * if vContext is null, the child subtree is not vectorized but the parent is.
                 * In this case, vectorization is switched on at the table function node.
                 */
            	if (vContext == null)
            	{
                    // A fresh context is sized to the column count of the node's row type; for
                    // example, a 3-column result gives new XVectorContext(3). This relies on the
                    // node's data type being a RowType.
                    RowType rowType = (RowType) fNode.getDataType();
            		xNode.setVectorizationContext(new XVectorContext(rowType.getNumberColumns()));
            	}
            	else
            	{
            		xNode.setVectorizationContext(vContext);
            	}       	
            }
        }                
        
        // The exchange happens after all settings are copied, since the SQL node is replaced in
        // the tree here.
        fNode.exchange(xNode, true); 
    }
    
	@Override
	public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment environment) 
	{
		XQETrace trace = environment.getTrace();
		XValueDecoration valueDecorationNode = (XValueDecoration)node.getAncestorOfType(XNodeTypeEnum.XVALUEDECORATION);
		
		// Returns true only outside vectorized execution, so a vectorized query does not take this
		// rule's apply path.
		boolean ret = (valueDecorationNode == null || !valueDecorationNode.isVectorized());
		
		if (ret) 
		{
			traceQueryCondition(ret, "Vectorized query execution is not applicable.", trace);
		} 
		else 
		{
			traceQueryCondition(ret, "Vectorized query execution is applicable.", trace);
		}
		
		return ret;
	}        	
}
