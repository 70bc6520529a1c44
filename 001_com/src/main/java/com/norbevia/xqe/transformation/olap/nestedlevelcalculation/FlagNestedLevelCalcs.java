package com.norbevia.xqe.transformation.olap.nestedlevelcalculation;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * <p>
 * Implementation of the transformation: <code>Flag the Nested Level Calculations</code>.  This transformation applies that:
 * </p>
 * <ol>
 * <li>The calculation is flagged as a Nested Level Calculation when
 * Util.isNestedLevelCalculation() accepts it.</li>
 * <li>If the definition is referenced more than once, a copy of the definition is
 * created so that this reference refers to its own definition.</li>
 * <li>The definition records that it is a nested level calculation, and the reference
 * records its originating hierarchy.</li>
 * </ol>
 * 
 * @see AddHierarchyToEdgeWithNLC
 */
public final class FlagNestedLevelCalcs extends Transformation
{
   /**
    * Constructor
    */
    public FlagNestedLevelCalcs()
    {
        mName = "Flag nested level calcs.";

        mPassNumbers = new int[] {24};
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE};
        // Flagging is limited to the initial iteration, so references are flagged before the later
        // transformations move them.
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
    }

    /**
     * Implementation of abstract method apply().
     * 
     * @param node
     *            The MDXCalculatedMemberReference node.
     * @param planningEnv
     *            The planning environment.
     */
    final public void apply(IXQEQueryNode node, PlanningEnvironment planningEnv)
    {
        MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference)node;
        MDXCalculatedMemberDefinition defn = calcRef.getDefinition();
        IXQENodeFactory nodeFactory = planningEnv.getNodeFactory();
        
        MDXQuery query =  (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);     
        
        // Check if there is more then one reference to this definition.
        if (query.getCalcMemberRefForDefinition(defn).size() > 1)
        {   // We have more then one reference. Need to copy the calcDefinition
            defn = (MDXCalculatedMemberDefinition)MDXBuilder.deepCopyExcludingCMDefs(nodeFactory, defn, false);
            
            // and insert the new definition
            query.addChild(defn, 0);
            // and bind the definition
            calcRef.bind(defn);
        }

        
        // remember the original hierarchy.
        calcRef.setPropertyValue("originalHierarchy",
        		calcRef.getHierarchy());
        
        
        calcRef.getDefinition().setIsNestedLevelCalc(true);
        calcRef.setIsNestedLevelCalcRef(true);

    }
    
    /**
     * Checks whether the calculated member is a nested level calculation that has not
     * been flagged yet.
     * 
     * @param node
     *            The MDXCalculatedMemberReference node.
     * @param planningEnv
     *            The planning environment.
     * @return true if the calculation must be flagged.
     */
   
    public final boolean passesNodeCondition(IXQEQueryNode node, 
            PlanningEnvironment planningEnv)
    {
        XQETrace trace = planningEnv.getTrace();
        MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference)node;
        MDXCalculatedMemberDefinition defn = calcRef.getDefinition();
        
        // Once the definition is flagged, this transformation does not apply to it again.
        if( defn.isNestedLevelCalc() )
        {
        	traceNodeCondition(false, "The expression is already flagged as a nested level calculation.", trace);
        	return false;
        }
        
        // Util.isNestedLevelCalculation records the reason for its decision.
        StringBuilder nonNLCReason = new StringBuilder(); 

        if( !Util.isNestedLevelCalculation(calcRef, nonNLCReason) )
        {
        	traceNodeCondition(false, nonNLCReason.toString(), trace);
            return false;
        }
        
        // The reason text filled in by Util is traced for accepted calculations too.
        traceNodeCondition(true, nonNLCReason.toString(), trace);
        
        return true;
        
    }
    
}
