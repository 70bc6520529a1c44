// Stand-in for IBM XCI's com.ibm.xml.xci.exec.BasicStaticContext (not served by Maven Central): a
// plain StaticContext holding what the callers declare.
package com.ibm.xml.xci.exec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import com.ibm.xml.xci.type.TypeRegistry;
import com.ibm.xml.xml4j.api.s1.xs.XSTypeDefinition;

public class BasicStaticContext implements StaticContext {

    private final TypeRegistry typeRegistry;
    private int languageTypeAndVersion = 1;
    private String baseURI;
    private final Map<String, String> namespaces = new LinkedHashMap<String, String>();
    private String defaultElementTypeNamespace;
    private ErrorHandler errorHandler;
    private final List<FunctionDeclaration> functions = new ArrayList<FunctionDeclaration>();
    private final Map<QName, XSTypeDefinition> variables = new LinkedHashMap<QName, XSTypeDefinition>();

    public BasicStaticContext(TypeRegistry typeRegistry) {
        this.typeRegistry = typeRegistry;
    }

    public TypeRegistry getTypeRegistry() {
        return typeRegistry;
    }

    public void setLanguageTypeAndVersion(int languageTypeAndVersion) {
        this.languageTypeAndVersion = languageTypeAndVersion;
    }

    public int getLanguageTypeAndVersion() {
        return languageTypeAndVersion;
    }

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    public String getBaseURI() {
        return baseURI;
    }

    public synchronized void declareNamespace(String prefix, String uri) {
        namespaces.put(prefix, uri);
    }

    public synchronized Map<String, String> getNamespaces() {
        return Collections.unmodifiableMap(new LinkedHashMap<String, String>(namespaces));
    }

    public void setDefaultElementTypeNamespace(String uri) {
        this.defaultElementTypeNamespace = uri;
    }

    public String getDefaultElementTypeNamespace() {
        return defaultElementTypeNamespace;
    }

    public void setErrorHandler(ErrorHandler handler) {
        this.errorHandler = handler;
    }

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public synchronized void addFunction(QName name, XSTypeDefinition returnType, XSTypeDefinition[] argumentTypes) {
        functions.add(new FunctionDeclaration(name, returnType, argumentTypes));
    }

    public synchronized List<FunctionDeclaration> getFunctions() {
        return new ArrayList<FunctionDeclaration>(functions);
    }

    public synchronized void addVariableBinding(QName name, XSTypeDefinition type, boolean hasDefault) {
        variables.put(name, type);
    }

    public synchronized Map<QName, XSTypeDefinition> getVariables() {
        return new LinkedHashMap<QName, XSTypeDefinition>(variables);
    }
}
