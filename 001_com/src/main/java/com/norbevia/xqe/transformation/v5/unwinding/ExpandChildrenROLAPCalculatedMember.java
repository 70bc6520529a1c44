/*
 * Replaces a children function applied to a ROLAP calculated member with an explicit set of that
 * member's children, or with an empty set over its hierarchy. passesNodeCondition admits a bound
 * member unique name only outside metadata queries, only when its nearest simple-node ancestor is
 * a children function, and only when its external name matches a calculated member of its
 * hierarchy. apply then reserves the ROLAP cube, looks up the calculated member's children, drops
 * the member from the request's member map and swaps the whole children call for the built set.
 */
package com.norbevia.xqe.transformation.v5.unwinding;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5EmptySetFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5SetFunction;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeReservation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.LocaleConverter;

import java.util.List;
import java.util.Map;

public class ExpandChildrenROLAPCalculatedMember extends Transformation
{
  
  /**
   * Runs in pass 4 and is offered each bound member unique name node.
   */
  public ExpandChildrenROLAPCalculatedMember()
  {
    mName = "SubstituteROLAPCalculatedMemberWithModelExp";
    mPassNumbers = new int[] {4};
    mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME};
  }

  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment)
  {
    V5BoundMemberUniqueName mun = (V5BoundMemberUniqueName)node;
    ILevel level = mun.getLevel();
    IHierarchy h = level.getHierarchy();
    
    String externalName = (String)mun.getPropertyValue("externalMun");
    List<IMember> children = null;
    
    // look up the children of the calculated member in the ROLAP cube
    String cubeName = ROLAPContext.getCMDataSourceName(environment);
    // With no calculated-member data source name in the environment, the cube is found by the name
    // of the cube that owns the member's dimension.
    if (cubeName == null)
    {
      cubeName = h.getDimension().getCube().getName();
    }
    ROLAPCube rolapCube = ROLAPCubeManager.getInstance().getCube(cubeName);
    RequestEnvironment reqEnv = environment.getRequestEnvironment();
    if (rolapCube != null)
    {
      // The cube is read only while reserved, and the finally block releases the reservation even
      // if a lookup throws. If no cube or no reservation is obtained, children stays null and
      // apply still builds an empty set.
      ROLAPCubeReservation reservation = rolapCube.reserve();
      if (reservation != null)
      {
        try
        {
          String hierName = h.getName();
          IROLAPHierarchy rolapHier = (IROLAPHierarchy) rolapCube.getHierarchy(hierName);
    
          // The hierarchy is first looked up by its name as given. When that fails and the
          // request's expression locale differs from the cube's default locale, the hierarchies
          // are scanned by their names in that locale instead.
          if (rolapHier == null)
          {
            String expressionLocale = LocaleConverter.localeToStr(reqEnv.getExpressionLocale());
            if (!expressionLocale.equals(rolapCube.getDefaultLocale())) 
            {
              for (IHierarchy hier : rolapCube.getHierarchies()) 
              {
                rolapHier = (IROLAPHierarchy)hier;
                String name = rolapHier.getName(expressionLocale);
                if (name.equals(hierName)) 
                {
                  break;
                }
              }
            }
          }
          
          ROLAPCalculatedMember rolapCalcMember = null;            
          if (rolapHier != null)
          {
            for (ROLAPCalculatedMember hierCalcMember : rolapHier.getROLAPCalculatedMembers(cubeName))
            {
              if (hierCalcMember.getUniqueName().equals(externalName))
              {
                rolapCalcMember = hierCalcMember;
                break;
              }
            }
            if (rolapCalcMember != null)
            {
              // Children are fetched only for extended calculated members; any other match leaves
              // children null, which yields an empty set.
              if (rolapCalcMember.isExtendedCalculatedMember())
              {
                children = rolapCalcMember.getAllChildren(cubeName);
              }
            }
          }
        }
        finally
        {
          rolapCube.unreserve(reservation);
        }
      }
    }

    // remove the member expression from the list in request environment
    Map<String, V5MemberUniqueName> munList = reqEnv.getV5Muns();
    String nativeName = mun.getNativeName();
    // The member is removed from the request's map of V5 member names, keyed by native name,
    // because the node that carried it is about to be replaced.
    if (munList.containsKey(nativeName))
    {
      munList.remove(nativeName);
    }

    // find the parent node that this mun will be subbed in for.
    IXQEQueryNode parent = node.getParent();
    // The same upward walk as in passesNodeCondition, which already found a children function
    // here. The whole call is exchanged, so children(calc) with two children becomes set(child1,
    // child2).
    while (parent != null && !parent.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
    {
      parent = parent.getParent();
    }

    IXQENodeFactory factory = environment.getNodeFactory();

    // if it has children, make a set of the children, else return an empty set
    if (children == null || children.size() == 0)
    {
      // The empty set holds a model identifier bound to the member's hierarchy, so the result
      // still refers to that hierarchy.
      V5EmptySetFunction emtpySet = (V5EmptySetFunction)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_EMPTYSET_FCN);
      V5BoundModelIdentifier hierId = (V5BoundModelIdentifier)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
      hierId.setMetadata(h);
      hierId.setIdentifier(h.getV5UniqueName());
      emtpySet.addChild(hierId);
      
      parent.exchange(emtpySet, false); 
    }
    else
    {
      V5SetFunction set = (V5SetFunction)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_SET_FCN);

      for (IMember m : children)
      {
        V5BoundMemberUniqueName memberName = (V5BoundMemberUniqueName)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME);
        // Each child is bound to the level of the same index in the original hierarchy. A child
        // whose level index is 2 gets h's level 2.
        memberName.setMetadata(h.getLevel(m.getLevel().getIndex()));
        
        memberName.setExternalMemberUniqueName(m.getUniqueName());
        memberName.setNativeName(m.getV5UniqueName());
        set.addChild(memberName);
      }
    
      parent.exchange(set, false);
    }
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
    XQETrace xqeTrace = environment.getTrace();

    if (isMetadataQuery(environment))
    {
      traceNodeCondition(false, "Do not apply the transformation for metadata queries", xqeTrace);
      return false;
    }

    // Do not apply if the member is not used in a children function

    // find the parent node that this mun will be subbed in for.
    IXQEQueryNode parent = node.getParent();
    while (parent != null && !parent.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
    { 
      parent = parent.getParent();
    }
    
    // This also rejects a member with no simple-node ancestor at all, where the walk ends at null.
    if (parent == null || parent.getType() != V5ExpNodeTypeEnum.V5_EXP_CHILDREN_FCN)
    {
      traceNodeCondition(false, "Do not apply the transformation for members used outside of a children function", xqeTrace);
      return false;
    }

    V5BoundMemberUniqueName mun = (V5BoundMemberUniqueName)node;
    ILevel level = mun.getLevel();
    IHierarchy h = level.getHierarchy();
    List<IMember> calcMembers = h.getCalculatedMembers();
    for (IMember calcMember : calcMembers)
    {
      // Member names are compared as external unique names, read from the node's "externalMun"
      // property.
      String externalName = (String)mun.getPropertyValue("externalMun");
      if (calcMember.getUniqueName().equals(externalName))
      {
        traceNodeCondition(true, "The bound V5 member unique name is a ROLAP calculated member.", xqeTrace);
        return true;
      }
    }
    
    
    traceNodeCondition(false, "The bound V5 member unique name is not a ROLAP calculated member.", xqeTrace);
    return false;
  }
  
  // Tells whether the request is a metadata query
  public static boolean isMetadataQuery(PlanningEnvironment environment)
  {
    // A request counts as a metadata query if the root has a metadata query child. It also counts
    // if the root has exactly one V5 query and that query's intent hint is "metadata".
    IXQEQueryNode[] nodes = environment.getRoot().getChildrenOfType(MANodeTypeEnum.MA_METADATA_QUERY);
    if(nodes != null && nodes.length >0)
      return true;
    nodes = environment.getRoot().getChildrenOfType(V5NodeTypeEnum.QUERY);
    if(nodes != null && nodes.length == 1 && "metadata".equals(nodes[0].getPropertyValue(V5Query.QueryHint.QUERY_INTENT.getPropertyName())))
      return true;
    return false;
  }
}
