package com.norbevia.xqe.transformation.olap.provider.msas;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.CogMDXExternalFunction;
import com.norbevia.xqe.ast.olap.CogMDXProperties;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.ProviderTransformation;

/**
 * On msas, a dateTime property or measure used in a comparison is enclosed inside a VBA format
 * function when:
 *    a) the property is of dateTime type, or the value expression is a measure, and
 *    b) its parent is a comparison operator whose other operands are dateTime values.
 */
public final class FormatMSASDateTimePropertyAndMeasure extends ProviderTransformation
{
    private static final String[] PROVIDER_TYPES = new String[] {
            "YK",
            "M8",
            "M12",
            "M14",
            "M16",
            "M17",
            "M19", 
            "MAZ", 
            "XO", 
            "X5",
            "X8"
    };
    
    public FormatMSASDateTimePropertyAndMeasure()
    {
        super(PROVIDER_TYPES);
        mName = "Format msas dateTime value";
        mPassNumbers  = new int [] { 46 };
        mTypes        = new int [] { OLAPNodeTypeEnum.MDX_VALUE,
                                     OLAPNodeTypeEnum.COGMDX_PROPERTIES
                                     } ;
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
    {
        IXQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();
        
        // The new external function node wraps the property or value expression in place.
        CogMDXExternalFunction vbaFormat = (CogMDXExternalFunction)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_MS_VBA_FORMAT); 
        node.insertParent(vbaFormat);
    }

    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
    {
        XQETrace trace = planningEnvironment.getTrace();
        if (!super.passesNodeCondition(node, planningEnvironment))
        {
            return false;
        }

        node.throwOnInvalidChildCategories();
        
        // Only direct operands of a comparison are formatted.
        if (!node.getParent().isOfCategory(OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR)) {
            traceNodeCondition(false, "Transformation only needed for comparison on dateTime measure.", trace);
            return false;
        }
        //check that we have not done it
        if (node.getParent().isOfCategory(OLAPNodeTypeEnum.MDX_MS_VBA_FORMAT)) {
            traceNodeCondition(false, "Format for msas dateTime measure already applied, no need to convert.", trace);
            return false;            
        }
        
        // make sure if it is a property, it is of datetime type.
    	if (node.isOfCategory(OLAPNodeTypeEnum.COGMDX_PROPERTIES)) {
     	   // Properties qualify only when they hold dateTime values.
     	   if (!((CogMDXProperties) node).isDateTimeProperty()) {
     		  traceNodeCondition(false, "Property is not a dataTime type, no need to format.", trace);
     		  return false;
     	   }
        } else if (node.isOfCategory(OLAPNodeTypeEnum.MDX_VALUE)) {
        	MDXComparisonOperator parentNode = (MDXComparisonOperator) node.getParent();
            
            // If the first child is a tuple, its member must be a measure, otherwise bail out
           if (node.getChild(0).getType() == OLAPNodeTypeEnum.MDX_TUPLE) {
               
        	   //if our first child is a measure then we are ok
               AbstractMDXMember baseMember = (AbstractMDXMember)((MDXTuple) node.getChild(0)).getChild(0);
               if (!baseMember.getHierarchy().getDimension().isMeasuresDimension()) {
            	   traceNodeCondition(false, "Transformation only needed for dateTime measure.", trace);
                   return false;   
               }
           }
           
           //make sure every other operand of the comparison operator is a dateTime value
           for (int i = 0; i < parentNode.getNumberChildren(); i++) {
               IXQEQueryNode sibling = parentNode.getChild(i);
               if (sibling.isOfCategory(OLAPNodeTypeEnum.MDX_DATETIME_CONSTANT) 
            		   || sibling.isSameExpression(node, false)) {
                   continue;
               } else {
            	   traceNodeCondition(false, "Transformation only needed for dateTime value.", trace);
                   return false;                    
               }
           }                    
       }

       traceNodeCondition(true, "MSAS dateTime value formated.", trace);
       return true;
   }

}
