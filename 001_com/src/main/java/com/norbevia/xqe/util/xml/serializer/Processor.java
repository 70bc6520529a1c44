/*
 * Declares the public entry points for turning objects into XML and back, over string, file or
 * StAX streams, together with state control. reset clears working state, and the mask methods set
 * or drop a list of fields to leave out.
 */
package com.norbevia.xqe.util.xml.serializer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public interface Processor
{
    <T> T deserialize(final Class<? extends T> clazz, final StringReader input) throws Exception;

    <T> T deserialize(final Class<? extends T> clazz, final FileInputStream input) throws Exception;

    <T> T deserialize(final Class<? extends T> clazz, final XMLStreamReader input) throws Exception;

    void serialize(final Object obj, final StringWriter output) throws Exception;

    void serialize(final Object obj, final FileOutputStream output) throws Exception;

    void serialize(final Object obj, final XMLStreamWriter output) throws Exception;

    void reset();

    /**
     * Serializer's method of the same name treats the list as declared field names to skip;
     * passing null clears the mask.
     */
    void setSerializerMask(final List<String> mask);

    void removeSerializerMask();
}
