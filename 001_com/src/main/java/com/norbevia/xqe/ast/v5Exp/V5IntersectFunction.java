package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;

import java.util.List;

/**
 * This node represent the intersect function.
 */
public class V5IntersectFunction
   extends AbstractV5Set
{
   public static final String NODE_TYPE_NAME = "V5IntersectFunction";
   public static final String PROP_BOOLEAN_ALL = "all"; //$NON-NLS-1$
   /**
    * Set the value of the ALL property.
    * 
    * @param all
    *           The value of the property.
    *  */
   public void setAll(boolean all)
   {
      // The flag is stored as a node property, so it travels with the other properties.
      setPropertyValue(PROP_BOOLEAN_ALL, all);
   }
   
   /**
    * @return the value of the ALL property. Default is false
    * @see #setAll(boolean)
    */
   public boolean getAll()
   {
      Boolean bool = (Boolean)getPropertyValue(PROP_BOOLEAN_ALL);
      // A missing property reads as false.
      if(bool != null) return bool;
      
      return false;
   }

   @Override
   public boolean isOfCategory(int type)
   {
      if (type == V5ExpNodeTypeEnum.V5_EXP_INTERSECT_FCN)
         return true;
      else
         return super.isOfCategory(type);
   }

   @Override
   public int getType()
   {
      return V5ExpNodeTypeEnum.V5_EXP_INTERSECT_FCN;
   }

   @Override
   public String getNodeTypeName()
   {
      return NODE_TYPE_NAME;
   }

    @Override
    public MDXHierInfo getHierarchyInfo()
    {
       // only the first operand's hierarchy info is used
       return getFirstChildHierarchyInfo();
    }
    
    @Override
    public boolean isChildAtIndexProjected ( int position )
    {
        // only the first operand is projected
        boolean isProjected= false;
        if ( position == 0)
            isProjected= true;
        return isProjected;
    }
    @Override
    public MDXLevelInfo getHierarchyLevelInfo( MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs )
    {
    	// When the caller asks about a specific hierarchy this set does not project, the result is
    	// empty level info.
    	if ( forHierarchy != null && 
    			forHierarchy.getHierarchyInfo().getNumProjectedHierarchies() > 0 )
    	{
    		if ( (!getHierarchyInfo().projectsHierarchy(forHierarchy.getHierarchyInfo().getProjectedHierarchy( 0 ) )) )
    			return new MDXLevelInfo();
    	}
    	// The levels are those common to both operands; a third operand, if present, is ignored.
    	MDXLevelInfo op1Info = getChildByIndexHierarchyLevelInfo(0, forHierarchy, fncs);
    	MDXLevelInfo op2Info = getChildByIndexHierarchyLevelInfo(1, forHierarchy, fncs);
    	// op1Info is changed in place and returned.
    	op1Info.intersectProjectedLevels(op2Info);
    	return( op1Info);
    }
}
