package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;

import java.util.List;

/**
 * V5 allows for adding a single member to a set. In this case we use
 * a position property to dictate where the member is added to the set. 
 * For example, where the list of children are: <br>
 * <ul>
 * <li>the number of children is 2, the firstChild is the member to be added,
 * the second is the expression function which is to be added relative to.</li> 
 * <li>the position indicates whether to add the member before or after
 * the set.</li>
 * </ul> 
 *
 */
public class V5AddMemberToSetFunction extends AbstractV5Set
{

   // ---------------------------------------------------------------------
   // Class properties
   // ---------------------------------------------------------------------

   public static final String NODE_TYPE_NAME = "V5AddMemberToSetFunction";

   /** "position" property is node-specific. */
   public static final String PROP_STRING_POSITION = "position";

   /** value of position property is "before". */
   public static final String PROP_STRING_BEFORE = "before";

   /** value of position property is "after". */
   public static final String PROP_STRING_AFTER = "after";

   /** child 0 contains the member to add. */
   public static final int CALC_MEMBER_POS = 0;

   /** child 1 contains the set function to add to. */
   public static final int SET_POS = 1;

   /** Customer Model parent position. */
   public static final int PARENT_POS = 2;

   /** Customer Model sibling position. */
   public static final int SIBLING_POS = 3;

   // ---------------------------------------------------------------------
   // Constructors
   // ---------------------------------------------------------------------

   /***************************************************************************
    * Creates a new V5AddMemberToSetFunction object.
    **************************************************************************/
   public V5AddMemberToSetFunction()
   {
      // Position defaults to "after" until setPosition is called.
      setPropertyValue(PROP_STRING_POSITION, PROP_STRING_AFTER);
   }

   /***************************************************************************
    * Sets value of position property.
    * @param position before or after value
    **************************************************************************/
   public void setPosition(String position)
   {
      // The value is stored as given, with no check against "before" or "after".
      setPropertyValue(PROP_STRING_POSITION, position);
   }

   /***************************************************************************
    * Returns value of the position property
    * @return String position
    **************************************************************************/
   public String getPosition()
   {
      return (String) getPropertyValue(PROP_STRING_POSITION);
   }

   // ---------------------------------------------------------------------
   // Methods
   // ---------------------------------------------------------------------
   @Override
   public boolean isOfCategory(int category)
   {
      if (category == V5ExpNodeTypeEnum.V5_EXP_ADDMEMBERTOSET_FCN)
      {
         return true;
      }

      return super.isOfCategory(category);
   }

   @Override
   public int getType()
   {
      return V5ExpNodeTypeEnum.V5_EXP_ADDMEMBERTOSET_FCN;
   }

   @Override
   public String getNodeTypeName()
   {
      return NODE_TYPE_NAME;
   }

   /****************************************************************************
    * Get the hierarchy info for this node.  In this node, the hierarchy
    * information from the expression to add to (set) is used.
    ***************************************************************************/
   @Override
   public MDXHierInfo getHierarchyInfo()
   {
      // Hierarchy info is taken from the set child at SET_POS, not from the added member.
      return getSecondChildHierarchyInfo();
   }

   /**
    * @param position child
    * @return true if the child at the position given is projected or false
    * otherwise.
    */
   @Override
   public boolean isChildAtIndexProjected(int position)
   {
      boolean isProjected = false;

      // Only children 0 and 1 are projected; the parent and sibling children at 2 and 3 are not.
      if (position == CALC_MEMBER_POS || position == SET_POS)
      {
         isProjected = true;
      }
      return isProjected;
   }

   /*****************************************************************************
    * Gets the shell level info for projected levels
    * 
    * @param forHierarchy requesting the level information for CM property filters
    *           that apply only the hierarchy listed here
    * @return level information for this type of node at execution time.
    ****************************************************************************/
   @Override
   public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs)
   {
      // Index 1 matches SET_POS, so the level info also follows the set being added to.
      return getChildByIndexHierarchyLevelInfo(1, forHierarchy, fncs);
   }

}
