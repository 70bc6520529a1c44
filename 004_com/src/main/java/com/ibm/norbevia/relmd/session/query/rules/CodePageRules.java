/*
 * Rule stating whether a source uses a Unicode or a non-Unicode code page.
 */
package com.ibm.norbevia.relmd.session.query.rules;

public interface CodePageRules {
    final public static String TAGNAME = "codePage";

    public ECodePage codePage();

    public enum ECodePage {
        unicode, nonUnicode;
    }
}
