/*
 * Binds objects to and from XML held in files, string buffers or StAX streams. Each file or string
 * overload borrows a factory from a shared pool, builds a stream reader or writer from it, hands
 * the factory back, and then calls the overload that takes the StAX reader or writer. That
 * overload forwards to the one Deserializer or Serializer this processor owns. The two helpers are
 * built once in the constructor and kept across calls, so reset and the mask methods act on the
 * same instances that later reads and writes use.
 */
package com.norbevia.xqe.util.xml.serializer;

import com.norbevia.xqe.util.pool.XQEXMLInputFactoryPool;
import com.norbevia.xqe.util.pool.XQEXMLOutputFactoryPool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class DefaultProcessor implements Processor
{
    /**
     * One instance serves every serialize call on this processor, so a mask set through
     * setSerializerMask applies to the writes that follow it.
     */
    private final Serializer serializer;
    private final Deserializer deserializer;

    /**
     * Uses false as the include-type flag.
     */
    public DefaultProcessor()
    {
        this(false);
    }
    public DefaultProcessor(boolean setIncludeType)
    {
        deserializer = new Deserializer();
        // The include-type flag is fixed for the life of this processor and goes only to the
        // serializer; the deserializer is built with no options.
        serializer = new Serializer(setIncludeType);
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.util.xml.serializer.Processor#deserialize(java.lang.Class, java.io.FileInputStream)
     */
    public <T> T deserialize(Class<? extends T> clazz,FileInputStream input) throws Exception
    {
        // The pooled factory goes back to the pool as soon as the reader exists, before any
        // parsing happens; the file stream is wrapped in a buffer first.
        XMLInputFactory factory = XQEXMLInputFactoryPool.getInstance().borrowXMLInputFactory();
        XMLStreamReader reader = factory.createXMLStreamReader(new BufferedInputStream(input));
        XQEXMLInputFactoryPool.getInstance().returnXMLInputFactory(factory);

        // Both input overloads end in the reader overload, so parsing behaves the same whatever
        // the source.
        return deserialize(clazz, reader);
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.util.xml.serializer.Processor#deserialize(java.lang.Class, java.io.StringReader)
     */
    public <T> T deserialize(Class<? extends T> clazz, StringReader input) throws Exception
    {
        XMLInputFactory factory = XQEXMLInputFactoryPool.getInstance().borrowXMLInputFactory();
        XMLStreamReader reader = factory.createXMLStreamReader(input);
        XQEXMLInputFactoryPool.getInstance().returnXMLInputFactory(factory);

        return deserialize(clazz, reader);
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.util.xml.serializer.Processor#deserialize(java.lang.Class, javax.xml.stream.XMLStreamReader)
     */
    public <T> T deserialize(Class<? extends T> clazz, XMLStreamReader input) throws Exception
    {
        // Returns whatever Deserializer.read yields for the requested class, and any exception it
        // throws propagates unchanged.
        T object = null;
        object = deserializer.read(clazz, input);
        return object;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.util.xml.serializer.Processor#serialize(java.lang.Object, java.io.FileOutputStream)
     */
    public void serialize(Object obj, FileOutputStream output) throws Exception
    {
        // Mirrors the file input path: borrow a factory, build a writer over a buffered stream,
        // return the factory, then delegate.
        XMLOutputFactory factory = XQEXMLOutputFactoryPool.getInstance().borrowXMLOutputFactory();
        XMLStreamWriter writer = factory.createXMLStreamWriter(new BufferedOutputStream(output));
        XQEXMLOutputFactoryPool.getInstance().returnXMLOutputFactory(factory);

        serialize(obj, writer);
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.util.xml.serializer.Processor#serialize(java.lang.Object, java.io.StringWriter)
     */
    public void serialize(Object obj, StringWriter output) throws Exception
    {
        XMLOutputFactory factory = XQEXMLOutputFactoryPool.getInstance().borrowXMLOutputFactory();
        XMLStreamWriter writer = factory.createXMLStreamWriter(output);
        XQEXMLOutputFactoryPool.getInstance().returnXMLOutputFactory(factory);

        serialize(obj, writer);
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.util.xml.serializer.Processor#serialize(java.lang.Object, javax.xml.stream.XMLStreamWriter)
     */
    public void serialize(Object obj, XMLStreamWriter output) throws Exception
    {
        // Every serialize overload ends here, so the include-type flag and any mask apply to every
        // kind of output.
        serializer.write(obj, output);
    }

    public void reset()
    {
        // Forwards the reset to both helpers, the serializer first.
        serializer.reset();
        deserializer.reset();
    }
    
	@Override
	public void removeSerializerMask() {
		serializer.removeSerializerMask();
	}
    
	@Override
	public void setSerializerMask(List<String> namespaceList) {
		serializer.setSerializerMask(namespaceList);
	}

}
