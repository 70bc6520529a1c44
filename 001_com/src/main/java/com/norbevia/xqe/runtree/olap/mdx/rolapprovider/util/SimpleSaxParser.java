package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util;

import com.norbevia.xqe.exception.XQERuntimeException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * Provides XPath querying-like abilites for retrieving data from given
 * XML docs (strings, files or input streams.
 *
 */
public class SimpleSaxParser {

    /**
     * Every lookup path is prefixed with "//", so the tag matches at any depth in the document.
     */
    private static final String PATH_PREFIX = "//";
    private Document document = null;
    /**
     * Replaces any previously parsed document. On a parse failure the earlier document is kept.
     */
    public void parseStream(InputStream parseMe) {
        saxParse(parseMe);
    }

    /**
     * Parses a file contained within parseMe.
     *
     * @param   parseMe             the file name to parse.
     * @throws  FileNotFoundException when saxParse can't access the file.
     */
    public void parseFile(String parseMe) throws FileNotFoundException {

        // create a file stream;
        FileInputStream istream = new FileInputStream(parseMe);
        try {
            saxParse(istream);
        } finally {
            try {
                istream.close();
            } catch (IOException e) {
                // nothing more can be done with a stream that fails to close
            }
        }
    }

    /**
     *  Parses a XML doc contained in a string.
     *
     * @param   parseMe             the string containg XML to parse.
     */
    public void parseString(String parseMe)  {

        try {
            // The string is encoded as UTF-8 bytes, so an encoding declared inside the XML should
            // agree with UTF-8.
            ByteArrayInputStream bais = new ByteArrayInputStream(parseMe.getBytes("UTF-8"));
            saxParse(bais);
        }
        catch (java.io.UnsupportedEncodingException uee) {
            throw new XQERuntimeException(uee);
        }
    }



    /**
     *  This is where all the parsing is done... the rest just set up
     *  a stream.
     *
     * @param   parseMe             the stream containg XML to parse.
     */
    private void saxParse(InputStream parseMe) {

        SAXReader xmlReader = new SAXReader();
        // never resolve external entities or DTDs
        xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

        try {
            document = xmlReader.read(parseMe);
        }
        catch (DocumentException de) {
            // Parse errors are rethrown as an unchecked XQERuntimeException, which wraps the
            // DocumentException.
            throw new XQERuntimeException(de);
        }
    }


    /**
     * Retrieves the value of an attribute in the given node.
     *
     * @param   node                the node whose attributes to check.
     * @param   name                the name of the attribute to retrieve.
     *
     * @return  String              the value of the given attribute. Null if
     *                                 the attribute doesn't exist.
     */
    public String getAttributeValue(Node node, String name) {

        String result = null;

        // Any node that is not an Element yields null, as does a missing attribute.
        if (node instanceof Element) {
            Element elt = (Element)node;
            result = elt.attributeValue(name);
        }

        return result;
    }

    /**
     * Retrieves the first child node of the given node, with the given name.
     *
     * @param   node                the parent node.
     * @param   name                the name of the child node to find.
     *
     * @return  Node                the first child node found.
     */
    public Node getFirstChildByName(Node node, String name) {
        Node result = null;

        if (node instanceof Element) {
            Element elt = (Element)node;
            result = elt.element(name);
        }

        return result;
    }

    /**
     * Retrieves the next node of the given node with the given name.
     *
     * @param    node                the node to use as a starting reference.
     * @param    name                the name of the next sibling node to find.
     *
     * @return   Node                the next sibling node.
     */
    public Node getNextSiblingByName(Node node, String name) {

        Node result = null;

        if (node instanceof Element) {

            Element after = (Element)node;

            Element parent = after.getParent();

            if (parent != null) {
                List  children = parent.elements();

                // The search starts after this element's own position among its siblings and
                // returns the first later sibling with the given name. Only element siblings are
                // scanned.
                int index = children.indexOf(after);
                int size = children.size();

                if (index >= 0) {
                    for (int i=index+1; i<size && result == null; i++) {
                        Element elt = (Element)children.get(i);
                        if (elt.getName().equals(name)) {
                            result = elt;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Retrieves the text of the element child of the given node.
     *
     * @param    item                the node to use as a starting reference.
     * @param    name                the name of the child element node to find.
     *
     * @return   String             the text (value) of the matching child.
     */
    public String getChildValueByName(Node item, String name) {

        String value = null;

        if (item instanceof Element) {
            value = ((Element)item).elementText(name);
        }

        return value;
    }


    /**
     * Retrieves the text of the child of the first node that matches
     * the parentTag xpath, with a name that matches childTag.
     *
     * @param    parentTag       the parent tag to use.
     * @param    childTag        the child tag to find underneath parentTag.
     *
     * @return   String          the value (text) of the child node.
     */
    public String getChildData(String parentTag, String childTag) {

        String result = null;

        // Requires an earlier successful parse. If no document has been parsed, document is null
        // and this call throws.
        List nodes = document.selectNodes(PATH_PREFIX + parentTag);

        if ((nodes != null) && (nodes.size() > 0)) {
            int len = nodes.size();
            if (len > 0) {
                // Only the first match in document order is used. Any later matches are ignored.
                Node item = (Node)nodes.get(0);
                result = getChildValueByName(item, childTag);
            }
        }

        return result;
    }

    /**
     * Retrieves the first node that matches the parentTag xpath.
     *
     * @param    parentTag       the parent tag to use.
     * @param    childTag        not used.
     *
     * @return   Node            the matching node.
     */
    public Node getFirstNode(String parentTag, String childTag) {
        // childTag is never read. Only parentTag selects the node.
        Node result = null;

        List nodes = document.selectNodes(PATH_PREFIX + parentTag);

        if ((nodes != null) && (nodes.size() > 0)) {
            int len = nodes.size();
            if (len > 0) {
                Node item = (Node)nodes.get(0);
                result = item;
            }
        }

        return result;
    }

    /**
     * Retrieves the underlying document object.
     * Convenience method for direct access to the DOM4J document,
     * in case it's needed somewhere else.
     *
     * @return Document          the document parsed by this object.
     */
    public Document getDocument() {
        return document;
    }
}
