/*
 * Builds one cache factory from a cacheFactory element read with StAX, plus any factories nested
 * inside its arguments. consume checks that the element holds exactly one cacheFactoryInstance
 * child and passes the element's name attribute down. consumeCacheFactoryInstance loads the named
 * class, then reads the args blocks. Each arg is parsed by consumeValue, which can recurse through
 * arrays and nested factory instances. The collected map is handed to the new instance once. The
 * result sits in a field that the caller reads through getFactoryInstance right after consume
 * returns.
 */
package com.norbevia.xqe.data.providers.olap.cache.config;

import com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCacheFactory;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.xml.stax.ChildElementIterator;
import com.norbevia.xqe.util.xml.stax.IStaxComponentHandler;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

class CacheFactoryHandler implements IStaxComponentHandler
{
    /**
     * Element names accepted in the factory structure, compared against the reader's local name so
     * namespaces are ignored.
     */
    private static final String CACHE_FACTORY_INSTANCE = "cacheFactoryInstance";
    private static final String ARGS = "args";
    private static final String ARG = "arg";
    
    /**
     * Value element names checked by consumeValue; each one picks the Java type the element text
     * is parsed into.
     */
    private static final String NULL = "null";
    private static final String BOOLEAN = "boolean";
    private static final String BYTE = "byte";
    private static final String SHORT = "short";
    private static final String INT = "int";
    private static final String LONG = "long";
    private static final String FLOAT = "float";
    private static final String DOUBLE = "double";
    private static final String STRING = "string";
    private static final String ARRAY = "array";
    
    private static final String CLASS = "class";
    private static final String NAME = "name";
    
    /**
     * Overwritten by every successful consume; if consume throws, the value from the previous call
     * stays.
     */
    private IOLAPMetadataCacheFactory factoryInstance = null;
    
    @Override
    public void consume(XMLStreamReader reader) throws XMLStreamException
    {
        // Optional; when absent, factoryName is null and no FACTORY_NAME entry is added to the
        // arguments.
        String factoryName = reader.getAttributeValue(null, NAME);
        
        /*
         * First child element must be cacheFactoryInstance
         */
        ChildElementIterator childIter = new ChildElementIterator(reader);        
        // The cacheFactory element must have exactly one child, and that child must be
        // cacheFactoryInstance.
        if(true == childIter.next()) {
            if(reader.getLocalName().equals(CACHE_FACTORY_INSTANCE)) {     
                factoryInstance = consumeCacheFactoryInstance(reader, factoryName);                
                
                // Any second child element after the instance is rejected.
                if(true == childIter.next()) {
                    throw new XQERuntimeException(
                        XQEMessageKeys.XML_UnexpectedXMLElementWithLoc,
                        reader.getName(),
                        reader.getLocation().getLineNumber(),
                        reader.getLocation().getColumnNumber());
                }
            }
            else {
                throw new XQERuntimeException(
                    XQEMessageKeys.XML_UnexpectedXMLElementWithLoc,
                    reader.getName(),
                    reader.getLocation().getLineNumber(),
                    reader.getLocation().getColumnNumber());
            }  
        }
        else {
            // Reached when cacheFactory has no child element at all.
            throw new XQERuntimeException(
                XQEMessageKeys.XML_MissingXMLElementWithLoc,
                CACHE_FACTORY_INSTANCE,
                reader.getLocation().getLineNumber(),
                reader.getLocation().getColumnNumber()); 
        }
    }

    public IOLAPMetadataCacheFactory getFactoryInstance()
    {
        return factoryInstance;
    }
    
    private IOLAPMetadataCacheFactory consumeCacheFactoryInstance(
            XMLStreamReader reader,
            String factoryName)
            throws XMLStreamException
    {
        /*
         * Expected attribute
         */
        String className = reader.getAttributeValue(null, CacheFactoryHandler.CLASS);

        // A missing class attribute is reported with the cacheFactoryInstance element name and the
        // reader's position.
        if(null == className) {
            throw new XQERuntimeException(
                XQEMessageKeys.XML_MissingXMLElementWithLoc,
                CACHE_FACTORY_INSTANCE,
                reader.getLocation().getLineNumber(),
                reader.getLocation().getColumnNumber());
        }

        Class<?> factoryClass = null;
        Map<String, Object> args = new HashMap<String, Object>();
	
        try { 
            // The class is resolved before the args children are read, so an unknown class name
            // fails before any argument is parsed. That failure is wrapped in a plain
            // RuntimeException.
            factoryClass = Class.forName(className); 
        }
        catch(ClassNotFoundException ex) {
            throw new RuntimeException(ex);
        }

        /*
         * Optional child elements: args elements
         */
        ChildElementIterator childIter = new ChildElementIterator(reader);
        // Zero or more args blocks are allowed, and all of them merge into the same map. An arg
        // name repeated in two blocks keeps the value from the later one.
        while (childIter.next()) {
            if (!CacheFactoryHandler.ARGS.equals(reader.getLocalName())) {
                throw new XQERuntimeException(
                    XQEMessageKeys.XML_UnexpectedXMLElementWithLoc,
                    reader.getName(),
                    reader.getLocation().getLineNumber(),
                    reader.getLocation().getColumnNumber());
            }
            consumeArgs(reader, args);
        }
        
	    IOLAPMetadataCacheFactory instance = null;
        try {
            // Needs a public no-argument constructor. A class that does not implement
            // IOLAPMetadataCacheFactory fails the cast here, and that ClassCastException is
            // wrapped like any other construction error.
            instance = (IOLAPMetadataCacheFactory) factoryClass.newInstance();
        }
        catch(Exception ex) {
            throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, ex);
        }
        
        if(null != factoryName) {
            // Put after the args are parsed, so it replaces any arg that is itself named
            // FACTORY_NAME.
            args.put("FACTORY_NAME", factoryName); //$NON-NLS-1$
        }
	
	    // setArguments is called once, with the complete map, after construction.
	    instance.setArguments(args);
        return instance;
    }

    private void consumeArgs(
            XMLStreamReader reader,
            Map<String, Object> theArguments)
            throws XMLStreamException
    {
        // Only arg children are allowed inside args.
        ChildElementIterator childIter = new ChildElementIterator(reader);
        while (childIter.next()) {
            if (!CacheFactoryHandler.ARG.equals(reader.getLocalName())) {
                throw new XQERuntimeException(
                    XQEMessageKeys.XML_UnexpectedXMLElementWithLoc,
                    reader.getName(),
                    reader.getLocation().getLineNumber(),
                    reader.getLocation().getColumnNumber());
            }
            consumeArg(reader, theArguments);
        }
    }

    private void consumeArg(
            XMLStreamReader reader,
            Map<String, Object> args)
            throws XMLStreamException
    {
        /*
         * Expected attribute
         */
        String attrName = reader.getAttributeValue(null, NAME);
        // Every arg needs a name attribute; it becomes the map key.
        if (null == attrName) {
            throw new XQERuntimeException(
                    XQEMessageKeys.XML_MissingXMLElementWithLoc,
                    CacheFactoryHandler.ARG,
                    reader.getLocation().getLineNumber(),
                    reader.getLocation().getColumnNumber());
       }

       /*
        * The child element, if any, should be a single value type element.
        */
       Object argValue = null;
       ChildElementIterator childIter = new ChildElementIterator(reader);
       // An arg with no child stores a null value under its name. A repeated name overwrites the
       // earlier entry.
       if (childIter.next()) {
           argValue = consumeValue(reader);

           // An arg may hold at most one value element.
           if (true == childIter.next()) {
               throw new XQERuntimeException(
                       XQEMessageKeys.XML_UnexpectedXMLElementWithLoc,
                       reader.getName(),
                       reader.getLocation().getLineNumber(),
                       reader.getLocation().getColumnNumber());
           }
       }

       args.put(attrName, argValue);
    }

    /**
     * Dispatches on the element name and consumes the whole element, recursing for arrays and
     * nested instances.
     */
    private Object consumeValue(XMLStreamReader reader) throws XMLStreamException
    {
        String typeName = reader.getLocalName();

        /*
         * Boolean, byte, short, int, long, float, double, string, array, cacheFactoryInstance or null
         */
        Object value = null;
        if (CacheFactoryHandler.NULL.equals(typeName)) {
            // The element's content is skipped and null is returned.
            StaxUtil.skipElement(reader);
        }
        else if (CacheFactoryHandler.BOOLEAN.equals(typeName)) {
            // Any text other than "true", in any letter case, gives false, e.g. "yes" yields
            // false.
            value = Boolean.parseBoolean(reader.getElementText());
        }
        else if (CacheFactoryHandler.BYTE.equals(typeName)) {
            // Numeric parses do not trim, and they throw NumberFormatException on bad input, which
            // propagates uncaught. For example " 5 " fails, and "300" fails for byte because it
            // exceeds 127.
            value = Byte.parseByte(reader.getElementText());
        }
        else if (CacheFactoryHandler.SHORT.equals(typeName)) {
            value = Short.parseShort(reader.getElementText());
        }
        else if (CacheFactoryHandler.INT.equals(typeName)) {
            value = Integer.parseInt(reader.getElementText());
        }
        else if (CacheFactoryHandler.LONG.equals(typeName)) {
            value = Long.parseLong(reader.getElementText());
        }
        else if (CacheFactoryHandler.FLOAT.equals(typeName)) {
            value = Float.parseFloat(reader.getElementText());
        }
        else if (CacheFactoryHandler.DOUBLE.equals(typeName)) {
            value = Double.parseDouble(reader.getElementText());
        }
        else if (CacheFactoryHandler.STRING.equals(typeName)) {
            // The text is stored exactly as read, surrounding whitespace included.
            value = reader.getElementText();
        }
        else if (CacheFactoryHandler.ARRAY.equals(typeName)) {
            value = consumeArray(reader);
        }
        else if (CacheFactoryHandler.CACHE_FACTORY_INSTANCE.equals(typeName)) {
            // Nested instances are passed a null name, so they never receive a FACTORY_NAME
            // argument.
            value = consumeCacheFactoryInstance(reader, null);
        }
        else {
            throw new XQERuntimeException(XQEMessageKeys.XML_UnexpectedXMLElementWithLoc,
                    reader.getName(),
                    reader.getLocation().getLineNumber(),
                    reader.getLocation().getColumnNumber());
        }

        return value;
    }

    /*
     * Populates and returns a Object[] from the current array element in the
     * document
     */
    private Object[] consumeArray(XMLStreamReader reader) throws XMLStreamException
    {
        // Each child may be any value element, including a nested array or factory instance. An
        // array with no children yields a zero-length Object[].
        ChildElementIterator childIter = new ChildElementIterator(reader);

        List<Object> elements = new ArrayList<Object>();
        while (childIter.next()) {
            elements.add(consumeValue(reader));
        }

        return elements.toArray();
    }
}
