package com.norbevia.xqebifw.adminconsole.fragmentproducer.htmlgen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StringUtilsTest
{
    /** Escaped text that held entities decodes back to the very text, each entity decoded once. */
    @Test
    void replaceMarkupUndoesEscapeMarkup()
    {
        // The text already holds &quot; and &amp;, so escaping must encode those too, or a single
        // decode would turn them into " and &.
        String text = "Say &quot;hi&quot; &amp; <b>it's</b>";
        assertEquals(text, StringUtils.replaceMarkup(StringUtils.escapeMarkup(text)));
    }
}
