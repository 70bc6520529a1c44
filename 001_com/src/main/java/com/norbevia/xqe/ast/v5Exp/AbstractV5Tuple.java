package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.IDataType;

import java.util.List;

public abstract class AbstractV5Tuple extends V5SimpleNode
{
   /****************************************************************************
    * @return the hierarchy information for this node.
    ***************************************************************************/
   @Override
   public MDXHierInfo getHierarchyInfo()
   {
      // Starts empty, so a tuple with one child is never left without a result.
      MDXHierInfo hierInfo = new MDXHierInfo();
      if (getNumberChildren() == 1)
      {
         IXQEQueryNode childNode = getChild(0);

         // Tuple could contain one measure and each np() directly under that
         while (childNode.getType() == V5NodeTypeEnum.DATAITEM)
         {
            childNode = childNode.getChild(0);
         }

         hierInfo = ((V5SimpleNode) childNode).getHierarchyInfo();
      }
      else
      {
         // With zero or several children, the hierarchy comes from the shell hierarchy of the
         // enclosing edge instead.
         hierInfo = AbstractV5ValueExpression.getShellHierarchyInfo(this);
      }

      return hierInfo;
   }

   @Override
   public boolean isOfCategory(int category)
   {
      if (category == V5ExpNodeTypeEnum.V5_ABSTRACT_TUPLE)
      {
         return true;
      }

      return super.isOfCategory(category);
   }

   @Override
   public int getType()
   {
      return V5ExpNodeTypeEnum.V5_ABSTRACT_TUPLE;
   }

   @Override
   public IDataType getDataType()
   {
      // Defaults to double. Counts, several children, and non-measures all keep this default.
      IDataType dataType = DoubleType.DOUBLETYPE;

      // Note: On value aggregate queries, the Tuple will have one child, either a V5
      // model identifier or function.
      if (getNumberChildren() == 1)
      {
         IXQEQueryNode childNode = getChild(0);

         // Tuple could contain one measure and each np() directly under that
         childNode = skipUnrelatedNodes(childNode);

         // A measure that is not counted keeps its own data type.
         if (childNode.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
         {
            V5BoundModelIdentifier identifier = (V5BoundModelIdentifier) childNode;
            if (identifier.isMeasure())
            {
               String regAgg = identifier.getRegularAggregate();
               // A count or countDistinct gives a number whatever the measure's own type, so only
               // other defined aggregates keep the measure's type. A null aggregate also falls
               // back to double.
               if (regAgg != null && !regAgg.equals(V5AggregateEnum.COUNT_NAME)
                     && !regAgg.equals(V5AggregateEnum.COUNT_DISTINCT_NAME))
               {
                  dataType = identifier.getDataType();
               }
            }
         }
      }

      return dataType;
   }

   /*****************************************************************************
    * Returns if is this node is olap kind of construct.
    * 
    * @return true, if is this node is olap kind of construct.
    ****************************************************************************/
   @Override
   public boolean isOLAPConstruct()
   {
      return true;
   }

   /*****************************************************************************
    * Gets the shell level info for projected levels
    * 
    * @param forHierarchy requesting the level information for CM property filters
    *           that apply only the hierarchy listed here
    * @return level information for this type of node execution time.
    ****************************************************************************/
   @Override
   public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs)
   {
      MDXLevelInfo levelInfo = new MDXLevelInfo();
      // Level info is passed along only for a single child; otherwise an empty MDXLevelInfo is
      // returned.
      if (getNumberChildren() == 1)
      {
         // check the first child and pass along the level info.
         levelInfo = getChildByIndexHierarchyLevelInfo(0, forHierarchy, fncs);
      }
      return levelInfo;
   }

   @Override
   public boolean isOLAPFunctionNotRelational()
   {
      return true;
   }
   
   @Override
   public boolean isLiteral()
   {
      return true;
   }
}
