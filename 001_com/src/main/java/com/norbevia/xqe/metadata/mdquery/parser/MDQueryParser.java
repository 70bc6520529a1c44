/*
 * Builds an MDMetadataQuery by streaming an XML document through a tree of StAX handlers. The
 * constructor wires a root delegating handler that routes connection, metadata and aliasTableMap
 * elements to their own handlers. The parse method runs the reader through that tree, takes the
 * query from the metadata handler, and copies the connection arguments, run locale and alias
 * locales onto it.
 */
package com.norbevia.xqe.metadata.mdquery.parser;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.metadata.mdquery.MDMetadataQuery;
import com.norbevia.xqe.util.xml.stax.DelegatingComponentHandler;
import com.norbevia.xqe.util.xml.stax.DocumentHandler;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class MDQueryParser {
    private static final String NAMESPACE = "";

    private static final QName CONNECTION = new QName(NAMESPACE, "connection");
    private static final QName METADATA = new QName(NAMESPACE, "metadata");
    private static final QName ALIAS_TABLE = new QName(NAMESPACE, "aliasTableMap");

    private final DelegatingComponentHandler rootHandler = new DelegatingComponentHandler();
    private final DocumentHandler documentHandler = new DocumentHandler();
    private final ConnectionHandler connectionHandler = new ConnectionHandler();
    private final MetadataHandler metadataHandler = new MetadataHandler();
    private final AliasTableMapHandler aliasHandler = new AliasTableMapHandler();

    //Default constructor for use when no Request Environment is passed in.
    public MDQueryParser() {
    	this(null);
    }
    
    public MDQueryParser(RequestEnvironment reqEnv) {
        documentHandler.setRootHandler(rootHandler);

        rootHandler.registerDelegate(CONNECTION, connectionHandler);
        rootHandler.registerDelegate(METADATA, metadataHandler);
        rootHandler.registerDelegate(ALIAS_TABLE, aliasHandler);

        // A connection element nested inside metadata goes to the same handler instance as a
        // top-level one, so parse reads both from one place.
        metadataHandler.registerDelegate(CONNECTION, connectionHandler);
        
        connectionHandler.setRequestEnvironment(reqEnv);
    }

    public MDMetadataQuery parse(XMLStreamReader reader) throws XMLStreamException {
        // Handler results are read from fields only after this call has consumed the document.
        documentHandler.consume(reader);

        MDMetadataQuery query = metadataHandler.getMetadataQuery();
        query.setQueryArguments(connectionHandler.getQueryArguments());
        query.setRunLocale(connectionHandler.getRunLocale());
        
        Map<String, String> locales = aliasHandler.getLocales();
        // Alias locales and the ALIASES restriction are applied only when the alias handler
        // returned a map; with null the query keeps its defaults.
        if (locales != null) { 
        	query.setLocales(aliasHandler.getLocales());
        	query.getRestrictions().add(RestrictionType.ALIASES, locales);
        }

        return query;
    }
}
