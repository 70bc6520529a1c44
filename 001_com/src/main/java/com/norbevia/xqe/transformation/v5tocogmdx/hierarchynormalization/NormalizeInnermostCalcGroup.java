package com.norbevia.xqe.transformation.v5tocogmdx.hierarchynormalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.shell.ShellHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.edgemapping.BuildXOLAPEdgeMappingUtilities;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.List;

public class NormalizeInnermostCalcGroup extends AbstractV5ToCogMDXTransformation {
	
	private static final String GET_PROPERTY_HIERARCHY_NULL 	= "getPropertyHierarchy() == null";
	protected static final String HIERARCHY_NORMALIZATION_DONE 	= "hierarchyNormalizationDone";	
	
	public NormalizeInnermostCalcGroup() {
		mName 			= "Normalize an edge path projecting a floating calculation in the innermost V5EdgeGroup.";
		mPassNumbers 	= new int[] { 10 };
		mTypes 			= new int[] { V5NodeTypeEnum.EDGEGROUP };
	}
	
	// A calculation is floating when it is bypassing the hierarchy it should be at.
	// To satisfy the floating calculation is to identify where the calculation 
	// should be in the edge path and insert hierarchies, which are normalizations 
	// for the path, from the bottom.
	//
	// Returns the shell hierarchy of the edge matching the deepest hierarchy depth
	// found among its leaf edge groups.
	private ShellHierarchy getInnermostShellHierarchy(V5Edge v5Edge) {
		// Find the deepest hierarchy depth among leaf edge groups
		int highestDepth = -1;
		// Only groups with a single child count as leaves; if none has a depth, highestDepth stays
		// -1 and that value is passed on for the shell lookup.
		IXQEQueryNode[] edgeGroups = v5Edge.getDescendantsOfType(V5NodeTypeEnum.EDGEGROUP, false);
		for (int i = 0; i < edgeGroups.length; i++) {
			V5EdgeGroup currEdgeGroup = (V5EdgeGroup) edgeGroups[i];
			if (currEdgeGroup.getNumberChildren() == 1) {
				if (currEdgeGroup.getPropertyHierarchyDepth() != null) {
					if (highestDepth == -1) {
						highestDepth = currEdgeGroup.getPropertyHierarchyDepth();
					} else if (highestDepth < currEdgeGroup.getPropertyHierarchyDepth()) {
						highestDepth = currEdgeGroup.getPropertyHierarchyDepth();
					}
				}
			}
		}
		
		// Retrieve innermost shell
		MDXQuery mdxQuery = (MDXQuery) v5Edge.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		// Compute hierarchy name
        String hierName = MDXQuery.getShellHierarchyName(v5Edge, XQEIntegerPool.getInteger(highestDepth));

        // Get the shell hierarchy for the edge.
        ShellHierarchy newShellHierarchy = (ShellHierarchy)mdxQuery.getShellHierarchy(hierName, highestDepth);
        
        return 	newShellHierarchy;
	}
	
	/**
	 * insertDMNormalizationEdgeGroup
	 * 
	 * @param environment
	 * @param v5EdgeGroup
	 * @param patternHierInfo
	 * 
	 * Insert a DM group for each pattern hierarchy preceding the hierarchy of v5EdgeGroup
	 */
	private static void insertDMNormalizationEdgeGroup(PlanningEnvironment environment, 
			V5EdgeGroup v5EdgeGroup, 
			MDXHierInfo patternHierInfo) {
		
		IHierarchy v5EdgeGroupHier = v5EdgeGroup.getPropertyHierarchy();
		
		// Insert DM grouping for upper hierarchies then the projected hierarchies 
		int patternHierPos = -1;
		// Positions are counted from 0 in pattern order; every hierarchy before the first one
		// equal to the group's own hierarchy gets a DM group, and if none is equal, every pattern
		// hierarchy gets one.
		for (IHierarchy patternHierarchy : patternHierInfo.getProjectedHierarchies()) {
			patternHierPos++;
			
			if (patternHierarchy.equals(v5EdgeGroupHier)) {
				// v5EdgeGroupHier reached: Done
				break;
			} else {
				// Insert DM grouping
				NormalizeEdgeHierarchies.insertNormalizationEdgeGroup(V5ExpNodeTypeEnum.V5_EXP_DEFAULTMEMBER_FCN, v5EdgeGroup, 1, patternHierarchy, patternHierPos, environment);
			}
		}
	}
	
	/**
	 * insertCMNormalizationEdgeGroup
	 * 
	 * @param environment
	 * @param v5EdgeGroup
	 * @param patternHierInfo
	 * 
	 * Insert a CM group for each pattern hierarchy preceding the hierarchy of v5EdgeGroup
	 */
	private static void insertCMNormalizationEdgeGroup(PlanningEnvironment environment, 
			V5EdgeGroup v5EdgeGroup, 
			MDXHierInfo patternHierInfo) {
		
		IHierarchy v5EdgeGroupHier = v5EdgeGroup.getPropertyHierarchy();
		
		// Insert CM grouping for upper hierarchies then the projected hierarchies 
		int patternHierPos = -1;
		// Same walk as the DM variant, but inserts CM groups of type 201059.
		for (IHierarchy patternHierarchy : patternHierInfo.getProjectedHierarchies()) {
			patternHierPos++;
			
			if (patternHierarchy.equals(v5EdgeGroupHier)) {
				// v5EdgeGroupHier reached: Done
				break;
			} else {
				// Insert CM grouping
				NormalizeEdgeHierarchies.insertNormalizationEdgeGroup(V5ExpNodeTypeEnum.V5_EXP_CURRENTMEMBER_FCN, v5EdgeGroup, 1, patternHierarchy, patternHierPos, environment);
			}
		}
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		// Flag the innermost V5EdgeGroup node as visited
		node.setPropertyValue(HIERARCHY_NORMALIZATION_DONE, Boolean.TRUE);
		
		V5EdgeGroup innermostShellHierV5EdgeGroup = (V5EdgeGroup) node;
		V5Edge v5Edge = (V5Edge) node.getAncestorOfType(V5NodeTypeEnum.EDGE);		
		MDXQuery mdxQuery = (MDXQuery) v5Edge.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		MDXHierInfo patternHierInfo = v5Edge.getPropertyPatternHierInfo();		
		
		// Nearest enclosing V5EdgeGroup of the group on which this transformation is applied, if any
		V5EdgeGroup ancestorGroup = (V5EdgeGroup) innermostShellHierV5EdgeGroup.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
				
		// Shell hierarchy of the group on which this transformation is applied
		ShellHierarchy innermostV5EdgeGroupShellHier = (ShellHierarchy) innermostShellHierV5EdgeGroup.getPropertyHierarchy();
		if (innermostV5EdgeGroupShellHier==null){
			// Raises an internal error when the group has no hierarchy; the later code relies on
			// the hierarchy being present.
			innermostShellHierV5EdgeGroup.throwInternalError(GET_PROPERTY_HIERARCHY_NULL);
		}	
		if (ancestorGroup == null) {
			// The group is the outermost edge group of the edge

			if (patternHierInfo.projectsShellHierarchy()) {
				if (patternHierInfo.projectsHierarchy(innermostV5EdgeGroupShellHier)) {
					// Starting from innermost shell, insert DM grouping for each ancestor hierarchy
					insertDMNormalizationEdgeGroup(environment, innermostShellHierV5EdgeGroup, patternHierInfo);
				} else {
					// Use the innermost shell projected by the pattern instead
					ShellHierarchy innerMostShellInPattern = null;
					
					// Keeps the last shell in pattern order, which is taken as the innermost one;
					// if the pattern had no shell this stays null, but projectsShellHierarchy was
					// checked above.
					for (IHierarchy currHier : patternHierInfo.getProjectedHierarchies()) {
						if (currHier.isShell()) {
							innerMostShellInPattern = (ShellHierarchy) currHier;
						}
					}
					
					// The group's hierarchy and depth are rewritten before inserting DM groups,
					// because insertion stops at the position where the pattern reaches this
					// hierarchy.
					innermostV5EdgeGroupShellHier = innerMostShellInPattern;
					innermostShellHierV5EdgeGroup.setPropertyHierarchy(innermostV5EdgeGroupShellHier);
					innermostShellHierV5EdgeGroup.setPropertyHierarchyDepth(XQEIntegerPool.getInteger(innermostV5EdgeGroupShellHier.getDepth()));
					
					insertDMNormalizationEdgeGroup(environment, innermostShellHierV5EdgeGroup, patternHierInfo);
				}
			} else {
				// Pattern projects no shell: normalize with the pattern minus its last hierarchy
				MDXHierInfo tempPatternHierInfo = new MDXHierInfo();
				tempPatternHierInfo.appendProjectedHierarchies(patternHierInfo);
				// The last projected hierarchy is dropped, so a pattern of N hierarchies yields
				// N-1 DM groups at most; this assumes the pattern is not empty.
				tempPatternHierInfo.removeProjectedHierarchy(patternHierInfo.getProjectedHierarchy(patternHierInfo.getNumProjectedHierarchies() - 1));
				
				ShellHierarchy innerMostShellInEdge = getInnermostShellHierarchy(v5Edge);
				innermostV5EdgeGroupShellHier = innerMostShellInEdge;
				innermostShellHierV5EdgeGroup.setPropertyHierarchy(innermostV5EdgeGroupShellHier);
				innermostShellHierV5EdgeGroup.setPropertyHierarchyDepth(XQEIntegerPool.getInteger(innermostV5EdgeGroupShellHier.getDepth()));
				
				insertDMNormalizationEdgeGroup(environment, innermostShellHierV5EdgeGroup, tempPatternHierInfo);
			}
		} else {
			// Retrieve reference hierarchy of body of ancestor V5EdgeGroup
			IHierarchy ancestorHier = ancestorGroup.getPropertyHierarchy();
			if (ancestorHier == null) {
				ancestorGroup.throwInternalError(GET_PROPERTY_HIERARCHY_NULL);
			}
			
			if (!patternHierInfo.projectsHierarchy(ancestorHier)) {
				if (!patternHierInfo.projectsHierarchy(innermostV5EdgeGroupShellHier)) {
					// Neither the ancestor nor the innermost shell is projected by the pattern:
					// the ancestor must be a shell, whose shell ancestors are re-assigned from the edge shells
					if (!ancestorHier.isShell()) {
						ancestorGroup.throwInternalError("!ancestorHier.isShell()");
					}
					
					ShellHierarchy innerMostShellHierForEdge = getInnermostShellHierarchy(v5Edge);
					int currDepth = innerMostShellHierForEdge.getDepth();
					IHierarchy nearestNoneShellAncestorHierarchy = null;
					boolean branchedAncestorShell = false;
					
					// Walk up the chain of single-branch shell ancestors
					while (ancestorHier.isShell()) {
						// Each step up the chain assigns the next shallower shell, so depth
						// decreases by one per ancestor starting from the edge's deepest shell.
						currDepth--;
						// A shell ancestor with other than two children branches, so the walk
						// stops and the branched case collects hierarchies from its non-shell
						// siblings instead.
						if (ancestorGroup.getNumberChildren() != 2) {
							branchedAncestorShell = true;
							break;
						}
						
						String hierName = MDXQuery.getShellHierarchyName(v5Edge, XQEIntegerPool.getInteger(currDepth));
						ShellHierarchy newAncestorHierarchy = (ShellHierarchy) mdxQuery.getShellHierarchy(hierName, currDepth);
						ancestorGroup.setPropertyHierarchy(newAncestorHierarchy);
						ancestorGroup.setPropertyHierarchyDepth(XQEIntegerPool.getInteger(newAncestorHierarchy.getDepth()));
						
						// The walk ends at the top edge group or at the first non-shell ancestor,
						// whose hierarchy marks where the kept pattern begins.
						V5EdgeGroup tempAncestorGroup = (V5EdgeGroup) ancestorGroup.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
						if (tempAncestorGroup == null) {
							// Reached top most V5EdgeGroup in edge
							break;
						}
						
						if (tempAncestorGroup.getPropertyHierarchy() == null) {
							tempAncestorGroup.throwInternalError(GET_PROPERTY_HIERARCHY_NULL);
						}
						if (!tempAncestorGroup.getPropertyHierarchy().isShell()) {
							nearestNoneShellAncestorHierarchy = tempAncestorGroup.getPropertyHierarchy();
							break;
						}
						
						ancestorGroup = tempAncestorGroup;
						ancestorHier = ancestorGroup.getPropertyHierarchy();
					}
					
					MDXHierInfo tempPatternHierInfo = new MDXHierInfo();
					if (!branchedAncestorShell) {
						// Keep the pattern hierarchies following the nearest non-shell ancestor (or from the start if none),
						// up to the remaining shell depth
						boolean start = false;
						int patternHierIndex = 0;
						for (IHierarchy pHier : patternHierInfo.getProjectedHierarchies()) {
							// The loop stops once the index reaches count minus currDepth, so only
							// the first count - currDepth pattern hierarchies are examined; with 5
							// projected and currDepth 2, indices 0 to 2 are considered.
							if (patternHierIndex == patternHierInfo.getNumProjectedHierarchies() - currDepth) {
								break;
							}
							patternHierIndex++;
							
							// The matching non-shell hierarchy itself is skipped; only the
							// hierarchies after it are kept.
							if (nearestNoneShellAncestorHierarchy != null && pHier.equals(nearestNoneShellAncestorHierarchy)) {
								start = true;
								continue;
							}
							if (nearestNoneShellAncestorHierarchy == null) {
								start = true;
							}
							
							if (start) {
								tempPatternHierInfo.appendProjectedHierarchy(pHier);
							}
						}
					} else {
						// Collect the non-shell sibling groups under the branched ancestor
						List<V5EdgeGroup> siblingNoShellGroups = new ArrayList<>();
						for (IXQEQueryNode child : ancestorGroup.getChildren()) {
							if (child.getType() == V5NodeTypeEnum.EDGEGROUP && ((V5EdgeGroup) child).getPropertyHierarchy() != null
									&& !((V5EdgeGroup) child).getPropertyHierarchy().isShell()) {
								siblingNoShellGroups.add((V5EdgeGroup) child);
							}
						}
						
						int siblingMaxDepth = -1;
						for (V5EdgeGroup siblingNoShellGroup : siblingNoShellGroups) {
							if (siblingNoShellGroup.getPropertyHierarchyDepth() == null) {
								continue;
							}
							if (siblingMaxDepth == -1) {
								siblingMaxDepth = siblingNoShellGroup.getPropertyHierarchyDepth();
								continue;
							}
							if (siblingMaxDepth > siblingNoShellGroup.getPropertyHierarchyDepth()) {
								siblingMaxDepth = siblingNoShellGroup.getPropertyHierarchyDepth();
							}
						}
						
						if (siblingMaxDepth > -1) {
							// siblingMaxDepth is the smallest depth found among the non-shell
							// siblings, despite its name; with depth 2 and 4 projected
							// hierarchies, pattern indices 1 and 2 are appended and the last
							// hierarchy is never included.
							for (int i = siblingMaxDepth - 1; i < patternHierInfo.getNumProjectedHierarchies() - 1; i++) {
								tempPatternHierInfo.appendProjectedHierarchy(patternHierInfo.getProjectedHierarchy(i));
							}
						}
					}
					
					// Set new hierarchy value on V5EdgeGroup on which transformation is applied
					innermostV5EdgeGroupShellHier = innerMostShellHierForEdge;
					innermostShellHierV5EdgeGroup.setPropertyHierarchy(innermostV5EdgeGroupShellHier);
					innermostShellHierV5EdgeGroup.setPropertyHierarchyDepth(XQEIntegerPool.getInteger(innermostV5EdgeGroupShellHier.getDepth()));
					
					if (branchedAncestorShell) {
						insertDMNormalizationEdgeGroup(environment, innermostShellHierV5EdgeGroup, tempPatternHierInfo);
					} else {
						// Without branching, DM groups are inserted over the topmost shell
						// ancestor reached, not over the innermost group.
						insertDMNormalizationEdgeGroup(environment, ancestorGroup, tempPatternHierInfo);
					}
				} else {
					// The innermost shell is projected by the pattern but the ancestor is not.
					// Determine the number of successive shells above the group and validate the pattern against them.
					V5EdgeGroup tempAncestorGroup = ancestorGroup;
					IHierarchy tempAncestorHier = tempAncestorGroup.getPropertyHierarchy();
					if (tempAncestorHier == null) {
						tempAncestorGroup.throwInternalError(GET_PROPERTY_HIERARCHY_NULL);
					}
					
					// Identification of the nearest non-shell hierarchy ancestor 
					// and the highest successive level shell ancestor
					IHierarchy nearestNoneShellAncestorHierarchy = null;
					V5EdgeGroup nearestNoneShellAncestorV5EdgeGroup = null;
					V5EdgeGroup topShellAncestorV5EdgeGroup = tempAncestorGroup;
					// The count starts at 2, covering the innermost shell group and its immediate
					// shell ancestor; each further shell ancestor found in the loop adds one.
					int numOfConsecutiveShell = 2;
					
					// Start from the closest ancestor of the parent V5EdgeGroup, search for the successive shell
					while (tempAncestorHier.isShell()) {
						tempAncestorGroup = (V5EdgeGroup) tempAncestorGroup.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
						if (tempAncestorGroup == null) {
							// Reached top most V5EdgeGroup in edge
							break;
						}
						
						if (tempAncestorGroup.getPropertyHierarchy()==null){
							tempAncestorGroup.throwInternalError(GET_PROPERTY_HIERARCHY_NULL);
						}
						tempAncestorHier = tempAncestorGroup.getPropertyHierarchy();
						if (tempAncestorHier.isShell()){
                        	numOfConsecutiveShell++;                       
                        	
                        	//Make current V5EdgeGroup the highest shell ancestor
                        	topShellAncestorV5EdgeGroup = tempAncestorGroup;
							continue;
						} else {
							nearestNoneShellAncestorHierarchy = tempAncestorHier;
							nearestNoneShellAncestorV5EdgeGroup = tempAncestorGroup;
							break;
						}
					}
					
					String errMsg = "Invalid nesting of flating calculations.";
					
					if (nearestNoneShellAncestorV5EdgeGroup != null) {
						ancestorGroup = nearestNoneShellAncestorV5EdgeGroup;
						
						// The pattern must hold the nearest non-shell ancestor hierarchy followed by at least
						// numOfConsecutiveShell further hierarchies
						int nearestNoneShellAncestorHierarchyPositionInPattern = patternHierInfo.getProjectedHierarchyIndex(nearestNoneShellAncestorHierarchy);
						
						// Example: the non-shell ancestor at pattern index 1 with 3 consecutive
						// shells needs at least 1 + 1 + 3 = 5 projected hierarchies, otherwise the
						// nesting is rejected.
						if (patternHierInfo.getNumProjectedHierarchies() < (nearestNoneShellAncestorHierarchyPositionInPattern + 1 + numOfConsecutiveShell)) {
							innermostShellHierV5EdgeGroup.throwInternalError(errMsg);
						}
						
						MDXHierInfo tempPatternHierInfo = new MDXHierInfo();
						
						//Find the child of nearestNoneShellAncestorV5EdgeGroup whose hierarchy is nearestNoneShellAncestorHierarchy
						for (IXQEQueryNode siblingV5EdgeGroup : nearestNoneShellAncestorV5EdgeGroup.getChildren()) {
							// Children of type 101057 are skipped; every other child is treated as
							// a V5EdgeGroup.
							if (siblingV5EdgeGroup.getType() != V5NodeTypeEnum.VALUESET) {
								IHierarchy siblingHier = ((V5EdgeGroup)siblingV5EdgeGroup).getPropertyHierarchy();
								if ((siblingHier != null) && siblingHier.equals(nearestNoneShellAncestorHierarchy)) {
									tempPatternHierInfo.appendProjectedHierarchy(siblingHier);
									break;
								}
							}
						}
						
						// Insert DM grouping over topShellAncestorV5EdgeGroup
						insertDMNormalizationEdgeGroup(environment, topShellAncestorV5EdgeGroup, tempPatternHierInfo);
					} else {
						// All top level hierarchies are shells, so make sure pattern is containing all of them
						if (patternHierInfo.getNumProjectedHierarchies() < numOfConsecutiveShell) {
							innermostShellHierV5EdgeGroup.throwInternalError(errMsg);
						}
					}
				}
			} else if (!patternHierInfo.projectsHierarchy(innermostV5EdgeGroupShellHier)) {
				// The ancestor is projected by the pattern but the innermost shell is not
				MDXHierInfo tempPatternHierInfo = new MDXHierInfo();
				
				//Insert each hierarchy after the <code>ancestorHier</code> hierarchy projected by the edge into new pattern
				boolean start = false;
				for (IHierarchy pHier : patternHierInfo.getProjectedHierarchies()) {
					if (pHier.equals(ancestorHier)) {
						start = true;
						continue;
					}	
						
					if (start) {
						tempPatternHierInfo.appendProjectedHierarchy(pHier);							
					}
				}
				
				// Remove the last hierarchy of the pattern
				if (tempPatternHierInfo.getNumProjectedHierarchies() > 0) {
					// The element removed is the last hierarchy of the full pattern; if that
					// hierarchy was not copied into the temporary pattern, this removal has no
					// effect on it.
					tempPatternHierInfo.removeProjectedHierarchy(patternHierInfo.getProjectedHierarchy(patternHierInfo.getNumProjectedHierarchies() - 1));
				}
						
				// If more than 1 hierarchy remains and the last hierarchy in the pattern is a shell,
				// remove the last remaining hierarchy as well
				if (tempPatternHierInfo.getNumProjectedHierarchies() > 1) {
					// The test is on the original pattern's last hierarchy, while the removal is
					// from the end of the temporary pattern.
					if (patternHierInfo.getProjectedHierarchy(patternHierInfo.getNumProjectedHierarchies() - 1).isShell()) {
						tempPatternHierInfo.removeProjectedHierarchy(tempPatternHierInfo.getProjectedHierarchy(tempPatternHierInfo.getNumProjectedHierarchies() - 1));
					}
				}

				// Set new hierarchy value on V5EdgeGroup on which transformation is applied
				innermostV5EdgeGroupShellHier = getInnermostShellHierarchy(v5Edge);		
				innermostShellHierV5EdgeGroup.setPropertyHierarchy(innermostV5EdgeGroupShellHier);
				innermostShellHierV5EdgeGroup.setPropertyHierarchyDepth(XQEIntegerPool.getInteger(innermostV5EdgeGroupShellHier.getDepth()));					
				
				// Normalization should start with new pattern
				insertDMNormalizationEdgeGroup(environment, innermostShellHierV5EdgeGroup, tempPatternHierInfo);
			} else {
				// Both the ancestor and the innermost shell are projected by the pattern:
				// remove from the pattern the ancestor hierarchy and every hierarchy before it
				MDXHierInfo tempPatternHierInfo = new MDXHierInfo();
				int ancestorHierPosition = patternHierInfo.getProjectedHierarchyIndex(ancestorHier);
				tempPatternHierInfo.appendProjectedHierarchies(patternHierInfo);
				 
				// Removes indices 0 through ancestorHierPosition; with the ancestor at index 1,
				// the first two hierarchies are dropped and normalization starts at index 2.
				for (int i=0; i<ancestorHierPosition+1; i++){
					tempPatternHierInfo.removeProjectedHierarchy(patternHierInfo.getProjectedHierarchy(i));
				}

				insertDMNormalizationEdgeGroup(environment, innermostShellHierV5EdgeGroup, tempPatternHierInfo);
			}
			
			// ancestorGroup may have been replaced above by the nearest non-shell ancestor, so
			// this check applies to whichever group normalization was anchored on.
			if (ancestorGroup.getNumberChildren() > 2) {
				// Detect if the ancestor group nests a group of its own hierarchy
				boolean isAncestorNestingOwnHierarchy = false;
				for (IXQEQueryNode child : ancestorGroup.getChildren()) {
					if (child.getType() == V5NodeTypeEnum.EDGEGROUP &&
						((V5EdgeGroup)child).getPropertyHierarchy().equals(ancestorHier)) {
						isAncestorNestingOwnHierarchy = true;
						break;
					}
				}
				
				if (isAncestorNestingOwnHierarchy) {
					// Find outermost V5EdgeGroup above the group that is nested under DM normalization groups
					V5EdgeGroup topNormalizationGroup = (V5EdgeGroup) innermostShellHierV5EdgeGroup.getParent();
					// Climbs while the parent is still an edge group whose first child value set
					// is a DM normalization group, so the CM group is inserted above all DM groups
					// just added.
					while ((topNormalizationGroup != null) && (topNormalizationGroup.getParent().getType() == V5NodeTypeEnum.EDGEGROUP)) {
						// Detect if the V5ValueSet of the parent group is for DM normalization
						String refDataItemName = ((V5ValueSet)topNormalizationGroup.getParent().getChild(0)).getRefDataItemProperty();
						if (!BuildXOLAPEdgeMappingUtilities.isDMForNormalization(refDataItemName)) {
							// Not a child of _DM_ group, therefore this is the topNormalizationGroup
							break;
						}
						
						topNormalizationGroup = (V5EdgeGroup) topNormalizationGroup.getParent();
					}					
					
					MDXHierInfo tempPatternHierInfo = new MDXHierInfo();
					tempPatternHierInfo.appendProjectedHierarchy(ancestorHier);
					
					insertCMNormalizationEdgeGroup(environment, topNormalizationGroup, tempPatternHierInfo);
				}
			}
		}
	}
		
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		
		// Try only if hierarchy normalization has not been done before
		if (node.getPropertyValue(HIERARCHY_NORMALIZATION_DONE) == null) {
			V5EdgeGroup v5EdgeGroup = (V5EdgeGroup) node;
			
			// A single child with a shell hierarchy marks the innermost shell group, which is the
			// only group this transformation targets.
			boolean isInnerMostShellHierGroup = v5EdgeGroup.getNumberChildren() == 1 &&
				(v5EdgeGroup.getPropertyHierarchy() != null) && v5EdgeGroup.getPropertyHierarchy().isShell();
			
			if (isInnerMostShellHierGroup) {
				// Verify that this group nests a calculation.
				boolean isCalculationGroup=	
								(v5EdgeGroup.getChild(0).getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN &&
								(v5EdgeGroup.getChild(0).getChild(0).getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN));
					
				// The transformation applies only once the edge itself has been normalized
				IXQEQueryNode v5Edge = node.getAncestorOfType(V5NodeTypeEnum.EDGE);
								
				// The edge must already carry the done flag, so this pass runs only after the edge
				// itself has been normalized.
				if (isCalculationGroup && v5Edge.getPropertyValue(HIERARCHY_NORMALIZATION_DONE) != null) {			
					traceNodeCondition(true, "Trandformation is applicable.", trace);
					return true;
				} 
			} 
		}
		
		traceNodeCondition(false, "Trandformation is not applicable.", trace);
		
		return false;
	}	
}
