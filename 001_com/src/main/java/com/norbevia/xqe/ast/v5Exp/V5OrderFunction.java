/*
 * Represents an order function node over a set. The first child is the only projected child, and
 * the sort direction is an integer option stored as a node property. Hierarchy info, level info
 * and, where available, metadata come from the first child. When the first child yields level
 * info, the node also adds itself to the fncs list passed in by the caller. getSortOrderString
 * maps the stored option to ASC, DESC, BASC or BDESC.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.List;

public class V5OrderFunction extends AbstractV5Set
{
	
	public final static String NODE_TYPE_NAME = "V5OrderFunction";

	/** The property name for the order. */
	public final static String PROP_INTEGER_ORDER = "order";

	/** Sort according to order unspecified criteria. */
	public final static int ORDER_UNSPECIFIED = 0;

	/** Sort in ascending order */
	public final static int ORDER_ASC = 1;

	/** Sort in descending order. */
	public final static int ORDER_DESC = 2;

	/** Sort order BASC. */
	public final static int ORDER_BASC = 3;

	/** Sort order BDESC. */
	public final static int ORDER_BDESC = 4;
	
	public void setOption(int option)
	{
		// The int is boxed through XQEIntegerPool before being stored, and getOption unboxes it
		// again.
		setPropertyValue(PROP_INTEGER_ORDER, XQEIntegerPool.getInteger(option));
	}
	
	public int getOption()
	{
		Integer integer = (Integer) getPropertyValue(PROP_INTEGER_ORDER);
		if (integer != null)
		{
			return integer.intValue();
		}

		// With no stored option the result is ORDER_UNSPECIFIED (0), which getSortOrderString
		// renders as ASC.
		return ORDER_UNSPECIFIED;
	}
	
	@Override
	public boolean isOfCategory(int category) 
	{
		if(category == V5ExpNodeTypeEnum.V5_EXP_ORDER_FCN)
			return true;
		else
			return super.isOfCategory(category);
	}

	@Override
	public int getType()
	{
		return V5ExpNodeTypeEnum.V5_EXP_ORDER_FCN;
	}

	@Override
	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}
	
	@Override
	public MDXHierInfo getHierarchyInfo()
	{
		return getFirstChildHierarchyInfo();
	}
	
	@Override
	public boolean isChildAtIndexProjected(int childNodeIdx)
	{
		boolean isProjected = false;
		// Only index 0 is projected; every later child is not.
		if(childNodeIdx == 0)
			isProjected = true;

		return isProjected;
	}

	 

    @Override
    public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List <V5SimpleNode> fncs)
    {
        MDXLevelInfo levelInfo= getChildByIndexHierarchyLevelInfo(0,forHierarchy, fncs);
        // The node is recorded in fncs only when its first child yields level info; an empty
        // result adds nothing to the list.
        if (!levelInfo.isEmpty()) {
            fncs.add(this);
        }
        return levelInfo;
    }

    @Override
    public IMetadata getMetadata()
    {
        IXQEQueryNode[] children = getChildren();
        // The first child's metadata is used when that child is a simple node and its metadata is
        // non-null. Otherwise the inherited lookup runs, which also covers a node with no
        // children.
        if (children.length > 0 && children[0].isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
        {
            IMetadata metadata = ((V5SimpleNode)children[0]).getMetadata();
            if (null != metadata)
            {
                return metadata;
            }
        }
        return super.getMetadata();
    }  
    
    public String getSortOrderString()
    {
        String sortOrderStr=null;
        int operatorType=this.getOption();
        // For example, option 4 gives BDESC, and option 0 or 1 gives ASC. Any other value, such as
        // 5, throws an XQERuntimeException with the plan-failed key.
        switch (operatorType) {
            case V5OrderFunction.ORDER_BASC :
                    sortOrderStr="BASC";
             break;
             
            case V5OrderFunction.ORDER_BDESC :
                       sortOrderStr="BDESC";
             break;

            case V5OrderFunction.ORDER_DESC :
                  sortOrderStr="DESC";
             break;
             
            case V5OrderFunction.ORDER_ASC :
            case V5OrderFunction.ORDER_UNSPECIFIED :
                 sortOrderStr="ASC";
             break;

            default:
                throw new XQERuntimeException(
                                XQEMessageKeys.PLN_PlanFailed);
        }

        return sortOrderStr;
    }

}
