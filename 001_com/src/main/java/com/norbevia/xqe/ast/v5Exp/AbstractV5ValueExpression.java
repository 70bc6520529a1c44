package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

public abstract class AbstractV5ValueExpression extends V5SimpleNode
{
   /** Unique string representing Edge in shell hierarchy name. */
   private static final String EDGE = "Edge";
   /** Unique string representing Depth in shell hierarchy name. */
   private static final String DEPTH = "Depth";

   // ---------------------------------------------------------------------
   // Methods
   // ---------------------------------------------------------------------

   /**
    * Helper static routine to retrieve the hierarchy info for the node and return 
    * the hierarchy info for the shell hierarchy under the edge.
    * 
    * @param node to determine the hierarchy info for
    * @return MDXHierInfo for the shell hierarchy
    *
    */
   public static MDXHierInfo getShellHierarchyInfo(IXQEQueryNode node)
   {
      MDXHierInfo hierInfo = new MDXHierInfo();

      // First see if this is a part of a property hierarchy 
      V5EdgeGroup v5Grp = (V5EdgeGroup) node.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
      // Without a 101050 edge-group ancestor the result stays empty, never null.
      if (v5Grp != null)
      {
         // When the group has a property hierarchy, that hierarchy is used and no shell hierarchy
         // is looked up.
         if (v5Grp.getPropertyHierarchy() != null)
         {
            // This is a property hierarchy
            hierInfo.appendProjectedHierarchy(v5Grp.getPropertyHierarchy());
         }
         else
         {
            // Create shell hierarchy name from edge position and depth
            IHierarchy shellHierarchy = getShellHierarchy(node);
            if (shellHierarchy != null)
            {
               hierInfo.appendProjectedHierarchy(shellHierarchy);
            }
         }
      }
      return hierInfo;
   }
   
   /**
    * Helper static routine to return the shell hierarchy for the node
    * under the edge.
    * 
    * @param node to determine the hierarchy for
    * @return the shell hierarchy, or null if none is found
    *
    */
   public static IHierarchy getShellHierarchy(IXQEQueryNode node)
   {
      IHierarchy shellHierarchy = null;
      
      V5EdgeGroup v5Grp = (V5EdgeGroup) node.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
      if (v5Grp != null)
      {
         // The group's property hierarchy depth takes priority. The depth of the enclosing value
         // set is used only when that is null.
         Integer iDepth = v5Grp.getPropertyHierarchyDepth();
         if (iDepth == null)
         {
            // No property hierarchy depth, take the depth from the value set
            IXQEQueryNode v5ValueSet = node.getAncestorOfType(V5NodeTypeEnum.VALUESET);
            if (v5ValueSet != null)
            {
               int depth = ((V5ValueSet) v5ValueSet).getDepth();
               iDepth = XQEIntegerPool.getInteger(depth);
            }
         }
         // Needs a depth, a 101049 edge ancestor and a 1002 query ancestor; if any is missing, the
         // result is null.
         if (iDepth != null)
         {
            // Create shell hierarchy name from edge position and depth
            IXQEQueryNode v5Edge = node.getAncestorOfType(V5NodeTypeEnum.EDGE);
            if (v5Edge != null)
            {
               // Name is "Edge" + edge name + "Depth" + depth; e.g. edge "1", depth 2 gives
               // "Edge1Depth2".
               String hierName = EDGE + (String) v5Edge.getPropertyValue("name") + DEPTH + iDepth.toString();
               MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
               if (mdxQuery != null)
               {
                  // Get the shell hierarchy for it
                  shellHierarchy = mdxQuery.getShellHierarchy(hierName, iDepth);
               }
            }
         }
      }
      return shellHierarchy;
   }

   /**
    * Returns the hierarchies referenced in this node.
    * 
    * @return the hierarchy info for this node.
    */
   @Override
   public MDXHierInfo getHierarchyInfo()
   {
      return getShellHierarchyInfo(this);
   }

   @Override
   public boolean isOfCategory(int category)
   {
      if (category == V5ExpNodeTypeEnum.V5_ABSTRACT_CALCULATION)
      {
         return true;
      }
      return super.isOfCategory(category);
   }

   @Override
   public int getType()
   {
      return V5ExpNodeTypeEnum.V5_ABSTRACT_CALCULATION;
   }

   @Override
   public IDataType getDataType()
   {
      return DoubleType.DOUBLETYPE;
   }

   /**
    * @return "".
    */
   public String getName()
   {
      // Always the empty string, whatever the node holds.
      return "";
   }

   @Override
   public boolean isLiteral()
   {
      return true;
   }
}
