package com.ibm.norbevia.internal.ombridge;

import java.util.HashMap;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * Resolves and inline multiple-references in an XML message. A
 * multi-reference looks like this:
 * 
 * <pre>
 *      &lt;ret href="#id1"/&gt;
 *      &lt;multiRef id="id1"&gt;
 *          &lt;a&gt;1&lt;/a&gt;
 *          &lt;b&gt;2&lt;/b&gt;
 *      &lt;/multiRef&gt;
 * </pre>
 * 
 * Turns into this:
 * 
 * <pre>
 *      &lt;ret&gt;
 *          &lt;a&gt;1&lt;/a&gt;
 *          &lt;b&gt;2&lt;/b&gt;
 *      &lt;/ret&gt;
 * </pre>
 */
public class MultirefResolver {
	private static final org.dom4j.Namespace SOAPENC_NS = org.dom4j.Namespace.get("SOAP-ENC",
			"http://schemas.xmlsoap.org/soap/encoding/");

	private static final org.dom4j.QName SOAPENC_ROOT = org.dom4j.QName.get("root", SOAPENC_NS);

	private HashMap<String, Element> ids;

	private HashMap<String, Element> idsResolved;

	private java.util.HashSet<String> idsInProgress = new java.util.HashSet<String>();

	/**
	 * Order matters: all IDs must be collected before any href is resolved, and multiRef elements
	 * are detached only after every reference has been copied.
	 */
	private void doResolve(Element elRoot) {

		// Find all the IDs in the document
		findIDs(elRoot.element("Header"));
		findIDs(elRoot.element("Body"));
		if (ids == null) {
			// No IDs found
			return;
		}

		// Resolve HREF's recursively
		resolveHref(elRoot);

		// Clean up
		if (idsResolved.size() > 0) {
			// Only referenced multiRefs are removed; unreferenced ones stay in the document.
			for (org.dom4j.Element elMultiRef : idsResolved.values()) {
				elMultiRef.detach();
			}
		}
	}

	/**
	 * Finds and caches all the ID's in the specified element. No action will be
	 * taken if the element is null. Don't call twice on the same element.
	 * A later child with the same ID replaces an earlier one.
	 */
	private void findIDs(Element el) {
		// Only direct children are scanned, so IDs nested deeper are not found.
		if (el == null || el.elements() == null) {
			return;
		}

		for (Element e : (java.util.List<Element>) el.elements()) {
			String id = e.attributeValue("id");
			if (id != null && id.length() != 0) {
				if (ids == null) {
					// Only allocate when we find the first ID
					ids = new HashMap<String, org.dom4j.Element>();
					idsResolved = new HashMap<String, org.dom4j.Element>();
				}
				ids.put(id, e);
			}
		}
	}

	/**
	 * Resolves multiple-references in a SOAP document. Only the minimum work
	 * will done. If the document doesn't contain any multe-reference, the
	 * document will be left untouched.
	 * 
	 * @param doc
	 *            The DOM document that contains the multi-references
	 */
	public static void resolve(Document doc) {
		Element elRoot = doc.getRootElement();
		if (!elRoot.getName().equals("Envelope")) {
			return;
		}

		MultirefResolver resolver = new MultirefResolver();
		resolver.doResolve(elRoot);
	}

	/**
	 * Children are resolved first, so content copied into this element never gets its own hrefs
	 * walked again here.
	 */
	private void resolveHref(Element el) {
		for (Element child : (java.util.List<Element>) el.elements()) {
			resolveHref(child);
		}

		Attribute attrHref = el.attribute("href");
		if (attrHref == null) {
			return;
		}

		String href = attrHref.getText();
		// Only local references "#x" with a non-empty id count; other hrefs are left as they are.
		if (href == null || href.length() < 2 || !href.startsWith("#")) {
			return;
		}

		String id = href.substring(1);

		Element elId = resolveMultiref(id);
		if (elId == null) {
			return; // id not found, couldn't resolve
		}

		copyContent(elId, el);

		// The href is removed so the element no longer claims to point elsewhere once it holds the
		// content.
		el.remove(attrHref);
	}

	/**
	 * Clears the child content of <i>to</i>, and replaces it with clones of
	 * the content in <i>from</i>, then copies the attributes of <i>from</i>
	 * except the id and SOAP-ENC:root. Don't call with the same element for
	 * <i>from</i> and <i>to</i>.
	 */
	private static void copyContent(Element from, Element to) {
		to.clearContent();
		for (Node node : (java.util.List<Node>) from.content()) {
			to.add((Node) node.clone());
		}

		for (Attribute attr : (java.util.List<Attribute>) from.attributes()) {
			org.dom4j.QName name = attr.getQName();
			// The id is skipped so the copy doesn't duplicate the multiRef's identity.
			if (name.getName().equals("id") || name.equals(SOAPENC_ROOT)) {
				continue;
			}
			to.add((Attribute) attr.clone());
		}
	}

	private Element resolveMultiref(String id) {
		// A multiRef is resolved once; later references reuse its already resolved content.
		Element elId = idsResolved.get(id);
		if (elId != null) {
			return elId;
		}

		elId = ids.get(id);
		if (elId == null) {
			return null; // id not found, couldn't resolve
		}
		if (!idsInProgress.add(id)) {
			return null; // reference back to a multiRef still being resolved
		}

		// Nested hrefs inside the multiRef are resolved before it is first copied, so every copy
		// gets full content. A reference back to a multiRef still being resolved is left as is.
		for (org.dom4j.Element el : (java.util.List<org.dom4j.Element>) elId.elements()) {
			resolveHref(el);
		}

		idsResolved.put(id, elId);

		return elId;
	}
}
