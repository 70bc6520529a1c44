package com.norbevia.portal.fragment.producer.stage;

/**
 * The environment of the request a stage serves: the web server's variables and what the
 * browser sent.
 */
public interface StageEnvironment
{
    /** An environment variable of the request, or null. */
    public String getParameter(String name);

    /** The passport the browser's cookie carries, or null. */
    public String getPassportCookie();

    /** The user's product locale, in the "en-us" form. */
    public String getProductLocale();
}
