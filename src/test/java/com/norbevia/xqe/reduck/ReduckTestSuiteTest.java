package com.norbevia.xqe.reduck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import junit.framework.TestCase;
import junit.framework.TestResult;
import junit.framework.TestSuite;

import org.junit.jupiter.api.Test;

/** A suite run whose nested suites each run on a worker thread. */
class ReduckTestSuiteTest
{
    /** A JUnit 3 case that takes a moment, so a run that does not wait for its workers ends first. */
    public static class SlowCase extends TestCase
    {
        public SlowCase(String name)
        {
            super(name);
        }

        public void testOne() throws InterruptedException
        {
            // The sleep makes every nested suite outlast a run that returns without waiting for
            // its workers.
            Thread.sleep(200);
        }

        public void testTwo() throws InterruptedException
        {
            Thread.sleep(200);
        }
    }

    /** The run returns once every test of every nested suite has run, also beside a plain test of its own. */
    @Test
    void runWaitsForTheTestsOfEveryNestedSuite()
    {
        ReduckTestSuite suite = new ReduckTestSuite("reduck", 2);
        suite.addTest(new SlowCase("testOne"));
        suite.addTest(new TestSuite(SlowCase.class));
        suite.addTest(new TestSuite(SlowCase.class));
        TestResult result = new TestResult();
        suite.run(result);
        // One plain test plus two suites of two tests each gives 5. A run that ended early would
        // count fewer.
        assertEquals(5, result.runCount());
        assertEquals(true, result.wasSuccessful());
    }
}
