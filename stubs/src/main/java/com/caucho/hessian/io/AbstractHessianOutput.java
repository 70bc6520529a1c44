/*
 * Stands in for Caucho Hessian 3.0's com.caucho.hessian.io.AbstractHessianOutput: the writer API
 * that serializers (mx4j-tools 3.0.1's JMXSerializer calls writeMapBegin and writeBytes) write
 * through. HessianOutput implements it with the Hessian 1.0 wire format.
 */
package com.caucho.hessian.io;

import java.io.IOException;

public abstract class AbstractHessianOutput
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

    public abstract void writeObject(Object object) throws IOException;

    public abstract void writeNull() throws IOException;

    public abstract void writeBoolean(boolean value) throws IOException;

    public abstract void writeInt(int value) throws IOException;

    public abstract void writeLong(long value) throws IOException;

    public abstract void writeDouble(double value) throws IOException;

    public abstract void writeUTCDate(long time) throws IOException;

    public abstract void writeString(String value) throws IOException;

    public abstract void writeBytes(byte[] buffer) throws IOException;

    /** Starts a list: 'V', the type (if any) and the length (if not negative). */
    public abstract void writeListBegin(int length, String type) throws IOException;

    public abstract void writeListEnd() throws IOException;

    /** Starts a map: 'M' and the type (if any). */
    public abstract void writeMapBegin(String type) throws IOException;

    public abstract void writeMapEnd() throws IOException;

    /**
     * If the object was already written in this message writes a reference to it and returns
     * true; else remembers it and returns false.
     */
    public abstract boolean addRef(Object object) throws IOException;
}
