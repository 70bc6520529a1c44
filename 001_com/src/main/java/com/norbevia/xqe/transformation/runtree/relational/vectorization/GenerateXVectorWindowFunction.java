/*
 * Converts a windowed SQL aggregate into a window function runtime node. passesNodeCondition
 * admits only aggregates flagged as windowed. apply drops DISTINCT with a warning when the window
 * has an ORDER BY and collects the argument children's data types. It looks up a set function by
 * name, those types and the UDF flag, applies the distinct flag and any value comparator, and
 * exchanges in a node typed by the function's result type.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLWindow;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.FunctionManager;
import com.norbevia.xqe.function.ISetFunction;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XValueComparator;
import com.norbevia.xqe.runtree.relational.XExpression;
import com.norbevia.xqe.runtree.relational.XWindowFunction;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

/**
 * This transformation creates the XWindowFunction node for the SQLAggregate.
 *
 * It sets the data type and the function being applied to the argument.
 */
public final class GenerateXVectorWindowFunction extends RQEVectorTransformation
{
	/**
	 * Name of the property removed from the aggregate node when DISTINCT is combined with an
	 * ordered window.
	 */
	public static final String PROPERTY_DISTINCT = "distinct";

	public GenerateXVectorWindowFunction()
	{
		mName = "Generate XSetWindowFunction node.";
		mTypes = new int[] { SQLNodeTypeEnum.SQLAGGREGATE };
	}

	@Override
	public void apply(IXQEQueryNode treeToTransform, IPlanningEnvironment environment)
	{
		IXQENodeFactory factory = environment.getNodeFactory();
		SQLAggregate fNode = (SQLAggregate) treeToTransform;

		SQLWindow window = (SQLWindow) fNode.getFirstChildByType(SQLNodeTypeEnum.SQLWINDOW);

		// DISTINCT together with a window ORDER BY is dropped rather than rejected: the property
		// is removed, a nag naming the function is added, and planning goes on. This runs before
		// setDistinct below reads isDistinct.
		if( window.getOrderBy() != null && fNode.isDistinct() )
		{
			fNode.removeProperty(PROPERTY_DISTINCT);
			IExecutionEnvironment ee = environment.getExecutionEnvironment();
			String nagMsg = XQEMessages.getMessage(XQEMessageKeys.PLN_UnsupportedDistinct,
					XQEMessages.getCurrProductLocale(), fNode.getFunctionName());
			ee.addNag(nagMsg);
		}

		// The last child is the window specification, not an argument
		int nChildren = fNode.getNumberChildren() - 1;

		IDataType[] argumentTypes = new IDataType[nChildren];
		for( int i = 0; i < argumentTypes.length; i++ )
		{
			// Each argument child is cast to XExpression, so the arguments must already be
			// expression nodes when this runs; with three children, types are read from children 0
			// and 1 only.
			argumentTypes[i] = ((XExpression) treeToTransform.getChild(i)).getDataType();
		}

		ISetFunction function = (ISetFunction) FunctionManager.getFunction(fNode.getFunctionName(), argumentTypes, fNode
				.isUdf());
		// If no function matches the name and argument types, transformation stops with an error
		// carrying the function name.
		if( function == null )
		{
			throw new XQERuntimeException(XQEMessageKeys.EXE_LocalProcessingAggregate, fNode.getFunctionName());
		}

		function.setDistinct(fNode.isDistinct());

		// Only the first comparator found among the descendants is used; if there is none,
		// setComparator is not called.
		XValueComparator xComparator = (XValueComparator) fNode.getFirstDescendantOfTypeOrdered(
				XNodeTypeEnum.XVALUECOMPARATOR, false);
		if( xComparator != null )
		{
			function.setComparator(xComparator.getComparator());
		}
		XWindowFunction xNode = (XWindowFunction) factory.createXNode(XNodeTypeEnum.XWINDOWFUNCTION);
		xNode.setFunction(function);
		// The result type is derived from the same argument types that were used for the lookup.
		xNode.setDataType(function.getResultDataType(argumentTypes));

		treeToTransform.exchange(xNode, true);

	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode treeToTransform, IPlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		boolean status = ((SQLAggregate) treeToTransform).isWindowedAggregate();
		if( status )
		{
			traceQueryCondition(status, " SQLWindow node exists", trace);
		} else
		{
			traceQueryCondition(status, " SQLWindow node doesn't exist", trace);
		}
		return status;
	}

}
