package com.syrerio.snmp.metadata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The characters of a MIB file, read from a stream holding either ASCII (or UTF-8) text or
 * EBCDIC (code page 1047) text, as MIB files kept on mainframes are. The encoding is told
 * from the bytes: EBCDIC letters, digits and spaces are all above 0x3F while ASCII text is
 * mostly below 0x80. The stream is read on the first character asked for.
 */
public class EBCDICorASCII_CharStream
{
    private InputStream input;
    private String text;
    private int pos;
    private int line;
    private int column;

    public EBCDICorASCII_CharStream(InputStream input, int startLine, int startColumn)
    {
        ReInit(input, startLine, startColumn);
    }

    public void ReInit(InputStream input)
    {
        ReInit(input, 1, 1);
    }

    public void ReInit(InputStream input, int startLine, int startColumn)
    {
        this.input = input;
        this.text = null;
        this.pos = 0;
        // Start positions of zero or below are taken as 1.
        this.line = startLine <= 0 ? 1 : startLine;
        this.column = startColumn <= 0 ? 1 : startColumn;
    }

    private void load() throws IOException
    {
        // The input is decoded once. Later calls reuse text until ReInit clears it.
        if (text != null)
            return;
        if (input == null)
            throw new IOException("No MIB input stream");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // The whole stream is read before decoding, because the charset is chosen from its bytes.
        while ((n = input.read(buf)) > 0)
            out.write(buf, 0, n);
        byte[] data = out.toByteArray();
        // Charset.forName throws if the runtime lacks IBM1047, but only when the input looks like
        // EBCDIC.
        text = new String(data, isEbcdic(data) ? Charset.forName("IBM1047") : StandardCharsets.UTF_8);
    }

    static boolean isEbcdic(byte[] data)
    {
        // Only the first 1024 bytes are sampled.
        int n = Math.min(data.length, 1024);
        int high = 0;
        int asciiBlank = 0;
        for (int i = 0; i < n; i++)
        {
            int b = data[i] & 0xFF;
            if (b >= 0x80)
                high++;
            // EBCDIC space is 0x40 and new line 0x15/0x25, so its text has almost no
            // ASCII letters or spaces
            if (b == 0x20 || b == 0x0A)
                asciiBlank++;
        }
        // EBCDIC needs over half the sample at 0x80 or above and under 5% ASCII blanks. For 1024
        // bytes that means at least 513 high bytes and at most 51 blanks. Empty input counts as
        // UTF-8.
        return n > 0 && high * 2 > n && asciiBlank * 20 < n;
    }

    /**
     * Returns the next character.
     *
     * @throws IOException at the end of the input
     */
    public char readChar() throws IOException
    {
        load();
        if (pos >= text.length())
            throw new IOException("End of MIB input");
        char c = text.charAt(pos++);
        // Only '\n' starts a new line. A '\r' just advances the column.
        if (c == '\n')
        {
            line++;
            column = 1;
        }
        else
            column++;
        return c;
    }

    /**
     * Returns the next character without consuming it, or -1 at the end.
     */
    public int peek() throws IOException
    {
        load();
        // A char is 0..65535, so -1 cannot be mistaken for one.
        return pos < text.length() ? text.charAt(pos) : -1;
    }

    public int getLine()
    {
        return line;
    }

    public int getColumn()
    {
        return column;
    }
}
