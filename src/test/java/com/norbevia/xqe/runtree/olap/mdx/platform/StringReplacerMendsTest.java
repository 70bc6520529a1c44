package com.norbevia.xqe.runtree.olap.mdx.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class StringReplacerMendsTest
{
    /** Text that the replacement itself holds is not replaced again, so the call ends. */
    @Test
    void replacesEachOccurrenceOnceWhenTheReplacementHoldsIt()
    {
        assertEquals("a--b--c", assertTimeoutPreemptively(Duration.ofSeconds(5),
            () -> StringReplacer.substitute("a-b-c", "-", "--")));
    }
}
