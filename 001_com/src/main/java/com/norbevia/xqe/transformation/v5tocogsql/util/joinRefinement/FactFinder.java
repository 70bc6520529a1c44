package com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.IDeterminant;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQueryItemFolder;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.IRelationshipShortcut;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.dynamic.DMQuerySubject;
import com.norbevia.xqe.metadata.dynamic.DMRelationship;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.StringSetComparator;
import com.norbevia.xqe.transformation.v5tocogsql.util.determinants.Determinants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The FactFinder class determines which entities in a RQP are facts.
 * 
 * <p>The FactFinder object receives a set of join paths between query entities along with the corresponding join 
 * cardinalities and adds said joins to a collection of trees. Each tree represents a different fact. The root node of 
 * each tree is a fact entity while the descendant nodes of each root node are the dimensions that are joined to their 
 * respective root node (the corresponding join is stored in the node that does the joining). 
 * 
 * <p>Note: a dimension for one fact could be a fact for a different dimension.
 * 
 * <p>The FactFinder also has methods that can show the trees of entities that the request represents.
 */ 
public class FactFinder {
   public final static String COMMA_SPACE     = ", ";
   private List<FFNode> mTreeRoots;
   HashMap<IMetadata, FFNode> mNodeMap;
   boolean  mIsValid = true;
   
   private boolean mIsFirstFactRetained = false;
   private ResponseMessage mRetainAlphaFirstFactWarningMsg = null;
   
   private int         mNodeCount = 0;
   public final static String  SEMI_COLON_SPACE         = "; ";
   public final static String  CLOSE_PAREN          = ")";
   public final static String  NEW_LINE_CHARACTER    = "\n";
   public final static String  NEW_TAB_CHARACTER       = "\t";
   
   // Key is query subject and value is detinfo 
   HashMap<IMetadata, DETQuerySubjectInfo> mDETQuerySubjects;  // qs, det info in the incoming request

   // fact no -> key is query subject and value is detinfo: after adding the new fact tree, it's DETQS
   List<HashMap<IMetadata, DETQuerySubjectInfo>> mDETQuerySubjectsFacts;

   // fact no -> key is query subject and value is key list
   List<HashMap<IMetadata, List<IMetadata>>> mDETQuerySubjectsKeysFacts;  
   
   HashMap<FFNode, HashMap<IMetadata, List<IMetadata>>> mSupportedDetQueryItems;  // fact node->qs->list of supported query items
   
   boolean  mFactHasDetQS;
   
   PlanningEnvironment mEnv;  
   
   /**
    * Class collects information about a particular DET qs. 
    */
   class DETQuerySubjectInfo {
      IDeterminant mDeterminant;
      boolean mUniqueRow;
      List<IMetadata> mKeys;
      List<IMetadata> mColIds;
      FFNode mBranchNode;
   }
   /**
    * Class represents a join from one entity or alias to another (target). This class
    * is mostly used by the ordering algorithm to consistently order join paths within a 
    * request.
    */
   class JoinInfo  {

      String mLeftNode;
      String mRightNode;
      
      JoinInfo(String node1, String node2) {
         // Orders the two entity names so a join and its reverse give the same pair; a path
         // joining A to B and one joining B to A therefore compare as duplicates.
         if ( node1.compareTo(node2) < 0 ) {
            mLeftNode = node1; 
            mRightNode = node2;
         } else {
            mLeftNode = node2;
            mRightNode = node1;
         }
      }
   
   } // class JoinInfo
   class PathInfo implements Comparable<PathInfo> {
      private TreeSet<String> mJoinEntityNames  = new TreeSet<String>(); // Stores ordered set of joined entity pairs for joins within the path.
      private List<IMetadata>       mInputPath = null; // Stores the entire input join path  

      PathInfo(List<IMetadata> joinPath) {
         mInputPath = joinPath;
         for (IMetadata jn : joinPath) {
            IRelationship join = (IRelationship)jn;       
            
            JoinInfo jnInfo = new JoinInfo (join.getLeftRefObjectId(), join.getRightRefObjectId());
            // The pair key is the plain concatenation of the two ordered names with no separator,
            // so "AB"+"C" and "A"+"BC" give the same key.
            String joinEntityNames = jnInfo.mLeftNode.concat(jnInfo.mRightNode);
            mJoinEntityNames.add (joinEntityNames);
         }
      }

      public List<IMetadata> getInputPath () {
         return mInputPath;
      }

      @Override
      public int compareTo (PathInfo that) {
         // Paths compare by the sorted set of entity pairs they join, not by the relationships
         // themselves, so two paths using different joins between the same pairs are treated as
         // equal.
         StringSetComparator strSetComparator = new StringSetComparator();
         return strSetComparator.compare(this.mJoinEntityNames, that.mJoinEntityNames);
      }
   }
   
   // configuration value, read once and cached for all FactFinder instances
   private static Boolean factFinderUsesEquiJoins = null;
   
   /**
    * Creates a FactFinder object.
    * 
    * @param environment
    *             the PlanningEnvironment object that contains the planning level for query and some other environment 
    *             information
    */
   public FactFinder(PlanningEnvironment environment) {
      mTreeRoots = new ArrayList<FFNode>();
      mNodeMap = new HashMap<IMetadata, FFNode>();
      mFactHasDetQS = false;
      mDETQuerySubjectsFacts = new ArrayList<HashMap<IMetadata, DETQuerySubjectInfo>>();
      mDETQuerySubjectsKeysFacts = new ArrayList<HashMap<IMetadata, List<IMetadata>>>();
      mDETQuerySubjects = new HashMap<IMetadata, DETQuerySubjectInfo>();
      mSupportedDetQueryItems = new HashMap<FFNode, HashMap<IMetadata, List<IMetadata>>>();
      
      mEnv = environment;
   } // constructor FactFinder
   
   /**
    * Add a join path to the fact trees. Each relationship in the path is added according to the cardinality 
    * of its two sides.
    */
   public void addJoinPath(List<IMetadata> path) {
      if (path == null) {
         return;
      }
      for (IMetadata pathMember : path) {
         if (pathMember instanceof IRelationship) {
            IRelationship join = (IRelationship)pathMember;
            addRelationship(join, join.getLeftCardinality(), join.getRightCardinality());
         } 
      }
   } // addJoinPath()
   
   /**
    * Add join paths to the fact finder.
    */
   public void addJoinPaths(List<List<IMetadata>> joinPaths) {
      // there might be duplicate paths, filter them out
      List<List<IMetadata>> nonDuplicatePaths = filterOutDuplicatePaths(joinPaths);
      
      for (List<IMetadata> path : nonDuplicatePaths) {
         addJoinPath(path);
      }
   } // addJoinPaths()
   
   /**
    * Get all the physical entities including shortcut targets from a list of entities.
    */
   public TreeSet<IMetadata> getPhysicalEntities(List<IMetadata> entities) {
      TreeSet<IMetadata> physicalEntities = new TreeSet<IMetadata>();
      
      for (IMetadata ent : entities) {
         // A member reached through a shortcut is counted as the shortcut object, so it matches
         // fact entities that were stored under the shortcut.
         if (ent instanceof IAccessedViaShortcut) {
            IAccessedViaShortcut sc = (IAccessedViaShortcut)ent;
            if (sc.isAccessedViaShortcut()) {
               physicalEntities.add(sc.getShortcut());
            } else {
               physicalEntities.add(ent);
            }
         } else {
            physicalEntities.add(ent);
         }   
      } // for
   
      return physicalEntities;
   } // getPhysicalEntities()
   
   /**
    * Returns the number of facts used by this set of entities or more precisely, the number of entities in this set 
    * that are defined as Facts.
    */
   public int getFactsInEntitiesToJoin(List<IMetadata> entitiesToJoin) {
      TreeSet<IMetadata> setFactQuerySubjects = new TreeSet<IMetadata>();
      getFactQuerySubjects(setFactQuerySubjects);
   
      TreeSet<IMetadata> setEntitiesToJoin = getPhysicalEntities(entitiesToJoin);
      // Keeps only the join entities that belong to some fact node (including aliases), so the
      // result counts fact entities rather than fact trees.
      setEntitiesToJoin.retainAll(setFactQuerySubjects);
      return setEntitiesToJoin.size();
   } // getFactsInEntitiesToJoin()
   
   /**
    * Returns whether the FactFinder object is valid.
    */
   public boolean isValid() {
      return mIsValid;
   }
   
   /**
    * return whether any of the fact trees has a det qs
    * 
    * @return true if it has det qs
    */
   public boolean hasFactWithDetQS () {
      return mFactHasDetQS;
   }
   
   /**
    * get the supported qs and items for a node in the tree
    */
   public List<IMetadata> getSupportedQueryItems(FFNode node) {
      HashMap<IMetadata, List<IMetadata>> qs2Items = mSupportedDetQueryItems.get(node);
      
      // Null means this node carries no determinant items, either because it was never registered
      // or because its map is empty.
      if (qs2Items == null || qs2Items.size() == 0) {
         return null;
      }
      
      List<IMetadata> supportedQIs = new ArrayList<IMetadata>();
      for (IMetadata qs : qs2Items.keySet()) {
         supportedQIs.addAll(qs2Items.get(qs));
      }

      return supportedQIs;
   }

   /**
    * Returns a sorted list of Facts.
    */
   public void getFactNodes(TreeSet<FFNode> factNodes) {
      factNodes.addAll(mTreeRoots);
   }

   /**
    * Returns a sorted list of Dimensions.
    */
   public void getDimensionNodes(TreeSet<FFNode> dimensionNodes) {
      for (FFNode factNode : mTreeRoots) {
         factNode.getBranches(dimensionNodes);
      }
   }

   /**
    * Returns a sorted list of Fact entities.
    */
   public void getFactQuerySubjects(TreeSet<IMetadata> factQuerySubjects) {
      TreeSet<FFNode> factNodes = new TreeSet<FFNode>();
      getFactNodes(factNodes);
      getNodeEntities(factNodes, factQuerySubjects);
   }

   /**
    * Returns a sorted list of Dimension entities.
    */
   public void getDimensionQuerySubjects(TreeSet<IMetadata> dimensionQuerySubjects) {
      TreeSet<FFNode> dimensionNodes = new TreeSet<FFNode>();
      getDimensionNodes(dimensionNodes);
      getNodeEntities(dimensionNodes, dimensionQuerySubjects);
   }

   /**
    * Returns the number of facts in the FactFinder object.
    */
   public int getNumberOfFacts() {
      return mTreeRoots.size();
   }

   /**
    * Returns the number of aliases of a node.
    */
   public int getNumberOfAliases(FFNode node) {
      // The count includes the node's own entity, so a node with no 1:1 partners returns 1.
      int numOfAliases = node.mAliasIds.size();
      return numOfAliases;
   }

   /**
    * Collects the relationships that connect a node to its aliases and, recursively, to its branches.
    */
   public void getJoins(FFNode node, TreeSet<IMetadata> joins) {
      joins.addAll(node.mAliasJoins);

      Set<FFNode> branchKeySet = node.mBranches.keySet();
      for (FFNode branchKey : branchKeySet) {
         TreeSet<IMetadata> branchJoinSet = node.mBranches.get(branchKey);
         joins.addAll(branchJoinSet);

         getJoins(branchKey, joins);
      }
   }

   /**
    * Returns a Set of branches for a node.
    */
   public Set<FFNode> getBranches(FFNode node) {
      Set<FFNode> branchKeySet = node.mBranches.keySet();
      return branchKeySet;
   }

   /**
    * Dumps a string containing the content of the FactFinder object.
    */
   public void dump(StringBuilder msg, boolean doDumpJoins, boolean doDumpSharedDimensions) {
      if (doDumpJoins) {
         IMessageKey.Param0 messageKey = XQEMessageKeys.PLN_MultifactJoinInfoHeader;
         Locale locale = XQEMessages.getCurrProductLocale();
         String joinMessage = XQEMessages.getMessage(messageKey, locale);
         msg.append(joinMessage);
         msg.append(NEW_LINE_CHARACTER);
         msg.append(NEW_LINE_CHARACTER);
      }
      
      IMessageKey.Param0 messageKey = XQEMessageKeys.PLN_MultifactFactStreamHeader;
      Locale locale = XQEMessages.getCurrProductLocale();
      String factStream = XQEMessages.getMessage(messageKey, locale); 
      
      int iCount = 0;
      TreeSet<FFNode> shared = new TreeSet<FFNode>();
      for (FFNode root : mTreeRoots) {
         msg.append(factStream);
         msg.append(NEW_LINE_CHARACTER);
         Stack<FFNode> pathFromRoot = new Stack<FFNode>();
         dumpNodeTree(msg, root, 0, pathFromRoot, doDumpJoins);
         
         TreeSet<FFNode> branches = new TreeSet<FFNode>();
         root.getBranches(branches);
         // The first fact seeds the shared set; each later fact intersects it, so only dimensions
         // reachable from every fact stay in it.
         if (iCount == 0) {
            shared.addAll(branches);
         } else {
            TreeSet<FFNode> results = new TreeSet<FFNode>(branches);
            results.retainAll(shared);
            shared = results;
         }
         iCount++;
      }
      
      if (doDumpSharedDimensions) {
         msg.append("\nShared Dimensions:\n");
         for (FFNode sharedElement : shared) {
            Stack<FFNode> pathFromRoot = new Stack<FFNode>();
            dumpNodeTree(msg, sharedElement, 0, pathFromRoot, doDumpJoins);
         }
      }
      
      msg.append(NEW_LINE_CHARACTER);
   } // dump()

   /**
    * Add a relationship to the set of fact trees.
    */
   private void addRelationship(IRelationship join, Enum<IRelationship.Cardinality> fromCard, Enum<IRelationship.Cardinality> toCard) {

      IMetadata leftRefObj = join.getLeftRefObject();
      IMetadata rightRefObj = join.getRightRefObject();
      
      // If we have a shortcut to a relationship, and the shortcut is reversed,
      // then we reverse the left and right ref objects
      //
      if(join instanceof IRelationshipShortcut) {
         IRelationship targetRelationship = ((IRelationshipShortcut)join).getRelationshipRefObject();
         IMetadata targetLeftRefObj = targetRelationship.getLeftRefObject();
         IMetadata targetRightRefObj = targetRelationship.getRightRefObject();

         IMetadata tempLeftRefObj = leftRefObj;
         IMetadata tempRightRefObj = rightRefObj;
         // Shortcut ends are resolved to their targets only for this comparison; the swapped
         // values are still the shortcut's own ref objects.
         if (tempLeftRefObj instanceof IShortcut) {
             IShortcut shortcut = (IShortcut)leftRefObj;
             tempLeftRefObj = shortcut.getTarget();
         }
         if (tempRightRefObj instanceof IShortcut) {
             IShortcut shortcut = (IShortcut)rightRefObj;
             tempRightRefObj = shortcut.getTarget();
         }
         
         // Identity comparison: the swap happens only when the ends are the same objects as the
         // target's ends, crossed.
         if(targetLeftRefObj == tempRightRefObj && targetRightRefObj == tempLeftRefObj) {
            leftRefObj = join.getRightRefObject();
            rightRefObj = join.getLeftRefObject();
         }
      }

      // fromCard belongs to the left side and toCard to the right, so a many-to-one join is passed
      // on with the one side first.
      if (join.isOne(fromCard)) {
         if (join.isOne(toCard)) {
            addOneToOneRelationship(leftRefObj, rightRefObj, join);
         } else if (join.isMany(toCard)) {
            addOneToManyRelationship(leftRefObj, rightRefObj, join);
         } else {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "addRelationship():  Illegal toCard encountered.");
         }

      } else if (join.isMany(fromCard)) {
         if (join.isOne(toCard)) {
            addOneToManyRelationship(rightRefObj, leftRefObj, join);
         } else if (join.isMany(toCard)) {
            // A many-to-many relationship cannot be placed in any fact tree and stops planning
            // with an error.
            throw new XQERuntimeException(XQEMessageKeys.PLN_IllegalN2NRelationship, join.getLeftRefObjectId(), join.getRightRefObjectId());
         }
      } else {
         throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "addRelationship():  Illegal fromCard encountered.");
      }

   } // addRelationship()

   /**
    * Adds a 1:1 relationship to the fact trees. If neither of the related entities is in any of the trees, then they are
    * added as a new aliased node which becomes a tree root.
    * 
    * If one of the entities is already a node in a tree, then that node keeps track of the new join aliased entity.
    * 
    * If both entities are nodes in the tree, the nodes are merged into one aliased node.
    */
   private void addOneToOneRelationship(IMetadata idOne, IMetadata idTwo, IMetadata join) {
      FFNode idOneNode = mNodeMap.get(idOne);
      FFNode idTwoNode = mNodeMap.get(idTwo);

      // Neither end is known yet: one node holds both entities as aliases and starts a new tree
      // root.
      if (idOneNode == null && idTwoNode == null) {
         idOneNode = new FFNode(idOne, mNodeCount++);
         idOneNode.addAlias(idTwo, join);
         mNodeMap.put(idOne, idOneNode);
         mNodeMap.put(idTwo, idOneNode);
         
         mTreeRoots.add(idOneNode);
      } else if (idOneNode != null && idTwoNode != null) {
         // Both ends already map to the same node, so the join is only recorded as a further alias
         // join.
         if (idOneNode == idTwoNode) {
            idOneNode.addAlias(idOne, join);
         } else {
            // Check if one of the two nodes does not have any parents, and make this the "surviving" node.
            if (idOneNode.isParentsEmpty() && (!idTwoNode.isParentsEmpty())) {
               copyNodeAndUpdateNodeMap(idOneNode, idTwoNode, idOne, join);
            } else {
               copyNodeAndUpdateNodeMap(idTwoNode, idOneNode, idTwo, join);
            }
         }
      } else {
         if (idOneNode != null) {
            idOneNode.addAlias(idTwo, join);
            mNodeMap.put(idTwo, idOneNode);
         } else {
            idTwoNode.addAlias(idOne, join);
            mNodeMap.put(idOne, idTwoNode);
         }
      }
   } // addOneToOneRelationship()
   
   /**
    * Adds a 1:N relationship to the fact trees. Nodes are created for entities that are not yet in any tree. The 
    * one side node is added to the branches of the many side node (keeping the join in the branch join set), 
    * the one side node stops being a tree root and a newly created many side node becomes one.
    * 
    * Afterwards both sides are checked for loops in the join paths.
    */
   private void addOneToManyRelationship(IMetadata oneSide, IMetadata manySide, IRelationship join) {
      FFNode manyNode = mNodeMap.get(manySide);
      boolean manySideWasPresent = true;
      if (manyNode == null) {
         manySideWasPresent = false;
         manyNode = new FFNode(manySide, mNodeCount++);
         mNodeMap.put(manySide, manyNode);
      }

      FFNode oneNode = mNodeMap.get(oneSide);
      if (oneNode == null) {
         oneNode = new FFNode(oneSide, mNodeCount++);
         mNodeMap.put(oneSide, oneNode);
      } 

      // mParents is updated before the duplicate check, so a repeated join between the same two
      // nodes can add the parent again.
      oneNode.mParents.add(manyNode);
      TreeSet<IMetadata> branchJoinSet = manyNode.mBranches.get(oneNode);
      // This branch already exists; only the extra join is recorded and the root list and loop
      // checks are skipped.
      if (branchJoinSet != null) {
         branchJoinSet.add(join);
         return;
      }

      branchJoinSet = new TreeSet<IMetadata>();
      branchJoinSet.add(join);
      manyNode.mBranches.put(oneNode, branchJoinSet);

      // The one side is now a dimension of the many side, so it can no longer be a fact root.
      if (mTreeRoots.contains(oneNode)) {
         mTreeRoots.remove(oneNode);
      } 
      
      // A many side that was already present keeps its current role; only a newly created many
      // node becomes a root.
      if (manySideWasPresent == false) {
         mTreeRoots.add(manyNode);
      }
      
      // check the many side: exists a path oneSide -> ... -> manySide?
      List<FFNode> visitedNodes = new ArrayList<FFNode>();
      // Walks parent links from each end; reaching a node that already aliases the starting entity
      // means the joins form a cycle and the finder is marked invalid.
      checkManyToManyLoop(manySide, manyNode, visitedNodes);
      
      // check the one side: exists a path manySide -> ... -> oneSide?
      visitedNodes.clear();
      checkManyToManyLoop(oneSide, oneNode, visitedNodes);
   } // addOneToManyRelationship()

   /**
    * add visited nodes into chain, check two nodes in the chain, if one path from startingEntity exists a node
    * that has the same alias (origin from the same entity). 
    */
   private void checkManyToManyLoop(IMetadata startingEntity, FFNode currentNode, List<FFNode> visitedNodes) {
      // Once one loop is found, further searching stops so that only one warning is issued.
      if (currentNode == null || mIsValid == false){
         return;
      }
      
      // Nodes stay in the list after their subtree is searched, so the warning can name entities
      // from side branches as well as the loop itself.
      visitedNodes.add(currentNode);
      
      // iterate all its parents
      for (Iterator<FFNode> nodeParents = currentNode.mParents.iterator(); nodeParents.hasNext();) {
         if ( mIsValid == false){
            return;
         }
         
         FFNode nodeParent = nodeParents.next();
         if (nodeParent.mAliasIds.contains(startingEntity)) {
            // find a loop
            visitedNodes.add(nodeParent);
            // The warning names every alias entity of every visited node, in sorted order, not
            // just the loop.
            nagLoopInJoinPath (visitedNodes);
            mIsValid = false;
            return;
         } else {
            // recurrsive check it
            checkManyToManyLoop(startingEntity, nodeParent, visitedNodes);
         }
      }
   } // checkManyToManyLoop()

   /**
    * add a planning response message about a loop in the join path, naming the entities involved.
    */
   private void nagLoopInJoinPath (List<FFNode> nodes) {
      TreeSet<String> qsNames = getNamesFromListOrdered (nodes);
      StringBuilder s = new StringBuilder();
      for (String name : qsNames){
         if (s.length() > 0) {
            s.append(COMMA_SPACE);
         }
         s.append(name);
      }

      // Without a planning environment the loop only marks the finder invalid, with no message.
      if (mEnv != null) {
         ResponseMessage responseMsg = new ResponseMessage(1,ResponseMessage.ResponseMessageType.RQP_NODE_TYPE_INT, 
                                              XQEMessageKeys.WRN_LoopDetecedInJoinPath, s.toString());
         mEnv.getResponseMessageFolder().appendPlanningResponseMessage(responseMsg);
      }
   } //nagLoopInJoinPath()

   /**
    * get a set of qs names in a list of FFnodes
    */
   private TreeSet<String> getNamesFromListOrdered (List<FFNode> nodes) {
      TreeSet<String> names = new TreeSet<String>();
      
      for (FFNode node : nodes){
         for (IMetadata entity : node.mAliasIds){
            names.add(entity.getV5UniqueName());
         }
      }
      return names;
   } // getNamesFromListOrdered() 
      
   /**
    * Helper method for 1:1 relationships.  Merges the branches and aliases of the node that is "losing"
    * the manner in which it is referenced into the node that "survives".
    */
   private void copyNodeAndUpdateNodeMap(final FFNode nodeFrom, final FFNode nodeTo,
                                         final IMetadata idFrom, final IMetadata join) {
      // Parents, aliases and alias joins of the losing node are added to the surviving one
      // together with the 1:1 join that caused the merge.
      nodeTo.mParents.addAll(nodeFrom.mParents);
      nodeTo.mAliasIds.addAll(nodeFrom.mAliasIds);
      nodeTo.mAliasJoins.addAll(nodeFrom.mAliasJoins);
      nodeTo.mAliasJoins.add(join);

      // Go through the tree of branches to check for
      // - duplicates
      // - loops in a single join path.
      Set<FFNode> fromBranchKeySet = nodeFrom.mBranches.keySet();
      for (FFNode fromBranch : fromBranchKeySet) {
         TreeSet<IMetadata> fromBranchJoinSet = nodeFrom.mBranches.get(fromBranch);
         
         // The losing node already had the surviving node as a branch; merging them would make a
         // node its own dimension, so the finder is marked invalid with no message.
         if (fromBranch == nodeTo) {
            mIsValid = false;
            return;  // join path loop detected
         }
         
         TreeSet<IMetadata> toBranchJoinSet = nodeTo.mBranches.get(fromBranch);
         if (toBranchJoinSet == null) {
            // The join set object is shared with the losing node, not copied.
            nodeTo.mBranches.put(fromBranch, fromBranchJoinSet);
         } else {
            toBranchJoinSet.addAll(fromBranchJoinSet);
         }

         // Branches of the losing node now hang off the surviving node instead.
         Iterator<FFNode> fromBranchParentIter = fromBranch.mParents.iterator();
         while (fromBranchParentIter.hasNext()) {
            FFNode fromBranchParent = fromBranchParentIter.next();
            if (fromBranchParent == nodeFrom) {
               fromBranchParentIter.remove();
            }
         } // for

         fromBranch.mParents.add(nodeTo);
      } // for

      // Update the map from entity -> node.
      Set<IMetadata> mapKeys = mNodeMap.keySet();
      // Every entity that pointed to the losing node is redirected, including its aliases, so
      // later lookups never return the discarded node.
      for (IMetadata mapKey : mapKeys) {
         FFNode mapValue = mNodeMap.get(mapKey);
         if (mapValue == nodeFrom) {
            mNodeMap.put(mapKey, nodeTo);
         }
      }

      if (mTreeRoots.contains(nodeFrom)) {
         mTreeRoots.remove(nodeFrom);
      }

      // Branches elsewhere that still point at the losing node are moved onto the surviving node
      // in every remaining tree.
      for (FFNode root : mTreeRoots) {
         List<FFNode> pathFromRoot = new ArrayList<FFNode>();
         fixBranchesAfterMerge2Aliases(root, nodeFrom, nodeTo, pathFromRoot);
         if (mIsValid == false) {
            return;
         }
      } // for
   } // copyNodeAndUpdateNodeMap
   
   /**
    * Utility method for 1:1 relationships. After merging the branches of the two related entities, it goes 
    * through the entire tree representing them to update all the joins to reflect the fact that they are being 
    * joined to a new node, that is a blending of two nodes from the previous tree.
    */
   public void fixBranchesAfterMerge2Aliases(FFNode node, FFNode from, FFNode to, List<FFNode> pathFromRoot)
   {
      // pathFromRoot holds only the nodes on the current path from the root, so only a true
      // cycle is reported as a loop.
      if (pathFromRoot.contains(node)) {
         nagLoopInJoinPath (pathFromRoot);
         mIsValid = false;
         return;
      }
      pathFromRoot.add(node);

      // Join sets pointing at the losing node are moved to the surviving node, merged with any set
      // that node already had.
      TreeSet<IMetadata> combinedJoinSet = node.mBranches.get(from);
      if (combinedJoinSet != null) {
         if (node.mBranches.get(to) != null) {
            combinedJoinSet.addAll(node.mBranches.get(to));
         }
         // The put and remove change the branch map before its key set is read below, so the
         // iteration sees the updated keys.
         node.mBranches.put(to, combinedJoinSet);

         node.mBranches.remove(from);
      }

      Set<FFNode> keySet = node.mBranches.keySet();
      for (FFNode key : keySet) {
         fixBranchesAfterMerge2Aliases(key, from, to, pathFromRoot);
         if (mIsValid == false){
            return;
         }
      }
      pathFromRoot.remove(pathFromRoot.size() - 1);
   } // fixBranchesAfterMerge2Aliases()

   /**
    * Utility method that populates a sorted set of all entities inside any one of a set of FFNodes.
    */
   private void getNodeEntities(TreeSet<FFNode> nodes, TreeSet<IMetadata> entities) {
      for (FFNode node : nodes) {
         entities.addAll(node.mAliasIds);
      }
   } // getNodeEntities()
   
   /**
    * Every fact's properties (join info) are dumped into a string followed by a recursive call to the dump all joins 
    * from that fact.
    */
   private void dumpNodeTree(StringBuilder msg, FFNode node, int indentLevel, Stack<FFNode> pathFromRoot, boolean dumpJoins) {
      // In join mode the branch join list supplies the indentation, so tabs are written only when
      // joins are not dumped.
      if (dumpJoins == false) {
         for (int iLevel = 0; iLevel < indentLevel; iLevel++) {
            msg.append(NEW_TAB_CHARACTER);
         }
      }
      
      StringBuilder s = new StringBuilder();
      if (node.mAliasIds.size() > 1) {
         s.append("(Alias entities: ");
      } else {
         s.append("(");
      }
      int iCount = 0;
      for (IMetadata entity : node.mAliasIds) {
         if (iCount > 0) {
            s.append(SEMI_COLON_SPACE);
         }
         s.append(entity.getV5UniqueName());
         iCount++;
      }
      s.append(CLOSE_PAREN);
      
      if (dumpJoins == true) {
         dumpJoins(node.mAliasJoins, 0, s, true);         
      }
      s.append(NEW_LINE_CHARACTER);
      msg.append(s);
      // The node is written before the loop check, so the output up to the repeated node is kept
      // in msg when the exception is thrown.
      if (pathFromRoot.contains(node)) {
         throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "dumpNodeTree():  Loop detected.");
      }
      pathFromRoot.push(node);
      
      Set<FFNode> branchKeySet = node.mBranches.keySet();
      for (FFNode branchKey : branchKeySet) {
         TreeSet<IMetadata> branchJoinSet = node.mBranches.get(branchKey);
         if (dumpJoins == true) {
            dumpJoins(branchJoinSet, indentLevel + 1, msg, false);
         }
         dumpNodeTree(msg, branchKey, indentLevel + 1, pathFromRoot, dumpJoins);
      }
      pathFromRoot.pop();
   } // dumpNodeTree()
   
   /**
    * Every join is dumped into the string separated by SEMI_COLON_SPACE (;) and preceded by any required indentation.
    */
   public static void dumpJoins(TreeSet<IMetadata> joinSet, int indentLevel, StringBuilder str, boolean isAliasJoinSet) {
      // An empty join set writes nothing, not even indentation or brackets.
      if(!joinSet.isEmpty()) {
         for (int iLevel = 0; iLevel < indentLevel; iLevel++) {
            str.append(NEW_TAB_CHARACTER);
         }
      }

      if(isAliasJoinSet && !joinSet.isEmpty()) {
         str.append(" (Alias joins: ");
      } else if (!joinSet.isEmpty()) {
         str.append(" [");      
      }
      
      int iCount = 0;
      for (IMetadata join : joinSet) {
         if (iCount > 0) {
            str.append(SEMI_COLON_SPACE);
         }
         str.append(join.getName());
         iCount++;
      }
      if(isAliasJoinSet && !joinSet.isEmpty()) {
         str.append(CLOSE_PAREN);
      } else if (!joinSet.isEmpty()) {
         str.append("] ");
      }
      
   } // dumpJoins()

   /**
    * Add facts to avoid double counting. Currently this method calls addFacts4DETQuerySubjects() to generate facts for det qs
    */
   public void addFactsToAvoidDoubleCounting(PlanningEnvironment environment, TreeMap<IMetadata, List<IMetadata>> entityToItems) {
      // Determinant facts are not added when a join loop made the trees unusable.
      if (isValid() == false) {   // ignore invalid join path set
         return;
      }
      
      addFacts4DETQuerySubjects(environment, entityToItems);
   }
   
   /**
    * add facts for det qs, put the new generated trees into the fact trees; also generates additional
    * items needed to evaluate the determinant if necessary.
    * 
    * @param environment
    * @param entityToItems
    */
   private void addFacts4DETQuerySubjects(PlanningEnvironment environment, TreeMap<IMetadata, List<IMetadata>> entityToItems) {
      findDETQuerySubjectsInFacts(environment);
      createDeterminantFacts(environment, entityToItems);
   }
   
   /**
    * find if there is any det qs existing in the current facts. There 
    * could be more than one det qs in the same fact tree.
    */
   private void findDETQuerySubjectsInFacts(PlanningEnvironment environment) {
      for (FFNode node : mTreeRoots) {
         findDETQuerySubjectsInOneFact(node, environment);
      }
   }
   
   /**
    * find any the det qs for the fact trees (FFNode tree)
    * 
    * @param node
    */
   private void findDETQuerySubjectsInOneFact(FFNode node, PlanningEnvironment environment) {
      HashMap<IMetadata, DETQuerySubjectInfo> detQSToDetInfo = new HashMap<IMetadata, DETQuerySubjectInfo>();
      HashMap<IMetadata, List<IMetadata>> detQSToKeys = new HashMap<IMetadata, List<IMetadata>>();
      getDETQuerySubjects(node, detQSToDetInfo, detQSToKeys, environment);
      
      if (detQSToDetInfo.isEmpty()) {
         return;
      }
      
      mFactHasDetQS = true;
      // Entries are added per fact that has determinant subjects, so the list index does not match
      // the position in mTreeRoots.
      mDETQuerySubjectsFacts.add(detQSToDetInfo);
      mDETQuerySubjectsKeysFacts.add(detQSToKeys);
      
      mSupportedDetQueryItems.put(node, getQs2QueryItems(detQSToDetInfo));
      
      Iterator<IMetadata> iter = detQSToDetInfo.keySet().iterator();
      while (iter.hasNext()) {
         IMetadata qs = iter.next();
         // don't replace an existing det in mDETQuerySubjects (from a different path) by one at a higher level
         if (mDETQuerySubjects.containsKey(qs)) {
            IDeterminant det1 = mDETQuerySubjects.get(qs).mDeterminant;   // one that has been there
            IDeterminant det2 = detQSToDetInfo.get(qs).mDeterminant;   // one that new coming
            if (Determinants.determinantAtHigherLevel(det2, det1)) {
               continue; 
            }
         }
            
         mDETQuerySubjects.put(qs, detQSToDetInfo.get(qs));
      }
   }
   
   /**
    * for a set of qs, get the the direct supported query items (cols, no expr items)
    * 
    * @param detQSToDetInfo
    * @return
    */
   HashMap<IMetadata, List<IMetadata>> getQs2QueryItems(HashMap<IMetadata, DETQuerySubjectInfo> detQSToDetInfo) {
      HashMap<IMetadata, List<IMetadata>> qs2QueryItems = new HashMap<IMetadata, List<IMetadata>>();
      Iterator<IMetadata> iter = detQSToDetInfo.keySet().iterator();
      while (iter.hasNext()) {
         IMetadata qs = iter.next();
         qs2QueryItems.put(qs, detQSToDetInfo.get(qs).mColIds);
      }
      return qs2QueryItems;
   }
   
   /**
    * find det qs for a fact tree(FFNode: facts, dimensions, etc)
    * 
    * @param node FFNode
    * @param detQSToDetInfo DET QS to detinfo
    * @param detQSToKeys  DET QS to key info
    */
    private void getDETQuerySubjects(FFNode node, HashMap<IMetadata, DETQuerySubjectInfo> detQSToDetInfo, HashMap<IMetadata, List<IMetadata>> detQSToKeys, PlanningEnvironment environment) {
       // first recurrsively go down all branches
       TreeMap<FFNode, TreeSet<IMetadata>> branches = node.getDirectBranches();
       Set<FFNode> branchKeys = branches.keySet();
       for (FFNode branch : branchKeys) {
          // Branches are searched depth first before the current join is looked at, so every
          // dimension in the tree is checked.
          getDETQuerySubjects(branch, detQSToDetInfo, detQSToKeys, environment);
          
          // find the join for this fact and dimension, only one join is used now 
          TreeSet<IMetadata> joins = node.getJoinsForChild(branch);
          // Only a branch joined by exactly one relationship is considered; with several joins no
          // determinant is chosen.
          if (1 != joins.size()) {   
             continue;
          }
          
          IMetadata entity = branch.getEntity();
          
          // find a determinant in the child entity that matches the items used in the join
          IDeterminant det = (IDeterminant) findDeterminantForTheJoin(entity, joins.first(), environment);
          
          if (det == null) {
             continue;   // could not find a usable joinitems to join to the det
          }
          
          // now object references
          List<IMetadata> keys = new ArrayList<IMetadata>();
          List<IMetadata> items = new ArrayList<IMetadata>();
          Determinants.getQueryItemsAtOrAboveTheDeterminant(entity, det, items, keys);
          
          // create the det info
          DETQuerySubjectInfo detInfo = new DETQuerySubjectInfo();
          detInfo.mBranchNode = branch;
          detInfo.mDeterminant = det;
          detInfo.mKeys = keys;
          detInfo.mColIds = items;
          detInfo.mUniqueRow = det.getIdentifiesRow();

          // keep the existing one if the current det is at a higher level
          if (detQSToDetInfo.containsKey(entity)) {
             // When the same entity is reached by several branches, the determinant at the lower
             // level is kept.
             if (Determinants.determinantAtHigherLevel(det, detQSToDetInfo.get(entity).mDeterminant)) {
                continue;   
             }
          }
          
          detQSToDetInfo.put(entity, detInfo);
          detQSToKeys.put(entity, keys);

       }
    } // getDETQuerySubjects()
    
    /**
     * find a determinant of the entity's query subject for the items used in the join; only items directly
     * under that query subject are considered
     * 
     * @param entity
     * @param join
     * @param environment
     * @return the determinant, or null if none is found
     */
    private IMetadata findDeterminantForTheJoin(IMetadata entity, IMetadata join, PlanningEnvironment environment) {
       // Dimensions never supply a determinant here.
       if (entity instanceof IDimension) {
          return null;
       }

       IQuerySubject qs = null;
       // A shortcut is cast to a query subject target and a folder is resolved to its owning query
       // subject; any other entity is assumed to be a query subject.
       if (entity.getObjectType() == MetadataType.SHORTCUT) {
          qs = (IQuerySubject) ((IShortcut)entity).getTarget();
       } else if (entity.getObjectType() == MetadataType.FOLDER) {
          qs = ((IQueryItemFolder)entity).getQuerySubject();
       } else {
          qs = (IQuerySubject)entity;
       }

       if (qs.getDeterminants() == null || qs.getDeterminants().isEmpty()) {
          return null;  // if there is no det info, try other qs in the fact tree
       }
       
       // Only items of this query subject, compared by unique name, are kept; an item from the
       // other side of the join or from a calculation outside it is dropped.
       List<IMetadata> queryItems  = getQueryItemsFromJoin((IRelationship)join, environment);
          
       // check if they are directly created from the items
       Iterator<IMetadata> iter = queryItems.iterator();
       while (iter.hasNext()) {
          // remove any items that don't come directly from the qs
          Object obj = iter.next();
          if ( ! (obj instanceof IQueryItem)) {
             iter.remove();
             continue;
          }
          
          IQueryItem qi = (IQueryItem)obj;
          
          // find its qs
          IQuerySubject qs2 = qi.getQuerySubject();
          if (qs2 == null) {
             iter.remove();
             continue;
          }
          
          // verify if the same as the qs in the fact tree
          if (! qs.getV5UniqueName().equals(qs2.getV5UniqueName())) {
             iter.remove();
          }
       }

       if (queryItems.size() > 0) {
          Determinants detInfo = new Determinants();
          // The determinant is chosen from the join items only, so it reflects the grain at which
          // the fact joins this query subject.
          detInfo.instantiate(new HashSet<IMetadata>(queryItems), true);
          return detInfo.getOneDeterminant();
       } else {
          return null;
       }
    } // findDeterminantForTheJoin()
    
    /**
     * get query items in a join, put it here to put together the code for facts support
     * 
     * @param join
     * @param environment
     * @return
     */
    private List<IMetadata> getQueryItemsFromJoin(IRelationship join, PlanningEnvironment environment) {
       IXQEQueryNode enode = RQPUtilities.createV5ValueExpression(join, environment, null);
       if (enode == null) {
          return new ArrayList<IMetadata>();
       }
       
       // Get a list of metadata referenced by the join expression.
       List<IMetadata> metadata = null;
       if (factFinderUsesEquiJoins == null) {
          // Reads the setting once, with true as the default, when equi-join analysis has not yet
          // been decided.
          factFinderUsesEquiJoins = environment.getMultiRequestContext().fetchBooleanConfiguration("queryPlanning.FactFinderUsesEquiJoins.[@enabled]", true);
       }
       if (factFinderUsesEquiJoins) {
          metadata = new ArrayList<IMetadata>();
          // Any non-equi shape clears the list, so no determinant is found for that join.
          if (!getQueryItemsFromEquiJoinExpression(enode, environment, metadata))
             metadata.clear();
       } else {
          metadata = getQueryItemsFromV5ExpressionNode(enode, environment); 
       }
       // The expression tree is built only for this analysis and is detached before the items are
       // returned.
       enode.detach();
       return metadata;
    } // getQueryItemsFromJoin()
    
    /**
     * Collects the items of a join expression made only of ANDs of equality comparisons between identifiers.
     * Returns false for any other kind of expression.
     */
    private boolean getQueryItemsFromEquiJoinExpression(IXQEQueryNode exprNode, PlanningEnvironment environment, List<IMetadata> metadata) {
      MetadataConnection mc = environment.getMetadataConnection();
      switch (exprNode.getNodeType()) {
      // Node type codes: a logical node passes only with sub type 0, a comparison only with sub
      // type 2; anything else fails the whole expression.
      case V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP: // logical expression
        if (((V5LogicalExpression)exprNode).getSubType() != V5LogicalExpression.SUBTYPE_AND) {
          // only AND is accepted
          return false;
        }
        break;

      case V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP: // comparison expression
        if (((V5ComparisonExpression)exprNode).getSubType() != V5ComparisonExpression.SUBTYPE_EQUAL) { 
          // only equality is accepted
          return false;
        }
        break;
        
      case V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER: // multi part identifier
        IMetadata md = mc.bindMetadataReference(((V5MultiPartIdentifier)exprNode).getIdentifier());
        // An identifier that names a standalone filter or calculation is expanded into its own
        // expression, which must also be an equi-join.
        if (isStandaloneFilterOrCalc(md)) {
          IXQEQueryNode expr = RQPUtilities.getV5ValueExpression(md, environment);
          if (getQueryItemsFromEquiJoinExpression(expr, environment, metadata) == false) {
            expr.detach();
            return false;
          }
          expr.detach();
        } else {
          metadata.add(md);
        }
        // Identifiers are leaves, so no children are visited after them.
        return true;

      default: 
        return false;
      }
      // Logical and comparison nodes pass only if every child passes.
      IXQEQueryNode[] children = exprNode.getChildren();
      for (IXQEQueryNode c : children) {
        if (getQueryItemsFromEquiJoinExpression(c, environment, metadata) == false) {
          return false;
        }   
      }
      return true;
    }
    
    /**
     * Join analysis that reads all identifiers from the expression, whatever its shape.
     */
    private List<IMetadata> getQueryItemsFromV5ExpressionNode (IXQEQueryNode exprNode, PlanningEnvironment environment) {
       // 201030: multi part identifier
       IXQEQueryNode[] identifiers = exprNode.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER,false);
       MetadataConnection mc = environment.getMetadataConnection();
       List<IMetadata> metaData = new ArrayList<IMetadata>();
       for (IXQEQueryNode id : identifiers) {
          IMetadata md = mc.bindMetadataReference(((V5MultiPartIdentifier) id).getIdentifier());
          if (isStandaloneFilterOrCalc(md)) {
             IXQEQueryNode expr = RQPUtilities.getV5ValueExpression(md, environment);
             metaData.addAll(getQueryItemsFromV5ExpressionNode(expr, environment));
             expr.detach();

          } else {
             metaData.add(md);
          }
       }
       return metaData;
    } // getQueryItemsFromV5ExpressionNode()
    
    /**
     * return if this item is a standalone filter or calculation
     */
    private boolean isStandaloneFilterOrCalc(IMetadata metadata) {
       IMetadata md = metadata;
       
       // Follows chains of shortcuts to the final target before checking the type.
       while (MetadataType.SHORTCUT == md.getObjectType()) {
          md = ((IShortcut) md).getTarget();
       }
       
       if (MetadataType.FILTER == md.getObjectType()
             || MetadataType.CALCULATION == md.getObjectType()) {
          return true;
       }
       
       return false;
    } // isStandaloneFilterOrCalc()
    
    /**
     * now create det qs trees if any; create a new tree which just has only one node as the fact(det qs), 
     * which is easier for detecting all joins at other places; all info in the execessive
     * items can be extracted from the det columns.
     * 
     * @param environment
     * @param entityToItems
     */
    void createDeterminantFacts(PlanningEnvironment environment, TreeMap<IMetadata, List<IMetadata>> entityToItems) {

       List<IMetadata> usedItems = new ArrayList<IMetadata>();
       Iterator<IMetadata> iter = mDETQuerySubjects.keySet().iterator();
       while (iter.hasNext()) {
          IMetadata qs = iter.next();
          
          usedItems = new ArrayList<IMetadata>();
          
          // A determinant subject with no items in the request gets no extra fact.
          if (entityToItems.get(qs) == null) {
             continue;
          }
          
          usedItems.addAll(entityToItems.get(qs));
          
          // now remove items that coming from the det 
          List<IMetadata> detItems = mDETQuerySubjects.get(qs).mColIds;
          // When the request uses no items beyond those the determinant already supplies, no extra
          // fact is needed.
          usedItems.removeAll(detItems);

          if (usedItems.isEmpty()) {
             continue;
          }

          Determinants detInfo = new Determinants();
          detInfo.instantiate(new HashSet<IMetadata>(usedItems), true);
          
          // now object references
          List<IMetadata> keys = new ArrayList<IMetadata>();
          List<IMetadata> items = new ArrayList<IMetadata>();
          // The determinant of the extra items adds its keys to those of the join determinant, so
          // the new fact carries both sets.
          Determinants.getQueryItemsAtOrAboveTheDeterminant(qs, detInfo.getOneDeterminant(), items, keys);
          
          // add existing keys
          keys.addAll(mDETQuerySubjects.get(qs).mKeys);
          
          // get the new required items generated for the qs, append the key it here
          usedItems.clear();
          usedItems.addAll(entityToItems.get(qs));
          usedItems.addAll(keys);
          

          // this is unambiguous
          IQuerySubject detQS = new DMQuerySubject("det_" + qs.getName());
          
          FFNode newFact = new FFNode(detQS, mNodeCount++);
          newFact.setIsForDetQS(true);
          
          // now create the join
          IRelationship join = new DMRelationship("join4fact", qs, detQS, null);
          
          TreeSet<IMetadata> branchJoinSet = new TreeSet<IMetadata>();
          branchJoinSet.add(join);
          newFact.mBranches.put(mDETQuerySubjects.get(qs).mBranchNode, branchJoinSet);
          
          // The new root is never added to mNodeMap, so getFFNodeByMetadata cannot find it.
          mTreeRoots.add(newFact);     
          
          // mSupportedDetQueryItems
          HashMap<IMetadata, List<IMetadata>> qs2Items = new HashMap<IMetadata, List<IMetadata>>();
          qs2Items.put(qs, usedItems);
          mSupportedDetQueryItems.put(newFact, qs2Items);
          
          DETQuerySubjectInfo info = new DETQuerySubjectInfo();
          info.mDeterminant = detInfo.getOneDeterminant();
          info.mColIds = usedItems;   // queryItems
          info.mBranchNode = mDETQuerySubjects.get(qs).mBranchNode;
          
          HashMap<IMetadata, DETQuerySubjectInfo> d1 = new HashMap<IMetadata, DETQuerySubjectInfo>();
          d1.put(qs, info);
          mDETQuerySubjectsFacts.add(d1);
          
          HashMap<IMetadata, List<IMetadata>> d2 = new HashMap<IMetadata, List<IMetadata>>();
          d2.put(qs, keys);
          mDETQuerySubjectsKeysFacts.add(d2);
          
       }
    }  // createDeterminantFacts()
    
    /**
     * remove duplicate paths from a list of join paths; two paths are duplicates if they join the same
     * pairs of entities.
     * 
     * @param joinPaths
     * @return the paths without duplicates, or the input list if there were none
     */
    public List<List<IMetadata>> filterOutDuplicatePaths (List<List<IMetadata>> joinPaths) {
       // An empty or single-path list is returned as is, with no comparison.
       if (joinPaths.size() < 2) {
          return joinPaths;
       }
       
       TreeSet<PathInfo> seenPaths  = new TreeSet<PathInfo>();
       boolean bDuplicateFound = false;
       
       for (List<IMetadata> path : joinPaths) {
          PathInfo newPath = new PathInfo (path);        
          // Uses PathInfo ordering, so a path is dropped whenever its set of entity pairs equals
          // one already seen.
          if (seenPaths.contains (newPath)) {
             bDuplicateFound = true;
             continue;
          }
          seenPaths.add(newPath);
       }
       
       //the duplicates found - need to remove it and return the non-duplicatePaths
       if (bDuplicateFound){
          List<List<IMetadata>> nonDuplicatePaths = new ArrayList<List<IMetadata>>();
          // The result follows the sorted order of the entity-pair sets, not the input order;
          // without duplicates the input list is returned unchanged.
          for (PathInfo pi : seenPaths) {
             nonDuplicatePaths.add(pi.getInputPath ());
          }
          return nonDuplicatePaths;
       } else {
          return joinPaths;
       }
    } // filterOutDuplicatePaths()
     
    /**
     * return the first fact in alphabetically order by its name
     * 
     * @return
     */
    public FFNode getAlphabeticalFirstFact() {
       String name =  null;
       FFNode firstFact = null;
       
       for(FFNode rootNode : mTreeRoots) {
          String nodeName = rootNode.getNodeName();
          // On equal names the earlier root in mTreeRoots is kept; with no roots the result is
          // null.
          if (name == null || name.compareTo(nodeName) > 0) {
             firstFact = rootNode;
             name = nodeName;
          }
       }
       return firstFact;
    }
     
    /**
     * only retain the first fact table in alphabetical order
     * 
     * @param environment
     */
    public void retainOnlyAlphabeticalFirstFact (PlanningEnvironment environment) {
       if (mTreeRoots.size() == 0) {
          return;
       }
       
       // Set even when only one fact exists, so callers see the flag whenever any fact was
       // present.
       mIsFirstFactRetained = true;
       
       if (mTreeRoots.size() == 1) {
          // With a single fact, a warning is added to the environment and no alphabetical warning
          // is stored, so getAlphaFirstFactRetainedMessage stays null.
          issuesWarningUseRetainedFactTable(environment);
          return;
       }
       
       FFNode alphaFirstFact = getAlphabeticalFirstFact();
       
       Iterator<FFNode> iter = mTreeRoots.iterator();
       
       TreeSet<String> acceptableFacts = new TreeSet<String>();  // this would be a well sorted list  
       
       while (iter.hasNext()) {
          FFNode fact = iter.next();

          // collect all fact names for the warning
          acceptableFacts.add(fact.getNodeName());   
          
          if (fact == alphaFirstFact) {
             continue;
          }
          
          iter.remove();
       }
       
       // This warning is only stored for the caller, not added to the response folder.
       generateWarningRetainOnlyAlphabeticalFirstFact(alphaFirstFact.getNodeName(), acceptableFacts, environment);
    }
    
    /**
     * returns whether the first fact was retained in retainOnlyAlphabeticalFirstFact
     * 
     * @return if the alphabetically first fact was retained
     */
    public boolean getIsFirstFactRetained() {
       return mIsFirstFactRetained;
    }

    /**
     * returns the warning message generated by retainOnlyAlphabeticalFirstFact about which alphabetically first fact was retained
     *
     * @return null if there was only one fact found, otherwise the warning message
     */
    public ResponseMessage getAlphaFirstFactRetainedMessage() {
       return mRetainAlphaFirstFactWarningMsg;
    }
    
    /**
     * post processing tree roots - remove fact trees that 
     *      1) do not cover all requested entites
     *      2) request an smaller granularity level for a dimension that is present in one of the other facts trees
     */
    public void filterOutNonOptimalFactStreams(TreeMap<IMetadata, List<IMetadata>> qs2QsItems, PlanningEnvironment environment, boolean isPrePlan) {
       // Coverage is checked first, so the granularity check only sees facts that reach every
       // requested entity.
       filterOutFactStreamsThatDoNotCoverAllRequestedEntities(qs2QsItems, environment, isPrePlan);
       filterOutFactStreamsThatJoinToDimTablesAtHigherGranularityThanUsedItems(qs2QsItems, environment);
    }
    
    /**
     * Removes fact trees that do not contain all the entities of the request. The ones that cover the set of 
     * requested entities are kept.
     *       
     * If no fact tree covers all entities that were requested, then an exception is thrown, or during pre-planning
     * an error response message is added.
     */
    private void filterOutFactStreamsThatDoNotCoverAllRequestedEntities(TreeMap<IMetadata, List<IMetadata>> qs2QsItems,
                                                                        PlanningEnvironment environment, boolean isPrePlan ) {
      
       List<FFNode> factsToRemove = new ArrayList<FFNode>();
       for (FFNode fact : mTreeRoots) {
          TreeSet<IMetadata> factEntities = new TreeSet<IMetadata>();
          // Collects the entities of the whole tree, fact and dimensions, including aliases.
          fact.getBranchesInfo(factEntities);

          // A fact is dropped if any requested entity is missing from its tree; an empty request
          // removes nothing.
          for (IMetadata  entity : qs2QsItems.keySet()) {
             if (factEntities.contains(entity) == false) {
                factsToRemove.add(fact);
                break;
             }
          }
       }
       
       if (factsToRemove.size() > 0) { 
          // When no fact covers the request, pre-planning adds an error message and still removes
          // them all, leaving no roots; otherwise planning stops with an exception.
          if (factsToRemove.size() == mTreeRoots.size()) {
             if (isPrePlan == true) {
                ResponseMessage responseMsg = new ResponseMessage(1, ResponseMessage.ResponseMessageType.RQP_NODE_TYPE_INT,
                                                                  XQEMessageKeys.PLN_UnsupportedDimOnly_NoFactStreamForAllEntities, getSortedFactNamesInAString(factsToRemove));
                environment.getResponseMessageFolder().appendPlanningResponseMessage(responseMsg);
             } else {
                throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedDimOnly_NoFactStreamForAllEntities, getSortedFactNamesInAString(factsToRemove));
             }
          } else {
             issuesWarningEliminateFactsNotCoveringUsedEntities(factsToRemove, environment);
          }
          removeNonOptimalFacts(factsToRemove);
       }
       
       factsToRemove.clear();
    }
    
    public boolean containsBridge() {
       for (FFNode factNode : mTreeRoots) {
          TreeSet<IMetadata>  factAliases = new TreeSet<IMetadata>();
          factNode.getAliasIds(factAliases);
          for (IMetadata factEntity : factAliases) {
             // Only query subjects are checked; shortcuts and other alias types never count as
             // bridges.
             if (!(factEntity instanceof IQuerySubject))
                continue;
             IQuerySubject qs = (IQuerySubject) factEntity;
             if (qs.getQuerySubjectUsage().equals(IQuerySubject.QuerySubjectUsageEnum.BRIDGE)) {
                return true;
             }
             
          }
       }
       
       return false;
    }
    
    /**
     * Removes fact streams if they select certain items from dimension entities and the fact uses the 
     * same dimension entities but at smaller grain.
     */
    private void filterOutFactStreamsThatJoinToDimTablesAtHigherGranularityThanUsedItems(TreeMap<IMetadata, List<IMetadata>> qs2QsItems, PlanningEnvironment environment) {
       // we should only prune if it's a multifact case
       if (mTreeRoots.size() == 1) {
          return;
       }
       
       // all facts without det, skip it
       if (mSupportedDetQueryItems.size() == 0) {
          return;
       }
       
       List<FFNode> factsToRemove = new ArrayList<FFNode>();
       for (FFNode fact : mTreeRoots) {
          if (factJoinsToDETQSAtHigherGranularity(fact, qs2QsItems)) {            
             factsToRemove.add(fact);
          }
       }
       
       // Pruning is skipped if it would remove every fact, so at least one stream always stays.
       if (factsToRemove.size() > 0 && factsToRemove.size() < mTreeRoots.size()) {  // if all are removed, keep them
          removeNonOptimalFacts(factsToRemove);
          // just need to issue a message
          issuesWarningEliminateFactsThatHaveJoinATHigherGranularityThanUsedItems (factsToRemove, environment);
       }
       
       factsToRemove.clear();
    }
    
    /**
     * detect if the current fact join to a dimension at higher granularity than the request
     */
    private boolean factJoinsToDETQSAtHigherGranularity(FFNode fact, TreeMap<IMetadata, List<IMetadata>> qs2QsItems) {
       HashMap<IMetadata, List<IMetadata>> qs2ItemsCoveredByFact = mSupportedDetQueryItems.get(fact);
       if (qs2ItemsCoveredByFact == null || qs2ItemsCoveredByFact.size() == 0) {
          return false;
       }
       
       for (IMetadata qs : qs2ItemsCoveredByFact.keySet()) {
          // if qs needed ?
          if (! qs2QsItems.keySet().contains(qs)) {
             continue;
          }
          
          // check if items in request are a subset of the items in the fact tree
          List<IMetadata> itemsInRequest = qs2QsItems.get(qs);
          
          List<IMetadata> itemsCoveredByFact = qs2ItemsCoveredByFact.get(qs);
          
          // any of used items not supported will disqualify this fact tree
          if (itemsCoveredByFact.containsAll(itemsInRequest) == false) {
             return true;   
          }
       }
       
       return false;
    }
    
    /**
     * remove non optimal facts from the tree
     */
    private void removeNonOptimalFacts(List<FFNode> factsToRemove) {
       Iterator<FFNode> iter = mTreeRoots.iterator();
       while (iter.hasNext()) {
          FFNode fact = iter.next();
          // Matches by FFNode equality, so every root equal to a listed fact is removed.
          if (factsToRemove.contains(fact)) {
             iter.remove();
          }
       }
     }
    
    /**
     * warning that the only remaining fact table is used
     */
    private void issuesWarningUseRetainedFactTable (PlanningEnvironment environment) {
       ResponseMessage responseMsg = new ResponseMessage(1, ResponseMessage.ResponseMessageType.RQP_NODE_TYPE_INT,
                                                         XQEMessageKeys.WRN_UseRetainedFactTable, mTreeRoots.get(0).getNodeName());
       environment.getResponseMessageFolder().appendPlanningResponseMessage(responseMsg);
    }
    
    private void generateWarningRetainOnlyAlphabeticalFirstFact(String retainedFact, TreeSet<String> acceptableFacts, PlanningEnvironment environment) {
       StringBuilder sb = new StringBuilder();
       for (String factName : acceptableFacts) {
           if (sb.length() > 0) {
              sb.append(COMMA_SPACE);
           }
           sb.append(factName);
       }
       ResponseMessage responseMsg = new ResponseMessage(1, ResponseMessage.ResponseMessageType.RQP_NODE_TYPE_INT,
                                                         XQEMessageKeys.WRN_UseAlphabeticallyFirstFactTable, retainedFact, sb.toString());
       mRetainAlphaFirstFactWarningMsg = responseMsg;
    }
    
    /**
     * warning if a fact has been eliminated because it did not cover the requested entities
     */
    private void issuesWarningEliminateFactsNotCoveringUsedEntities (List<FFNode> factsToRemove, PlanningEnvironment environment) {
       ResponseMessage responseMsg = new ResponseMessage(1, ResponseMessage.ResponseMessageType.RQP_NODE_TYPE_INT,
                                                    XQEMessageKeys.WRN_EliminateFactsNotCoveringUsedEntities, getSortedFactNamesInAString(factsToRemove));
       environment.getResponseMessageFolder().appendPlanningResponseMessage(responseMsg);
    }
    
    /**
     * warning if a fact has been eliminated because a dimension entity is selected at a higher granularity and the fact uses the 
     * entity to perform joins.
     */
    private void issuesWarningEliminateFactsThatHaveJoinATHigherGranularityThanUsedItems (List<FFNode> factsToRemove, PlanningEnvironment environment) {
       ResponseMessage responseMsg = new ResponseMessage(1, ResponseMessage.ResponseMessageType.RQP_NODE_TYPE_INT,
                                                    XQEMessageKeys.WRN_EliminateFactsThatHaveJoinsAtHigherGranularityDET, getSortedFactNamesInAString(factsToRemove));
       environment.getResponseMessageFolder().appendPlanningResponseMessage(responseMsg);
    }
    
    private String getSortedFactNamesInAString (List<FFNode> factsToRemove) {
       TreeSet<String> sortedFacts = new TreeSet<String>();
       for (FFNode fact : factsToRemove) {
          sortedFacts.add(fact.getNodeName());
       }
       
       StringBuilder sb = new StringBuilder();
       for (String factName : sortedFacts) {
           if (sb.length() > 0) {
              sb.append(COMMA_SPACE);
           }
           sb.append(factName);
       }
       
       return sb.toString();
    }

   /**
    * @return FFNode object that corresponds to IMetadata key, or
    *         null if not found
    */
    public FFNode getFFNodeByMetadata(IMetadata key){
      return mNodeMap.get(key);
    }
} // class FactFinder
