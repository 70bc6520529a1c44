package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.IDataType;

/**
 * Abstract class for V5 Simple nodes which are Boolean expression of the form
 * A &lt;condition&gt; B.
 * 
 */
public abstract class AbstractV5BooleanExpression extends V5SimpleNode
{
   /** "literal" property is node-specific. */
   public static final String PROP_TOKEN_LITERAL = "literal";

   /**
    * Category 201126 is matched here and anything else is passed to the superclass, so this node
    * is in its own category as well as every category its parent reports.
    */
   @Override
   public boolean isOfCategory(int category)
   {
      if (category == V5ExpNodeTypeEnum.V5_ABSTRACT_BINARY_OPERATOR)
      {
         return true;
      }

      return super.isOfCategory(category);
   }

   /**
    * Tells whether this expression is a literal match.
    * 
    * @return <code>true</code> if literal match,
    *         <code>false</code> otherwise.
    */
   public boolean isLiteralMatch()
   {
      // Only an actual Boolean.TRUE counts; a missing (null) property or any other value reads as
      // false.
      return Boolean.TRUE.equals(getPropertyValue(PROP_TOKEN_LITERAL));
   }

   @Override
   public IDataType getDataType()
   {
      return DoubleType.DOUBLETYPE;
   }

   /**
    * Parameter children are looked up through the sibling chain that starts at the first child,
    * not by a direct child index.
    */
   @Override
   IXQEQueryNode getV5ParameterChildAtIndex(int index)
   {
      return super.getFirstSiblingAtIndex(index);
   }
}
