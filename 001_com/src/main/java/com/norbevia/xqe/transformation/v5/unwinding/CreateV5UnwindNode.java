package com.norbevia.xqe.transformation.v5.unwinding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPJoinInfo;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.V5Unwind;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundMultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

/**
 * Places a deep copy of each matching query under a new unwind node in its query set; the original
 * query stays where it was, so later passes can choose between the two.
 */
public class CreateV5UnwindNode extends Transformation
{
  public CreateV5UnwindNode()
  {
    mName = "CreateV5UnwindNode";
    mPassNumbers = new int[] {0};
    mTypes = new int[] {V5NodeTypeEnum.QUERY};

    mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
    mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
  }

  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment)
  {
    // The query set ancestor receives the unwind node; the copy, not the original, is what gets
    // moved under it.
    V5QuerySet qs = ((V5QuerySet)node.getAncestorOfType(V5NodeTypeEnum.QUERYSET));
    V5Unwind unwind = (V5Unwind)environment.getNodeFactory().createNode(
        V5NodeTypeEnum.V5UNWIND);

    qs.addChild(unwind);
    // A deep copy is taken so that changes made to the unwound form never touch the original
    // query, which another pass may still keep.
    IXQEQueryNode copy = environment.getNodeFactory().deepCopyNode(node);
    unwind.addChild(copy);

    // Only the copy's join info gets repository info; the original query's join info is left as it
    // was.
    RQPJoinInfo joinInfo = (RQPJoinInfo) copy.getFirstChildByType(RQPNodeTypeEnum.RQPJOININFO);
    if (joinInfo != null)
    {
      joinInfo.createRepositoryInfo(environment.getMetadataConnection());
    }
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
    // A query that already sits under an unwind node is the copy made here, so it is skipped to
    // avoid copying it again.
    if (node.getParent().getType() == V5NodeTypeEnum.V5UNWIND)
    {
      return false;
    }
    
    if (! isQueryROLAPOrDMR(node, environment))
    {
      traceNodeCondition(false, "No relational or ROLAP datasource found", environment.getTrace());
      return false;
    }

    // Any value of isDMR, even false, means an earlier pass already handled the query.
    Object isDMR = node.getPropertyValue("isDMR");
    if (isDMR != null)
    {
      traceNodeCondition(false, "Query is already marked processed at previous pass", environment.getTrace());
      return false;
    }
    //The virtual cube query should be unwound only if there is no source in it
    
    V5Source source = (V5Source) node.getFirstChildByType(V5NodeTypeEnum.SOURCE);
    // A source child marked relational means the query already reads relational data, so there is
    // nothing to unwind.
    if( source != null && 
        source.getPropertyValue("relational")!=null)
      return false;

    return true;
  }
  /**
   * determine whether a query only has access to ROLAP data sources or DMR data sources.
   * 
   * In a ROLAP query with calculated member, it is possible that the query get optimized to a direct DMR pass through query using an expression on the measure. 
   * For such a query, we still need to unwind it because there is no database to push such a calculation to. By checking the query more carefully, 
   * we can skip unwinding for such a query.
   * 
   * @param queryNode the query to check
   * @param environment the planning environment
   * @return true if the query needs to be unwound
   */
  public boolean isQueryROLAPOrDMR(IXQEQueryNode queryNode, PlanningEnvironment environment)
  {
    V5Query query = (V5Query)queryNode;
    List<IModelDataSource> modelDataSources = query.getMetadataConnectionMetadataPath(environment).getModelDataSources();
    int rolapDataSourceCount = 0;
    int dmrDataSourceCount = 0;
    // A data source is counted as DMR only when it is relational and has a cube; a relational
    // source with no cube adds to neither count.
    for(IModelDataSource ds: modelDataSources)
    {
      if (ds.isROLAP())
      {
        rolapDataSourceCount++;
      }
      else if (ds.isRelational() && ds.getCube()!=null)
      {
        dmrDataSourceCount++;
      }
    }
    
    //For virtual query we check for calculated measures, if present then the query needs to be unwound.
    if (rolapDataSourceCount == modelDataSources.size())
    {
        //If all data sources are ROLAP data sources, then we do more complicated check
        if (checkROLAPUnwindNeeded(queryNode,environment))
        {
            return true;
        }
    }
    else if (dmrDataSourceCount == modelDataSources.size())
    {
      // If all data sources are DMR data sources, the query needs to be unwound.
      return true;
    }
    
    // Model identifiers are looked at first; member unique names are used only when the query has
    // no model identifiers at all.
    IXQEQueryNode[] nodes = queryNode.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
    if (nodes == null || nodes.length == 0)
    {
      nodes = queryNode.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME, false);
      if(nodes == null || nodes.length == 0)
      {
        // no model expressions. So this does not apply.
        return false;
      }
    }

    // Only the first identifier that has metadata decides the result; identifiers after it are
    // never looked at.
    for (IXQEQueryNode node : nodes)
    {
      V5BoundMultiPartIdentifier identifier = (V5BoundMultiPartIdentifier)node;
      IMetadata metadata = identifier.getMetadata();
      if (metadata != null)
      {
        if (MetadataType.isROLAP(metadata))
        {
          return checkROLAPUnwindNeeded(queryNode,environment);
        }
        else if (metadata.isDMR())
        {
          return true;
        }
      }
    }
    
    return false;
  }
    
  
  /**
   * Compute if a ROLAP query needs to be unwound.
   * Key check is for a calculated measure.
   * 
   * @param node the query to check
   * @param environment the planning environment
   * @return true if the query uses a calculated measure or a calculated member
   */
  private boolean checkROLAPUnwindNeeded(IXQEQueryNode node, PlanningEnvironment environment)
  {
        IXQEQueryNode[] nodes = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
        // No null check is made here, so getDescendantsOfType must return an array, possibly
        // empty, and not null.
        for (IXQEQueryNode aNode : nodes)
        {
          V5BoundMultiPartIdentifier identifier = (V5BoundMultiPartIdentifier)aNode;
          IMetadata metadata = identifier.getMetadata();
          if (metadata instanceof IMeasure)
          {
            IMeasure measure = (IMeasure)metadata;
            String expression = measure.getExpression();
            // An empty expression string counts as a stored measure, not a calculated one.
            if (expression != null && expression.length() > 0)
            {
              // there is a calculated measure, so this transformation applies.
              return true;
            }
          }
        }
        
        // now check for extended calculated cases
        // Calculated measures are handled above, so don't check again.
        nodes = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME, false);
        if (nodes.length > 0)
        {
          for (IXQEQueryNode uniqueName : nodes)
          {

            // Assumes every bound member unique name has a level and that the level has a
            // hierarchy.
            ILevel l = ((V5BoundMemberUniqueName)uniqueName).getLevel();
            IHierarchy h = l.getHierarchy();
            List<IMember> calcMembers = h.getCalculatedMembers();
            if (calcMembers != null)
            {
            String externalName = (String)uniqueName.getPropertyValue("externalMun");
            for (IMember calcMember : calcMembers)
            {
              // Matching is done on the external member unique name, so a member with no
              // externalMun property never matches.
              if (calcMember.getUniqueName().equals(externalName))
              {
                return true;
              }
            }
            }
          }
        }
        
        return false;

  }
}
