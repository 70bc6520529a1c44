/*
 * Planning transformation that reports an explicit MA member query whose mun failed binding.
 * passesNodeCondition runs a chain of checks on the node. apply then records the query's start-at
 * reference as a missing member in the request environment's shared map and posts an informational
 * planning message. When that mun is non-null, it aborts planning with MissingMemberException.
 */
package com.norbevia.xqe.transformation.ma.provider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.maExp.MACollection;
import com.norbevia.xqe.ast.maExp.MASimpleNode;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.missingMember.MissingMember;
import com.norbevia.xqe.query.missingMember.MissingMemberException;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Map;

/**
 * Adds the mun that failed binding to the missing member list.
 */
public final class ValidateMAMunBinding extends MemberTransformation
{
  public ValidateMAMunBinding()
  {
    mName = "Validate whether the mun binding is succesful for ma query.";
    // Restricts the transformation to planning pass 2 and to nodes of type MA_COLLECTION.
    mPassNumbers = new int[]{ 2 };
    mTypes = new int[]{ MANodeTypeEnum.MA_COLLECTION };
  }

  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment)
  {
    RequestEnvironment reqEnv = environment.getRequestEnvironment();
    
    int aSeverity = 0; // Severity.INFO
    Map<String, MissingMember> missingMembers = reqEnv.getRequestMissingMembers();
    
    // Add mun for the MA query that has invalid mun to missing member list.
    MAMetadataQuery maMetadataQuery = ((MASimpleNode) node).getMAMetadataQuery();
    
    // The start-at reference value is the mun that failed binding. It serves as the map key and as
    // the argument of both the message and the exception.
    String mun = maMetadataQuery.getStartAtRefValue();
    
    MissingMember maMM = new MissingMember();
    String queryName = "maQuery";
    String dataItemName = "start_atRef";
    maMM.setQueryName(queryName);
    maMM.setRefDataItem(dataItemName);

    // The entry is stored before the throw, so it stays in the request's map after planning
    // aborts. A non-empty map also makes passesNodeCondition reject later nodes.
    missingMembers.put(mun, maMM);
    environment.getResponseMessageFolder().appendPlanningResponseMessage(
        new ResponseMessage(aSeverity, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, XQEMessageKeys.PLN_MissingMembers, mun));

    
    // With a null mun, the entry and message are still recorded, but apply returns normally
    // instead of aborting planning.
    if (mun != null)
    {
      throw new MissingMemberException(reqEnv, mun);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.norbevia.xqe.query.engine.QTETransformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
   * com.norbevia.xqe.query.engine.PlanningEnvironment)
   */
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
    // make sure that the parent class accepts the node
    if (!super.passesNodeCondition(node, environment))
    {
      return false;
    }
    XQETrace trace = environment.getTrace();
    MACollection collection = (MACollection) node;

    // These transformations are done for member queries only
    if (!collection.isMemberQuery())
    {
      traceNodeCondition(false, "The MACollection is not a member MACollection.", trace);
      return false;
    }

    RequestEnvironment reqEnv = environment.getRequestEnvironment();
    Map<String, MissingMember> missingMemberList = reqEnv.getRequestMissingMembers();
    // Any existing entry, including one added by apply, counts as already validated, so the
    // transformation does not fire again for this request.
    if(missingMemberList.size() > 0){
      traceNodeCondition(false,
          "Muns already validated.", trace);
      return false;
    }
    
    
    MAMetadataQuery maQuery = collection.getMAMetadataQuery();
    // Rejecting a null metadata query here also keeps getMemberCollection below from being called
    // on null.
    if (null == maQuery || !maQuery.isExplicitMemberQuery())
    {
      traceNodeCondition(false,
          "This transformation is only needed for explicit member query.", trace);
      return false;
    }
    
    MACollection memberCollection = maQuery.getMemberCollection();
    if(!memberCollection.isMunBindingFailed()){
      traceNodeCondition(false,
          "This transformation is only needed for mun that failed binding.", trace);
      
      return false;
    }

    traceNodeCondition(true,
        "The ma query has invalid mun, need to add it to missing member list.", trace);

    return true;
  }
}
