package com.ibm.bi.platform.commons.messages;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message: its key and arguments. Its text is the key's pattern from the key's resource bundle
 * in the asked locale, formatted with the arguments ({0}, {1}, ...), after the key's error code
 * and " - " when it has one. A key missing from the bundles reads as its name and arguments.
 */
public class Message implements Serializable {
    private static final long serialVersionUID = 1L;

    private final IMessageKey key;
    private final Object[] args;

    public Message(IMessageKey key, Object... args) {
        this.key = key;
        // Null varargs become no arguments, so formatting and getArgs never meet null.
        this.args = null == args ? new Object[0] : args;
    }

    public IMessageKey getKey() {
        return key;
    }

    public Object[] getArgs() {
        // A shallow copy: the array can't be changed through it, but its elements can.
        return args.clone();
    }

    public String getLocalizedMessage(Locale locale) {
        String text;
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(key.getBundleFileName(),
                    null == locale ? Locale.getDefault() : locale);
            text = new MessageFormat(bundle.getString(key.getName()), locale).format(args);
        } catch (MissingResourceException | IllegalArgumentException | NullPointerException e) {
            text = args.length == 0 ? key.getName() : key.getName() + " " + Arrays.toString(args);
        }
        String code = key.getErrorCode();
        // A null or empty code gives the text with no prefix.
        return null == code || code.isEmpty() ? text : code + " - " + text;
    }

    @Override
    public String toString() {
        return getLocalizedMessage(Locale.getDefault());
    }
}
