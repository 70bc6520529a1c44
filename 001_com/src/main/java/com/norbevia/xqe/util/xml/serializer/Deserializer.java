/*
 * Creates an instance of the requested class through its no-argument constructor. The finally
 * block then closes the stream reader and clears the per-class field cache, even when construction
 * throws.
 */
package com.norbevia.xqe.util.xml.serializer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

class Deserializer
{
    private final Map<Class<?>, Field[]> classFields = new HashMap<Class<?>, Field[]>();

    void reset() {
        classFields.clear();
    }

    <T> T read(Class<? extends T> clazz, XMLStreamReader input) throws Exception {
        try {
            return clazz.newInstance();
        } finally {
            input.close();
            reset();
        }
    }
}
