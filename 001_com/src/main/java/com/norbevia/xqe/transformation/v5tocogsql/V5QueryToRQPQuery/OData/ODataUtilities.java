/*
 * Builds join graphs for query subjects whose metadata nests multiset folders, by creating
 * relationship objects between each query subject or multiset folder and the multiset folders
 * directly under it. getQuerySubjectAndMultiSetFoldersAndRelationships walks the metadata tree
 * depth-first and keeps a stack of enclosing owners, so each created join links the nearest owner
 * to the child folder. createUndirectedGraph collects the owners of the used items, gathers these
 * joins and passes them to RQPUtilities.buildGraph. createFactFinder then asks that graph for a
 * shortest path tree over the owners and feeds the joins along it into a FactFinder. Two helpers
 * report whether any model data source uses the OData or JSON interface.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.OData;

import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MultisetType;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQueryItemFolder;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.FactFinder;
import com.norbevia.xqe.transformation.v5tocogsql.util.undirectedgraph.IUndirectedGraph;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ODataUtilities {
  
  /**
   * Factory for the private relationship type; the dummy flag is only stored and returned by
   * isDummy.
   */
  public static IRelationship createArelationship(IMetadata left, IMetadata right,
    IRelationship.Cardinality lCard, IRelationship.Cardinality rCard, boolean dummy) {
    return new ODataRelationship(left, right, lCard, rCard, dummy);
  }
  /**
   * Minimal IRelationship identified solely by the string "leftID <--> rightID". Name, caption,
   * description, the unique IDs and toString all return that string, and most other metadata
   * queries return null or false. Equality, hash and ordering use only this id, so two instances
   * joining the same pair in the same direction are equal whatever their cardinalities or dummy
   * flag.
   */
  private static final class ODataRelationship implements IRelationship {

    private final static String SP = " <--> ";
    private final IMetadata leftObj;
    private final IMetadata rightObj;
    private final Cardinality leftCard;
    private final Cardinality rightCard;
    private final String id;
    private boolean isDummy;

    private ODataRelationship(IMetadata l, IMetadata r, Cardinality lc, Cardinality rc, boolean dm) {
      leftObj = l;
      rightObj = r;
      leftCard = lc;
      rightCard = rc;
      // For left id A and right id B the id is "A <--> B"; swapping the sides gives the different
      // id "B <--> A".
      id = leftObj.getID() + SP + rightObj.getID();
      isDummy = dm;
    }

    @Override
    public String getUniqueName() {
      return id;
    }

    @Override
    public Object getProperty(String s) {
      return null;
    }

    @Override
    public IDataType getDataType() {
      return null;
    }

    @Override
    public MetadataConnection getConnection() {
      return null;
    }

    @Override
    public IMetadata getParentObject() {
      return null;
    }

    @Override
    public String getV5UniqueName() {
      return id;
    }

    @Override
    public String getID() {
      return id;
    }

    @Override
    public boolean hasChildMetadataObjects() {
      return false;
    }

    @Override
    public String getDescription() {
      return id;
    }

    @Override
    public String getScreenTip() {
      return id;
    }

    @Override
    public String getUniqueID() {
      return id;
    }

    @Override
    public String getCaption() {
      return id;
    }

    @Override
    public BeanPropertySupport getBeanPropertySupport() {
      return null;
    }

    @Override
    public boolean isDMR() {
      return false;
    }

    @Override
    public boolean isMFW() {
      return false;
    }

    @Override
    public IMetadata getParentObjectSkipFolders() {
      return null;
    }

    @Override
    public boolean isAccessible() {
      return false;
    }

    @Override
    public void setParentMetadataObject(IMetadata imo) {
    }

    @Override
    public IMultiRequestHandle[] getHandles() {
      return null;
    }

    @Override
    public String getName() {
      return id;
    }

    @Override
    public String toString() {
      return id;
    }

    @Override
    public int hashCode() {
      return id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == this) {
        return true;
      } else if (obj instanceof ODataRelationship) {
        return id.equals(((ODataRelationship) obj).getID());
      } else {
        return false;
      }
    }
    
    /**
     * Objects that are not ODataRelationship give -1; otherwise relationships are ordered
     * lexically by id.
     */
    @Override
    public int compareTo(Object obj) {
      if (equals(obj)) {
        return 0;
      } else if (obj instanceof ODataRelationship) {
        return id.compareTo(((ODataRelationship) obj).getID());
      } else {
        return -1;
      }
    }

    @Override
    public IMetadata getLeftRefObject() {
      return leftObj;
    }

    @Override
    public IMetadata getRightRefObject() {
      return rightObj;
    }

    @Override
    public String getLeftRefObjectId() {
      return leftObj.getID();
    }

    @Override
    public String getRightRefObjectId() {
      return rightObj.getID();
    }

    @Override
    public String getExpression() {
      return null;
    }

    @Override
    public Enum<Cardinality> getLeftCardinality() {
      return leftCard;
    }

    @Override
    public Enum<Cardinality> getRightCardinality() {
      return rightCard;
    }

    @Override
    public boolean isMany(Enum<Cardinality> crdnlty) {
      // Only ZERO_MANY and ONE_MANY count as many, and isOne accepts only ZERO_ONE and ONE_ONE, so
      // any other cardinality makes both false.
      return crdnlty == Cardinality.ZERO_MANY || crdnlty == Cardinality.ONE_MANY;
    }

    @Override
    public boolean isOne(Enum<Cardinality> crdnlty) {
      return crdnlty == Cardinality.ZERO_ONE || crdnlty == Cardinality.ONE_ONE;
    }

    @Override
    public boolean isDummy() {
      return isDummy;
    }

    @Override
    public Set<String> getAvailableProperties() {
      return null;
    }

    @Override
    public JoinFilterType getJoinFilterType() {
      return null;
    }

    @Override
    public MetadataType getObjectType() {
      return null;
    }

    @Override
    public List<IMetadata> getChildMetadataObjects() {
      return null;
    }

    @Override
    public List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
      return null;
    }

    @Override
    public boolean isVisible(boolean bln) {
      return false;
    }

    @Override
    public String getFJOAdvancedProperty() {
      return null;
    }

    @Override
    public boolean isHidden() {
      return false;
    }
  }
  
  /**
   * Walks up the parent chain starting with qi itself. It returns the first query subject, or the
   * first folder whose data type is the multiset type, and passes over plain folders and items.
   * Returns null if the chain ends without either, including when qi is null.
   */
  static public IMetadata getOwnerQuerySubjectOrMultiSetFolder(IMetadata qi) {
    IMetadata parent = qi;
    while (parent != null) {
      if (parent instanceof IQueryItemFolder) {
        IDataType dt = parent.getDataType();
        if (MultisetType.MULTISETTYPE.equals(dt)) {
          return parent;
        }
      } else if (parent instanceof IQuerySubject) {
        return parent;
      }
      parent = parent.getParentObject();
    }

    return null;
  }

  /**
   * Get all QSs and Multiset:true folders. Then infer and get all logical joins in between
   * as well.
   * 
   * @param qs input querysubject (to traverse)
   * @param rtQuerySubjects output only, may be null
   * @param allJoins output only, may be null
   * @return false if a multiset folder has no cardinality
   */
  static public boolean getQuerySubjectAndMultiSetFoldersAndRelationships(
    IQuerySubject qs, Set<IMetadata> rtQuerySubjects, List<IMetadata> allJoins) {
    // The stack holds the chain of enclosing query subjects and multiset folders during the walk;
    // it starts empty because buildDummyJoins pushes the root query subject itself.
    LinkedList<IMetadata> stack = new LinkedList<>();
    return buildDummyJoins(qs, stack, rtQuerySubjects, allJoins);
  }

  /**
   * Recursive depth-first walk that pushes obj onto the stack when it is a query subject or
   * multiset folder, so that stack.getLast() is the nearest such owner of obj's children. For each
   * multiset folder child it records a dummy relationship from that owner to the child, then
   * recurses into every child. Example: query subject Q holding multiset folder F, which holds
   * multiset folder G, yields the joins Q <--> F and F <--> G.
   */
  private static boolean buildDummyJoins(IMetadata obj, LinkedList<IMetadata> stack,
    Set<IMetadata> rtQuerySubjects, List<IMetadata> allJoins) {
    boolean bPop = false;
    if (obj instanceof IQuerySubject) {
      stack.addLast(obj);
      bPop = true;
      if (rtQuerySubjects != null) {
        rtQuerySubjects.add(obj);
      }
    }
    if (obj instanceof IQueryItemFolder) {
      IDataType dt = ((IQueryItemFolder) obj).getDataType();
      if (MultisetType.MULTISETTYPE.equals(dt)) {
        stack.addLast(obj);
        bPop = true;
        if (rtQuerySubjects != null) {
          rtQuerySubjects.add(obj);
        }
      }
    }
    List<IMetadata> children = obj.getChildMetadataObjects();
    for (IMetadata child : children) {
      if (child instanceof IQueryItemFolder) {
        IDataType dt = ((IQueryItemFolder) child).getDataType();
        if (MultisetType.MULTISETTYPE.equals(dt)) {
          IQueryItemFolder folder = ((IQueryItemFolder) child);
          IRelationship.Cardinality parentCard = folder.getParentCardinality();
          IRelationship.Cardinality card = folder.getCardinality();
          // A missing cardinality aborts the whole walk with false; joins and subjects added
          // before this point stay in the output collections.
          if (parentCard == null || card == null) {
            return false;
          }
          if (allJoins != null) {
            // The left cardinality is the folder's parent cardinality and the right is its own,
            // matching the owner-to-folder direction of the id.
            ODataRelationship dummy = new ODataRelationship(stack.getLast(), child, parentCard, card, true);
            allJoins.add(dummy);
          }
        }
      }
      // A failure anywhere below propagates straight up without visiting the remaining siblings.
      if (!buildDummyJoins(child, stack, rtQuerySubjects, allJoins)) {
        return false;
      }
    }
    // Pops only what this call pushed, so the stack is back to the caller's owner before the next
    // sibling is walked.
    if (bPop) {
      stack.removeLast();
    }
    return true;
  }
  
  /**
   * Returns null whenever createUndirectedGraph does. That call fills involvedQS, whose ids become
   * the terminal nodes of the shortest path tree. The path edges are mapped back to relationship
   * objects through mapLookUp and added as a single join path.
   */
  public static FactFinder createFactFinder(PlanningEnvironment environment, IQuerySubject qs,
    Set<IMetadata> usedItems, Set<IMetadata> involvedQS) {
    HashMap<String, IMetadata> mapLookUp = new HashMap<>();
    HashMap<String, IMetadata> idToJoin = new HashMap<>();
    IUndirectedGraph graph = createUndirectedGraph(environment, qs, usedItems, involvedQS,
      mapLookUp, idToJoin);
    if (graph == null) {
      return null;
    }

    // A one-element array so getShortestPathTree can write the total weight back.
    int[] totalWeight = new int[1];
    ArrayList<String> myNodes = new ArrayList<>();
    for (IMetadata m : involvedQS) {
      myNodes.add(m.getID());
    }
    ArrayList<String> nodesInPath = new ArrayList<>();
    ArrayList<String> onlyPath = new ArrayList<>();
    graph.getShortestPathTree(myNodes, nodesInPath, onlyPath, totalWeight);
    
    FactFinder ff = new FactFinder(environment);
    ArrayList<IMetadata> path = new ArrayList<>();
    // onlyPath holds relationship ids, which is how createUndirectedGraph keyed mapLookUp.
    for (String sj : onlyPath) {
      path.add(mapLookUp.get(sj));
    }
    ff.addJoinPath(path);
    return ff;
  }
  
  /**
   * Fills involvedQS with the owners of the used items and mapLookUp with relationship id to
   * relationship; idToJoin is handed to buildGraph. Returns null when a used item belongs to a
   * query subject other than qs, when fewer than two distinct owners are found, when a multiset
   * folder lacks a cardinality, or when no joins exist.
   */
  public static IUndirectedGraph createUndirectedGraph(PlanningEnvironment environment, IQuerySubject qs,
    Set<IMetadata> usedItems, Set<IMetadata> involvedQS,
    HashMap<String, IMetadata> mapLookUp, HashMap<String, IMetadata> idToJoin) {
    //build up involvedQS
    for (IMetadata modelObj : usedItems) {
      IMetadata ownerQS = null;
      if (modelObj instanceof IQueryItem) {
        IQuerySubject theParentQS = ((IQueryItem) modelObj).getQuerySubject();
        // This is a reference comparison, so the item must belong to this exact qs instance.
        if (qs != theParentQS) {
          return null;
        }
        // The owner is either qs itself or the multiset folder nearest above the item.
        ownerQS = getOwnerQuerySubjectOrMultiSetFolder(modelObj);
      } else if (modelObj instanceof IQuerySubject) {
        if (qs != modelObj) {
          return null;
        }
        ownerQS = modelObj;
      } else if (modelObj instanceof IQueryItemFolder) {
        IQuerySubject theParentQS = ((IQueryItemFolder) modelObj).getQuerySubject();
        if (qs != theParentQS) {
          return null;
        }
        ownerQS = getOwnerQuerySubjectOrMultiSetFolder(modelObj);
      }
      // Item kinds other than the three above contribute no owner; the set collapses duplicate
      // owners.
      if (ownerQS != null) {
        involvedQS.add(ownerQS);
      }
    }

    // With a single owner, for example when every item sits directly under qs, there is nothing to
    // join.
    if (involvedQS.size() <= 1) {
      return null;
    }
    
    //retrieve all joins
    List<IMetadata> allJoins = new ArrayList<>();
    // Passing null for the subject set collects only the joins.
    if (!getQuerySubjectAndMultiSetFoldersAndRelationships(qs, null, allJoins) || allJoins.isEmpty()) {
      return null;
    }

    for (IMetadata j : allJoins) {
      mapLookUp.put(j.getID(), j);
    }
    return RQPUtilities.buildGraph(environment, allJoins, idToJoin, null);
  }
  
  /**
   * Returns true at the first data source with an OData interface, and false for an empty list.
   */
  public static boolean isUsingOData(PlanningEnvironment environment) {
    MetadataConnection metadataConnection = environment.getMetadataConnection();
    List<IModelDataSource> datasources = metadataConnection.getModelDataSources();
    for (IModelDataSource datasource : datasources) {
      if (DataSourceTypeEnum.isOData(datasource.getInterface())) {
        return true;
      }
    }
    return false;
  }
  
  public static boolean isUsingJSON(PlanningEnvironment environment) {
    MetadataConnection metadataConnection = environment.getMetadataConnection();
    List<IModelDataSource> datasources = metadataConnection.getModelDataSources();
    for (IModelDataSource datasource : datasources) {
      if (DataSourceTypeEnum.isJSON(datasource.getInterface())) {
        return true;
      }
    }
    return false;
  }
}
