/*
 * Holds the master-detail links added for one QRD, keyed by link name in a TreeMap. Scans
 * therefore run in name order, and a "first match" is the matching link with the lowest name. Each
 * query walks the links, comparing detail or master QRD names, query names, referenced data items
 * or parameters, and returns the first hit or a list of hits. The group name and the link map are
 * persisted and restored through the XQE contexts, in the same layout the provider uses.
 */
package com.norbevia.xqe.query.masterdetail;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.result.V5MasterDetailLink;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class MasterDetailQuery implements IXQEPersist {
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ELEMENT_MD_LINKS = "mdLinks";
	private String name; 
	/**
	 * Sorted by link name; addLink never replaces an entry already stored under a name.
	 */
	private final Map<String,MasterDetailLink> mdLinks;
	
	public MasterDetailQuery(final String aname) {
		super();
		this.name = new String();
		this.mdLinks = new TreeMap<String,MasterDetailLink>();			
		this.name = aname;
	}
	
	/**
	 * Leaves the name empty until restore reads the name attribute.
	 */
	public MasterDetailQuery() {
		super();
		this.name = new String();
		this.mdLinks = new TreeMap<String,MasterDetailLink>();
	}

	/**
	 * Builds the link before checking for duplicates. The returned name is therefore the new
	 * link's name even when an existing link with that name is kept instead.
	 */
	public String addLink(final V5MasterDetailLink linkNode, final V5QuerySet querySet) {
		final MasterDetailLink mdLink = new MasterDetailLink(linkNode, querySet);
		final String linkName = mdLink.getName();
		if (this.mdLinks.get(linkName) == null) {
			this.mdLinks.put(linkName, mdLink);
		}
		return linkName;
	}
	
	public String getName() {
		return this.name;
	}
	
	public MasterDetailLink getLink(final String linkName) {      
        return this.mdLinks.get(linkName);
	}
	
	public boolean isDetailQrd(final String qrdName) {
		for (final MasterDetailLink mdLink : this.mdLinks.values()) {
			if (mdLink.getDetailQrdName().equals(qrdName)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isDetailQuery(final String queryName) {
		for (final MasterDetailLink mdLink : this.mdLinks.values()) {
			if (mdLink.getDetailQueryName().equals(queryName)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isMasterQuery(final String queryName) {
		for (final MasterDetailLink mdLink : this.mdLinks.values()) {
			if (mdLink.getMasterQueryName().equals(queryName)) {
				return true;
			}
		}
		return false;
	}	
	
	/**
	 * Returns the detail query of the first link, in name order, whose detail QRD matches, or null
	 * if none does.
	 */
	public String getDetailQueryName(final String qrdName) {
		for (final MasterDetailLink mdLink : this.mdLinks.values()) {
			if (mdLink.getDetailQrdName().equals(qrdName)) return mdLink.getDetailQueryName();
		}
		return null;
	}
	
	public boolean isMasterDetailLinkParameter(final String paramName, final String queryName) {
		for (final MasterDetailLink mdLink : this.mdLinks.values()) {
			if (mdLink.isMasterDetailLinkParameter(paramName, queryName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns null, not an empty list, when no link matches. The provider checks for both null and
	 * empty.
	 */
	public List<String> getMasterDetailLinkNamesForParameter(final String paramName, final String queryName) {
		List<String> mdLinkNames = null;
		for (final MasterDetailLink mdLink : this.mdLinks.values()) {
			if (mdLink.isMasterDetailLinkParameter(paramName,queryName)) {
				if (null == mdLinkNames) {
					mdLinkNames = new ArrayList<String>();
				}
				mdLinkNames.add(mdLink.getName());
			}
		}				
		return mdLinkNames;
	}
	
	/**
	 * Returns a new list in link-name order, so changing it does not change this group.
	 */
	public List<MasterDetailLink> getMasterDetailLinks() {
		final ArrayList<MasterDetailLink> masterDetailLinks = new ArrayList<MasterDetailLink>();
		for (final MasterDetailLink mdLink : this.mdLinks.values()) {
			masterDetailLinks.add(mdLink);
		}
		return masterDetailLinks;
	}
	
	public List<MasterDetailLink> getMasterDetailLinksForDetailQrd(final String detailQueryQRD) {
		final ArrayList<MasterDetailLink> masterDetailLinks = new ArrayList<MasterDetailLink>();
		for (final MasterDetailLink mdLink : this.mdLinks.values()) {
			if (mdLink.getDetailQrdName().equals(detailQueryQRD)) {			
				masterDetailLinks.add(mdLink);
		    }
		}
		return masterDetailLinks; 			
	}		
	
	/**
	 * The parent is a different link whose detail side equals this link's master side, with the
	 * same QRD name and the same referenced data item. For example, a link with master QRD
	 * "orders" and item "id" gets as parent a link whose detail QRD is "orders" and whose detail
	 * item is "id".
	 */
	public MasterDetailLink getParentOf(final MasterDetailLink link) {
	    MasterDetailLink parent = null;
		final String linkMasterQrdName = link.getMasterQrdName();
		final String linkMasterDataItemName = link.getMasterRefDataItem();
		for (final MasterDetailLink mdLink : this.mdLinks.values()) {
			if (mdLink != link) {
				if (mdLink.getDetailQrdName().equals(linkMasterQrdName)) {			
					if (mdLink.getDetailRefDataItem().equals(linkMasterDataItemName)) {
					    parent = mdLink;
						break;
					}
				}
			}
		}
		return parent;
	}
	
	public MasterDetailLink getParentOf(final MasterDetailLink link, final String dataItemName) {
		MasterDetailLink parent = null;
		final String linkMasterQrdName = link.getMasterQrdName();
		final String linkMasterDataItemName = link.getMasterRefDataItem();
		for (final MasterDetailLink mdLink : this.mdLinks.values()) {
			if (mdLink != link) {
				// Matches as in the one-argument version. In addition, when this link's master
				// data item equals dataItemName, the first other link in name order matches
				// regardless of its QRD.
				if ((mdLink.getDetailQrdName().equals(linkMasterQrdName) && 
					linkMasterDataItemName.equals(mdLink.getDetailRefDataItem())) ||
					linkMasterDataItemName.equals(dataItemName)) {
					parent = mdLink;
					break;
				}
			}
		}
		return parent;
	}
	
	/**
	 * Returns null when no link in this group has the given detail query.
	 */
	public String getMasterQueryName(final String detailQueryName) {
		for (final MasterDetailLink mdLink : this.mdLinks.values()) {
			if (mdLink.getDetailQueryName().equals(detailQueryName)) return mdLink.getMasterQueryName();
		}
		return null;
	}
	
	@Override
	public void persist(final XQEPersistContext ctx, String optionalName) {
		if (ctx.beginElement(this, optionalName, -1)) {
			this.persistAttributeProperties(ctx);
			this.persistElementProperties(ctx);
			ctx.endElement();
		}
	}
	
	public void persistAttributeProperties(final XQEPersistContext ctx) {
		// The group name is the only attribute; the link map follows as an element property.
		ctx.property(ATTRIBUTE_NAME, this.name);
	}
	
	public void persistElementProperties(final XQEPersistContext ctx) {
		if (this.mdLinks != null) {
			ctx.elementProperty(ELEMENT_MD_LINKS, this.mdLinks);
		}
	}
	
	@Override
	public void restore(final XQERestoreContext ctx, final Element node) {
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
		if (attName.equals(ATTRIBUTE_NAME)) {
			final Object val = ctx.attributeValue(att);
			this.name = (String)val;
		}
	}
	
	protected void restoreChildren(final XQERestoreContext ctx, final Element node) {
		final List<Element> childList = node.elements();
		final int nChildren = childList.size();
		for (int i = 0; i < nChildren; i++) {
			final Element child = childList.get(i);				
			// As in the provider, children with an empty namespace URI are ignored.
			if (!child.getNamespace().getURI().isEmpty()) {
				this.restoreElementProperty(ctx, child, node);
			}
		}
	}
	
	protected void restoreElementProperty(final XQERestoreContext ctx, final Element node, final Element inputNode) {
		final String pname = node.attributeValue("pname");
		if (pname.equals(ELEMENT_MD_LINKS)) {
			final Object val = ctx.elementValue(node);
			// Clear followed by putAll re-sorts the restored entries by link name, because mdLinks
			// is a TreeMap.
			this.mdLinks.clear();
			this.mdLinks.putAll((Map)val);
		}
	}	
	
}
