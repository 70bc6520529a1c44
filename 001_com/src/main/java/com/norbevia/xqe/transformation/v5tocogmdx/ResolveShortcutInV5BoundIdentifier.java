/*
 * Rebinds a bound V5 identifier or parameter whose metadata reaches its dimension through a
 * shortcut, so that it points at the shortcut's target metadata instead. passesNodeCondition
 * accepts a node only when its enclosing MDX query is not DMR, its bound metadata is non-null and
 * reports isMFW, and findShorcut finds a shortcut for it. apply then warns if the connection
 * treats that shortcut as an alias, and swaps in the target returned by
 * getTargetOfReferenceShortcut. Both methods share findShorcut, which walks from the metadata to
 * its owning dimension before asking for the shortcut.
 */
package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundToMetadata;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.INamedSet;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.trace.XQETrace;

public final class ResolveShortcutInV5BoundIdentifier extends AbstractV5ToCogMDXTransformation {

  public ResolveShortcutInV5BoundIdentifier(){
    mName = "Replace the metadata of a shortcut with its target's.";
    // Runs in pass 2 only; both methods cast every listed node type to V5BoundToMetadata, so each
    // one must be that class.
    mPassNumbers = new int[]{2};
    mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME, V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER, V5ExpNodeTypeEnum.V5_EXP_PARAMETER};
  }

  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment){
    V5BoundToMetadata v5BoundID = (V5BoundToMetadata) node;
    IMetadata metadata = ((V5BoundToMetadata) node).getMetadata();
    MetadataConnection connection = metadata.getConnection();
    IShortcut shortcut = findShorcut(metadata);
    // The alias check is made against the node's governors; when it holds, a severity-1 planning
    // message names the shortcut's V5 unique name and the identifier, and the rebinding below
    // still happens.
    if (connection.isTreatedAsAlias(shortcut, node.getGovernors())) {
      int severityOfMessage = 1;
      environment.getResponseMessageFolder().appendPlanningResponseMessage(
              new ResponseMessage(severityOfMessage, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                                  XQEMessageKeys.WRN_doNotUseShortcutAsAlias, 
                                  shortcut.getV5UniqueName().toString(),
                                  v5BoundID.getIdentifier().toString()));
    }
    // The target is looked up from the original metadata, not from the shortcut, and replaces the
    // node's binding in place.
    IMetadata referenceObject = connection.getTargetOfReferenceShortcut(metadata);
    v5BoundID.setMetadata(referenceObject);
  }
  
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
    XQETrace trace = environment.getTrace();
    // We only want to replace shortcut in non-dmr queries.
    MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
    if (mdxQuery.isDMR()) {
      traceQueryCondition(false, "We only replace shortcut in non-DMR queries.", trace);
      return false;
    }
    IMetadata metadata = ((V5BoundToMetadata) node).getMetadata();
    // Null metadata and metadata that is not isMFW both take the "not OLAP" branch and are
    // rejected.
    if (metadata != null && metadata.isMFW()){
      IShortcut shortcut = findShorcut(metadata);
      if (shortcut != null) {
        traceQueryCondition(true, "The metadata contains shortcut that should be replaced with its target.", trace);
        return true;
      }
      traceQueryCondition(false, "The metadata does not contain any shortcut.", trace);
    } else {
      traceQueryCondition(false, "The metadata is not OLAP type.", trace);
    }
    return false;
  }

  /**
   * Maps the metadata to a dimension by object type: a hierarchy, level or member uses its
   * getDimension, a dimension is used as is, a calculation only when its calc type is "namedSet",
   * and a query item only when it is an IProperty; other types and null input give no dimension
   * and a null result.
   */
  private IShortcut findShorcut(IMetadata metadataObj) {
    IDimension dimension = null;
    if (metadataObj != null) {
      MetadataType objectType = metadataObj.getObjectType();
      switch (objectType) {
        case HIERARCHY:
          dimension = ((IHierarchy) metadataObj).getDimension();
          break;
        case LEVEL:
          dimension = ((ILevel) metadataObj).getDimension();
          break;
        case MEMBER:
          dimension = ((IMember) metadataObj).getDimension();
          break;
        case DIMENSION:
          dimension = (IDimension) metadataObj;
          break;
        case CALCULATION:
          if (((ICalculation) metadataObj).getCalcType().equals("namedSet")) {
            dimension = ((INamedSet) metadataObj).getDimension();
          }
          break;
        case QUERY_ITEM:
          if (metadataObj instanceof IProperty) {
            dimension = ((IProperty) metadataObj).getDimension();
          }
          break;

        default:
          break;
      }
    }
    // A dimension reached directly through a shortcut wins; otherwise, if it lies under a
    // namespace shortcut, the shortcut comes from its first parent that is not a folder.
    if (dimension != null && dimension instanceof IDimension) {
      if (((IAccessedViaShortcut) dimension).isAccessedViaShortcut()){
        return ((IAccessedViaShortcut) dimension).getShortcut();
      }
      if (dimension.isUnderNamespaceShortcut()) {
        IMetadata namespace = dimension.getParentObjectSkipFolders();
        return ((IAccessedViaShortcut) namespace).getShortcut();
      }
    } 
    return null;
  }
}
