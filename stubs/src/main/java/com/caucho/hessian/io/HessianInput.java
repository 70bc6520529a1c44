/*
 * Stands in for Caucho Hessian 3.0's com.caucho.hessian.io.HessianInput, which mx4j-tools 3.0.1's
 * HessianCauchoInput reads calls and replies with (init, setSerializerFactory, readCall,
 * readHeader, readMethod, readObject, readObject(Class), completeCall, startReply,
 * completeReply). Written from the Hessian 1.0 wire format (see HessianOutput); a fault reply
 * makes startReply throw the fault's detail when it is a Throwable.
 */
package com.caucho.hessian.io;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HessianInput extends AbstractHessianInput
{
    private InputStream is;

    /** A byte read ahead, or -1. */
    private int peek = -1;

    private final List<Object> refs = new ArrayList<>();

    public HessianInput()
    {
    }

    public HessianInput(InputStream is)
    {
        init(is);
    }

    public void init(InputStream is)
    {
        this.is = is;
        this.peek = -1;
        refs.clear();
    }

    /** Reads 'c' major minor and returns the major version. */
    public int readCall() throws IOException
    {
        expect('c', "call");
        int major = read();
        read();
        return major;
    }

    /** Reads the next header's name, or returns null when no header follows. */
    public String readHeader() throws IOException
    {
        if (peekByte() != 'H')
        {
            return null;
        }
        read();
        return readChars(readLength16());
    }

    public String readMethod() throws IOException
    {
        expect('m', "method");
        return readChars(readLength16());
    }

    public void completeCall() throws IOException
    {
        expect('z', "end of call");
    }

    /** Reads 'r' major minor; on a fault reply throws its detail (or an IOException). */
    public void startReply() throws Throwable
    {
        expect('r', "reply");
        read();
        read();
        if (peekByte() == 'f')
        {
            read();
            Map<Object, Object> fault = new HashMap<>();
            while (!isEnd())
            {
                Object key = readObject();
                fault.put(key, readObject());
            }
            readEnd();
            Object detail = fault.get("detail");
            if (detail instanceof Throwable)
            {
                throw (Throwable) detail;
            }
            // A fault whose detail is not a Throwable becomes an IOException in this stub, whereas
            // Hessian throws a HessianServiceException that carries the code, message and detail.
            throw new IOException("Hessian fault " + fault.get("code") + ": " + fault.get("message"));
        }
    }

    public void completeReply() throws IOException
    {
        expect('z', "end of reply");
    }

    public Object readObject() throws IOException
    {
        return readObject(null);
    }

    public Object readObject(Class expectedClass) throws IOException
    {
        Class expected = expectedClass == null || expectedClass == void.class ? null : expectedClass;
        int tag = read();
        Object value;
        switch (tag)
        {
            case 'N':
                return null;
            case 'T':
                value = Boolean.TRUE;
                break;
            case 'F':
                value = Boolean.FALSE;
                break;
            case 'I':
                value = read32();
                break;
            case 'L':
                value = read64();
                break;
            case 'D':
                value = Double.longBitsToDouble(read64());
                break;
            case 'd':
                value = new Date(read64());
                break;
            case 'S':
            case 's':
                value = readStringChunks(tag);
                break;
            case 'B':
            case 'b':
                value = readBytesChunks(tag);
                break;
            case 'R':
                int ref = read32();
                if (ref < 0 || ref >= refs.size())
                {
                    throw new IOException("Hessian reference " + ref + " to nothing read");
                }
                value = refs.get(ref);
                break;
            case 'V':
                value = readList(expected);
                break;
            case 'M':
                value = readMap(expected);
                break;
            // This stub has no case for the remote tag 'r' inside a value, so such a value ends
            // here in an IOException. Hessian's own reader resolves it to a remote object.
            default:
                throw error("a value", tag);
        }
        return convert(value, expected);
    }

    private Object readList(Class expected) throws IOException
    {
        String type = readType();
        int length = -1;
        if (peekByte() == 'l')
        {
            read();
            length = read32();
        }
        Class cl = SerializerFactory.classForType(type);
        if (cl == null || !(cl.isArray() || Collection.class.isAssignableFrom(cl))
            || (expected != null && expected.isArray() && !expected.isAssignableFrom(cl)))
        {
            cl = expected != null && (expected.isArray() || Collection.class.isAssignableFrom(expected))
                ? expected : List.class;
        }
        return getSerializerFactory().getDeserializer(cl).readList(this, length);
    }

    private Object readMap(Class expected) throws IOException
    {
        Class cl = SerializerFactory.classForType(readType());
        if (cl == null)
        {
            cl = expected != null && Map.class.isAssignableFrom(expected) ? expected : Map.class;
        }
        return getSerializerFactory().getDeserializer(cl).readMap(this);
    }

    /** Converts a value read to the class the reader expects, where the wire form lost it. */
    private static Object convert(Object value, Class expected)
    {
        if (expected == null || value == null)
        {
            return value;
        }
        Class target = expected.isPrimitive() ? Array.get(Array.newInstance(expected, 1), 0).getClass() : expected;
        if (target.isInstance(value))
        {
            return value;
        }
        if (value instanceof Number)
        {
            Number n = (Number) value;
            if (target == Integer.class) return n.intValue();
            if (target == Long.class) return n.longValue();
            if (target == Short.class) return n.shortValue();
            if (target == Byte.class) return n.byteValue();
            if (target == Double.class) return n.doubleValue();
            if (target == Float.class) return n.floatValue();
        }
        if (value instanceof String && target == Character.class && ((String) value).length() == 1)
        {
            return ((String) value).charAt(0);
        }
        if (value instanceof Collection && target.isArray())
        {
            Collection<?> c = (Collection<?>) value;
            Object array = Array.newInstance(target.getComponentType(), c.size());
            int i = 0;
            for (Object o : c)
            {
                Array.set(array, i++, convert(o, target.getComponentType()));
            }
            return array;
        }
        return value;
    }

    public String readString() throws IOException
    {
        int tag = read();
        if (tag == 'N')
        {
            return null;
        }
        if (tag != 'S' && tag != 's')
        {
            throw error("a string", tag);
        }
        return readStringChunks(tag);
    }

    public byte[] readBytes() throws IOException
    {
        int tag = read();
        if (tag == 'N')
        {
            return null;
        }
        if (tag != 'B' && tag != 'b')
        {
            throw error("bytes", tag);
        }
        return readBytesChunks(tag);
    }

    public void readEnd() throws IOException
    {
        expect('z', "end of list or map");
    }

    public boolean isEnd() throws IOException
    {
        return peekByte() == 'z';
    }

    public int addRef(Object object)
    {
        refs.add(object);
        return refs.size() - 1;
    }

    private String readStringChunks(int tag) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        while (true)
        {
            sb.append(readChars(readLength16()));
            if (tag == 'S')
            {
                return sb.toString();
            }
            tag = read();
            if (tag != 'S' && tag != 's')
            {
                throw error("a string chunk", tag);
            }
        }
    }

    private byte[] readBytesChunks(int tag) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while (true)
        {
            int length = readLength16();
            byte[] buffer = is.readNBytes(length);
            if (buffer.length < length)
            {
                throw new EOFException("Hessian bytes cut short");
            }
            bos.write(buffer);
            if (tag == 'B')
            {
                return bos.toByteArray();
            }
            tag = read();
            if (tag != 'B' && tag != 'b')
            {
                throw error("a bytes chunk", tag);
            }
        }
    }

    private String readType() throws IOException
    {
        if (peekByte() != 't')
        {
            return null;
        }
        read();
        return readChars(readLength16());
    }

    /** Reads length chars, each sent as UTF-8. */
    private String readChars(int length) throws IOException
    {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++)
        {
            int ch = read();
            if (ch >= 0xe0)
            {
                ch = ((ch & 0x0f) << 12) | ((read() & 0x3f) << 6) | (read() & 0x3f);
            }
            else if (ch >= 0xc0)
            {
                ch = ((ch & 0x1f) << 6) | (read() & 0x3f);
            }
            chars[i] = (char) ch;
        }
        return new String(chars);
    }

    private void expect(int tag, String what) throws IOException
    {
        int got = read();
        if (got != tag)
        {
            throw error(what, got);
        }
    }

    private IOException error(String what, int got)
    {
        return new IOException("Hessian: expected " + what + " but read "
            + (got < 0 ? "end of stream" : "'" + (char) got + "' (0x" + Integer.toHexString(got) + ")"));
    }

    private int peekByte() throws IOException
    {
        if (peek < 0)
        {
            peek = is.read();
        }
        return peek;
    }

    private int read() throws IOException
    {
        if (peek >= 0)
        {
            int b = peek;
            peek = -1;
            return b;
        }
        int b = is.read();
        if (b < 0)
        {
            throw new EOFException("Hessian stream ended");
        }
        return b;
    }

    private int readLength16() throws IOException
    {
        return (read() << 8) | read();
    }

    private int read32() throws IOException
    {
        return (read() << 24) | (read() << 16) | (read() << 8) | read();
    }

    private long read64() throws IOException
    {
        return ((long) read32() << 32) | (read32() & 0xffffffffL);
    }
}
