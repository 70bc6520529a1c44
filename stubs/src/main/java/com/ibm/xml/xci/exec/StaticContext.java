// Stand-in for IBM XCI's com.ibm.xml.xci.exec.StaticContext (not served by Maven Central): what a
// query, path or stylesheet is prepared with (namespaces, base URI, declared functions and
// variables, error handler); the Saxon-backed Preparer reads it.
package com.ibm.xml.xci.exec;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import com.ibm.xml.xml4j.api.s1.xs.XSTypeDefinition;

public interface StaticContext {

    /** A function declared with addFunction. */
    final class FunctionDeclaration {
        public final QName name;
        public final XSTypeDefinition returnType;
        public final XSTypeDefinition[] argumentTypes;

        public FunctionDeclaration(QName name, XSTypeDefinition returnType, XSTypeDefinition[] argumentTypes) {
            this.name = name;
            this.returnType = returnType;
            this.argumentTypes = argumentTypes.clone();
        }
    }

    /** 1 = XQuery 1.0, 3 = XPath 2.0, 5 = XSLT 2.0 (informational: the preparer's kind decides). */
    void setLanguageTypeAndVersion(int languageTypeAndVersion);

    int getLanguageTypeAndVersion();

    void setBaseURI(String baseURI);

    String getBaseURI();

    void declareNamespace(String prefix, String uri);

    /** Prefix to namespace URI, in declaration order. */
    Map<String, String> getNamespaces();

    void setDefaultElementTypeNamespace(String uri);

    String getDefaultElementTypeNamespace();

    void setErrorHandler(ErrorHandler handler);

    ErrorHandler getErrorHandler();

    void addFunction(QName name, XSTypeDefinition returnType, XSTypeDefinition[] argumentTypes);

    List<FunctionDeclaration> getFunctions();

    void addVariableBinding(QName name, XSTypeDefinition type, boolean hasDefault);

    /** Declared external variables and their types. */
    Map<QName, XSTypeDefinition> getVariables();
}
