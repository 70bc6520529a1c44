/*
 * Stands in for a connection to an XML data source without opening anything: connect only stores a
 * collation name built from the run locale with ":P" appended, and both collation getters return
 * that name, so they give null until connect has run.
 */
package com.norbevia.xqe.data.providers.relational.xml;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.util.LocaleConverter;

import java.util.Locale;

public class XMLConnection extends AbstractConnection
{

    private String collationName;
    
    public XMLConnection(IDataSource dataSource) 
    {
        super(dataSource);
    }

    @Override
    public void connect(Locale locale) 
    {
        collationName = LocaleConverter.toString(locale) + ":P";
    }

    @Override
    public String getConnectionCollationSequence() 
    {
        return collationName;
    }

    @Override
    public String getDatabaseCollationSequence() 
    {
        return collationName;
    }

    @Override
    public String getDatabaseCharset() 
    {
        return null;
    }

    
    }
