/*
 * Holds one parsed metadata request: the connection arguments, restrictions, requested property
 * names, alias-table locales, the operation to run and paging and depth settings. MDQueryAdapter
 * gets it filled by the parser and then reads it to choose the provider call and build the
 * response. writeXML turns the annotated fields back into XML through the serializer's
 * DefaultProcessor, which the adapter uses for trace logging.
 */
package com.norbevia.xqe.metadata.mdquery;

import static com.norbevia.xqe.trace.LogLevel.WARN;

import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.xml.serializer.DefaultProcessor;
import com.norbevia.xqe.util.xml.serializer.Processor;
import com.norbevia.xqe.util.xml.serializer.XMLElement;
import com.norbevia.xqe.util.xml.serializer.XMLElementCollection;
import com.norbevia.xqe.util.xml.serializer.XMLElementMap;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;

@XMLElement(name="MDMetadataQuery")
public class MDMetadataQuery
{
    /**
     * Serialized through the value's toString() rather than through its own fields, as callMethod
     * names.
     */
    @XMLElement(name="connection", callMethod="toString")
    private MetadataQueryArguments queryArgs = null;

    @XMLElement(name="constraints")
    private MetadataRestriction restrictions = null;

    @XMLElementCollection(name="properties", itemName="property")
    private List<String> properties = null;

    /**
     * Maps a language code to an alias table name; MDMetadataResponse uses only its key set, to
     * choose which caption translations to emit as alias elements.
     */
    @XMLElementMap(itemName="aliasTableMap", keyName="lang", valName="name")
    private Map<String, String> locales = null;

    /**
     * Written as the enum constant's name(), so the XML carries the operation identifier.
     */
    @XMLElement(name="metadataOperation", callMethod="name")
    private MetadataOperation mdOp;

    /**
     * returnSchema, resultStart, resultCount and depth carry no XML annotation, so unlike the
     * annotated fields they are not described to the serializer.
     */
    private boolean returnSchema;

    /**
     * Stays null until a positive start is set, so null means no start was given.
     */
    private Integer resultStart = null;

    private Integer resultCount = null;

    private int depth;

    @XMLElement(name="runLocale")
    private String runLocale = "en";   //Default client locale for metadata queries is "en".

    public MetadataQueryArguments getQueryArguments()
    {
        return queryArgs;
    }

    public MetadataRestriction getRestrictions()
    {
        return restrictions;
    }

    public List<String> getProperties()
    {
        return properties;
    }

    public void setQueryArguments(MetadataQueryArguments aQueryArgs)
    {
        queryArgs = aQueryArgs;
    }

    public void setRestriction(MetadataRestriction aRestriction)
    {
        restrictions = aRestriction;
    }

    public void setProperties(List<String> aProperties)
    {
        properties = aProperties;
    }

    public MetadataOperation getMetadataOperation()
    {
        return mdOp;
    }

    public void setMetadataOperation(MetadataOperation anMetadataOperation)
    {
        mdOp = anMetadataOperation;
    }

    public boolean isReturnSchema()
    {
        return returnSchema;
    }

    public void setReturnSchema(boolean theReturnSchema)
    {
        returnSchema = theReturnSchema;
    }

    public Integer getResultStart()
    {
        return resultStart;
    }

    public void setResultStart(int theResultStart)
    {
        // Non-positive values are ignored and leave the previous value, so setResultStart(0) on a
        // fresh query keeps null rather than storing 0.
        if (theResultStart > 0)
        {
            resultStart = theResultStart;
        }
    }

    public Integer getResultCount()
    {
        return resultCount;
    }

    public void setResultCount(int theResultCount)
    {
        // Same rule as the start: setResultCount(-1) is dropped, and the count stays null or keeps
        // its earlier positive value.
        if (theResultCount > 0)
        {
            resultCount = theResultCount;
        }
    }

    public int getDepth()
    {
        return depth;
    }

    public void setDepth(int theDepth)
    {
        depth = theDepth;
    }

    public Map<String, String> getLocales()
    {
        return locales;
    }

    public void setLocales(Map<String, String> theLocales)
    {
        locales = theLocales;
    }

    public String getRunLocale()
    {
        return runLocale;
    }

    public void setRunLocale(String theRunLocale)
    {
        runLocale = theRunLocale;
    }

    /**
     * Writes the MetadataQuery object back to the XML format. 
     */
    public void writeXML(StringWriter writer)
    {
        // A new processor is built on each call, so no serializer state is shared between queries.
        Processor proc = new DefaultProcessor();
        try
        {
            proc.serialize(this, writer);
        }
        catch (Exception e)
        {
            // Uses the adapter's shared static logger; getLogger creates it if no adapter has been
            // constructed yet.
            XQELogger logger = MDQueryAdapter.getLogger();
            if (logger.isOn(WARN))
            {
                logger.log(WARN, "Failed to write MDMetadataQuery object to XMLStreamWriter: " + e);
            }
            
            // Any serialization failure is logged at WARN and then rethrown as a wrapped
            // unexpected-exception runtime error, so callers never handle a checked exception
            // here.
            throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, e);
        }
    }
}
