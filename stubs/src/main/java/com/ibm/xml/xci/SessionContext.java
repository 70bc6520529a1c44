// Stand-in for IBM XCI's com.ibm.xml.xci.SessionContext (not served by Maven Central): the entry to
// the XML processor: preparers for XQuery, XPath 2 and XSLT 2, value cursors and parsed documents.
// Hands on to Saxon-HE (one shared Processor, see internal.XciEngine).
package com.ibm.xml.xci;

import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Source;

import com.ibm.xml.xci.exec.Executable;
import com.ibm.xml.xci.exec.Preparer;
import com.ibm.xml.xci.internal.XciEngine;
import com.ibm.xml.xci.internal.XciException;
import com.ibm.xml.xci.internal.XdmCursor;
import com.ibm.xml.xci.type.TypeRegistry;

import net.sf.saxon.s9api.SaxonApiException;

public class SessionContext {

    private static final TypeRegistry TYPE_REGISTRY = new TypeRegistry();

    private final ClassLoader classLoader;
    private final CursorFactory simpleDataFactory = new CursorFactory(this);
    private final Map<String, Executable> compiled = new HashMap<String, Executable>();

    public SessionContext(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public CursorFactory getSimpleDataFactory() {
        return simpleDataFactory;
    }

    public TypeRegistry getTypeRegistry() {
        return TYPE_REGISTRY;
    }

    /** @param language RequestInfo.XQuery, XPath2 or XSLT2 */
    public Preparer getPreparer(int language) {
        return new Preparer(language, compiled);
    }

    /** Parses a document; the cursor is on its document node. */
    public Cursor document(Source source, RequestInfo request) {
        try {
            return new XdmCursor(XciEngine.processor().newDocumentBuilder().build(source));
        } catch (SaxonApiException e) {
            throw new XciException(e);
        }
    }
}
