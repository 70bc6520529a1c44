/*
 * Declares message keys as static constants whose declared type fixes how many arguments a caller
 * passes when building a message. Each constant is an instance of a private key class that stores
 * a name and an error code. The name always matches the field identifier, and the error code stays
 * empty because every constant uses a name-only constructor. Calling buildMessage on a key passes
 * the key and its arguments, in order, to a new Message. Every key reports the same bundle file
 * name.
 */
package com.ibm.bi.qs.common;

import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;

/**
 * Holds only static constants, so each key is one shared instance created once when the class is
 * initialized.
 */
public class QueryServiceMessageKeys {

    /**
     * The Param1 type means buildMessage on this key takes exactly one argument, e.g.
     * INTERNAL_ERROR.buildMessage(detail) returns new Message(INTERNAL_ERROR, detail).
     */
    public final static IMessageKey.Param1 INTERNAL_ERROR = new MessageKey1Param("INTERNAL_ERROR");

    /**
     * Param2 key: the only buildMessage that MessageKey2Param defines takes two arguments, so both
     * values must be supplied.
     */
    public final static IMessageKey.Param2 MISSING_QUERY_COLUMN = new MessageKey2Param("MISSING_QUERY_COLUMN");

    public final static IMessageKey.Param2 MISSING_QUERY_DATAITEM = new MessageKey2Param("MISSING_QUERY_DATAITEM");

    /**
     * Param0 key: buildMessage takes no arguments and returns new Message(this).
     */
    public final static IMessageKey.Param0 SERVICE_UNAVAILABLE = new MessageKey0Param("SERVICE_UNAVAILABLE");

    /**
     * The REST_ constants mix zero-, one- and two-argument keys, so the declared field type, not
     * the prefix, tells how many arguments to supply.
     */
    public final static IMessageKey.Param0 REST_INTERNAL_ERROR = new MessageKey0Param("REST_INTERNAL_ERROR");
    public final static IMessageKey.Param2 REST_RESOURCE_NOT_FOUND = new MessageKey2Param("REST_RESOURCE_NOT_FOUND");
    public final static IMessageKey.Param2 REST_COLUMN_IDX_NOT_FOUND = new MessageKey2Param("REST_COLUMN_IDX_NOT_FOUND");
    public final static IMessageKey.Param0 REST_MISSING_PARAMETERS_IN_QUERY = new MessageKey0Param("REST_MISSING_PARAMETERS_IN_QUERY");
    public final static IMessageKey.Param1 REST_MISSING_RANGE_PARAMETER_VALUE = new MessageKey1Param("REST_MISSING_RANGE_PARAMETER_VALUE");
    public final static IMessageKey.Param1 REST_MISSING_FIELD_LIMIT = new MessageKey1Param("REST_MISSING_FIELD_LIMIT");
    public final static IMessageKey.Param1 REST_SELECT_DEPTH_NOT_SUPPORTED = new MessageKey1Param("REST_SELECT_DEPTH_NOT_SUPPORTED");
    public final static IMessageKey.Param1 REST_ERROR_CREATE_MOSER_COMMAND_EXECUTOR = new MessageKey1Param("REST_ERROR_CREATE_MOSER_COMMAND_EXECUTOR");
    public final static IMessageKey.Param1 REST_ERROR_KEYDRIVER_VERSION = new MessageKey1Param("REST_ERROR_KEYDRIVER_VERSION");
    public final static IMessageKey.Param0 REST_ERROR_KEYDRIVER_DATA = new MessageKey0Param("REST_ERROR_KEYDRIVER_DATA");
    public final static IMessageKey.Param0 REST_ERROR_KEYDRIVER_BAD_PARAMETERS = new MessageKey0Param("REST_ERROR_KEYDRIVER_BAD_PARAMETERS");
    public final static IMessageKey.Param1 REST_ERROR_PREDICT_EXPLORE_VERSION = new MessageKey1Param("REST_ERROR_PREDICT_EXPLORE_VERSION");
    public final static IMessageKey.Param0 REST_ERROR_PREDICT_EXPLORE_DATA = new MessageKey0Param("REST_ERROR_PREDICT_EXPLORE_DATA");
    public final static IMessageKey.Param0 REST_ERROR_PREDICT_EXPLORE_BAD_PARAMETERS = new MessageKey0Param("REST_ERROR_PREDICT_EXPLORE_BAD_PARAMETERS");
    public final static IMessageKey.Param1 REST_ERROR_STATS_INVALID_SPEC = new MessageKey1Param("REST_ERROR_STATS_INVALID_SPEC");
    public final static IMessageKey.Param0 REST_ERROR_TOPBOTTOM_PERCENT_AUTOGROUP_INVALID_SPEC = new MessageKey0Param("REST_ERROR_TOPBOTTOM_PERCENT_AUTOGROUP_INVALID_SPEC");
    public final static IMessageKey.Param0 REST_ERROR_SAMPLING_TOO_MUCH_DATA = new MessageKey0Param("REST_ERROR_SAMPLING_TOO_MUCH_DATA");

    public final static IMessageKey.Param2 REST_RESOURCE_FORBIDDEN = new MessageKey2Param("REST_RESOURCE_FORBIDDEN");

    //other messages
    public final static IMessageKey.Param0 PLN_RANK_CONTEXT_ERROR = new MessageKey0Param("PLN_RANK_CONTEXT_ERROR");
    /**
     * PLN_ keys follow the same pattern: the string given to each constructor equals the field
     * identifier, which toString and getName both return.
     */
    public final static IMessageKey.Param1 PLN_DUPLICATED_PROJECTION = new MessageKey1Param("PLN_DUPLICATED_PROJECTION");
    public final static IMessageKey.Param1 PLN_DUPLICATED_DATAITEM = new MessageKey1Param("PLN_DUPLICATED_DATAITEM");
    public final static IMessageKey.Param1 PLN_UNSUPPORTED_CALC_OLAP = new MessageKey1Param("PLN_UNSUPPORTED_CALC_OLAP");
    public final static IMessageKey.Param2 PLN_UNSUPPORTED_CALC_DMR_TRIGGERED = new MessageKey2Param("PLN_UNSUPPORTED_CALC_DMR_TRIGGERED");

    /**
     * Base for all keys: it stores the name and error code and returns one fixed bundle file name,
     * so subclasses differ only in how many arguments their buildMessage accepts.
     */
    private static class MessageKey implements IMessageKey {

        /**
         * Set once in the constructor and returned by both toString and getName.
         */
        private String name;
        /**
         * For keys made with the name-only constructor, getErrorCode returns this empty default
         * rather than null; only the two-argument constructor replaces it.
         */
        private String errorCode = "";

        public MessageKey(final String nam) {
            this.name = nam;
        }

        /**
         * Argument order is code first, then name; chaining to this(nam) sets the name before the
         * code overwrites the empty default, so swapping the arguments would swap name and code.
         */
        public MessageKey(final String code, final String nam) {
            this(nam);
            this.errorCode = code;
        }

        /**
         * Returning the name makes a key print as its identifier, e.g. REST_INTERNAL_ERROR prints
         * as REST_INTERNAL_ERROR.
         */
        @Override
        public String toString() {
            return name;
        }

        public String getName() {
            return name;
        }

        /**
         * No subclass overrides this, so keys of every arity report the same bundle file name.
         */
        public String getBundleFileName()   {
            return "queryServiceMessages";
        }

        /**
         * Either the empty default or the code given to the two-argument constructor.
         */
        @Override
        public String getErrorCode() {
            return errorCode;
        }
    }

    /**
     * Zero-argument keys; both constructors only forward to MessageKey.
     */
    private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0 {
        public MessageKey0Param(final String name) {
            super(name);
        }

        public MessageKey0Param(final String code, final String name) {
            super(code, name);
        }

        /**
         * Passes this key with no arguments to the Message constructor, so each call builds a new
         * Message.
         */
        public Message buildMessage() {
            return new Message(this);
        }
    }

    /**
     * One-argument keys, used by constants declared as IMessageKey.Param1.
     */
    private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1 {
        public MessageKey1Param(final String name) {
            super(name);
        }
        public MessageKey1Param(final String code, final String name) {
            super(code, name);
        }

        /**
         * Forwards its single argument unchanged after the key; no null check is made here, so a
         * null argument is passed on as is.
         */
        public Message buildMessage(final Object arg1) {
            return new Message(this, arg1);
        }
    }

    /**
     * Two-argument keys, used by constants declared as IMessageKey.Param2.
     */
    private static class MessageKey2Param extends MessageKey implements IMessageKey.Param2 {
        public MessageKey2Param(final String name) {
            super(name);
        }

         public MessageKey2Param(final String code, final String name) {
            super(code, name);
        }

        /**
         * Keeps argument order: arg1 and arg2 reach Message in the order the caller gave them.
         */
        public Message buildMessage(final Object arg1, final Object arg2) {
            return new Message(this, arg1, arg2);
        }
    }

    /**
     * MessageKey3Param through MessageKey10Param repeat the same shape for three to ten arguments:
     * both constructors forward to MessageKey, and buildMessage passes this followed by every
     * argument, in order, to Message.
     */
    private static class MessageKey3Param extends MessageKey implements IMessageKey.Param3 {
        public MessageKey3Param(final String name) {
            super(name);
        }

        public MessageKey3Param(final String code, final String name) {
            super(code, name);
        }

        public Message buildMessage(final Object arg1, final Object arg2, final Object arg3) {
            return new Message(this, arg1, arg2, arg3);
        }
    }

    private static class MessageKey4Param extends MessageKey implements IMessageKey.Param4 {
        public MessageKey4Param(final String name) {
            super(name);
        }

        public MessageKey4Param(final String code, final String name) {
            super(code, name);
        }

        /**
         * Four arguments, forwarded in the order given after the key.
         */
        public Message buildMessage(final Object arg1, final Object arg2, final Object arg3, final Object arg4) {
            return new Message(this, arg1, arg2, arg3, arg4);
        }
    }

    private static class MessageKey5Param extends MessageKey implements IMessageKey.Param5 {
        public MessageKey5Param(final String name) {
            super(name);
        }

        public MessageKey5Param(final String code, final String name) {
            super(code, name);
        }

        public Message buildMessage(final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5) {
            return new Message(this, arg1, arg2, arg3, arg4, arg5);
        }
    }

    private static class MessageKey6Param extends MessageKey implements IMessageKey.Param6 {
        public MessageKey6Param(final String name) {
            super(name);
        }

        public MessageKey6Param(final String code, final String name) {
            super(code, name);
        }

        /**
         * Six arguments, forwarded in the order given after the key.
         */
        public Message buildMessage(final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5, final Object arg6) {
            return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6);
        }
    }

    private static class MessageKey7Param extends MessageKey implements IMessageKey.Param7{
        public MessageKey7Param(final String name) {
            super(name);
        }

        public MessageKey7Param(final String code, final String name) {
            super(code, name);
        }

        public Message buildMessage(final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5, final Object arg6, final Object arg7){
            return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
        }
    }

    private static class MessageKey8Param extends MessageKey implements IMessageKey.Param8{

        public MessageKey8Param(final String name) {
            super(name);
        }

        public MessageKey8Param(final String code, final String name) {
            super(code, name);
        }

        /**
         * Eight arguments, forwarded in the order given after the key.
         */
        public Message buildMessage(final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5, final Object arg6, final Object arg7, final Object arg8){
            return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
        }
    }

    private static class MessageKey9Param extends MessageKey implements IMessageKey.Param9 {
        public MessageKey9Param(final String name) {
            super(name);
        }

        public MessageKey9Param(final String code, final String name) {
            super(code, name);
        }

        public Message buildMessage(final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5, final Object arg6, final Object arg7, final Object arg8, final Object arg9){
            return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
        }
    }

    private static class MessageKey10Param extends MessageKey implements IMessageKey.Param10 {
        public MessageKey10Param(final String name) {
            super(name);
        }

        public MessageKey10Param(final String code, final String name) {
            super(code, name);
        }

        public Message buildMessage(final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5, final Object arg6, final Object arg7, final Object arg8, final Object arg9, final Object arg10){
            // Ten is the largest number of arguments any key class here accepts; each is passed to
            // Message in the order given.
            return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10);
        }
    }

}
