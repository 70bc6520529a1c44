/*
 * Resolves the display format of data items in the root relational query and stores it on each
 * item's attached result-set data item. passesNodeCondition admits an item only when all request
 * parameters are resolved, the item belongs to the root query, it carries an "RSAPIRefDataItem"
 * property, and it lacks the "formatResolved" marker. apply sets that marker at the end, so an
 * item that completes apply is not selected again. In the multimodel case apply pushes a metadata
 * connection context for the referenced V5 query and closes it in a finally block, so format
 * lookup runs against that query's model.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.MetadataConnectionContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.transformation.v5.util.V5FormatResolver;

public class ResolveResultFormat extends RQPTransformation {

  public ResolveResultFormat() {
    mName = "Resolve result format.";
    mPassNumbers = new int[] { 23 };
    mTypes = new int[] { RQPNodeTypeEnum.RQPDATAITEM };
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
    // Stays null unless a context is pushed below, so the finally block closes only a context that
    // this call opened.
    MetadataConnectionContext metadataConnContext = null;
    try {

      // MULTIMODEL
      // we want to use the original model for resolve format, so push a metadata context
      if (environment.isMultimodelCase()) {
        RQPQuery rqpQuery = (RQPQuery)node.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
        if (rqpQuery != null) {
          V5Query v5Query = rqpQuery.getRefV5Query();
          if (v5Query != null) {
            metadataConnContext =
              environment.pushMetadataConnectionContext(v5Query);
          }
        }
      }

      IXQEQueryNode expression = ((RQPDataItem) node).getExpression();

      V5FormatResolver formatResolver = new V5FormatResolver(environment);
      String formatStr = null;
      try {
        formatStr = formatResolver.getFormat(expression);
      } catch (XQERuntimeException xre) {
        // Outside a validation request the resolver error propagates unchanged. During validation
        // it is recorded as a planning response message attached to this node, and the format
        // falls back to the empty string, which skips setting any format below.
        if (!environment.getRequestEnvironment().isValidateRequest()) throw xre;
        IMessageKey.Param1 msgParam = XQEMessageKeys.PLN_LoopInModelExpression;
        ResponseMessage msg = new ResponseMessage(0, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, xre.getXQEMessage());
        environment.getRequestEnvironment().getResponseMessageFolder().appendPlanningResponseMessage(msg, node, null);
        formatStr = "";
      }

      RSAPIDataItem rsapiDataItem = (RSAPIDataItem) node.getPropertyValue("RSAPIRefDataItem");
      // An empty format string leaves the result-set item's format and format id untouched.
      if (formatStr.length() != 0) {
        rsapiDataItem.setFormat(formatStr);

        // The format id is derived from the same string, so the stored format and id describe the
        // same format.
        FormatId id = V5FormatResolver.getFormatId(formatStr);
        rsapiDataItem.setFormatID(id);
      } 
    } finally {
      if (metadataConnContext != null) {
        metadataConnContext.close();
      }
    }
    // Set after the finally block, so it is not reached when the resolver throws outside
    // validation; such an item stays a candidate for this transformation.
    node.setPropertyValue("formatResolved", "true");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
    RequestEnvironment requestEnvironment = environment.getRequestEnvironment();
    Parameters parameters = requestEnvironment.getRequestParameters();
    if (parameters.hasUnresolvedParameters()) {
      // we can only mark dataitem as resolved and set format if we can resolve the parameters.
      return false;
    }
    
    IXQEQueryNode rqpQuery = node.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
    if (rqpQuery != ((RQPDataItem) node).getRootRQPQuery()) {
      // Only process the DataItems of the root query.
      return false;
    }
    RSAPIDataItem rsapiDataItem = (RSAPIDataItem) (node.getPropertyValue("RSAPIRefDataItem"));
    if (rsapiDataItem == null) {
      return false;
    }

    if (null != node.getPropertyValue("formatResolved")) {
      return false;
    }

    return true;
  }
}
