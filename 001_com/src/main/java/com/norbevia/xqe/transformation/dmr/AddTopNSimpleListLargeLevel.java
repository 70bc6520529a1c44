/*
 * Adds a TopN limit to a DMR list report whose single value set lists the members of a large
 * level, and can turn an EXCEPT on that level into a relational NOT IN detail filter.
 * passesNodeCondition accepts an MDX query only if it is DMR and a list report, its cube has no
 * TopN yet, and both provider limits are positive. The query must have exactly one value set with
 * one group-body data item ref, at most one sort and at most one pre-aggregation filter on that
 * same item, and a level whose order of magnitude reaches the limit. apply repeats the level
 * lookup. getLevelFromRxpression reports through a one-element boolean array whether it found a
 * direct level or an EXCEPT form. An EXCEPT form is converted into a new filter. The fallback form
 * only rewrites the existing filter. A bare level gets just the TopN.
 */
package com.norbevia.xqe.transformation.dmr;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5InExpression;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.ast.v5Exp.V5RoleValueFunction;
import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;

import java.util.Map;
import java.util.Set;

public final class AddTopNSimpleListLargeLevel extends Transformation {
	/**
	 * Key for the DMR provider capabilities, read by both passesNodeCondition and apply.
	 */
	private static final String PROVIDER_KEY = "DMR";
	
    public AddTopNSimpleListLargeLevel() {
        super();
        mName = "Add TopN to DMR simple List.";
        mPassNumbers = new int [] {2};
        mTypes = new int [] {OLAPNodeTypeEnum.MDX_QUERY};
    }
    
    @Override
    public void apply (IXQEQueryNode node, PlanningEnvironment environment) {
    	
    	MDXQuery mdxQuery = (MDXQuery) node;
        mdxQuery.setDMRCubeReuseEnabled(false);
        CubeWrapper cubeWrapper = (CubeWrapper) mdxQuery.getMDXFrom().getCube();
        
		IDataSourceCapabilities providerCapabilities = ProviderCapabilites.
			getInstance().getOrAddProviderCapabilities( PROVIDER_KEY );
        // passesNodeCondition already required this to be positive, so for example a capability of
        // 500 gives the wrapper a TopN of "500".
        int cwaTopN = providerCapabilities.getIntegerValue("CWADialogBoxTopN", 0);
        
        // Once TopN is set, passesNodeCondition rejects this query on any later visit because it
        // requires getTopN() to be null.
        cubeWrapper.setTopN(Integer.toString(cwaTopN));

        IXQEQueryNode[] valueSets = mdxQuery.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);
		// Indexing [0] here and below relies on passesNodeCondition having found exactly one value
		// set, one group body and one data item ref.
		V5ValueSet v5VS = (V5ValueSet)valueSets[0];
		
        IXQEQueryNode[] groupBody = v5VS.getChildrenOfType(V5NodeTypeEnum.GROUPBODY);
        IXQEQueryNode[] diRef = groupBody[0].getChildrenOfType(V5NodeTypeEnum.DATAITEMREF);
        
        // The one-element array works as an out parameter, and getLevelFromRxpression clears it
        // when the level came only from the fallback search.
        boolean[] bIsSimpleExpression = new boolean[1];
        bIsSimpleExpression[0] = true;
        ILevel level = getLevelFromRxpression(diRef[0], bIsSimpleExpression);
        
        IXQEQueryNode[] filter = mdxQuery.getChildrenOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);
        
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        if (bIsSimpleExpression[0]) {
        	IXQEQueryNode expr = skipSetFunction(skipDataItem(diRef[0].getChild(0)));
        	// A simple expression that is not an EXCEPT is a bare level, which needs no filter, so
        	// only the TopN and the disabled cube reuse remain.
        	if (expr.getType() != V5ExpNodeTypeEnum.V5_EXP_EXCEPT_FCN) {
        		return;
        	}
        	
        	// The first EXCEPT operand is the level expression, found by stepping through data
        	// items and ORDER/MEMBERS wrappers.
        	IXQEQueryNode levelExpr = skipSetFunction(skipDataItem(expr.getChild(0)));
        	convertExceptToDetailFilter(levelExpr, level, mdxQuery, nodeFactory, filter, expr);
        }
        else {
        	
        	// In the fallback case, passesNodeCondition ensured there is exactly one bound model
        	// identifier, and it replaces the old filter's expression.
        	IXQEQueryNode[] levels = diRef[0].getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
        	cleanDetailFilter(levels[0], filter, nodeFactory);
        }
    }
    
    /**
     * Detaches the excluded set, extracts the EXCEPT node, and keeps only the members of the given
     * level. If any remain, it adds a new filter NOT (level IN (members)). For example, members m1
     * of the level and m2 of another level give NOT (level IN (m1)).
     */
    private void convertExceptToDetailFilter(IXQEQueryNode levelExpr, ILevel level, MDXQuery mdxQuery, IXQENodeFactory nodeFactory, IXQEQueryNode[] filter, IXQEQueryNode expr) {

		IXQEQueryNode setExpr = expr.getChild(1);

		setExpr.detach();
		expr.extract();
		setExpr = skipDataItem(setExpr);
		for (IXQEQueryNode c : setExpr.getChildren()) {

			V5BoundMemberUniqueName mun = (V5BoundMemberUniqueName) skipDataItem(c);
			// A member of another level is detached from the set and does not go into the IN list.
			if (!level.equals(mun.getLevel())) {
				setExpr.detachChild(c);
			}
		}

		// build a detail filter only if any member of the level remains
		if (setExpr.getChildren().length > 0) {

			// generate detail filter
			V5LogicalExpression notExpr = (V5LogicalExpression) nodeFactory
					.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
			notExpr.setSubType(V5LogicalExpression.SUBTYPE_NOT);

			V5InExpression inExpr = (V5InExpression) nodeFactory
					.createNode(V5ExpNodeTypeEnum.V5_EXP_IN_EXP);
			notExpr.addChild(inExpr);

			// The first IN operand is a copy of the level expression, and the remaining operands
			// are the members moved out of the set.
			inExpr.addChild(nodeFactory.deepCopyNode(levelExpr));
			for (IXQEQueryNode m : setExpr.getChildren()) {
				inExpr.addChild(m.detach());
			}

			CogMDXDetailFilter detailFilter = (CogMDXDetailFilter) nodeFactory.createNode(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);
			// The new filter applies before auto-aggregation and is marked for the relational
			// query.
			detailFilter.setPostAutoAggregation(false);
			detailFilter.addChild(notExpr);
			detailFilter.setSupportedBy(CogMDXDetailFilter.TypeOfQuery.RELATIONALQUERY);
			
			Set<IHierarchy> hierarchies = detailFilter.getReferencedDMRHierarchies();
			hierarchies.add(level.getHierarchy());
			detailFilter.setReferencedDMRHierarchies(hierarchies);
			
			// The array filter was collected before this point, so cleanDetailFilter touches only
			// the filter that already existed, not this new one.
			mdxQuery.addChild(detailFilter);
		}
		
		// clean possible old detail filter
		cleanDetailFilter(levelExpr, filter, nodeFactory);
    }
    
    private void cleanDetailFilter(IXQEQueryNode levelExpr, IXQEQueryNode[] filter, IXQENodeFactory nodeFactory) {

    	// Does nothing unless exactly one filter existed beforehand.
    	if (filter.length != 1) {
    		return;
    	}
    	
		// The first data item's original expression, its first child, is replaced by a copy of the
		// level expression.
		IXQEQueryNode diNode = filter[0].getFirstDescendantOfTypeOrdered(V5NodeTypeEnum.DATAITEM, false);
		if (diNode != null) {
			IXQEQueryNode except = diNode.getChild(0); 
			IXQEQueryNode newNode =  nodeFactory.deepCopyNode(levelExpr); 
			diNode.exchangeChildNode(except, newNode);
		}

		// mark the detail filter as supported by the relational query
		CogMDXDetailFilter cogFilter = (CogMDXDetailFilter)filter[0];
		// The filter is marked relational even when it has no data item to rewrite.
		cogFilter.setSupportedBy(CogMDXDetailFilter.TypeOfQuery.RELATIONALQUERY);
    }

    
    @Override
    public boolean passesNodeCondition (IXQEQueryNode node, PlanningEnvironment environment) {

    	MDXQuery mdxQuery = (MDXQuery) node;
    	
		if (!mdxQuery.isDMR()) {
			return false;
		}
    	
		if (!mdxQuery.isListReport()) {
			return false;
		}
		
        CubeWrapper cubeWrapper = (CubeWrapper) mdxQuery.getMDXFrom().getCube();
        
        // A TopN already set on the wrapper rejects the query, which keeps the rule from applying
        // twice.
        String topN = cubeWrapper.getTopN();
        if (topN != null) {
        	return false;
        }
        
		IDataSourceCapabilities providerCapabilities = ProviderCapabilites
				.getInstance().getOrAddProviderCapabilities(PROVIDER_KEY);
        // Both capabilities default to 0, so a missing setting disables the rule.
        int cwaTopN = providerCapabilities.getIntegerValue("CWADialogBoxTopN", 0);
        if (cwaTopN <= 0) {
        	return false;
        }
        
        double oomLimit = providerCapabilities.getDoubleValue("ThrowNoFactDrivenLoadingForLevelOOMLargerThan", 0.0);
        if (oomLimit <= 0.0d) {
        	return false;
        }

        IXQEQueryNode[] valueSets = mdxQuery.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);
        if (valueSets.length != 1) {
        	return false;
        }

        V5ValueSet v5VS = (V5ValueSet)valueSets[0];
        
        // A value set bound to a referenced data item is not handled.
        String refDI = v5VS.getRefDataItemProperty();
        if (refDI != null) {
        	return false;
        }
        
        IXQEQueryNode[] groupBody = v5VS.getChildrenOfType(V5NodeTypeEnum.GROUPBODY);
        if (groupBody.length != 1) {
        	return false;
        }
        
        IXQEQueryNode[] diRef = groupBody[0].getChildrenOfType(V5NodeTypeEnum.DATAITEMREF);
        if (diRef.length != 1) {
        	return false;
        }
        
        refDI = ((V5DataItemRef)diRef[0]).getDataItemRefProperty();
        
        IXQEQueryNode[] sort = v5VS.getChildrenOfType(V5NodeTypeEnum.SORTITEM);
        // Only an unsorted list, or a list sorted by the listed data item itself, is accepted.
        if (sort.length > 1) {
        	return false;
        }
        if (sort.length == 1) {
        	V5SortItem sortItem = (V5SortItem)sort[0];
        	String sortRefDI = sortItem.getRefDataItem();
        	if (!refDI.equals(sortRefDI)) {
        		return false;
        	}
        }
        
        IXQEQueryNode[] filter = mdxQuery.getChildrenOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);
        if (filter.length > 1) {
        	return false;
        }
        if (filter.length == 1) {
        	// An existing filter must be pre-aggregation and must test the same data item.
        	if (!checkFilter(filter[0], ((V5DataItemRef)diRef[0]).getDataItemRefProperty())) {
        		return false;
        	}
        }
        
        boolean[] bIsSimpleExpression = new boolean[1];
        bIsSimpleExpression[0] = true;
        ILevel level = getLevelFromRxpression(diRef[0], bIsSimpleExpression);
        
        if (level == null) {
        	return false;
        }
        
        // For example, with a limit of 5.0, a level of order of magnitude 6 is accepted and one of
        // 4 is rejected.
        return level.getOrderOfMagnitude() >= oomLimit ? true : false;
    }
    
    /**
     * Works only on data items whose xmlAttributes set RS_selectValuesDataItem to "true" in any
     * case. It tries a direct level first, then EXCEPT(level, set of member unique names), and
     * finally the single bound model identifier anywhere under the ref.
     */
    private ILevel getLevelFromRxpression(IXQEQueryNode diRef, boolean[] bIsSimpleExpression) {

        IXQEQueryNode theDI = diRef.getChild(0);
        if (theDI.getType() != V5NodeTypeEnum.DATAITEM) {
        	return null;
        }
        
		Map<String, String> attributes = (Map<String, String>) theDI.getPropertyValue("xmlAttributes");
		if (attributes == null) {
			return null;
		}

		String rsSelectValues = attributes.get("RS_selectValuesDataItem");
		if (rsSelectValues != null && rsSelectValues.equalsIgnoreCase("true")) {
		
	    	IXQEQueryNode node = skipSetFunction(skipDataItem(theDI));
	    	if (node == null) {
	    		return null;
	    	}
			ILevel level = getLevel(node);
			if (level != null) {
				return level;
			}
			if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_EXCEPT_FCN) {
				level = getLevel(skipSetFunction(skipDataItem(node.getChild(0))));
				if (level != null) {
					IXQEQueryNode setNode = skipDataItem(node.getChild(1));
					// The second EXCEPT operand must be an explicit set whose every element is a
					// member unique name. Anything else falls through to the fallback.
					if (setNode.getType() != V5ExpNodeTypeEnum.V5_EXP_SET_FCN) {
						level = null;
					}
					if (level != null) {
						for (IXQEQueryNode c : setNode.getChildren()) {
							IXQEQueryNode n = skipDataItem(c);
							if (n.getType() != V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME) {
								level = null;
								break;
							}
						}
					}
				}
				if (level != null) {
					return level;
				}
			}
				
			// The flag is cleared whenever both simple forms fail, even if the fallback then finds
			// no level, in which case null is returned.
			bIsSimpleExpression[0] = false;

			IXQEQueryNode[] levels = diRef.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
			if (levels.length != 1) {
				return null;
			}
			// getLevel returns null if the identifier is not bound to a level.
			return getLevel(levels[0]);
		}
		
		return null;
    }
    
    /**
     * Follows first children down through nested data items to the first node that is not a data
     * item.
     */
    private IXQEQueryNode skipDataItem(IXQEQueryNode node) {

    	IXQEQueryNode n = node;
        while (n != null && n.getType() == V5NodeTypeEnum.DATAITEM) {
        	n = n.getChild(0);
        }
        return n;
    }

    /**
     * Strips ORDER and MEMBERS wrappers, so ORDER(MEMBERS(level)) resolves to the level
     * identifier.
     */
    private IXQEQueryNode skipSetFunction(IXQEQueryNode node) {

	    IXQEQueryNode n = node;
	    while (n != null && (n.getType() == V5ExpNodeTypeEnum.V5_EXP_ORDER_FCN || n.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN)) {
	    	n = n.getChild(0);
	    }
		return n;
    }
    
    private ILevel getLevel(IXQEQueryNode node) {

        // Only a bound model identifier whose metadata is a LEVEL yields a level.
        if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) {
            IMetadata metadataObj = ((V5BoundModelIdentifier) node).getMetadata();
            if (metadataObj != null && metadataObj.getObjectType() == MetadataType.LEVEL) {
                return (ILevel) metadataObj;
            }
        }
        
        return null;
    }
    
	/**
	 * Accepts only a pre-aggregation filter whose top expression is a binary operator with a left
	 * operand that names the given data item. That operand can be the data item itself, a caption
	 * function of it, or a member-caption role value of it (its second child).
	 */
	private boolean checkFilter(IXQEQueryNode filter, String dataItem) {
		
		CogMDXDetailFilter cogFilter = (CogMDXDetailFilter)filter;
		if (cogFilter.getPostAutoAggregation()) {
			return false;
		}
		
		IXQEQueryNode expr = filter.getChild(0);
		if (expr.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_BINARY_OPERATOR)) {
			IXQEQueryNode first = expr.getChild(0);
			if (first.getType() == V5NodeTypeEnum.DATAITEM) {
				return dataItem.equals(((V5DataItem)first).getNameProperty());
			}
			else {
				String diName = null;
				if (first.getType() == V5ExpNodeTypeEnum.V5_EXP_CAPTION_FCN) {
					first = first.getChild(0);
				}
				else if (first.getType() == V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN) {
					V5RoleValueFunction cap = (V5RoleValueFunction)first;
					if (cap.getRoleType() == RoleTypeEnum.MEMBER_CAPTION) {
						first = cap.getChild(1);
					}
				}
				if (first.getType() == V5NodeTypeEnum.DATAITEM) {
					diName = ((V5DataItem)first).getNameProperty();
				}
				// diName stays null when no data item is found, so the comparison is false.
				return dataItem.equals(diName);
			}
		}
		return false;
	}
}
