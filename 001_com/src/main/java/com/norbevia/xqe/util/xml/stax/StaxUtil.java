package com.norbevia.xqe.util.xml.stax;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.pool.XQEXMLInputFactoryPool;
import com.norbevia.xqe.util.pool.XQEXMLOutputFactoryPool;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A utility class for working with StAX.  This pulls together 
 * common ways classes in the <code>javax.xml.stream</code> package 
 * are instantiated, and utility methods for StAX readers, writers, 
 * events and event readers.
 */
public final class StaxUtil {
    
    /**
     * All three handles stay null when the IBM helper classes cannot be loaded, and every caller
     * checks for null before using them.
     */
    private static Method newXMLInputFactoryMethod;
    private static Method newXMLOutputFactoryMethod;
    private static Constructor<?> newXMLEventWriterImplCtor;
    
    
    /*
     * Look up the IBM factory helpers using reflection; when they are not
     * available the standard StAX factories are used instead.
     */
    static {
        // Any failure here is swallowed on purpose, so the class still loads without the IBM
        // parser. The lookups run in order, so a failure part way through leaves the earlier
        // fields set and the later ones null. For example, if the helper class is present but the
        // event writer class is not, both factory methods are set and only
        // newXMLEventWriterImplCtor stays null.
        try {
            Class<?> jaxpFactoryHelperClass = Class.forName("com.ibm.xml.jaxp.util.JAXPFactoryHelper");
            newXMLInputFactoryMethod = jaxpFactoryHelperClass.getMethod("newXMLInputFactory");
            newXMLOutputFactoryMethod = jaxpFactoryHelperClass.getMethod("newXMLOutputFactory");
            Class<?> xmlEventWriterImplClass = Class.forName("com.ibm.xml.xlxp.internal.s1.api.stax.XMLEventWriterImpl");
            newXMLEventWriterImplCtor = xmlEventWriterImplClass.getConstructor(XMLOutputFactory.class, XMLStreamWriter.class);
        } catch (Exception ex) {
        }
    }
    
    
    /**
     * Creates a new instance of the XMLInputFactory that is used with this JVM.
     * @return the new instance of the XMLInputFactory.
     */
    public static Object createXMLInputFactory() throws Exception {
        // The return type is Object, so callers must cast it to XMLInputFactory. Reflection errors
        // from invoke are passed to the caller through the throws Exception clause.
        Object xmlInputFactory = null;
        
        if (null != newXMLInputFactoryMethod) {
            xmlInputFactory = newXMLInputFactoryMethod.invoke(null);
        } else {
            xmlInputFactory = XMLInputFactory.newInstance();
        }
        return xmlInputFactory;
    }
    
    
    /**
     * Creates a new instance of the XMLOutputFactory that is used with this JVM.
     * @return the new instance of the XMLOutputFactory.
     */
    public static Object createXMLOutputFactory() throws Exception {
        // The return type is Object, so callers must cast it to XMLOutputFactory. Reflection
        // errors from invoke are passed to the caller through the throws Exception clause.
        Object xmlOutputFactory = null;
        
        if (null != newXMLOutputFactoryMethod) {
            xmlOutputFactory = newXMLOutputFactoryMethod.invoke(null);
        } else {
            xmlOutputFactory = XMLOutputFactory.newInstance();
        }
        return xmlOutputFactory;
    }
    
    
    /**
     * Creates a new instance of XMLStreamReader for an <code>InputStream</code>.
     * The instance will be called with the following configuration:
     * <ul>
     * <li>Validation = false
     * <li>Namespace Aware = true
     * <li>Coalesce Events = false
     * </ul>
     * @param   inputStream  the instance of InputStream.
     * @return  the new instance of XMLStreamReader.
     * @throws  XMLStreamException          if there is a parsing error.
     */
    public static XMLStreamReader createXMLStreamReader(InputStream inputStream) throws XMLStreamException {
        XMLInputFactory xmlInputFactory = null;
        // Java's definite-assignment rules make the finally block require this flag to be assigned
        // before it reads it. The flag is assigned inside the borrow try, and that try's catch
        // always throws, so the flag is definitely set once that block completes.
        boolean success;
        
        try {
            // A borrow failure is thrown at once and nothing is returned to the pool, because no
            // factory was taken from it.
            xmlInputFactory = XQEXMLInputFactoryPool.getInstance().borrowXMLInputFactory();
            success = false;
        } catch (Exception ex) {
            throw XQERuntimeException.wrap(ex);
        }
        try {
            // Pooled factories are shared between callers, so every borrow sets all properties
            // again. It cannot rely on whatever the previous borrower left on the factory.
            configureInputFactory(xmlInputFactory, false, true, false);
            XMLStreamReader returnValue = xmlInputFactory.createXMLStreamReader(inputStream);
            success = true;
            return returnValue;
        } finally {
            try {
                // The factory goes back to the pool whether or not creation succeeded. If the
                // return fails after creation has already failed, the return error is dropped so
                // that the original XMLStreamException reaches the caller.
                XQEXMLInputFactoryPool.getInstance().returnXMLInputFactory(xmlInputFactory);
            } catch (Exception ex) {
                // A failure to return the factory is reported only when the reader was built. In
                // that case the new reader is lost and the caller gets the wrapped runtime
                // exception instead.
                if (success) {
                    throw XQERuntimeException.wrap(ex);
                }
            }
        }
    }
    
    
    /**
     * Creates a new instance of XMLStreamReader for a <code>Reader</code>.
     * The instance will be called with the following configuration:
     * <ul>
     * <li>Validation = false
     * <li>Namespace Aware = true
     * <li>Coalesce Events = false
     * </ul>
     * @param   reader  the instance of Reader.
     * @return  the new instance of XMLStreamReader.
     * @throws  XMLStreamException          if there is a parsing error.
     */
    public static XMLStreamReader createXMLStreamReader(Reader reader) throws XMLStreamException {
        XMLInputFactory xmlInputFactory = null;
        // The same borrow, configure, create and return order is used as for the InputStream
        // overload. A non-null returnedReader takes the place of the success flag when deciding
        // whether a return failure is rethrown.
        XMLStreamReader returnedReader;
        
        try {
            xmlInputFactory = XQEXMLInputFactoryPool.getInstance().borrowXMLInputFactory();
            returnedReader = null;
        } catch (Exception ex) {
            throw XQERuntimeException.wrap(ex);
        }
        try {
            configureInputFactory(xmlInputFactory, false, true, false);
            returnedReader = xmlInputFactory.createXMLStreamReader(reader);
            return returnedReader;
        } finally {
            try {
                // Return failures are rethrown only when creation succeeded, so a creation error
                // is never hidden by a pool error.
                XQEXMLInputFactoryPool.getInstance().returnXMLInputFactory(xmlInputFactory);
            } catch (Exception ex) {
                if (null != returnedReader) {
                    throw XQERuntimeException.wrap(ex);
                }
            }
        }
    }
    

    /**
     * Creates a new instance of XMLStreamReader for a <code>String</code>.
     * The instance will be called with the following configuration:
     * <ul>
     * <li>Validation = false
     * <li>Namespace Aware = true
     * <li>Coalesce Events = false
     * </ul>
     * @param   documentString  the String representing the document to be streamed.
     * @return  the new instance of XMLStreamReader.
     * @throws  XMLStreamException          if there is a parsing error.
     */
    public static XMLStreamReader createXMLStreamReader(String documentString) throws XMLStreamException {
        XMLInputFactory xmlInputFactory = null;
        XMLStreamReader returnedReader;
        
        try {
            xmlInputFactory = XQEXMLInputFactoryPool.getInstance().borrowXMLInputFactory();
            returnedReader = null;
        } catch (Exception ex) {
            throw XQERuntimeException.wrap(ex);
        }
        try {
            configureInputFactory(xmlInputFactory, false, true, false);
            // The whole document must already be in memory. The StringReader wraps it without
            // copying, and the parsing itself happens as the returned reader is advanced.
            returnedReader = xmlInputFactory.createXMLStreamReader(new StringReader(documentString));
            return returnedReader;
        } finally {
            try {
                XQEXMLInputFactoryPool.getInstance().returnXMLInputFactory(xmlInputFactory);
            } catch (Exception ex) {
                if (null != returnedReader) {
                    throw XQERuntimeException.wrap(ex);
                }
            }
        }
    }
    
    
    /**
     * Creates a new instance of XMLEventReader for an <code>InputStream</code>.
     * The instance will be called with the following configuration:
     * <ul>
     * <li>Validation = false
     * <li>Namespace Aware = true
     * <li>Coalesce Events = false
     * </ul>
     * @param   inputStream  the instance of InputStream.
     * @return  the new instance of XMLEventReader.
     * @throws  XMLStreamException          if there is a parsing error.
     */
    public static XMLEventReader createXMLEventReader(InputStream inputStream) throws XMLStreamException {
        XMLInputFactory xmlInputFactory = null;
        XMLEventReader returnedReader;
        
        try {
            xmlInputFactory = XQEXMLInputFactoryPool.getInstance().borrowXMLInputFactory();
            returnedReader = null;
        } catch (Exception ex) {
            throw XQERuntimeException.wrap(ex);
        }
        try {
            configureInputFactory(xmlInputFactory, false, true, false);
            // Event readers are built from the same pooled, freshly configured factory as stream
            // readers. Because of that, validation, namespace and coalescing settings match the
            // stream reader overloads.
            returnedReader = xmlInputFactory.createXMLEventReader(inputStream);
            return returnedReader;
        } finally {
            try {
                XQEXMLInputFactoryPool.getInstance().returnXMLInputFactory(xmlInputFactory);
            } catch (Exception ex) {
                if (null != returnedReader) {
                    throw XQERuntimeException.wrap(ex);
                }
            }
        }
    }
    
    
    /**
     * Creates a new instance of XMLEventReader for a <code>Reader</code>.
     * The instance will be called with the following configuration:
     * <ul>
     * <li>Validation = false
     * <li>Namespace Aware = true
     * <li>Coalesce Events = false
     * </ul>
     * @param   reader  the instance of Reader.
     * @return  the new instance of XMLEventReader.
     * @throws  XMLStreamException          if there is a parsing error.
     */
    public static XMLEventReader createXMLEventReader(Reader reader) throws XMLStreamException {
        XMLInputFactory xmlInputFactory = null;
        XMLEventReader returnedReader;
        
        try {
            xmlInputFactory = XQEXMLInputFactoryPool.getInstance().borrowXMLInputFactory();
            returnedReader = null;
        } catch (Exception ex) {
            throw XQERuntimeException.wrap(ex);
        }
        try {
            configureInputFactory(xmlInputFactory, false, true, false);
            returnedReader = xmlInputFactory.createXMLEventReader(reader);
            return returnedReader;
        } finally {
            try {
                XQEXMLInputFactoryPool.getInstance().returnXMLInputFactory(xmlInputFactory);
            } catch (Exception ex) {
                if (null != returnedReader) {
                    throw XQERuntimeException.wrap(ex);
                }
            }
        }
    }

    
    /**
     * Creates a new instance of XMLEventReader for a <code>String</code>.
     * The instance will be called with the following configuration:
     * <ul>
     * <li>Validation = false
     * <li>Namespace Aware = true
     * <li>Coalesce Events = false
     * </ul>
     * @param   documentString  the String representing the document to be streamed.
     * @return  the new instance of XMLEventReader.
     * @throws  XMLStreamException          if there is a parsing error.
     */
    public static XMLEventReader createXMLEventReader(String documentString) throws XMLStreamException {
        XMLInputFactory xmlInputFactory = null;
        XMLEventReader returnedReader;
        
        try {
            xmlInputFactory = XQEXMLInputFactoryPool.getInstance().borrowXMLInputFactory();
            returnedReader = null;
        } catch (Exception ex) {
            throw XQERuntimeException.wrap(ex);
        }
        try {
            configureInputFactory(xmlInputFactory, false, true, false);
            returnedReader = xmlInputFactory.createXMLEventReader(new StringReader(documentString));
            return returnedReader;
        } finally {
            try {
                XQEXMLInputFactoryPool.getInstance().returnXMLInputFactory(xmlInputFactory);
            } catch (Exception ex) {
                if (null != returnedReader) {
                    throw XQERuntimeException.wrap(ex);
                }
            }
        }
    }
    
    
    /**
     * Creates a new instance of XMLEventReader for a <code>XMLStreamReader</code>.
     * The instance will be called with the following configuration:
     * <ul>
     * <li>Validation = false
     * <li>Namespace Aware = true
     * <li>Coalesce Events = false
     * </ul>
     * @param   streamReader  the instance of XMLStreamReader.
     * @return  the new instance of XMLEventReader.
     * @throws  XMLStreamException          if there is a parsing error.
     */
    public static XMLEventReader createXMLEventReader(XMLStreamReader streamReader) throws XMLStreamException {
        XMLInputFactory xmlInputFactory = null;
        XMLEventReader returnedReader;
        
        try {
            xmlInputFactory = XQEXMLInputFactoryPool.getInstance().borrowXMLInputFactory();
            returnedReader = null;
        } catch (Exception ex) {
            throw XQERuntimeException.wrap(ex);
        }
        try {
            configureInputFactory(xmlInputFactory, false, true, false);
            // The settings are applied to the factory, but the event reader wraps a stream reader
            // that already exists. Whatever configuration that reader was built with is what
            // actually applies to parsing.
            returnedReader = xmlInputFactory.createXMLEventReader(streamReader);
            return returnedReader;
        } finally {
            try {
                XQEXMLInputFactoryPool.getInstance().returnXMLInputFactory(xmlInputFactory);
            } catch (Exception ex) {
                if (null != returnedReader) {
                    throw XQERuntimeException.wrap(ex);
                }
            }
        }
    }
    
    
    /**
     * Creates a new instance of XMLStreamWriter for a <code>OutputStream</code>.
     * The instance will be called with the following configuration:
     * <ul>
     * <li>Repairing Namespaces = false
     * </ul>
     * @param   outputStream    the instance of OutputStream.
     * @return  the new instance of XMLStreamWriter.
     * @throws  XMLStreamException          if the writer cannot be created.
     */
    public static XMLStreamWriter createXMLStreamWriter(OutputStream outputStream) throws XMLStreamException {
        XMLOutputFactory xmlOutputFactory = null;
        // The writer overloads use the same borrow, configure, create and return order as the
        // reader overloads, with the output factory pool instead.
        XMLStreamWriter returnedWriter;
        
        try {
            xmlOutputFactory = XQEXMLOutputFactoryPool.getInstance().borrowXMLOutputFactory();
            returnedWriter = null;
        } catch (Exception ex) {
            throw XQERuntimeException.wrap(ex);
        }
        try {
            // Namespace repairing is turned off on every borrow. Callers must therefore write
            // their own namespace declarations and prefixes.
            configureOutputFactory(xmlOutputFactory, false);
            returnedWriter = xmlOutputFactory.createXMLStreamWriter(outputStream);
            return returnedWriter;
        } finally {
            try {
                // The factory is always returned. A return failure is raised only when the writer
                // was built, so an earlier creation error is not replaced.
                XQEXMLOutputFactoryPool.getInstance().returnXMLOutputFactory(xmlOutputFactory);
            } catch (Exception ex) {
                if (null != returnedWriter) {
                    throw XQERuntimeException.wrap(ex);
                }
            }
        }
    }
    
    
    /**
     * Creates a new instance of XMLStreamWriter for a <code>Writer</code>.
     * The instance will be called with the following configuration:
     * <ul>
     * <li>Repairing Namespaces = false
     * </ul>
     * @param   writer  the instance of Writer.
     * @return  the new instance of XMLStreamWriter.
     * @throws  XMLStreamException          if the writer cannot be created.
     */
    public static XMLStreamWriter createXMLStreamWriter(Writer writer) throws XMLStreamException {
        XMLOutputFactory xmlOutputFactory = null;
        XMLStreamWriter returnedWriter;
        
        try {
            xmlOutputFactory = XQEXMLOutputFactoryPool.getInstance().borrowXMLOutputFactory();
            returnedWriter = null;
        } catch (Exception ex) {
            throw XQERuntimeException.wrap(ex);
        }
        try {
            configureOutputFactory(xmlOutputFactory, false);
            returnedWriter = xmlOutputFactory.createXMLStreamWriter(writer);
            return returnedWriter;
        } finally {
            try {
                XQEXMLOutputFactoryPool.getInstance().returnXMLOutputFactory(xmlOutputFactory);
            } catch (Exception ex) {
                if (null != returnedWriter) {
                    throw XQERuntimeException.wrap(ex);
                }
            }
        }
    }
    
    
    /**
     * Creates a new instance of XMLEventWriter for a <code>OutputStream</code>.
     * The instance will be called with the following configuration:
     * <ul>
     * <li>Repairing Namespaces = false
     * </ul>
     * @param   outputStream    the instance of OutputStream.
     * @return  the new instance of XMLEventWriter.
     * @throws  XMLStreamException          if the writer cannot be created.
     */
    public static XMLEventWriter createXMLEventWriter(OutputStream outputStream) throws XMLStreamException {
        XMLOutputFactory xmlOutputFactory = null;
        XMLEventWriter returnedWriter;
        
        try {
            xmlOutputFactory = XQEXMLOutputFactoryPool.getInstance().borrowXMLOutputFactory();
            returnedWriter = null;
        } catch (Exception ex) {
            throw XQERuntimeException.wrap(ex);
        }
        try {
            configureOutputFactory(xmlOutputFactory, false);
            returnedWriter = xmlOutputFactory.createXMLEventWriter(outputStream);
            return returnedWriter;
        } finally {
            try {
                XQEXMLOutputFactoryPool.getInstance().returnXMLOutputFactory(xmlOutputFactory);
            } catch (Exception ex) {
                if (null != returnedWriter) {
                    throw XQERuntimeException.wrap(ex);
                }
            }
        }
    }
    
    
    /**
     * Creates a new instance of XMLEventWriter for a <code>Writer</code>.
     * The instance will be called with the following configuration:
     * <ul>
     * <li>Repairing Namespaces = false
     * </ul>
     * @param   writer  the instance of Writer.
     * @return  the new instance of XMLEventWriter.
     * @throws  XMLStreamException          if the writer cannot be created.
     */
    public static XMLEventWriter createXMLEventWriter(Writer writer) throws XMLStreamException {
        XMLOutputFactory xmlOutputFactory = null;
        XMLEventWriter returnedWriter;
        
        try {
            xmlOutputFactory = XQEXMLOutputFactoryPool.getInstance().borrowXMLOutputFactory();
            returnedWriter = null;
        } catch (Exception ex) {
            throw XQERuntimeException.wrap(ex);
        }
        try {
            configureOutputFactory(xmlOutputFactory, false);
            returnedWriter = xmlOutputFactory.createXMLEventWriter(writer);
            return returnedWriter;
        } finally {
            try {
                XQEXMLOutputFactoryPool.getInstance().returnXMLOutputFactory(xmlOutputFactory);
            } catch (Exception ex) {
                if (null != returnedWriter) {
                    throw XQERuntimeException.wrap(ex);
                }
            }
        }
    }
    
    
    /**
     * Creates a new instance of XMLEventWriter for a <code>XMLStreamWriter</code>.
     * The instance will be called with the following configuration:
     * <ul>
     * <li>Repairing Namespaces = false
     * </ul>
     * @param   streamWriter    the instance of XMLStreamWriter.
     * @return  the new instance of XMLEventWriter.
     * @throws  UnsupportedOperationException if the IBM event writer implementation is not available.
     * @throws  XMLStreamException          if the writer cannot be created.
     */
    public static XMLEventWriter createXMLEventWriter(XMLStreamWriter streamWriter) throws XMLStreamException {
        // This check comes before any borrowing so that a missing IBM implementation never touches
        // the pool. Without the constructor there is no alternative path, and the call fails with
        // UnsupportedOperationException.
        if (null == newXMLEventWriterImplCtor) {
            throw new UnsupportedOperationException();
        }
        XMLOutputFactory xmlOutputFactory = null;
        XMLEventWriter returnedWriter;
        // Unlike the other overloads, this one gathers exceptions instead of using finally. The
        // first exception wins: a creation failure is kept even if returning the factory also
        // fails.
        Exception exception;
        
        try {
            xmlOutputFactory = XQEXMLOutputFactoryPool.getInstance().borrowXMLOutputFactory();
            returnedWriter = null;
            exception = null;
        } catch (Exception ex) {
            throw XQERuntimeException.wrap(ex);
        }
        try {
            configureOutputFactory(xmlOutputFactory, false);
            // The borrowed factory is passed to the IBM writer constructor and then returned to
            // the pool right afterwards. Any use of the factory inside the new writer therefore
            // relies on that pooled instance.
            returnedWriter = (XMLEventWriter)newXMLEventWriterImplCtor.newInstance(xmlOutputFactory, streamWriter);
        } catch (Exception ex) {
            exception = ex;
        }
        try {
            // The factory goes back to the pool on both the success and the failure path before
            // anything is thrown.
            XQEXMLOutputFactoryPool.getInstance().returnXMLOutputFactory(xmlOutputFactory);
        } catch (Exception ex) {
            if (null == exception) {
                exception = ex;
            }
        }
        // A pool return failure is reported only if creation did not already fail. On any failure
        // the writer built so far is dropped.
        if (null != exception) {
            throw XQERuntimeException.wrap(exception);
        }
        return returnedWriter;
    }
    
    
    /**
     * Configure the specified XMLInputFactory to have the supplied properties
     * specified as parameters.  External entities are never resolved.
     * @param theFactory the factory to configure.
     * @param isValidating the validating setting.
     * @param isNamespaceAware the namespace aware setting.
     * @param isCoalescing the coalescing setting
     */
    public static void configureInputFactory(XMLInputFactory theFactory, 
                                             boolean isValidating,
                                             boolean isNamespaceAware,
                                             boolean isCoalescing) { 
        // Each property is set on every call, so a pooled factory never keeps settings from an
        // earlier borrower. An implementation that does not support one of these properties throws
        // IllegalArgumentException from setProperty.
        theFactory.setProperty(XMLInputFactory.IS_VALIDATING, Boolean.valueOf(isValidating));
        theFactory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.valueOf(isNamespaceAware));
        theFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.valueOf(isCoalescing));
        // External entity support is forced off whatever the arguments are, so external entities
        // are not resolved while parsing.
        theFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    }
    
    
    /**
     * Configure the specified XMLOutputFactory to have the supplied properties
     * specified as parameters.
     * @param theFactory the factory to configure.
     * @param isRepairingNamespaces namespace repair setting.
     */
    public static void configureOutputFactory(XMLOutputFactory theFactory, 
                                              boolean isRepairingNamespaces) {
        theFactory.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, Boolean.valueOf(isRepairingNamespaces));        
    }
    
    
    /**
     * Tests whether the <code>XMLStreamReader</code> is on a start element.  
     * @param reader the reader to query.
     * @return true if the reader is on a start element.
     * @see StaxUtil#moveToElement(XMLStreamReader)
     * @see StaxUtil#moveToElement(XMLStreamReader, int) 
     * @see StaxUtil#moveToElement(XMLStreamReader, String) 
     * @see StaxUtil#moveToElement(XMLStreamReader, String, int)
     * @see StaxUtil#moveToElement(XMLStreamReader, QName) 
     * @see StaxUtil#moveToElement(XMLStreamReader, QName, int) 
     */
    public static boolean testOnStartElement(XMLStreamReader reader) {
        // Only the reader's current event is examined. The reader is not moved.
        return XMLStreamConstants.START_ELEMENT == reader.getEventType();
    }
    
    
    /**
     * Tests whether the <code>XMLStreamReader</code> is on a start element of
     * the specified name.  The function returns <code>true</code> when an element 
     * start event is found with a local name that equals <code>localName</code>. 
     * @param reader the reader to query.
     * @return true if the reader is on a start element.
     * @see StaxUtil#moveToElement(XMLStreamReader)
     * @see StaxUtil#moveToElement(XMLStreamReader, int) 
     * @see StaxUtil#moveToElement(XMLStreamReader, String) 
     * @see StaxUtil#moveToElement(XMLStreamReader, String, int)
     * @see StaxUtil#moveToElement(XMLStreamReader, QName) 
     * @see StaxUtil#moveToElement(XMLStreamReader, QName, int) 
     */
    public static boolean testOnStartElement(XMLStreamReader reader, String localName) {
        // The START_ELEMENT test runs first. This matters because getLocalName throws
        // IllegalStateException on events that have no name. Namespace is ignored, and a null
        // localName never matches.
        return XMLStreamConstants.START_ELEMENT == reader.getEventType() && 
               reader.getLocalName().equals(localName);
    }
    
    
    /**
     * Tests whether the <code>XMLStreamReader</code> is on a start element of
     * the specified name.  The function returns <code>true</code> when an element 
     * start event is found with a QName that equals <code>name</code>. 
     * @param reader the reader to query.
     * @return true if the reader is on a start element.
     * @see StaxUtil#moveToElement(XMLStreamReader)
     * @see StaxUtil#moveToElement(XMLStreamReader, int) 
     * @see StaxUtil#moveToElement(XMLStreamReader, String) 
     * @see StaxUtil#moveToElement(XMLStreamReader, String, int)
     * @see StaxUtil#moveToElement(XMLStreamReader, QName) 
     * @see StaxUtil#moveToElement(XMLStreamReader, QName, int) 
     */
    public static boolean testOnStartElement(XMLStreamReader reader, QName name) {
        // QName equality compares namespace URI and local part but not prefix, so a:x and b:x
        // match when both prefixes are bound to the same URI.
        return XMLStreamConstants.START_ELEMENT == reader.getEventType() && 
               reader.getName().equals(name);
    }
    
    
    /**
     * Tests whether the <code>XMLStreamReader</code> is on an end element.
     * @param reader the reader to query.
     * @return true if the reader is on an end element.
     * @see StaxUtil#moveToEndElement(XMLStreamReader)
     * @see StaxUtil#moveToEndElement(XMLStreamReader, int) 
     * @see StaxUtil#moveToEndElement(XMLStreamReader, String) 
     * @see StaxUtil#moveToEndElement(XMLStreamReader, String, int)
     * @see StaxUtil#moveToEndElement(XMLStreamReader, QName) 
     * @see StaxUtil#moveToEndElement(XMLStreamReader, QName, int) 
     */
    public static boolean testOnEndElement(XMLStreamReader reader) {
        // Only the current event is examined. The reader is not moved.
        return XMLStreamConstants.END_ELEMENT == reader.getEventType();
    }
    
    
    /**
     * Tests whether the <code>XMLStreamReader</code> is on an end element of
     * the specified name.  The function returns <code>true</code> when an element 
     * end event is found with a local name that equals <code>localName</code>. 
     * @param reader the reader to query.
     * @return true if the reader is on an end element.
     * @see StaxUtil#moveToEndElement(XMLStreamReader)
     * @see StaxUtil#moveToEndElement(XMLStreamReader, int) 
     * @see StaxUtil#moveToEndElement(XMLStreamReader, String) 
     * @see StaxUtil#moveToEndElement(XMLStreamReader, String, int)
     * @see StaxUtil#moveToEndElement(XMLStreamReader, QName) 
     * @see StaxUtil#moveToEndElement(XMLStreamReader, QName, int) 
     */
    public static boolean testOnEndElement(XMLStreamReader reader, String localName) {
        // The END_ELEMENT test is checked first so that getLocalName is only called where a name
        // exists.
        return XMLStreamConstants.END_ELEMENT == reader.getEventType() && 
               reader.getLocalName().equals(localName);
    }
    
    
    /**
     * Tests whether the <code>XMLStreamReader</code> is on an end element of
     * the specified name.  The function returns <code>true</code> when an element 
     * end event is found with a QName that equals <code>name</code>. 
     * @param reader the reader to query.
     * @return true if the reader is on an end element.
     * @see StaxUtil#moveToEndElement(XMLStreamReader)
     * @see StaxUtil#moveToEndElement(XMLStreamReader, int) 
     * @see StaxUtil#moveToEndElement(XMLStreamReader, String) 
     * @see StaxUtil#moveToEndElement(XMLStreamReader, String, int)
     * @see StaxUtil#moveToEndElement(XMLStreamReader, QName) 
     * @see StaxUtil#moveToEndElement(XMLStreamReader, QName, int) 
     */
    public static boolean testOnEndElement(XMLStreamReader reader, QName name) {
        // QName equality ignores the prefix and compares namespace URI and local part only.
        return XMLStreamConstants.END_ELEMENT == reader.getEventType() && 
               reader.getName().equals(name);
    }
    
    
    /**
     * Moves the <code>XMLStreamReader</code> to the next start tag.  The 
     * current event is never matched.
     * @param reader the reader to advance.
     * @return true if a start tag is found.
     * @see StaxUtil#testOnStartElement(XMLStreamReader)
     * @see StaxUtil#testOnStartElement(XMLStreamReader, String) 
     * @see StaxUtil#testOnStartElement(XMLStreamReader, QName) 
     */
    public static boolean moveToElement(XMLStreamReader reader) throws XMLStreamException {
        // next is called before the first test, so a reader already on a start element moves on to
        // the following one. When END_DOCUMENT is reached the reader is left there and false is
        // returned.
        for (int event = reader.next(); event != XMLStreamConstants.END_DOCUMENT; event = reader.next()) {
            if (XMLStreamConstants.START_ELEMENT == event) {
                return true;
            }
        }
        return false;
    }
    
    
    /**
     * Moves the <code>XMLStreamReader</code> to the next start element at the 
     * specified depth, counted relative to the current position.
     * @param reader the reader to advance.
     * @param depth the depth at which the element must occur.
     * @return true if a start element is found.
     * @see StaxUtil#testOnStartElement(XMLStreamReader)
     * @see StaxUtil#testOnStartElement(XMLStreamReader, String) 
     * @see StaxUtil#testOnStartElement(XMLStreamReader, QName) 
     */
    public static boolean moveToElement(XMLStreamReader reader, int depth) throws XMLStreamException {
        // The depth is counted relative to the starting event. Each start adds one and each end
        // subtracts one. For example, on the start of <a> in <a><b><c/></b></a>, a depth of 1
        // stops at <b> and a depth of 2 stops at <c>.
        int depthChange = 0;
        
        for (int event = reader.next(); event != XMLStreamConstants.END_DOCUMENT; event = reader.next()) {
            if (XMLStreamConstants.START_ELEMENT == event) {
                // The increment runs before the comparison, so the first child start is depth 1. A
                // depth of 0 or less never matches, and the reader runs to END_DOCUMENT.
                if (depth == ++depthChange) {
                    return true;
                }
            } else if (XMLStreamConstants.END_ELEMENT == event) {
                // Closing an element lowers the count, so siblings at the target depth are found
                // too. Once the scan climbs above the start point the count goes negative. It can
                // then match again only after enough starts bring it back.
                --depthChange;
            }
        }
        return false;
    }
    
    
    /**
     * Moves the <code>XMLStreamReader</code> to the next start element having 
     * the specified local name.  The namespace is ignored; for example, an 
     * element &lt;this:element&gt; would be matched by calling 
     * <code>moveToElement(reader, "element");</code> 
     * @param reader the reader to advance.
     * @param localName the local name of the element.
     * @return true if matching start element is found.
     * @see StaxUtil#testOnStartElement(XMLStreamReader)
     * @see StaxUtil#testOnStartElement(XMLStreamReader, String) 
     * @see StaxUtil#testOnStartElement(XMLStreamReader, QName) 
     */
    public static boolean moveToElement(XMLStreamReader reader, String localName) throws XMLStreamException {
        // Only local names are compared, so an element in any namespace with this local name stops
        // the scan.
        for (int event = reader.next(); event != XMLStreamConstants.END_DOCUMENT; event = reader.next()) {
            if (XMLStreamConstants.START_ELEMENT == event) {
                if (reader.getLocalName().equals(localName)) {
                    return true;
                }
            } 
        }
        return false;
    }
    
    
    /**
     * Moves the <code>XMLStreamReader</code> to the next start element with the 
     * specified local name at the specified depth, counted relative to the 
     * current position.  The namespace is ignored; for example, an 
     * element &lt;this:element&gt; would be matched by calling 
     * <code>moveToElement(reader, "element", depth);</code> 
     * @param reader the reader to advance.
     * @param localName the local name of the element.
     * @param depth the depth at which the element must occur.
     * @return true if matching start element is found.
     * @see StaxUtil#testOnStartElement(XMLStreamReader)
     * @see StaxUtil#testOnStartElement(XMLStreamReader, String) 
     * @see StaxUtil#testOnStartElement(XMLStreamReader, QName) 
     */
    public static boolean moveToElement(XMLStreamReader reader, String localName, int depth) throws XMLStreamException {
        int depthChange = 0;
        
        for (int event = reader.next(); event != XMLStreamConstants.END_DOCUMENT; event = reader.next()) {
            if (XMLStreamConstants.START_ELEMENT == event) {
                // When the depth matches but the name does not, scanning goes on. Later siblings
                // at the same depth are still tried. For example, depth 1 with "c" in
                // <a><b/><c/></a> skips <b> and stops at <c>.
                if (depth == ++depthChange) {
                    if (reader.getLocalName().equals(localName)) {
                        return true;
                    }
                }
            } else if (XMLStreamConstants.END_ELEMENT == event) {
                --depthChange;
            }
        }
        return false;
    }
    
    
    /**
     * Moves the <code>XMLStreamReader</code> to the next start element having 
     * the specified QName.
     * @param reader the reader to advance.
     * @param name the QName of the element.
     * @return true if matching start element is found.
     * @see StaxUtil#testOnStartElement(XMLStreamReader)
     * @see StaxUtil#testOnStartElement(XMLStreamReader, String) 
     * @see StaxUtil#testOnStartElement(XMLStreamReader, QName) 
     */
    public static boolean moveToElement(XMLStreamReader reader, QName name) throws XMLStreamException {
        for (int event = reader.next(); event != XMLStreamConstants.END_DOCUMENT; event = reader.next()) {
            if (XMLStreamConstants.START_ELEMENT == event) {
                // The namespace URI and local part must both match. A name with no namespace
                // matches only elements that are not in any namespace.
                if (reader.getName().equals(name)) {
                    return true;
                }
            } 
        }
        return false;
    }
    
    
    /**
     * Moves the <code>XMLStreamReader</code> to the next start element with the 
     * specified QName at the specified depth, counted relative to the current 
     * position.
     * @param reader the reader to advance.
     * @param name the QName of the element.
     * @param depth the depth at which the element must occur.
     * @return true if matching start element is found.
     * @see StaxUtil#testOnStartElement(XMLStreamReader)
     * @see StaxUtil#testOnStartElement(XMLStreamReader, String) 
     * @see StaxUtil#testOnStartElement(XMLStreamReader, QName) 
     */
    public static boolean moveToElement(XMLStreamReader reader, QName name, int depth) throws XMLStreamException {
        int depthChange = 0;
        
        for (int event = reader.next(); event != XMLStreamConstants.END_DOCUMENT; event = reader.next()) {
            if (XMLStreamConstants.START_ELEMENT == event) {
                // The depth is checked before the name. An element with the right QName at any
                // other depth is passed over.
                if (depth == ++depthChange) {
                    if (reader.getName().equals(name)) {
                        return true;
                    }
                }
            } else if (XMLStreamConstants.END_ELEMENT == event) {
                --depthChange;
            }
        }
        return false;
    }
    
    
    /**
     * Advances <code>XMLStreamReader</code> to the end of the current element.
     * @param reader the reader to advance.
     * @return true if an end element tag if found.
     * @throws XMLStreamException if there is a problem accessing the reader.
     * @see #moveToEndElement(XMLStreamReader)
     * @see #moveToEndElement(XMLStreamReader, String)
     * @see #moveToEndElement(XMLStreamReader, QName) 
     */
    public static boolean skipElement(XMLStreamReader reader) throws XMLStreamException {
        int event;  
        int depthChange = 0;

        // require throws XMLStreamException unless the reader is on a start element, so calling
        // this from any other event fails before anything is read.
        reader.require(XMLStreamConstants.START_ELEMENT, null, null);
        event = reader.next();
        while (event != XMLStreamConstants.END_DOCUMENT) {
            if (XMLStreamConstants.START_ELEMENT == event) {
                // Nested starts are counted, so the end tags of descendants do not end the skip.
                ++depthChange; 
            } else if (XMLStreamConstants.END_ELEMENT == event) {
                // The count reaches -1 only at the end tag that matches the starting element. For
                // <a><b/></a> starting on <a>, the start of b gives 1, the end of b gives 0, and
                // the end of a gives -1, where the scan stops.
                if (--depthChange == -1) {
                    return true;
                }
            }
            event = reader.next();
        }
        // False is returned only on truncated input that reaches END_DOCUMENT. A well-formed
        // parser normally throws before that happens.
        return false;
    }
    
    
    /**
     * Advances <code>XMLStreamReader</code> to the next end element, at 
     * any depth.
     * @param reader the reader to advance.
     * @return true if an end element tag if found.
     * @throws XMLStreamException if there is a problem accessing the reader.
     * @see #skipElement(XMLStreamReader)
     * @see #moveToEndElement(XMLStreamReader, String)
     * @see #moveToEndElement(XMLStreamReader, QName) 
     */
    public static boolean moveToEndElement(XMLStreamReader reader) throws XMLStreamException {
        // This stops at the first end tag of any element, including a descendant's. It is not
        // necessarily the end of the current element.
        for (int event = reader.next(); event != XMLStreamConstants.END_DOCUMENT; event = reader.next()) {
            if (XMLStreamConstants.END_ELEMENT == event) {
                return true; 
            } 
        }
        return false;
    }
    
    
    /**
     * Advances <code>XMLStreamReader</code> to the next end element at the 
     * specified depth.
     * @param reader the reader to advance.
     * @param depth the depth at which the element occurs.
     * @return true if an end element tag if found.
     * @throws XMLStreamException if there is a problem accessing the reader.
     * @see #skipElement(XMLStreamReader)
     * @see #moveToEndElement(XMLStreamReader, String)
     * @see #moveToEndElement(XMLStreamReader, QName) 
     */
    public static boolean moveToEndElement(XMLStreamReader reader, int depth) throws XMLStreamException {
        int depthChange = 0;
        
        for (int event = reader.next(); event != XMLStreamConstants.END_DOCUMENT; event = reader.next()) {
            if (XMLStreamConstants.END_ELEMENT == event) {
                // The comparison happens before the decrement. On the start of <a> in <a><b/></a>,
                // depth 0 skips the end of b (the count is 1 there) and stops at the end of a
                // (count 0). Depth 1 stops at the end of b.
                if (depth == depthChange) {
                    return true;
                }
                // Each end tag that does not match lowers the count, so once the scan passes the
                // starting element's end, negative depths become reachable.
                --depthChange;
            } else if (XMLStreamConstants.START_ELEMENT == event) {
                ++depthChange;
            }
        }
        return false;
    }
    
    
    /**
     * Advances <code>XMLStreamReader</code> to the next end element with the 
     * specified local name, at any depth.
     * @param reader the reader to advance.
     * @param localName the local name of the element.
     * @return true if an end element tag if found.
     * @throws XMLStreamException if there is a problem accessing the reader.
     * @see #skipElement(XMLStreamReader)
     * @see #moveToEndElement(XMLStreamReader)
     * @see #moveToEndElement(XMLStreamReader, QName) 
     */
    public static boolean moveToEndElement(XMLStreamReader reader, String localName) throws XMLStreamException {
        for (int event = reader.next(); event != XMLStreamConstants.END_DOCUMENT; event = reader.next()) {
            if (XMLStreamConstants.END_ELEMENT == event) {
                // The name is compared on end tags only. The first end tag with this local name
                // stops the scan, at any nesting level.
                if (reader.getLocalName().equals(localName)) {
                    return true; 
                }
            } 
        }
        return false;
    }
    
    
    /**
     * Advances <code>XMLStreamReader</code> to the next end element with the 
     * specified local name at the specified depth.
     * @param reader the reader to advance.
     * @param localName the local name of the element.
     * @param depth the depth at which the element occurs.
     * @return true if an end element tag if found.
     * @throws XMLStreamException if there is a problem accessing the reader.
     * @see #skipElement(XMLStreamReader)
     * @see #moveToEndElement(XMLStreamReader)
     * @see #moveToEndElement(XMLStreamReader, QName) 
     */
    public static boolean moveToEndElement(XMLStreamReader reader, String localName, int depth) throws XMLStreamException {
        int depthChange = 0;
        
        for (int event = reader.next(); event != XMLStreamConstants.END_DOCUMENT; event = reader.next()) {
            if (XMLStreamConstants.END_ELEMENT == event) {
                // Here the decrement happens before the comparison. On the start of <a> in
                // <a><b/></a>, the end of b gives 0 and the end of a gives -1. So depth -1 reaches
                // a's own end tag, and depth 0 reaches a direct child's end tag.
                if (--depthChange == depth) {
                    // When the depth matches but the name does not, the scan continues and keeps
                    // tracking depth.
                    if (reader.getLocalName().equals(localName)) {
                        return true; 
                    }
                }
            } else if (XMLStreamConstants.START_ELEMENT == event) {
                ++depthChange;
            }
        }
        return false;
    }
    
    
    /**
     * Advances <code>XMLStreamReader</code> to the next end element with the 
     * specified QName, at any depth.
     * @param reader the reader to advance.
     * @param name the QName of the element.
     * @return true if an end element tag if found.
     * @throws XMLStreamException if there is a problem accessing the reader.
     * @see #skipElement(XMLStreamReader)
     * @see #moveToEndElement(XMLStreamReader)
     * @see #moveToEndElement(XMLStreamReader, String)
     */
    public static boolean moveToEndElement(XMLStreamReader reader, QName name) throws XMLStreamException {
        for (int event = reader.next(); event != XMLStreamConstants.END_DOCUMENT; event = reader.next()) {
            if (XMLStreamConstants.END_ELEMENT == event) {
                // Both namespace URI and local part must match. The prefix is not compared.
                if (reader.getName().equals(name)) {
                    return true; 
                }
            } 
        }
        return false;
    }
    
    
    /**
     * Advances <code>XMLStreamReader</code> to the next end element with the 
     * specified QName at the specified depth.
     * @param reader the reader to advance.
     * @param name the QName of the element.
     * @param depth the depth at which the element occurs.
     * @return true if an end element tag if found.
     * @throws XMLStreamException if there is a problem accessing the reader.
     * @see #skipElement(XMLStreamReader)
     * @see #moveToEndElement(XMLStreamReader)
     * @see #moveToEndElement(XMLStreamReader, String) 
     */
    public static boolean moveToEndElement(XMLStreamReader reader, QName name, int depth) throws XMLStreamException {
        int depthChange = 0;
        
        for (int event = reader.next(); event != XMLStreamConstants.END_DOCUMENT; event = reader.next()) {
            if (XMLStreamConstants.END_ELEMENT == event) {
                // The count is decremented before the comparison, as in the String overload.
                // Starting on <a>, depth -1 reaches </a> and depth 0 reaches the end tags of a's
                // direct children.
                if (--depthChange == depth) {
                    if (reader.getName().equals(name)) {
                        return true; 
                    }
                }
            } else if (XMLStreamConstants.START_ELEMENT == event) {
                ++depthChange;
            }
        }
        return false;
    }
    
    
    /**
     * Function to convert event types supplied by 
     * <code>XMLStreamReader.getEventType</code> to their string
     * representation.
     * @param eventType the event type.
     * @return the string constant as defined by the 
     *         <code>XMLStreamConstants</code> interface <code>final</code>
     *         fields.
     * @see XMLStreamConstants
     */
    public static String eventTypeToString(int eventType) {
        // Each name is the same text as the constant's field name in XMLStreamConstants, so the
        // output can be searched directly in logs.
        switch (eventType) {
            case XMLStreamConstants.START_ELEMENT: return "START_ELEMENT";
            case XMLStreamConstants.END_ELEMENT: return "END_ELEMENT";
            case XMLStreamConstants.PROCESSING_INSTRUCTION: return "PROCESSING_INSTRUCTION";
            case XMLStreamConstants.CHARACTERS: return "CHARACTERS";
            case XMLStreamConstants.COMMENT: return "COMMENT";
            case XMLStreamConstants.SPACE: return "SPACE";
            case XMLStreamConstants.START_DOCUMENT: return "START_DOCUMENT";
            case XMLStreamConstants.END_DOCUMENT: return "END_DOCUMENT";
            case XMLStreamConstants.ENTITY_REFERENCE: return "ENTITY_REFERENCE";
            case XMLStreamConstants.ATTRIBUTE: return "ATTRIBUTE";
            case XMLStreamConstants.DTD: return "DTD";
            case XMLStreamConstants.CDATA: return "CDATA";
            case XMLStreamConstants.NAMESPACE: return "NAMESPACE";
            case XMLStreamConstants.NOTATION_DECLARATION: return "NOTATION_DECLARATION";
            case XMLStreamConstants.ENTITY_DECLARATION: return "ENTITY_DECLARATION";
            // Values outside the defined StAX event constants are rejected rather than given a
            // placeholder name. Callers that log unknown events must catch
            // IllegalArgumentException.
            default: throw new IllegalArgumentException("eventType was out of range");
        }
    }
    
    /*
     * Static utility class; not instantiable.
     */
    private StaxUtil() {
        
    }
    
}
