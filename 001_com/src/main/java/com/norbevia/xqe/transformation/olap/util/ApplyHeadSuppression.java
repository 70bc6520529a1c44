package com.norbevia.xqe.transformation.olap.util;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNumericValueExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXHeadTailFunction;
import com.norbevia.xqe.ast.olap.MDXNumericIIF;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeApplyHeadSuppression;
import com.norbevia.xqe.ast.olap.TNodeHeadCount;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

/**
 * This transformation uses the TNodeHeadCount node to replace a
 * TNodeApplyHeadSuppression node with an MDX Head expression whose count
 * is built from the node's remaining child sets.
 */
public final class ApplyHeadSuppression extends Transformation
{

    /**
     * Create a transformation for converting a TNodeApplyHeadSuppression into an MDXHead
     */
    public ApplyHeadSuppression()
    {
        mName = "Apply Head Suppression.";
        mPassNumbers = new int[]{39};
        mTypes = new int[]{OLAPNodeTypeEnum.TNODE_APPLY_HEAD_SUPPRESSION};
    }

    /**
     * Transform the tree.
     *
     * @param aNode The TNodeApplyHeadSuppression node to be transformed.
     * @param aPlanningEnvironment The planning environment.
     */
    public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnvironment)
    {
        IXQENodeFactory nodeFactory = aPlanningEnvironment.getNodeFactory();
        TNodeHeadCount headCountTNode = ((TNodeApplyHeadSuppression)aNode).getTNodeHeadCount();

        // -1, a value above 1, and any other value select the three build cases below.
        int unsuppressedSetSize = headCountTNode.getConstantValue();
        
        // detach set from children
        AbstractMDXSet setToBeHeadSuppressed = (AbstractMDXSet) aNode.detachChild(0);
        MDXHeadTailFunction newHeadNode = null;
        
        // set a flag to suppress Head if edge exclude empty tuples is true
        boolean suppressOnNonEmpty = false;
        // With no enclosing MDXEdge, suppressOnNonEmpty stays false and counts include empty
        // tuples.
        MDXEdge edge = (MDXEdge) aNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        if (edge!=null)
        	suppressOnNonEmpty = edge.applyExcludeEmptyHeadSuppression();
        
		// Case 1:  unsuppressed set size is -1
		// Build Head ( SetToBeHeadSuppressed, 
		//		IIF( Plus-Expr > 0, Count( copy of SetToBeHeadSuppressed ), 0 ) )
		// Case 2:  unsuppressed set size > 1
		// Build Head ( SetToBeHeadSuppressed,
		//		IIF( Plus-Expr > 0, set-size, 0 ) )
		// Case 3:  otherwise:
		// Build Head( SetToBeHeadSuppressed, 
		//		Plus-Expr )
		// where Plus-Expr is the sum of one Count per remaining child set;
		// outside case 1 the Count is over Head( child set ) unless empty tuples are excluded.
		
        if( unsuppressedSetSize == -1)
        {
	        AbstractMDXNumericValueExpression addNode = null;
	        
			// build the count plus-expr tree from the remaining children.
	        while( aNode.getNumberChildren() > 0 ) 
	        { 
            	MDXCount run = MDXBuilder.buildMDXCountExpr(nodeFactory,(AbstractMDXSet) aNode.detachChild(0),true);
            	run.setHeadSuppression( true );
            	
            	// set Level Exclude Empty result property in the Count to false.
            	if ( suppressOnNonEmpty )
            		run.setIncludeEmpty(false);
            	
            	if( addNode != null )
            		addNode = MDXBuilder.buildMDXNumericOperator(nodeFactory,
            			1,addNode,run);
                else 
                	addNode = run;
	        }
	            
	        // build conditional( var >0, Count( suppressed Set ), 0 );
	        AbstractMDXSet deepCopyOffSetToBeHeadSuppressed = (AbstractMDXSet) 
	        	MDXBuilder.deepCopyExcludingCMDefs( nodeFactory,setToBeHeadSuppressed,false); 
	        MDXCount deepCopyOfSuppressedSetCounter = 
	        	MDXBuilder.buildMDXCountExpr( nodeFactory,deepCopyOffSetToBeHeadSuppressed, true );
	        
	        deepCopyOfSuppressedSetCounter.setHeadSuppression(true);
	
	        // Operator 3 builds the comparison Plus-Expr > 0; the suppressed set is only kept when
	        // the remaining sets count something.
	        MDXComparisonOperator conditionBool = 
	        	MDXBuilder.buildMDXComparisonExpr( nodeFactory,3, 
	        			addNode, MDXBuilder.buildMDXNumericConstant( nodeFactory,
	        					XQEIntegerPool.getInteger(0)) );
	        
	        MDXNumericIIF conditionOp = 
	        	MDXBuilder.buildMDXNumericIIFExpr( nodeFactory, 
	        			conditionBool, 
	        			deepCopyOfSuppressedSetCounter, 
	        			MDXBuilder.buildMDXNumericConstant( nodeFactory, 
	        			XQEIntegerPool.getInteger(0) ) );
	        
	       
	        // For example, if the remaining sets count 4, this gives Head(set, Count(set)), which
	        // is the whole set; a count of 0 gives Head(set, 0), which is empty.
	        newHeadNode = MDXBuilder.buildMDXHeadExpr( nodeFactory, setToBeHeadSuppressed, conditionOp );
        } 
        else if( unsuppressedSetSize > 1 ) 
        {
	        AbstractMDXNumericValueExpression addNode = null;

			// build the count plus-expr tree from the remaining children.
	        while( aNode.getNumberChildren() > 0 ) 
		    { 
	        	MDXCount run;
	        	if(  suppressOnNonEmpty)
	        	{
	        		run = MDXBuilder.buildMDXCountExpr(nodeFactory,(AbstractMDXSet) aNode.detachChild(0),true);
	        		run.setIncludeEmpty(false);
	        	}
	        	else
	        	{
	        		// newHeadNode is used here as a temporary Head over the child set; it is
	        		// reassigned to the real Head after the loop.
	        		newHeadNode = MDXBuilder.buildMDXHeadExpr( nodeFactory,(AbstractMDXSet) aNode.detachChild(0));
		        	newHeadNode.setHeadSuppression(true);
		        	run = MDXBuilder.buildMDXCountExpr(nodeFactory,newHeadNode,true);
	        	}
        		
		    	run.setHeadSuppression( true );
		    	
		    	if( addNode != null )
		    		addNode = MDXBuilder.buildMDXNumericOperator(nodeFactory,
		    			1,addNode,run);
		        else 
		        	addNode = run;
		    }
	
	        // build conditional( var >0, set-size, 0 );       
	        MDXComparisonOperator conditionBool = 
	        	MDXBuilder.buildMDXComparisonExpr( nodeFactory,3, 
	        			addNode, MDXBuilder.buildMDXNumericConstant( nodeFactory,
	        					XQEIntegerPool.getInteger( 0 )) );
	                
	        MDXNumericIIF conditionOp = 
	        	MDXBuilder.buildMDXNumericIIFExpr( nodeFactory, 
	        			conditionBool, 
	        			MDXBuilder.buildMDXNumericConstant( nodeFactory,
	        					XQEIntegerPool.getInteger( unsuppressedSetSize)),
	        			MDXBuilder.buildMDXNumericConstant( nodeFactory,
	        					XQEIntegerPool.getInteger(0) ) );
	        
	       
	        newHeadNode = MDXBuilder.buildMDXHeadExpr( nodeFactory, setToBeHeadSuppressed, conditionOp );
	        
        }
        else
        {
	        AbstractMDXNumericValueExpression addNode = null;
	        
	        // build the count plus-expr tree from the remaining children.
	        while( aNode.getNumberChildren() > 0 ) 
	        { 
	        	MDXCount run;
	        	if(  suppressOnNonEmpty)
	        	{
	        		run = MDXBuilder.buildMDXCountExpr(nodeFactory,(AbstractMDXSet) aNode.detachChild(0),true);
	        		run.setIncludeEmpty(false);
	        	}
	        	else
	        	{
	        		newHeadNode = MDXBuilder.buildMDXHeadExpr( nodeFactory,(AbstractMDXSet) aNode.detachChild(0));
			    	newHeadNode.setHeadSuppression(true);
			    	run = MDXBuilder.buildMDXCountExpr(nodeFactory,newHeadNode,true);
	        	}
	        	
		    	run.setHeadSuppression( true );

		    	if( addNode != null )
		    		addNode = MDXBuilder.buildMDXNumericOperator(nodeFactory,
		    				1,addNode,run);
		        else 
		        	addNode = run;
	        }
	            
	        // Here the Head length is the summed count itself; for example, counts of 2 and 3 give
	        // Head(set, 2 + 3).
	        newHeadNode = MDXBuilder.buildMDXHeadExpr( nodeFactory,setToBeHeadSuppressed,addNode );
        }

        // parentNode exchange
        aNode.getParent().exchangeChildNode(aNode,newHeadNode,false);

        // The flag is set on the final Head, which in cases 2 and 3 is not the temporary Head node
        // that was flagged inside the loop.
        newHeadNode.setHeadSuppression( true );
    }

    /**
     * Checks the node condition.
     * @param aNode A TNodeApplyHeadSuppression node that has not been transformed yet.
     * @param aPlanningEnvironment The planning environment.
     * @return true if the Head can be created.
     */
    public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnvironment)
    {
        XQETrace trace = aPlanningEnvironment.getTrace();

        TNodeHeadCount tCount = ((TNodeApplyHeadSuppression)aNode).getTNodeHeadCount();
        // The head count must already be converted to a constant, since apply reads
        // getConstantValue from it.
        if (tCount == null || !tCount.getIsConverted())
        {
            traceNodeCondition(false,
                "The TNodeHeadCount need to be changed to number first.", trace);
            return false;
        }
        else
        {
            if (!aNode.validateChildCategories())
            {
                traceNodeCondition(false,
                    "The TNodeApplyHeadSuppression node does not have valid child nodes.", trace);
                return false;
            }
        }


        traceNodeCondition(true,
            "The TNodeApplyHeadSuppression node has valid child nodes.", trace);

        return true;
    }
}
