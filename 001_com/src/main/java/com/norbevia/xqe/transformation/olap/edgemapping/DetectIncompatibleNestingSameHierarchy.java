/*
 * Rejects, for each MDX edge, nestings of groups on the same hierarchy whose projected level
 * ranges conflict, unless the query's data source reports support for them. apply gathers the
 * edge's projected single-child groups and hands each one to compatibleNesting, together with a
 * master-detail flag taken from the rowset of a group's first column. compatibleNesting climbs
 * from that group through enclosing groups and compares level ranges built by getGroupMinMaxLevel,
 * using levelsOverlap and isValidReverseOrder, returning the conflicting hierarchy or null.
 * passesNodeCondition reads a property that apply sets, so each edge is processed once.
 */
package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

public class DetectIncompatibleNestingSameHierarchy extends Transformation 
{
	/**
	 * Property key that apply puts on the edge and passesNodeCondition tests, so the same node is
	 * not checked twice.
	 */
	protected static final String TRANSFORMATION_APPLIED =
					"DetectIncompatibleNestingSameHierarchyApplied";

	public DetectIncompatibleNestingSameHierarchy()
	{
		mName = "Detect incompatible cases of same hierarchy nesting.";
		// Runs in planning pass 36 on MDX edge nodes only; the cast to MDXEdge in apply relies on
		// this type filter.
		mPassNumbers = new int[] {36};
		mTypes = new int[] {OLAPNodeTypeEnum.MDX_EDGE};
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) 
	{
        // The mark is set before any checking, so an edge that throws below still counts as
        // processed.
        node.setPropertyValue(TRANSFORMATION_APPLIED, Boolean.TRUE);
		MDXEdge mdxEdge = (MDXEdge) node;	
		List<IXQEQueryNode> groups = mdxEdge.getDescendantsOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP,
				false);
		List<CogMDXGroup> leafGroups = new ArrayList<CogMDXGroup>();
		for (IXQEQueryNode group :groups)
		{
			// Only projected groups with exactly one child are checked; getGroupMinMaxLevel and
			// compatibleNesting read child 0 as the group's set.
			if (group.getNumberChildren() == 1) {
				if (mdxEdge.isProjectedDescendant((CogMDXGroup) group)) {
					leafGroups.add((CogMDXGroup) group);
				}
			}
		}			
		boolean masterDetailCase = false;
		for (CogMDXGroup leafGroup : leafGroups) 
		{
			// Once one leaf group has produced true, the flag is not recomputed and later groups
			// start with true; compatibleNesting gets a copy, so its changes never come back here.
			if (masterDetailCase == false && 
					leafGroup.getFirstAbstractOLAPColumn() != null) {
				RSAPIEdgeRowset rowset = leafGroup.getFirstAbstractOLAPColumn().getRowset();
				// True only when every link exists: the rowset, its nested rowset (which must be
				// empty) and that nested rowset's header rowset (also empty); any null link gives
				// false.
				masterDetailCase = rowset != null && rowset.getNestedRowset()!= null &&
						rowset.getNestedRowset().isEmpty() &&
						rowset.getNestedRowset().getHeaderRowset() != null &&
						rowset.getNestedRowset().getHeaderRowset().isEmpty();
			}
			IHierarchy hierarchy = compatibleNesting(leafGroup, masterDetailCase);
			// For Reporter inside of edge nesting the same hierarchy is not supported
			if (hierarchy != null) {
				// The query's capabilities are looked up only after a conflict is found.
				MDXQuery mdxQuery = (MDXQuery) mdxEdge.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
				IDataSourceCapabilities capabilities = mdxQuery.getCapabilities();
				// If the capability is reported as supported, the conflict is tolerated and the
				// loop goes on to the next leaf group.
				if 	(!capabilities.isSupported("v5.reportermode.incompatibleNestingSameHierarchy")) {
					XQEMessage message = new XQEMessage(XQEMessageKeys.PLN_UnsupportedIncompatipleNestingSameHierarchy, hierarchy.getName(),node);
					throw new XQERuntimeException(message);			
				}
			}
		}
	}
	

	/*
	 * 
	 * get the group's current min/max level
	 * for example:  default date/date[quarter]/..../date[year][last two year quarter]/date [quarter American only]/../date[month] JP only
	 *      min - default,date [last two year | America only | JP only] 
	 * 
	 *      max - date[month]
	 */
	protected void getGroupMinMaxLevel (CogMDXGroup cogMDXGroup, int[] minMax) {
		  // When the set projects only ascendants or descendants of the current member and has no
		  // parent or ancestor nodes, only the deepest projected level counts. The result is
		  // merged into minMax, where -1 means unset, and minMax is never overwritten outright.
		  boolean bUseLowestLevel = false;
		  AbstractMDXSet firstChild = (AbstractMDXSet)cogMDXGroup.getChild(0);
		  if (firstChild.projectsOnlyAscendantsOrDescendantsOfCurrentMember (true)) {
			  int[] types = new int[] {OLAPNodeTypeEnum.MDX_PARENT, OLAPNodeTypeEnum.MDX_ANCESTOR, OLAPNodeTypeEnum.MDX_ANCESTORS, OLAPNodeTypeEnum.MDX_ASCENDANTS};
			  IXQEQueryNode [] nodes = firstChild.getDescendantsOfTypes(types, true);
			  if (nodes.length == 0) {
				  bUseLowestLevel = true;
			  }
		  }
		  MDXLevelInfo firstChildLevelInfo = firstChild.getLevelInfo();
		  // With no level info, minMax is left as it was, so a caller that started with -1 sees no
		  // levels.
		  if (firstChildLevelInfo.isEmpty()) {
			  return;
		  }
		  // Only the first projected hierarchy is measured.
		  IHierarchy hierarchy = firstChild.getHierarchyInfo().getProjectedHierarchy(0);
		  List<ILevel> levels = firstChildLevelInfo.getProjectedLevels(hierarchy);
		  if (levels != null) {
			  int highest = -1;
			  int lowest = -1;
			  for (int i = 0; i < levels.size(); i++) {
					ILevel aLevel = levels.get(i);
					int levelIdx = aLevel.getIndex();
					// highest keeps the smallest index, the level nearest the top; lowest keeps
					// the largest index.
					if (highest == -1 || highest > levelIdx) {
						highest = levelIdx;
					}
					if (lowest == -1 || lowest < levelIdx) {
						lowest = levelIdx;
					}
			  }
			  if (highest == -1 || lowest == -1) {
				  return;
			  }
			  // Example: projected indexes 1, 2 and 3 widen minMax to cover [1,3]; in lowest-level
			  // mode they add only [3,3].
			  if (bUseLowestLevel == false) {
				  if (minMax[0] == -1 || minMax[0] > highest) {
					  minMax[0] = highest;
				  }
				  if (minMax[1] == -1 || minMax[1] < lowest) {
					  minMax[1] = lowest;
				  }
			  } else {
				  if (minMax[0] == -1 || minMax[0] > lowest) {
					  minMax[0] = lowest;
				  }
				  if (minMax[1] == -1 || minMax[1] < lowest) {
					  minMax[1] = lowest;
				  }
			  }
		  }
	}
	
    /**
     * Returns the hierarchy of the first conflicting nesting found above the group, or null. The
     * first loop picks the inner group: the nearest group, starting at the given one, that has a
     * first column, needs no generated context, and whose column has no calculations or a rule
     * type other than 2.
     */
    protected IHierarchy compatibleNesting (CogMDXGroup cogMDXGroup, boolean masterDetailCase) {
    	//Find inner group
    	CogMDXGroup innerGroup  = cogMDXGroup;
    	AbstractOLAPColumn innerColumn = null;
		while (innerGroup != null) 
    	{
    		innerColumn = innerGroup.getFirstAbstractOLAPColumn();
			if (innerColumn == null) {
				innerGroup = (CogMDXGroup) innerGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
				continue;
			}
    		if (innerGroup.isGenerateContextRequired() == true) 
    		{
    			innerGroup = (CogMDXGroup) innerGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
    			continue;
    		}
    		int ruleType = innerColumn.getRulesType();
    		if (innerGroup.getFirstAbstractOLAPColumn().getNumOfCalculations() <= 0
    				|| ruleType != 2) 
    		{
    			break;
    		         	
    		}
    		innerGroup = (CogMDXGroup) innerGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
    	}
		// No group in the chain qualified, so there is nothing to compare.
		if (innerGroup == null) {
			return null;
		}
		MDXEdge mdxEdge = (MDXEdge) innerGroup.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_EDGE);
    	AbstractMDXSet innerGroupFirstChild = (AbstractMDXSet)innerGroup.getChild(0);
        IHierarchy innerGroupHierarchy = innerGroupFirstChild.getHierarchyInfo().getProjectedHierarchy(0);
		int[] minMax = new int[2];
		minMax[0] = -1;  //current inner group's minimum proejcted level  
		minMax[1] = -1;  //current inner group's maximum proejcted level
		int[] innerminMax = new int[2];
		innerminMax[0] = -1;  //current inner group's  lowest  projected level
		innerminMax[1] = -1;  //current inner group's highest projected level

		getGroupMinMaxLevel(innerGroup, minMax);
		// innerminMax keeps the inner group's own range, because minMax is widened by each
		// compared ancestor further down.
		innerminMax[0] = minMax[0];
		innerminMax[1] = minMax[1];

    	//Find ancestor group
    	CogMDXGroup ancestorGroup = innerGroup;
    	AbstractOLAPColumn ancestoColumn = null;
    	int ancestorNumber = 0;
		// Each pass skips a group that needs generated context or has calculations under rule type
		// 2. Otherwise it steps to that group's parent and compares the parent, so the first
		// comparison is always with the inner group's parent.
		while (ancestorGroup != null) {
			AbstractMDXSet ancestorFirstChild = (AbstractMDXSet)ancestorGroup.getChild(0);
			IHierarchy ancestorHierarchy = ancestorFirstChild.getHierarchyInfo().getProjectedHierarchy(0);
			if (ancestorGroup.isGenerateContextRequired() == true) 
    		{
    			ancestorGroup = (CogMDXGroup) ancestorGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
    			continue;
    		}
			ancestoColumn = ancestorGroup.getFirstAbstractOLAPColumn();
    		int ruleType = ancestoColumn.getRulesType();
    		if (ancestorGroup.getFirstAbstractOLAPColumn().getNumOfCalculations() > 0
        			&& ruleType == 2) {
    			ancestorGroup = (CogMDXGroup) ancestorGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
				continue;
			}
			
			//use above raw columns to compare
			ancestorGroup = (CogMDXGroup) ancestorGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
			// Reaching the top without an enclosing group means no conflict.
			if (ancestorGroup == null) {
				return null;
			}
			ancestorFirstChild = (AbstractMDXSet)ancestorGroup.getChild(0);
			ancestorHierarchy = ancestorFirstChild.getHierarchyInfo().getProjectedHierarchy(0);
			ancestoColumn = ancestorGroup.getFirstAbstractOLAPColumn();
			int[] ancestorMinMax = new int[2];
			ancestorMinMax[0] = -1;  //current ancestor group's lowest  projected level 
			ancestorMinMax[1] = -1;  //current ancestor group's highest projected level
			getGroupMinMaxLevel(ancestorGroup, ancestorMinMax);
			// For a measures hierarchy, or for an ancestor on a different hierarchy, the check
			// restarts with the ancestor as the new inner group, and that recursive result is
			// returned as is. Only an unbroken chain on the inner hierarchy is compared.
			if (innerGroupHierarchy.getDimension().isMeasuresDimension()) {
	        	return  compatibleNesting (ancestorGroup, masterDetailCase);   				
			}  
			if (ancestorHierarchy.equals(innerGroupHierarchy) == false) {
				//different hierarchy, check next
				return  compatibleNesting (ancestorGroup, masterDetailCase);   				
			}
			// Counts the same-hierarchy ancestors compared so far; the third range branch below
			// applies only from the second one onward.
			ancestorNumber++;
			// An ancestor with no projected levels is neither compared nor merged into minMax.
			if (ancestorMinMax[0] != -1)   {				
				      //exclude a->b and b->c, because of overlap filter pipe
					  if (minMax[0] != -1  && (ancestorMinMax[0] != ancestorMinMax[1]) &&
							  levelsOverlap(minMax, ancestorMinMax) == true &&
							  !(minMax[0] == minMax[1] && minMax[1] == ancestorMinMax[1]) &&
					          mdxEdge.getReportHierarchies().size() > 1) {
						  return innerGroupHierarchy;
					  }   //exclude a->b and a->c, if two side is the very same group group
					  else if (minMax[0] != -1  && (ancestorMinMax[0] != ancestorMinMax[1]) &&
							  levelsOverlap(minMax, ancestorMinMax) == true &&
								!(minMax[0] == minMax[1] && minMax[1] == ancestorMinMax[1]) &&
					     innerColumn.getRowset() != null && ancestoColumn.getRowset() != null &&
					     		(innerColumn.getRowset().getRowsetId() != ancestoColumn.getRowset().getRowsetId())) {
						  CogMDXGroup aboveAncestorGroup = (CogMDXGroup) ancestorGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
						  if (aboveAncestorGroup != null || mdxEdge.getReportHierarchies().size() > 1 ||
								  ancestoColumn.getRowset().getParentRowset() != null ||
								  (ancestoColumn.getRowset().getNestedRowset() != null &&
								   ancestoColumn.getRowset().getNestedRowset().getSiblingRowset() != null) ||
								  ancestoColumn.getRowset().getSiblingRowset() != null ||
								  ancestoColumn.getRowset().getDataItems().length > 0 ||
								  innerColumn.getRowset().getDataItems().length > 0) {
							  return innerGroupHierarchy;
						  }
					  }
					  //exclude a->b and c->b
                      if (minMax[1] != -1 && minMax[1] < ancestorMinMax[0] && 
					    		innerColumn.getRowset() != null && ancestoColumn.getRowset() != null &&
					                (innerColumn.getRowset().getRowsetId() != ancestoColumn.getRowset().getRowsetId())) {
                    	  if (isValidReverseOrder(ancestorHierarchy, ancestoColumn, ancestorMinMax, innerColumn, innerminMax)) {						
                    		  //OK, do nothing; next
				    	  } else {
				    		if (masterDetailCase) {
				    		  // Narrows this call's copy of the flag; the narrowed value carries
				    		  // on to later ancestors and recursive calls.
				    		  masterDetailCase = ancestorMinMax[0] == ancestorMinMax[1] &&  
			    			          innerminMax[0] == innerminMax[1] &&
			    			          innerColumn.getRowset().getHeaderRowset() != null &&
			    			          innerColumn.getRowset().getHeaderRowset().isEmpty();
				    		}  
                            if (!masterDetailCase) {
				    		   return innerGroupHierarchy;
				    		} else {
				    		   masterDetailCase = true;
				    		}
				    	  }
					  } //exclude a->b and a->c
                      else if (minMax[0] != -1 && minMax[0] < ancestorMinMax[0]
			    		   && innerColumn.getRowset() != null && ancestoColumn.getRowset() != null &&
			                (innerColumn.getRowset().getRowsetId() != ancestoColumn.getRowset().getRowsetId())) {
                   		  if (isValidReverseOrder(ancestorHierarchy, ancestoColumn, ancestorMinMax, innerColumn, innerminMax)) {						
                   			  //OK, do nothing; next cycle
				    	  } else {
				    		   return innerGroupHierarchy;
				    	  }
                      } //exclude a->b and  a->c, more a->d
                      else if (ancestorNumber > 1 && minMax[1] != -1 && minMax[1] < ancestorMinMax[1]
   			    		            && innerColumn.getRowset() != null && ancestoColumn.getRowset() != null &&
   			                (innerColumn.getRowset().getRowsetId() != ancestoColumn.getRowset().getRowsetId())) {
                   		  if (isValidReverseOrder(ancestorHierarchy, ancestoColumn, ancestorMinMax, innerColumn, innerminMax) ) {						
                   			  //OK, do nothing; next cycle
				    	  } else {
				    		   return innerGroupHierarchy;
				    	  }
                      }
                      else if (minMax[1] != -1 && innerminMax[0] < ancestorMinMax[0]
      			    		            && innerColumn.getRowset() != null && ancestoColumn.getRowset() != null &&
      			                (innerColumn.getRowset().getRowsetId() ==  ancestoColumn.getRowset().getRowsetId())
      			                && innerColumn.getDataItemIndex() != -1 && ancestoColumn.getDataItemIndex() != -1) {
                    		    if (innerGroupHierarchy.getLevelCount() == innerColumn.getCogMDXGroup().getLevelInfo().getNumProjectedLevels(innerGroupHierarchy) &&
                    		    		mdxEdge.getReportHierarchies().size() > 1) {
                        		    return innerGroupHierarchy;
                    		    }
            	      }                       
                      // Merges the ancestor's range, so the next ancestor is compared with the
                      // combined span of the inner group and every ancestor compared so far.
                      if (minMax[1] == -1 || minMax[1] < ancestorMinMax[1]) {
					    minMax[1] = ancestorMinMax[1];
				      }
					  if (minMax[0] == -1 || minMax[0] > ancestorMinMax[0]) {
					     minMax[0] = ancestorMinMax[0];
				      } 
			}
       }
	   return null;
   }

	/**
	 * Each array is a [top, bottom] index range. The tests come down to the two closed ranges
	 * sharing at least one index: equal or touching ends, or one range starting strictly inside
	 * the other. Example: {0,2} and {1,3} give true through 0<1, 1<2; {0,1} and {2,3} give false.
	 */
	private boolean levelsOverlap(int[] minMax1, int[] minMax2) {
       if (minMax1[0] == minMax2[0] || minMax1[1] == minMax2[1]) {
    	   return true;
       }
       if (minMax1[1] == minMax2[0] || minMax1[0] == minMax2[1]) {
    	   return true;
       }
	    if (minMax1[0] < minMax2[0]) {
     	    if (minMax2[0] < minMax1[1] && minMax2[1] < minMax1[1]) {
    	    	return true;
    	    } else if (minMax2[0] < minMax1[1] && minMax2[1] > minMax1[1]) {
    	    	return true;
    	    }
	    }
	    if (minMax1[0] > minMax2[0]) {
     	    if (minMax1[0] < minMax2[1] && minMax1[1] < minMax2[1]) {
    	    	return true;
    	    } else if (minMax1[0] < minMax2[1] && minMax1[1] > minMax2[1]) {
    	    	return true;
    	    }
	    }
       return false;
	}
	
	/**
	 * Accepts the reversed nesting in two patterns, and both need the ancestor to be a single
	 * level whose rowset has a ref data item while its column has no data item index.
	 */
	private static boolean isValidReverseOrder(IHierarchy ancestorHierarchy, AbstractOLAPColumn ancestoColumn, 
			int[] ancestorMinMax, AbstractOLAPColumn innerColumn, int[] innerminMax) {
    	   // Example: a hierarchy of 4 levels gives 3, so an inner range {0,3} counts as covering
    	   // the whole hierarchy.
    	   int maxLevelId =  ancestorHierarchy.getLevelCount() - 1;
	       // First pattern: the inner rowset has no ref data item, its column has a data item
	       // index, and its range is one level or the whole hierarchy.
	       if (innerColumn != null && innerColumn.getRowset() != null && 
	   			        innerColumn.getRowset().getRefDataItem() == null && 
	   			                 innerColumn.getDataItemIndex() != -1 &&   
	   			        (innerminMax[0] == innerminMax[1] ||
	   			          	(innerminMax[0] == 0  && innerminMax[1] == maxLevelId))) {
	   			                             //OK,keep moving
	   			        boolean validDetails = true;
	   			        RSAPIEdgeRowset innerRowset = innerColumn.getRowset();
	   	    	        RSAPIDataItem[] details = innerRowset.getDataItems(); 
	   	    	        IMetadata metadata = null;
	   	    	        // Every data item must refer to a hierarchy, level, property or measure of
	   	    	        // the ancestor's hierarchy. An empty item array leaves validDetails true.
	   	    	        for (RSAPIDataItem detail : details) {
	   	    	        	IMetadata currMetadata = detail.getModelReference();
	   	    	        	IHierarchy aHierarchy = null;
	   	    	        	if (currMetadata instanceof IHierarchy) {
	   	    	        		aHierarchy = (IHierarchy) currMetadata;
	   	    	        	} else if (currMetadata instanceof ILevel) {
	   	    	        		ILevel aLevel = (ILevel)currMetadata;
	   	    	        		aHierarchy = aLevel.getHierarchy();
	   	    	        	} else if (currMetadata instanceof IProperty) {
	   	    	        		IProperty aProperty = (IProperty)currMetadata;
	   	    	        		aHierarchy = aProperty.getHierarchy();
	   	    	        	} else if (currMetadata instanceof IMeasure) {
	   	    	        		IMeasure aMeasure = (IMeasure)currMetadata;
	   	    	        		aHierarchy = aMeasure.getHierarchy();
	   	    	        	} else {
	   	    	        		validDetails = false;
                                break;
   	    	        	}
	   	    	        if (aHierarchy.equals(ancestorHierarchy) == false) {
	   	    	        		validDetails = false;
                                break;
	   	    	        }
	   	    	        // The first item's metadata is kept. A later item with a different
	   	    	        // reference fails unless the first is a hierarchy, level or property and
	   	    	        // the later one is one of those three, so a measure first fails on any
	   	    	        // differing item.
	   	    	        if (metadata == null) {
	   	    	        	metadata =  currMetadata;
	   	    	        } else if (metadata != detail.getModelReference()) {
	   	    	        	if (metadata instanceof IHierarchy) {
	   	    	        		if ((currMetadata instanceof IProperty) || (currMetadata instanceof ILevel) 
	   	    	        				|| (currMetadata instanceof IHierarchy)) {
	   	    	        			
	   	    	        		} else {
	   	    	        		      validDetails = false;
	                                  break;
	   	    	        		}
	   	    	        	}  else if (metadata instanceof ILevel) {
	   	    	        		if ((currMetadata instanceof IProperty) || (currMetadata instanceof IHierarchy) ||
	   	    	        			(currMetadata instanceof ILevel)) {
	   	    	        			
	   	    	        		} else {
	   	    	        		      validDetails = false;
	                                  break;
	   	    	        		}
	   	    	        	} else if (metadata instanceof IProperty) {
	   	    	        		if ((currMetadata instanceof ILevel) ||
	   	    	        				(currMetadata instanceof IProperty) ||
	   	    	        				(currMetadata instanceof IHierarchy)) {
	   	    	        			
	   	    	        		} else {
	   	    	        		      validDetails = false;
                                  break;
	   	    	        		}
	   	    	        		
	   	    	        	} else {
	   	    	              validDetails = false;
                                break;   	    	        		
	   	    	        	}
	   	    	        }
	   	    	   }
	   			 if (validDetails && 
	   				   ancestorMinMax[0] == ancestorMinMax[1]  &&
	              ancestoColumn != null && ancestoColumn.getRowset() != null && ancestoColumn.getRowset().getRefDataItem() != null &&
	              ancestoColumn.getDataItemIndex() == -1) {
	   	    		            return true;
	   	    	 }
	     }
	    
	     // Second pattern: the inner rowset has no nested rowset but has a ref data item, its
	     // column has no data item index, and its group projects every level of the column's
	     // hierarchy.
	     if (innerColumn != null && innerColumn.getRowset() != null && 
	    		 innerColumn.getRowset().getNestedRowset() == null &&   
		         innerColumn.getRowset().getRefDataItem() != null && 
		             innerColumn.getDataItemIndex() == -1 && 
		             (innerColumn.getHierarchy().getLevelCount() == 
		   		              innerColumn.getCogMDXGroup().getLevelInfo().getNumProjectedLevels(innerColumn.getHierarchy()))  && 
		   
		   	   ancestorMinMax[0] == ancestorMinMax[1]  &&
		          ancestoColumn != null && ancestoColumn.getRowset() != null && ancestoColumn.getRowset().getRefDataItem() != null &&
		          ancestoColumn.getDataItemIndex() == -1) {
		    		   return true;
		   }
	    return false;   
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
										PlanningEnvironment environment) 
	{
		// Each decision is written to the planning trace with its reason.
		XQETrace trace = environment.getTrace();
		
        if(node.getPropertyValue(TRANSFORMATION_APPLIED) != null)
        {
            traceNodeCondition(false, "The transformation was applied already.", trace);
            return false;
        }

        traceNodeCondition(true, "The transformation was not applied yet.", trace);
        return true;
	}
}
