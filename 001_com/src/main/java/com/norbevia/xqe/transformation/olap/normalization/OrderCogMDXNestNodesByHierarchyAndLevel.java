package com.norbevia.xqe.transformation.olap.normalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXNest;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.ragged_unbalanced.AbstractRaggedUnbalancedTransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.SortedMap;

public final class OrderCogMDXNestNodesByHierarchyAndLevel extends Transformation
{

  // Transformation property names
  public static final String APPLIED                                 = "OrderCogMDXNestNodesByHierarchyAndLevel_Applied";

  public static final String OPEN_PAREHTHESIS = "(";
  public static final String CLOSE_PAREHTHESIS = ")";
  public static final String DELIMITER = ", ";

  /**
   * The constructor - sets the transformation name, applicable pass numbers,
   * node traversal type, and applicable iterations.
   */
  public OrderCogMDXNestNodesByHierarchyAndLevel()
  {
    this.mName = "Group CogMDXNest Nodes By Hierarchy And Level.";

    // This runs in pass 10, in the initial iteration only, on nodes of type 1026.
    this.mPassNumbers = new int[] { 10 };
    this.mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_NEST };
    this.mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
  }

  /**
   * The application method applies this transformation on the given node.
   * 
   * @param node
   *          The IQueryNode on which to apply this transformation.
   */
  public void apply(IXQEQueryNode node, PlanningEnvironment environment)
  {
    CogMDXNest targetNest = (CogMDXNest) node;
    // The list holds the nests in tree order from the top, including targetNest, and each first
    // child is the set that gets reordered.
    List<IXQEQueryNode> cogMDXNestNodes = targetNest.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.COGMDX_NEST, true);
    ListIterator<IXQEQueryNode> it = cogMDXNestNodes.listIterator();
    Map<IXQEQueryNode,MDXLevelInfo> levelInfoMap = new HashMap<IXQEQueryNode,MDXLevelInfo>();
    List<IXQEQueryNode> sets = new ArrayList<IXQEQueryNode>();
    List<IXQEQueryNode> orderedSets = new ArrayList<IXQEQueryNode>();
    
    while (it.hasNext())
    {
      CogMDXNest cogMDXNest = (CogMDXNest) it.next();
      
      // Get the LevelInfo on the set.  This is needed for comparison of sets.
      MDXLevelInfo levelInfo = getFirstChildLevelInfo(cogMDXNest);
      // The map is keyed by the child set rather than by the nest, because the sets are detached
      // and moved between nests later and their level info must stay reachable.
      levelInfoMap.put(cogMDXNest.getChild(0), levelInfo);      
      sets.add(cogMDXNest.getChild(0));
    }
    
    // Find if the top level CogMDXNest has an ancestor CogMDXGroup.
    IXQEQueryNode[] ancestorGroups = targetNest.getAncestorsOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
    IXQEQueryNode parent = targetNest.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
    if (parent != null)
    {
      // The hierarchy compared here is only the first projected hierarchy of each first child.
      IHierarchy nodeHierarchy = ((AbstractMDXNode) targetNest.getChild(0)).getHierarchyInfo().getProjectedHierarchy(0);
      MDXHierInfo parentHierInfo = ((AbstractMDXSet) parent.getChild(0)).getHierarchyInfo();
      IHierarchy parentHierarchy = parentHierInfo.getProjectedHierarchy(0);
      
      // Issue exception if the nearest ancestor CogMDXGroup is in another hierarchy while
      // a further ancestor CogMDXGroup is in nodeHierarchy. 
      if (!parentHierarchy.equals(nodeHierarchy))
      {
        for (IXQEQueryNode ancestorGroup : ancestorGroups)
        {
          CogMDXGroup currGroup = (CogMDXGroup) ancestorGroup;
          IHierarchy currAncestorHierarchy = ((AbstractMDXNode) currGroup.getChild(0)).getHierarchyInfo().getProjectedHierarchy(0);
          // The nearest group itself is skipped. Only a further ancestor in nodeHierarchy, with a
          // different hierarchy in between, is rejected.
          if (currGroup != parent && nodeHierarchy.equals(currAncestorHierarchy))
          {
            MDXQuery mdxQuery = (MDXQuery) currGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
            throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedInconsistentHierOnListReportEdge, nodeHierarchy.getName(), 
                currGroup.getRefDataItemProperty(), targetNest.getRefDataItemProperty(), mdxQuery.getRefQueryProperty());
          }
        }
      }
      
      if (parentHierInfo.getNumProjectedHierarchies() > 0)
      { 
        // Find first set that projects the parent group's hierarchy and store it as a previous set. 
        AbstractMDXSet prevSet = null;
        // Only the first set projecting the parent group's hierarchy is moved to the front. Any
        // later sets of that hierarchy are ordered normally among the rest.
        it = sets.listIterator();
        
        while (it.hasNext())
        {
          AbstractMDXSet set = (AbstractMDXSet) it.next();
          MDXLevelInfo levelInfo = levelInfoMap.get(set);
          
          if (levelInfo.getHierarchyInfo().projectsHierarchy(parentHierarchy))
          {
            prevSet = set;
            break;
          }
        }
        
        if ((prevSet != null))
        { 
          // Set has now been found that relates to an outer axis, move it above the other items.
          sets.remove(prevSet);
          orderedSets.add(prevSet);
        }
      }
    }
    
    // Order the sets according to hierarchy and levels
    it = sets.listIterator();
    while (it.hasNext())
    { 
      // Sets are inserted one at a time, so the result depends on input order among ties. Each
      // insert keeps non-measures sets ahead of measures sets.
      insertSetOrderedAscendingByLevelNumber(orderedSets, (AbstractMDXSet)it.next(), levelInfoMap);
    }
    
    // Grab properties of each of the sets and then remove it from the CogMDXNest node.
    it = orderedSets.listIterator();
    Map<AbstractMDXSet, Map<String, Object>> nodeProperties = new HashMap<AbstractMDXSet, Map<String,Object>>(orderedSets.size());
    while (it.hasNext())
    {
      AbstractMDXSet set = (AbstractMDXSet) it.next();
      // The properties are taken from the set's original parent before detaching, because that
      // parent is gone once the set is detached. They travel with the set, so each set keeps its
      // own data item, rowset and context after it moves to another CogMDXNest.
      nodeProperties.put(set, set.getParent().getProperties());
      set.detach();
    }
    
    // Now add the set back under a cogMDXNest node in ascending order.
    it = cogMDXNestNodes.listIterator();
    while (it.hasNext())
    {
      CogMDXNest cogMDXNest = (CogMDXNest) it.next();
      // Sets are handed back in list order, so the outermost CogMDXNest receives the first ordered
      // set. This relies on cogMDXNestNodes and orderedSets having the same size: each nest gave
      // exactly one first child to sets, and every set reaches orderedSets exactly once.
      cogMDXNest.addChild(orderedSets.remove(0), 0);
      
      // Grab the hidden node data stored as properties.
      Map<String, Object> properties = nodeProperties.get(cogMDXNest.getChild(0));
      transferCogMDXNestProperties(cogMDXNest, properties);
    }
    
    // This marks the top nest so later stages can see that the reordering was done.
    targetNest.setPropertyValue(APPLIED, Boolean.TRUE);
  }
  
  /**
   * Transfer the contents of the properties map to the properties of the given CogMDXNest
   * @param cogMDXNest   The object to alter.
   * @param properties  The properties Map to set on the given CogMDXNest
   */
  public static void transferCogMDXNestProperties(CogMDXNest cogMDXNest, Map<String, Object> properties)
  {
    String refDataItemName = (String) properties.get("refDataItem");
    cogMDXNest.setRefDataItemProperty(refDataItemName);
        
    // The casts assume the property types stored on the source nest. A wrong type would fail here
    // with ClassCastException.
    List<RSAPIDataItem> rsapiDataItemList = (List) properties.get("RSAPIRefDataItemList");
    cogMDXNest.resetRSAPIDataItems(rsapiDataItemList);
    
    RSAPIEdgeRowset rsapiEdgeRowset = (RSAPIEdgeRowset) properties.get("RSAPIEdgeRowset");
    cogMDXNest.setRSAPIEdgeRowset(rsapiEdgeRowset);
    
    SortedMap<Integer, List<Integer>> dataItemIndexesProjectingSameSet = (SortedMap) 
    properties.get("dataItemIndexesProjectingSameSet");
    cogMDXNest.setDataItemIndexesProjectingSameSet(dataItemIndexesProjectingSameSet);
    
    Integer nDepth = (Integer)properties.get("nestingDepthOfContextForProperty");
    cogMDXNest.setPropertyValue("nestingDepthOfContextForProperty", nDepth);
    
    String[] contextDataItems = (String[])properties.get("contextDataItems");
    cogMDXNest.setContextNames(contextDataItems);

  }

  /**
   * This method adds the set in the correct position into setList.  The order
   * is determined by hierarchy, then level number.
   * @param setList       This list that is updated to include the new set in correct order
   * @param newSet        The set to add to setList
   * @param levelInfoMap  The LevelInfo objects associated with the IXQEQueryNodes
   */
  private void insertSetOrderedAscendingByLevelNumber(List<IXQEQueryNode> setList, AbstractMDXSet newSet, 
      Map<IXQEQueryNode,MDXLevelInfo> levelInfoMap)
  {
    MDXLevelInfo levelInfo = levelInfoMap.get(newSet);
    MDXHierInfo hierInfo = levelInfo.getHierarchyInfo();
    // Level info that is empty and has no projected hierarchy goes to the else branch, so
    // getProjectedHierarchy(0) is only called when something is projected.
    if (!levelInfo.isEmpty() || hierInfo.getNumProjectedHierarchies() != 0)
    {
      IHierarchy hierarchy = hierInfo.getProjectedHierarchy(0);
      
      // Sort when levels are projected, or for a set of type 1145 without projected levels
      // whose hierarchy has levels.
      boolean sortRequired = levelInfo.projectsLevels() || 
          (levelInfo.isEmpty() && hierarchy.getLevelCount() > 0 && 
          (newSet.getType() == OLAPNodeTypeEnum.COGMDX_EMPTYSET));
      if (sortRequired)
      {
       // Special case for measures.
        sortRequired = !hierarchy.getDimension().isMeasuresDimension();
      }
      
      // Sets without levels and measures sets are appended unless the rules below apply.
      if (!sortRequired)
      {
        // Sets that do not project levels or are the measures dimension will be placed last.
        // Except when the last set is measures, then a non-measures set goes before it.
        if (!setList.isEmpty() && !hierarchy.getDimension().isMeasuresDimension())
        {
          // If the last stored set projects measures, insert before it.
          IXQEQueryNode lastSet = setList.get(setList.size()-1);
          MDXLevelInfo lastSetlevelInfo = levelInfoMap.get(lastSet);
          MDXHierInfo lastSetHierInfo = lastSetlevelInfo.getHierarchyInfo();
          if (lastSetHierInfo.getNumProjectedHierarchies() > 0 &&
              lastSetHierInfo.getProjectedHierarchy(0).getDimension().isMeasuresDimension())
          {
            // This keeps a measures set that is already last in the final position when a set
            // without levels arrives after it.
            setList.add(setList.size()-1, newSet);
            return;
          }
        }
        setList.add(newSet);
        return;
      }
      
      // Get the index of the first measures set; by default newSet is inserted there,
      // after the non-measures sets.
      int lastNonMeasureIndex = setList.size();
      ListIterator<IXQEQueryNode> it1 = setList.listIterator();
      
      // Find the first measures hierarchy.
      while (it1.hasNext())
      {
        AbstractMDXSet currSet = (AbstractMDXSet) it1.next();
        MDXLevelInfo levelInfo1 = levelInfoMap.get(currSet);
        IHierarchy measureHierarchy = levelInfo1.getHierarchyInfo().getProjectedHierarchy(0);
        if (measureHierarchy.getDimension().isMeasuresDimension())
        {
          // Found the first Measures hierarchy.
          lastNonMeasureIndex = it1.previousIndex();
          break;
        }
      }
      
      // Lowest and highest projected levels of newSet, if the hierarchy has levels.
      ILevel setLowestLevel = null;
      ILevel setHighestLevel = null;
      // A hierarchy with no levels leaves both bounds null, so newSet is placed right after its
      // hierarchy's first set.
      if (hierarchy.getLevelCount() > 0)
      {
        setLowestLevel = levelInfo.getLowestProjectedLevel(hierarchy);
        setHighestLevel = levelInfo.getHighestProjectedLevel(hierarchy);
      }
      ListIterator<IXQEQueryNode> it = setList.listIterator();
      
      boolean foundHierarchy = false; 
      while (it.hasNext())
      {
        AbstractMDXSet currSet = (AbstractMDXSet) it.next();
        MDXLevelInfo currSetlevelInfo = levelInfoMap.get(currSet);
        if (currSetlevelInfo.getHierarchyInfo().projectsHierarchy(hierarchy))
        {
          if (setLowestLevel == null)
          {
            // Newset does not have levels for it's hierarchy, hence add it right after
            // the first set of that hierarchy in setList. 
            it.add(newSet);
            return;
          }
          else
          {
            // When newSet projects a calculated member, both level comparisons are skipped, so it
            // always goes after the run of its hierarchy.
            boolean curSetProjectsCM = newSet.projectsCalculatedMember();
            // Insert newSet before currSet if newSet's lowest level index is smaller.
            ILevel currSetLowestLevel = currSetlevelInfo.getLowestProjectedLevel(hierarchy);
            if (!curSetProjectsCM && currSetLowestLevel != null && setLowestLevel.getIndex() < 
                currSetLowestLevel.getIndex())
            {              
              // previousIndex() is currSet's position after next(), so adding there places newSet
              // directly before currSet.
              setList.add(it.previousIndex(), newSet);
              return;
            }
            else
            {
              // determine the highest level of currSet.
              ILevel highestProjectedLevel = currSetlevelInfo.getHighestProjectedLevel(hierarchy);
              if (!curSetProjectsCM && (highestProjectedLevel != null) && setHighestLevel.getIndex() < 
                  currSetlevelInfo.getHighestProjectedLevel(hierarchy).getIndex())
              {
                // Insert newSet before currSet if newSet's highest level index is smaller.
                setList.add(it.previousIndex(), newSet);
                return;
              }
              else
              {
                // We are inserting at the end of all sets that project same hierarchy.
                foundHierarchy = true;
                // This set keeps going so newSet ends up after the last consecutive set of the
                // same hierarchy. The first set of another hierarchy after that run triggers the
                // insert below.
                continue;
              }
            }
          }
        }
        else
        {
          if (foundHierarchy)
          {
            setList.add(it.previousIndex(), newSet);
            return;
          }
        }
      }
      // Hierarchy was not found, or last set in list, so add before the measures sets
      setList.add(lastNonMeasureIndex, newSet);
    }
    else 
    {
      // If it does not project a hierarchy or level info and hierarchy info is zero, just add it.
      setList.add(newSet);
    }
  }
  
  /**
   * This method determines whether the given node is eligible for this transformation.
   * 
   * @param node
   *          The IQueryNode to examine.
   * @return boolean indicating if the node is eligible for the transformation
   */
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
    XQETrace trace = environment.getTrace();
    CogMDXNest targetNest = (CogMDXNest) node;
    
    // Only the outermost nest is transformed. Inner nests are reordered as part of it, so they are
    // rejected here.
    if (targetNest.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_NEST) == null)
    {
      // Check if ordering of the target CogMDXNest sets is required.
      boolean isReOrderingRequired = isReOrderingRequiredForCogMDXNests(targetNest, environment);
      
      if (isReOrderingRequired)
      {
        traceNodeCondition(true, "Hierarchy order is broken for at least one hiearchy.", trace);
        return true;
      }
      else
      {
        traceNodeCondition(false, "Hierarchy order is not broken for at least one hiearchy.", trace);
        return false;
      }
    }
    else
    {
      traceNodeCondition(false, "The node is not the top/outer most CogMDXNest node.", trace);
      return false;
    }
  }
  
  /**
   * Determine if a re-ordering of the target CogMDXNest sets is required. 
   * The nested CogMDXNests are walked from the top down while:<br>
   * 1) Keeping a collection of all the hierarchies encountered.<br>
   * 2) Maintaining the position number of each hierarchy.<br>
   * 3) Marking the hierarchies as dispersed if a hierarchy reappears after another one,
   *    or if the hierarchy of the enclosing CogMDXGroup appears after another one.<br>
   * 4) Checking nested levels of each non-measures hierarchy for reverse order or overlap.<br>
   * Re-ordering is required if the hierarchies are dispersed, if Measures is not the last
   * hierarchy position, or if reverse order or level overlap was found.
   *
   * @param topNest      The node to examine.
   * @return boolean indicating whether a re-ordering of the target CogMDXNest sets is required 
   */
  public static boolean isReOrderingRequiredForCogMDXNests(CogMDXNest topNest, PlanningEnvironment environment)
  {
    AbstractMDXSet currentCogMDX = topNest;
    boolean isReverseOrder    = false;
    boolean isLevelsOverlap   = false;
    boolean areHierDispersed = false;
    int measureHierPosition = -1;
    boolean innerMostFound = false;
    int currentHierarchyPos = -1;
    IHierarchy lastHierarchy = null;
    List<IHierarchy> previousHierarchies = new ArrayList<IHierarchy>();
    
    // If the top CogMDXNest is under a CogMDXGroup, remember the hierarchy of the
    // CogMDXGroup in parentGroupHier.
    IXQEQueryNode parentGroup = topNest.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
    IHierarchy parentGroupHier = null;
    if(parentGroup != null)
    {
      MDXHierInfo parentGroupHierInfo = ((AbstractMDXSet) parentGroup.getChild(0)).getHierarchyInfo();
      parentGroupHier = parentGroupHierInfo.getProjectedHierarchy(0); 
    }
    boolean firstTimeForHier = false;
    while (!innerMostFound)
    {
      IHierarchy currentNestHierarchy =
        ((AbstractMDXSet) currentCogMDX.getChild(0)).getHierarchyInfo().getProjectedHierarchy(0);
      if (!previousHierarchies.contains(currentNestHierarchy))
      {
        firstTimeForHier = true;
        ++currentHierarchyPos;
        previousHierarchies.add(currentNestHierarchy);
      }
      else
      {
        // lastHierarchy is non-null here: a hierarchy can only be seen again after at least one
        // earlier loop iteration has set it.
        if (!lastHierarchy.equals(currentNestHierarchy))
        {
          // The hierarchy was seen before, but not in the previous nest.
          areHierDispersed = true;
        }
      }
      
      // The group's hierarchy must lead the nest. Seeing it again once a second hierarchy has
      // appeared counts as dispersion.
      if (parentGroupHier != null &&  previousHierarchies.size() > 1)
      {
        if(parentGroupHier.equals(currentNestHierarchy))
        {
          areHierDispersed = true;
        }
      }
      AbstractMDXSet innermostCogMDX = null;
      // Keep track of the position of the Measures hierarchy.
      if ((currentNestHierarchy.getDimension()).isMeasuresDimension())
      {
        if (measureHierPosition == -1)
        {
          // Will initialize the Measure hierarchy position only for the first instance of Measures encountered.
          measureHierPosition = currentHierarchyPos;
        }
      }
    
      List<IXQEQueryNode> nestedCogMDXNests = 
        currentCogMDX.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.COGMDX_NEST, false);
      if (nestedCogMDXNests.isEmpty())
      {
        // No more CogMDXNests are there to parse.
        innerMostFound = true;
        break;
      }
      else
      {
        // A run of nests on the same hierarchy is stepped through without a level check. Only the
        // first nest of each hierarchy, while firstTimeForHier is set, starts the search for the
        // innermost nest.
        if (lastHierarchy != null && lastHierarchy.equals(currentNestHierarchy))
        {
          // Consecutive CogMDXNests on the same hierarchy, so move on to the next
          // descendant CogMDXNest.
          currentCogMDX = (AbstractMDXSet) nestedCogMDXNests.get(0);
          continue;
        }
        lastHierarchy = currentNestHierarchy;
      }
       
      MDXHierInfo currentNestHierInfo =
        ((AbstractMDXSet) currentCogMDX.getChild(1)).getHierarchyInfo();

      currentCogMDX = (AbstractMDXSet) nestedCogMDXNests.get(0);
      
      // The check is started only when the second child also projects the hierarchy, meaning the
      // hierarchy continues into the nesting.
      if (!(currentNestHierarchy.getDimension()).isMeasuresDimension() && currentNestHierInfo.projectsHierarchy(
          currentNestHierarchy) && firstTimeForHier)
      {
        firstTimeForHier = false;
        
        // Search for the innermost CogMDXNest set with the same hierarchy
        for (IXQEQueryNode nestedCogMDXNest : nestedCogMDXNests)
        {
          if (((AbstractMDXSet) nestedCogMDXNest.getChild(0)).getHierarchyInfo().projectsHierarchy(
              lastHierarchy))
          {
            // The innermost CogMDXNest has a single child, or a second child that
            // does not project the hierarchy.
            if (nestedCogMDXNest.getNumberChildren() == 1)
            {
              // There is no nested set. This is last nest.
              innermostCogMDX = (AbstractMDXSet) nestedCogMDXNest;
              break;
            }
            else
            {
              MDXHierInfo nestedCogMDXNestHierInfo = ((AbstractMDXSet) nestedCogMDXNest.getChild(1)).getHierarchyInfo();
              // The innermost nest of the run is the first one whose nested part no longer
              // projects the hierarchy, or one with no nested part at all.
              if (nestedCogMDXNest.getNumberChildren() == 2 && !nestedCogMDXNestHierInfo.projectsHierarchy(lastHierarchy))
              {
                innermostCogMDX = (AbstractMDXSet) nestedCogMDXNest;
                break;
              }       
            }
          }
        }
        if (innermostCogMDX != null)
        {
          // Now check the levels of lastHierarchy for reverse order or overlap.
          
          boolean[] result = new boolean[] {isReverseOrder, isLevelsOverlap};

          MDXQuery mdxQuery = (MDXQuery) innermostCogMDX.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
          boolean restrictMultiLevelOverlap = MDXQuery.restrictMultiLevelOverlap(mdxQuery);
          checkNestedHierarchyLevels(innermostCogMDX, OLAPNodeTypeEnum.COGMDX_NEST,
              lastHierarchy, result, environment, restrictMultiLevelOverlap);
          isReverseOrder = result[0];
          isLevelsOverlap = result[1];
        }
      }
    }
    if (areHierDispersed)
    {
      return true;
    }
    else if (measureHierPosition != currentHierarchyPos)
    {
      return true;
    }
    else
    {
      return isReverseOrder || isLevelsOverlap;  
    }
  }
  
 /**
   * Given an innermost CogMDXNest for a hierarchy, check for overlaps
   * or reverse order of projected levels.
   * @param innermostCogMDX - the starting CogMDXNest to check, must have already been
   * determined to project targetHierarchy.
   * @param innermostCogMDXType - the node type of the ancestors to walk up through.
   * @param targetHierarchy - the hierarchy in question
   * @param result - the boolean array of the reverse and overlap status of the hierarchy in question.
   * This needs to be passed in as it stores state across iterations of this method.
   * @param environment - the planning environment
   * @param restrictMultiLevelOverlap - whether multi-level overlaps are validated
   * @return the data items overlapping on a hierarchy
   */
  public static List<String> checkNestedHierarchyLevels(AbstractMDXSet innermostCogMDX, int innermostCogMDXType, 
      IHierarchy targetHierarchy, boolean[] result, PlanningEnvironment environment, boolean restrictMultiLevelOverlap)
  {
    return checkNestedHierarchyLevels(innermostCogMDX, innermostCogMDXType, targetHierarchy, result, environment, 
        restrictMultiLevelOverlap, new ArrayList<IXQEQueryNode>());
  }
  
  /**
   * Given an innermost CogMDXNest for a hierarchy, check for overlaps or reverse order of the projected levels.
   * Starting at innermostCogMDX, the ancestors of type innermostCogMDXType whose first child projects
   * targetHierarchy are visited upwards, and the nesting order of each projected pair is compared.
   * @param innermostCogMDX - the starting CogMDXNest to check, must have already been
   * determined to project targetHierarchy.
   * @param innermostCogMDXType - the node type of the ancestors to walk up through.
   * @param targetHierarchy - the hierarchy in question
   * @param result - the boolean array of the reverse and overlap status of the hierarchy in question.
   * This needs to be passed in as it stores state across iterations of this method.
   * @param environment - the planning environment
   * @param restrictMultiLevelOverlap - whether multi-level overlaps are validated
   * @param context - receives the compared sets carrying data items
   * @return the names of the data items of the compared sets
   */
  public static List<String> checkNestedHierarchyLevels(AbstractMDXSet innermostCogMDX, int innermostCogMDXType,
      IHierarchy targetHierarchy, boolean[] result, PlanningEnvironment environment, boolean restrictMultiLevelOverlap, 
      List<IXQEQueryNode> context)
  {
    boolean isReverseOrder  = result[0];
    boolean isLevelsOverlap = result[1];

    AbstractMDXSet currCogMDX = innermostCogMDX; // target move upwards
    AbstractMDXSet ancestorCogMDX = currCogMDX;
    List<MDXLevelInfo> levelInfosForTargetHier = new ArrayList<MDXLevelInfo>();
    MDXLevelInfo levelInfo = getFirstChildLevelInfo(innermostCogMDX);
    levelInfosForTargetHier.add(levelInfo); // innermost child not in the loop below
    List<String> overlappingDataItems = new ArrayList<String>();
    // Walk up to each ancestor projecting the target hierarchy and compare the
    // nesting order of the current set and that ancestor.
    while (ancestorCogMDX != null)
    {
      // Find the next ancestor whose first child projects the target hierarchy,
      // skipping ancestors of other hierarchies.
      while (ancestorCogMDX != null)
      {
        // This climbs nests of the given type and skips ancestors of other hierarchies until one
        // whose first child projects the target hierarchy is found.
        ancestorCogMDX = (AbstractMDXSet) ancestorCogMDX.getAncestorOfType(innermostCogMDXType);
        if (ancestorCogMDX == null)
        {
          break;
        }
        MDXHierInfo ancestorNestHierInfo = 
          ((AbstractMDXSet) ancestorCogMDX.getChild(0)).getHierarchyInfo();
        
        if (ancestorNestHierInfo.projectsHierarchy(targetHierarchy))
        {
          break;
        }
      }
      
      if (ancestorCogMDX == null)
      {
        // No further ancestor projects the hierarchy.
        break;
      }

      // The walk still advances past unprojected sets, so the next comparison pairs two projected
      // neighbours of the hierarchy.
      if (!isProjected(currCogMDX))
      {
        // Skip the comparison, this set is not projected.
        currCogMDX = ancestorCogMDX;
        continue;
      }
      if (!isProjected(ancestorCogMDX))
      {
        // Skip the comparison, the ancestor set is not projected.
        currCogMDX = ancestorCogMDX;
        continue;
      }
      
      String refDataItem = currCogMDX.getRefDataItemProperty();
      // Each data item name is recorded once, and context receives each compared set the first
      // time its name appears.
      if (!overlappingDataItems.contains(refDataItem))
      {
        overlappingDataItems.add(refDataItem);
        context.add(currCogMDX);
      }
      refDataItem = ancestorCogMDX.getRefDataItemProperty();
      if (!overlappingDataItems.contains(refDataItem))
      {
        overlappingDataItems.add(refDataItem);
        context.add(ancestorCogMDX);
      }
      levelInfo = getFirstChildLevelInfo(ancestorCogMDX);
      // Level info is collected only for projected ancestors. The innermost set was added before
      // the loop even if it is not projected.
      levelInfosForTargetHier.add(levelInfo);
      // The result is read as follows: 1 means the levels are reversed, -1 means they overlap, and
      // 0 means the natural order. Any other value changes nothing.
      int orderType =
        AbstractRaggedUnbalancedTransformation.
        isNestingOrderNatural(currCogMDX, ancestorCogMDX, targetHierarchy);

      switch (orderType)
      {
      case AbstractRaggedUnbalancedTransformation.REVERSE_ORDER:
    	isReverseOrder = true;
        break;

      case 0:
        // No action required.
        break;

      case AbstractRaggedUnbalancedTransformation.LEVELS_OVERLAP:
       	isLevelsOverlap = true;
        break;
      }     
      currCogMDX = ancestorCogMDX;
    }
    // The multi-level validation runs only for this call's overlap or one already present in
    // result, and only when the query restricts overlap. It may throw.
    if (isLevelsOverlap && restrictMultiLevelOverlap)
    {
      String dataItemList = generateParenthesisDelimitedList(overlappingDataItems); 
      validateOverlapForMultilevelSets(innermostCogMDX, targetHierarchy, levelInfosForTargetHier, 
          environment, dataItemList);
    }
    result[0] = isReverseOrder;
    result[1] = isLevelsOverlap;
    return overlappingDataItems;
  }
  
  /**
   * Generates parenthesis delimited list for the contents of the given stringList  
   * 
   * @param stringList The List whose contents are to be delimited by ()
   * @return String parenthesis delimited list for the contents of the given stringList  
   */
  public static String generateParenthesisDelimitedList(List<String> stringList)
  {
    StringBuilder darenthesisDelimitedList = new StringBuilder(OPEN_PAREHTHESIS);
    for (String overlappingDataItem : stringList)
    {
      darenthesisDelimitedList.append(overlappingDataItem).append(OrderCogMDXNestNodesByHierarchyAndLevel.DELIMITER);
    }
    // Every item is followed by the delimiter, so the last one is replaced by the closing
    // parenthesis. For example, a and b give "(a, b)". An empty list finds no delimiter and gives
    // "()".
    int offSet = darenthesisDelimitedList.lastIndexOf(DELIMITER);
    if (offSet >= 0)
    {
      darenthesisDelimitedList.replace(offSet, darenthesisDelimitedList.length(), CLOSE_PAREHTHESIS);
    }
    else
    {
      darenthesisDelimitedList.append(CLOSE_PAREHTHESIS);
    }
    
    return darenthesisDelimitedList.toString();
  }

  /**
   * This method will check for multi level overlaps.
   * 
   * If at least three distinct level selections exist for the hierarchy and one of them
   * projecting more than two levels overlaps with at least three of them, an exception is thrown.
   * 
   * @param innermostCogMDX         Innermost Node or Innermost node in list
   * @param targetHierarchy         The Hierarchy which has been projected
   * @param levelInfosForTargetHier LevelInfos for the hierarchy
   * @param environment             Planning Environment
   * @param dataItemList            The data items involved, for the message
   */
  private static void validateOverlapForMultilevelSets(AbstractMDXSet innermostCogMDX, IHierarchy targetHierarchy, 
      List<MDXLevelInfo> levelInfosForTargetHier, PlanningEnvironment environment, String dataItemList)
  {
    // With a limit of 2, an error needs a distinct level selection with three or more levels that
    // overlaps at least three distinct selections. The selection counts as overlapping with itself
    // if projectedLevelsOverlap is reflexive.
    final int maxNumOfCorrelatedSets = 2;
    List<MDXLevelInfo> noDuplMultiLevelInfos = new ArrayList<MDXLevelInfo>();
    List<MDXLevelInfo> noDuplLevelInfos = new ArrayList<MDXLevelInfo>();
    for (MDXLevelInfo currLevelInfro : levelInfosForTargetHier)
    {
      boolean firstTime = true;
      for (MDXLevelInfo currnoDuplLevelInfo : noDuplLevelInfos)
      {
        // Duplicates are judged by equal projected levels on the target hierarchy, so repeated
        // nests with the same levels count once.
        if (currnoDuplLevelInfo.compareProjectedLevels(currLevelInfro, targetHierarchy))
        {
          firstTime = false;
          break;
        }
      }
      if (firstTime)
      {
        noDuplLevelInfos.add(currLevelInfro);
        if (currLevelInfro.getProjectedLevels(targetHierarchy).size() > maxNumOfCorrelatedSets)
        {
          noDuplMultiLevelInfos.add(currLevelInfro);
        }
      }
    }
    // Fewer than three distinct selections, or none with more than two levels, is accepted without
    // further checks.
    if ((!noDuplMultiLevelInfos.isEmpty()) && (noDuplLevelInfos.size() >= (maxNumOfCorrelatedSets + 1)))
    {
      for (MDXLevelInfo multiLevelInfo : noDuplMultiLevelInfos)
      {
        int setOverlapCount = 0;
        for (MDXLevelInfo currnoDuplLevelInfo : noDuplLevelInfos)
        {
          if (currnoDuplLevelInfo.projectedLevelsOverlap(multiLevelInfo))
          {
            ++setOverlapCount;
          }
        }
        if (setOverlapCount >= (maxNumOfCorrelatedSets + 1))
        {
          String innermostDataItemName = innermostCogMDX.getRefDataItemProperty();
          throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedMultiLevelOverlap, targetHierarchy.getName(),
              dataItemList, innermostDataItemName);
        }
      }
    }
  }

  /**
   * Extracts the LevelInfo of the first child of the target set.
   * 
   * @return the LevelInfo  of the first child of the target
   */
  private static MDXLevelInfo getFirstChildLevelInfo(AbstractMDXSet targetSet)
  {
    AbstractMDXSet currSet = (AbstractMDXSet) targetSet.getChild(0);
    MDXLevelInfo levelInfo = currSet.getLevelInfo();

    return levelInfo;
  }

  /**
   * A set is projected if it has an edge rowset, is not a normalization group,
   * and has no ancestor of type 1028.
   */
  public static boolean isProjected(AbstractMDXSet targetSet)
  {
    boolean isP = true;

    // Only node types 1026 and 1027 are handled. Any other type raises an internal error.
    if (targetSet.getType() == OLAPNodeTypeEnum.COGMDX_NEST)
    {
       if (((CogMDXNest) targetSet).getRSAPIEdgeRowset() == null)
       {
         isP = false;
       }
    }
    else if (targetSet.getType() == OLAPNodeTypeEnum.COGMDX_GROUP)
    {
      if (((CogMDXGroup) targetSet).getRSAPIEdgeRowset() == null)
      {
        isP = false;
      }
      if (isP)
      {
        // Normalization groups are not projected.
        isP = !((CogMDXGroup) targetSet).isNormalizationGroup();
      }
    }
    else
    {
      targetSet.throwInternalError("Type?");
    }
    
    if (isP)
    {
      // Even a set that has a rowset counts as unprojected when it lies under a type 1028
      // ancestor.
      IXQEQueryNode ancestorGroup = targetSet.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR);
      isP = (ancestorGroup == null);
    }
    return isP;
  }
}
