/*
 * Defines the named message keys that the Essbase provider code uses when it raises errors, plus
 * one string key. Each constant is typed by a Param0, Param1 or Param2 interface, which matches
 * how many arguments go with that key. For example, the metadata cache passes the dimension name
 * along with ERR_INVALID_DIMENSION_NAME. All keys share the private MessageKey base, so every key
 * reports the same resource bundle file and key prefix, and differs only by its name.
 */
package com.norbevia.xqe.data.providers.olap.essbase;

import com.norbevia.xqe.exception.IMessageKey;

/**
 * Define all of the message keys for Essbase component.
 *
 */
public class EssbaseMessageKeys
{
    /**
     * Each constant's string matches its field name, so the name returned by getName and toString
     * is the same text as the constant.
     */
    public static final IMessageKey.Param0 ERR_EXECUTE_ERROR = new MessageKey0Param("ERR_EXECUTE_ERROR");

    public static final IMessageKey.Param0 ERR_CONNECT_FAILURE = new MessageKey0Param("ERR_CONNECT_FAILURE");

    public static final IMessageKey.Param1 ERR_INVALID_CATALOG_NAME = new MessageKey1Param("ERR_INVALID_CATALOG_NAME");

    public static final IMessageKey.Param1 ERR_INVALID_CUBE_NAME = new MessageKey1Param("ERR_INVALID_CUBE_NAME");

    public static final IMessageKey.Param1 ERR_INVALID_DIMENSION_NAME = new MessageKey1Param("ERR_INVALID_DIMENSION_NAME");

    /**
     * This is the only error key here declared with two parameters apart from
     * ERR_API_CALL_ERROR_RECOVERY. Callers must supply two arguments for it.
     */
    public static final IMessageKey.Param2 ERR_INVALID_HIERARCHY_NAME = new MessageKey2Param("ERR_INVALID_HIERARCHY_NAME");

    public static final IMessageKey.Param1 ERR_INVALID_MEMBER_NAME = new MessageKey1Param("ERR_INVALID_MEMBER_NAME");

    public static final IMessageKey.Param1 ERR_API_CALL_ERROR = new MessageKey1Param("ERR_API_CALL_ERROR");

    public static final IMessageKey.Param0 ERR_INVALID_AXIS_NUMBER = new MessageKey0Param("ERR_INVALID_AXIS_NUMBER");

    public static final IMessageKey.Param0 ERR_INVALID_CUBE_OBJECT = new MessageKey0Param("ERR_INVALID_CUBE_OBJECT");

    public static final IMessageKey.Param1 ERR_INVALID_TREE_OP = new MessageKey1Param("ERR_INVALID_TREE_OP");

    public static final IMessageKey.Param1 ERR_INVALID_NAMEDSET_NAME = new MessageKey1Param("ERR_INVALID_NAMEDSET_NAME");

    public static final IMessageKey.Param1 ERR_INVALID_MACRO_NAME = new MessageKey1Param("ERR_INVALID_MACRO_NAME");

    public static final IMessageKey.Param1 ERR_UNSUPPORTED_VERSION = new MessageKey1Param("ERR_UNSUPPORTED_VERSION");

    public static final IMessageKey.Param1 ERR_PROPERTY_VALUE_ERROR = new MessageKey1Param("ERR_PROPERTY_VALUE_ERROR");

    public static final IMessageKey.Param0 ERR_DATASOURCE_CLIENT_NOT_FOUND = new MessageKey0Param("ERR_DATASOURCE_CLIENT_NOT_FOUND");

    /**
     * The four ancestor-names keys are separate one-argument keys. Each has its own bundle entry,
     * even though they share a common stem.
     */
    public static final IMessageKey.Param1 ERR_INVALID_ANCESTOR_NAMES_STRING_1 = new MessageKey1Param("ERR_INVALID_ANCESTOR_NAMES_STRING_1");

    public static final IMessageKey.Param1 ERR_INVALID_ANCESTOR_NAMES_STRING_2 = new MessageKey1Param("ERR_INVALID_ANCESTOR_NAMES_STRING_2");

    public static final IMessageKey.Param1 ERR_INVALID_ANCESTOR_NAMES_STRING_3 = new MessageKey1Param("ERR_INVALID_ANCESTOR_NAMES_STRING_3");

    public static final IMessageKey.Param1 ERR_INVALID_ANCESTOR_NAMES_STRING_4 = new MessageKey1Param("ERR_INVALID_ANCESTOR_NAMES_STRING_4");

    public static final IMessageKey.Param2 ERR_API_CALL_ERROR_RECOVERY = new MessageKey2Param("ERR_API_CALL_ERROR_RECOVERY");

    public static final IMessageKey.Param0 ERR_UNSUPPORTED_RESTRICTION_COMBINATION = new MessageKey0Param("ERR_UNSUPPORTED_RESTRICTION_COMBINATION");

    public static final IMessageKey.Param1 ERR_EXECUTE_MDX_ERROR = new MessageKey1Param("ERR_EXECUTE_MDX_ERROR");

    public static final IMessageKey.Param1 ERR_NAME_SPACE_CONNECT_FAILURE = new MessageKey1Param("ERR_NAME_SPACE_CONNECT_FAILURE");

    public static final IMessageKey.Param1 ERR_MEMBER_QUERY_ERROR = new MessageKey1Param("ERR_MEMBER_QUERY_ERROR");

    /**
     * This is a string key, not an error key, but it resolves through the same bundle and prefix
     * as the errors.
     */
    public static final IMessageKey.Param0 STR_DASH_NAME = new MessageKey0Param("STR_DASH_NAME");

    /**
     * This is the shared base for every key. It holds only the name, and toString returns that
     * name, so printing a key shows its name rather than an object identity.
     */
    private static class MessageKey implements IMessageKey {
        private String name = null;

        public MessageKey(String nam) {
            name = nam;
        }

        @Override
        public String toString() {
            return name;
        }

        public String getName() {
            return name;
        }

        /**
         * This fixed bundle file name is inherited by every key class below, so all Essbase
         * messages come from one bundle.
         */
        public String getBundleFileName() {
            return "xqeodpEssbasemsgs";
        }

        /**
         * This is the common prefix reported for all keys in this bundle.
         */
        public String getBundleKeyPrefix() {
            return "XES";
        }
    }

    /**
     * The subclasses add no behaviour. Each only attaches the marker interface for its parameter
     * count, and all the real work comes from MessageKey.
     */
    private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0 {
        public MessageKey0Param(String name) {
            super(name);
        }
    }

    private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1 {
        public MessageKey1Param(String name) {
            super(name);
        }
    }

    private static class MessageKey2Param extends MessageKey implements IMessageKey.Param2 {
        public MessageKey2Param(String name) {
            super(name);
        }
    }

    /**
     * The three- to six-parameter variants follow the same pattern. A new key needing that many
     * arguments would use one of them.
     */
    private static class MessageKey3Param extends MessageKey implements IMessageKey.Param3 {
        public MessageKey3Param(String name) {
            super(name);
        }
    }

    private static class MessageKey4Param extends MessageKey implements IMessageKey.Param4 {
        public MessageKey4Param(String name) {
            super(name);
        }
    }

    private static class MessageKey5Param extends MessageKey implements IMessageKey.Param5 {
        public MessageKey5Param(String name) {
            super(name);
        }
    }

    private static class MessageKey6Param extends MessageKey implements IMessageKey.Param6 {
        public MessageKey6Param(String name) {
            super(name);
        }
    }
}
