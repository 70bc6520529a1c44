/*
 * Clears or rejects the report-detail flag on value sets that stand for measures. In pass 10,
 * passesNodeCondition picks VALUESET nodes that are under an MDXQuery, whose edge (if any) is
 * marked as hierarchy-normalized, that are flagged as detail, and whose first projected hierarchy
 * is the measures dimension or a shell dimension whose expression has a measure in context. apply
 * then clears an automatic detail flag and throws on an explicit one. The private
 * hasMeasureInContext overloads call each other to walk the expression tree down to bound model
 * identifiers, where the measure test is made.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.hierarchynormalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.ast.v5Exp.V5ValueExpression;
import com.norbevia.xqe.ast.v5Exp.V5ValueFunction;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

/**
 * 
 * Sets the 'detail' property value of value sets for measures.
 *
 */
public final class SetValueSetDetailPropertyForMeasures extends Transformation 
{
    /**
     * Constructor.
     */
    public SetValueSetDetailPropertyForMeasures()
    {        	
        mName = "Set measure valueSet 'detail' property value.";     
        // The transformation runs only in planning pass 10 and is offered only VALUESET nodes,
        // which the casts in apply and passesNodeCondition depend on.
        int temp[] = {10};
        mPassNumbers = temp; 
        int temp1[] = {V5NodeTypeEnum.VALUESET};
        mTypes = temp1;
    }
    
    /**
     * The proper setting of 'detail' property value for measures for 
     * codegeneration is done here. An automatically set detail property is cleared;
     * an explicit detail property on a measure is rejected.
     * 
     */
    @Override 
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        V5ValueSet valueSet = (V5ValueSet)node;
        // A null data item name sends the value set to the else branch, where detail is cleared
        // without checking whether it was automatic.
        String refdataItemName = valueSet.getRefDataItemProperty();  
        if (refdataItemName != null)
        {        
            // passesNodeCondition returns false when there is no MDXQuery ancestor, so after a
            // true condition this query is not null.
            MDXQuery query = (MDXQuery)valueSet.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
            // The query name is used only to build the error message.
            String refQueryName = query.getRefQueryProperty();

            // An automatic detail flag is cleared so that the measure is no longer treated as
            // detail.
            if (valueSet.getIsDetailAutomatic())
            {
                valueSet.setIsReportDetail(false);          
            }
            else
            {
                // An explicit detail flag on a measure cannot be cleared silently, so the query is
                // rejected and the message names the query and the data item.
                if (valueSet.isReportDetail())
                {
                    throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_InvalidDetailAttributeOnMeasure, refQueryName, refdataItemName);
                }  
            }
        } 
        else
        {
            valueSet.setIsReportDetail(false);
        }
    }
    
    /**
     * We are interested only in detail value sets for measures, which will be translated to MDX detail.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        MDXQuery query = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (query == null)
        {
            traceNodeCondition(false, "The target V5ValueSet is not under a MDXQuery.", trace);
            return false;
        }        

        // Value sets that are not under an edge skip the normalization check entirely.
        V5Edge edge = (V5Edge) node.getAncestorOfType(V5NodeTypeEnum.EDGE);
        if (edge != null)
        {
            Object hierarchyNormalizationDonePropertyValue = edge.getPropertyValue("hierarchyNormalizationDone");
            // Only the presence of the property is tested; any non-null value counts as done.
            if (hierarchyNormalizationDonePropertyValue == null)
            {
                traceNodeCondition(false, "Hierarchy normalization is not done.", trace);
                return false;                                
            }                   
        }  
        
        V5ValueSet valueSet = (V5ValueSet)node;        
        // Automatic and explicit detail are both selected, so apply can clear the one and reject
        // the other.
        if (valueSet.isReportDetail())
        {
            MDXHierInfo hierInfo = valueSet.getHierarchyInfo();
            // With zero projected hierarchies, getProjectedHierarchy(0) would fail, so such value
            // sets fall through to false. Only hierarchy 0 decides the dimension.
            if (hierInfo.getNumProjectedHierarchies() != 0)
            {
                IDimension dimension = hierInfo.getProjectedHierarchy(0).getDimension();                
                if (dimension.isMeasuresDimension())
                {
                    traceNodeCondition(true, "The target V5ValueSet is a detail measure.", trace);
                    return true;
                }
                // a calculation on a shell dimension that has measures in context
                else if (dimension.isShell() && measureDimensionInContext(valueSet.getChild(0)))
                {
                    traceNodeCondition(true, "The target V5ValueSet is a detail calculation with measures.", trace);
                    return true;
                }
            }            
        } 
        
        traceNodeCondition(false, "The target V5ValueSet is not a detail measure.", trace);
        return false;
    }

    /**
     * 
     * @param expression
     * @return true if it contains measures in context
     */
    private boolean measureDimensionInContext(IXQEQueryNode expression)
    {
        // Only a set function with exactly one child, and that child a member function, can report
        // a measure; every other shape returns false.
        if (expression.getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN)
        {
            if (expression.getNumberChildren() == 1 && expression.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN)
            {
                if (hasMeasureInContext((V5MemberFunction)expression.getChild(0)))
                {
                    return true;
                }
            }                  
        }
        return false;
    }  
    
    private boolean hasMeasureInContext(V5MemberFunction m)
    {
        boolean result = false;
        // Member functions with four or more children are not searched. Below that count, only
        // child 0 is examined, either as a value expression or as a value function.
        if (m.getNumberChildren() < 4)
        {
            IXQEQueryNode c0 = m.getChild(0);
            switch(c0.getType())
            {
            case V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP:
                result = hasMeasureInContext((V5ValueExpression)c0);
                break;
            case V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN:
                result = hasMeasureInContext((V5ValueFunction)c0);
                break;
            default:
                break;
            }
        }    
        return result;        
    }

    private boolean hasMeasureInContext(V5ValueFunction m)
    {
        boolean result = false;
        // The function must wrap a single tuple. Example: a tuple of (member function, bound
        // identifier for a measure) gives false at index 0, then true at index 1, and the loop
        // stops.
        if (m.getNumberChildren() == 1 && m.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN)
        {
            IXQEQueryNode c0 = m.getChild(0);
            for (int i = 0; i < c0.getNumberChildren() && !result; i++)
            {
                IXQEQueryNode c0i = c0.getChild(i);
                switch(c0i.getType())
                {
                case V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN:
                    result = hasMeasureInContext((V5MemberFunction)c0i);
                    break;
                case V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER:
                    result = hasMeasureInContext((V5BoundModelIdentifier)c0i);
                    break;
                default:
                    break;
                }
            }
        }      
        return result;        
    }

    private boolean hasMeasureInContext(V5ValueExpression v)
    {
        boolean result = false;
        // Concatenations are never searched. Other value expressions recurse into nested value
        // expressions and value functions and ignore any other child type.
        if (v.getSubType() != V5ValueExpression.SUBTYPE_CONCATENATE)
        {
            for (int i = 0; i < v.getNumberChildren() && !result; i++)
            {
                IXQEQueryNode c = v.getChild(i);
                switch(c.getType())
                {
                case V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP:
                    result = hasMeasureInContext((V5ValueExpression)c);
                    break;
                case V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN:
                    result = hasMeasureInContext((V5ValueFunction)c);
                    break;
                default:
                    break;
                }
            }
        }    
        return result;        
    }
    
    private boolean hasMeasureInContext(V5BoundModelIdentifier m)
    {
        // This overload ends the recursion; a bound identifier is the only place where a measure
        // is actually detected.
        return m.isMeasure();        
    }
}
