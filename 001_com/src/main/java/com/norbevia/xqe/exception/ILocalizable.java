package com.norbevia.xqe.exception;

import java.util.Locale;

/**
 * The interface for all localizable classes.
 */
public interface ILocalizable
{
    /**
     * @return the message key
     */
    IMessageKey getMessageKey();

    /**
     * @return the message
     */
    String getMessage();

    /**
     * @return the locale specific message
     */
    String getLocalizedMessage();

    /**
     * @return the locale specific message
     */
    String getLocalizedMessage(Locale locale);
}
