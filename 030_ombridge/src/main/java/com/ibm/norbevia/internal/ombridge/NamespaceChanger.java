package com.ibm.norbevia.internal.ombridge;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.VisitorSupport;

/**
 * Visitor that updates element and attribute namespaces.
 */
public class NamespaceChanger extends VisitorSupport {

	private String oldNs;
	private String newNs;

	/**
	 * Creates a namespace changer for the two namespace URIs
	 *
	 * @param oldNs The old namespace
	 * @param newNs The new namespace
	 */
	public NamespaceChanger(String oldNs, String newNs) {
		this.newNs = newNs;
		this.oldNs = oldNs;
	}

    public static void change(Node node, String oldURI, String newURI) {
        node.accept(new NamespaceChanger(oldURI, newURI));
    }

	/**
	 * Moves the element and its additional namespace declarations from the
	 * old namespace URI to the new one.
	 *
	 * @param el
	 *            The element to visit.
	 */
	@Override
	public void visit(Element el) {
		Namespace ns = el.getNamespace();
		if (ns.getURI().equals(oldNs)) {
			el.setQName(makeName(el, ns));
		}
		// Replacing a declaration while looping over the list assumes additionalNamespaces returns
		// a copy.
		for (Namespace tns : (java.util.List<Namespace>) el.additionalNamespaces()) {
			if(tns.getURI().equals(oldNs)){
				el.add(Namespace.get(tns.getPrefix(), newNs));
				el.remove(tns);
			}
		}
	}

	@Override
	public void visit(Attribute attr) {
		Namespace ns = attr.getNamespace();
		if(ns.getURI().equals(oldNs)){
			// A QName can't be changed in place on an attribute, so a new one takes its place in the
			// attribute list and the old one is detached.
			Element parent = attr.getParent();
			java.util.List<Attribute> attrs = (java.util.List<Attribute>) parent.attributes();
			attrs.set(attrs.indexOf(attr), DocumentHelper.createAttribute(parent, makeName(attr, ns), attr.getStringValue()));
			attr.detach();
		}
	}

	/**
	 * Keeps the old prefix and swaps only the URI, e.g. "a:x" in old URI becomes "a:x" in newNs.
	 */
	private QName makeName(Node node, Namespace old){
		return QName.get(node.getName(), Namespace.get(old.getPrefix(), newNs)); 
	}

}
