package com.norbevia.portal.fragment.producer.helpers;

/**
 * The user preferences a fragment request carries; locales are in the "en-us" form.
 */
public class Preferences
{
    private final String skin;
    private final String contentLocale;
    private final String productLocale;

    /**
     * Values are kept as given: no null check and no locale format check. There are no setters, so
     * they never change.
     */
    public Preferences(String skin, String contentLocale, String productLocale)
    {
        this.skin = skin;
        this.contentLocale = contentLocale;
        this.productLocale = productLocale;
    }

    public String getSkin()
    {
        return skin;
    }

    public String getContentLocale()
    {
        return contentLocale;
    }

    public String getProductLocale()
    {
        return productLocale;
    }
}
