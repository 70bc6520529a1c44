package com.norbevia.xqe.data.providers.olap.xmla;

enum MissingMemberModeEnum {

    /**
     * EMPTY maps the empty string, so an empty setting resolves to EMPTY instead of failing.
     */
    EMPTY(""),
    DEFAULT("Default"),
    IGNORE("Ignore"),
    ERROR("Error");

    private final String sOLEDBSetting;

    /**
     * Constructor.
     * @param theConfigSetting Configuration setting
     */
    private MissingMemberModeEnum(final String theConfigSetting) {
        sOLEDBSetting = theConfigSetting;
    }

    /**
     * Converts the enum member into the string that is sent to the Provider.
     *
     * @return The enum value as string.
     */
    public String toOLEDBSetting() {
        return sOLEDBSetting;
    }

    /**
     * Converts the User Settings Value into the enum member.
     *
     * @param missingMemberString The string from user settings.
     * @return The enum value.
     */
    public static MissingMemberModeEnum stringToMissingMemberMode(final String missingMemberString) {
        // Matching is exact and case-sensitive against the provider strings, so "ignore" does not
        // match IGNORE.
        for (MissingMemberModeEnum e : MissingMemberModeEnum.values()) {
            if (e.toOLEDBSetting().equals(missingMemberString)) {
                return e;
            }
        }
        // Null or unknown input ends here, since equals with null is always false.
        throw new XMLAException(XMLAMessageKeys.CON_INVALID_MISSING_MEMBER_MODE, missingMemberString);
    }

}
