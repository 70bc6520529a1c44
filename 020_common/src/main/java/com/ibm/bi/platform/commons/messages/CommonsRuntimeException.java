/*
 * Carries a Message as its content. The key's name becomes the raw message, while getMessage
 * returns the text localized in the default locale; a specific locale can also be asked for.
 */
package com.ibm.bi.platform.commons.messages;

import java.util.Locale;

/**
 * A runtime exception whose message is a {@link Message}, told in the default locale or in the
 * one asked for.
 */
public class CommonsRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final Message message;

    public CommonsRuntimeException(Message message) {
        // message must not be null, since getKey is called on it here.
        super(message.getKey().getName());
        this.message = message;
    }

    public CommonsRuntimeException(Throwable cause, Message message) {
        super(message.getKey().getName(), cause);
        this.message = message;
    }

    public IMessageKey getMessageKey() {
        return message.getKey();
    }

    public Message getMessageObject() {
        return message;
    }

    public String getLocalizedMessage(Locale inLocale) {
        return message.getLocalizedMessage(inLocale);
    }

    @Override
    public String getLocalizedMessage() {
        return message.getLocalizedMessage(Locale.getDefault());
    }

    @Override
    public String getMessage() {
        // Overridden so that logs and stack traces show the localized text, not the key name.
        return getLocalizedMessage();
    }
}
