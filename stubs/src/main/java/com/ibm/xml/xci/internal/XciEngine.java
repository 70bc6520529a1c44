// Part of the stand-in for IBM XCI (not served by Maven Central): prepares and runs XQuery, XPath
// and XSLT through Saxon-HE's s9api, and calls the Java functions bound in a DynamicContext as
// Saxon extension functions.
package com.ibm.xml.xci.internal;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.xml.transform.Source;

import com.ibm.xml.xapi.XMessageHandler;
import com.ibm.xml.xci.Cursor;
import com.ibm.xml.xci.adapters.dom.DOMAdapter;
import com.ibm.xml.xci.exec.DynamicContext;
import com.ibm.xml.xci.exec.ErrorHandler;
import com.ibm.xml.xci.exec.Executable;
import com.ibm.xml.xci.exec.SourceLocation;
import com.ibm.xml.xci.exec.StaticContext;
import com.ibm.xml.xci.internal.values.StringCharsCData;

import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.ExtensionFunction;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SequenceType;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XQueryExecutable;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmDestination;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.s9api.XsltTransformer;

public final class XciEngine {

    private static final Processor PROCESSOR = new Processor(false);

    /** The dynamic context of the execution running on this thread (for bound functions). */
    private static final ThreadLocal<DynamicContext> CURRENT = new ThreadLocal<DynamicContext>();

    private static final Set<String> REGISTERED = new HashSet<String>();

    private XciEngine() {
    }

    public static Processor processor() {
        return PROCESSOR;
    }

    static QName name(javax.xml.namespace.QName q) {
        return new QName(q.getNamespaceURI(), q.getLocalPart());
    }

    static URI baseURI(String s) {
        if (s == null) {
            return null;
        }
        try {
            URI u = new URI(s);
            if (u.isAbsolute()) {
                return u;
            }
        } catch (URISyntaxException e) {
            // a file path: made a URI below
        }
        return new File(s).toURI();
    }

    /** The error after reporting it to the handler (the handler may throw its own error first). */
    static RuntimeException fail(StaticContext sc, DynamicContext dc, Exception e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof RuntimeException && !t.getClass().getName().startsWith("net.sf.saxon.")) {
                return (RuntimeException) t; // thrown by a bound Java function: passed on as it is
            }
        }
        ErrorHandler h = dc != null && dc.getErrorHandler() != null ? dc.getErrorHandler()
                : sc != null ? sc.getErrorHandler() : null;
        if (h != null) {
            SourceLocation loc = e instanceof SaxonApiException
                    ? new SourceLocation(((SaxonApiException) e).getSystemId(), ((SaxonApiException) e).getLineNumber(), -1)
                    : null;
            h.report(0, XMessageHandler.MsgType.ERROR, e, loc, true);
        }
        return new XciException(e);
    }

    /** Makes the functions the static context declares callable (once per name and arity). */
    static void registerFunctions(StaticContext sc) {
        for (StaticContext.FunctionDeclaration f : sc.getFunctions()) {
            String key = name(f.name).getClarkName() + "#" + f.argumentTypes.length;
            synchronized (REGISTERED) {
                if (REGISTERED.add(key)) {
                    PROCESSOR.registerExtensionFunction(new BoundFunction(f));
                }
            }
        }
    }

    static XdmValue run(DynamicContext dc, Evaluation e) throws SaxonApiException {
        DynamicContext previous = CURRENT.get();
        CURRENT.set(dc);
        try {
            return e.run();
        } finally {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    interface Evaluation {
        XdmValue run() throws SaxonApiException;
    }

    static Cursor toCursor(XdmValue v) {
        if (v.size() == 1 && v.itemAt(0) instanceof XdmAtomicValue) {
            return new StringCharsCData(v.itemAt(0).getStringValue());
        }
        return new XdmCursor(v);
    }

    static XdmItem contextItem(Cursor c) {
        return c instanceof XdmCursor ? ((XdmCursor) c).current() : null;
    }

    /** Calls the Executable bound under this name in the running dynamic context. */
    private static final class BoundFunction implements ExtensionFunction {
        private final StaticContext.FunctionDeclaration declaration;

        BoundFunction(StaticContext.FunctionDeclaration declaration) {
            this.declaration = declaration;
        }

        public QName getName() {
            return name(declaration.name);
        }

        public SequenceType getResultType() {
            return XsType.sequenceType(null);
        }

        public SequenceType[] getArgumentTypes() {
            SequenceType[] t = new SequenceType[declaration.argumentTypes.length];
            for (int i = 0; i < t.length; i++) {
                t[i] = XsType.sequenceType(declaration.argumentTypes[i]);
            }
            return t;
        }

        public XdmValue call(XdmValue[] arguments) throws SaxonApiException {
            DynamicContext dc = CURRENT.get();
            Executable f = dc == null ? null : dc.getFunction(declaration.name, arguments.length);
            if (f == null) {
                throw new SaxonApiException("No implementation bound for " + declaration.name + "#" + arguments.length);
            }
            Cursor[] args = new Cursor[arguments.length];
            for (int i = 0; i < args.length; i++) {
                args[i] = toCursor(arguments[i]);
            }
            return XdmCursor.valueOf(f.execute(null, dc, Cursor.RANDOM_ACCESS, args));
        }
    }

    // ---- XQuery ----

    /**
     * An XQuery. It is compiled when first run with a given set of bound variables, each of which
     * (unless the query declares it itself) is declared as an external variable of the query.
     */
    public static final class XQuery implements Executable {
        private final String text;
        private final StaticContext staticContext;
        private final URI base;
        private final Map<String, String> namespaces;
        private final String defaultElementNamespace;
        private final Set<javax.xml.namespace.QName> declaredVariables;
        private final Map<String, XQueryExecutable> compiled = new HashMap<String, XQueryExecutable>();

        public XQuery(String text, StaticContext sc) {
            this.text = text;
            this.staticContext = sc;
            this.base = baseURI(sc.getBaseURI());
            this.namespaces = sc.getNamespaces();
            this.defaultElementNamespace = sc.getDefaultElementTypeNamespace();
            this.declaredVariables = sc.getVariables().keySet();
            registerFunctions(sc);
            if (declaredVariables.isEmpty() && !text.contains("$")) {
                compiled(new TreeSet<String>(), null); // no variables: syntax errors show now
            }
        }

        private synchronized XQueryExecutable compiled(Set<String> external, DynamicContext dc) {
            String key = external.toString();
            XQueryExecutable x = compiled.get(key);
            if (x == null) {
                XQueryCompiler c = PROCESSOR.newXQueryCompiler();
                if (base != null) {
                    c.setBaseURI(base);
                }
                for (Map.Entry<String, String> ns : namespaces.entrySet()) {
                    c.declareNamespace(ns.getKey(), ns.getValue());
                }
                if (defaultElementNamespace != null) {
                    c.getUnderlyingStaticContext().setDefaultElementNamespace(NamespaceUri.of(defaultElementNamespace));
                }
                try {
                    for (String clark : external) {
                        QName q = QName.fromClarkName(clark);
                        c.getUnderlyingStaticContext().declareGlobalVariable(
                                new StructuredQName("", q.getNamespace(), q.getLocalName()),
                                net.sf.saxon.value.SequenceType.ANY_SEQUENCE, null, true);
                    }
                    x = c.compile(text);
                } catch (SaxonApiException | net.sf.saxon.trans.XPathException e) {
                    throw fail(staticContext, dc, e);
                }
                compiled.put(key, x);
            }
            return x;
        }

        private boolean declaredInText(javax.xml.namespace.QName q) {
            return Pattern.compile("declare\\s+variable\\s+\\$" + Pattern.quote(q.getLocalPart()) + "(?![\\w.-])")
                    .matcher(text).find();
        }

        public Cursor execute(Cursor contextItem, DynamicContext dc, Cursor.Profile requestedFeatures, Cursor[] args) {
            Map<javax.xml.namespace.QName, Cursor> values = dc.getVariables();
            Set<javax.xml.namespace.QName> names = new HashSet<javax.xml.namespace.QName>(values.keySet());
            names.addAll(declaredVariables);
            Set<String> external = new TreeSet<String>();
            for (javax.xml.namespace.QName q : names) {
                if (!declaredInText(q)) {
                    external.add(name(q).getClarkName());
                }
            }
            XQueryEvaluator ev = compiled(external, dc).load();
            try {
                XdmItem ci = contextItem(contextItem);
                if (ci != null) {
                    ev.setContextItem(ci);
                }
                for (Map.Entry<javax.xml.namespace.QName, Cursor> v : values.entrySet()) {
                    ev.setExternalVariable(name(v.getKey()), XdmCursor.valueOf(v.getValue()));
                }
                XdmValue r = run(dc, ev::evaluate);
                return r.size() == 0 ? null : new XdmCursor(r);
            } catch (SaxonApiException | RuntimeException e) {
                throw fail(staticContext, dc, e);
            }
        }
    }

    // ---- XPath ----

    /** An XPath expression; variables it uses are taken from the dynamic context. */
    public static final class XPath implements Executable {
        private final StaticContext staticContext;
        private final XPathExecutable compiled;

        public XPath(String text, StaticContext sc) {
            this.staticContext = sc;
            registerFunctions(sc);
            XPathCompiler c = PROCESSOR.newXPathCompiler();
            c.setAllowUndeclaredVariables(true);
            URI base = baseURI(sc.getBaseURI());
            if (base != null) {
                c.setBaseURI(base);
            }
            for (Map.Entry<String, String> ns : sc.getNamespaces().entrySet()) {
                c.declareNamespace(ns.getKey(), ns.getValue());
            }
            if (sc.getDefaultElementTypeNamespace() != null) {
                c.declareNamespace("", sc.getDefaultElementTypeNamespace());
            }
            try {
                compiled = c.compile(text);
            } catch (SaxonApiException e) {
                throw fail(sc, null, e);
            }
        }

        public Cursor execute(Cursor contextItem, DynamicContext dc, Cursor.Profile requestedFeatures, Cursor[] args) {
            XPathSelector sel = compiled.load();
            try {
                XdmItem ci = contextItem(contextItem);
                if (ci != null) {
                    sel.setContextItem(ci);
                }
                Map<javax.xml.namespace.QName, Cursor> values = dc.getVariables();
                for (Iterator<QName> it = compiled.iterateExternalVariables(); it.hasNext();) {
                    QName q = it.next();
                    javax.xml.namespace.QName key = new javax.xml.namespace.QName(q.getNamespace(), q.getLocalName());
                    if (!values.containsKey(key)) {
                        throw new XciException("No value bound for variable $" + q);
                    }
                    sel.setVariable(q, XdmCursor.valueOf(values.get(key)));
                }
                XdmValue r = run(dc, sel::evaluate);
                return r.size() == 0 ? null : new XdmCursor(r);
            } catch (SaxonApiException | RuntimeException e) {
                throw fail(staticContext, dc, e);
            }
        }
    }

    // ---- XSLT ----

    /** A stylesheet; the variables of the dynamic context are passed as stylesheet parameters. */
    public static final class Xslt implements Executable {
        private final StaticContext staticContext;
        private final XsltExecutable compiled;

        public Xslt(Source stylesheet, StaticContext sc) {
            this.staticContext = sc;
            registerFunctions(sc);
            XsltCompiler c = PROCESSOR.newXsltCompiler();
            try {
                compiled = c.compile(stylesheet);
            } catch (SaxonApiException e) {
                throw fail(sc, null, e);
            }
        }

        /** Returns a DOMAdapter.DOMCursor on the result document. */
        public Cursor execute(Cursor contextItem, DynamicContext dc, Cursor.Profile requestedFeatures, Cursor[] args) {
            XsltTransformer t = compiled.load();
            try {
                XdmItem ci = contextItem(contextItem);
                if (ci instanceof XdmNode) {
                    t.setInitialContextNode((XdmNode) ci);
                }
                for (Map.Entry<javax.xml.namespace.QName, Cursor> v : dc.getVariables().entrySet()) {
                    t.setParameter(name(v.getKey()), XdmCursor.valueOf(v.getValue()));
                }
                XdmDestination out = new XdmDestination();
                t.setDestination(out);
                run(dc, () -> {
                    t.transform();
                    return out.getXdmNode();
                });
                return new DOMAdapter.DOMCursor(out.getXdmNode());
            } catch (SaxonApiException | RuntimeException e) {
                throw fail(staticContext, dc, e);
            }
        }
    }

}
