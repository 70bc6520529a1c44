/*
 * Replaces a comparison that has a flagged out-of-context property operand (a null node carrying
 * OutOfContextMDXProperty) with a constant true/false node. passesNodeCondition selects such
 * comparisons unless they are already marked. apply takes the first flagged operand, appends a
 * planning warning with its data item, property name and query reference, then chooses the
 * constant from the operator and the other operand. LEQ and GEQ are treated like EQ. When no
 * constant is chosen, the node is marked so it is not selected again.
 */
package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXNull;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeTrueFalse;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

/*
 * Replaces a comparison with an out of context MDX property by a constant true/false:
 *   compared to null or to a constant that could resolve to zero: equal is true, not equal is false
 *   compared to another numeric constant: equal is false, not equal is true
 *   compared to a string constant, or any other operator: false
 */
public final class RemoveComparisonToOutOfContextMDXProperty extends Transformation
{

    /**
     * Property set on comparisons that were left in place; passesNodeCondition tests it by
     * identity against Boolean.TRUE.
     */
    public static final String TRASNSFORAMTION_APPLIED = "RemoveComparisonToOutOfContextMDXPropertyApplied"; //$NON-NLS-1$
    
    public RemoveComparisonToOutOfContextMDXProperty()
    {
        super ();

        mName = "Remove MDXComparisonOperator when any of its operands is an out of context CogMDXProperties."; //$NON-NLS-1$
        // Runs in planning pass 41 on comparison operator nodes.
        mPassNumbers = new int[]{ 41 };
        mTypes = new int[]{ OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR };
    }

   
    
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {       
        MDXComparisonOperator mdxComparisonOperator = (MDXComparisonOperator)node;
        

        IXQEQueryNode []children = mdxComparisonOperator.getChildren();
        MDXNull outOfContextProperty = null;
        // position ends as the index of the first flagged operand, since the loop breaks there.
        int	position = -1;

        for(IXQEQueryNode child : children ){
		   position++;
		   if ( child.getType() == OLAPNodeTypeEnum.MDX_NULL &&
				child.getPropertyValue( "OutOfContextMDXProperty") != null )
		   {
			   outOfContextProperty = (MDXNull)child;
			   final String propertyName = (String)outOfContextProperty.getPropertyValue("OutOfContextMDXProperty");
			   final String refDataItem = (String)outOfContextProperty.getPropertyValue( "refDataItem" );
			   // warning associated with this issue
			   MDXQuery mdxQuery = (MDXQuery) mdxComparisonOperator.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

			   // The warning is appended with severity 1 and includes the data item, the property
			   // name and the query's reference property.
			   int aSeverity = 1;

			   environment.getResponseMessageFolder().appendPlanningResponseMessage( new ResponseMessage(
			           aSeverity, 
			           ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, 
			           XQEMessageKeys.WRN_FilterUsesComparisonToOutOfContextMDXProperty, 
			           refDataItem, 
			           propertyName,
			           mdxQuery.getRefQueryProperty()));
			   break;
		   }
        }


        TNodeTrueFalse tNodeTrueFalse = null;
        
        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        switch (mdxComparisonOperator.getOperatorType()) {
	  	 case  MDXComparisonOperator.COMP_OP_EQ:
		 case  MDXComparisonOperator.COMP_OP_NEQ:
		 case  MDXComparisonOperator.COMP_OP_LEQ:
		 case  MDXComparisonOperator.COMP_OP_GEQ:
            //determine the other side of the comparison
		 {
       		 boolean isNEQ = (mdxComparisonOperator.getOperatorType() == 
       		                    MDXComparisonOperator.COMP_OP_NEQ);  
			 // The other operand is child 1 when the flagged one is child 0, otherwise child 0.
			 position =  (position == 0 )? 1:0;
  	         IXQEQueryNode otherOp = mdxComparisonOperator.getChild(position);
  	         // Comparing to null: prop = null, prop <= null and prop >= null give true, prop <>
  	         // null gives false.
  	         if ( otherOp.getType() == OLAPNodeTypeEnum.MDX_NULL )
      		 {
      		    if (isNEQ)               
      		       tNodeTrueFalse = MDXBuilder.buildTNodeTrueFalse(nodeFactory, false);
      		    else
      		       tNodeTrueFalse = MDXBuilder.buildTNodeTrueFalse(nodeFactory, true);
      		 }
      		 else if ( otherOp.getType() == OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT )
      		 {
                 MDXNumericConstant mdxNumericConstant = (MDXNumericConstant)otherOp;
                 // A constant that could resolve to zero is handled like null, so prop = 0 gives
                 // true.
                 if (mdxNumericConstant.couldResolveToZero()  )
                 { 
                     if (isNEQ)            
                         tNodeTrueFalse = MDXBuilder.buildTNodeTrueFalse(nodeFactory, false);
                     else
	                     tNodeTrueFalse = MDXBuilder.buildTNodeTrueFalse(nodeFactory, true);
                 }
   	             else //null != value is true
   	             {
   	                 // For a non-zero constant, prop <> 5 gives true, while prop = 5, prop <= 5
   	                 // and prop >= 5 give false.
   	                 if (isNEQ)            
   		                 tNodeTrueFalse = MDXBuilder.buildTNodeTrueFalse(nodeFactory, true);
   	                 else
   	                     tNodeTrueFalse = MDXBuilder.buildTNodeTrueFalse(nodeFactory, false);
   	             }   
      		 }
             //comparison to a string constant is false
       		 else if ( otherOp.getType() == OLAPNodeTypeEnum.MDX_STRING_CONSTANT )
       		 {
       		   // Any other operand type in these four cases leaves tNodeTrueFalse null, so the
       		   // comparison is kept and only marked.
       		   tNodeTrueFalse = MDXBuilder.buildTNodeTrueFalse(nodeFactory, false);
       		 }
		 }
        	 break;
         default:
        	  // Every operator type other than the four above becomes false regardless of the
        	  // other operand.
        	  tNodeTrueFalse = MDXBuilder.buildTNodeTrueFalse(nodeFactory, false);
      }
  
        if ( tNodeTrueFalse != null )
		{
		    // The constant takes the comparison's place in its parent.
		    mdxComparisonOperator.getParent().exchangeChildNode(mdxComparisonOperator, tNodeTrueFalse);		
		}
        else {
            // Marking the kept node makes passesNodeCondition reject it from then on.
            mdxComparisonOperator.setPropertyValue(TRASNSFORAMTION_APPLIED, Boolean.TRUE);
		}

    }


    @Override 
    public boolean passesNodeCondition(IXQEQueryNode node, 
                                       PlanningEnvironment environment)
    {
    	XQETrace trace = environment.getTrace();
        if ( node.getPropertyValue(TRASNSFORAMTION_APPLIED) == Boolean.TRUE )
        {
           traceNodeCondition(false, "RemoveComparisonToOutOfContextMDXProperty was already applied.", trace);
           return false;
        }

    	// Any one flagged operand is enough to select the comparison.
    	IXQEQueryNode[] children = node.getChildren();
    	for (IXQEQueryNode child : children ){
        	if ( child.getType() == OLAPNodeTypeEnum.MDX_NULL &&
        			child.getPropertyValue( "OutOfContextMDXProperty" ) != null )
        	{
			   traceNodeCondition(true, "Found a comparison operand which is an out of context MDX property.", trace);
        		return true;
        	}
    	}

		traceNodeCondition(false, "None comparison operand is an out of context MDX property.", trace);

    	return false;
    }

    @Override
    public void dumpSpecificationReferences(XQETrace trace)
    {
        // Traces one specification element of type schema, category element, naming
        // edgeSuppression.
        String element = "element"; //$NON-NLS-1$
        trace.beginElement("specification", -1); //$NON-NLS-1$
        trace.attribute( "type", "schema"); //$NON-NLS-1$ //$NON-NLS-2$
        trace.attribute( "category", element ); //$NON-NLS-1$
        trace.attribute( element, "edgeSuppression" ); //$NON-NLS-1$
        trace.endElement();
    }
}
