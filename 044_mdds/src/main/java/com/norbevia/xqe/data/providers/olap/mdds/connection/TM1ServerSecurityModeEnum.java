package com.norbevia.xqe.data.providers.olap.mdds.connection;

/**
 * Enum for representing the TM1 Server Security Mode Numeric values.
 * <p>
 * These values represent the TM1 security mode numbers and their
 * relationship to their logical conception names.
 * <p>
 * The intent here is to ensure that the creation of the mapping of the
 * TM1 Security Mode Number to its logical name and human understandable
 * meaning is well localized and centralized.
 *
 */
public enum TM1ServerSecurityModeEnum {
    /**
     * The value represents an unknown security mode.
     * <p>
     * Since the there is no security mode in this state, this value
     * will map to false when {@see #hasTM1Security() hasTM1Security()}
     * is called.
     */
    TM1_SECURITY_MODE_UNKNOWN(0),

    /**
     * The value represents a Basic Security Mode in TM1 
     * <p>
     * The {@see #hasTM1Security()} method of this enumeration
     * will map to {@code false} when this value is present.
     */
    TM1_SECURITY_MODE_BASIC(1),

    /**
     * The value represents a Mixed Security Mode in TM1 which
     * indicates both Native and CAM based security
     * <p>
     * The {@see #hasTM1Security()} method of this enumeration
     * will map to {@code true} when this value is present
     */
    TM1_SECURITY_MODE_MIXED(2),

    /**
     * The value represents a WIA (Windows Integrated Account) Security 
     * Mode in TM1 
     * <p>
     * The {@see #hasTM1Security()} method of this enumeration
     * will map to {@code true} when this value is present.
     */
    TM1_SECURITY_MODE_WIA(3),

    /**
     * The value represents a CAM Security Mode in TM1
     * <p>
     * The {@see #hasTM1Security()} method will map to {@code true}
     * when this value is present
     */
    TM1_SECURITY_MODE_CAM(4),

    /**
     * The value represents a Mixed CAM Security Mode in TM1
     * <p>
     * Given that Mixed Mode security contains CAM security and
     * possibly other TM1 native security, the 
     * {@see #hasTM1Security()} method will map to {@code true}
     * when this value is present
     */
    TM1_SECURITY_MODE_MIXED_CAM(5),

    /**
     * The value represents a Distributed Security Mode in TM1
     * <p>
     * The {@see #hasTM1Security()} method will map to {@code false}
     * when this value is present
     */
    TM1_SECURITY_MODE_DISTRIBUTED(6);
    
    /**
     * The TM1 Value 
     * <p>
     * The value represented in this enumeration
     */
    private final int tm1ServerValue;
    
    /**
     * Constructor that sets the TM1 Value for the mode
     * @param theTM1Value the value specified in TM1
     */
    TM1ServerSecurityModeEnum(int theTM1Value) {
        // Each constant fixes its number once; the field is final, so two constants can only share
        // a number if they are declared with the same argument.
        tm1ServerValue = theTM1Value;
    }
    
    /**
     * Method provides access to the TM1 Server value
     * of the security mode
     * @return The value returned from security mode request
     */
    public int toTM1Type() {
        // This returns the number passed to the constructor, which is the value sent to or read
        // from TM1, independent of the declaration position.
        return tm1ServerValue;
    }
    
    /**
     * Determines if native TM1 security is present in the
     * security mode
     * @return true if the security mode is Mixed, WIA, CAM or
     *          Mixed CAM; false otherwise.
     */
    public boolean hasTM1Security() {

        //Any Mixed CAM mode includes implicitly Basic Security
        return this.equals(TM1_SECURITY_MODE_MIXED_CAM) ||
            this.equals(TM1_SECURITY_MODE_CAM) ||
            // WIA native mode indicates TM1 Security
            this.equals(TM1_SECURITY_MODE_WIA) ||
            // Mixed mode native mode indicates basic security
            this.equals(TM1_SECURITY_MODE_MIXED);
    }
    
    /**
     * A method that detects if there is a possibility that WIA security
     * is present.
     * <p>
     * This method will return true if the WIA or Mixed native security
     * mode is present
     *
     */
    public boolean mightRequireWIA() {
        // Only the WIA and plain Mixed modes count here; Mixed CAM and CAM return false even
        // though both report TM1 security.
        return this.equals(TM1_SECURITY_MODE_WIA) ||
            this.equals(TM1_SECURITY_MODE_MIXED);
    }
    
    /**
     * Method determines if this server security mode is mixed mode
     * <p>
     * @return True iff security mode is mixed mode
     */
    public boolean isMixedMode() {
        // Only plain Mixed mode matches; Mixed CAM is a separate constant and returns false.
        return this.equals(TM1_SECURITY_MODE_MIXED);
    }
    
    /**
     * Method is a convenience method to return an enumeration of the TM1
     * Server Security Mode Enumeration based upon a numerical value
     * @param theTM1Value The retrieved TM1 Security Mode Value
     * @return the TM1ServerSecurityModeEnum corresponding to the TM1 value
     */
    public static TM1ServerSecurityModeEnum valueOf(int theTM1Value) {
        // The lookup compares against each constant's declaration position, not its stored TM1
        // value, so constants must stay declared in numeric order starting at 0 with no gaps; for
        // example, 3 resolves to the fourth constant, WIA.
        for (TM1ServerSecurityModeEnum e : TM1ServerSecurityModeEnum.values()) {
            if (e.ordinal() == theTM1Value) {
                return e;
            }
        }
        
        // Any number outside 0 to 6, including negatives, falls through the loop and is rejected
        // here rather than mapped to the unknown mode.
        StringBuilder buffer = new StringBuilder();
        buffer.append("Invalid TM1 Security mode (");
        buffer.append(theTM1Value);
        buffer.append(")");
        
        throw new IllegalArgumentException(buffer.toString());
    }
}
