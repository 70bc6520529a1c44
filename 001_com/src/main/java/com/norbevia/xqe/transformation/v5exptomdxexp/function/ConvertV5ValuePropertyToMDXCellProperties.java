package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.parser.ASTValuePropertyFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * Convert the V5ValueProperty function into the Cubics MDX CellProperties function.
 *
 */
public final class ConvertV5ValuePropertyToMDXCellProperties extends AbstractV5ToCogMDXTransformation
{
    /**
     * Default constructor. 
     */
    public ConvertV5ValuePropertyToMDXCellProperties()
    {
        mName = "Convert the V5 ValueProperty function into the Cubics MDX CellProperties function.";
        mPassNumbers = new int[]{2};
        // Runs in pass 2 on ValueProperty nodes, type 201133.
        mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_XML_FCN};
    }

    /**
     * {@inheritDoc}
     **/
    @Override
    public void apply(
            IXQEQueryNode aTarget, 
            PlanningEnvironment aPlanningEnvironment)
    {
        IXQENodeFactory factory = aPlanningEnvironment.getNodeFactory();
        IXQEQueryNode mdxCellPropertiesNode = factory.createNode(OLAPNodeTypeEnum.TNODE_APPLY_REAGGREGATION_TO_MEASURE);
        aTarget.getParent().exchangeChildNode(aTarget, mdxCellPropertiesNode, true);
    }
    
    /**
     * {@inheritDoc}
     **/
    @Override
    public boolean passesNodeCondition(IXQEQueryNode aTarget, PlanningEnvironment aPlanningEnvironment)
    {
        XQETrace trace = aPlanningEnvironment.getTrace();
        boolean status = false;
        
        // Check that we have all the child nodes we're expecting
        if (aTarget.getNumberChildren() == ASTValuePropertyFunction.Parameter.values().length)
        {
            // Check that our source parameters are already converted to an MDX category
            IXQEQueryNode valueParameterChild = aTarget.getChild(ASTValuePropertyFunction.Parameter.VALUE.ordinal());
            IXQEQueryNode nameParameterChild = aTarget.getChild(ASTValuePropertyFunction.Parameter.PROPERTY_NAME.ordinal());
            
            // If the value child has not yet been converted to MDX (category 1001), returning
            // false lets a later attempt try the node again once the child is converted.
            if (!valueParameterChild.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
            {
                traceNodeCondition(false, "Value argument is not a converted to MDX yet.", trace);
                return false;
            }
            
            // The property name must be an MDX string literal (category 1127); a computed name is
            // never converted.
            if (!nameParameterChild.isOfCategory(OLAPNodeTypeEnum.MDX_STRING_CONSTANT))
            {
                // PropertyName argument is not a literal string constant, so the node is not converted.
                traceNodeCondition(status, "PropertyNmae argument is not an MDX literal string constant.", trace);
                return false;
            }
           
            // The only way to get here now is if we have all the right stuff to build our MDXCellProperties
            status = true;
            traceNodeCondition(status, "The target V5ValueProperty node can be converted to an MDX expression node.", trace);
        }
        else
        {
            traceNodeCondition(status, "The V5 ValueProperty has incorrect number of parameters.", trace);
        }
        
        return status;
    }
}
