package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;

import java.util.ArrayList;

/**
 * Convert a V5RoleValueFunction node into a MDXProperties node under a V5Edge node.
 */
public final class AddV5PropertyExpressionToV5Edge extends Transformation
{
   //  The name for the property that indicates the V5RoleValueFunction node
   //  has already converted into a MDXProperties node under a V5Edge node
   static final String PROPERTY_CONVERTED = "propertyExpConverted";

   /**
    * Create an instance of this transformation.
    */
   public AddV5PropertyExpressionToV5Edge()
   {
      mName = "Convert a V5RoleValueFunction node into a MDXProperties node.";
      mPassNumbers = new int[] {12};
      // Runs in pass 12 on nodes of type 201098, the roleValue function nodes.
      mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN};

   }

   /**
    * Apply this transformation to the given node in the query node tree.
    *
    * The roleValue function could be under either a V5ValueSet or a groupBody node.
    * If it is a V5ValueSet node, its refDataItem is used; if it is a groupBody node,
    * the refDataItem of every V5DataItemRef node under it is used.
    * 
    * For each referenced data item, the property with the given role on the projected level
    * of its hierarchy is looked up in the model and added to the dimension property list of
    * the enclosing V5Edge.
    *      
    * {@inheritDoc}
    */
   @Override
   public void apply(IXQEQueryNode node, PlanningEnvironment environment)
   {
      String itemName = null;
      String roleName = getRoleName(node); //get role name from roleValue node.
      // This assumes the node has a parent. The grandparent's type decides where the referenced
      // data items are read from.
      IXQEQueryNode grandParent = node.getParent().getParent();// the grandParent could be v5ValueSet node or groupBody node

      // The casts assume the node sits under both a 101055 result definition and a 101049 edge.
      V5QueryResultDefinition qrd = (V5QueryResultDefinition)node.getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
      V5Query v5Query = qrd.getV5Query();
      V5Selection v5Selection = v5Query.getV5Selection();
      
      V5Edge edge = (V5Edge) node.getAncestorOfType(V5NodeTypeEnum.EDGE);
      
      IQueryItem queryItemProperty = null;
      if (grandParent != null)
      {
         if (grandParent.getType() == V5NodeTypeEnum.VALUESET)
         {
            itemName = ((V5ValueSet)grandParent).getRefDataItemProperty();
            V5DataItem item = v5Selection.getDataItemByRefName(itemName);
            IProperty propertyForRole = getRoleFromModel(item, roleName, environment);
            if (propertyForRole != null)
            {
               queryItemProperty = (IQueryItem)propertyForRole;
               // Only roles that resolve to a model property are added. When there is no match the
               // edge is left unchanged.
               edge.addDimensionPropertyList(queryItemProperty);
            }
         }
         else if (grandParent.getType() == V5NodeTypeEnum.GROUPBODY)
         {
            IXQEQueryNode[] dataItemRefs = grandParent.getChildrenOfTypeOrdered(V5NodeTypeEnum.DATAITEMREF);
            for (int i = 0; i < dataItemRefs.length; i++)
            {
               itemName = (String)dataItemRefs[i].getPropertyValue("refDataItem");
               V5DataItem item = v5Selection.getDataItemByRefName(itemName);

               IProperty propertyForRole = getRoleFromModel(item, roleName, environment);
               if (propertyForRole != null)
               {
                  queryItemProperty = (IQueryItem)propertyForRole;
                  edge.addDimensionPropertyList(queryItemProperty);
               }
            }
         }
      }

      //  Set the property to indicate the transformation took place, so that it
      //  is not executed again. 
      node.setPropertyValue(PROPERTY_CONVERTED, Boolean.TRUE);
   }

   public IProperty getRoleFromModel(V5DataItem item, String roleName, PlanningEnvironment environment)
   {
      if (item == null)
         return null;

      MDXLevelInfo contextLevel = new MDXLevelInfo();
      // Only hierarchy 0 is used. The context level is built from that hierarchy's default member.
      IHierarchy hierarchy = item.getHierarchyInfo().getProjectedHierarchy(0);
      if (hierarchy == null || hierarchy.getDefaultMember() == null)
         return null;

      contextLevel.addProjectedHierarchy(hierarchy.getDefaultMember().getLevel());
      ArrayList<V5SimpleNode> fncs = new ArrayList<V5SimpleNode>();
      MDXLevelInfo levelInfo = item.getHierarchyLevelInfo(contextLevel, fncs);

      IProperty propertyForRole;
      // Null is returned when no projected level exists, so nothing is added for this item.
      ILevel level = levelInfo.getProjectedLevel(hierarchy, 0);
      if (level == null)
         return null;

      propertyForRole = MetadataUtil.getPropertyByRole(level, roleName);
      return propertyForRole;
   }

   public String getRoleName(IXQEQueryNode node)
   {
      String roleName = null;
      IXQEQueryNode first = node.getChild(0);
      // The cast assumes child 0 is a V5LiteralValue. A literal that is not text gives a null role
      // name.
      Value value = ((V5LiteralValue)first).getValue();
      if (value.getDataType().isTextType())
      {
         roleName = value.toString();
      }
      return roleName;
   }

   /**
    * Role names are compared here without regard to case.
    */
   private static final String[] PROPERTIES = {"_businessKey"};

   public boolean isRolePreDefined(String roleName)
   {
      if (roleName == null)
         return false;
      boolean isPreDefined = false;
      for (int i = 0; i < PROPERTIES.length; i++)
      {
         if (roleName.equalsIgnoreCase(PROPERTIES[i]))
         {
            isPreDefined = true;
            break;
         }
      }
      return isPreDefined;
   }

   /**
    * Check if is projected node, only transformation to process non-projected node. 
    * @returns true if the node needs to be passes, false other wise
    */
   @Override
   public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
   {

      if (!super.passesQueryCondition(node, environment))
         return false;

      XQETrace trace = environment.getTrace();
      
      // Only nodes that are not directly projected go on to the node condition.
      boolean status = !V5ToCogMDXUtilities.isDirectProjectedNode(node);
      if (status)
      {
         traceQueryCondition(status, "The node is not projected.", trace);
      }
      else
      {
         status = false;
         traceQueryCondition(status, "The node is projected.", trace);

      }
      return status;
   }

   
  /**
   * The conditions are:
   *  1) It hasn't been converted yet.
   *  2) If the parent is a v5ValueSet node then the inputValue should be v5DataItemRef
   *  3) If the parent is a groupBody node then all the V5DataItemRef node under this v5GroupBody node will be used
   *     each V5DataItemRef node has a refDataItem property
   *  4) If it is a roleValue function under V5PropertyExpression it could have the Literal role value
   */
   @Override
   public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
   {
      XQETrace trace = environment.getTrace();
      boolean status = false;
      //  Check whether the conversion was already completed
      if (node.getPropertyValue(PROPERTY_CONVERTED) != null)
      {
         traceNodeCondition(false, "Convertion already applied.", trace);
         return false;
      }

      IXQEQueryNode grandParent = node.getParent().getParent();
      //  Covert the roleValue function from either a valueSet node or a groupBody node
      if (grandParent == null || (grandParent.getType() != V5NodeTypeEnum.VALUESET && grandParent.getType() != V5NodeTypeEnum.GROUPBODY))
      {
         status = false;
         traceNodeCondition(status, "This is not a roleValue function used under valueset or groupBody.", trace);
      }
      
      //  Check to see if the roleValue function has only one child ( which is role for propertyExpression)
      if (node.getNumberChildren() == 1)
      {
         IXQEQueryNode first = node.getChild(0);
         // Only a 201026 child makes the node eligible, and then only when its role name is in
         // PROPERTIES. A node without exactly one child falls through with status false.
         if (first.getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE)
         {
            String roleName = getRoleName(node); //a String literal role name
            if (isRolePreDefined(roleName))
            {
               status = true;
               traceNodeCondition(status, "This is a roleValue function from propertyExpression.", trace);
            }
            else
            {
               status = false;
               traceNodeCondition(status, "The roleValue function is pre-defined.", trace);
            }
         }
         else
         {
            status = false;
            traceNodeCondition(status, "The roleValue function is not from propertyExpression.", trace);
         }
      }
   
      return status;
   }

}
