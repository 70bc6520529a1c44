package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundToMetadata;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.Pair;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Eliminates the V5DataItem node type from the trees by extracting the node(s).
 * <p>
 * <ul>
 * <li>Extracts to eliminate all V5DataItem nodes in the tree.</li>
 * </ul>
 * </p>
 */
public final class RemoveV5DataItem extends AbstractV5ToCogMDXTransformation
{
  // -------------------------------------
  // Public constructors
  // --------------------

  /**
   * Public constructor requires no arguments
   */
  public RemoveV5DataItem()
  {
    mName = "Remove V5DataItem nodes from the QRD.";
    mPassNumbers = new int[] { 4, 8 };
    mTypes = new int[] { V5NodeTypeEnum.DATAITEM }; // V5DataItem
  }

  // -------------------------------------
  // Transformation Implementation
  // --------------------

  /**
   * Implement the behaviour of this transformation
   * 
   * @param node IXQEQueryNode The node that this transformation is currently
   *        operating on.
   */
  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment)
  {
    // apply @applyToDSQS to metadata nodes
    transferAppliedTo((V5DataItem) node);
    
    // Transfer DynamicScopedTo info to the metadata nodes via property
    transferDynamicScopedTo((V5DataItem) node);
    
    // Remove V5DATA_ITEM from the tree
    node.extract();
  }

  /**
   * Copies the applyToDSQS property of the data item to all of its
   * V5BoundToMetadata descendants.
   * 
   * @param node V5DataItem node
   */
  protected void transferAppliedTo(V5DataItem node)
  {
    String applyTo = (String) node.getPropertyValue("applyToDSQS");
    if (applyTo == null)
    {
      return;
    }
    // Transfer property to each metadata node in descendants
    List<IXQEQueryNode> nodes = node.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_TO_METADATA, false);
    for (final IXQEQueryNode n : nodes)
    {
      n.setPropertyValue("applyToDSQS", applyTo);
    }
  }

  /**
   * Dynamic scoping is based on data items, we need to push the flag to metadata
   * level for later processing.
   * 
   * @param node V5DataItem node
   */
  protected void transferDynamicScopedTo(V5DataItem node)
  {
    MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
    if (mdxQuery == null) { // not under MDXQuery.
      return;
    }
    
    V5Query v5query = mdxQuery.getRefV5Query();
    if (v5query == null) { // no v5Query found.
      return;
    }
    
    @SuppressWarnings("unchecked")
    Map<String, Map<String, Pair>> dynamicScopedTo = (Map<String, Map<String, Pair>>)v5query.getPropertyValue("DynamicScopedTo");
    if (dynamicScopedTo == null) { // no scoping info
      return;
    }
    
    String name = node.getNameProperty();
    // Scoping set on this item by name marks only its measure identifiers with the item name.
    if (dynamicScopedTo.containsKey(name)) { // scoping directly on data item
      IXQEQueryNode[] nodes = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
      for(IXQEQueryNode n : nodes)
      {
        V5BoundModelIdentifier id = (V5BoundModelIdentifier)n;
        if(id.isMeasure())
        {
          id.setPropertyValue("DynamicScopedTo", name);   
        }
      }
    } else {  // check if the data item is included or excluded by a scoping entry
      for (Map<String, Pair> st : dynamicScopedTo.values()) {
        for (Pair pr : st.values()) {
          // The pair's first element is the included set and the second the excluded set; each
          // holds pairs whose first element is a data item name.
          final Set<Pair> incl = (Set<Pair>)pr.getFirst();
          final Set<Pair> excl = (Set<Pair>)pr.getSecond();
          if (containsDataItemName(name, incl) || containsDataItemName(name, excl)) {
            // Mark the non-measure metadata beneath the data item.
            List<IXQEQueryNode> nodes = node.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_TO_METADATA, false);
            for (IXQEQueryNode n : nodes) {
              V5BoundToMetadata metaNode = (V5BoundToMetadata)n;
              IHierarchy hier =
                V5BoundModelIdentifier.getHierarchyFromIMetadata(
                  metaNode.getMetadata());
              // Metadata with no hierarchy, or with a measures hierarchy, is left unmarked.
              if (hier != null && !hier.getDimension().isMeasuresDimension()) {
                metaNode.setPropertyValue("DynamicScopedTo", name);                
              }
            }
            // Marking once is enough, so the search stops at the first matching entry.
            return;
          }      
        }
      }
    }
  }

  
  /*
   * Looks for the name in the set of Pairs (datanames are stored in
   * pair.first). Returns true when the name is found.
   */
  private boolean containsDataItemName(String diName, Set<Pair> s)
  {
    for (Pair p : s) {
      // Comparing from diName makes a null first element give false; a null diName would throw.
      if (diName.equals(p.getFirst())) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * The V5DataItem can be removed once it has neither a solveOrder nor a
   * rollupAggregate property left to propagate.
   */
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
    XQETrace trace = environment.getTrace();

    V5DataItem dataItem = (V5DataItem) node;
    // Removal waits until both propagation transforms have removed their properties, so neither
    // loses the node they read from.
    if (dataItem.getSolveOrderProperty() != null)
    {
      traceNodeCondition(false, "The data item has a solveOrder property.", trace);
      return false;
    }
    else if (dataItem.getRollupAggregateProperty() != null)
    {
      traceNodeCondition(false, "The data item has a rollupAggregate property.", trace);
      return false;
    }
    else
    {
      traceNodeCondition(true, "The data item can be collapsed.", trace);
      return true;
    }
  } 
}
