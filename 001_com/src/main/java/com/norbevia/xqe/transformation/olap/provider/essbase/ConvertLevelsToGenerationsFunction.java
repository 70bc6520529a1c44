/*
 * Rewrites an MDX LEVELS call node into a GENERATIONS node and shifts an integer constant level
 * argument by the offset between level and generation numbering. The hierarchy and level-argument
 * children are captured before the exchange, and the same constant node is edited afterwards. The
 * extra shift for the measures dimension depends on the enclosing MDX query's capabilities.
 */
package com.norbevia.xqe.transformation.olap.provider.essbase;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXHierarchy;
import com.norbevia.xqe.ast.olap.AbstractMDXNumericValueExpression;
import com.norbevia.xqe.ast.olap.MDXLevels;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

public class ConvertLevelsToGenerationsFunction extends EssbaseTransformation {

    public ConvertLevelsToGenerationsFunction ()
    {
        mName = "Convert Count Function with ExcludeEmpty Flag to NonEmptyCount Function.";
        mPassNumbers = new int[] { 46 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_LEVELS };
    }

    @Override
    public void apply( IXQEQueryNode node ,
                       PlanningEnvironment environment)
    {
    	 IXQENodeFactory factory = environment.getNodeFactory();
    	 MDXLevels levels = (MDXLevels)node;
    	 // The measures dimension normally gets a second increment; local OLAP processing,
    	 // detected through the enclosing query's capabilities, turns it off.
    	 boolean incrementValue = true;
    	 //with local OLAP processing the level value of the measures
    	 //dimension does not get the extra increment
     	 IXQEQueryNode cogMDXQueryNode = node.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );
  	  	 IDataSourceCapabilities capabilities = ((MDXQuery)cogMDXQueryNode).getCapabilities();
   	
  	  	 if (capabilities.isSupported("v5.useLocalOLAP")) {
  	  		 incrementValue = false;
  	  	 }
  	  	 IXQEQueryNode generations = factory.createNode( OLAPNodeTypeEnum.MDX_GENERATIONS );
    	 AbstractMDXHierarchy hierarchy = (AbstractMDXHierarchy)levels.getChild(0);
    	 AbstractMDXNumericValueExpression levelExpr = (AbstractMDXNumericValueExpression) levels.getChild(1);
    	 // The children are read into locals first because they are needed after the LEVELS node
    	 // has been swapped for the GENERATIONS node.
    	 levels.exchange( generations, true );
    	 // numeric constant level argument
    	 if(levelExpr.getType() == OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT && 
             ((MDXNumericConstant)levelExpr).getConstantValue() instanceof Integer)
    	 {
    		 int value = ((Integer)((MDXNumericConstant)levelExpr).getConstantValue()).intValue();
    		 // Example: level 2 becomes generation 3, or generation 4 on the measures dimension
    		 // when v5.useLocalOLAP is not supported.
    		 value++;
    		 if (hierarchy.getHierarchy().getDimension().isMeasuresDimension() && incrementValue) {
    			 value++;
    		 }
    		 ((MDXNumericConstant)levelExpr).setConstantValue(value);
    	 }    	  
    }
    

    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment  )
    {
        XQETrace trace = environment.getTrace();
        boolean status = true;
        if(!super.passesNodeCondition(node, environment)) 
        {
        	return false;       		
        }
        // Status is always true at this point; the superclass check is the only way this
        // transformation is rejected.
        traceNodeCondition( status, "The LEVELS function exists.", trace);
	
        return status;
        
    }
       
}
