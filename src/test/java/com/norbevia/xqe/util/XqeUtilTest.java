/*
 * Unit checks of helpers in the util package, each run in this process with no state shared
 * between tests. Each test builds one helper directly, drives it through a few calls and asserts
 * one outcome. Two small factories keep the inputs short: html wraps a body into a page stream,
 * and named builds a lambda-backed Named.
 */
package com.norbevia.xqe.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.util.apache.Named;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Arrays, the HTML compare, localized strings, governor copies, ordered maps, unique names and
 * resource lookup of the xqe util package.
 */
class XqeUtilTest
{
    @Test
    void bigArrayIndexPastIntRange()
    {
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so the put and the get can only meet
        // if the index is carried as a long all the way through.
        FastLongBigArray array = new FastLongBigArray(1, 1 << 20);
        array.put(3000000000L, 7);
        assertEquals(7, array.get(3000000000L));
    }

    @Test
    void fileBackedArrayReadsSecondElementFirst() throws Exception
    {
        // release sits in the finally block, so it is reached whether the adds, the read or the
        // assertion throws.
        FileBackedArray array = new FileBackedArray(null, DoubleType.DOUBLETYPE);
        try {
            for (double d : new double[] {1.5, 2.5}) {
                DoubleValue value = DataValueFactory.createDoubleValue();
                value.set(d);
                array.add(value);
            }
            // Index 1 is read without index 0 being read first. A fresh DoubleValue is passed as
            // the target, and the value is taken from what get returns.
            DoubleValue read = (DoubleValue) array.get(1, DataValueFactory.createDoubleValue());
            assertEquals(2.5, read.getDouble());
        }
        finally {
            array.release();
        }
    }

    private static BufferedInputStream html(String body)
    {
        // Both pages share the same head and wrapper, so they differ only in their body's tags and
        // text. The UTF-8 bytes are put in a buffered stream, the type the compare takes.
        String page = "<html><head></head><body>" + body + "</body></html>";
        return new BufferedInputStream(new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void htmlCompareSkipsAdjacentTags()
    {
        // The pages differ only by the extra i tag next to b, around the same text x. The empty
        // string is the compare's answer when it finds no content difference.
        assertEquals("", FileHandler.compareFileHTMLTagContent(html("<b><i>x</i></b>"), html("<b>x</b>")));
    }

    @Test
    void emptyStringIsNotShared()
    {
        // If emptyString returned one shared instance, the fr entry put here would show up in the
        // next call. The null answer shows that each call gives a separate object.
        LocalizedString.emptyString().put("fr", "Ventes");
        assertNull(LocalizedString.emptyString().toString("fr"));
    }

    @Test
    void localeWithDefaultTextAnswersDefault()
    {
        LocalizedString caption = new LocalizedString("en", "Sales");
        // fr is given the same text as the en default, and asking for fr still answers that text.
        caption.put("fr", "Sales");
        assertEquals("Sales", caption.toString("fr"));
    }

    @Test
    void equalStringsHashAlike()
    {
        LocalizedString plain = new LocalizedString("en", "Sales");
        LocalizedString translated = new LocalizedString("en", "Sales");
        translated.put("fr", "Ventes");
        // The two differ only by the fr translation, yet they are equal and hash alike, as equals
        // and hashCode must agree for equal objects.
        assertEquals(plain, translated);
        assertEquals(plain.hashCode(), translated.hashCode());
    }

    @Test
    void compareOrdersByTranslation()
    {
        LocalizedString german = new LocalizedString("en", "Sales");
        german.put("de", "Umsatz");
        LocalizedString french = new LocalizedString("en", "Sales");
        french.put("fr", "Ventes");
        // Both have the same en text Sales, so the order is decided elsewhere. The one with
        // de/Umsatz compares below the one with fr/Ventes.
        assertEquals(true, german.compareTo(french) < 0);
    }

    @Test
    void copyKeepsConstantFolding()
    {
        Governors governors = new Governors();
        // The setting is given as the string false and comes back from the copy as Boolean.FALSE.
        governors.setConstantFolding("false");
        assertEquals(Boolean.FALSE, governors.copy().getConstantFolding());
    }

    private static Named named(String name)
    {
        // A lambda works here because Named has a single abstract method, which answers the name.
        // Each call makes a distinct object, even for equal names.
        return () -> name;
    }

    @Test
    void removingOneOfTwoSameNamedItemsKeepsTheOtherFindable()
    {
        OrderedMap<Named> map = new OrderedMap<Named>();
        Named first = named("a");
        Named second = named("a");
        map.add(first);
        map.add(second);
        // Two distinct items share the name a. Removing the second must leave a lookup by that
        // name returning the first, the same instance.
        map.remove(second);
        assertSame(first, map.get("a"));
    }

    @Test
    void fixedMapKeepsInsertionOrder()
    {
        OrderedMap<Named> map = new OrderedMap<Named>();
        Named b = named("b");
        map.add(b);
        map.add(named("a"));
        // fixate comes after both adds. b was added first, so it must still come first in
        // iteration and sit at index 0, even though a sorts before b by name.
        map.fixate();
        assertSame(b, map.iterator().next());
        assertEquals(0, map.indexOf(b));
    }

    @Test
    void lastIdentifierFollowsPlainSeparatorAfterKeySeparator() throws Exception
    {
        // The name mixes .& key separators with one plain . before [20]. The last identifier comes
        // back as 20, without its brackets.
        assertEquals("20", UniqueNameParser.parseLastIdentifier("[DateOfShipping].&[2003].&[June].[20]"));
    }

    @Test
    void classMatcherFindsNameWithLeadingSlash()
    {
        ResourceLocator.ClassResourceMatcher matcher = new ResourceLocator.ClassResourceMatcher(getClass());
        // The leading slash makes the path absolute from the class path root. It points at the
        // class file of Pair in this package.
        assertNotNull(matcher.getURL("/com/norbevia/xqe/util/Pair.class"));
    }
}
