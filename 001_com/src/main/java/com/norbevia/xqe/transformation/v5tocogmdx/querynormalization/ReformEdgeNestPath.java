package com.norbevia.xqe.transformation.v5tocogmdx.querynormalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.olap.projection.RemoveInvalidTuplesFromNestedGroupedSets;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Represent the nesting path of edges. 
 */

public final class ReformEdgeNestPath
{	

	/**
	 * Name passed with 1 to getShellHierarchy whenever a calculation is taken off its own
	 * hierarchy (cloneToShell, turnToShell).
	 */
	public static final String SHELL_NAME = "ShellFromRM" ;
	    
    /**
     * Ordered edge groups of the path; a group whose mHierarchy is null is treated throughout as a
     * pure calculation.
     */
    protected ArrayList<ReformEdgeGroupInfo> mEdgeGroupPath;				//Edge group path
    /**
     * Each hierarchy of the path once, in order of first appearance; it is not kept in step with
     * mEdgeGroupPath automatically, so code that rebuilds the path must refill it (updatePathInfo,
     * bestConcateNestPath, getDistinctHierarchyPath).
     */
    protected ArrayList<IHierarchy> mDistinctHierObjOfPath;   				// distinct hierarchy object in path	    
    /**
     * Cleared by updatePathInfo when a hierarchy reappears after another one; makeAdjacentNesting
     * sets it back once it regroups the path.
     */
    protected boolean mIsAdjacent;											// whether the path is adjacent nesting
    /**
     * Written by checkHierarchyPathHaveCompatibleNesting; sortEdgeGroupPathToPatternHierarchies
     * only reorders while this is false.
     */
    protected boolean mIsCompatible;
    /**
     * Starts true and is carried over by clonePath.
     */
    protected boolean mCorrectCellValue;
    
    /**
     * Result of needReassignToHierarchy for a calculation that ended up last: leave it, clone it
     * onto the shell hierarchy, or clone it onto the shared hierarchy.
     */
    protected enum AssignToHierarchy
    {
        NONE,
        SHELL,
        SHARED
    }
    
    /**
     * A new path is empty and counts as adjacent and compatible until a merge or check says
     * otherwise.
     */
    public ReformEdgeNestPath()
    {
    	mEdgeGroupPath = new ArrayList<ReformEdgeGroupInfo>();
    	mDistinctHierObjOfPath = new ArrayList<IHierarchy>();
    	mIsAdjacent = true;
    	mIsCompatible = true;
    	mCorrectCellValue = true;
    }
        
    /**
     * Merges this path with aPath around the hierarchy both share and places their calculations.
     * getCalculations picks at most one calculation per path; with none picked the
     * hierarchy-grouped merge is returned, else resolveCalculations places the picked ones in that
     * merge and can return null when they clash.
     */
    protected ReformEdgeNestPath bestConcateNestPath(IHierarchy sameHier, IXQENodeFactory nodeFactory, 
    		ReformEdgeInfo edgeInfo, ReformEdgeNestPath aPath, ReformInfo reformInfo)
    {
        // collect the calculations of both paths, including those on the same hierarchy
        ReformEdgeGroupInfo[] calcs = {null, null};
        boolean[] forceToMove = {false, false}; 
        ReformEdgeGroupInfo[] calcsSameHier = {null, null}; 
        // Only the arrays this call fills are read here, not its boolean result.
        getCalculations(sameHier, aPath, calcs, forceToMove, reformInfo, calcsSameHier);
        
        if(calcs[0] == null && calcs[1] == null)
        {
            // Both paths carry a calculated member on the shared hierarchy and neither was chosen
            // as the single calculation, so no merged path is produced.
            if (calcsSameHier[0] != null && calcsSameHier[1] != null)
               return null;
            return  bestConcateNestPath(sameHier, aPath);
        }
        // The merge drops pure calculations (null hierarchy), so resolveCalculation later appends
        // any chosen pure calculation it cannot find.
        ReformEdgeNestPath r = bestConcateNestPath(sameHier, aPath);
       return r.resolveCalculations(sameHier, calcs, forceToMove, nodeFactory, reformInfo);
    }
    
  
    /**
     * Builds the merge by hierarchy blocks: this path's hierarchies in first-appearance order,
     * then aPath's, each block sorted by sortToPhysicalOrder, and finally all groups of sameHier
     * from both paths sorted together. Pure calculations are left out since grouping is called
     * with false. Example: this [A1, S1], aPath [B1, S2], sameHier S gives [A1, B1, S1+S2 sorted]
     * with distinct hierarchies [A, B, S].
     */
    protected ReformEdgeNestPath bestConcateNestPath(IHierarchy sameHier, ReformEdgeNestPath aPath)    
    {
      ReformEdgeNestPath r = new ReformEdgeNestPath();
      ArrayList<IHierarchy> l1 = new ArrayList<IHierarchy>();
      HashMap<IHierarchy, ArrayList<ReformEdgeGroupInfo>> mp1 = groupingEdgeGroupsByHierarchy(false,l1);
      ArrayList<IHierarchy> l2 = new ArrayList<IHierarchy>();
      HashMap<IHierarchy, ArrayList<ReformEdgeGroupInfo>> mp2 = aPath.groupingEdgeGroupsByHierarchy(false,l2);
      ArrayList<ReformEdgeGroupInfo> last = new ArrayList<ReformEdgeGroupInfo>();
      int i = 0;
      for (i = 0; i < l1.size(); i++)
      {
          IHierarchy hier = l1.get(i);
          ArrayList<ReformEdgeGroupInfo> lst = mp1.get(hier);          
          if (hier.equals(sameHier))
          {
              last.addAll(lst);
              continue;
          }
              
          sortToPhysicalOrder(lst);
          r.mEdgeGroupPath.addAll(lst);
          r.mDistinctHierObjOfPath.add(hier);   
      }
      for (i = 0; i < l2.size(); i++)
      {
          IHierarchy hier = l2.get(i);
          ArrayList<ReformEdgeGroupInfo> lst = mp2.get(hier);
          if (hier.equals(sameHier))
          {
              last.addAll(lst);
              continue;
          }
          
          sortToPhysicalOrder(lst);        
          r.mEdgeGroupPath.addAll(lst);   
          r.mDistinctHierObjOfPath.add(hier);
      }
      // sameHier is appended last even when neither path had groups on it, so the distinct list
      // always ends with it.
      sortToPhysicalOrder(last);
      r.mEdgeGroupPath.addAll(last);
      r.mDistinctHierObjOfPath.add(sameHier);
      return r;        
    }
    
    /**
     * Scans one path's groups by hierarchy. The single within-detail group (either flag) on a real
     * hierarchy is stored in calcs[pos]; a second one returns -1. The returned count covers every
     * pure calculation plus calculated members that share their hierarchy with other groups, and
     * also a lone calculated member on sameHier when bCheckWithinDetail is set. Example:
     * {null:[c1], H:[h1, c2], S:[c3]} with sameHier S and the flag set counts 3.
     */
    protected int getTheOnlyWithinDetail(IHierarchy sameHier, HashMap<IHierarchy, ArrayList<ReformEdgeGroupInfo>> mp, ReformEdgeGroupInfo[] calcs, int pos, boolean bCheckWithinDetail)
    {
        int nC = 0;
        for (Map.Entry<IHierarchy, ArrayList<ReformEdgeGroupInfo>> e : mp.entrySet())
        {
            IHierarchy hier = e.getKey();
            ArrayList<ReformEdgeGroupInfo> list = e.getValue();
            // The null key holds the pure calculations; each one counts and none is a
            // within-detail candidate.
            if (hier == null)
            {
                nC += list.size();
                continue;
            }
            
            for (int i = 0; i < list.size(); i++)
            {
                ReformEdgeGroupInfo aGrp = list.get(i);
                // Within-detail groups are taken whether or not they are marked as calculated
                // members, and they are never counted in nC.
                if (aGrp.mWithinDetail || aGrp.mWithinDetailToWithinSet) 
                {
                    if(calcs[pos] != null)
                        return -1;
                    calcs[pos] = aGrp;
                    continue;
                }    
                if (!aGrp.mIsCalculatedMember)
                    continue;
                
                // A lone calculated member on its hierarchy is skipped, unless it sits on sameHier
                // and the check flag is on.
                if (!(hier.equals(sameHier) && bCheckWithinDetail) && list.size() == 1)
                    continue;
                nC++;                    
            }
        }
        return nC;
    }
    
    /**
     * Chooses at most one calculation per path for bestConcateNestPath. First, if each path has
     * exactly one within-detail group and no other calculations, that pair is chosen and
     * forceToMove records whether each one's detail path reaches sameHier. Otherwise the choice
     * restarts with getTheOnlyCalculation. Returns false when a path has two within-detail groups,
     * when both have one plus other calculations, or when a path has more than one candidate.
     */
    protected boolean getCalculations(IHierarchy sameHier, ReformEdgeNestPath aPath, ReformEdgeGroupInfo[] calcs, boolean[] forceToMove, ReformInfo reformInfo, ReformEdgeGroupInfo[] calcsSameHier)
    {       
           HashMap<IHierarchy, ArrayList<ReformEdgeGroupInfo>> mp = groupingEdgeGroupsByHierarchy(true,null);
           HashMap<IHierarchy, ArrayList<ReformEdgeGroupInfo>> mpOther = aPath.groupingEdgeGroupsByHierarchy(true,null);
    
           // Set when either path has a non-calculated group on sameHier; only then do lone
           // calculations on sameHier or with detail paths into it count as candidates. The last
           // calculated member met on sameHier in each path is kept in calcsSameHier.
           boolean bCheckWithinDetail = false;
           ArrayList<ReformEdgeGroupInfo> list = mp.get(sameHier);
           int i = 0;
           if (list != null)
           {
               for (i = 0; i < list.size(); i++)
               {
                   ReformEdgeGroupInfo aGrp = list.get(i);                               
                   if (!aGrp.mIsCalculatedMember)               
                       bCheckWithinDetail = true;
                   else
                       calcsSameHier[0] = aGrp;
               }
           }
           list = mpOther.get(sameHier);
           if (list != null)
           {
               for (i = 0; i < list.size(); i++)
               {
                   ReformEdgeGroupInfo aGrp = list.get(i);                               
                   if (!aGrp.mIsCalculatedMember)               
                       bCheckWithinDetail = true;
                   else
                       calcsSameHier[1] = aGrp;
               }
           }
                   
           // calcs starts as {null, null}, so each position is filled only by its own path here.
           int nC0 =  getTheOnlyWithinDetail(sameHier, mp, calcs, 0, bCheckWithinDetail);
           if(nC0 == -1)
               return false;
           int nC1 =  getTheOnlyWithinDetail(sameHier, mpOther, calcs, 1, bCheckWithinDetail);
           if(nC1 == -1)
               return false;
           
           // False here leaves both within-detail groups in calcs.
           if(calcs[0] != null && calcs[1] != null)
           {
               if(nC0 > 0 || nC1 > 0)
                   return false;
               forceToMove[0] = detailPathContainsHierarchy(calcs[0], sameHier, reformInfo);
               forceToMove[1] = detailPathContainsHierarchy(calcs[1], sameHier, reformInfo);
               return true;
           }
           // Only one path, or neither, has a within-detail group, so that partial choice is
           // dropped before the general search.
           calcs[0] = null;
           calcs[1] = null;
           
           // Each call can set calcs[pos] to null when its path has no candidate, which
           // resolveCalculations treats as nothing to place.
           if(!getTheOnlyCalculation(sameHier, mp, calcs, 0, bCheckWithinDetail, forceToMove, reformInfo))
               return false;
           if(!getTheOnlyCalculation(sameHier, mpOther, calcs, 1, bCheckWithinDetail, forceToMove, reformInfo))
               return false;
                          
           return true;         
    }
    
    /**
     * Counts the calculations of one path that would need placing and keeps the last one counted.
     * Pure calculations all count and the first is kept; calculated members count when their
     * hierarchy has other groups; a lone one counts only under bCheckWithinDetail, when it is on
     * sameHier or is a within-detail group whose detail path reaches sameHier, the latter also
     * setting the move flag. More than one returns false without touching calcs.
     */
    protected boolean getTheOnlyCalculation(IHierarchy sameHier, HashMap<IHierarchy, ArrayList<ReformEdgeGroupInfo>> mp, ReformEdgeGroupInfo[] calcs, int pos, boolean bCheckWithinDetail, boolean[] forceToMove, ReformInfo reformInfo)
    {
        int nC = 0;
        ReformEdgeGroupInfo theCalc = null;
        boolean bMoveCalc = false;    
        for (Map.Entry<IHierarchy, ArrayList<ReformEdgeGroupInfo>> e : mp.entrySet())
        {
            IHierarchy hier = e.getKey();
            ArrayList<ReformEdgeGroupInfo> list = e.getValue();
            // An empty pure-calculation list is skipped so that theCalc is not read from it.
            if (hier == null)
            {
                if (list.isEmpty())
                    continue;
                theCalc = list.get(0);
                nC += list.size();
                continue;
            }
            
            for (int i = 0; i < list.size(); i++)
            {
                ReformEdgeGroupInfo aGrp = list.get(i);
                if(!aGrp.mIsCalculatedMember)
                    continue;               
                // Because nC above one fails the whole call, a surviving bMoveCalc always belongs
                // to the one calculation stored.
                if(list.size() > 1)
                {
                    nC++;
                    theCalc = aGrp;  
                    continue;
                }
                // Without a non-calculated group on sameHier, a lone calculation on another
                // hierarchy is left where it is.
                if(!bCheckWithinDetail)
                    continue;
                if(sameHier.equals(hier))
                {
                    nC++;
                    theCalc = aGrp;  
                    continue; 
                }
              
                if(!(aGrp.mWithinDetail || aGrp.mWithinDetailToWithinSet))
                    continue; 
                if(!detailPathContainsHierarchy(aGrp, sameHier, reformInfo))
                    continue;    
                nC++;
                theCalc = aGrp;    
                bMoveCalc = true;
            }
        }
        if(nC > 1)
            return false;
        calcs[pos] = theCalc;
        forceToMove[pos] = bMoveCalc;        
        return true;
    }
    
    /**
     * Finds the detail path tree of a within-detail group, from the "detailPaths" property of its
     * within clause or else by its within data item name, and tests whether any node of it is on
     * hier.
     */
    protected  boolean detailPathContainsHierarchy(ReformEdgeGroupInfo info, IHierarchy hier, ReformInfo reformInfo)
    {
        ReformDetailPath detailPathThis = (ReformDetailPath)info.mWithinDetailClause.getPropertyValue("detailPaths");
        if (detailPathThis == null)
            detailPathThis = getDetailPathByName(reformInfo.mMpDetailPathToGrp, info.mWithinDataItemName);
        return checkDetailPathContainsHierarchy(detailPathThis,hier,reformInfo);        
    }
    
    /**
     * Depth-first over the detail path tree; each node is mapped to its edge group through
     * mMpDetailPathToGrp, and every node reached needs an entry there since the group's hierarchy
     * is read without a null check.
     */
    protected boolean checkDetailPathContainsHierarchy(ReformDetailPath detailPathNode, IHierarchy hier, ReformInfo reformInfo)
    {
        ReformEdgeGroupInfo group = reformInfo.mMpDetailPathToGrp.get(detailPathNode);
        if (hier.equals(group.mHierarchy))
            return true;
        for (int i = 0 ;  i < detailPathNode.mChildren.size(); i++)
        {
            if (checkDetailPathContainsHierarchy(detailPathNode.mChildren.get(i), hier, reformInfo))
                return true;
        }
        return false;
    }
    

    /**
     * Places the chosen calculations into this merged path. Returns null when two calculations
     * cannot both be placed, otherwise returns this path.
     */
    protected ReformEdgeNestPath resolveCalculations(IHierarchy sameHier, ReformEdgeGroupInfo[] calcs, boolean[] forceToMove, IXQENodeFactory nodeFactory, ReformInfo reformInfo)
    {
        // Any array length other than two leaves the merged path unchanged.
        if(calcs.length != 2)
            return this;
        
        if(calcs[0] == null && calcs[1] == null)
            return this;
        
        if(calcs[0] != null && calcs[1] != null)
        {
            // Two pure calculations are appended in order, calcs[0] then calcs[1].
            if(calcs[0].mHierarchy == null && calcs[1].mHierarchy == null)
            {
                 mEdgeGroupPath.add(calcs[0]);
                 mEdgeGroupPath.add(calcs[1]);
                 return this;
            }
            // Exactly one chosen calculation is pure: the hierarchy-bound one is placed first
            // without a forced move, then the pure one goes last, or just before the last group if
            // that group has become a shell clone. Example: bound calc c ends last as [.., c]
            // giving [.., c, P]; a shell clone of c gives [.., P, shell c].
            if (calcs[0].mHierarchy == null || calcs[1].mHierarchy == null)                
            {                
                int pos1 = 0, pos2 = 1;
                if (calcs[1].mHierarchy == null)
                {
                    pos1 = 1;
                    pos2 = 0;
                }
                resolveCalculation(nodeFactory, sameHier, calcs[pos2], false, reformInfo);
                // The merged path is not empty here because the bound calculation was found in it
                // or appended to it.
                if (mEdgeGroupPath.get(mEdgeGroupPath.size() - 1).mHierarchy != null)
                    mEdgeGroupPath.add(calcs[pos1]);
                else
                    mEdgeGroupPath.add(mEdgeGroupPath.size() -  1, calcs[pos1]);
                return this;                
            }
            // Unless both are within-detail groups they are placed one by one, and two on the same
            // hierarchy cannot both be placed.
            if (!(calcs[0].mWithinDetail || calcs[0].mWithinDetailToWithinSet) || !(calcs[1].mWithinDetail || calcs[1].mWithinDetailToWithinSet))
            {
               if (calcs[0].mHierarchy.equals(calcs[1].mHierarchy))
                   return null;
               resolveCalculation(nodeFactory, sameHier, calcs[0], forceToMove[0], reformInfo);
               resolveCalculation(nodeFactory, sameHier, calcs[1], forceToMove[1], reformInfo);  
               return this;
            }
            // concate this calculation and the other calculation together
                       
            Integer s1 = calcs[0].mSolveOrder;
            Integer s2 = calcs[1].mSolveOrder;
            // pos1 gets the higher solve order and its slot keeps the joined group; ties go to
            // calcs[1]. Example: solve orders 3 and 5 give pos1 = 1, so calcs[1]'s position holds
            // the result and calcs[0] is removed.
            int pos1 = 0; int pos2 = 1;
            if (s1 <= s2)
            {
                pos1 = 1;
                pos2 = 0;
            }                
         
            // concateWithInClauses can return null, and then the calculations cannot be placed.
            ReformEdgeGroupInfo newGrp = concateWithInClauses(nodeFactory, calcs[pos1], calcs[pos2], reformInfo);
            if (newGrp == null)
                return null;
            // Both groups sit on real hierarchies, so bestConcateNestPath kept them and indexOf
            // finds them.
            int idx = mEdgeGroupPath.indexOf(calcs[pos1]);
            mEdgeGroupPath.set(idx, newGrp);
            mEdgeGroupPath.remove(calcs[pos2]);                 
            
            // The joined group is moved when either source path required its calculation to move.
            boolean bMove = (forceToMove[0] || forceToMove[1]) ? true : false; 
            resolveCalculation(nodeFactory, sameHier, newGrp, bMove, reformInfo);
           
            return this;
            
        }
        
        // Only one path supplied a calculation.
        if(calcs[0] != null)
            resolveCalculation(nodeFactory, sameHier, calcs[0], forceToMove[0], reformInfo);
        else
            resolveCalculation(nodeFactory, sameHier, calcs[1], forceToMove[1], reformInfo);            
       
        return this;
                
    }
    /**
     * Decides whether a calculation at idx must go to the end. It stays when already last, moves
     * when forced, and otherwise moves when the group just before it, or the group just after it
     * while at least two groups follow, is on the same hierarchy. Example: size 5 and idx 2 checks
     * index 3; idx 3 moves only through the previous group. A null calcHier never matches.
     */
    protected boolean needToMove(int idx, boolean forceToMove, IHierarchy calcHier)
    {
        if(idx == mEdgeGroupPath.size() - 1)
            return false;
        if(forceToMove)
            return true;
        
        if(idx > 0)
        {
            IHierarchy hier = mEdgeGroupPath.get(idx - 1).mHierarchy;
            if (hier != null && hier.equals(calcHier))
                return true;
        }
        if (mEdgeGroupPath.size() < 2 || idx >= (mEdgeGroupPath.size() - 2))
            return false;
        IHierarchy hier = mEdgeGroupPath.get(idx + 1).mHierarchy;
        if (hier != null && hier.equals(calcHier))
            return true;        
        return false;
    }
    /**
     * Places one calculation in the merged path. An absent calculation, such as a pure one dropped
     * by the merge, is appended as is; a present one may be moved to the end. Only when it ends up
     * last, the path has two or more groups and it has a hierarchy, needReassignToHierarchy may
     * replace it in place with a shell or shared clone.
     */
    protected void resolveCalculation(IXQENodeFactory nodeFactory, IHierarchy sameHier, ReformEdgeGroupInfo calc, boolean forceToMove,  ReformInfo reformInfo)
    {                
         int idx = mEdgeGroupPath.indexOf(calc);
         // Appended calculations return early, so they are never reassigned to another hierarchy.
         if(idx == -1)
         {
             mEdgeGroupPath.add(calc);  
             return;
         } 
         if(needToMove(idx, forceToMove, calc.mHierarchy))
             {
                 mEdgeGroupPath.remove(calc);
                 mEdgeGroupPath.add(calc);
             }
         idx = mEdgeGroupPath.indexOf(calc);
         // The index is read again because the move above changes it.
         if(idx != mEdgeGroupPath.size() - 1 || mEdgeGroupPath.size() < 2 || calc.mHierarchy == null)
             return;
         
         AssignToHierarchy st = needReassignToHierarchy(sameHier, calc);
         if (st == AssignToHierarchy.NONE)
             return;
         ReformEdgeGroupInfo newGrp = null;
         if (st == AssignToHierarchy.SHELL)
             newGrp = cloneToShell(nodeFactory, calc, reformInfo.mQuery);
         else
             newGrp = cloneToShared(nodeFactory, calc, reformInfo.mQuery, sameHier);
         
         if(newGrp != null)
                mEdgeGroupPath.set(idx, newGrp);        
         
    }
    
    protected AssignToHierarchy needReassignToHierarchy(IHierarchy sameHier, ReformEdgeGroupInfo calc)
    {
         // finding the appropriate hierarchy for calc         
         ReformEdgeGroupInfo preGrp = mEdgeGroupPath.get(mEdgeGroupPath.size() - 2);
         // A pure calculation just before the new last group sends the calc to the shell
         // hierarchy.
         IHierarchy preHier = preGrp.mHierarchy;
         if (preHier == null)
             return AssignToHierarchy.SHELL;
         
         // Following the shared hierarchy: after a calculated member the calc goes to the shell,
         // and a calc from another hierarchy is cloned onto the shared one.
         if(preHier.equals(sameHier))
         {
             if(preGrp.mIsCalculatedMember)
                 return AssignToHierarchy.SHELL;
             if(!sameHier.equals(calc.mHierarchy))
                 return AssignToHierarchy.SHARED;
         }
               
         // Scans all groups before the last: if the calc's hierarchy appears and a group of
         // another hierarchy (or a pure one) follows it, the calc at the end would split its
         // hierarchy, so it goes to the shell. Example: [H1, K1, Hc] gives SHELL; [K1, H1, Hc]
         // gives NONE.
         boolean bSeen = false;
         for (int i = 0; i < mEdgeGroupPath.size() - 1; i++)
         {
             if(calc.mHierarchy.equals(mEdgeGroupPath.get(i).mHierarchy))
                 bSeen = true;
             else
             {
                 if (bSeen)
                     return AssignToHierarchy.SHELL;
             }
         }            
         return AssignToHierarchy.NONE;         
    }
    
    /**
     * Orders one hierarchy's groups by level: calculated members and groups without level info go
     * after the others in their original order. Level groups are bucketed by ReformLevel in a
     * TreeMap, so ReformLevel's natural ordering decides the order. The result is accepted only if
     * each group's lowest level index does not exceed the next group's highest index; otherwise
     * the list is left as it came in.
     */
    protected void sortToPhysicalOrder(ArrayList<ReformEdgeGroupInfo> list)
    {
        if(list.size() < 2)
            return;
        
        ArrayList<ReformEdgeGroupInfo> levelList = new ArrayList<ReformEdgeGroupInfo>();
        ArrayList<ReformEdgeGroupInfo> calcList = new ArrayList<ReformEdgeGroupInfo>();
        int i = 0;
        for (i = 0; i < list.size(); i++)
        {
           ReformEdgeGroupInfo aGrp = list.get(i);
           ReformLevel levelInfo = aGrp.mLevelInfo;
           // Fewer than two level groups need no sorting, but calculations are still moved behind
           // them.
           if(aGrp.mIsCalculatedMember || levelInfo == null)
           {
               calcList.add(aGrp);
               continue;
           }
           levelList.add(aGrp);
        }
        if(levelList.size() < 2)
        {
            list.clear();
            list.addAll(levelList);
            list.addAll(calcList);
            return;
        }
        
        TreeMap<ReformLevel, ArrayList<ReformEdgeGroupInfo>> sorted = new TreeMap<ReformLevel, ArrayList<ReformEdgeGroupInfo>>();
        for (i = 0; i < levelList.size(); i++)
        {
           ReformEdgeGroupInfo aGrp = levelList.get(i);
           ReformLevel levelInfo = aGrp.mLevelInfo;
           ArrayList<ReformEdgeGroupInfo> grpList = null;
           if (sorted.containsKey(levelInfo))
               grpList = sorted.get(levelInfo);
           else
           {
               grpList = new ArrayList<ReformEdgeGroupInfo>();
               sorted.put(levelInfo, grpList);
           }
           grpList.add(aGrp);
        }
        
        // Buckets are read in ascending key order and each is pushed to the front from its end,
        // which yields descending key order with each bucket's original order kept. Example:
        // k1:[a, b], k2:[c] gives [c, a, b].
        LinkedList<ReformEdgeGroupInfo> sortedList = new LinkedList<ReformEdgeGroupInfo>();
        for (Map.Entry<ReformLevel, ArrayList<ReformEdgeGroupInfo>> e: sorted.entrySet())
        {
            
            ArrayList<ReformEdgeGroupInfo> grpList = e.getValue();
            for (int j = grpList.size() - 1; j >= 0; j--)
            {
                sortedList.addFirst(grpList.get(j));
            }    
        }
        
        // Example check: lowest 2 followed by a group whose highest is 3 passes; followed by
        // highest 1 it fails and the list stays unchanged.
        int low =sortedList.get(0).mLevelInfo.getLowestLevelIndex();
    	for(i = 1; i < sortedList.size(); i++)
    	{
    		if(low > sortedList.get(i).mLevelInfo.getHighestLevelIndex())
            	return;
    		low = sortedList.get(i).mLevelInfo.getLowestLevelIndex();
    	}
       
        list.clear();
        list.addAll(sortedList);
        list.addAll(calcList);
    }
        
    
    /**
     * True when any group is on a measures dimension; pure calculations are appended to grp, which
     * is not cleared first.
     */
    protected boolean hasMeasureAndGetPureCalculation(ArrayList<ReformEdgeGroupInfo> grp)
    {        
        boolean b = false;
        for (int i = 0; i < mEdgeGroupPath.size(); i++)
        {
            ReformEdgeGroupInfo info = mEdgeGroupPath.get(i);    
            if(info.mHierarchy != null && info.mHierarchy.getDimension().isMeasuresDimension())
                b = true;
            if(info.mHierarchy == null)
                grp.add(info);
        }
        return b;
    }
    
    /**
     * True when any group, pure or hierarchy-bound, is a calculated member.
     */
    protected boolean hasCalculation()
    {
        for (int i = 0; i < mEdgeGroupPath.size(); i++)
        {
            ReformEdgeGroupInfo info = mEdgeGroupPath.get(i);
            if(info.mIsCalculatedMember)
                return true;
        }
        return false;
    }
    
    /**
     * A report summary here is a calculated member that names a within data item.
     */
    protected boolean hasReportSummary()
    {
        for (int i = 0; i < mEdgeGroupPath.size(); i++)
        {
            ReformEdgeGroupInfo info = mEdgeGroupPath.get(i);
            if(info.mIsCalculatedMember)
                if(info.mWithinDataItemName != null)
                    return true;
        }
        return false;
    }
    
    /**
     * Picks the merge by where calculated members are. With none,
     * concateNestPathCheckContextDependent orders the paths; with calculations on one side only,
     * the path holding them becomes the receiver of concateNestPathCheckCalculation, which puts
     * the other path first; with both, concateNestPathSolveCalculation decides.
     */
    protected ReformEdgeNestPath concateNestPath(IXQENodeFactory nodeFactory, ReformEdgeInfo edgeInfo, ReformEdgeNestPath aPath, int aPathEdgeID, PlanningEnvironment environment, ReformInfo reformInfo)
    {
        boolean b1 = hasCalculation();
        boolean b2 = aPath.hasCalculation();
        if (!b1 && !b2)
        {
            return concateNestPathCheckContextDependent(aPath, environment);
        }      
        
        if(b1 && !b2)
            return concateNestPathCheckCalculation(aPath);        
        
        if(!b1 && b2)
            return aPath.concateNestPathCheckCalculation(this);  
        
        return concateNestPathSolveCalculation(nodeFactory, aPath, reformInfo);
    }

    /**
     * For each hierarchy present in both paths (pure calculations aside), records whether each
     * side has context-dependent sets (index 0) and whether putting this path first, or aPath
     * first, creates up-and-down level nesting (index 1). The path that alone has
     * context-dependent sets goes first; otherwise aPath goes first only when this-first alone
     * causes up-and-down, and the path placed second has its context-dependent members flagged.
     */
    protected ReformEdgeNestPath concateNestPathCheckContextDependent(ReformEdgeNestPath aPath, PlanningEnvironment environment)
    {
        boolean [] b1 = {false, false};
        boolean [] b2 = {false, false};
        ArrayList<IHierarchy> hiers = new ArrayList<IHierarchy>();
        HashMap<IHierarchy,ArrayList<ReformEdgeGroupInfo>> mp1 = groupingEdgeGroupsByHierarchy(false,null);
        HashMap<IHierarchy,ArrayList<ReformEdgeGroupInfo>> mp2 = aPath.groupingEdgeGroupsByHierarchy(false,null);
        ArrayList<ReformEdgeGroupInfo> lst = new ArrayList<ReformEdgeGroupInfo>();
        // HashMap iteration order does not matter here since each shared hierarchy only sets flags
        // and is added to hiers.
        for (Map.Entry<IHierarchy,ArrayList<ReformEdgeGroupInfo>> e: mp1.entrySet())
        {
            if(!mp2.containsKey(e.getKey()))
                continue;
            ArrayList<ReformEdgeGroupInfo> list1 = e.getValue();
            ArrayList<ReformEdgeGroupInfo> list2 = mp2.get(e.getKey());
            fetchLevelInfo(list1, environment);
            fetchLevelInfo(list2, environment);
            
            if(hasContextDependentSet(list1))
                b1[0] = true;
            if(hasContextDependentSet(list2))
                b2[0] = true;        
            
            lst.clear();
            lst.addAll(list1);
            lst.addAll(list2);
            // lst is reused for both orders; hasUpAndDown fetches level info again for the
            // combined list, so each group is paired with its predecessor in that order.
            if(hasUpAndDown(lst, environment))
                b1[1] = true;
            lst.clear();
            lst.addAll(list2);
            lst.addAll(list1);
            if(hasUpAndDown(lst, environment))
                b2[1] = true;   
            hiers.add(e.getKey());
        }
        // Exactly one side has context-dependent sets; concateNestPath puts its receiver first.
        if((!b1[0] || !b2[0]) && (b1[0] || b2[0]))
        {    
            if(b1[0])
                return concateNestPath(aPath);
            return aPath.concateNestPath(this); 
        }
        // If b1[0] is set here, b2[0] is set too, since the exclusive case returned above.
        if(b1[1] && !b2[1])
        {
            if(b1[0])
                setContextFlag(hiers);
            return aPath.concateNestPath(this);
        }
        // This path goes first; aPath, placed second, has its members flagged when it has
        // context-dependent sets.
        if(b2[0])
            aPath.setContextFlag(hiers);
        return concateNestPath(aPath);            
    }
    
    /**
     * True when any hierarchy's groups have a context-dependent set; pure calculations are
     * skipped, and level info is fetched for every hierarchy even after a hit.
     */
    protected boolean checkContextDependentSet(PlanningEnvironment environment)
    {
        HashMap<IHierarchy,ArrayList<ReformEdgeGroupInfo>> mp = groupingEdgeGroupsByHierarchy(true, null);
        boolean bRtn = false;
        for (Map.Entry<IHierarchy,ArrayList<ReformEdgeGroupInfo>> e: mp.entrySet())
        {
            IHierarchy hier = e.getKey();
            ArrayList<ReformEdgeGroupInfo> list = e.getValue();
            if(hier == null)
                continue;
            fetchLevelInfo(list, environment);
            if(hasContextDependentSet(list))
                bRtn = true;            
        }
        return bRtn;
    }
    
    /**
     * Used to decide whether two paths need the careful merge: context-dependent sets in either,
     * or calculations that getCalculations cannot reduce to one per path. The arrays are thrown
     * away.
     */
    protected boolean hasContextDependentSetOrMultiCalc(IHierarchy sameHier, PlanningEnvironment environment, ReformEdgeNestPath anOtherPath, ReformInfo reformInfo)
    {
        if(checkContextDependentSet(environment))
            return true;
        if (anOtherPath.checkContextDependentSet(environment))
            return true;
        
        // check whether the calculations of both paths can be resolved
        ReformEdgeGroupInfo[] calcs = {null, null};
        boolean[] forceToMove = {false, false}; 
        ReformEdgeGroupInfo[] calcsShared = {null, null}; 
        return !getCalculations(sameHier, anOtherPath, calcs, forceToMove,reformInfo, calcsShared);        
    }
    
    /**
     * For groups on the given hierarchies that have context-dependent sets, marks each
     * members-function node whose single child is a bound model identifier on the group's own
     * hierarchy object and refers to a hierarchy or level, by setting
     * "CheckContextFromRSAPIDataset" to TRUE.
     */
    protected void setContextFlag(ArrayList<IHierarchy> hiers)
    {
        for (int i = 0; i < mEdgeGroupPath.size(); i++)
        {
            ReformEdgeGroupInfo aGrp = mEdgeGroupPath.get(i);
            if (aGrp.mHierarchy == null)
                continue;
            if(!hiers.contains(aGrp.mHierarchy))
                continue;
            if(aGrp.mLevelInfo == null)
                continue;
            if(aGrp.mLevelInfo.mContextDependentSet == null || aGrp.mLevelInfo.mContextDependentSet.isEmpty())
                continue;
            for (int j = 0; j  < aGrp.mLevelInfo.mContextDependentSet.size(); j++)
            {
                V5SimpleNode v5Node = aGrp.mLevelInfo.mContextDependentSet.get(j);
                IXQEQueryNode[] members = v5Node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN, false);
                                
                for (int k = 0; k < members.length; k++)
                {
                    if (members[k].getNumberChildren() != 1)
                        continue;
                    IXQEQueryNode child = members[k].getChild(0);
                    if (child.getType() != V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
                        continue;
                    V5BoundModelIdentifier identifier = (V5BoundModelIdentifier)child;
                    // The hierarchy is matched by reference, not with equals as elsewhere in this
                    // class.
                    if (identifier.getHierarchy() != aGrp.mHierarchy)
                        continue;
                    IMetadata meta = identifier.getMetadata();
                    if (meta.getObjectType() == MetadataType.HIERARCHY || meta.getObjectType() == MetadataType.LEVEL)
                        members[k].setPropertyValue("CheckContextFromRSAPIDataset", Boolean.TRUE);
                }
            }
        }
    }
    
    /**
     * Groups without level info are skipped; an empty list returns false.
     */
    protected boolean hasContextDependentSet(ArrayList<ReformEdgeGroupInfo> list)
    {
        for (int i = 0; i < list.size(); i++)
        {
            ReformEdgeGroupInfo aGrp = list.get(i);
            if(aGrp.mLevelInfo == null)
                continue;
            if(aGrp.mLevelInfo.mContextDependentSet == null || aGrp.mLevelInfo.mContextDependentSet.isEmpty())
                continue;
            return true;
        }
        return false;
    }
    
    /**
     * Both paths hold calculations here. When both have report summaries their within-detail
     * clauses are joined; when only one has them, that path goes first; with neither, this path
     * goes first. Each case other than the first runs the calculation check on the path placed
     * second.
     */
    protected ReformEdgeNestPath concateNestPathSolveCalculation(IXQENodeFactory factory, ReformEdgeNestPath aPath, ReformInfo reformInfo)
    {
        boolean b1 = hasReportSummary();
        boolean b2 = aPath.hasReportSummary();
        
        if(b1 && b2)
            return resolveWithInDetailReportSummary(factory, aPath, reformInfo);
        if(b1)
            return aPath.concateNestPathCheckCalculation(this);
        if(b2)
            return concateNestPathCheckCalculation(aPath); 
        return aPath.concateNestPathCheckCalculation(this);
    }
    
    /**
     * Buckets each path's calculations by solve order. A path with a calculation lacking a solve
     * order gives -1 and the merge returns null. The path whose highest solve order is larger
     * (aPath on a tie) is the receiver of rewriteWithInDetail and ends up placed second.
     */
    protected ReformEdgeNestPath resolveWithInDetailReportSummary(IXQENodeFactory factory, ReformEdgeNestPath aPath, ReformInfo reformInfo)
    {
        TreeMap<Integer, ArrayList<ReformEdgeGroupInfo>> mpThis = new TreeMap<Integer, ArrayList<ReformEdgeGroupInfo>>();
        TreeMap<Integer, ArrayList<ReformEdgeGroupInfo>> mpOther = new TreeMap<Integer, ArrayList<ReformEdgeGroupInfo>>();
        Integer solveOrderThis = sortCalculationBySolveOrder(mpThis);
        if(solveOrderThis < 0)
            return null;
        
        Integer solveOrderOther = aPath.sortCalculationBySolveOrder(mpOther);
        if(solveOrderOther < 0)
            return null;
        
        if (solveOrderOther >= solveOrderThis)
            return aPath.rewriteWithInDetail(factory, mpOther, this, mpThis, reformInfo);            
        else
            return rewriteWithInDetail(factory, mpThis, aPath, mpOther, reformInfo); 
    }
    
    /**
     * Fills mpThis with the calculated members keyed by solve order, in path order within a key,
     * and returns the highest order. Example: orders 2, 5, 5 give {2:[a], 5:[b, c]} and 5. With no
     * calculations, or one without a solve order, -1 is returned, the map possibly partly filled.
     */
    protected Integer sortCalculationBySolveOrder(TreeMap<Integer, ArrayList<ReformEdgeGroupInfo>> mpThis)
    {
        Integer r = new Integer(-1);
        for (int i = 0; i < mEdgeGroupPath.size(); i++)
        {
            ReformEdgeGroupInfo  info = mEdgeGroupPath.get(i);
            if(!info.mIsCalculatedMember)
                continue;
            if(info.mSolveOrder == null)
                return new Integer(-1);
            ArrayList<ReformEdgeGroupInfo>  ls = null;
            if(mpThis.containsKey(info.mSolveOrder))
                ls = mpThis.get(info.mSolveOrder);
            else
            {
                ls = new ArrayList<ReformEdgeGroupInfo>();
                mpThis.put(info.mSolveOrder, ls);
            }
            ls.add(info);
            if(info.mSolveOrder > r)
                r = info.mSolveOrder;
        }
        return r;
    }
    
    /**
     * Joins this path's top calculation with the other path's within-detail group. The last
     * calculation in mpThis's highest bucket must be within-detail, and the other path must hold
     * exactly one within-detail group on the same hierarchy object; else null. The result is the
     * other path without that group, then this path with the joined group in place. Example: this
     * [H1, cH], other [K1, dH] gives [K1, H1, joined].
     */
    protected ReformEdgeNestPath rewriteWithInDetail(IXQENodeFactory nodeFactory, TreeMap<Integer, ArrayList<ReformEdgeGroupInfo>> mpThis, ReformEdgeNestPath aPath, TreeMap<Integer, ArrayList<ReformEdgeGroupInfo>> mpOther, ReformInfo reformInfo)
    {
        // mpThis has entries because the caller only comes here with a solve order of zero or
        // more.
        Integer last = mpThis.lastKey();
        ArrayList<ReformEdgeGroupInfo> ls = mpThis.get(last);
        ReformEdgeGroupInfo info = ls.get(ls.size() - 1);
        if (!(info.mWithinDetail || info.mWithinDetailToWithinSet))
            return null;
        ReformEdgeGroupInfo infoOther = null;
        
        for (Map.Entry<Integer, ArrayList<ReformEdgeGroupInfo>> e : mpOther.entrySet())
        {
            ArrayList<ReformEdgeGroupInfo> lst = e.getValue();
            for (int i = 0; i < lst.size(); i++)
            {
                ReformEdgeGroupInfo info1 = lst.get(i);
                if (!(info1.mWithinDetail || info1.mWithinDetailToWithinSet))
                    continue;
                // A second within-detail group, or one on another hierarchy object, stops the
                // join.
                if(info1.mHierarchy != info.mHierarchy || infoOther != null)
                    return null;
                infoOther = info1;
            }
        }                           
        if(infoOther == null)
            return null;
        ReformEdgeGroupInfo infoNew = concateWithInClauses(nodeFactory, info, infoOther, reformInfo);
        if(infoNew == null)
            return null;
        // Copies are edited so neither input path changes.
        ArrayList<ReformEdgeGroupInfo> pathThis = new ArrayList<ReformEdgeGroupInfo>();
        pathThis.addAll(mEdgeGroupPath);
        int idx = pathThis.indexOf(info);
        pathThis.set(idx, infoNew);
       
        ArrayList<ReformEdgeGroupInfo> pathOther = new ArrayList<ReformEdgeGroupInfo>();
        pathOther.addAll(aPath.mEdgeGroupPath);
        pathOther.remove(infoOther);
        ReformEdgeNestPath r = new ReformEdgeNestPath(); 
        r.mEdgeGroupPath.addAll(pathOther);
        r.mEdgeGroupPath.addAll(pathThis);
        // The other path comes first, so it is the receiver and its hierarchies lead the distinct
        // list.
        aPath.updatePathInfo(r, this);
        return r;                       
    }
    
    /**
     * Resolves the detail path tree of both groups, from the "detailPaths" property or else by
     * within data item name, and joins them only when both are found; otherwise null.
     */
    protected ReformEdgeGroupInfo concateWithInClauses(IXQENodeFactory nodeFactory, ReformEdgeGroupInfo info, ReformEdgeGroupInfo infoOther, ReformInfo reformInfo)
    {
        ReformDetailPath detailPathThis = (ReformDetailPath)info.mWithinDetailClause.getPropertyValue("detailPaths");
        if (detailPathThis == null)
            detailPathThis = getDetailPathByName(reformInfo.mMpDetailPathToGrp, info.mWithinDataItemName);
        
        ReformDetailPath detailPathOther = (ReformDetailPath)infoOther.mWithinDetailClause.getPropertyValue("detailPaths");
        if (detailPathOther == null)
            detailPathOther = getDetailPathByName(reformInfo.mMpDetailPathToGrp, infoOther.mWithinDataItemName);        
        if(detailPathThis != null && detailPathOther != null)
            return appendDetailPath(nodeFactory, info, infoOther, detailPathThis, detailPathOther, reformInfo);                                    
        return null;           
    }
    
    /**
     * Builds the joined group from a copy of info with a new edge group that holds a deep copy of
     * info's first value set. The copy's within clause is pointed at the first aggregate-within
     * clause inside that deep copy, so setting "detailPaths" below changes the new value set and
     * not info's.
     */
    protected ReformEdgeGroupInfo appendDetailPath(IXQENodeFactory nodeFactory, ReformEdgeGroupInfo info, ReformEdgeGroupInfo infoOther, ReformDetailPath detailPathThis, ReformDetailPath detailPathOther, ReformInfo reformInfo)
    {          
        ReformEdgeGroupInfo newInfo = info.copyFrom();
        V5EdgeGroup newGrp = (V5EdgeGroup) nodeFactory.createNode(V5NodeTypeEnum.EDGEGROUP);
        IXQEQueryNode[] v5Vsets = newInfo.mV5EdgeGroup.getChildrenOfTypeOrdered(V5NodeTypeEnum.VALUESET);
        V5ValueSet orgV5Vset = (V5ValueSet)v5Vsets[0];
                
        V5ValueSet newValueSet = (V5ValueSet)nodeFactory.deepCopyNode(orgV5Vset);        
        newInfo.mWithinDetailClause = (V5AggregateWithinClause)newValueSet.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE,false)[0];        
        String name = (String)orgV5Vset.getPropertyValue("name");
        v5Vsets = infoOther.mV5EdgeGroup.getChildrenOfTypeOrdered(V5NodeTypeEnum.VALUESET);
        String otherName = (String)v5Vsets[0].getPropertyValue("name");
        // Example: value sets named "Total" and "Sum" give "Total_rm_sep_Sum".
        newValueSet.setNameProperty(name.concat("_rm_sep_".concat(otherName)));
        
        LinkedList<ReformEdgeGroupInfo> stack = new LinkedList<ReformEdgeGroupInfo>();      
        ArrayList<ArrayList<ReformEdgeGroupInfo>> detailGroupsThis = new ArrayList<ArrayList<ReformEdgeGroupInfo>>();
        getDetailPathGroups(detailPathThis, detailGroupsThis, stack, reformInfo);
        
        ArrayList<ArrayList<ReformEdgeGroupInfo>> detailGroupsOther = new ArrayList<ArrayList<ReformEdgeGroupInfo>>();
        stack.clear();
        getDetailPathGroups(detailPathOther, detailGroupsOther, stack,  reformInfo);
        
        // Every root-to-leaf chain of one tree is combined with every chain of the other.
        ReformDetailPath detailPath = getAppendDetailPaths(detailGroupsThis, detailGroupsOther, reformInfo);
        newInfo.mWithinDetailClause.setPropertyValue("detailPaths", detailPath);
            
        newGrp.addChild(newValueSet);     
        newGrp.setPropertyHierarchy(info.mV5EdgeGroup.getPropertyHierarchy());
        newInfo.mV5EdgeGroup = newGrp;
        return newInfo;  
    }
    
    /**
     * Builds a detail path tree whose root is named after the first data item of this tree. Each
     * pair of chains (this chain, other chain) is concatenated, made adjacent by hierarchy, and
     * its items from index 1 on are added under the root with addChildInTree. Example: this chains
     * [[A, B]] and other chains [[C], [D]] give item lists [A, B, C] and [A, B, D].
     */
    protected ReformDetailPath getAppendDetailPaths(ArrayList<ArrayList<ReformEdgeGroupInfo>> detailGroupsThis,ArrayList<ArrayList<ReformEdgeGroupInfo>> detailGroupsOther, ReformInfo reformInfo)
    {
        ReformDetailPath rt = new ReformDetailPath();
        rt.mName = detailGroupsThis.get(0).get(0).mDataItem;
        ArrayList<ReformEdgeGroupInfo> lst = new ArrayList<ReformEdgeGroupInfo>();
        for(int i = 0; i < detailGroupsThis.size(); i++)
        {
            for (int j = 0 ; j < detailGroupsOther.size(); j++)
            {
                lst.clear();
                lst.addAll(detailGroupsThis.get(i));
                lst.addAll(detailGroupsOther.get(j));
                // makeAdjacentNesting never moves the first element, so lst[0] is this tree's
                // root, which rt already names; it can also turn calculated groups in lst onto the
                // shell hierarchy.
                makeAdjacentNesting(lst, reformInfo);
                ReformDetailPath lastNode = rt;
                for (int k = 1; k < lst.size(); k++)
                {                    
                    lastNode = lastNode.addChildInTree(lst.get(k).mDataItem);                    
                }                
            }
        }
        return rt;
    }
    
    /**
     * Depth-first walk where stack holds the groups from the root to the current node; at each
     * leaf a copy of the stack becomes one chain. Example: tree A with children B and C, C with
     * child D, gives [A, B] and [A, C, D].
     */
    protected void getDetailPathGroups(ReformDetailPath detailPathNode, ArrayList<ArrayList<ReformEdgeGroupInfo>> detailGroups, LinkedList<ReformEdgeGroupInfo> stack, ReformInfo reformInfo)
    {
        ReformEdgeGroupInfo group = reformInfo.mMpDetailPathToGrp.get(detailPathNode);
        stack.addLast(group);
        // The caller passes an empty stack, as the clear between the two calls shows.
        if(detailPathNode.mChildren.size() == 0)
        {
            ArrayList<ReformEdgeGroupInfo> lst = new ArrayList<ReformEdgeGroupInfo>();
            lst.addAll(stack);
            detailGroups.add(lst);
        }
        else
        {
            for (int i = 0 ; i < detailPathNode.mChildren.size(); i++)
            {
                getDetailPathGroups(detailPathNode.mChildren.get(i), detailGroups, stack, reformInfo);                                                                    
            }
        }
        // Popping restores the stack for the parent's next child.
        stack.removeLast();
    }
    
    /**
     * Looks up a detail path node by name among the map's keys. A standalone node (no children, no
     * parent) is preferred; a node inside a tree is not returned, but a new single node of that
     * name is made, mapped to the same group and returned, so the map grows. No match gives null.
     */
    protected ReformDetailPath getDetailPathByName(HashMap<ReformDetailPath, ReformEdgeGroupInfo> mp, String name)
    {
    	ReformDetailPath standAlone = null;
    	ReformEdgeGroupInfo grp = null;
        for (Map.Entry<ReformDetailPath, ReformEdgeGroupInfo>e : mp.entrySet())
        {            
        	ReformDetailPath aNode = e.getKey();
            if(!aNode.mName.equals(name))
                continue;
            // Without a standalone match, which tree node is taken depends on HashMap iteration
            // order; its group is what the new node maps to.
            if(standAlone == null)
            {
                standAlone = aNode;
                grp = mp.get(aNode);
                continue;
            }
            if(aNode.mChildren.isEmpty() && aNode.mParent == null)
            {
                standAlone = aNode;
                grp = mp.get(aNode);
                continue;
            }
        }   
        if(standAlone == null)
            return null;
        if(!standAlone.mChildren.isEmpty() || standAlone.mParent != null)
        {
            ReformDetailPath newNode = new ReformDetailPath();
            newNode.mName = standAlone.mName;
            mp.put(newNode, grp);
            return newNode;
        }
        return standAlone;
    }
    
    /**
     * This path is placed after aPath. Walking this path from its end, a calculated member is
     * rejected when a non-calculated group after it is on a hierarchy that aPath also uses.
     * Example: this [c, H1] with H among aPath's hierarchies throws; [H1, c] does not.
     */
    protected ReformEdgeNestPath concateNestPathCheckCalculation(ReformEdgeNestPath aPath)
    {
        HashSet<IHierarchy> seen = new HashSet<IHierarchy>();
        for (int i = mEdgeGroupPath.size() - 1; i >= 0; i--)
        {
            ReformEdgeGroupInfo info = mEdgeGroupPath.get(i);
            if (info.mIsCalculatedMember)
            {
                HashSet<IHierarchy> tmp = new HashSet<IHierarchy>(seen);
                tmp.retainAll(aPath.mDistinctHierObjOfPath);
                // The check reads aPath.mDistinctHierObjOfPath, so that list must already be
                // filled.
                if(!tmp.isEmpty())
                { 
                    String v5NameOrCaption = ""; 
                	throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsupportedQueryAggregateNestingSameHierarchy, v5NameOrCaption);
                }                
            }           
            else
                seen.add(info.mHierarchy); 
        }
        ReformEdgeNestPath r = new ReformEdgeNestPath();
        r.mEdgeGroupPath.addAll(aPath.mEdgeGroupPath);
        r.mEdgeGroupPath.addAll(mEdgeGroupPath);
        aPath.updatePathInfo(r, this);
        return r;
    }
    
    /**
     * Places this path first and aPath after it.
     */
    protected ReformEdgeNestPath concateNestPath(ReformEdgeNestPath aPath)
    {
    	ReformEdgeNestPath r = new ReformEdgeNestPath();
        r.mEdgeGroupPath.addAll(mEdgeGroupPath);
        r.mEdgeGroupPath.addAll(aPath.mEdgeGroupPath);
        updatePathInfo(r, aPath);
        return r;
    }
    
    /**
     * Fills r's distinct hierarchies and adjacency; the receiver is the path placed first, so the
     * distinct list follows the order of r. r starts adjacent from the constructor and stays so
     * only if both inputs were adjacent and no hierarchy reappears after a different one. Pure
     * calculations are skipped, so [H1, c, H2] stays adjacent while [H1, K1, H2] does not.
     */
    protected void updatePathInfo(ReformEdgeNestPath r, ReformEdgeNestPath aPath)
    {
        r.mDistinctHierObjOfPath.addAll(mDistinctHierObjOfPath);
        for (int i = 0;  i < aPath.mDistinctHierObjOfPath.size(); i++)
        {
            if(!r.mDistinctHierObjOfPath.contains(aPath.mDistinctHierObjOfPath.get(i)))
                r.mDistinctHierObjOfPath.add(aPath.mDistinctHierObjOfPath.get(i));
        }
        if(!mIsAdjacent || !aPath.mIsAdjacent)
        {
            r.mIsAdjacent = false;
            return;
        }
        
        ArrayList<IHierarchy> seen = new ArrayList<IHierarchy>();
        IHierarchy lastHier = null;
        for (int j = 0; j < r.mEdgeGroupPath.size(); j++)
        {
            ReformEdgeGroupInfo info = r.mEdgeGroupPath.get(j);
            IHierarchy hier = info.mHierarchy;
            if (hier == null)
                continue;
            if(lastHier != null && lastHier != hier && seen.contains(hier))
            {
                r.mIsAdjacent = false;
                return ;
            }
            lastHier = hier;
            seen.add(hier);
        }        
    }
    
    /**
     * Returns 0 without work when the path is already adjacent; otherwise sets the flag and
     * regroups, returning the state from the list version.
     */
    protected int makeAdjacentNesting(ReformInfo reformInfo)
    {
        int state = 0;
        if(mIsAdjacent)
            return state;
        
        mIsAdjacent = true;
        return makeAdjacentNesting(mEdgeGroupPath, reformInfo);        
    }
    
    /**
     * Regroups a list in place so each hierarchy's groups are consecutive. When the hierarchy
     * changes, later non-calculated groups of the previous hierarchy are pulled forward and later
     * calculated ones are turned into shell groups in place. Returns 3 if anything moved, else 2
     * if only shells were made, else 0. Example: [H1, K1, H2, Hc] becomes [H1, H2, K1, Hc on the
     * shell], returning 3.
     */
    protected int  makeAdjacentNesting(ArrayList<ReformEdgeGroupInfo> aPath,ReformInfo reformInfo)
    {
        int state = 0;
        ReformEdgeGroupInfo[] tmpPath = new ReformEdgeGroupInfo[aPath.size()];
        System.arraycopy(aPath.toArray(), 0, tmpPath, 0, aPath.size());
        
        aPath.clear();
        IHierarchy lastHier = null;
        for (int i = 0; i < tmpPath.length; i++)
        {
           if(tmpPath[i] == null)
               continue;
           if(tmpPath[i].mHierarchy == null)
           {
        	  aPath.add(tmpPath[i]);
              continue;
           }

           // Hierarchies are compared by reference; pure groups keep their slot and do not change
           // lastHier.
           if(lastHier != null && lastHier != tmpPath[i].mHierarchy)
           {
                for (int j = i + 1; j < tmpPath.length; j++)
                {
                    if (tmpPath[j] == null)
                        continue;
                    if (tmpPath[j].mHierarchy != lastHier)
                        continue;
                    // Moved groups are nulled in the copy so the outer loop skips them later.
                    if (!tmpPath[j].mIsCalculatedMember)
                    {
                        state = 3;                    
                        aPath.add(tmpPath[j]);
                        tmpPath[j] = null;
                        continue;
                    }
                    // it is a calculation, move it to the SHELL hierarchy
                    turnToShell(tmpPath[j], reformInfo.mQuery);
                    // A shell group now has a null hierarchy, so the outer loop adds it as a pure
                    // group when it reaches it.
                    if(state < 2)
                        state = 2;                        
                }
            }
            aPath.add(tmpPath[i]);
            lastHier = tmpPath[i].mHierarchy;
        }
        return state;
    }
        
    /**
     * Makes a shell copy of a hierarchy-bound calculation and returns null for a pure one. Only
     * the deep-copied value set is edited: when it has one child whose node past any set function
     * is a member function with four children, the fourth is detached. The copy then has no
     * hierarchy and its edge group carries the query's shell hierarchy.
     */
    protected ReformEdgeGroupInfo cloneToShell(IXQENodeFactory nodeFactory, ReformEdgeGroupInfo calc, MDXQuery mdxQuery)
    {
        if (calc.mHierarchy == null)
            return null;
        ReformEdgeGroupInfo newInfo = calc.copyFrom();
        V5EdgeGroup newGrp = (V5EdgeGroup) nodeFactory.createNode(V5NodeTypeEnum.EDGEGROUP);
        IXQEQueryNode[] v5Vsets = newInfo.mV5EdgeGroup.getChildrenOfTypeOrdered(V5NodeTypeEnum.VALUESET);
        V5ValueSet orgV5Vset = (V5ValueSet)v5Vsets[0];
        V5ValueSet newValueSet = (V5ValueSet)nodeFactory.deepCopyNode(orgV5Vset);
        
        IXQEQueryNode[] children = newValueSet.getChildren();
        if (children != null && children.length == 1)
        {
            IXQEQueryNode child = V5ToCogMDXUtilities.getChildOverSet(children[0], V5ExpNodeTypeEnum.V5_EXP_SET_FCN);
            if (child.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN)
            {
                children = child.getChildren();
                if (children.length == 4)
                    child.detachChild(3);
            }    
        }
        newGrp.addChild(newValueSet);
        newInfo.mV5EdgeGroup = newGrp;
        newInfo.mHierarchy = null;
        IHierarchy shellHierarchy = mdxQuery.getShellHierarchy(SHELL_NAME, 1);
        newInfo.mV5EdgeGroup.setPropertyHierarchy(shellHierarchy);
        return newInfo;        
    }
    
    /**
     * Like cloneToShell, but the copy is bound to explicitHier. When the member function is found
     * and explicitHier is given, its name and caption are ensured from the value set's referenced
     * data item and a base hierarchy expression for explicitHier is added as a child.
     */
    protected ReformEdgeGroupInfo cloneToShared(IXQENodeFactory nodeFactory, ReformEdgeGroupInfo calc, MDXQuery mdxQuery, IHierarchy explicitHier)
    {       
        ReformEdgeGroupInfo newInfo = calc.copyFrom();
        V5EdgeGroup newGrp = (V5EdgeGroup) nodeFactory.createNode(V5NodeTypeEnum.EDGEGROUP);
        IXQEQueryNode[] v5Vsets = newInfo.mV5EdgeGroup.getChildrenOfTypeOrdered(V5NodeTypeEnum.VALUESET);
        V5ValueSet orgV5Vset = (V5ValueSet)v5Vsets[0];
        V5ValueSet newValueSet = (V5ValueSet)nodeFactory.deepCopyNode(orgV5Vset);
        
        IXQEQueryNode[] children = newValueSet.getChildren();
        if (children != null && children.length == 1)
        {
            IXQEQueryNode child = V5ToCogMDXUtilities.getChildOverSet(children[0], V5ExpNodeTypeEnum.V5_EXP_SET_FCN);
            if (child.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN)
            {
                children = child.getChildren();
                if (children.length == 4)
                    child.detachChild(3);
                
                if(explicitHier != null)
                {
                    String name = newValueSet.getRefDataItemProperty();
                    ReformEdgeInfo.ensureMUNAndCaption(nodeFactory, (V5MemberFunction)child, name); 
                    IXQEQueryNode explicitHierNode = MDXBuilder.buildMDXBaseHierarchyExpr(nodeFactory, explicitHier);
                    child.addChild(explicitHierNode);
                }
            }    
        }
        newGrp.addChild(newValueSet);
        newInfo.mV5EdgeGroup = newGrp;
        newInfo.mHierarchy = explicitHier; 
        newInfo.mV5EdgeGroup.setPropertyHierarchy(explicitHier);
        return newInfo;
    }
    
    /**
     * Edits the group itself rather than a copy, so every list holding this group, including
     * clones of the path, sees it become a pure shell group.
     */
    protected void turnToShell(ReformEdgeGroupInfo calc, MDXQuery mdxQuery)
    {
        calc.mHierarchy = null;
        IHierarchy shellHierarchy = mdxQuery.getShellHierarchy(SHELL_NAME, 1);
       calc.mV5EdgeGroup.setPropertyHierarchy(shellHierarchy);
       
       IXQEQueryNode[] v5Vsets = calc.mV5EdgeGroup.getChildrenOfTypeOrdered(V5NodeTypeEnum.VALUESET);
       V5ValueSet v5ValueSet = (V5ValueSet)v5Vsets[0];
       IXQEQueryNode[] children = v5ValueSet.getChildren();
       if (children != null && children.length == 1)
       {
           IXQEQueryNode child = V5ToCogMDXUtilities.getChildOverSet(children[0], V5ExpNodeTypeEnum.V5_EXP_SET_FCN);
           if (child.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN)
           {
               children = child.getChildren();
               if (children.length == 4)
                   child.detachChild(3);
           }    
       }

    }
    
    /**
     * Appends the path's hierarchies not already listed, in path order; the list is not cleared
     * and pure calculations are skipped.
     */
    protected void getDistinctHierarchyPath()
    {
        for (int i = 0; i < mEdgeGroupPath.size(); i++)
        {
            IHierarchy aHier = mEdgeGroupPath.get(i).mHierarchy;
            if(aHier == null || mDistinctHierObjOfPath.contains(aHier))
                continue;    
            mDistinctHierObjOfPath.add(aHier);
        }
    }
    
    /**
     * Compatible means the distinct hierarchies appear in non-decreasing order of their index in
     * patternHiers. Example: pattern [A, B, C] and path [A, C, B] give 0, 2, 1 and fail. A
     * hierarchy absent from the pattern gets -1, so it passes only before any listed one.
     */
    protected boolean checkHierarchyPathHaveCompatibleNesting(ArrayList<IHierarchy> patternHiers)
    {
        mIsCompatible = true;
        int lastIdx = -1;
        for (int i = 0; i < mDistinctHierObjOfPath.size(); i++)
        {  
            int idx = patternHiers.indexOf(mDistinctHierObjOfPath.get(i));
            if(lastIdx > idx)
            {
                mIsCompatible = false;
                return false;
            }
            lastIdx = idx;
        }
        return true;
    }
    
    /**
     * Stable bucket sort of the groups by pattern index: absent hierarchies (-1) first, pure
     * calculations (index patternHierObjs.size()) last, original order within a bucket. Example:
     * pattern [A, B] and path [B1, c, A1, X1] become [X1, A1, B1, c]. The distinct hierarchy list
     * is not rebuilt.
     */
    protected void sortEdgeGroupPathToPatternHierarchies(ArrayList<IHierarchy> patternHierObjs)
    {
        if (mIsCompatible)
            return;
        mIsCompatible = true;
        
        ReformEdgeGroupInfo[] tmpPath = new ReformEdgeGroupInfo[mEdgeGroupPath.size()];
        System.arraycopy(mEdgeGroupPath.toArray(), 0, tmpPath, 0, mEdgeGroupPath.size());
        
        mEdgeGroupPath.clear();
        TreeMap<Integer, ArrayList<ReformEdgeGroupInfo>> sortMap = new TreeMap<Integer, ArrayList<ReformEdgeGroupInfo>>();
        for (int i = 0; i < tmpPath.length; i++)
        {
            int idx = -1;
            if(tmpPath[i].mHierarchy == null)
                idx = patternHierObjs.size();
            else
                idx = patternHierObjs.indexOf(tmpPath[i].mHierarchy);
            
            Integer k = new Integer(idx);
            if (sortMap.containsKey(k))
            {
                ArrayList<ReformEdgeGroupInfo> lst = sortMap.get(k);
                lst.add(tmpPath[i]);
                continue;
            }  
            ArrayList<ReformEdgeGroupInfo> lst = new ArrayList<ReformEdgeGroupInfo>();
            lst.add(tmpPath[i]);
            sortMap.put(k,lst);
        }
        
        Iterator<Integer> it = sortMap.keySet().iterator();
        while(it.hasNext())
        {
            Integer idx = it.next();
            ArrayList<ReformEdgeGroupInfo> grps = sortMap.get(idx);
            mEdgeGroupPath.addAll(grps);                   
        }        
    }
    
    /**
     * True when some hierarchy has up-and-down level nesting and none of its groups has a
     * context-dependent set; pure calculations are not looked at.
     */
    protected boolean hasContextIndependentUpAndDownNesting(PlanningEnvironment environment)
    {
        HashMap<IHierarchy, ArrayList<ReformEdgeGroupInfo>> groupedByHierarchy = groupingEdgeGroupsByHierarchy(false, null);            
        for (Map.Entry<IHierarchy, ArrayList<ReformEdgeGroupInfo>> e : groupedByHierarchy.entrySet())
        {
            ArrayList<ReformEdgeGroupInfo> list = e.getValue();
            if(hasUpAndDown(list, environment) && !hasContextDependentSet(list))        
                return true;
        }
        return false;
    }
        
    /**
     * Groups the path by hierarchy, keeping path order within each list; with bIncPureCalc pure
     * calculations go under the null key. HashMap iteration order is not path order, so callers
     * needing that order pass hierList, which gets each hierarchy once in first-appearance order.
     */
    protected HashMap<IHierarchy, ArrayList<ReformEdgeGroupInfo>> groupingEdgeGroupsByHierarchy(boolean bIncPureCalc, ArrayList<IHierarchy>hierList)
    {
        HashMap<IHierarchy, ArrayList<ReformEdgeGroupInfo>> groupedByHierarchy = new HashMap<IHierarchy, ArrayList<ReformEdgeGroupInfo>>();           
        for (int i = 0; i < mEdgeGroupPath.size(); i++)
        {
           ReformEdgeGroupInfo aGrp = mEdgeGroupPath.get(i);
           if(!bIncPureCalc && aGrp.mHierarchy == null)
               continue;
           if(hierList != null && !hierList.contains(aGrp.mHierarchy))
               hierList.add(aGrp.mHierarchy);
           
           ArrayList<ReformEdgeGroupInfo> list = null;
           if(groupedByHierarchy.containsKey(aGrp.mHierarchy))
               list = groupedByHierarchy.get(aGrp.mHierarchy);
           else
           {
               list = new ArrayList<ReformEdgeGroupInfo>();
               groupedByHierarchy.put(aGrp.mHierarchy, list);
           } 
           list.add(aGrp);                  
        }
        return groupedByHierarchy;
    }
    
    
    /**
     * Looks for three groups at k < j < i where the middle one's level range lies wholly below
     * both others: j's highest index below i's lowest and k's lowest above j's highest. Lists
     * under three groups return false. Example with single-level indexes: [3, 1, 2] returns true;
     * [1, 2, 3] returns false.
     */
    private boolean hasUpAndDown(ArrayList<ReformEdgeGroupInfo> list, PlanningEnvironment environment)
    {
        int n = list.size() - 1;
        if (n < 2)
            return false;
        fetchLevelInfo(list, environment);
        boolean bSeenNormalGrp = false;

        for (int i = n; i >= 0; i--)
        {
            ReformEdgeGroupInfo aGrp = list.get(i);
            // Groups without level info are allowed only at the end of the list; one found before
            // a leveled group ends the search with false.
            if(aGrp.mLevelInfo == null || aGrp.mLevelInfo.getHighestLevelIndex() == -1)
            {
                // if we have seen a normal grp, we dont't need to resove any level combination
                if (bSeenNormalGrp)
                    return false;
                continue;
            }
            bSeenNormalGrp = true;
            for (int j = i - 1; j >= 0; j--)
            {
                ReformEdgeGroupInfo aGrp1 = list.get(j);
                if(aGrp1.mLevelInfo == null || aGrp1.mLevelInfo.getHighestLevelIndex() == -1)
                    return false;
                // j is not below i, so it cannot be the middle of the pattern.
                if(aGrp1.mLevelInfo.getHighestLevelIndex() >= aGrp.mLevelInfo.getLowestLevelIndex())
                    continue;
                for (int k = j - 1; k >= 0; k--)
                {
                    ReformEdgeGroupInfo aGrp2 = list.get(k);
                    if(aGrp2.mLevelInfo == null || aGrp2.mLevelInfo.getHighestLevelIndex() == -1)
                        return false;
                    if(aGrp2.mLevelInfo.getLowestLevelIndex() > aGrp1.mLevelInfo.getHighestLevelIndex())
                        return true;
                }
            }
            
        }
        return false;
    }
   
    /**
     * Each group fetches level info given its predecessor in this list (null for the first), so
     * results depend on the list and order passed.
     */
    protected  void fetchLevelInfo(ArrayList<ReformEdgeGroupInfo> list, PlanningEnvironment environment)
    {
        ReformEdgeGroupInfo lastGrp = null;
        for (int i = 0; i < list.size(); i++)
        {
            ReformEdgeGroupInfo aGrp = list.get(i);
            aGrp.fetchLevelInfo(lastGrp, environment);                
            lastGrp = aGrp;
        }
    }
    
    /**
     * Applies only when some hierarchy has context-independent up-and-down nesting. The path is
     * split into runs of consecutive groups on one hierarchy object; pure calculations end a run
     * and keep their position; each run is reordered by sortContextIndependentListAvoidUpAndDown.
     * Returns whether the rebuild ran.
     */
    protected boolean sortEdgeGroupsNoUpAndDownNesting(PlanningEnvironment environment)
    {
        if(!hasContextIndependentUpAndDownNesting(environment))
            return false;
        ReformEdgeGroupInfo[] tmpPath = new ReformEdgeGroupInfo[mEdgeGroupPath.size()];
        System.arraycopy(mEdgeGroupPath.toArray(), 0, tmpPath, 0, mEdgeGroupPath.size());
        
        mEdgeGroupPath.clear();
        ArrayList<ReformEdgeGroupInfo> list = new ArrayList<ReformEdgeGroupInfo>();
        IHierarchy hier = null;
        for (int i = 0; i < tmpPath.length; i++)
        {
            // The run collected so far is flushed before the pure calculation so it keeps its
            // place.
            if(tmpPath[i].mHierarchy == null)
            {
                sortContextIndependentListAvoidUpAndDown(list, environment);
                mEdgeGroupPath.addAll(list);
                list.clear();
                mEdgeGroupPath.add(tmpPath[i]);
            }
            else
            {
                // A new hierarchy, compared by reference, closes the previous run.
                if(hier != tmpPath[i].mHierarchy)
                {
                    sortContextIndependentListAvoidUpAndDown(list, environment);
                    mEdgeGroupPath.addAll(list);
                    list.clear();
                    hier = tmpPath[i].mHierarchy;
                }
                list.add(tmpPath[i]);
            }
        }
        sortContextIndependentListAvoidUpAndDown(list, environment);
        mEdgeGroupPath.addAll(list);
        return true;
    }
    
    /**
     * Reorders one run that has up-and-down nesting and no context-dependent set. Groups up to the
     * last leveled one are bucketed by ReformLevel; descending order is tried first, then
     * ascending; when both still nest up and down or move a context-dependent group's predecessor,
     * throwUnsupportedNestedUpDown is called with the query's capabilities and the first group's
     * hierarchy. Trailing groups without level info keep their order after the sorted part.
     */
    private void sortContextIndependentListAvoidUpAndDown(ArrayList<ReformEdgeGroupInfo> list, PlanningEnvironment environment)
    {
        if(!hasUpAndDown(list, environment) || hasContextDependentSet(list))
            return;
        
        int n = list.size() - 1;                        
        int c = 0;
        // c ends at the last group with usable level info; hasUpAndDown being true means every
        // group up to c has level info, so no null key reaches the TreeMap.
        for (c = n; c >= 0; c--)
        {
            ReformEdgeGroupInfo aGrp = list.get(c);
            if(aGrp.mLevelInfo == null || aGrp.mLevelInfo.getHighestLevelIndex() == -1)
                continue;
            break;
        }
        TreeMap<ReformLevel, ArrayList<ReformEdgeGroupInfo>> sorted = new TreeMap<ReformLevel, ArrayList<ReformEdgeGroupInfo>>();
        int i = 0;
        for (i = 0; i <= c; i++)
        {
           ReformEdgeGroupInfo aGrp = list.get(i);
           ReformLevel levelInfo = aGrp.mLevelInfo;
           ArrayList<ReformEdgeGroupInfo> grpList = null;
           if (sorted.containsKey(levelInfo))
               grpList = sorted.get(levelInfo);
           else
           {
               grpList = new ArrayList<ReformEdgeGroupInfo>();
               sorted.put(levelInfo, grpList);
           }
           grpList.add(aGrp);
        }
        
        ArrayList<ReformEdgeGroupInfo> sortedList = new ArrayList<ReformEdgeGroupInfo>();
        for (Map.Entry<ReformLevel, ArrayList<ReformEdgeGroupInfo>> e: sorted.entrySet())
        {
            ArrayList<ReformEdgeGroupInfo> grpList = e.getValue();
            sortedList.addAll(grpList);    
        }
        // The TreeMap yields ascending key order, so reversing gives the descending order tried
        // first.
        Collections.reverse(sortedList);
        if(hasUpAndDown(sortedList, environment) || breakContext(sortedList, list))
        {
            Collections.reverse(sortedList);
            // Reversing again restores ascending order for the second attempt.
            if(hasUpAndDown(sortedList, environment) || breakContext(sortedList, list))
            {
                ReformEdgeGroupInfo aGrp = list.get(0);
                MDXQuery mdxQuery = (MDXQuery)aGrp.mV5EdgeGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
                IHierarchy hierarchy = aGrp.mHierarchy;
                RemoveInvalidTuplesFromNestedGroupedSets.throwUnsupportedNestedUpDown(mdxQuery.getCapabilities(), hierarchy);
            }                
                
        }
        // Groups after c, which have no usable level info, are appended unchanged.
        for (i = c + 1; i <= n; i++)        
            sortedList.add(list.get(i));
        
        list.clear();
        list.addAll(sortedList);        
    }
  
    /**
     * True when a group with a context-dependent set has a different predecessor in the sorted
     * list than in the original one, including being first in only one of them. Example: original
     * [a, x] and sorted [x, a] with x context-dependent returns true.
     */
    private boolean breakContext(ArrayList<ReformEdgeGroupInfo> sortedList, ArrayList<ReformEdgeGroupInfo> list)
    {   
        for (int i = 0; i < sortedList.size(); i++)
        {
            ReformEdgeGroupInfo aGrp = sortedList.get(i);
            if(aGrp.mLevelInfo.mContextDependentSet == null || aGrp.mLevelInfo.mContextDependentSet.isEmpty())
                continue;
            
            int idx = list.indexOf(aGrp);
            if(idx < 0)
                continue;
            // First in both lists means no predecessor changed.
            if(i == 0 && idx == 0)
                continue;                
            // only one of the two positions is the first, so the predecessor differs
            if(i == 0 || idx == 0)
                return true;
            if(sortedList.get(i - 1) != list.get(idx - 1))
                return true;
        }
        return false;  
    }

    /**
     * Clone the path. 
     * 
     * @return the clone path
     */
    protected ReformEdgeNestPath clonePath()
    {
    	ReformEdgeNestPath newPath = new ReformEdgeNestPath() ;
    	// addAll copies references, so both paths share the same edge group objects and in-place
    	// edits such as turnToShell show in both.
    	newPath.mEdgeGroupPath.addAll(mEdgeGroupPath) ;
    	newPath.mDistinctHierObjOfPath.addAll(mDistinctHierObjOfPath) ;
    	newPath.mIsAdjacent = mIsAdjacent ;
    	newPath.mIsCompatible = mIsCompatible ;
    	newPath.mCorrectCellValue = mCorrectCellValue ;
    	return newPath ;
    }
    
    /**
     * Get all value set names. 
     *  
     * @param valueSets the input and output parameter. Caller should pass in an empty HashSet and get back the value set names in the HashSet.
     */
    protected void getAllValueSetNames(HashSet<String> valueSets)
    {
    	for (ReformEdgeGroupInfo aGroup : mEdgeGroupPath)
    	{
    	    // Only the name of each group's first value set is collected, so each group needs at
    	    // least one value set.
    	    IXQEQueryNode[] v5Vsets = aGroup.mV5EdgeGroup.getChildrenOfTypeOrdered(V5NodeTypeEnum.VALUESET);
    		V5ValueSet v5ValueSet = (V5ValueSet)v5Vsets[0];
    		valueSets.add(v5ValueSet.getNameProperty());
    	}
    }
    
    /**
     * Get all the EdgeGroups which have member set reference. A map from EdgeGroup to all data items in the member set referenced is filled in.
     * @param valuesets All the value set names used as member set references. 
     * @param groupsWithMemberSet the input and output parameter. Caller should pass in an empty HashMap and get back the map which has 
     * all the EdgeGroups which have member set reference and all the data items in the member set referenced.
     */
    protected void getEdgeGroupsWithMemeberSetReferenceForValueSets(HashSet<String> valuesets, HashMap<ReformEdgeGroupInfo, HashSet<V5DataItem>> groupsWithMemberSet)
    {
    	for (ReformEdgeGroupInfo aGroup : mEdgeGroupPath)
    	{
    		HashSet<V5DataItem> dataItems = new HashSet<V5DataItem>();
    		aGroup.getDataItemsForMemeberSetReference(valuesets, dataItems);
    		// Groups whose member set references match no data item are left out of the map.
    		if (!dataItems.isEmpty())
    		{
    			groupsWithMemberSet.put(aGroup, dataItems);
    		}
    	}
    }
    
    /**
     * Check nesting has inverse hierarchy. 
     * 
     * @return true if has inverse nesting on same hierarchy.
     */
    public boolean hasInverseNestingSameHierarchy(PlanningEnvironment environment)
    {
        // Pure calculations are not grouped, so only real hierarchies are checked.
        HashMap<IHierarchy, ArrayList<ReformEdgeGroupInfo>> groupedByHierarchy = groupingEdgeGroupsByHierarchy(false, null);        
        for (Map.Entry<IHierarchy, ArrayList<ReformEdgeGroupInfo>> e : groupedByHierarchy.entrySet())
        {
            if (hasInverse(e.getValue(), environment))
                return true;
        }   
        return false;     
    }
   
    /**
     * Walks one hierarchy's groups in order keeping the largest lowest-level index seen; a later
     * group whose highest index is below it is nested inversely. Example: (lowest 2, highest 2)
     * then (0, 0) is inverse. A group holding the current member cancels the result; otherwise the
     * data source must support "v5.reportermode.incompatibleNestingSameHierarchy" or a runtime
     * exception naming the hierarchy is thrown.
     */
    private boolean hasInverse(ArrayList<ReformEdgeGroupInfo> list, PlanningEnvironment environment)
    {
        if (list.size() < 2)
            return false;
        fetchLevelInfo(list, environment);
        int lowestLevelIdx = -1;

        for (ReformEdgeGroupInfo aGrp : list)
        {
            // Any group without a usable lowest index makes the whole list count as not inverse.
            if(aGrp.mLevelInfo == null || aGrp.mLevelInfo.getLowestLevelIndex() == -1)
                return false;
            if(lowestLevelIdx == -1)
                lowestLevelIdx = aGrp.mLevelInfo.getLowestLevelIndex();
            else if(lowestLevelIdx > aGrp.mLevelInfo.getHighestLevelIndex())
            {
                // The first inverse group decides the result; later groups are not looked at.
                if(aGrp.groupContainsCurrentMember())
                    return false;
                
                MDXQuery mQuery = (MDXQuery)aGrp.mV5EdgeGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
                IDataSourceCapabilities capabilities = mQuery.getCapabilities();
                // The capability is read from the MDX query that holds the group's edge group.
                if (!capabilities.isSupported("v5.reportermode.incompatibleNestingSameHierarchy"))
                {
                    IHierarchy hierarchy = aGrp.mHierarchy;
                    throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedIncompatipleNestingSameHierarchy, hierarchy.getName());
                }

                return true;
            }
            else if (lowestLevelIdx < aGrp.mLevelInfo.getLowestLevelIndex())
                lowestLevelIdx = aGrp.mLevelInfo.getLowestLevelIndex();
        }
        return false;
    
    }
 
}
