package com.norbevia.xqe.util.xml;

/**
 * Escapes text for use in XML content and attribute values, and turns escaped text back.
 */
public final class XMLEscCharacter
{
    private XMLEscCharacter()
    {
    }

    /**
     * Replaces &amp;, &lt;, &gt;, the double and the single quote by their predefined XML entities.
     * Returns null for null.
     */
    public static String escapeString(String text)
    {
        if (text == null)
        {
            return null;
        }
        // The builder is created only at the first character that needs escaping. Text with none
        // of the five characters is returned as the same instance.
        StringBuilder buf = null;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            String entity;
            switch (c)
            {
                case '&': entity = "&amp;"; break;
                case '<': entity = "&lt;"; break;
                case '>': entity = "&gt;"; break;
                case '"': entity = "&quot;"; break;
                case '\'': entity = "&apos;"; break;
                default: entity = null; break;
            }
            if (entity != null && buf == null)
            {
                buf = new StringBuilder(text.length() + 16);
                // Copies the unchanged prefix first. Example: for "a<b" the prefix "a" is copied
                // at index 1, then "&lt;" and "b" follow.
                buf.append(text, 0, i);
            }
            if (buf != null)
            {
                if (entity != null)
                    buf.append(entity);
                else
                    buf.append(c);
            }
        }
        return buf == null ? text : buf.toString();
    }

    /**
     * Replaces the predefined XML entities and numeric character references (&amp;#N; and
     * &amp;#xH;) by the characters they stand for. Anything else, including an unknown or
     * unterminated reference, is kept as it is. Returns null for null.
     */
    public static String unescapeString(String text)
    {
        if (text == null || text.indexOf('&') < 0)
        {
            return text;
        }
        StringBuilder buf = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length())
        {
            char c = text.charAt(i);
            // An '&' with no later ';' gives -1 and is copied as it is.
            int end = (c == '&') ? text.indexOf(';', i) : -1;
            // Requires at least one character between '&' and ';', so "&;" is kept as text.
            if (end > i + 1)
            {
                String replacement = resolve(text.substring(i + 1, end));
                if (replacement != null)
                {
                    buf.append(replacement);
                    // The scan goes on after the ';' and a replacement is never scanned again.
                    // Example: "&amp;lt;" becomes "&lt;", not "<".
                    i = end + 1;
                    continue;
                }
            }
            buf.append(c);
            i++;
        }
        return buf.toString();
    }

    private static String resolve(String name)
    {
        if ("amp".equals(name)) return "&";
        if ("lt".equals(name)) return "<";
        if ("gt".equals(name)) return ">";
        if ("quot".equals(name)) return "\"";
        if ("apos".equals(name)) return "'";
        // A lone "#" is not a reference. "#x" with no digits makes parseInt fail, and the text is
        // kept.
        if (name.length() > 1 && name.charAt(0) == '#')
        {
            try
            {
                int codePoint = (name.charAt(1) == 'x' || name.charAt(1) == 'X')
                        ? Integer.parseInt(name.substring(2), 16)
                        : Integer.parseInt(name.substring(1));
                // Negative numbers and numbers above 0x10FFFF are not code points, so the
                // reference is kept as text.
                if (Character.isValidCodePoint(codePoint))
                {
                    // A code point above 0xFFFF becomes a surrogate pair of two chars.
                    return new String(Character.toChars(codePoint));
                }
            }
            catch (NumberFormatException ex)
            {
                // not a character reference: kept as it is
            }
        }
        return null;
    }
}
