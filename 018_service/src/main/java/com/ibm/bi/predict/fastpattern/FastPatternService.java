package com.ibm.bi.predict.fastpattern;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.fastpattern.keydrivers.KeyDriver;
import com.ibm.bi.predict.fastpattern.result.CaptionedMessage;
import com.ibm.bi.predict.fastpattern.result.FastPatternResult;
import com.ibm.bi.predict.fastpattern.result.MessageEntry;
import com.ibm.bi.predict.result.Message;
import com.ibm.bi.predict.result.StatusCode;

import java.util.Collections;
import java.util.List;

/**
 * Stands in for the pattern detection engine (key drivers and decision trees), which is not
 * part of this build: every run ends with status ERROR and a NOT_AVAILABLE message, so callers
 * report the analysis as unavailable instead of failing; the earlier entry point run fails with
 * UnsupportedOperationException.
 */
public class FastPatternService {
    /** The parameter version the runs accept. */
    public static final String VERSION = "1.0";

    /**
     * The text of the exception from run and of both messages from runAlgorithms.
     */
    private static final String NOT_AVAILABLE = "Pattern detection is not available in this build";

    public static FastPatternService getService() {
        return new FastPatternService();
    }

    /**
     * The context is ignored; the service behaves the same with or without one.
     */
    public static FastPatternService getService(FastPatternContext context) {
        return new FastPatternService();
    }

    /**
     * The key drivers of the target named in the JSON parameters.
     */
    public List<KeyDriver> run(DataAccessProvider data, String params) {
        // Always throws; runAlgorithms reports the same unavailability as a result instead of
        // failing.
        throw new UnsupportedOperationException(NOT_AVAILABLE);
    }

    public FastPatternResult runAlgorithms(DataAccessProvider data, FastPatternContext context) {
        // No results and no warnings; the error message and the captioned message carry the same
        // code and text, so either can be shown.
        return new FastPatternResult(StatusCode.ERROR, Collections.emptyList(),
                Collections.singletonList(new Message(Message.Code.NOT_AVAILABLE, NOT_AVAILABLE, null)),
                Collections.<Message>emptyList(),
                Collections.singletonList(new CaptionedMessage(Message.Code.NOT_AVAILABLE.name(), NOT_AVAILABLE,
                        Collections.singletonList(new MessageEntry(NOT_AVAILABLE, NOT_AVAILABLE)))));
    }
}
