/*
 * Wraps a bridge-layer QFWException and reads its optional XML error DOM to tell whether the
 * caller must supply a password or user classes, and whether Series7 security is in use. The
 * constructor logs the exception and borrows a SAX reader from the shared pool. It then parses the
 * DOM, checks the value attribute of three child elements of the root, and returns the reader. The
 * flags are set only during construction and are read through the getters, while getErrorMessage
 * reads the exception's first argument instead.
 */
package com.norbevia.xqe.data.providers.olap.mdds.connection;

import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSLogger;
import com.norbevia.xqe.data.providers.qfwbridge.QFWException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.pool.XQESAXReaderPool;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class MDDSConnectionError
{
    private final QFWException qfwException;
    /**
     * All three flags stay false when the exception carries no DOM, when the DOM is empty, or when
     * parsing fails before the matching element is reached.
     */
    private boolean needPassword = false;
    private boolean needUserClass = false;
    private boolean useSeries7Security = false;
    private static final String STR_VALUE = "value";

    
    public MDDSConnectionError(QFWException ex)
    {
        qfwException = ex;
        
        if (MDDSLogger.CONN_3RDPARTY.isOn(LogLevel.INFO))
        {
            MDDSLogger.CONN_3RDPARTY.log(LogLevel.INFO, qfwException.getLogString());
        }
        
        // If an exception of this type has DOM, try to parse it to determine more details
        if (null != ex.getDOM() && ex.getDOM().length() > 0)
        {
            XQESAXReaderPool pool = XQESAXReaderPool.getInstance();
            SAXReader reader = null;
            try
            {
                // save time by pooling SAX readers as much as possible
                reader = pool.borrowReader();
                Document doc = reader.read(new StringReader(ex.getDOM()));
                
                Element e = doc.getRootElement().element("needPassword");
                if (e != null)
                {
                    String value = e.attributeValue(STR_VALUE);
                    if (value != null)
                    {
                        // Boolean.valueOf accepts "true" in any letter case, so any other value,
                        // such as "yes" or "1", leaves the flag false.
                        if (Boolean.valueOf(value))
                        {
                            // if the error DOM contains needPassword tag, it means we have to ask for password
                            needPassword = true;
                        }
                    }
                }

                e = doc.getRootElement().element("needUserClass");
                if (e != null)
                {
                    String value = e.attributeValue(STR_VALUE);
                    if (value != null)
                    {
                        if (Boolean.valueOf(value))
                        {
                            // if the error DOM contains needUserClass tag, it means we have to ask for user classes of CAM passport
                            needUserClass = true;
                        }
                    }                
                }
                
                e = doc.getRootElement().element("SecurityType");
                if (e != null)
                {
                    String value = e.attributeValue(STR_VALUE);
                    // Unlike the two boolean flags, this comparison is case-sensitive, so
                    // "series7" does not count.
                    if (value != null && value.equals("Series7"))
                    {
                        useSeries7Security = true;
                    }
                }
            }
            catch (Throwable t)
            {
                // Any failure, including a DOM that is not well-formed XML, is only logged, and
                // flags already set by earlier checks keep their values.
                if (MDDSLogger.CONN_CREATE.isOn(LogLevel.INFO))
                {
                    MDDSLogger.CONN_CREATE.log(LogLevel.INFO, "Connection Error not in DOM format.");
                }       
            }
            finally
            {
                // Returning the reader in finally keeps the pool from losing it when parsing
                // throws; a failure to return it is only logged.
                if (reader != null)
                {
                    try
                    {
                        pool.returnReader(reader);
                    }
                    catch (Throwable t)
                    {
                        MDDSLogger.CONN_CREATE.log(LogLevel.INFO, "Failed to return SAXReader to pool.");
                    }
                }
            }
        }
    }

    
    public boolean isPasswordNeeded()
    {
        return needPassword;
    }
    
    public boolean isUserClassNeeded()
    {
        return needUserClass;
    }
    
    /**
     * Obtains the message back from the underlying Bridge layer,
     * or an empty string if there is none.
     */
    public String getErrorMessage()
    {
        Object[] args = qfwException.getArguments();
        if (args != null && args.length > 0)
        {
            // The first argument is cast to String, so a first argument of any other type throws
            // ClassCastException here.
            return (String) qfwException.getArguments()[0];
        }
        
        return "";
    }
    
    public boolean userSeries7Security()
    {
        return useSeries7Security;
    }
}
