/*
 * Adds the run tree that fetches member metadata for an MA member collection. passesNodeCondition
 * accepts a node only once bindings are resolved, the collection is a member collection, the query
 * needs MDX, does not target the measures dimension or a query item, and no response node exists
 * yet. apply then hangs an XMAGenerateMemberResponse under the collection, with an
 * XMAMemberMetadata child. The child carries a MetadataRestriction built by buildRestriction, and
 * the response node carries the requested member properties that addMemberProperties maps from the
 * collection's property names.
 */
package com.norbevia.xqe.transformation.ma.provider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.ma.MARequestedPropertiesEnum;
import com.norbevia.xqe.ast.ma.TNodeRestriction;
import com.norbevia.xqe.ast.maExp.MACollection;
import com.norbevia.xqe.ast.maExp.MASimpleNode;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.metadata.IAlias;
import com.norbevia.xqe.metadata.IAliasEntry;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.ma.member.response.XMAGenerateMemberResponse;
import com.norbevia.xqe.runtree.ma.member.response.XMAMemberMetadata;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.ma.MAMetadataItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is common transformation class for certain MA provider.
 *
 */
public abstract class SetRestricationsForMAQuery extends MemberTransformation {
  /**
   * Message passed to throwInternalError when buildRestriction finds no metadata query on the
   * node.
   */
  public static final String METADATQUERY_NULL = "Metadata query cannot be null"; //$NON-NLS-1$

  /**
   * The Constructor.
   */
  public SetRestricationsForMAQuery() {
    this.mName = "Set constrains for SAP or Essbase provider and build XMAMemberMatadata run tree."; //$NON-NLS-1$
    // Limits the transformation to planning pass 2.
    this.mPassNumbers = new int[] {2}; // resolve
    // Node types offered to this transformation; passesNodeCondition then filters them further.
    this.mTypes = new int[] {MANodeTypeEnum.MA_COLLECTION, MANodeTypeEnum.MA_CONSTRAINT, MANodeTypeEnum.MA_BLOCK_CONSTRAINT};
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
    XQETrace trace = environment.getTrace();
    // check if bindings are resolved
    if (!super.passesNodeCondition(node, environment)) {
      return false;
    }
    
    // Assumes every offered node is an MASimpleNode; any other node type fails this cast.
    MAMetadataQuery metadataQuery = ((MASimpleNode)node).getMAMetadataQuery();
    
    // If the lookup finds no collection, the node itself is used when it is a collection,
    // otherwise the query's member collection; a null from either still fails the check below.
    MACollection maMemberCollection = getMAMemberCollection(node, metadataQuery);
    if (maMemberCollection == null) {
      if (node.getType() == MANodeTypeEnum.MA_COLLECTION) {
        maMemberCollection = (MACollection) node;
      } else {
        maMemberCollection = metadataQuery.getMemberCollection();
      }
    }
    if (null == maMemberCollection ||  !maMemberCollection.isMemberQuery()) {
      traceNodeCondition(false, "The MACollection is not a member MACollection.", trace); //$NON-NLS-1$
      return false;
    }

    // A missing dimensionUniqueName means binding has not run yet; SAP variable queries skip this
    // check.
    if (!metadataQuery.isSAPVariableMAQuery() && null == maMemberCollection.getPropertyValue("dimensionUniqueName")) { //$NON-NLS-1$
      traceQueryCondition(false, "Binding is not done yet.", trace); //$NON-NLS-1$
      return false;
    }

    // A munQuery of "logical" cannot be served by this MDX-based member request, so the node is
    // rejected.
    if (metadataQuery.getMunQuery() != null && metadataQuery.getMunQuery().equals("logical")) { //$NON-NLS-1$
      traceNodeCondition(false, "The MAMetadataQuery requires MDX.", trace); //$NON-NLS-1$
      return false;
    }

    MAMetadataItem metaItem = metadataQuery.getReferencedMetaItem();
    
    if (metaItem.isMeasuresDimension()) { 
      // The measures dimension query.
      traceNodeCondition(false, "Not a member query.", trace); //$NON-NLS-1$
      return false;
    }
    
    if (metaItem.getMetadata() instanceof IQueryItem) {
      // The start_at condition involves a query item.
      traceNodeCondition(false, "The start_at ref is a query item", trace); //$NON-NLS-1$
      return false;
    }
    
    // now that bindings are resolved, make sure there is no xxxMember run tree already in place
    IXQEQueryNode[] children = maMemberCollection.getDescendantsOfType(XNodeTypeEnum.XMAGENERATEMEMBERRESPONSE, false);
    // apply adds exactly this response node under the collection, so this check stops the
    // transformation from running twice on the same collection.
    if (children.length != 0) {
      traceNodeCondition(false, "The run tree is already generated.", trace); //$NON-NLS-1$
      return false;
    }
    traceNodeCondition(true, "The MAMetadataQuery is a member query. Need to generate XMAMemberMetadata.", trace); //$NON-NLS-1$
    
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
    XQENodeFactory xFactory = environment.getNodeFactory();
    // Builds the tree collection, then XMAGenerateMemberResponse, then XMAMemberMetadata, and
    // copies data source, cube, key date and properties onto the new nodes.
    MAMetadataQuery  metadataQuery = ((MASimpleNode)node).getMAMetadataQuery();
    // add a XMAGenerateMemberResponse under the MACollection node
    MACollection maMemberCollection = getMAMemberCollection(node, metadataQuery);
    XMAGenerateMemberResponse xMemberResponseNode = (XMAGenerateMemberResponse) 
    xFactory.createXNode(XNodeTypeEnum.XMAGENERATEMEMBERRESPONSE);
    maMemberCollection.addChild(xMemberResponseNode);
    xMemberResponseNode.setPropertyValue("explicitMember", metadataQuery.isExplicitMemberQuery()); //$NON-NLS-1$
    
    // For an explicit member query, the single start_at reference is passed as a one-element list
    // of requested member unique names.
    if (metadataQuery.isExplicitMemberQuery()) {
      ArrayList<String> startAtRefList = new ArrayList<String>();
      startAtRefList.add(metadataQuery.getStartAtRefValue());
      if (xMemberResponseNode != null) {
        xMemberResponseNode.setPropertyValue("requestedMuns", startAtRefList); //$NON-NLS-1$
      }
    }
    xMemberResponseNode.setPropertyValue("sapVariable", metadataQuery.isSAPVariableMAQuery()); //$NON-NLS-1$
    MetadataRestriction maRestriction = new MetadataRestriction();
    // Must run before the key date is read below, because it copies KEY_DATE into maRestriction
    // and detaches the TNodeRestriction that held it.
    buildRestriction(node, environment, maRestriction);

    XMAMemberMetadata xMemberMANode = (XMAMemberMetadata) xFactory.createXNode(XNodeTypeEnum.XMAMEMBERMETADATA);
    // The default key date is today's date as eight digits, year then month then day, and is
    // passed as the fallback when no KEY_DATE restriction was collected.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd"); //$NON-NLS-1$
    String defDate = sdf.format(new GregorianCalendar().getTime());
    String keyDate = maRestriction.getValueOf(RestrictionType.KEY_DATE, defDate);
    xMemberResponseNode.setPropertyValue("keyDate", keyDate); //$NON-NLS-1$
    
    // create data source
    String packageDataSourceName = environment.getDataSourceName();
    // The runtime data source is looked up by the package's data source name and shared by both
    // new nodes.
    IDataSource dataSource =  environment.getExecutionEnvironment().getDataSource(packageDataSourceName);
    xMemberResponseNode.setDataSource(dataSource);
    
    // Add the cube to the response node.
    xMemberResponseNode.setCube(environment.getMADataSource().getCube());

    // Add data source to run tree.
    xMemberMANode.setDataSource(dataSource);
    // A catalog is optional; without one the metadata node gets no catalog name.
    if (environment.getMADataSource().getCatalog() != null){
      xMemberMANode.setCatalog(environment.getMADataSource().getCatalog().getUniqueName());
    }
    xMemberMANode.setCube(environment.getMADataSource().getCube());
    xMemberMANode.setRestrictions(maRestriction);

    // Filled from the collection's required property names; the set drops duplicates.
    Set<MARequestedPropertiesEnum> requiredProperties = new HashSet<MARequestedPropertiesEnum>();
    addMemberProperties(maMemberCollection, requiredProperties);
    xMemberResponseNode.setMemberProperties(requiredProperties);
    // Attached last, after the metadata node has its data source, cube and restrictions.
    xMemberResponseNode.addChild(xMemberMANode);
  }

  /**
   * Build up restriction information.
   * @param node     -MACollection node.
   * @param environment -Planing environment.
   * @param restriction -metadata query restriction.
   */
  public void buildRestriction(IXQEQueryNode node, PlanningEnvironment environment, MetadataRestriction restriction) {
    // Restrictions added, in order: CUBE always, CATALOG when present, ALIASES when there is at
    // least one alias entry, KEY_DATE when a TNodeRestriction child exists, then FROM and SIZE
    // always.
    MAMetadataQuery metadataQuery = ((MASimpleNode)node).getMAMetadataQuery();
    MACollection maMemberCollection = getMAMemberCollection(node, metadataQuery);
    // Add cube, catalog and aliases to the member block.
    if (metadataQuery == null) {
      node.throwInternalError(METADATQUERY_NULL);
    }
    IModelDataSource dataSource = environment.getMADataSource();
    restriction.add(RestrictionType.CUBE, dataSource.getCube().getUniqueName());
    if (dataSource.getCatalog() != null) {
      restriction.add(RestrictionType.CATALOG, dataSource.getCatalog().getUniqueName());
    }
    // Get alias for the data source.
    IAlias alias = dataSource.getAlias();
    // Stays null when there is no alias or it has no entries, so ALIASES is left out entirely
    // rather than added empty; a repeated key keeps its last value.
    Map<String,String> aliasTable = null;
    if (alias != null){
      List<IAliasEntry> aliasentries = alias.getAliasEntries();
      for (IAliasEntry aliasEntry : aliasentries ) {
        if (aliasTable == null) {
          aliasTable = new HashMap<String,String>();
        }
        aliasTable.put(aliasEntry.getKey(), aliasEntry.getValue());
      }
    }
    if (aliasTable != null ) {
      restriction.add(RestrictionType.ALIASES,aliasTable);
    }

    // The TNodeRestriction is consumed here: its key date is copied and the node is detached, so a
    // second call would not find it.
    TNodeRestriction nodeRestrictions = (TNodeRestriction) maMemberCollection.getFirstChildByType(MANodeTypeEnum.MA_TNODE_RESTRICTION);
    if (nodeRestrictions != null) {
      restriction.add(RestrictionType.KEY_DATE, nodeRestrictions.getRestrictions().getValueOf(RestrictionType.KEY_DATE));
      // Remove the restriction node.
      maMemberCollection.detachChild(nodeRestrictions);
    }
    //Add the From and Size values
    int from = 0;
    // Defaults mean start at the first row with no row limit.
    int size = Integer.MAX_VALUE;

    // Both values are strings parsed with Integer.valueOf, so a non-numeric value throws
    // NumberFormatException.
    String fromValue = (String) metadataQuery.getPropertyValue("ResultStart"); //$NON-NLS-1$
    if (fromValue != null) {from = Integer.valueOf(fromValue);}
    String sizeValue = (String) metadataQuery.getPropertyValue("ResultCount"); //$NON-NLS-1$
    // A ResultCount of "0" is treated as absent; for example ResultStart "10" and ResultCount "0"
    // give FROM 10 and SIZE 2147483647.
    if (sizeValue != null && Integer.valueOf(sizeValue) != 0) {size = Integer.valueOf(sizeValue);}
    restriction.add(RestrictionType.FROM, from);
    restriction.add(RestrictionType.SIZE, size);
  }

  /**
   * Translates the collection's property names into request enums; names not listed here are
   * ignored, so an unknown name requests nothing.
   */
  public static void addMemberProperties(MACollection maMemberCollection, Set<MARequestedPropertiesEnum> requiredProperties) {
    Set<String> collectionProperties = maMemberCollection.getRequiredProperties();
    Iterator<String> it = collectionProperties.iterator();
    while (it.hasNext()) {
      String property = it.next();
      if (property.equals("memberCaption")) { //$NON-NLS-1$
        requiredProperties.add(MARequestedPropertiesEnum.CAPTION);
      } else if (property.equals("dimensionUniqueName")) { //$NON-NLS-1$
        requiredProperties.add(MARequestedPropertiesEnum.DIMENSION_UNIQUE_NAME);
      } else if (property.equals("hierarchyUniqueName")) { //$NON-NLS-1$ 
        requiredProperties.add(MARequestedPropertiesEnum.HIERARCHY_UNIQUE_NAME);
      } else if (property.equals("levelNumber")) { //$NON-NLS-1$
        requiredProperties.add(MARequestedPropertiesEnum.LEVEL_NUMBER);
      } else if (property.equals("levelUniqueName")) { //$NON-NLS-1$
        requiredProperties.add(MARequestedPropertiesEnum.LEVEL_UNIQUE_NAME);
      } else if (property.equals("memberUniqueName")) { //$NON-NLS-1$
        requiredProperties.add(MARequestedPropertiesEnum.MEMBER_UNIQUE_NAME);
      } else if (property.equals("member")) { //$NON-NLS-1$
        // The plain "member" name maps to MEMBER_NAME, which is distinct from MEMBER_UNIQUE_NAME
        // above.
        requiredProperties.add(MARequestedPropertiesEnum.MEMBER_NAME);
      } else if (property.equals("parentUniqueName")) { //$NON-NLS-1$
        requiredProperties.add(MARequestedPropertiesEnum.PARENT_UNIQUE_NAME);
      } else if (property.equals("businessKey")) { //$NON-NLS-1$
        requiredProperties.add(MARequestedPropertiesEnum.BUSINESS_KEY);
      } else if (property.equals(MARequestedPropertiesEnum.ROLLUPTYPE.getPropertyName())) {
        requiredProperties.add(MARequestedPropertiesEnum.ROLLUPTYPE);
      }
    }

  }
}
