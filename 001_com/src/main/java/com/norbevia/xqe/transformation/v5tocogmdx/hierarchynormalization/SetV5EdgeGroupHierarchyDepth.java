/*
 * Sets the hierarchy depth property of each V5EdgeGroup. After the edge's hierarchy normalization
 * has run, it recomputes that depth and may swap a shell hierarchy for one of the new depth. apply
 * clears and recomputes the depth through getHierarchyDepth, which resolves shell-hierarchy groups
 * from their sibling groups. When the recomputed depth differs from the shell's own depth,
 * updateShellHierarchy replaces the shell in the edge's pattern hierarchy info and in matching
 * groups. The two condition methods let the work run either before the edge has pattern hierarchy
 * info or, after normalization, as a re-apply.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.hierarchynormalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.shell.ShellHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.edgemapping.BuildXOLAPEdgeMappingUtilities;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

public final class SetV5EdgeGroupHierarchyDepth extends AbstractV5ToCogMDXTransformation {
	
	/** "Re-apply the transformation." */
	protected static final String REAPPLY = "Re-apply the transformation.";

	public SetV5EdgeGroupHierarchyDepth() {

		mName = "Set V5EdgeGroup Hierarchy Depth.";

		mPassNumbers = new int[] {10};

		mTypes = new int[] {V5NodeTypeEnum.EDGEGROUP};

	}

	@Override
	public void apply(IXQEQueryNode queryNode, PlanningEnvironment planningEnv) {

		V5EdgeGroup v5EdgeGroup = (V5EdgeGroup)queryNode;
		V5Edge v5Edge = (V5Edge)queryNode.getAncestorOfType(V5NodeTypeEnum.EDGE);
		MDXQuery mdxQuery = (MDXQuery)v5Edge.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

		// Once normalization is done, the group is flagged as redone so passesQueryCondition stops
		// re-triggering it through the depth-mismatch path. Its depth is cleared so the check at
		// the end sees only the newly computed value.
		if(v5Edge.getPropertyValue("hierarchyNormalizationDone") != null) {
			v5EdgeGroup.setHierarchyDepthRedone(true);
			v5EdgeGroup.setPropertyHierarchyDepth(null);
		}

		Integer nodeId = v5EdgeGroup.getId();
        Integer hierarchyDepth = v5EdgeGroup.getHierarchyDepth(true);
        Integer origDepth = null;
        
        // In/out pair: slot 0 receives the shell hierarchy's own depth and stays null for a
        // non-shell group. Slot 1 starts at getHierarchyDepth(true) and receives the depth to set.
        Integer[] depths = new Integer[]{origDepth, hierarchyDepth};
        getHierarchyDepth(v5EdgeGroup, depths);
        origDepth = depths[0];
        hierarchyDepth = depths[1];

		v5EdgeGroup.setPropertyHierarchyDepth(hierarchyDepth);
		
		IHierarchy nodeHierarchy = v5EdgeGroup.getPropertyHierarchy();
		
		// The shell is replaced only after normalization and only when the depths differ. For
		// example, a shell of depth 3 whose sibling groups hold a single non-shell hierarchy of
		// depth 2 is rebuilt at depth 2.
		if (v5Edge.getPropertyValue("hierarchyNormalizationDone") != null && nodeHierarchy != null && nodeHierarchy.isShell() && origDepth != null && origDepth.intValue() != hierarchyDepth.intValue()) {
			updateShellHierarchy(v5EdgeGroup, v5Edge, mdxQuery, hierarchyDepth);
		}
                
		// No depth could be derived, so planning fails and reports the group id.
		if (v5EdgeGroup.getPropertyHierarchyDepth() == null) {
			throw new XQERuntimeException(XQEMessageKeys.PLN_FailToSetV5EdgeGroupHierarchyDepth, nodeId.toString());
		}

	}
	
	/**
	 * The siblings are the parent's children of the same node type, the group itself included. For
	 * a shell-hierarchy group, the first non-shell sibling hierarchy supplies its original depth.
	 * A second, different non-shell hierarchy reverts to the shell's own depth and stops the scan.
	 * With no non-shell sibling, slot 1 keeps its incoming value.
	 */
	private static void getHierarchyDepth(V5EdgeGroup v5EdgeGroup, Integer[] depths) {
		Integer origHierDepth = depths[0];
        Integer finalHierDepth = depths[1];
        			
		IXQEQueryNode parent = v5EdgeGroup.getParent();
		IXQEQueryNode[] siblings = parent.getChildrenOfType(v5EdgeGroup.getType());
                
                
		IHierarchy nodeHierarchy = v5EdgeGroup.getPropertyHierarchy();
		if (nodeHierarchy != null && nodeHierarchy.isShell()) {
			IHierarchy nonCalcHierarchy = null;
			
			origHierDepth = XQEIntegerPool.getInteger(((ShellHierarchy)nodeHierarchy).getDepth());
			for (int i=0; i<siblings.length; i++) {
				V5EdgeGroup currV5EdgeGroup = (V5EdgeGroup)siblings[i];
				IHierarchy currentHierarchy = currV5EdgeGroup.getPropertyHierarchy();
                if (!currentHierarchy.isShell()) {
                	if (nonCalcHierarchy == null) {
                		nonCalcHierarchy = currentHierarchy;
                		finalHierDepth = currV5EdgeGroup.getHierarchyDepth(false);
                	} else if (!nonCalcHierarchy.equals(currentHierarchy)) {
                		// Conflicting non-shell hierarchies give no single answer, so the shell's
                		// own depth is used.
                		finalHierDepth = origHierDepth;
                		break;
                	}
                }
			}
		}
		
		depths[0] = origHierDepth;
        depths[1] = finalHierDepth;
	}
	
	private void updateShellHierarchy(V5EdgeGroup v5EdgeGroup, V5Edge v5Edge, MDXQuery mdxQuery, Integer hierarchyDepth) {
		// The depth is compared against the edge group hierarchy, not the property hierarchy
		// checked in apply.
		IHierarchy hierarchy = v5EdgeGroup.getEdgeGroupHierarchy();
		// Change the shell hierarchy if its depth differs
		if (hierarchy.isShell() && ((ShellHierarchy)hierarchy).getDepth() != hierarchyDepth.intValue()) {
			String hierName;
			IHierarchy newHierarchy;
			// The replacement shell is looked up by a name built from the edge and the new depth,
			// then fetched from the enclosing MDXQuery.
			hierName = MDXQuery.getShellHierarchyName(v5Edge, XQEIntegerPool.getInteger(hierarchyDepth));
			newHierarchy = mdxQuery.getShellHierarchy(hierName, hierarchyDepth);

			MDXHierInfo patternHierInfo = v5Edge.getPropertyPatternHierInfo();
			// Without this projection, only this group receives the new hierarchy at the end.
			if (patternHierInfo.projectsHierarchy(hierarchy)) {
				patternHierInfo.replaceProjectedHierarchy(hierarchy, newHierarchy);
				v5Edge.setPropertyPatternHierInfo(patternHierInfo);

				// Other groups of the edge that use the old shell are switched too, but only where
				// their recomputed depth equals the new depth.
				IXQEQueryNode[] v5EdgeGroups = v5Edge.getDescendantsOfType(V5NodeTypeEnum.EDGEGROUP, false);
				for (IXQEQueryNode currGroup : v5EdgeGroups) {
					V5EdgeGroup currV5EdgeGroup = (V5EdgeGroup)currGroup;
					if (currV5EdgeGroup.getPropertyHierarchy().equals(hierarchy)) {
						Integer currV5EdgeGroupHierDepth = currV5EdgeGroup.getHierarchyDepth(true);

                        Integer origDepth = null;
                        Integer[] depths = new Integer[]{origDepth, currV5EdgeGroupHierDepth};
                        
                        getHierarchyDepth(currV5EdgeGroup, depths);
                        
                        origDepth = depths[0];
                        currV5EdgeGroupHierDepth = depths[1];

						if (currV5EdgeGroupHierDepth == hierarchyDepth) {
							// For data items used in normalization, the bound identifier reached
							// through the first child of the value set three levels down is
							// rebound to the new hierarchy. The value set also records that
							// hierarchy under "normalizationHierarchy".
							if(BuildXOLAPEdgeMappingUtilities.isDMForNormalization(((V5ValueSet)currV5EdgeGroup.getChild(0)).getRefDataItemProperty())) {
								V5BoundModelIdentifier v5Hier = (V5BoundModelIdentifier)((V5ValueSet)currV5EdgeGroup.getChild(0)).getChild(0).getChild(0).getChild(0);
								v5Hier.setMetadata(newHierarchy);
								((V5ValueSet)currV5EdgeGroup.getChild(0)).setPropertyValue("normalizationHierarchy", newHierarchy);
							}

							currV5EdgeGroup.setPropertyHierarchy(newHierarchy);
						}
					}
				}
			}
			// Set even when the pattern info did not project the old shell, so this group always
			// ends on the new hierarchy.
			hierarchy = newHierarchy;
		}
		// The old property is removed before the possibly replaced hierarchy is stored.
		v5EdgeGroup.removePropertyHierarchy();
		v5EdgeGroup.setPropertyHierarchy(hierarchy);	
	}

	@Override
	public boolean passesQueryCondition(IXQEQueryNode queryNode, PlanningEnvironment planningEnv) {

		// The base class condition must pass before the edge-specific checks.
		if (!super.passesQueryCondition(queryNode, planningEnv) ) {
			return false;
		}

        XQETrace trace = planningEnv.getTrace();
        StringBuilder msgStr = new StringBuilder("The node is");
        boolean hasV5Edge = true;
        msgStr.append(" ");
		msgStr.append("within a MDXQuery node.");

		IXQEQueryNode v5Edge = queryNode.getAncestorOfType(V5NodeTypeEnum.EDGE);
		
		hasV5Edge = (v5Edge != null);
		if (hasV5Edge) {
			// After normalization, a group not yet redone whose current and original depths differ
			// is re-run regardless of pattern info.
			if(v5Edge.getPropertyValue("hierarchyNormalizationDone") != null) {
				V5EdgeGroup v5EdgeGroup = (V5EdgeGroup)queryNode;
				if (!v5EdgeGroup.isHierarchyDepthRedone()) {
                    Integer currDepth = ((V5EdgeGroup)queryNode).getHierarchyDepth(true);
                    Integer origDepth = ((V5EdgeGroup)queryNode).getHierarchyDepth(false);
                    if(origDepth.intValue() != currDepth.intValue()) {
                        traceNodeCondition(true, REAPPLY, trace);
                        return true;
                    }
                }
			}

		    // Otherwise the transformation runs only while the edge has no pattern hierarchy info
		    // yet.
		    MDXHierInfo patternHierInfo = ((V5Edge)v5Edge).getPropertyPatternHierInfo();
			hasV5Edge = (patternHierInfo == null);
			if (hasV5Edge) {
				msgStr.append("The V5Edge patternHierInfo property has not been set yet for the V5Edge node");
			} else {
				msgStr.append("The V5Edge patternHierInfo property has been set already for the V5Edge node.");
			}
		} else {
			msgStr.append("The node is not within a V5Edge node.");
		}

		traceQueryCondition(hasV5Edge, msgStr.toString(), trace);

		return hasV5Edge;

	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode queryNode, PlanningEnvironment planningEnv) {

		XQETrace trace = planningEnv.getTrace();

		IXQEQueryNode v5Edge = queryNode.getAncestorOfType(V5NodeTypeEnum.EDGE);
		// After normalization, every group passes so its depth can be recomputed.
		if (v5Edge.getPropertyValue("hierarchyNormalizationDone") != null) {
			traceNodeCondition(true, REAPPLY, trace);
			return true;
		}
		boolean hasHierarchyDepth = false;
		String traceMsg = "";

		Integer hierarchyDepth = ((V5EdgeGroup)queryNode).getPropertyHierarchyDepth();

		// True here means the depth is still unset, so the group passes only if it is unset and
		// has at least one child value set.
		hasHierarchyDepth = (hierarchyDepth == null);

		if (hasHierarchyDepth) {

			traceMsg = "The V5EdgeGroup hierarchyDepth property has not been set yet for this node.";

			IXQEQueryNode [] v5ValueSets = queryNode.getChildrenOfTypeOrdered(V5NodeTypeEnum.VALUESET);

			hasHierarchyDepth = v5ValueSets.length > 0;

			if (! hasHierarchyDepth) {
				traceMsg += " The V5EdgeGroup has no child V5ValueSet nodes.";
			} else {
				traceMsg += " The V5EdgeGroup has at least one child V5ValueSet node.";
			}

		} else {
			traceMsg = "The V5EdgeGroup hierarchyDepth property has been set already for this node.";
		}

		traceNodeCondition(hasHierarchyDepth, traceMsg, trace);

		return hasHierarchyDepth;

	}

}
