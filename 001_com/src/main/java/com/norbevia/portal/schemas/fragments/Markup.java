package com.norbevia.portal.schemas.fragments;

/**
 * One piece of markup of a fragment response.
 */
public class Markup
{
    /**
     * Null until setMarkupString is called.
     */
    private String markupString;

    public String getMarkupString()
    {
        return markupString;
    }

    public void setMarkupString(String markupString)
    {
        this.markupString = markupString;
    }
}
