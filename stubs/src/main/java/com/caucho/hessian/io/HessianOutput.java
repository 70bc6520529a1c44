/*
 * Stands in for Caucho Hessian 3.0's com.caucho.hessian.io.HessianOutput, which mx4j-tools 3.0.1's
 * HessianCauchoOutput writes calls and replies with (init, setSerializerFactory, writeHeader,
 * writeObject, printString, writeFault, startReply, completeReply, completeCall; it writes the
 * call's 'c' and the method's 'm' and length itself). Written from the Hessian 1.0 wire format:
 * call 'c' 1 0, headers 'H', method 'm', arguments, 'z'; reply 'r' 1 0 value 'z' or
 * 'r' 1 0 'f' (code, message, detail) 'z' 'z'; values N, T/F, I, L, D, d, S/s, B/b, V, M, R.
 */
package com.caucho.hessian.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Map;

public class HessianOutput extends AbstractHessianOutput
{
    /** Largest chunk of a string or byte array. */
    private static final int CHUNK = 0x8000;

    private OutputStream os;

    private final Map<Object, Integer> refs = new IdentityHashMap<>();

    public HessianOutput()
    {
    }

    public HessianOutput(OutputStream os)
    {
        init(os);
    }

    public void init(OutputStream os)
    {
        this.os = os;
        refs.clear();
    }

    public void startCall(String method) throws IOException
    {
        os.write('c');
        os.write(1);
        os.write(0);
        os.write('m');
        writeLength16(method.length());
        printString(method, 0, method.length());
    }

    public void writeHeader(String name) throws IOException
    {
        os.write('H');
        writeLength16(name.length());
        printString(name, 0, name.length());
    }

    public void completeCall() throws IOException
    {
        os.write('z');
    }

    public void startReply() throws IOException
    {
        os.write('r');
        os.write(1);
        os.write(0);
    }

    public void completeReply() throws IOException
    {
        os.write('z');
    }

    public void writeFault(String code, String message, Object detail) throws IOException
    {
        os.write('f');
        writeString("code");
        writeString(code);
        writeString("message");
        writeString(message);
        if (detail != null)
        {
            writeString("detail");
            writeObject(detail);
        }
        os.write('z');
    }

    /**
     * Null, strings, booleans, boxed numbers, chars, byte arrays and plain Dates are written here
     * without asking the serializer factory. Hessian sends every non-null object through the
     * factory's serializer.
     */
    public void writeObject(Object object) throws IOException
    {
        if (object == null)
        {
            writeNull();
        }
        else if (object instanceof String)
        {
            writeString((String) object);
        }
        else if (object instanceof Boolean)
        {
            writeBoolean((Boolean) object);
        }
        else if (object instanceof Integer || object instanceof Short || object instanceof Byte)
        {
            writeInt(((Number) object).intValue());
        }
        else if (object instanceof Long)
        {
            writeLong((Long) object);
        }
        else if (object instanceof Double || object instanceof Float)
        {
            writeDouble(((Number) object).doubleValue());
        }
        else if (object instanceof Character)
        {
            writeString(object.toString());
        }
        else if (object instanceof byte[])
        {
            writeBytes((byte[]) object);
        }
        else if (object.getClass() == Date.class)
        {
            writeUTCDate(((Date) object).getTime());
        }
        else
        {
            getSerializerFactory().getSerializer(object.getClass()).writeObject(object, this);
        }
    }

    public void writeNull() throws IOException
    {
        os.write('N');
    }

    public void writeBoolean(boolean value) throws IOException
    {
        os.write(value ? 'T' : 'F');
    }

    public void writeInt(int value) throws IOException
    {
        os.write('I');
        write32(value);
    }

    public void writeLong(long value) throws IOException
    {
        os.write('L');
        write64(value);
    }

    public void writeDouble(double value) throws IOException
    {
        os.write('D');
        write64(Double.doubleToLongBits(value));
    }

    public void writeUTCDate(long time) throws IOException
    {
        os.write('d');
        write64(time);
    }

    public void writeString(String value) throws IOException
    {
        if (value == null)
        {
            writeNull();
            return;
        }
        int offset = 0;
        int length = value.length();
        while (length - offset > CHUNK)
        {
            os.write('s');
            writeLength16(CHUNK);
            printString(value, offset, CHUNK);
            offset += CHUNK;
        }
        os.write('S');
        writeLength16(length - offset);
        printString(value, offset, length - offset);
    }

    public void writeBytes(byte[] buffer) throws IOException
    {
        if (buffer == null)
        {
            writeNull();
            return;
        }
        int offset = 0;
        while (buffer.length - offset > CHUNK)
        {
            os.write('b');
            writeLength16(CHUNK);
            os.write(buffer, offset, CHUNK);
            offset += CHUNK;
        }
        os.write('B');
        writeLength16(buffer.length - offset);
        os.write(buffer, offset, buffer.length - offset);
    }

    public void writeListBegin(int length, String type) throws IOException
    {
        os.write('V');
        writeType(type);
        if (length >= 0)
        {
            os.write('l');
            write32(length);
        }
    }

    public void writeListEnd() throws IOException
    {
        os.write('z');
    }

    public void writeMapBegin(String type) throws IOException
    {
        os.write('M');
        writeType(type);
    }

    public void writeMapEnd() throws IOException
    {
        os.write('z');
    }

    public boolean addRef(Object object) throws IOException
    {
        Integer ref = refs.get(object);
        if (ref != null)
        {
            os.write('R');
            write32(ref);
            return true;
        }
        refs.put(object, refs.size());
        return false;
    }

    /**
     * Writes the chars of the string's part as UTF-8, each char on its own (a length on the wire
     * counts chars).
     */
    public void printString(String v, int offset, int length) throws IOException
    {
        for (int i = offset; i < offset + length; i++)
        {
            char ch = v.charAt(i);
            if (ch < 0x80)
            {
                os.write(ch);
            }
            else if (ch < 0x800)
            {
                os.write(0xc0 | (ch >> 6));
                os.write(0x80 | (ch & 0x3f));
            }
            else
            {
                os.write(0xe0 | (ch >> 12));
                os.write(0x80 | ((ch >> 6) & 0x3f));
                os.write(0x80 | (ch & 0x3f));
            }
        }
    }

    private void writeType(String type) throws IOException
    {
        if (type != null && !type.isEmpty())
        {
            os.write('t');
            writeLength16(type.length());
            printString(type, 0, type.length());
        }
    }

    private void writeLength16(int length) throws IOException
    {
        os.write(length >> 8);
        os.write(length);
    }

    private void write32(int value) throws IOException
    {
        os.write(value >> 24);
        os.write(value >> 16);
        os.write(value >> 8);
        os.write(value);
    }

    private void write64(long value) throws IOException
    {
        write32((int) (value >> 32));
        write32((int) value);
    }
}
