/*
 * Collects master-detail links into one MasterDetailQuery per QRD name and answers lookups across
 * all of these groups. Links come in through addLink, keyed by the QRD's "name" property. Later
 * callers ask whether a query, QRD or dataset is a detail or a master, resolve parameters to
 * master data items, and chain a link to its parent link. Most lookups scan the groups in HashMap
 * order and return the first hit, so when a name appears in several groups, which group answers is
 * not fixed. A counter used to build detail query names is written and read back with the map
 * through the XQE persist and restore contexts, and reset clears both.
 */
package com.norbevia.xqe.query.masterdetail;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5MasterDetailLink;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5Exp.V5Parameter;
import com.norbevia.xqe.rsapi.RSAPIDataset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Keeps the master-detail links of a report, grouped by the name of the QRD
 * they were added for.
 */
public class MasterDetailProvider implements IXQEPersist {
	private static final String ELEMENT_QRD_TO_QUERIES = "qrd2Queries";
	/**
	 * Maps a QRD name to the group of links added for it. The map object itself is never replaced:
	 * reset and restore only clear and refill it.
	 */
	private final Map<String,MasterDetailQuery> qrd2Queries;
	/**
	 * Suffix for the next generated detail query name. It only grows until reset sets it to zero
	 * or restore overwrites it.
	 */
	private int detailQueryNameSeed;

	private static final String ATTRIBUTE_DETAIL_QUERY_NAME_SEED = "detailQueryNameSeed";

	public MasterDetailProvider() {
		this.qrd2Queries = new HashMap<String,MasterDetailQuery>();
		detailQueryNameSeed = 0;
	}

	/**
	 * Finds or creates the group for the QRD's "name" property, then delegates to it. The group
	 * keeps the first link stored under a name and ignores later links with the same name, but
	 * still returns the name.
	 */
	public String addLink(final V5QueryResultDefinition qrd, final V5MasterDetailLink linkNode, final V5QuerySet querySet) {
		final String qrdName = (String) qrd.getPropertyValue("name");

		MasterDetailQuery mdQuery = this.qrd2Queries.get(qrdName);
		if (null == mdQuery) {
			mdQuery = new MasterDetailQuery(qrdName);
			this.qrd2Queries.put(qrdName, mdQuery);
		}
		return mdQuery.addLink(linkNode, querySet);
	}
	
	/**
	 * Returns the first link with this name found in any group, or null if no group holds it.
	 */
	public MasterDetailLink getLink(final String linkName) {      
      for (final MasterDetailQuery mdQuery : this.qrd2Queries.values()) {
          if (mdQuery.getLink(linkName) != null) {
              return mdQuery.getLink(linkName);
          }
      }
      return null;
	}

	public boolean hasMasterDetailQuery() {
		return !this.qrd2Queries.isEmpty();
	}
	
	public boolean isMasterDetailLinkParameter(final String paramName, final String queryName) {
		for (final MasterDetailQuery mdQuery : this.qrd2Queries.values()) {
			if (mdQuery.isMasterDetailLinkParameter(paramName, queryName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the names from the first group with at least one link using the parameter in the
	 * query. A group with no match yields null and is skipped, and null is returned if no group
	 * matches.
	 */
	public List<String> getMasterDetailLinkNamesForParameter(final String paramName, final String queryName) {
		for (final MasterDetailQuery mdQuery : this.qrd2Queries.values()) {
			final List<String> linkNames = mdQuery.getMasterDetailLinkNamesForParameter(paramName, queryName);
			if (linkNames != null && !linkNames.isEmpty()) return linkNames;
		}
		return null;
	}
	
	/**
	 * Resolves a parameter to the data items its links reference in their master queries. The
	 * parameter name is trimmed, each link name is looked up, and the master query is taken from
	 * the query set that is an ancestor of the parameter. A link whose master query or data item
	 * is absent adds nothing, so the result may be empty but is never null.
	 */
	public List<V5DataItem> getV5DataItemInMasterQuery(final V5Parameter v5Parameter, final String queryName) {
	    final List<V5DataItem> dataItems = new ArrayList<V5DataItem>();
	    
	    final List<String> linkNames = getMasterDetailLinkNamesForParameter(v5Parameter.getParameterName().trim(), queryName);
	    if (linkNames != null) {
	        for (final String name : linkNames) {
	            final MasterDetailLink link = getLink(name);
	            final String mquery = link.getMasterQueryName();
	            final String di = link.getMasterRefDataItem();
	            final V5QuerySet queryset = (V5QuerySet)v5Parameter.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
	            final V5Query query = queryset.getV5Query(mquery);
	            if (query != null) {                  
                    final V5DataItem v5di = query.getDataItemByName(di);
                    if (v5di != null) {
                        dataItems.add(v5di);
                    }
	            }
	        }
	    }
	    return dataItems;
	}
	
	public boolean isDetailQrd(final String qrdName) {
		for (final MasterDetailQuery mdQuery : this.qrd2Queries.values()) {
			if (mdQuery.isDetailQrd(qrdName)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isDetailQuery(final String queryName) {
		for (final MasterDetailQuery mdQuery : this.qrd2Queries.values()) {
			if (mdQuery.isDetailQuery(queryName)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isMasterQuery(final String queryName) {
		for (final MasterDetailQuery mdQuery : this.qrd2Queries.values()) {
			if (mdQuery.isMasterQuery(queryName)) {
				return true;
			}
		}
		return false;
	}	
	
	/**
	 * Only the first group that lists the QRD as a detail is asked for the query name.
	 */
	public String getDetailQueryName(final String qrdName) {
		for (final MasterDetailQuery mdQuery : this.qrd2Queries.values()) {
			if (mdQuery.isDetailQrd(qrdName)) {
				return mdQuery.getDetailQueryName(qrdName);
			}
		}
		return null;
	}
	
	/**
	 * A dataset counts as a detail when its name equals the detail QRD name of some stored link.
	 */
	public boolean isDetailRSAPIDataset(final RSAPIDataset rsapiDataset) {
		return isDetailQrd(rsapiDataset.getName());
	}
	
	/**
	 * Looks up the group by key instead of scanning, so only links added for this exact QRD are
	 * returned. An unknown name gives a new empty list.
	 */
	public List<MasterDetailLink> getMasterDetailLinks(final String masterQueryQRD) {
		final MasterDetailQuery mdQuery = this.qrd2Queries.get(masterQueryQRD);
		if (null == mdQuery) return new ArrayList<MasterDetailLink>();
		return mdQuery.getMasterDetailLinks();
	}
	
	public List<MasterDetailLink> getMasterDetailLinksForDetailQrd(final String detailQueryQRD) {
		for (final MasterDetailQuery mdQuery : this.qrd2Queries.values()) {
			if (mdQuery.isDetailQrd(detailQueryQRD)) {
				return mdQuery.getMasterDetailLinksForDetailQrd(detailQueryQRD);
			}			
		}
		return new ArrayList<MasterDetailLink>();
	}

    /**
     * Collects the other DATASET children of the same parent, compared by identity, in the
     * parent's order.
     */
    public Collection<RSAPIDataset> getRSAPIDatasetSiblings(final RSAPIDataset rsapiDataset) {
        final LinkedList<RSAPIDataset> result = new LinkedList<RSAPIDataset>();
        final IXQEQueryNode[] rsapiDataSets = rsapiDataset.getParent().getChildrenOfType(RSAPINodeTypeEnum.DATASET);
        for (IXQEQueryNode node: rsapiDataSets) {
            final RSAPIDataset dataset = (RSAPIDataset)node;
            if (dataset != rsapiDataset) result.add(dataset);
        }
        return result;
    }
	
	/**
	 * Same sibling scan, keeping only the siblings that some link names as a detail QRD.
	 */
	public Collection<RSAPIDataset> getDetailRSAPIDatasets(final RSAPIDataset rsapiDataset) {
		final LinkedList<RSAPIDataset> result = new LinkedList<RSAPIDataset>();
		final IXQEQueryNode[] rsapiDataSets = rsapiDataset.getParent().getChildrenOfType(RSAPINodeTypeEnum.DATASET);
		for (IXQEQueryNode node: rsapiDataSets) {
			final RSAPIDataset dataset = (RSAPIDataset)node;
			if ((dataset != rsapiDataset) && isDetailRSAPIDataset(dataset)) {
				result.add(dataset);
			}
		}
		return result;
	}
	
	/**
	 * Keeps, in input order, the datasets that no link names as a detail. Each node is cast to
	 * RSAPIDataset.
	 */
	public Collection<RSAPIDataset> getMasterRSAPIDatasets(final IXQEQueryNode[] rsapiDatasets) {
		final LinkedList<RSAPIDataset> result = new LinkedList<RSAPIDataset>();
		for (IXQEQueryNode node: rsapiDatasets) {
			final RSAPIDataset dataset = (RSAPIDataset)node;
			if (!isDetailRSAPIDataset(dataset)) {
				result.add(dataset);
			}
		}
		return result;
	}	

	/**
	 * Takes the parent from the first group that finds one. If no group does, the link is left
	 * unchanged.
	 */
	public void setParentMDLink(final MasterDetailLink link) {
		for (final MasterDetailQuery mdQuery : this.qrd2Queries.values()) {
		    final MasterDetailLink parentLink = mdQuery.getParentOf(link);
			if (parentLink != null) {
				link.setParentMDLink(parentLink);
				break;
			}
		}		
	}
	
	/**
	 * Same search, but the data item name is passed on and lets a group match on it as well.
	 */
	public void setParentMDLink(final MasterDetailLink link, final String dataItemName) {
		for (final MasterDetailQuery mdQuery : this.qrd2Queries.values()) {
		    final MasterDetailLink parentLink = mdQuery.getParentOf(link,dataItemName);
			if (parentLink != null) {
				link.setParentMDLink(parentLink);
				break;
			}
		}		
	}

	/**
	 * Builds oldName + "$" + seed and then increments the seed. For example, with seed 2, "Q1"
	 * gives "Q1$2" and the seed becomes 3, so names differ only as long as the seed is kept across
	 * persist and restore.
	 */
	public String getNewDetailQueryName(final String oldName) {
		final StringBuilder buffer = new StringBuilder();
		buffer.append(oldName);
		buffer.append("$");
		buffer.append(this.detailQueryNameSeed);
		++this.detailQueryNameSeed;
		return buffer.toString();
	}
	
	public void reset() {
		this.qrd2Queries.clear();
		this.detailQueryNameSeed = 0;
	}
	
	/**
	 * Returns the master of the first link whose detail query matches, from the first group that
	 * has one.
	 */
	public String getMasterQueryName(final String detailQueryName) {
		for (final MasterDetailQuery mdQuery : this.qrd2Queries.values()) {
			if (mdQuery.isDetailQuery(detailQueryName)) {
				return mdQuery.getMasterQueryName(detailQueryName);
			}
		}
		return null;
	}	
	
	/**
	 * Starts the walk up the master chain with the given query as both the origin and the current
	 * step.
	 */
	public boolean isSameParameterInMasterQuery(final String promptName, final String queryName) {
		return isSameParameterInMasterQuery(promptName, queryName, queryName);
	}
	
	/**
	 * Moves from queryName to its master, one step per call, and returns true as soon as a master
	 * uses promptName as a link parameter. The walk stops when there is no master, when the master
	 * is the starting query, or when a query is its own master. For example, if C is a detail of B
	 * and B is a detail of A, starting at C checks B, then A, then stops because A has no master.
	 */
	private boolean isSameParameterInMasterQuery(final String promptName, final String initialQuery, final String queryName) {		
		final String masterQuery = getMasterQueryName(queryName);
		if (masterQuery != null && !masterQuery.equals(initialQuery)) {
			if (isMasterDetailLinkParameter(promptName, masterQuery)) return true;
			if (masterQuery.equals(queryName)) return false;	    
	        return isSameParameterInMasterQuery(promptName, initialQuery, masterQuery);
		}
		return false;			
	}
	
	@Override
	public void persist(final XQEPersistContext ctx, String optionalName) {
		// beginElement decides whether anything is written; attributes go before element
		// properties.
		if (ctx.beginElement(this, optionalName, -1)) {
			this.persistAttributeProperties(ctx);
			this.persistElementProperties(ctx);
			ctx.endElement();
		}
	}
	
	public void persistAttributeProperties(final XQEPersistContext ctx) {
		// The seed is boxed here, and restoreAttributeProperty casts it back to Integer.
		ctx.property(ATTRIBUTE_DETAIL_QUERY_NAME_SEED, Integer.valueOf(this.detailQueryNameSeed));
	}
	
	public void persistElementProperties(final XQEPersistContext ctx) {
		if (this.qrd2Queries != null) {
			// Writes the whole map as one element property. restoreElementProperty finds it again
			// by its pname attribute.
			ctx.elementProperty(ELEMENT_QRD_TO_QUERIES, this.qrd2Queries);
		}
	}
	
	@Override
	public void restore(final XQERestoreContext ctx, final Element node) {
		// Attributes are read first so the seed is set, then the child elements refill the map.
		this.restoreAttributes(ctx, node);
		this.restoreChildren(ctx, node);
	}
	
	public void restoreAttributes(final XQERestoreContext ctx, final Element node) {
		final int size = node.attributeCount();
		for (int i = 0; i < size; i++) {
			final Attribute att = node.attribute(i);
			this.restoreAttributeProperty(ctx, att, node);
		}
	}
	
	protected void restoreAttributeProperty(final XQERestoreContext ctx, final Attribute att, final Element node) {
		final String attName = att.getName();
		if (attName.equals(ATTRIBUTE_DETAIL_QUERY_NAME_SEED)) {
			final Object val = ctx.attributeValue(att);
			this.detailQueryNameSeed = ((Integer)val).intValue();
		}
	}
	
	protected void restoreChildren(final XQERestoreContext ctx, final Element node) {
		final List<Element> childList = node.elements();
		final int nChildren = childList.size();
		for (int i = 0; i < nChildren; i++) {
			final Element child = childList.get(i);
			// Only children with a non-empty namespace URI are treated as properties; all others
			// are skipped.
			if (!child.getNamespace().getURI().isEmpty()) {
				this.restoreElementProperty(ctx, child, node);
			}
		}
	}
	
	protected void restoreElementProperty(final XQERestoreContext ctx, final Element node, final Element inputNode) {
		final String pname = node.attributeValue("pname");
		if (pname.equals(ELEMENT_QRD_TO_QUERIES)) {
			final Object val = ctx.elementValue(node);
			// Clearing before putAll drops any links added before restore, so only the stored
			// entries remain.
			this.qrd2Queries.clear();
			this.qrd2Queries.putAll((Map)val);
		}
	}
	
}
