package com.norbevia.xqe.transformation.v5tocogmdx.querynormalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5MemberSet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberSetReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Set V5MemberSetReference valuesets. Associates a member set reference with the value sets
 * of the other edges, or replaces it with one of its referenced data items.
 */
public final class SetV5MemberSetReferenceValueSetAssociation extends Transformation
{
  /**
   * Default constructor.
   */
  public SetV5MemberSetReferenceValueSetAssociation()
  {
    mName = "Set V5MemberSetReference associated Valuesets.";
    mPassNumbers = new int[]{3};
    mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBERSET_REFERENCE};
  } // SetV5MemberSetReferenceValueSetAssociation()

  /**
   * @see com.norbevia.xqe.query.engine.Transformation#apply(IXQEQueryNode , PlanningEnvironment)
   */
  @SuppressWarnings("nls")
  @Override
  public void apply(IXQEQueryNode aNode, PlanningEnvironment aEnvironment)
  {
    V5BoundMemberSetReference memberSetRef = (V5BoundMemberSetReference) aNode;
    V5DataItem item = null;

    IXQENodeFactory nodeFactory = aEnvironment.getNodeFactory();

    MDXQuery theMdxQuery = (MDXQuery) aNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
    // A missing MDX query or a list report skips association entirely; the reference is replaced
    // by its first referenced data item.
    if (theMdxQuery == null || theMdxQuery.isListReport())
    {
      item = memberSetRef.getFirstRefDataItemByName();
      replaceMemberSetReferenceWithDataItem(nodeFactory, memberSetRef, item);
      return;
    }

    // A false result means no unique edge association exists. The reference is then collapsed to
    // the first data item, or just removed if there is none.
    if (!setV5MemberSetReferenceAssociatedV5ValueSet(nodeFactory, theMdxQuery, memberSetRef))
    {

      // if there is no valueset associated, pick the first ref data item
      item = memberSetRef.getFirstRefDataItemByName();
      replaceMemberSetReferenceWithDataItem(nodeFactory, memberSetRef, item);
    }

  } // apply(IXQEQueryNode, PlanningEnvironment)

  /**
   * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(IXQEQueryNode, PlanningEnvironment)
   */
  @SuppressWarnings("nls")
  @Override
  public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aEnvironment)
  {
	final XQETrace xt = aEnvironment.getTrace(); 
	// References inside an ancestor of this type are left untouched.
	if (aNode.getAncestorOfType(V5NodeTypeEnum.SELECTION) != null)
    {
		traceQueryCondition(false, "The V5MemberSetReference is not in result definition.",xt);	
		return false;
    }

    V5BoundMemberSetReference memberSetRef = (V5BoundMemberSetReference) aNode;
    // This flag is set only on the multi-item branch of the association. The other outcomes
    // extract the node, so it will not come back.
    if (memberSetRef.isValueSetAssociationApplied())
    {
    	traceQueryCondition(false, "The V5MemberSetReference is associated with ValueSets.",xt);	
		return false;
    }
    traceQueryCondition(true, "The V5MemberSetReference needs to be associated with ValueSets.",xt);	
	return true;
  } // passesNodeCondition(IXQEQueryNode, PlanningEnvironment)

  /**
   * Associates the member set reference with the value sets of the other edges.
   * Returns false if no single edge provides an association.
   *
   * @param nodeFactory
   * @param theMdxQuery
   * @param memberSetRef
   */
  private boolean setV5MemberSetReferenceAssociatedV5ValueSet(IXQENodeFactory nodeFactory,
                                                              MDXQuery theMdxQuery,
                                                              V5BoundMemberSetReference memberSetRef)
  {
    V5Edge theV5Edge = (V5Edge) memberSetRef.getAncestorOfType(V5NodeTypeEnum.EDGE);

    HashMap<V5DataItem, HashSet<String>> refDataItems = memberSetRef.getRefDataItemsToValueSets();

    HashMap<String, RefDataItemToV5MemberSets> refNames = new HashMap<String, RefDataItemToV5MemberSets>();

    // Populate mapping between reference data item names and corresponding member sets
    for (Map.Entry<V5DataItem, HashSet<String>> e : refDataItems.entrySet())
    {
      V5DataItem aItem = e.getKey();
      String aItemName = aItem.getNameProperty();
      RefDataItemToV5MemberSets v5MemberSetInfo = new RefDataItemToV5MemberSets();
      v5MemberSetInfo.mDataItem = aItem;
      v5MemberSetInfo.getV5MemberSetsReferencingDataItemName(theMdxQuery, aItemName);

      // Keyed by name, so two data items with the same name keep only the last one put.
      refNames.put(aItemName, v5MemberSetInfo);
    }

    // original from edge
    HashMap<String, HashSet<String>> result = new HashMap<String, HashSet<String>>();

    // other edge
    HashMap<String, HashSet<String>> tmp = new HashMap<String, HashSet<String>>();

    V5Edge theFirstV5Edge = null;

    // When the reference is inside a select, search the value sets from the projection
    boolean bCheckProjection = false;
    IXQEQueryNode parentNode = memberSetRef.getParent();
    // A parent of this type with a simple-node grandparent of subtype 14 switches matching to
    // plain value set names instead of member set roots.
    if (parentNode.getType() == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE)
    {
      parentNode = parentNode.getParent();
      if (parentNode.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_ANALYTIC_FCN && ((V5SimpleNode) parentNode).getSubType() == V5AggregateFunctionSubtype.SUBTYPE_RANK)
      {
        bCheckProjection = true;
      }
    }

    IXQEQueryNode[] edges = theMdxQuery.getChildrenOfType(V5NodeTypeEnum.EDGE);
    for (IXQEQueryNode aEdge : edges)
    {
      if (aEdge.equals(theV5Edge))
      {
        continue;
      }

      // The first other edge that yields any association is recorded. Association must come from
      // exactly one edge.
      if (theFirstV5Edge == null)
      {
        getAssociatedV5ValueSet((V5Edge) aEdge, refNames, result, bCheckProjection);
        if (!result.isEmpty())
        {
          theFirstV5Edge = (V5Edge) aEdge;
        }
      }
      else
      {
        getAssociatedV5ValueSet((V5Edge) aEdge, refNames, tmp, bCheckProjection);
        // Any second edge that also yields an association makes the result ambiguous, so the
        // method returns false and the caller collapses the reference.
        if (!tmp.isEmpty())
        {
          // there are duplicated name in the edges
          return false;
        }
      }
    }

    // no other edge has value sets associated with the referenced items
    if (theFirstV5Edge == null)
    {
      return false;
    }

    // a single associated data item is used as the referred member set

    if (result.size() == 1)
    {
      // Only one name matched, so the reference is replaced outright by that data item and no
      // association flag is set.
      V5DataItem item = refNames.get(result.keySet().iterator().next()).mDataItem;
      replaceMemberSetReferenceWithDataItem(nodeFactory, memberSetRef, item);
    }
    else
    {
      // reserve the items with ValueSet associated pick up association
      ArrayList<V5DataItem> toDel = new ArrayList<V5DataItem>();
      // The reference's own map is changed in place. Matched items gain the found value set names
      // and unmatched items are removed afterwards.
      for (Map.Entry<V5DataItem, HashSet<String>> e : refDataItems.entrySet())
      {
        V5DataItem aItem = e.getKey();
        String aItemName = aItem.getNameProperty();
        if (!result.containsKey(aItemName))
        {
          toDel.add(aItem);
          continue;
        }

        HashSet<String> valueSets = e.getValue();
        valueSets.addAll(result.get(aItemName));
      }

      // reserve the items with ValueSet associated
      for (V5DataItem aDel : toDel)
      {
        // Removal happens after the loop to avoid changing the map while iterating it.
        refDataItems.remove(aDel);
      }

      memberSetRef.setValueSetAssociationApplied();

    }
    return true;

  }

  /**
   * Collects into result the value sets of the edge associated with each referenced data item name.
   *
   * @param aEdge
   * @param refNames
   * @param result
   * @param bCheckProjection
   */
  protected void getAssociatedV5ValueSet(V5Edge aEdge,
                                         HashMap<String, RefDataItemToV5MemberSets> refNames,
                                         HashMap<String, HashSet<String>> result,
                                         boolean bCheckProjection)
  {
    IXQEQueryNode[] valueSets = aEdge.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);

    // Maps each data item name to the names of the value sets that mention it. For example, set A
    // over item x that also contains y gives x to {A} and y to {A}.
    HashMap<String, HashSet<String>> searchMp = new HashMap<String, HashSet<String>>();
    for (IXQEQueryNode aValueSet : valueSets)
    {
      String name = ((V5ValueSet) aValueSet).getNameProperty();

      // All items (Including the refDataItem and descendants data items)
      String refItemName = ((V5ValueSet) aValueSet).getRefDataItemProperty();
      HashSet<String> allItemNames = new HashSet<String>();
      // The value set's own referenced item counts alongside its nested data items. A null
      // reference property is stored as a null key.
      allItemNames.add(refItemName);

      IXQEQueryNode[] items = aValueSet.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);
      for (IXQEQueryNode aItem : items)
      {
        allItemNames.add(((V5DataItem) aItem).getNameProperty());
      }

      for (String aItemName : allItemNames)
      {
        HashSet<String> v = null;
        if (!searchMp.containsKey(aItemName))
        {
          v = new HashSet<String>();
          searchMp.put(aItemName, v);
        }
        else
        {
          v = searchMp.get(aItemName);
        }
        v.add(name);
      }
    }

    // Search the member sets for its root member set
    // The root member set's member value set record the value set on the edge
    // The root member set is over the same data item with the member set reference
    // The descendant's member set over the same data item should be consistent with
    // the original member set.
    for (Map.Entry<String, RefDataItemToV5MemberSets> e : refNames.entrySet())
    {
      String aItem = e.getKey();
      RefDataItemToV5MemberSets info = e.getValue();
      if (bCheckProjection)
      {
        if (searchMp.containsKey(aItem))
        {
          HashSet<String> associatedValueSets = new HashSet<String>();
          // A copy is stored so later changes to the result cannot alter searchMp.
          associatedValueSets.addAll(searchMp.get(aItem));
          result.put(aItem, associatedValueSets);
        }
      }
      else
      {
        HashSet<String> associatedValueSets = info.getAssociatedValueSetsFromRootV5MemberSet(searchMp);
        if (!associatedValueSets.isEmpty())
        {
          result.put(aItem, associatedValueSets);
        }
      }
    }
  }

  /**
   * Maps a reference data item to set associated V5MemberSets.
   */
  protected final class RefDataItemToV5MemberSets
  {

    protected V5DataItem mDataItem;
    protected HashSet<IXQEQueryNode> mV5MemberSets = new HashSet<IXQEQueryNode>();

    /**
     * Collects all the member sets referencing the data item name.
     * 
     * @param theMdxQuery
     * @param aItemName
     */
    protected void getV5MemberSetsReferencingDataItemName(MDXQuery theMdxQuery, String aItemName)
    {
      // Look up the V5 query referenced by the MDX query
      String refQuery = theMdxQuery.getRefQueryProperty();
      V5QuerySet v5QuerySet = (V5QuerySet) theMdxQuery.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
      // Member sets are searched in the original V5 query named by the MDX query's reference
      // property.
      V5Query v5Query = v5QuerySet.getV5Query(refQuery);

      IXQEQueryNode[] memberSets = v5Query.getOriginalV5Query().getDescendantsOfType(
                                                                                     V5NodeTypeEnum.MEMBERSET, false);
      for (IXQEQueryNode aMemebrSet : memberSets)
      {
        String refItem = (String) ((V5MemberSet) aMemebrSet)
            .getPropertyValue("refDataItem");

        if (aItemName.equals(refItem))
        {
          mV5MemberSets.add(aMemebrSet);
        }
      }
    }

    /**
     * Returns the value sets associated with the member sets under the root member set.
     *
     * @param searchMp
     * @return
     */
    protected HashSet<String> getAssociatedValueSetsFromRootV5MemberSet(HashMap<String, HashSet<String>> searchMp)
    {
      HashSet<String> associatedValueSets = new HashSet<String>();
      if (mV5MemberSets.isEmpty())
      {
        return associatedValueSets;
      }

      // Search the member sets for root valueSet
      IXQEQueryNode theV5MemebrSet = mV5MemberSets.iterator().next();
      IXQEQueryNode[] ancestors = theV5MemebrSet.getAncestorsOfType(V5NodeTypeEnum.MEMBERSET);

      V5MemberSet rootMemberSet = null;
      if (ancestors.length == 0)
      {
        rootMemberSet = (V5MemberSet) theV5MemebrSet;
      }
      else
      {
        // The last ancestor is the root of member sets
        rootMemberSet = (V5MemberSet) ancestors[ancestors.length - 1];
      }

      // The true flag is assumed to include the root itself, so the root's own reference data item
      // is matched too.
      IXQEQueryNode[] descendants = rootMemberSet.getDescendantsOfType(V5NodeTypeEnum.MEMBERSET, true);
      for (IXQEQueryNode aChildMemberSet : descendants)
      {
        String refItem = (String) ((V5MemberSet) aChildMemberSet)
            .getPropertyValue("refDataItem");

        if (refItem != null)
        {
          if (searchMp.containsKey(refItem))
          {
            associatedValueSets.addAll(searchMp.get(refItem));
          }
        }
      }

      return associatedValueSets;
    }

  }

  /**
   * @param nodeFactory
   * @param memberSetRef
   * @param item
   */
  public static void replaceMemberSetReferenceWithDataItem(IXQENodeFactory nodeFactory,
                                                           V5BoundMemberSetReference memberSetRef,
                                                           V5DataItem item)
  {
    // With a null item the reference is still extracted, with no replacement.
    if (item != null)
    {
      // replace the boundMemberSetReferences with the referenced data item...
      memberSetRef.addChild(nodeFactory.deepCopyNode(item));

      // remove the dataItems under the reference
      IXQEQueryNode[] itemsDel = memberSetRef.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);
      for (int i = 0; i < itemsDel.length; i++)
      {
        itemsDel[i].extract();
      }
    }

    // remove boundMemberSetReference -- just getting in the way...
    memberSetRef.extract();

  }
} // class SetV5MemberSetReferenceValueSetAssociation
