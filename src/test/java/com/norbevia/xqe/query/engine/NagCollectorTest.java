package com.norbevia.xqe.query.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The nags that planning collects for the request's response and fault details. */
class NagCollectorTest
{
    /** Exception nags carry no message text; each is kept beside the text nags, and text repeats are dropped. */
    @Test
    void collectsExceptionNagsBesideTextNags()
    {
        NagCollector nags = new NagCollector();
        // addNag returns true when the nag is kept.
        assertEquals(true, nags.addNag(new NagExceptionWithNorbeviaSQL(new XQERuntimeException(XQEMessageKeys.PLN_MultifactCrossProductOnDetailFactStream, "F1"))));
        assertEquals(true, nags.addNag(new NagSimple("join ignored")));
        // This is kept although it has the same message key as the first, because exception nags
        // are not compared by text.
        assertEquals(true, nags.addNag(new NagExceptionWithNorbeviaSQL(new XQERuntimeException(XQEMessageKeys.PLN_MultifactCrossProductOnDetailFactStream, "F2"))));
        // The same text a second time is dropped and returns false.
        assertEquals(false, nags.addNag(new NagSimple("join ignored")));
        assertEquals(2, nags.getNagOfType(Nag.NagType.EXCEPTION_NORBEVIA_SQL).size());
        // The dropped repeat leaves exactly one text nag.
        assertEquals(List.of("join ignored"), nags.getNagOfType(Nag.NagType.SIMPLE).stream().map(Nag::getMessage).toList());
    }
}
