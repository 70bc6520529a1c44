/*
 * Stands in for Caucho Hessian 3.0's com.caucho.hessian.io.AbstractHessianInput: the reader API
 * that deserializers (mx4j-tools 3.0.1's JMXDeserializer calls readBytes) read through.
 * HessianInput implements it with the Hessian 1.0 wire format.
 */
package com.caucho.hessian.io;

import java.io.IOException;

public abstract class AbstractHessianInput
{
    protected SerializerFactory serializerFactory;

    public void setSerializerFactory(SerializerFactory factory)
    {
        serializerFactory = factory;
    }

    public SerializerFactory getSerializerFactory()
    {
        if (serializerFactory == null)
        {
            serializerFactory = new SerializerFactory();
        }
        return serializerFactory;
    }

    public abstract Object readObject() throws IOException;

    /** Reads an object, converting it to the expected class where the wire form allows. */
    public abstract Object readObject(Class expectedClass) throws IOException;

    public abstract String readString() throws IOException;

    public abstract byte[] readBytes() throws IOException;

    /** Reads the 'z' that ends a list or a map. */
    public abstract void readEnd() throws IOException;

    /** Returns true if the next value is the 'z' that ends a list or a map. */
    public abstract boolean isEnd() throws IOException;

    /** Remembers a list, map or object just created so that later references ('R') find it. */
    public abstract int addRef(Object object);
}
