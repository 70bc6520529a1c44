package com.norbevia.xqe.transformation.runtree.relational;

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
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * This transformation replaces a windowed aggregate node with an
 * XWindowFunction node.
 */
public final class GenerateXWindowFunction extends RQETransformation
{
    /** this is needed to remove distinct property from an SQLAggregate.*/
    public static final String PROPERTY_DISTINCT = "distinct";

    /**
     * Constructor.
     */
    public GenerateXWindowFunction()
    {
        mName        = "Generate XSetWindowFunction node.";
        mPassNumbers = new int[] {7};
        mTypes       = new int[] {SQLNodeTypeEnum.SQLAGGREGATE};
    }

    /**
     * We remove the aggregate operator and create an XWindowFunction node.
     * <P/>
     * @param  node        The node.
     * @param  environment The planning environment.
     * 
     * @see                com.norbevia.xqe.ast.IXQEQueryNode
     */
    public void apply(final IXQEQueryNode node, final IPlanningEnvironment environment)
    {
        IXQENodeFactory    nodeFactory    = environment.getNodeFactory();
        SQLAggregate       aggrNode       = (SQLAggregate) node;
        SQLWindow          window         = (SQLWindow) aggrNode.getFirstChildByType(
                                                SQLNodeTypeEnum.SQLWINDOW);

        // An ordered window cannot keep distinct, so the property is removed before the function
        // is created, and setDistinct below then receives false.
        if( (window.getOrderBy() != null) && aggrNode.isDistinct() ) 
        {
           // Distinct is not supported for ordered windows: drop the property
           // and report it.
           aggrNode.removeProperty(PROPERTY_DISTINCT);

           IExecutionEnvironment ee = environment.getExecutionEnvironment();
           String nagMsg = XQEMessages.getMessage(XQEMessageKeys.PLN_UnsupportedDistinct, XQEMessages.getCurrProductLocale(),
                            aggrNode.getFunctionName());
           ee.addNag(nagMsg);
        }        

        // The last child is left out, so only the leading children are taken as argument
        // expressions.
        int           nChildren      = aggrNode.getNumberChildren() - 1;
        IDataType[]   argumentTypes  = new IDataType[nChildren];

        for(int i = 0; i < argumentTypes.length; i++) 
        {
          // The cast assumes earlier passes have already turned every argument into an
          // XExpression.
          argumentTypes[i] = ((XExpression)node.getChild(i)).getDataType();
        }

        // Create the function object and set the distinct property
        ISetFunction function = (ISetFunction) FunctionManager.getFunction(aggrNode.getFunctionName(), 
                                                      argumentTypes, aggrNode.isUdf());

        // A function that cannot be resolved for these argument types stops planning with an
        // exception instead of producing a node.
        if(function == null) 
        {
            // If the function isn't found, the query execution is stopped
            throw new XQERuntimeException(XQEMessageKeys.EXE_LocalProcessingAggregate, aggrNode.getFunctionName());
        }

        function.setDistinct(aggrNode.isDistinct());
        // Picks up the comparator made by GenerateXValueComparator in the earlier pass, if this
        // aggregate had a sort key.
        XValueComparator    xComparator =
            (XValueComparator) aggrNode.getFirstDescendantOfTypeOrdered(
                                           XNodeTypeEnum.XVALUECOMPARATOR,
                                           false);

        if(xComparator != null)
        {
          function.setComparator(xComparator.getComparator());
        }           
        
        XWindowFunction     xNode          = (XWindowFunction) nodeFactory.createXNode(
                                                  XNodeTypeEnum.XWINDOWFUNCTION);
                                               
        // newly created XWindowFunction will share the function from SQLAggregate
        xNode.setFunction(function);

        // Get the correct data type from the argument types
        xNode.setDataType(function.getResultDataType(argumentTypes));
        // The aggregate's children go to the new window node through the exchange.
        node.exchange(xNode, true);
    }

    /**
     * This simply checks if the node contains a window part.
     *
     * @param  node         The node.
     * @param  environment  The planning environment.
     * @return              True if this transformation should be run.
     */
    public boolean passesNodeCondition(
        final IXQEQueryNode         node,
        final IPlanningEnvironment  environment)
    {
        XQETrace trace      = environment.getTrace();
        boolean  status     = ((SQLAggregate) node).isWindowedAggregate();

        if (status)
        {
          traceQueryCondition(status, " SQLWindow node exists", trace);
        }
        else
        {
          traceQueryCondition(status, " SQLWindow node doesn't exist", trace);
        }
        return status;
    }
}
