/*
 * Moves each detail filter that can go to relational planning out of a DMR MDX query and onto the
 * cube wrapper named in the query's FROM clause. passesQueryCondition requires the filter to sit
 * inside a DMR MDX query, and passesNodeCondition requires the filter to report that it can be
 * pushed. apply first copies into the wrapper's own query set every sub-query that the filter's
 * data items reference, plus the sub-queries those reference in turn. It then registers the filter
 * on the wrapper and detaches it from the MDX tree. The wrapper's query set is created on first
 * need and reused by later filters on the same wrapper.
 */
package com.norbevia.xqe.transformation.dmr;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.v5.tabstream.MixedDMRRelUtil;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;
import com.norbevia.xqe.util.UniqueNameParser;

import java.util.HashSet;
import java.util.TreeSet;

/*
   AddDetailFilterToCube transformation is used to extract a single 
   CogMDXDetailFilter object from MDXQuery and add it to the cube wrapper.
   
   Pseudo code:
   
     For each CogMDXDetailFilter object
       - Find the associated CubeWrapper object.
       - Find and copy all V5Query for detail filter to the cubeWrapper.
       - Add the CogMDXDetailFilter object to the CubeWrapper object.
       - Detach the CogMDXDetailFilter object.
*/                

public final class AddDetailFilterToCube extends Transformation  {
    
    public AddDetailFilterToCube() {
        super();
        mName = "Add detail filter to the cube.";
        // Runs only in pass 4, and only on detail filter nodes.
        mPassNumbers = new int [] {4};
        mTypes = new int [] {OLAPNodeTypeEnum.COGMDX_DETAILFILTER};
    }
    
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        CogMDXDetailFilter detailFilter = (CogMDXDetailFilter) node;
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		CubeWrapper cubeWrapper = (CubeWrapper) mdxQuery.getMDXFrom().getCube();
		addSubQueriesToCubewrapper(environment, cubeWrapper, detailFilter, mdxQuery);

		cubeWrapper.addDetailFilter(detailFilter);
	    // After detaching, the filter lives only on the wrapper and is no longer part of the MDX
	    // query tree.
	    node.getParent().detachChild(node);
    }
    
    
    private void addSubQueriesToCubewrapper(
			PlanningEnvironment environment, CubeWrapper cubeWrapper,
			CogMDXDetailFilter detailFilter, MDXQuery mdxQuery) {
		V5QuerySet thisV5QuerySet = (V5QuerySet) detailFilter.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
		// A filter outside any query set has no sub-queries to resolve, so nothing is copied.
		if (thisV5QuerySet == null)
    		return;

        // The TreeSet keeps the names unique and sorted, so each sub-query is copied once, in name
        // order.
        TreeSet<String> subQueryNames = new TreeSet<String>();
        IXQEQueryNode[] dataItems = detailFilter.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);
        for (IXQEQueryNode dataItem : dataItems) {
			Boolean subQueryRef = (Boolean) dataItem.getPropertyValue("subQueryDataItemRef");
			String orgDef = (String) dataItem.getPropertyValue("orgDefined");
			// Only data items flagged as sub-query references that also carry an original
			// definition are considered.
			if (subQueryRef == Boolean.TRUE && orgDef != null) {
				String[] nameParts = UniqueNameParser.parseNoThrow(orgDef);
				// The definition must parse into exactly two parts; any other shape, or a parse
				// failure, is ignored.
				if (nameParts != null && nameParts.length == 2) {
					// first element is the sub-query name.
					V5Query v5Query = thisV5QuerySet.getV5Query(nameParts[0]);
					if (v5Query != null) {
						// A DMR sub-query cannot be used here, so planning stops with an
						// unsupported-query exception naming that sub-query.
						if (v5Query.isDMR()) {
                        	throw new XQEOlapUnsupportedQueryException(
											XQEMessageKeys.PLN_InvalidDMRQueryAsSubquery,
											nameParts[0], mdxQuery.getRefQueryProperty());
						}
						subQueryNames.add(nameParts[0]);
					}
            	}
			}
        }
        // With no referenced sub-queries, the wrapper's query set is neither created nor changed.
        if (subQueryNames.isEmpty()) {
        	return;
        }
        
        V5QuerySet subV5QuerySet = cubeWrapper.getV5QuerySetForV5DetailFilter();
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        if (subV5QuerySet == null) {
            subV5QuerySet = (V5QuerySet) nodeFactory.createNode(V5NodeTypeEnum.QUERYSET);
            cubeWrapper.setV5QuerySetForV5DetailFilter(subV5QuerySet);
        }
        
        // Nested names go into a separate set because adding to subQueryNames while iterating over
        // it would throw ConcurrentModificationException.
        HashSet<String> subInsubQueryNames = new HashSet<String>();
        for (String subQueryName : subQueryNames) {
        	V5Query v5Query = thisV5QuerySet.getV5Query(subQueryName);
    		MixedDMRRelUtil.getAllSubQueryNamesFromV5Query(v5Query, environment, thisV5QuerySet, subInsubQueryNames);
        }
        subQueryNames.addAll(subInsubQueryNames);
        
        for (String subQueryName : subQueryNames) {
        	// A query that an earlier filter already copied is skipped, so the set holds one copy
        	// per name.
        	if (subV5QuerySet.getV5Query(subQueryName) != null) {
        		continue;
        	}

        	V5Query orgV5Query = thisV5QuerySet.getV5Query(subQueryName);
	        // Nested names may not resolve in this query set; those are skipped.
	        if (orgV5Query == null) {
	        	continue;
	        }
        	// A deep copy is added, so the node in the source query set stays in place.
        	subV5QuerySet.addChild(nodeFactory.deepCopyNode(orgV5Query));
        }
	}


	@Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		CogMDXDetailFilter mdxDetailFilter = (CogMDXDetailFilter) node;        
		if (mdxDetailFilter != null && mdxDetailFilter.pushDetailFilterToRelationalProvider()) {
			traceNodeCondition(true, "Detail filter expression pushed to relational planning.", environment.getTrace());
			return true;
		}
		else {
			traceNodeCondition(false, "Detail filter expression not pushed to relational planning.", environment.getTrace());
			return false;
		}
    }
    
    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment) {        
    	// Filters outside an MDX query are rejected before the DMR check.
    	if (!V5ToCogMDXUtilities.isNodeWithinMDXQuery(this, node, environment)) {
    		traceNodeCondition(false, "Detail filter is not within the MDX Query.", environment.getTrace());
    		return false;
    	}
    	MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		if (mdxQuery != null && mdxQuery.isDMR()) {
			traceQueryCondition(true, "Query is DMR.", environment.getTrace());
			return true;
		}
		traceQueryCondition(false, "Query is not DMR.", environment.getTrace());
		return false;
    }
}
