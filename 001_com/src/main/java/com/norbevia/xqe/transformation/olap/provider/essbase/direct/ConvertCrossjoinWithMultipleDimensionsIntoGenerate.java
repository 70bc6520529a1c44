package com.norbevia.xqe.transformation.olap.provider.essbase.direct;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXGenerate;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

/**
 * Crossjoin with multiple dimensions in the second operand is
 * converted into a Generate function
 */
public class ConvertCrossjoinWithMultipleDimensionsIntoGenerate extends EssbaseDirectTransformation
{
	/**
	 * Constructs this transformation
	 */
	public ConvertCrossjoinWithMultipleDimensionsIntoGenerate() 
	{
		super();
		mName = "Convert Crossjoin With Multiple Dimensions Into a Generate.";
        mPassNumbers = new int[]{ 46 };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_CROSSJOIN };
	}

    /**
     * Order matters: generate takes node's place in the parent first, then set1 is swapped out of
     * node, and last set1 and node are added under generate.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) 
    {    
        // The crossjoin is of the form
        //   Crossjoin(set1, set2)
        // where set1 and set2 are sets.
        // The transformation will change the query to the following form.
        //   Generate(set1, Crossjoin({CurrentMember(set1.0)}, set2), ALL)

        //     Change crossjoin(...)
        //             to
        //            generate(...)
        //               |
        //   --------------------------------
        //   |                              |
        //   set1                           crossjoin(...)
        //                                  with set1 replaced by
        //                                  {currentmember(set1.0)}
        IXQENodeFactory factory = environment.getNodeFactory();

        MDXGenerate generate = (MDXGenerate) factory.createNode(OLAPNodeTypeEnum.MDX_GENERATE);
    	// After this call node is detached, but it still holds its own children, so set1 can be
    	// read below.
    	node.getParent().exchangeChildNode(node, generate);

        // The first operand (set1 above)
        AbstractMDXSet crosstabFirstChild = (AbstractMDXSet)node.getChild(0);

        // New set replacing set1 in the crossjoin
        MDXSet set = (MDXSet) factory.createNode(OLAPNodeTypeEnum.MDX_SET);

        // Add the CM(set1.0) to the new set
        set.addChild( MDXBuilder.buildMDXCurrentMemberExpr(factory, crosstabFirstChild.getHierarchyInfo().getProjectedHierarchy(0)) );
        node.exchangeChildNode(crosstabFirstChild, set);

        generate.addChild(crosstabFirstChild);
        generate.addChild(node);
        // ALL keeps duplicate tuples that Generate would otherwise remove.
        generate.setAll(true);
    }

    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )  
    {
        XQETrace trace = environment.getTrace();
        boolean status = true;
  
        if (!super.passesNodeCondition( node, environment ))
            return false;

    	// Node condition: first operand is not already a current member set
        AbstractMDXSet set = (AbstractMDXSet)node.getChild(0);
        // A set holding one current member is what apply produces, so this check stops the rewrite
        // from firing again on its own output.
        if(set.isOfCategory(OLAPNodeTypeEnum.MDX_SET) && set.getNumberChildren() == 1 && set.getChild(0).isOfCategory(OLAPNodeTypeEnum.MDX_CURRENTMEMBER))
        {
        	traceNodeCondition(false,"The CROSSJOIN function is having CURRENTMEMBER as first operand.", trace);
        	return false;
        }

    	// Node condition: second operand projects multiple dimensions
        set = (AbstractMDXSet)node.getChild(1);
        int[] categories = { OLAPNodeTypeEnum.MDX_SET, OLAPNodeTypeEnum.MDX_GENERATE };
        // Only set or generate nodes with more than one child can qualify.
        if(set.isOfCategories(categories) && set.getNumberChildren() > 1 )
        {
	        if(set.getHierarchyInfo().getNumProjectedHierarchies() > 1 )
	        {
	        	// Tracing at node level displays if the node satisfies the 
	        	// conditions so that the node can be exchanged or not.
	        	traceNodeCondition(status,"The CROSSJOIN function is having second operand with multiple dimensions.", trace);
	        	return status;
	        }
	        else	// Second operand projects a single dimension
	        {
	        	traceNodeCondition(false,"The CROSSJOIN function is not having multiple dimensions as second operand.", trace);
	        	return false;        	
	        }
        }
        else
        {
        	traceNodeCondition(false,"The CROSSJOIN function is not having SET with 2 operands as second operand.", trace);
        	return false;        	
        }
    }      
}
