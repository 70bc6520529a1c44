package com.norbevia.xqe.transformation.olap.intersecting_wds;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.NodeCondition;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNumericValueFunction;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Matches within detail calculated member references that have a lower
 * solve order than the given calculation and are projected descendants
 * of the ancestor node.
 */
public class CheckLowerSOWDS
    extends
        NodeCondition {

    /**
     * Checks to see if the calculation qualifies as a simple within detail calculation.
     */
    public static final int CHECK_SIMPLE = 1;

    /**
     * Checks to see if the calculation qualifies as a complex within detail calculation.
     */
    public static final int CHECK_COMPLEX = 2;
    
    /**
     * The calculation whose solve order the matched calculations must be
     * lower than.
     */
    MDXCalculatedMemberReference calcRef;

    /**
     * The node the matched calculations must be projected descendants of.
     */
    AbstractMDXNode ancestorNode;
    
    /**
     * Either CHECK_SIMPLE or CHECK_COMPLEX.
     */
    int checkType;

    /**
     * Constructor.
     * @param aCalcRef the calculation to compare solve orders against
     * @param aAncestorNode the node the matches must be projected under
     * @param aCheckType CHECK_SIMPLE or CHECK_COMPLEX
     */
    public CheckLowerSOWDS( 
            MDXCalculatedMemberReference aCalcRef,
            AbstractMDXNode aAncestorNode,
            int aCheckType) {
        // A null calcRef or ancestorNode makes both applies methods match nothing.
        calcRef = aCalcRef;
        ancestorNode = aAncestorNode;
        checkType = aCheckType;
    }

    @Override
    public boolean applies(
            IXQEQueryNode aNode) {
        // The base class conditions must hold first; this class only narrows the match.
        if(!super.applies(aNode)) {
            return false;
        }
        if(calcRef == null || ancestorNode == null){
            return false;
        }
        
        // Assumes the base condition admits only calculated member references.
        MDXCalculatedMemberReference calc = (MDXCalculatedMemberReference) aNode;
        // A match must be projected under the ancestor, be within-detail of the chosen kind, and
        // have a strictly lower solve order; equal solve orders are excluded.
        return ancestorNode.isProjectedDescendant((AbstractMDXNode) aNode) 
                    && isWithinDetailCalc(calc)  
                    && calc.getSolveOrder() < calcRef.getSolveOrder();
    }
    
    private boolean isWithinDetailCalc(MDXCalculatedMemberReference calc) {
        // Any value other than CHECK_SIMPLE or CHECK_COMPLEX raises an internal error.
        if(checkType == CHECK_SIMPLE) {
            return isSimpleWithinDetailCalc(calc);
        }
        else if(checkType ==  CHECK_COMPLEX) {
            return isComplexWithinDetailCalc(calc);
        }
        else {
            calc.throwInternalError("Unknown check type");
            return false;
        }
    }
    
    @Override
    public void applies(
            Collection<IXQEQueryNode> aNodes,
            Collection<IXQEQueryNode> aReturnNode) {
        // Returns early on an empty input and leaves aReturnNode unchanged.
        if(aNodes.size() == 0) {
            return;
        }
        // The base class fills aReturnNode before the null checks, so base matches can remain when
        // the fields are null.
        super.applies(aNodes, aReturnNode);
        if(ancestorNode == null || calcRef == null ){
            return;
        }
        if(aNodes.size() > 0) {
            MDXCalculatedMemberReference calc = null;
            List<IXQEQueryNode> nodeList = new ArrayList<IXQEQueryNode>();
            for(IXQEQueryNode node : aNodes) {
                calc = (MDXCalculatedMemberReference) node;
                // Solve order and within-detail kind are filtered here; the projection test then
                // runs once over the survivors.
                if(calc.getSolveOrder() < calcRef.getSolveOrder()
                        && isWithinDetailCalc(calc)) {
                    nodeList.add(node);
                }
            }
            ancestorNode.isProjectedDescendant(nodeList, aReturnNode);
        }
        return;
    }
    
    /**
     * This method checks to see if a calcualtion can be a simple within detail.
     * 
     * <p>
     * A simple within detail calculation can be defined as one that 
     * has a within detail function as the first child of the definition. 
     * @return Returns true if it is a simple within detial calculation.
     * False otherwise.
     */
    public static boolean isSimpleWithinDetailCalc(MDXCalculatedMemberReference aCalc) {
        IXQEQueryNode def = aCalc.getDefinition();
        // Only child 0 of the definition is checked, so a within-detail function deeper in the
        // tree makes the calculation complex, not simple.
        if(!def.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_FUNCTION)) {
            return false;
        }
        AbstractMDXNumericValueFunction func =
            (AbstractMDXNumericValueFunction) def.getChild(0);
        if(func.isWithinDetailCalc()) {
            return true;
        } else {
            return false;
        }
    } //isSimpleWithinDetailCalc
    
    /**
     * This method checks to see if a calcualtion can be a complex within detail.
     * 
     * <p>
     * A complex within detail calculation can be defined as a calc that is not
     * simple and contains a wihin detail function. 
     * @return Returns true if it contains a within detail function but is not a 
     * simple within detail calculation.
     */
    public static boolean isComplexWithinDetailCalc(MDXCalculatedMemberReference aCalc) {
        IXQEQueryNode def = aCalc.getDefinition();
        
        // Simple and complex are mutually exclusive; a simple calculation is never reported as
        // complex.
        if(isSimpleWithinDetailCalc(aCalc)) {
            return false;
        }
        // Any within-detail function among the descendants is enough.
        List<IXQEQueryNode> functions = 
                def.getDescendantsOfCategory(
                        OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_FUNCTION,
                        false);
        
        for(IXQEQueryNode f : functions){
            AbstractMDXNumericValueFunction func = (AbstractMDXNumericValueFunction) f; 
            if(func.isWithinDetailCalc()){
                return true;
            }
        }
        return false;
    } //isComplexWithinDetailCalc
    
    /**
     * Matches only the same instance, not an equal node.
     */
    @Override
    public boolean isAncestorNode( final AbstractMDXNode aNode) {
        return ancestorNode == aNode;
    }
}
