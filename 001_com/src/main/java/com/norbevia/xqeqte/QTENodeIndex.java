package com.norbevia.xqeqte;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Index of the nodes of the query tree. Each node is assigned an id and this node index allows for a lookup of the
 * node with that id, as well as of the nodes of a given type.
 */
public class QTENodeIndex<N extends QTEQueryNode> {

  /**
   * Default value for the query node index multiplier.
   */
  public static final int QUERYTREE_UNLIMITED_DEPTH = 0;

  /**
   * Initial query node index multiplier. A zero (0) value means the index size is not limited.
   */
  public static final int INITIAL_QUERY_NODE_INDEX_MULTIPLIER_LIMIT = 0;

  /**
   * Scale factor limiting the size of the index.
   */
  private int mQueryNodeIndexMultiplierLimit = QTENodeIndex.INITIAL_QUERY_NODE_INDEX_MULTIPLIER_LIMIT;
  // Identifier array - holds the nodes under the ids
  private QTEDynamicNodeArray<N> mNodeArray;

  // A map of node types to node ids for quick lookup of nodes by node type.
  private Map<Integer, Set<Integer>> mTypeIdMap = new HashMap<Integer, Set<Integer>>();

  /**
   * Static: this switch changes every index at once. When true, addNode does not record types, and
   * recordNodeType must be called for type lookups to see the node.
   */
  private static boolean newIndexMode = true;

  public QTENodeIndex() {
    this(QUERYTREE_UNLIMITED_DEPTH);
  }

  /**
   * Creates an index whose size is limited by the given multiplier.
   */
  public QTENodeIndex(int queryNodeIndexMultiplierLimit) {
    mQueryNodeIndexMultiplierLimit = queryNodeIndexMultiplierLimit;

    mNodeArray = new QTEDynamicNodeArray<N>(mQueryNodeIndexMultiplierLimit);
  }

  /**
   * A removed id is signified by a null value. This method simply sets the entry for the node id to null.
   * 
   * @param node
   *          node to remove from index.
   */
  public void removeNode(N node) {
    Integer id = node.getId();
    // Only the array slot is cleared; the id stays in the type map, so type counts still include
    // it and type collections filter it out when built.
    mNodeArray.set(id, null);
  }

  /**
   * Adds a node to the index under its id.
   * 
   * @param node
   *          node to add.
   */
  public void addNode(N node) {
    Integer id = node.getId();

    if (newIndexMode) {
      // The type map is not updated in this mode; recordNodeType does that separately.
      mNodeArray.set(id, node);
    } else {
      Integer type = node.getTypeObject();

      mNodeArray.set(id, node);

      Set<Integer> ids = mTypeIdMap.get(type);

      if (ids == null) {
        ids = new TreeSet<Integer>();
        mTypeIdMap.put(type, ids);
      }

      ids.add(id);
    }
  }

  /**
   * Retrieves a node for a given id.
   * 
   * @param id
   *          Integer identifier object of the retrieved node.
   * @return the QTEQueryNode with this identifier, or null.
   */
  public N getNodeByID(Integer id) {
    if (null == id) {
      return null;
    }

    // The id is unboxed to an int; a negative id throws and an id past the capacity returns null.
    return mNodeArray.get(id);
  }

  public Collection<N> getNodesByType(int nodeType) {
    return getNonNullNodesCollectionByType(nodeType);
  }

  public Collection<N> getNodesByType(boolean keepNulls, int nodeType) {
    return getNodesCollectionByType(keepNulls, nodeType);
  }

  protected Collection<N> getNodesCollectionByType(boolean keepNulls, int nodeType) {
    Integer key = Integer.valueOf(nodeType);

    if (null == mTypeIdMap.get(key)) {
      return new ArrayList<N>();
    }

    // The keepNulls view returns removed nodes as null entries and shares the live id set.
    return new QTENodeCollection<N>(keepNulls, mTypeIdMap.get(key), mNodeArray);
  }

  public boolean hasNodeOfType(Integer nodeType) {
    Set<Integer> ids = mTypeIdMap.get(nodeType);
    if (ids != null) {
      // Removed ids stay in the set, so this can return true after every node of the type has been
      // removed.
      return !(ids.isEmpty());
    }

    return false;
  }

  public int getNumberOfNodesInIndex() {
    int numberOfNodesInIndex = 0;

    for (Set<Integer> index : mTypeIdMap.values()) {
      // Ids are counted per type, including removed ones, and nodes added while newIndexMode is
      // true without recordNodeType are not counted.
      numberOfNodesInIndex += index.size();
    }

    return numberOfNodesInIndex;
  }

  protected Collection<N> getNonNullNodesCollectionByType(int nodeType) {
    Collection<N> indexes = getNodesCollectionByType(nodeType);

    // Never null when reached, because the called method returns null only for unknown types, and
    // that null is replaced below.
    if (indexes != null) {
      return indexes;
    }

    return new ArrayList<N>();
  }

  protected Collection<N> getNodesCollectionByType(int nodeType) {
    Integer key = Integer.valueOf(nodeType);

    if (null == mTypeIdMap.get(key)) {
      return null;
    }

    return new QTENodeCollection<N>(mTypeIdMap.get(key), mNodeArray);
  }

  /**
   * Because the node index is indexed by node ids, this method will produce a view of the index in id order.
   */
  protected Collection<N> getNodesById() {
    return new QTENodeCollection<N>(mNodeArray);
  }

  protected boolean containsNodeById(int id) {
    return null != mNodeArray.get(id);
  }

  public void recordNodeType(N node) {

    // In the old mode addNode already records the type, so recording here as well would only
    // repeat it.
    if (newIndexMode) {
      Integer id = node.getId();
      Integer type = node.getTypeObject();

      Set<Integer> ids = mTypeIdMap.get(type);

      if (ids == null) {
        ids = new TreeSet<Integer>();
        mTypeIdMap.put(type, ids);
      }

      ids.add(id);
    }
  }

  public static void setUseNewIndexMode(boolean flag) {
    newIndexMode = flag;
  }
}
