package com.ibm.bi.platform.commons.shared;

/**
 * The locales a user works in, as language tags: the product locale (of the user interface and
 * messages) and the content locale (of data and metadata).
 */
public class UserPreferences {
    private final String productLocale;
    private final String contentLocale;

    /**
     * Tags are kept as given. Nothing here checks that they are valid language tags or non-null.
     */
    public UserPreferences(String productLocale, String contentLocale) {
        this.productLocale = productLocale;
        this.contentLocale = contentLocale;
    }

    public String getProductLocale() {
        return productLocale;
    }

    public String getContentLocale() {
        return contentLocale;
    }
}
