/*
 * Rewrites value sets flagged as crosstab spacers with cell value so that their data item yields a
 * set expression, and the spacer no longer needs its cell-value flag. passesNodeCondition gates
 * each node, and apply then either marks the whole MDX query, demotes the spacer to a
 * no-cell-value spacer, or builds one of three replacement expressions. The two private helpers
 * inspect the parent, grandparent and sibling edge groups to choose between the current measure, a
 * sibling hierarchy's default member and a hierarchy's current member. The "hasMemberSetReference"
 * property on MDXQuery is shared state: apply sets it, and passesNodeCondition then rejects every
 * spacer in that query.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.crosstabspacer;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5CurrentMeasureFunction;
import com.norbevia.xqe.ast.v5Exp.V5CurrentMemberFunction;
import com.norbevia.xqe.ast.v5Exp.V5DefaultMemberFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.ast.v5Exp.V5SetFunction;
import com.norbevia.xqe.ast.v5Exp.V5TupleFunction;
import com.norbevia.xqe.ast.v5Exp.V5ValueFunction;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Planning transformation for spacer value sets; it holds no state of its own beyond the inherited
 * configuration fields set in the constructor.
 */
public final class ModifyCellValueCrosstabSpacerExpression extends AbstractV5ToCogMDXTransformation {
	
  /**
   * Fills the inherited fields mName, mPassNumbers and mTypes, so the transformation is described,
   * runs in pass 4 and is offered value-set nodes only.
   */
  public ModifyCellValueCrosstabSpacerExpression()
  {
    mName = "Handle valueSets flagged with attribute spacer=cellValue.";
    mPassNumbers = new int[] {4};
    // applies to value set nodes
    mTypes = new int [] {V5NodeTypeEnum.VALUESET};
  }

  /**
   * Expects a V5ValueSet whose parent is a V5EdgeGroup and which has V5Edge and MDXQuery
   * ancestors; any other shape fails in the casts below with ClassCastException.
   */
  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment env) {
	  IXQENodeFactory factory = env.getNodeFactory();
    V5ValueSet v5ValueSet = (V5ValueSet)node;
    V5EdgeGroup parentV5EdgeGroup = (V5EdgeGroup)v5ValueSet.getParent();
    V5Edge v5Edge = ((V5Edge) parentV5EdgeGroup.getAncestorOfType(V5NodeTypeEnum.EDGE));
    MDXQuery mdxQuery = (MDXQuery)v5Edge.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
    // The edge ID is recorded on the query before any branch, so even a spacer that gets demoted
    // or skipped leaves its edge listed.
    int edgeID = v5Edge.getEdgeID();
    
    // Record that this edge contains crosstab spacers with cell values.
    mdxQuery.addEdgeWithCrosstabSpacers(edgeID);
    
    // if there are V5MemberSet references, the transformation is not applicable
    IXQEQueryNode[] v5MemberSetReferences = mdxQuery.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBERSET_REFERENCE, false);
    // In this branch nothing else is changed and the spacer keeps its cell-value flag; it is
    // passesNodeCondition that then refuses this node and every other spacer of the same query.
    if (v5MemberSetReferences.length > 0) {
    	mdxQuery.setPropertyValue("hasMemberSetReference", Boolean.TRUE);	
    } else {
	    // convert to noCellValue crosstab spacer if the parent edge group has more than one child
    	
	    if (parentV5EdgeGroup.getNumberChildren() > 1 
	    		&& !RemoveNoCellValueCrosstabSpacer.isTopSpacerWithGroupBody(v5ValueSet, parentV5EdgeGroup.getParent()))
	    {   
	    	// Demotion case: for example, an edge group holding both this value set and a nested
	    	// edge group has two children and is demoted here, unless isTopSpacerWithGroupBody
	    	// accepts the layout. Returning at once means no replacement expression is built.
	    	v5ValueSet.setSpacerCellValue(false);
	    	v5ValueSet.setSpacerNoCellValue(true); 
	        return;
	    }
    
	    // Assumes at least one DATAITEM child; the empty set function is created here, filled by
	    // exactly one of the three branches below, and swapped into the data item afterwards.
	    V5DataItem v5DataItem = (V5DataItem)v5ValueSet.getChildrenOfType(V5NodeTypeEnum.DATAITEM)[0];
	    V5SetFunction v5SetFunction = (V5SetFunction) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_SET_FCN);
	    
	    // check if it is possible to use a calculated measure or calculated member function instead of a shell
	    boolean isReplaceableWithCalculation = isReplaceableWithCalculation(v5ValueSet, parentV5EdgeGroup, v5DataItem);
	    if (isReplaceableWithCalculation) {
    	
	    	// check if this is possible with a sibling hierarchy defaultMember and if the sibling is different
    		// from the spacer's own hierarchy
    		IHierarchy siblingHierarchy = isReplaceableWithSiblingHierarchyDefaultMember(parentV5EdgeGroup);  
	        // A non-null result is the most frequent usable sibling hierarchy, so the spacer
	        // becomes the default member of that hierarchy.
	        if (siblingHierarchy != null) {
	        	// Stays null when the spacer has no hierarchy info or no projected hierarchy; the
	        	// equality test below is then false and the default-member branch is taken.
	        	IHierarchy v5ValueSetHierarchy = null;
	            MDXHierInfo v5ValueSetHierInfo = v5ValueSet.getHierarchyInfo();
	            if ((v5ValueSetHierInfo != null)  && (v5ValueSetHierInfo.getNumProjectedHierarchies() > 0)) {
	                v5ValueSetHierarchy = v5ValueSetHierInfo.getProjectedHierarchy(0);
	             }  
	        	if (siblingHierarchy.equals(v5ValueSetHierarchy)) {
	        		// When the sibling hierarchy is the spacer's own, only the cell-value flag is
	        		// cleared; the data item, the replacement flag and the rowset type are left as
	        		// they were.
	        		v5ValueSet.setSpacerCellValue(false);
		        	return;	
	        	}
	        	// create DefaultMember function
	        	V5DefaultMemberFunction v5DefaultMemberFunction = (V5DefaultMemberFunction) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_DEFAULTMEMBER_FCN);
	        	V5BoundModelIdentifier v5Hierarchy = (V5BoundModelIdentifier) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
	        	v5Hierarchy.setMetadata(siblingHierarchy);
	        	v5DefaultMemberFunction.addChild(v5Hierarchy);
	        	v5SetFunction.addChild(v5DefaultMemberFunction);
	        } else {
		        // No usable sibling hierarchy: builds set(member(value(tuple(currentMeasure)))),
		        // with the member function marked through setPlannerV5MemberFn(true).
		        V5MemberFunction v5MemberFunction = (V5MemberFunction)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN);
		        v5MemberFunction.setPlannerV5MemberFn(true);
		        v5SetFunction.addChild(v5MemberFunction);
		        V5ValueFunction valueFunction = (V5ValueFunction)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN);
		        v5MemberFunction.addChild(valueFunction);
		        V5TupleFunction v5TupleFunction = (V5TupleFunction)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN);
		        valueFunction.addChild(v5TupleFunction);
		        V5CurrentMeasureFunction v5CurrentMeasureFunction = (V5CurrentMeasureFunction)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_CURRENTMEASURE_FCN);
		        v5TupleFunction.addChild(v5CurrentMeasureFunction);
	        }
	      } else {
	        // create CurrentMember function
	    	V5CurrentMemberFunction v5CurrentMemberFunction = (V5CurrentMemberFunction)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_CURRENTMEMBER_FCN);
	        v5SetFunction.addChild(v5CurrentMemberFunction);
	        IXQEQueryNode v5Hierarchy = factory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
	        IHierarchy hierarchy = null;
	        // When both the spacer and the first value set of the grandparent edge group are a set
	        // of a member function (the same case in which isReplaceableWithCalculation returned
	        // false), the ancestor's projected hierarchy is used instead of the spacer's own.
	        if (v5DataItem.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN && v5DataItem.getChild(0).getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN &&
	        	v5ValueSet.getParent().getParent() != null && v5ValueSet.getParent().getParent().getType() == V5NodeTypeEnum.EDGEGROUP) {
	          V5ValueSet ancestorValueSet = (V5ValueSet)v5ValueSet.getParent().getParent().getChild(0);
	          V5DataItem ancestorDataItem = (V5DataItem)ancestorValueSet.getChildrenOfType(V5NodeTypeEnum.DATAITEM)[0];
	          if (ancestorDataItem.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN && ancestorDataItem.getChild(0).getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN) {
	            hierarchy = ancestorValueSet.getHierarchyInfo().getProjectedHierarchy(0);
	          }
	        } 
	        if (hierarchy == null) {
	          // Fallback to the spacer's own first projected hierarchy; this assumes the hierarchy
	          // info is non-null and projects at least one hierarchy.
	          hierarchy = v5ValueSet.getHierarchyInfo().getProjectedHierarchy(0);
	        }
	       ((V5BoundModelIdentifier)v5Hierarchy).setMetadata(hierarchy);
	       v5CurrentMemberFunction.addChild(v5Hierarchy);
  
	      }
	      // Only the first child of the data item is replaced.
	      v5DataItem.exchangeChildNode(v5DataItem.getChild(0), v5SetFunction);
	      // Clearing the cell-value flag makes passesNodeCondition reject this node afterwards, so
	      // the replacement is applied only once. The rowset is retyped as a WITHCELLVALUE
	      // crosstab space.
	      v5ValueSet.setSpacerCellValue(false);
	      v5ValueSet.setSpacerReplacement(true);
	      v5ValueSet.getRSAPIEdgeRowset().setIsCrosstabSpace(RSAPIEdgeRowset.CrosstabSpaceType.WITHCELLVALUE);
  	}
  }
  
  /**
   * Returns the non-shell hierarchy that occurs most often among the first value sets of the
   * sibling edge groups. Hierarchies equal to the grandparent's, or projected anywhere under the
   * spacer's own edge group, are left out. It returns null when there is no grandparent, when
   * there are fewer than two edge-group children, or when no candidate remains. Example: siblings
   * projecting A, C, A with grandparent hierarchy C give counts A:1 and C excluded, so A is
   * returned.
   */
  private IHierarchy isReplaceableWithSiblingHierarchyDefaultMember(V5EdgeGroup	parentV5EdgeGroup) {
	  IHierarchy siblingHierarchy = null;
	  if (parentV5EdgeGroup.getParent() == null) {
		  return siblingHierarchy;
	  }
	  // The grandparent hierarchy is taken only when the grandparent is itself an edge group and
	  // its first value set projects a non-shell hierarchy; otherwise it stays null and excludes
	  // nothing.
	  IHierarchy grandParentHierarchy = null;
	  IXQEQueryNode grandParent = parentV5EdgeGroup.getParent();
	  if (grandParent.getType() == V5NodeTypeEnum.EDGEGROUP) {
		  V5EdgeGroup grandParentV5EdgeGroup = (V5EdgeGroup)grandParent;
		  V5ValueSet grandParentV5ValueSet = (V5ValueSet)grandParentV5EdgeGroup.getChild(0);     
		  MDXHierInfo grandParentHierInfo = grandParentV5ValueSet.getHierarchyInfo();
		  if ((grandParentHierInfo != null) && (grandParentHierInfo.getNumProjectedHierarchies() > 0)
				  && ((!grandParentHierInfo.getProjectedHierarchy(0).isShell()))) {
			  grandParentHierarchy = grandParentHierInfo.getProjectedHierarchy(0);
		  }
	  }
	  // The parent edge group is one of these children, so a length of 1 means no sibling exists.
	  IXQEQueryNode[] siblingGroups = grandParent.getChildrenOfType   (V5NodeTypeEnum.EDGEGROUP);
	  if (siblingGroups.length <= 1) {
		  return siblingHierarchy;
	  } 
	  List<IXQEQueryNode> valueSetsUnderTheSpacer = parentV5EdgeGroup.getDescendantsOfCategory(V5NodeTypeEnum.VALUESET, false);
	  List<IHierarchy> nestedHierarchies = new ArrayList<IHierarchy>();
	  for (IXQEQueryNode nested:valueSetsUnderTheSpacer) {
		  V5ValueSet siblingValueSet = (V5ValueSet)nested;
		  MDXHierInfo siblingHierInfo = siblingValueSet.getHierarchyInfo();
		  if ((siblingHierInfo != null) && (siblingHierInfo.getNumProjectedHierarchies() > 0)
				  && ((!siblingHierInfo.getProjectedHierarchy(0).isShell()))) {
			  IHierarchy currSiblingHierarchy = siblingHierInfo.getProjectedHierarchy(0);
			  nestedHierarchies.add(currSiblingHierarchy);
		  }
	  }
	  List<HierCount> hierCounts = new ArrayList<HierCount>();
	  for (IXQEQueryNode siblingGroup:siblingGroups) {
		  if (siblingGroup != parentV5EdgeGroup) {
			  V5ValueSet siblingValueSet = (V5ValueSet)siblingGroup.getChild(0);
			  MDXHierInfo siblingHierInfo = siblingValueSet.getHierarchyInfo();
			  if ((siblingHierInfo != null) && (siblingHierInfo.getNumProjectedHierarchies() > 0)
					  && ((!siblingHierInfo.getProjectedHierarchy(0).isShell()))) {
				  IHierarchy currSiblingHierarchy = siblingHierInfo.getProjectedHierarchy(0);
				  // An excluded hierarchy is neither counted nor added.
				  if (( currSiblingHierarchy.equals(grandParentHierarchy)) || (nestedHierarchies.contains(currSiblingHierarchy))) { continue; }
				  boolean found = false;
				  // Hierarchies in hierCounts are unique because one is added only when not found,
				  // so at most one entry matches even though the loop does not break.
				  for(HierCount aHierCount: hierCounts) {
					  if (aHierCount.getHierarchy().equals(currSiblingHierarchy)) {
						  aHierCount.increaseCount();
						  found = true;
					  }
			    } 
				 if (!found) {
				   HierCount aHierCount = new HierCount(currSiblingHierarchy);
				   hierCounts.add(aHierCount);
				 } 
			  }
		  }
	  } 
	  if (hierCounts.isEmpty()) {
		  return siblingHierarchy;
	  }
	  // The comparison is strict (>), so on a tie the hierarchy met first among the siblings wins.
	  int maxCount = -1;
	  for(HierCount aHierCount: hierCounts) {
		  if (aHierCount.getCount() > maxCount) {
			  maxCount = aHierCount.getCount();
			  siblingHierarchy = aHierCount.getHierarchy();
		  }
	  }
	  return siblingHierarchy;
 }
  
  /**
   * Pairs a hierarchy with its number of occurrences. The count starts at -1 and the constructor
   * raises it to 0, so the count is always occurrences minus one; only relative order is used.
   */
  class HierCount {
	  private IHierarchy hierarchy = null;
	  protected IHierarchy getHierarchy() { return hierarchy;}
	  private int count = -1;
	  protected int getCount() { return count;}
	  
	  HierCount(IHierarchy aHierarchy) {
		  hierarchy = aHierarchy;
		  increaseCount();
	  }
	  public void increaseCount() {
		  count++;
	  }
  }
  
  /**
   * Checks in order: the cell-value flag, the query's member-set marker, the edge's crosstab-space
   * handling, and whether the spacer's or its ancestor's expression is still an abstract
   * calculation. Each rejection is traced with its reason.
   */
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {
	  XQETrace trace = env.getTrace();
		  V5ValueSet v5ValueSet = (V5ValueSet)node; 
		  if (!v5ValueSet.isSpacerCellValue()) {
		      traceNodeCondition(false, "The value set is not a crosstab spacer with cell value.", trace);
		      return false;
		  }
		  MDXQuery mdxQuery = (MDXQuery)v5ValueSet.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		  
		  // This reads the marker that apply sets when the query contains bound member-set
		  // references.
		  if (mdxQuery.getPropertyValue("hasMemberSetReference") == Boolean.TRUE) {
			  traceNodeCondition(false, "Found a V5 MemberSet reference.", trace);
			  return false;
		  }
		  
		  V5Edge v5Edge = ((V5Edge) v5ValueSet.getAncestorOfType(V5NodeTypeEnum.EDGE));
		  if (!v5Edge.handleCrossTabSpaces()) {
			  traceNodeCondition(false, "The transformation is not applicable.", trace);
			  return false;
		  }		 
	      V5DataItem v5DataItem = (V5DataItem)v5ValueSet.getChildrenOfType(V5NodeTypeEnum.DATAITEM)[0];
	      // While the data item's first child is still an abstract calculation, the node is
	      // rejected and its spacer flag stays set.
	      if (v5DataItem.getChild(0).isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_CALCULATION)) {
	    	  traceNodeCondition(false, "The spacer is a flotaing calculation. Wait until the calculated member is created.", trace);
	    	  return false;
	      }
	      // Assumes the value set has both a parent and a grandparent; the first child of a
	      // grandparent edge group is taken as the ancestor value set.
	      if (v5ValueSet.getParent().getParent().getType() == V5NodeTypeEnum.EDGEGROUP) {
	              V5ValueSet ancestorValueSet = (V5ValueSet)v5ValueSet.getParent().getParent().getChild(0);
	              V5DataItem ancestorDataItem = (V5DataItem)ancestorValueSet.getChildrenOfType(V5NodeTypeEnum.DATAITEM)[0];
	              if (ancestorDataItem.getChild(0).isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_CALCULATION)) {
	            	  traceNodeCondition(false, "Ancestor is a value function. Wait until the calculated member is created.", trace);
	            	  return false;
	              }
	      }
		  traceNodeCondition(true, "The value set is a crosstab spacer with cell value.", trace);
		  return true;  
  }
  
  /**
   * Starts from true and can turn false in three stages: the multiselect check of siblings, the
   * check for a member-function set shared with the ancestor, and a sibling repeating the
   * grandparent's hierarchy.
   */
  private boolean isReplaceableWithCalculation(V5ValueSet v5ValueSet, V5EdgeGroup parentV5EdgeGroup, V5DataItem v5DataItem) {
    boolean isReplaceableWithCalculation = true;
  	    
    // check multiselect case
    if (parentV5EdgeGroup.getNumberChildren() == 1 && v5ValueSet.getNumberChildren() > 1 && 
    	v5ValueSet.getChild(1).getType() == V5NodeTypeEnum.GROUPBODY) {
    	boolean hasSiblingShell = false;
    	boolean isSiblingShellNestingShell = false;
    	if (parentV5EdgeGroup.getParent() != null && parentV5EdgeGroup.getParent().getType() == V5NodeTypeEnum.EDGEGROUP) {
    		V5EdgeGroup grandparentV5EdgeGroup = (V5EdgeGroup)parentV5EdgeGroup.getParent();
    		if (grandparentV5EdgeGroup.getNumberChildren() > 2) {
    			for (IXQEQueryNode siblingEdgePath : grandparentV5EdgeGroup.getChildren()) {
    				// Each child that is neither a value set nor the spacer's own group is taken
    				// as a sibling edge path whose first child is its value set, which is assumed
    				// to have hierarchy info.
    				if (siblingEdgePath.getType() != V5NodeTypeEnum.VALUESET && !siblingEdgePath.equals(parentV5EdgeGroup)) {
    					V5ValueSet siblingValueSet = (V5ValueSet)siblingEdgePath.getChild(0);
    					IHierarchy siblingHier = siblingValueSet.getHierarchyInfo().getProjectedHierarchy(0);    						
    					if (siblingHier.isShell()) { 
    						if (!hasSiblingShell) {hasSiblingShell = true;}
    						// Looks for a shell projected by any other value set nested under a
    						// shell sibling.
    						IXQEQueryNode[] nestedValueSets = siblingEdgePath.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);
    						for (IXQEQueryNode nestedValueSet : nestedValueSets) {
    							V5ValueSet nestedVS = (V5ValueSet)nestedValueSet;
							if (nestedVS.equals(siblingValueSet)) {continue;}
							boolean	hasAtLeastOneNestedHierarchy = nestedVS.getHierarchyInfo() != null  && nestedVS.getHierarchyInfo().getNumProjectedHierarchies() > 0;
							if (hasAtLeastOneNestedHierarchy) {
								IHierarchy nestedHier = nestedVS.getHierarchyInfo().getProjectedHierarchy(0);
								if (nestedHier.isShell()) {
									if (!isSiblingShellNestingShell) {isSiblingShellNestingShell = true;}
								}
							}
    						}
    					}
    					// Once a sibling with more than one child sets this to false, later
    					// siblings cannot set it back to true.
    					if (isReplaceableWithCalculation) {
    						isReplaceableWithCalculation = siblingEdgePath.getNumberChildren() == 1;
    					}
    				}
    			}    		    			
    			// Example: a sibling with two children makes the result false, but if that
    			// sibling's hierarchy is a shell and nothing nested under it is a shell, the
    			// result is set back to true.
    			if (!isReplaceableWithCalculation && hasSiblingShell && !isSiblingShellNestingShell) {
    				isReplaceableWithCalculation = true;
    			}        		    	
    		}
    	}
    }
    
    // not replaceable when both this spacer and its ancestor value set are based on
    // a set of a member function
    if (isReplaceableWithCalculation) {
	    // Same member-function pattern as in apply; when both levels match, the current-member
	    // branch must be used.
	    if (v5DataItem.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN && v5DataItem.getChild(0).getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN &&
	    	v5ValueSet.getParent().getParent() != null && v5ValueSet.getParent().getParent().getType() == V5NodeTypeEnum.EDGEGROUP) {
	       V5ValueSet ancestorValueSet = (V5ValueSet)v5ValueSet.getParent().getParent().getChild(0);
	       V5DataItem ancestorDataItem = (V5DataItem)ancestorValueSet.getChildrenOfType(V5NodeTypeEnum.DATAITEM)[0];
	       if (ancestorDataItem.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN && ancestorDataItem.getChild(0).getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN) {
	    	   isReplaceableWithCalculation = false;
	       }
	    }    
    }
    if (!isReplaceableWithCalculation) {
    	return isReplaceableWithCalculation;
    }
    
    // Rejects when any other sibling edge group's first value set projects the same non-shell
    // hierarchy as the grandparent; when the grandparent hierarchy is null this test never
    // matches.
    if (parentV5EdgeGroup.getParent() != null && parentV5EdgeGroup.getParent().getType() == V5NodeTypeEnum.EDGEGROUP) {
    	V5EdgeGroup grandParentV5EdgeGroup = (V5EdgeGroup)parentV5EdgeGroup.getParent();
    	V5ValueSet grandParentV5ValueSet = (V5ValueSet)grandParentV5EdgeGroup.getChild(0);     
    	MDXHierInfo grandParentHierInfo = grandParentV5ValueSet.getHierarchyInfo();
    	IHierarchy grandParentHierarchy = null;
    	if ((grandParentHierInfo != null) && (grandParentHierInfo.getNumProjectedHierarchies() > 0)
    			&& ((!grandParentHierInfo.getProjectedHierarchy(0).isShell()))) {
    		grandParentHierarchy = grandParentHierInfo.getProjectedHierarchy(0);
    	}
    	IXQEQueryNode[] siblingGroups = grandParentV5EdgeGroup.getChildrenOfType   (V5NodeTypeEnum.EDGEGROUP);
    	if (siblingGroups.length > 1) {
    		for (IXQEQueryNode siblingGroup:siblingGroups) {
    			if (siblingGroup != parentV5EdgeGroup) {
    				V5ValueSet siblingValueSet = (V5ValueSet)siblingGroup.getChild(0);
    				MDXHierInfo siblingHierInfo = siblingValueSet.getHierarchyInfo();
    				if ((siblingHierInfo != null) && (siblingHierInfo.getNumProjectedHierarchies() > 0)
    						&& ((!siblingHierInfo.getProjectedHierarchy(0).isShell()))
    						&& siblingHierInfo.getProjectedHierarchy(0).equals(grandParentHierarchy)) {
    					isReplaceableWithCalculation= false;
    					return isReplaceableWithCalculation;
    				}
    			}
    		}    		    			
    	}
    }
               
    return isReplaceableWithCalculation;
  }	
 
}
