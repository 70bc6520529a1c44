/*
 * WSConnection keeps a collation string built from the run locale and a name-keyed table of
 * procedures. connect(String, Locale) takes the WSDL URI from the connection string and has
 * WSIntrospector register one procedure per discovered operation, which getProcedure later
 * returns.
 */
package com.norbevia.xqe.data.providers.relational.ws;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.function.IProcedure;

import java.util.Hashtable;
import java.util.Locale;

public class WSConnection extends AbstractConnection {
    /**
     * Zero-based position of the WSDL URI among the semicolon-separated tokens, so for "a;b;c;uri"
     * it selects "uri".
     */
    private static final int WSDL_URI_INDEX = 3;
    private String collationName;

    private final Hashtable<String, IProcedure> procedures = new Hashtable<String, IProcedure>();

    public WSConnection(IDataSource dataSource) {
        super(dataSource);
    }

    /**
     * Only sets the collation; the web service is discovered by connect(String, Locale).
     */
    @Override
    public void connect(Locale runLocale) {
        // A run locale of en_US yields the collation "en_US:P".
        collationName = runLocale.toString() + ":P";
    }

    public void connect(final String connectionString, Locale runLocale) {
        collationName = runLocale.toString() + ":P";

        String tokens[] = connectionString.split(";");
        // A connection string with fewer than four tokens throws ArrayIndexOutOfBoundsException
        // here, before any discovery starts.
        WSIntrospector.discover(this, tokens[WSDL_URI_INDEX]);
    }

    public String getConnectionCollationSequence() {
        return collationName;
    }

    public String getDatabaseCollationSequence() {
        return collationName;
    }

    public String getDatabaseCharset() {
        return null;
    }

    public void registerProcedure(IProcedure function) {
        // Entries are keyed by name alone, so registering a second procedure with the same name
        // replaces the first; getProcedure likewise ignores the argument types.
        procedures.put(function.getName(), function);
    }

    public IProcedure getProcedure(String name, IDataType[] args) {
        return procedures.get(name);
    }
}
