package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.functions.numeric.Forecast;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;

/**
 * The FORECAST function node. Child positions follow the ordinals of Forecast.Parameter, so
 * reordering that enum changes which child fills which role here.
 */
public final class CogMDXForecast extends MDXRank {

    /**
     * Returns the node's type.
     * 
     * @return the node's type
     */
    public int getType(){
        return OLAPNodeTypeEnum.TNODE_NLC_REPLACEMENT;
    }

    /**
     * Returns <code>true</code> if the supplied node category is one of the
     * categories this node is and <code>false</code> if it is not.
     * 
     * @param category node category that this node is or is not one of.
     * @return if the supplied node category is one of the categories this node is
     */
    public boolean isOfCategory(int category){
        if (category == OLAPNodeTypeEnum.TNODE_NLC_REPLACEMENT){
            return true;
        }
        return super.isOfCategory(category);
    }

    /**
     * Returns the minimum number of children required for this IXQEQueryNode.
     * 
     * @return the minimum number of children required for this IXQEQueryNode, must be &gt;= 0
     */
    public int getMinimumNumberChildren() {
        return 2;
    }
    
    /**
     * Finds out whether the passed in child is one of the value operands (VALUEY or VALUEX).
     * @param child node which value expression has to be determined
     * @return true if value expression otherwise false
     */
    protected boolean isValueExpressionOperand(AbstractMDXNode child) {
        throwOnInvalidChildCategories();

        boolean result = false;
        
        if(!isParentOf(child))
        {
            // A child that does not belong to this node is treated as a planning failure, not as
            // false.
            throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
        }
        
        if(getPositionOfChild(child) == Forecast.Parameter.VALUEY.ordinal() ||
        	getPositionOfChild(child) == Forecast.Parameter.VALUEX.ordinal())
        {
            result = true;
        }
        
        return result;
    }
    
    protected MDXHierInfo getContextHierarchyInfoForChild(AbstractMDXNode child,
        AbstractMDXNode contextBoundary) {
        // Context is given only for direct children of a node whose categories are valid. Anything
        // else is a planning failure.
        if(validateChildCategories() && isParentOf(child)) {
            //a parent must be of category 1001; without a parent this node must be the context boundary or there is none
            if(getParent() != null && !getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)) {
                throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
            }
            // At the root of the tree, a boundary other than this node could never be reached, so
            // it is rejected.
            if(getParent() == null && contextBoundary != null && this != contextBoundary) {
                throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
            }
            MDXHierInfo parentContextInfo = null;

            //ask immediate parent for the context gap if different than this
            if(getParent() != null && this != contextBoundary) {
                parentContextInfo = ((AbstractMDXNode) getParent()).getContextHierarchyInfoForChild(this, contextBoundary);
            }
            else {
                parentContextInfo = new MDXHierInfo();
            }                        
            
            //the value operands are evaluated in the context of the historical set
            if(getPositionOfChild(child) == Forecast.Parameter.VALUEY.ordinal() ||
            	getPositionOfChild(child) == Forecast.Parameter.VALUEX.ordinal()) {
                // The cast assumes the historical-set child is a set, which the category 1021
                // requirement is expected to ensure.
                AbstractMDXSet historicalSet = (AbstractMDXSet) getChild(Forecast.Parameter.HISTORICAL_SET.ordinal());
                MDXHierInfo op1ExprInfo = historicalSet.getHierarchyInfo();
                parentContextInfo.unionHierInfo(op1ExprInfo);
            }
            return parentContextInfo; 
        }
        throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);            
    }

    protected MDXLevelInfo getContextLevelInfoForChild(AbstractMDXNode child, AbstractMDXNode contextBoundary,
			IHierarchy hierarchy)
    {
        if(validateChildCategories() && isParentOf(child)) {
            //a parent must be of category 1001; without a parent this node must be the context boundary or there is none
            if(getParent() != null && !getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)) {
                throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
            }
            if(getParent() == null && contextBoundary != null && this != contextBoundary) {
                throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
            }
            MDXLevelInfo parentContextInfo = null;

            //ask immediate parent for the context gap if different than this
            if(getParent() != null && this != contextBoundary) {
                // This mirrors getContextHierarchyInfoForChild, but works with level information
                // for the given hierarchy.
                parentContextInfo = ((AbstractMDXNode) getParent()).getContextLevelInfoForChild(this, contextBoundary, hierarchy);
            }
            else {
                parentContextInfo = new MDXLevelInfo();
            }                        
            
            //the value operands are evaluated in the context of the historical set
            if(getPositionOfChild(child) == Forecast.Parameter.VALUEY.ordinal() ||
            	getPositionOfChild(child) == Forecast.Parameter.VALUEX.ordinal()) {
                MDXLevelInfo op1ExprInfo = ((AbstractMDXSet)getChild(Forecast.Parameter.HISTORICAL_SET.ordinal())).getLevelInfo(hierarchy);
                // A null hierarchy replaces every projected hierarchy with the historical set's. A
                // specific one is replaced only when the historical set projects it; otherwise the
                // parent's context stays as it is.
                if(hierarchy == null) {
                    parentContextInfo.replaceProjectedHierarchies(op1ExprInfo);
                }
                else if(op1ExprInfo.getHierarchyInfo().projectsHierarchy(hierarchy)) {
                    parentContextInfo.replaceProjectedHierarchy(op1ExprInfo, hierarchy);
                }

            }
            return parentContextInfo; 
        }
        throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);            
    }
    
    /**
     * Returns an array of XQE AST node category types that are the
     * types required of the child node at the specified index.
     * 
     * @param index zero based index of the child node
     * @return array of XQE AST node categories number that are the required
     * 		   categories of the child at the specified child index
     */
    public int[] getRequiredCategoriesForChildAtIndex(int index) {
        int[] returnValue = null;

        if (index == Forecast.Parameter.CONTEXT_TUPLE.ordinal() ) {
            returnValue = new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE};
        }
        else if (index == Forecast.Parameter.HISTORICAL_SET.ordinal()) {
            returnValue = new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_SET};
        }
        else if (index == Forecast.Parameter.VALUEY.ordinal() ) {
        	returnValue = new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION};
        }
        else if (index == Forecast.Parameter.VALUEX.ordinal() ) {
            // From VALUEX on, category 1089 is also accepted. Those children are left out of the
            // text form, so the optional arguments can be skipped.
            returnValue = new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION, OLAPNodeTypeEnum.MDX_NULL};
        }
        else if (index == Forecast.Parameter.MODEL_SPEC.ordinal() ) {
            returnValue = new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION, OLAPNodeTypeEnum.MDX_NULL};
        }
        else if (index == Forecast.Parameter.STARTS_AT.ordinal() ) {
        	returnValue = new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE, OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER, OLAPNodeTypeEnum.MDX_NULL};
        }
        else if (index == Forecast.Parameter.HISTORY_VALUES.ordinal() ) {
            returnValue = new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION, OLAPNodeTypeEnum.MDX_NULL};
        }
        else {
        	// An index past the known parameters gets an empty array, unlike
        	// CogMDXExternalFunction, which returns null.
        	returnValue = new int[0];
        }
            
        return returnValue;
    }
    
    /**
     * Writes the string representation of this item by appending it to the supplied StringBuilder.
     * Children of type 1089 are left out of the argument list.
     * 
     * @param buffer StringBuilder to which the string representation should be appended
     */
    public void writeFormattedText(StringBuilder buffer) {
       buffer.append("FORECAST");
       buffer.append("(");
        
       boolean isFirst = true;

       Iterator<IXQEQueryNode> childIterator = getChildrenIterator();

       while (childIterator.hasNext()) {

           // The separator is written before a child is read and skipped. A null child or a 1089
           // child in the middle therefore still leaves its ", ", which can give "a, , c".
           if (isFirst) {
               isFirst = false;
           }
           else {
               buffer.append(", ");
           }

           IXQEQueryNode childNode = childIterator.next();
           if(childNode == null) {
               continue;
           }
           
           int childType = childNode.getType();
           if(childType == OLAPNodeTypeEnum.MDX_NULL) {
               continue;
           }

           childNode.writeFormattedText(buffer);

       }

       buffer.append(")");
    }
    
    public void dumpFormattedXMLQuery(XQETrace tracer){
        tracer.beginElement("apply",  -1);    
        tracer.beginElement("forecast", -1);
        tracer.endElement();
        Iterator<IXQEQueryNode> children = getChildrenIterator(); 
        while(children.hasNext()){
            IXQEQueryNode node = children.next();
            // Unlike the text form, every child is traced, including 1089 children. A null child
            // here would throw.
            node.dumpFormattedXMLQuery(tracer);
        }
        tracer.endElement();
    }
    
    /**
     * determines if the calculated member definition is a future period calculated
     * member
     * @param calcDef definition node 
     * @return true if the definition represents a future period calcmember, otherwise false
     */
    public static boolean isFuturePeriodCalcMember(MDXCalculatedMemberDefinition calcDef)
    {
    	boolean result = false;
    	
    	// Assumes the definition has at least one child. A first child of type 1089 marks a
    	// future-period calculated member.
    	IXQEQueryNode calcExpression = calcDef.getChild(0);
    	
    	if(calcExpression.getType()==OLAPNodeTypeEnum.MDX_NULL)
    	{
    		result = true;
    	}
    	
    	return result;
    }
}
