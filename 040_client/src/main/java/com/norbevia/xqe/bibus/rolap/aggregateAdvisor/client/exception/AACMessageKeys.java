/*
 * Holds the message keys for this client as shared constants, each typed by how many arguments its
 * message takes, so the AACException and AACRuntimeException constructors accept a key only with
 * the matching number of parameters. AACMessageHelper joins the prefix AAC, an underscore and the
 * key name, then reads that entry from the rolapAggregateAdvisorClientMessages bundle for the
 * locale, falling back to English.
 */
package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.exception;

/**
 * Message keys for the Aggregate Advisor Client.
 */
public class AACMessageKeys {
    
	/**
	 * As a Param4 key, MessageFormat fills placeholders {0} to {3} of its bundle entry.
	 */
	public static final AACMessageKey.Param4 OPT_InvalidValueForOptionInt =
	        new AACMessageKey.Param4("OPT_InvalidValueForOptionInt");

    public static final AACMessageKey.Param1 OPT_InvalidValueForOptionString =
            new AACMessageKey.Param1("OPT_InvalidValueForOptionString");

    public static final AACMessageKey.Param2 OPT_InvalidValueTypeForOption =
             new AACMessageKey.Param2("OPT_InvalidValueTypeForOption");

    /**
     * Default key, used by the no-argument and cause-only constructors and by wrap when no key is
     * given; it is looked up as AAC_GEN_FoundInternalError.
     */
    public static final AACMessageKey.Param0 GEN_FoundInternalError =
            new AACMessageKey.Param0("GEN_FoundInternalError");

    public static final AACMessageKey.Param2 GEN_UnableToRetrieveDispatcherURL =
            new AACMessageKey.Param2("GEN_UnableToRetrieveDispatcherURL");
    
    public static final AACMessageKey.Param0 GEN_FailedToCreateRequestToGetAggregateAdvisorRecommendations =
            new AACMessageKey.Param0("GEN_FailedToCreateRequestToGetAggregateAdvisorRecommendations");

    public static final AACMessageKey.Param0 GEN_FailedSerializeBiBusHeader =
            new AACMessageKey.Param0("GEN_FailedSerializeBiBusHeader");
    
    public static final AACMessageKey.Param0 GEN_FailedParseBiBusHeader =
            new AACMessageKey.Param0("GEN_FailedParseBiBusHeader");
    
    public static final AACMessageKey.Param0 GEN_FailedToGetBiBusHeaderFromAxis =
            new AACMessageKey.Param0("GEN_FailedToGetBiBusHeaderFromAxis");
    
    public static final AACMessageKey.Param0 GEN_FailedToQueryCM =
            new AACMessageKey.Param0("GEN_FailedToQueryCM");
    
    public static final AACMessageKey.Param1 GEN_FailedToOpenLogFile =
            new AACMessageKey.Param1("GEN_FailedToOpenLogFile");
    
    public static final AACMessageKey.Param1 GEN_FailedToSetLogLevel =
            new AACMessageKey.Param1("GEN_FailedToSetLogLevel");
    
    public static final AACMessageKey.Param0 GEN_FailedToInitializeCAM =
            new AACMessageKey.Param0("GEN_FailedToInitializeCAM");
    
    public static final AACMessageKey.Param1 GEN_FailedToSendSOAPRequest =
            new AACMessageKey.Param1("GEN_FailedToSendSOAPRequest");
    
    public static final AACMessageKey.Param0 INT_ThreadSleepFailed =
            new AACMessageKey.Param0("INT_ThreadSleepFailed");
    
    /**
     * Each name string matches its constant; if no bundle entry has that key, getMessage returns
     * the MissingResourceException text instead.
     */
    public static final AACMessageKey.Param0 INT_FailedSavingRecommendations =
            new AACMessageKey.Param0("INT_FailedSavingRecommendations");
}
