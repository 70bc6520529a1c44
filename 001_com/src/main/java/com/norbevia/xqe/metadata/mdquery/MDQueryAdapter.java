/*
 * Runs one metadata request from start to end. execute parses the request XML into an
 * MDMetadataQuery and obtains a metadata provider for the data source type. It then runs either
 * the locale lookup or the requested metadata operation plus any secondary per-cube queries,
 * releases the provider, and serializes the results through MDMetadataResponse into a UTF-8
 * string. The provider is held in an instance field from initialize until release, so concurrent
 * execute calls on one adapter would share it. XML readers and writers come from pooled factories
 * that go back to the pool as soon as each reader or writer exists, and one static logger is
 * shared with the other classes in this package.
 */
package com.norbevia.xqe.metadata.mdquery;

import static com.norbevia.xqe.trace.LogLevel.ERROR;
import static com.norbevia.xqe.trace.LogLevel.INFO;
import static com.norbevia.xqe.trace.LogLevel.TRACE;
import static com.norbevia.xqe.trace.LogLevel.WARN;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.mdquery.parser.MDQueryParser;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.metadata.record.StringField;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.pool.XQEXMLInputFactoryPool;
import com.norbevia.xqe.util.pool.XQEXMLOutputFactoryPool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class MDQueryAdapter
{
    private static final String XML_ENCODING_UTF8 = "UTF-8";
    private static final String LOG_EVENT_GROUP = "Metadata.MDQueryAdapter";

    /**
     * Set by initialize and released, but not cleared, by release, so it is only meaningful within
     * a single execute call.
     */
    private IOLAPMetadataProvider metaProvider = null;
    /**
     * Created lazily by getLogger and shared by every instance and by MDMetadataQuery.
     */
    private static XQELogger logger;

    public MDQueryAdapter()
    {
        // Makes sure the shared logger exists before any instance method uses the field directly.
        getLogger();
    }

    private void initialize(MetadataQueryArguments arg)
    {
        if (logger.isOn(TRACE))
        {
            logger.log(TRACE, 
                       "Initialize XQEODP metadata connection with connection string " +
                               "\""  + 
                                       arg.getDataSource().getDataSourceConnection().getConnectionString(null) + 
                               "\".");
        }
        
        // The OLAP provider is chosen by the data source type, then asked for a metadata provider
        // bound to these arguments.
        IOLAPDataProvider dataProvider = ProviderManager.getInstance().getOLAPProvider(arg.getDataSource().getType());
        metaProvider = dataProvider.getMetadataProvider(arg);
    }
    
    /**
     * Errors during release are logged and swallowed, so they cannot replace a result or an
     * exception already leaving execute.
     */
    private void release()
    {
        try
        {
            if (null != metaProvider)
            {
                metaProvider.release();
            }
        }
        catch (Exception ex)
        {
            if (logger.isOn(ERROR))
            {
                logger.log(ERROR, "Error caught releasing metadata provider: " + ex);
            }
        }
    }
    
    public final String execute(RequestEnvironment aReqEnv, String mdQuerySpec)
    {
        if (logger.isOn(TRACE))
        {
            logger.log(TRACE, "Received new MDQuerySpec.");
            logger.log(TRACE, mdQuerySpec);
        }
        
        XMLStreamReader reader = null;

        // create stream reader from the metadata request XML
        reader = createReader(mdQuerySpec);
        
        // Parse errors propagate from here before any provider is acquired.
        MDMetadataQuery query = getQuery(aReqEnv, reader);
        
        if (logger.isOn(INFO))
        {
            logger.log(INFO, "Executing XQEODP metadata request: " + query.getMetadataOperation());
        }
        
        if (logger.isOn(TRACE) && query != null)
        {
            StringWriter writer = new StringWriter();
            query.writeXML(writer);
            logger.log(TRACE, writer.getBuffer().toString());
        }

        // Acquires the provider; each branch below releases it in a finally block, even when the
        // provider call throws.
        initialize(query.getQueryArguments());

        // use a byte stream to capture the metadata response XML document
        ByteArrayOutputStream responseStream = new ByteArrayOutputStream();

        // handle locale requests separately
        if (query.getMetadataOperation().equals(MetadataOperation.DATASOURCELOCALES))
        {
            List<String> locales = null;

            try
            {
                // Locale lookups use only the restrictions; property lists and secondary queries
                // do not apply.
                locales = metaProvider.getDatasourceLocales(query.getRestrictions());
            }
            finally
            {
                release();
            }

            // write locale response to the response XML document
            writeLocaleResponse(query, locales, responseStream);
        }
        else
        {
            List<MetadataRecord> records = null;

            try
            {
                // Dispatches on the operation enum to the matching provider call.
                records = MetadataOperation.invoke(query.getMetadataOperation(),
                                                   metaProvider,
                                                   query.getRestrictions());

                // Runs before release(), so it uses metaProvider while it is still held.
                generateSecondaryQueries(query, records);
            }
            finally
            {
                release();
            }

            // write metadata query records to the response XML document
            writeRecordResponse(query, records, responseStream);
        }

        // set the xml response in the return text.
        try
        {
            // The response writers have flushed their output into the byte buffer, which is
            // decoded here as UTF-8 to give the returned XML text.
            String responseString = responseStream.toString(XML_ENCODING_UTF8);

            if (logger.isOn(INFO))
            {
                logger.log(INFO, "Finished processing response from XQEODP provider.");
            }

            if (logger.isOn(TRACE))
            {
                logger.log(TRACE, responseString);
            }

            return responseString;
        }
        catch(UnsupportedEncodingException uee)
        {
            if (logger.isOn(ERROR))
            {
                logger.log(ERROR, "Failed to encode response.");
                logger.log(ERROR, uee);
            }

            // Wrapped so the method throws only runtime exceptions.
            throw XQERuntimeException.wrap(uee);
        }
    }

    /**
     * Runs additional provider queries for extended properties that the main
     * query does not return, currently the default measure of each cube.
     * 
     * @param query
     * @param records
     */
    private void generateSecondaryQueries(MDMetadataQuery query, List<MetadataRecord> records)
    {
        // Only a CUBES request that asks for Default_Measure triggers the extra provider calls;
        // every other request returns the records untouched.
        if (query.getMetadataOperation().equals(MetadataOperation.CUBES) &&
                query.getProperties().contains("Default_Measure"))
        {
            MetadataRestriction restrictions = new MetadataRestriction();
            
            // The original catalog restriction is carried over, so each per-cube lookup is scoped
            // to the same catalog.
            if (query.getRestrictions().contains(RestrictionType.CATALOG))
            {
                restrictions.add(RestrictionType.CATALOG,
                                 query.getRestrictions().getValueOf(RestrictionType.CATALOG));
            }
            
            for (MetadataRecord c : records)
            {
                // The same restriction object is reused for every cube, with that cube's name
                // added before each provider call.
                restrictions.add(RestrictionType.CUBE, c.getName());
                
                String cubeDefaultMeasure = metaProvider.getCubeDefaultMeasure(restrictions);
                
                // Stored as a dynamic field, which is what "@"-prefixed property mappings read in
                // MDMetadataResponse.
                c.addDynamicField(new StringField("DefaultMeasure", cubeDefaultMeasure));
            }
        }
    }
    
    /**
     * Public entry for parsing alone, building the reader from the string the same way execute
     * does.
     */
    public MDMetadataQuery getQuery(RequestEnvironment aReqEnv, String mdQuerySpec)
    {
        XMLStreamReader reader = createReader(mdQuerySpec);

        return getQuery(aReqEnv, reader);
    }

    private MDMetadataQuery getQuery(RequestEnvironment aReqEnv, XMLStreamReader reader)
    {
        // Logged without an isOn check, unlike the other log calls, so the logger itself applies
        // the level.
        logger.log(INFO, "Start Parsing MDQuerySpec.");
        MDMetadataQuery query = null;

        try
        {
            MDQueryParser parser = new MDQueryParser(aReqEnv);
            query = parser.parse(reader);
        }
        catch (XMLStreamException e)
        {
            logger.log(ERROR, e);
            throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
        }
        catch (RuntimeException e)
        {
            logger.log(ERROR, e);
            throw e;
        }
        logger.log(INFO, "Finish Parsing MDQuerySpec.");

        return query;
    }

    public static XQELogger getLogger()
    {
        if (logger == null)
        {
            // Created on the first call for the XQEODP service, with ERROR passed as the level.
            logger = XQELog.getLogger(ServiceEnumeration.XQEODP, "XQEODP", LOG_EVENT_GROUP, LogLevel.ERROR);
        }

        return logger;
    }

    private static XMLStreamReader createReader(String mdQuerySpec)
    {
        XMLStreamReader xmlReader = null;
        XMLInputFactory factory = null;
        RuntimeException exception = null;

        try
        {
            factory = XQEXMLInputFactoryPool.getInstance().borrowXMLInputFactory();
            // The request text is encoded as UTF-8 bytes, so the parser reads it as a byte stream.
            InputStream stream = new BufferedInputStream(new ByteArrayInputStream(mdQuerySpec.getBytes("UTF-8")));
            xmlReader = factory.createXMLStreamReader(stream);
        }
        catch (Exception e)
        {
            if (logger.isOn(ERROR))
            {
                logger.log(ERROR, "Failed to create XMLStreamReader.");
            }
            
            exception = XQERuntimeException.wrap(e);
        }
        
        // The factory goes back to the pool whether or not creation failed; the reader it made is
        // kept and returned.
        if (factory != null)
        {
            try
            {
                XQEXMLInputFactoryPool.getInstance().returnXMLInputFactory(factory);
            }
            catch (Exception e)
            {
                if (logger.isOn(WARN))
                {
                    logger.log(WARN, "Error returning XMLInputFactory to pool: " + e);
                }

                // A pool-return error is reported only when creation succeeded, so it never masks
                // the original creation failure.
                if (exception == null)
                {
                    exception =  XQERuntimeException.wrap(e);
                }
            }
        }
        
        if (exception != null)
        {
            throw exception;
        }
        
        return xmlReader;
    }

    private static XMLStreamWriter createWriter(ByteArrayOutputStream buffer)
    {
        // Because of the buffered wrapper, bytes reach the array only after the returned writer is
        // flushed.
        OutputStream stream = new BufferedOutputStream(buffer);

        XMLStreamWriter writer = null;
        XMLOutputFactory factory = null;
        RuntimeException exception = null;

        try
        {
            factory = XQEXMLOutputFactoryPool.getInstance().borrowXMLOutputFactory();
            writer = factory.createXMLStreamWriter(stream);
        }
        catch (Exception e)
        {
            if (logger.isOn(ERROR))
            {
                logger.log(ERROR, "Failed to create XMLStreamWriter.");
            }

            exception = XQERuntimeException.wrap(e);
        }

        // Same pool handling as createReader: return the factory, and keep the first failure.
        if (factory != null)
        {
            try
            {
                XQEXMLOutputFactoryPool.getInstance().returnXMLOutputFactory(factory);
            }
            catch (Exception e)
            {
                if (logger.isOn(WARN))
                {
                    logger.log(WARN, "Error returning XMLOutputFactory to pool: " + e);
                }

                if (exception == null)
                {
                    exception =  XQERuntimeException.wrap(e);
                }
            }
        }

        if (exception != null)
        {
            throw exception;
        }

        return writer;
    }

    private static void writeRecordResponse(MDMetadataQuery query, List<? extends MetadataRecord> records, ByteArrayOutputStream buffer)
    {
        MDMetadataResponse response = MDMetadataResponse.constructRecordResponse(query, records);

        // The writer is flushed here so output held in the buffered stream reaches the byte array.
        XMLStreamWriter writer = createWriter(buffer);

        try
        {
            // Writes the whole document, then flushes, before the caller reads the buffer.
            response.writeXML(writer);
            writer.flush();
        }
        catch (XMLStreamException e)
        {
            if (logger.isOn(ERROR))
            {
                logger.log(ERROR, "Failed to write metadata record response: " + e);
            }

            // StAX write failures become unexpected-exception runtime errors.
            throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
        }    
    }

    private static void writeLocaleResponse(MDMetadataQuery query, List<String> locales, ByteArrayOutputStream buffer)
    {
        // Mirrors writeRecordResponse; the only difference is that entities come from locale
        // names.
        MDMetadataResponse response = MDMetadataResponse.constructLocaleResponse(query, locales);

        XMLStreamWriter writer = createWriter(buffer);

        try
        {
            response.writeXML(writer);
            writer.flush();
        }
        catch (XMLStreamException e)
        {
            if (logger.isOn(ERROR))
            {
                logger.log(ERROR, "Failed to write data source locale response: " + e);
            }

            throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
        }    
    }
}
