// Stand-in for IBM XCI's com.ibm.xml.xci.exec.Preparer (not served by Maven Central): prepares
// XQuery, XPath 2 or XSLT 2 text for running; hands on to Saxon-HE (internal.XciEngine).
package com.ibm.xml.xci.exec;

import java.io.File;
import java.io.StringReader;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import com.ibm.xml.xci.RequestInfo;
import com.ibm.xml.xci.internal.XciEngine;

public class Preparer {

    private final int language;
    private final Map<String, Executable> compiled;

    /**
     * @param language RequestInfo.XQuery, XPath2 or XSLT2
     * @param compiled where compile() keeps what load() finds, by key
     */
    public Preparer(int language, Map<String, Executable> compiled) {
        if (language != RequestInfo.XQuery && language != RequestInfo.XPath2 && language != RequestInfo.XSLT2) {
            throw new IllegalArgumentException("Unknown language " + language);
        }
        this.language = language;
        this.compiled = compiled;
    }

    /** Prepares query, path or stylesheet text; the options are not used. */
    public Executable prepare(String text, StaticContext staticContext, int options) {
        switch (language) {
        case RequestInfo.XQuery:
            return new XciEngine.XQuery(text, staticContext);
        case RequestInfo.XPath2:
            return new XciEngine.XPath(text, staticContext);
        default:
            return new XciEngine.Xslt(new StreamSource(new StringReader(text)), staticContext);
        }
    }

    /** Prepares a stylesheet (or query text) read from a Source. */
    public Executable prepare(Source source, StaticContext staticContext, int options) {
        if (language == RequestInfo.XSLT2) {
            return new XciEngine.Xslt(source, staticContext);
        }
        throw new UnsupportedOperationException("Only stylesheets are prepared from a Source");
    }

    /**
     * Prepares the text and keeps it under the key for load(). No class file is written: the
     * directory is not used.
     */
    public boolean compile(String text, File directory, StaticContext staticContext, String key, int options) {
        Executable e = prepare(text, staticContext, options);
        synchronized (compiled) {
            compiled.put(key, e);
        }
        return true;
    }

    public Executable load(String key) throws ClassNotFoundException {
        synchronized (compiled) {
            Executable e = compiled.get(key);
            if (e == null) {
                throw new ClassNotFoundException(key);
            }
            return e;
        }
    }
}
