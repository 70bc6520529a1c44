/*
 * Supplies a fixed table of string keys and values that the standard ResourceBundle lookup methods
 * read through getContents.
 */
package com.norbevia.xqe.runtree.olap.mdx.util;

import java.util.ListResourceBundle;

public class MDXResourceBundle extends ListResourceBundle
{


    public Object[][] getContents() {
        return contents;
    }

    /**
     * Each row pairs a lookup key with its value; several values hold {n} placeholders in
     * java.text.MessageFormat pattern syntax.
     */
    static final Object[][] contents = {
            {"X01461","3"},
            {"1461","MyDisk"},
            {"01461","3 Mar 96"},
            {"s4","The disk '{1}' contained {0} on {2}."},
            {"s5", "0"},
            {"s6", "no files"},
            {"s7", "1"},
            {"s8", "one file"},
            {"s9", "2"},
            {"s10", "{0}|3 files"},
            {"s11", "format threw an exception: {0}"},
            {"s12","ERROR"},
            {"s14","Result"},
            {"s13","Dialog"},
            {"s15","Pattern"},            

            };
}
