/*
 * Handles every call on the metadata proxy. Adaptor calls are matched by method name alone and
 * answered with standard calls on the driver metadata, while wrapper and Object methods are
 * answered for the proxy itself. Everything else is invoked reflectively on the driver metadata.
 * getEffectiveTableType is static, so it can be used without a proxy.
 */
package com.ibm.cognos.jdbc.adaptor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

/**
 * Backs the IAdaptorDBMetadata that BaseConnectionAdaptor.getMetaData hands out: the adaptor
 * calls are answered with standard metadata calls, every other call goes to the driver's
 * metadata.
 */
class BaseDBMetadataAdaptor implements InvocationHandler
{
    /**
     * Table type names drivers use for synonyms.
     */
    private static final String[] SYNONYM_TYPES = {"SYNONYM", "ALIAS"};

    private final DatabaseMetaData metadata;
    /**
     * The adaptor connection, returned for getConnection so callers stay inside the adaptor.
     */
    private final Connection connection;

    BaseDBMetadataAdaptor(DatabaseMetaData metadata, Connection connection)
    {
        this.metadata = metadata;
        this.connection = connection;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        final String name = method.getName();
        if ("getSynonyms".equals(name)) {
            return getSynonyms((String) args[0], (String) args[1], (String) args[2], (String[]) args[3]);
        }
        if ("getTableParameters".equals(name)) {
            // Table parameters are read as function columns, passing the same four arguments in
            // the same order.
            return this.metadata.getFunctionColumns((String) args[0], (String) args[1], (String) args[2], (String) args[3]);
        }
        if ("getEffectiveTableType".equals(name)) {
            return getEffectiveTableType((String) args[0]);
        }
        if ("getConnection".equals(name)) {
            return this.connection;
        }
        // The proxy is returned only when it satisfies the class itself; otherwise unwrap and
        // isWrapperFor go on to the driver metadata.
        if ("unwrap".equals(name) && ((Class<?>) args[0]).isInstance(proxy)) {
            return proxy;
        }
        if ("isWrapperFor".equals(name) && ((Class<?>) args[0]).isInstance(proxy)) {
            return Boolean.TRUE;
        }
        // equals and hashCode use the proxy's identity; any other Object method returns "Adaptor"
        // followed by the driver metadata's text.
        if (method.getDeclaringClass() == Object.class) {
            if ("equals".equals(name)) {
                return proxy == args[0];
            }
            if ("hashCode".equals(name)) {
                return System.identityHashCode(proxy);
            }
            return "Adaptor" + this.metadata;
        }
        try {
            // As in AdaptorStatements.call, the target exception is rethrown so the driver's
            // SQLException reaches the caller.
            return method.invoke(this.metadata, args);
        }
        catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * The tables of synonym type; types, when given, replace the synonym type names.
     */
    private ResultSet getSynonyms(String catalog, String schemaPattern, String synonymNamePattern, String[] types)
        throws SQLException
    {
        // Given types replace SYNONYM_TYPES entirely, so passing {"TABLE"} returns tables, not
        // synonyms.
        return this.metadata.getTables(catalog, schemaPattern, synonymNamePattern,
            types != null ? types : SYNONYM_TYPES);
    }

    /**
     * Maps the type names drivers report to the standard ones of getTableTypes.
     */
    static String getEffectiveTableType(String tableType)
    {
        if (tableType == null) {
            return null;
        }
        // The name is trimmed and upper-cased in Locale.ROOT, so " materialized view " maps to
        // "VIEW"; an unknown type returns the original string with its spaces and case kept.
        String type = tableType.trim().toUpperCase(Locale.ROOT);
        switch (type) {
            case "BASE TABLE":
            case "TABLE":
                return "TABLE";
            case "VIEW":
            case "MATERIALIZED VIEW":
                return "VIEW";
            case "ALIAS":
            case "SYNONYM":
                return "SYNONYM";
            case "SYSTEM VIEW":
                return "SYSTEM VIEW";
            case "SYSTEM TABLE":
                return "SYSTEM TABLE";
            default:
                return tableType;
        }
    }
}
