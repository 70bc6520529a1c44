package com.norbevia.xqe.transformation.v5tocogmdx.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundToMetadata;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.metadata.wrapper.LevelWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.transformation.dmr.ReplaceDMRBoundIdentifierWithExpression;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.MetadataContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
* Transformation: Update bound level with query item
* Type: V5BoundModelIdentifier -> v5 identifier
* Pass: 2
* Class: UpdateBoundLevelToQueryItem
* Target node:  bound reference to level
*/
public final class UpdateBoundLevelToQueryItem extends Transformation
{
  /**
   * Constructor
   */
  public UpdateBoundLevelToQueryItem()
  {
    mName = "Update bound level with query item.";
    mPassNumbers = new int[]{2};
    mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER};
  }
  
  /**
   * This transformation replaces bound level with an expression tree
   * representation of corresponding query item.
   */
  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment)
  {
    V5BoundModelIdentifier v5BoundId = (V5BoundModelIdentifier)node;
    verifyConsistencyOfMemberComparison(v5BoundId);
    
    
    // apply runs only after passesNodeCondition found this ancestor, so the cast result is not
    // null here.
    CogMDXDetailFilter mdxDetailFilter = (CogMDXDetailFilter) node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);
    if (!mdxDetailFilter.isModelFilter())
    {
      IHierarchy hierarchy = v5BoundId.getHierarchy();
      Set<IHierarchy> hierarchies = mdxDetailFilter.getReferencedDMRHierarchies();
      // The hierarchy set is read, extended and written back, so a hierarchy already present is
      // simply kept once.
      hierarchies.add(hierarchy);
      mdxDetailFilter.setReferencedDMRHierarchies(hierarchies);
      mdxDetailFilter.setPropertyValue("usingDimensionalObjs", "true");
    }
    
    // false keeps the level as a single multi-part identifier instead of expanding its full value
    // expression.
    updateBoundLevelToQueryItem(node, environment, false);
  }

  /**
   * This method replaces bound level with an expression tree representation of
   * corresponding query item.
   * 
   * @param node
   *          IXQEQueryNode V5BoundModelIdentifier
   * @param environment
   *          PlanningEnvironment
   * @param dmrtorel
   *          - boolean: true, replace the node with the full value expression tree of the item;
   *               false, replace the node with a single multi-part identifier.
   */
  public static void updateBoundLevelToQueryItem(IXQEQueryNode node, PlanningEnvironment environment, boolean dmrtorel)
  {
    V5BoundModelIdentifier v5BoundId = (V5BoundModelIdentifier)node;
    // This call may also extract parent nodes; a null result means no role was given by the
    // context, so the business key role is used.
    String roleType = ReplaceDMRBoundIdentifierWithExpression.getRoleTypeFromContextAndExtractParents(v5BoundId);
    if (roleType == null)
    {
      roleType = RoleTypeEnum.BUSINESS_KEY.toV5Keyword();
    }
    
    // get expression and replace V5BoundModelIdentifier node with V5MultiPartIdentifier node
    String expr = ReplaceDMRBoundIdentifierWithExpression.getModelIdentifierExpression(environment, (V5BoundToMetadata)node, roleType, true);

    if (expr != null)
    {
      if(dmrtorel)
      {
        IXQEQueryNode itemExpr = RQPUtilities.createV5ValueExpression(expr, environment, node);
        
        // Every identifier in the built expression is tagged with the level metadata, not only the
        // top node.
        IXQEQueryNode[] identifiers  = itemExpr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, true);
        
        for(IXQEQueryNode v5Identifier : identifiers)
        {
          v5Identifier.setPropertyValue("dmrLevelMetadata", v5BoundId.getMetadata());
        }
        
        // After exchange the node is no longer in the tree; only v5BoundId's own fields are read
        // afterwards.
        v5BoundId.exchange(itemExpr);
      }
      else
      {
        V5MultiPartIdentifier v5Identifier = (V5MultiPartIdentifier)environment.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);
        v5Identifier.setPropertyValue("dmrLevelMetadata", v5BoundId.getMetadata());
        v5Identifier.setIdentifier(expr);
        
        v5BoundId.exchange(v5Identifier);
  
        // node still holds the level metadata after the exchange, so flagging uses the same
        // metadata that was copied onto v5Identifier.
        MetadataContext.flagMetadataObjectIfRequired(((V5BoundModelIdentifier)node).getMetadata(), v5Identifier);
      }
    }
    else
    {
      DMRUtilities.convertAllLevelToRootCaptionOrRootMUNKey(v5BoundId, environment, roleType);
    }
  }

  
  /**
   * verifyConsistencyOfMemberComparison
   * <li> - if the comparison expression is operator EQ, ( hence not a subquery and not operator IN)
   * then to be a valid query the model identifier cannot be bound to a different level than the MUN.
   * 
   * @param v5BoundModelId
   */
  public static void verifyConsistencyOfMemberComparison(V5BoundModelIdentifier v5BoundModelId)
  {
    // Null means the expression is not a level compared with members, so there is nothing to
    // check.
    List< V5BoundMemberUniqueName > v5BoundMUNlist= getMUNFromMembersOfLevelEqMUNExpr(v5BoundModelId);
    if(v5BoundMUNlist!=null)
    {
    //Check Consistency
      ILevel levelOfBoundModel = (ILevel)v5BoundModelId.getMetadata();
      for(int i=0; i<v5BoundMUNlist.size(); ++i)
      {
        V5BoundMemberUniqueName v5BoundMUN = v5BoundMUNlist.get(i);
        ILevel levelOfBoundMUN = v5BoundMUN.getLevel();
        
        // consistency check
        if ((levelOfBoundModel != null) && (levelOfBoundMUN != null) && (!levelOfBoundModel.getV5UniqueName().equals(levelOfBoundMUN.getV5UniqueName())))
        {
          String name = "EQ";
          // With no comparison ancestor the expression came from the IN branch of the shape check,
          // so the message names IN.
          if(v5BoundModelId.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP) == null)
            name = "IN";
          throw new XQERuntimeException(XQEMessageKeys.PLN_IncompatibleHierarchiesDetailFilter, levelOfBoundModel.getV5UniqueName(), levelOfBoundMUN.getV5UniqueName(), name);
        }
      }
    }
  }
  
  
  
  /**
   * Returns the bound MUNs compared against the level, or null when any part of the shape differs:
   * [Level] EQ MUN, or [Level] IN { {MUN1},{MUN2} }. One non-MUN operand makes the whole result
   * null.
   */
  private static List< V5BoundMemberUniqueName > getMUNFromMembersOfLevelEqMUNExpr(V5BoundModelIdentifier v5BoundModelId)
  {
    //Check if its of form [Level] EQ MUN ||  [Level] IN { {MUN1},{MUN2},{MUN3} }
    IXQEQueryNode parentNode = v5BoundModelId.getParent();
    // Each optional wrapper of this type is skipped so the checks see the real parent.
    if(parentNode.getType() == V5NodeTypeEnum.DATAITEM)
    {
      parentNode = parentNode.getParent();
    }
    if(parentNode.getType() != V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN)
    {
      return null;
    }
    parentNode = parentNode.getParent();
    if(parentNode.getType() == V5NodeTypeEnum.DATAITEM)
    {
      parentNode = parentNode.getParent();
    }
    if(parentNode.getType() == V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP)
    {
      V5ComparisonExpression comparisonNode = (V5ComparisonExpression)parentNode;
      int comparisonSubType = comparisonNode.getSubType();
      // Only sub-type 2 is checked here; other comparison operators return null.
      if(comparisonSubType != V5ComparisonExpression.SUBTYPE_EQUAL)
        return null;    //Cannot apply transformation
    }
    else if(parentNode.getType() != V5ExpNodeTypeEnum.V5_EXP_IN_EXP)
    {
      return null;
    }
    List<V5BoundMemberUniqueName> result = new ArrayList<V5BoundMemberUniqueName>();
    
    // Child 0 is the level operand, so the MUNs start at child 1; for a set node in child 1, its
    // children are scanned from 0.
    int iStart=1;     //Start from 1 which corresponds to MUN.
    
    if(parentNode.getChild(1).getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN)
    {
      parentNode = parentNode.getChild(1);
      iStart--;
    }
    
    for(int i=iStart; i<parentNode.getNumberChildren(); ++i)
    {
      IXQEQueryNode secondChild = parentNode.getChild(i);
      IXQEQueryNode v5BoundMUN = null;
      if(secondChild.getType() == V5NodeTypeEnum.DATAITEM)
      {
        v5BoundMUN = secondChild.getChild(0);
      }
      else
      {
        v5BoundMUN = secondChild;
      }
      
      if ((v5BoundMUN != null) && (v5BoundMUN.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME))
      {
        result.add((V5BoundMemberUniqueName)v5BoundMUN);
      }
      else
      {
        return null;
      }
    }
    return result;
  }
  
  
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
    XQETrace trace = environment.getTrace();
    CogMDXDetailFilter mdxDetailFilter = (CogMDXDetailFilter) node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);
    if (mdxDetailFilter == null)
    {
      traceNodeCondition(false, "The bound identifier is not within a detail filter.", trace);
      return false;
    }
    
    // Conversion is needed only when the detail filter is pushed to the relational provider.
    if (mdxDetailFilter.pushDetailFilterToRelationalProvider())
    {
      // A one-element array lets checkNodeCondition return its reason text beside the boolean
      // result.
      String[] reason = new String[]{""};
      if (checkNodeCondition(node, reason))
      {
        traceNodeCondition(true, reason[0], trace);
        return true;
      }
    }
    
    traceNodeCondition(false, "The bound identifier does not need any conversion.", trace);
    return false;
  }
  
  /**
   * Checks whether the bound identifier refers to a level or to a query item of a level.
   * @param node the bound model identifier
   * @param reason receives the reason in its first element when the check passes
   * @return true if the node has to be converted
   */
  public static boolean checkNodeCondition(IXQEQueryNode node, String[] reason)
  {
    IMetadata metaData = ((V5BoundModelIdentifier)node).getMetadata();
    
    // A bound identifier without metadata is never converted.
    if (metaData == null)
    {
      return false;
    }
    
    if (metaData instanceof LevelWrapper)
    {
      reason[0] = "The bound identifier is for a level to be converted.";
      return true;
    }
    else if ((metaData.getObjectType() == MetadataType.QUERY_ITEM)
        && (((IQueryItem)metaData).getLevel() != null))
    {
      reason[0] = "The bound identifier is a query item of a level and needs to be converted.";
      return true;
    }
    return false;
  }
}
