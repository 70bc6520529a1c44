package com.norbevia.ccl4j.util;

/**
 * XML text helpers.
 */
public class CCLXMLUtils
{
    /**
     * Appends the text to out with the XML reserved characters written as entities; null appends
     * nothing.
     */
    public static void xmlEncode(String text, StringBuffer out)
    {
        if (text == null)
        {
            return;
        }
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // All five predefined entities are written, so the result fits element text and both
            // single- and double-quoted attributes. out is appended to, never cleared.
            switch (c)
            {
            case '&': out.append("&amp;"); break;
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '"': out.append("&quot;"); break;
            case '\'': out.append("&apos;"); break;
            default: out.append(c);
            }
        }
    }
}
