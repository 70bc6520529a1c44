/*
 * Stands in for Caucho Hessian 3.0's com.caucho.hessian.io.Deserializer (an abstract class in that
 * line; mx4j-tools 3.0.1's JMXDeserializer extends it and overrides getType and readMap). Written
 * from the Hessian 1.0 wire format and mx4j's calls.
 */
package com.caucho.hessian.io;

import java.io.IOException;

/**
 * Reads one object of a type from a Hessian stream. The input calls readMap after it has read a
 * map's 'M' and type, and readList after a list's 'V', type and length.
 */
public abstract class Deserializer
{
    public Class getType()
    {
        return Object.class;
    }

    public Object readObject(AbstractHessianInput in) throws IOException
    {
        return in.readObject(getType());
    }

    public Object readList(AbstractHessianInput in, int length) throws IOException
    {
        throw new IOException(getClass().getName() + " can't read a list as " + getType().getName());
    }

    public Object readMap(AbstractHessianInput in) throws IOException
    {
        throw new IOException(getClass().getName() + " can't read a map as " + getType().getName());
    }
}
