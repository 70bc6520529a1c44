package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.metadata.IMetadata;

/**
 * Base for member nodes. Type and category are both 201121, and the data type is always
 * MemberType.
 */
public abstract class AbstractV5Member extends V5SimpleNode
{
   // ---------------------------------------------------------------------
   // Methods
   // ---------------------------------------------------------------------
   @Override
   public boolean isOfCategory(int category)
   {
      if (category == V5ExpNodeTypeEnum.V5_ABSTRACT_MEMBER)
      {
         return true;
      }

      return super.isOfCategory(category);
   }

   @Override
   public int getType()
   {
      return V5ExpNodeTypeEnum.V5_ABSTRACT_MEMBER;
   }

   /***************************************************************************
    * Returns the metadata object, this is the first projected hierarchy in a
    * member.
    * 
    * @return metadata object
    **************************************************************************/
   @Override
   public IMetadata getMetadata()
   {
      // Metadata is given only when exactly one hierarchy is projected. A missing hierarchy info,
      // none, or several all give null.
      MDXHierInfo hierInfo = getHierarchyInfo();
      return (hierInfo != null && hierInfo.getNumProjectedHierarchies() == 1) ? hierInfo.getProjectedHierarchy(0)
            : null;
   }

   /***************************************************************************
    * Returns if is this node is olap kind of construct.
    * 
    * @return true, if is this node is olap kind of construct.
    **************************************************************************/
   @Override
   public boolean isOLAPConstruct()
   {
      return true;
   }

   @Override
   public IDataType getDataType()
   {
      return MemberType.MEMBERTYPE;
   }

   @Override
   public boolean isOLAPFunctionNotRelational()
   {
      return true;
   }

   /**
    * If this member is under a filter and is, or lies under, the first child
    * (left side) of that filter, then this member is a literal.
    * 
    * @return true if a literal, false otherwise.
    */
   @Override
   public boolean isLiteral()
   {
      // Looks for the nearest 201013 ancestor and treats its child 0 as the left side. A member
      // with no such ancestor is never a literal.
      IXQEQueryNode ancestor = getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);
      if (ancestor != null)
      {
         IXQEQueryNode lhs = ancestor.getChild(0);
         // True when this node is the left child itself or lies below it. A member on the right
         // side gives false.
         if (this == lhs || isAncestor(lhs))
         {
            return true;
         }
      }

      return false;
   }
}
