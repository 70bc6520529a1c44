package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.metadata.IMetadata;

/**
 * Abstract class for V5 Simple nodes which are set definitions.
 * 
 */
public abstract class AbstractV5Set extends V5SimpleNode
{

   /** String to flag as context independent. */
   protected static final String PROPERTY_FLAGGED_CONTEXT_INDEPENDENT = "flaggedContextIndependent";

   // ---------------------------------------------------------------------
   // Methods
   // ---------------------------------------------------------------------

   @Override
   public boolean isOfCategory(int category)
   {
      if (category == V5ExpNodeTypeEnum.V5_ABSTRACT_SET)
      {
         return true;
      }

      return super.isOfCategory(category);
   }

   @Override
   public int getType()
   {
      return V5ExpNodeTypeEnum.V5_ABSTRACT_SET;
   }

   /**
    * @param position child
    * @return true if the child at the position given is projected or false
    * otherwise.
    */
   public abstract boolean isChildAtIndexProjected(int position);

   /**
    * @param node the node to check to see if it is projected in this function
    * @return true if the node passed in is projected by this expression
    * function, false otherwise.
    */
   public boolean isProjected(V5SimpleNode node)
   {
      // Several children may be the same node; the result is true if any one of those positions is
      // projected.
      boolean isProjected = false;

      for (int i = 0; i < getNumberChildren(); i++)
      {
         // Only children in category 201120 are checked. Any other child is skipped before the
         // cast, which keeps the cast from failing.
         if (getChild(i).isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
         {
            V5SimpleNode child = (V5SimpleNode) getChild(i);
            if (child == node)
            {
               if (isChildAtIndexProjected(i))
               {
                  isProjected = true;
               }
            }
         }
      }
      return isProjected;
   }

   /***************************************************************************
    * Returns the metadata object, this is the first projected hierarchy in a
    * set.
    * 
    * @return metadata object
    **************************************************************************/
   @Override
   public IMetadata getMetadata()
   {
      // Unlike the member version, this has no null check. getHierarchyInfo must return non-null
      // here, or a NullPointerException is thrown.
      MDXHierInfo hierInfo = getHierarchyInfo();
      return (hierInfo.getNumProjectedHierarchies() == 1) ? hierInfo.getProjectedHierarchy(0) : null;
   }

   /**
    * Returns the data type of this node.
    */
   @Override
   public IDataType getDataType()
   {
      return MemberType.MEMBERTYPE;
   }

   @Override
   public boolean isOLAPConstruct()
   {
      return true;
   }

   @Override
   public boolean isOLAPFunctionNotRelational()
   {
      return true;
   }

   /**
    * Flags this set as a context independent set.
    */
   public void flagContextIndependent()
   {
      this.setPropertyValue(PROPERTY_FLAGGED_CONTEXT_INDEPENDENT, Boolean.TRUE);
   }

   /**
    * Tells whether this set is flagged as context independent.
    * 
    * @return <code>true</code> if is flagged as context independent,
    *         <code>false</code> otherwise.
    */
   public boolean isFlaggedContextIndependent()
   {
      // Compared by reference to Boolean.TRUE, so an unset property reads as false.
      return getBooleanPropertyValue(PROPERTY_FLAGGED_CONTEXT_INDEPENDENT) == Boolean.TRUE;
   }
}
