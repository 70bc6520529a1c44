/*
 * Acts as a final check in pass 5: a calculated member reference whose definition still sits on a
 * shell hierarchy makes planning fail with an error naming that reference node.
 * passesNodeCondition does all the filtering and apply only throws, so matching a node is itself
 * the failure. A reference is left alone when its enclosing MDX query fails validation, so that
 * the validation's own errors are reported instead, or when
 * AssignHierarchyToCalculatedMemberInInnermostValueSet can still place it under a valid hierarchy.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public class DetectCalcMembersWithShellHiearchy extends
        Transformation 
{

    /**
     * Sets the name, pass number and node types on the Transformation base; only calculated member
     * references are listed, which is what lets passesNodeCondition cast its target without a
     * check.
     */
    public DetectCalcMembersWithShellHiearchy() 
    {
        mName = "Throws an exception if finds at least one calculated member assigned to a shell hierarchy.";
        mPassNumbers = new int[] {5};
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE};
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode target, PlanningEnvironment environment) 
    {
        // Reached only for a node that passed the condition, so the thrown message carries the id
        // of the reference still assigned to a shell hierarchy.
        Integer nodeId=target.getId();
        throw new XQERuntimeException(XQEMessageKeys.PLN_AssignHierarchyToCalculatedMemberFail, nodeId.toString());

     }
   
    @Override
    public boolean passesNodeCondition(IXQEQueryNode target,
            PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        MDXCalculatedMemberReference calculatedMemberReference = (MDXCalculatedMemberReference)target;
        MDXCalculatedMemberDefinition definition = calculatedMemberReference.getDefinition();
        
        IHierarchy hierarchy = definition.getHierarchy();
        
        if(hierarchy.isShell())
        {
             // The query is looked up only in the shell case, and its validity is tested first so
             // that an invalid tree reports why it is invalid rather than this error.
             MDXQuery mdxQuery = (MDXQuery) target.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_QUERY);
              if (!mdxQuery.validateDescendantCategories())
              {
                  String msgInvalidMDXQuery = "The MDXQuery is not valid.  " +
                  "Throw errors for why the tree is invalid.";
                  traceNodeCondition(false, msgInvalidMDXQuery, trace);
                  return false;
              }
              
              // Nested calculations that the innermost value set rule can place under a valid
              // hierarchy are skipped here, leaving the assignment to that rule.
              if (AssignHierarchyToCalculatedMemberInInnermostValueSet.isNestedCalculationUnderValidHierarchy(calculatedMemberReference))
              {            
                  String msg = "Should be handled by " + AssignHierarchyToCalculatedMemberInInnermostValueSet.class.getSimpleName() + ".";
                  traceNodeCondition(false, msg, trace);
                  return false;
              }

            String passesMsg = "The hierarchy for the target node has not been resolved";
            traceNodeCondition(true, passesMsg, trace);
            return true;
        }
        
        String failMsg = "The hierarchy for the target node has been resolved";
        traceNodeCondition(false, failMsg, trace);
        return false;
    }

    
    
}
