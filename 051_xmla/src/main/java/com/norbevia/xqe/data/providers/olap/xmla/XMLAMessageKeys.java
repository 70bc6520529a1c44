/*
 * Defines this provider's message keys as shared constants. Each key carries its own name and
 * reports the same bundle file name and key prefix. The private subclasses differ only in which
 * ParamN interface they implement. Each constant is declared with the interface matching the
 * subclass it is built from, so outside code sees only the ParamN type.
 */
package com.norbevia.xqe.data.providers.olap.xmla;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.IMessageKey.Param0;
import com.norbevia.xqe.exception.IMessageKey.Param1;
import com.norbevia.xqe.exception.IMessageKey.Param2;
import com.norbevia.xqe.exception.IMessageKey.Param3;
import com.norbevia.xqe.exception.IMessageKey.Param4;
import com.norbevia.xqe.exception.IMessageKey.Param5;
import com.norbevia.xqe.exception.IMessageKey.Param6;

/**
 * Holds only static keys; the nested classes are private, so no other key can be built from them
 * outside this class.
 */
public class XMLAMessageKeys {
    /**
     * Each key's name string equals its field name, so getName and toString give, for example,
     * GEN_INTERNAL_ERROR.
     */
    public static final Param0 GEN_UNEXPECTED_ERROR = new MessageKey0Param("GEN_UNEXPECTED_ERROR");
    public static final Param1 GEN_INTERNAL_ERROR = new MessageKey1Param("GEN_INTERNAL_ERROR");
    /**
     * The declared type must agree with the constructor class: declaring a key as Param2 but
     * building it with MessageKey1Param would not compile, because that class does not implement
     * Param2.
     */
    public static final Param1 CON_CONNECTION_FAILED = new MessageKey1Param("CON_CONNECTION_FAILED");
    public static final Param1 CON_BAD_URI_SCHEME = new MessageKey1Param("CON_BAD_URI_SCHEME");
    public static final Param1 CON_BAD_URI_PORT = new MessageKey1Param("CON_BAD_URI_PORT");
    public static final Param1 CON_EMPTY_URI_HOST = new MessageKey1Param("CON_EMPTY_URI_HOST");
    public static final Param0 CON_EMBEDDED_CREDENTIALS = new MessageKey0Param("CON_EMBEDDED_CREDENTIALS");
    public static final Param1 CON_DATASOURCE_RESOLUTION = new MessageKey1Param("CON_DATASOURCE_RESOLUTION");
    public static final Param1 CON_BAD_HTTP_CONTEXT_PATH = new MessageKey1Param("CON_BAD_HTTP_CONTEXT_PATH");
    public static final Param2 CON_BAD_HTTP_REQUEST = new MessageKey2Param("CON_BAD_HTTP_REQUEST");
    public static final Param2 CON_INTERNAL_SERVER_ERROR = new MessageKey2Param("CON_INTERNAL_SERVER_ERROR");
    public static final Param2 CON_UNEXPECTED_STATUS = new MessageKey2Param("CON_UNEXPECTED_STATUS");
    public static final Param0 CON_IO_ERROR = new MessageKey0Param("CON_IO_ERROR");
    public static final Param0 CON_SESSION_BEGIN_FAILED = new MessageKey0Param("CON_SESSION_BEGIN_FAILED");
    public static final Param0 CON_HTTP_CONNECTION_INUSE = new MessageKey0Param("CON_HTTP_CONNECTION_INUSE");
    public static final Param1 CON_INVALID_MISSING_MEMBER_MODE = new MessageKey1Param("CON_INVALID_MISSING_MEMBER_MODE");
    public static final Param2 CON_UNSUPPORTED_PROVIDER_VERSION = new MessageKey2Param("CON_UNSUPPORTED_PROVIDER_VERSION");
    public static final Param0 CON_PROVIDER_X5 = new MessageKey0Param("CON_PROVIDER_X5");
    /**
     * Prefixes such as MET_, PAR_, SOP_ and XMA_ group keys in their names only; nothing in the
     * code treats the groups differently.
     */
    public static final Param1 MET_MISSING_ROWSET_COLUMN = new MessageKey1Param("MET_MISSING_ROWSET_COLUMN");
    public static final Param2 MET_MISSING_HIERARCHY_PROP = new MessageKey2Param("MET_MISSING_HIERARCHY_PROP");
    public static final Param1 MET_MISSING_CELL_PROP = new MessageKey1Param("MET_MISSING_CELL_PROP");
    public static final Param3 MET_CANNOT_FIND_HIERARCHY = new MessageKey3Param("MET_CANNOT_FIND_HIERARCHY");
    public static final Param3 MET_CANNOT_FIND_DIMENSION = new MessageKey3Param("MET_CANNOT_FIND_DIMENSION");
    public static final Param1 MET_CANNOT_RESOLVE_HUN = new MessageKey1Param("MET_CANNOT_RESOLVE_HUN");
    public static final Param1 MET_CANNOT_FIND_MEMBER = new MessageKey1Param("MET_CANNOT_FIND_MEMBER");
    public static final Param1 MET_CANNOT_FIND_LEVEL = new MessageKey1Param("MET_CANNOT_FIND_LEVEL");
    public static final Param2 MET_HUN_AND_PUN_MISMATCH = new MessageKey2Param("MET_HUN_AND_PUN_MISMATCH");
    public static final Param2 MET_LUN_AND_PUN_MISMATCH = new MessageKey2Param("MET_LUN_AND_PUN_MISMATCH");
    public static final Param2 MET_CANNOT_RESOLVE_LEVEL_NUMBER = new MessageKey2Param("MET_CANNOT_RESOLVE_LEVEL_NUMBER");
    public static final Param1 MET_INVALID_PROPERTY_NAME = new MessageKey1Param("MET_INVALID_PROPERTY_NAME");
    public static final Param2 PAR_UNEXPECTED_XML_EVENT = new MessageKey2Param("PAR_UNEXPECTED_XML_EVENT");
    public static final Param2 PAR_UNEXPECTED_XML_ELEMENT = new MessageKey2Param("PAR_UNEXPECTED_XML_ELEMENT");
    public static final Param0 PAR_XML_STREAM_ERROR = new MessageKey0Param("PAR_XML_STREAM_ERROR");
    public static final Param2 PAR_MISSING_ATTRIBUTE = new MessageKey2Param("PAR_MISSING_ATTRIBUTE");
    public static final Param0 SOP_ENVELOPE_NOT_FOUND = new MessageKey0Param("SOP_ENVELOPE_NOT_FOUND");
    public static final Param0 SOP_BODY_NOT_FOUND = new MessageKey0Param("SOP_BODY_NOT_FOUND");
    public static final Param1 XMA_UNKNOWN_AXIS = new MessageKey1Param("XMA_UNKNOWN_AXIS");
    public static final Param1 XMA_UNKNOWN_HIERARCHY = new MessageKey1Param("XMA_UNKNOWN_HIERARCHY");
    public static final Param1 XMA_INVALID_CELL_PROPERTY_NAME = new MessageKey1Param("XMA_INVALID_CELL_PROPERTY_NAME");
    public static final Param1 XMA_INVALID_MEMBER_PROPERTY_NAME = new MessageKey1Param("XMA_INVALID_MEMBER_PROPERTY_NAME");
    /**
     * The only key declared with Param6, built from MessageKey6Param.
     */
    public static final Param6 XMA_SERVER_FAULT = new MessageKey6Param("XMA_SERVER_FAULT");
    public static final Param4 XMA_SERVER_EXCEPTION = new MessageKey4Param("XMA_SERVER_EXCEPTION");

    /**
     * Shared base that stores the name and answers the bundle queries identically for every key.
     * It does not override equals or hashCode, so two keys compare equal only when they are the
     * same object.
     */
    private static class MessageKey implements IMessageKey {
        public MessageKey(String nam) {
            name = nam;
        }

        /**
         * Printing a key yields its bare name, without the bundle prefix.
         */
        public String toString() {
            return name;
        }

        public String getName() {
            return name;
        }

        /**
         * Fixed for all keys, so every constant here reports the same bundle file name.
         */
        public String getBundleFileName() {
            return "xqeodpXMLAmsgs";
        }

        /**
         * Also fixed for every key; this class never joins it to the name itself.
         */
        public String getBundleKeyPrefix() {
            return "XXA";
        }

        /**
         * Set only in the constructor; no method changes it afterwards.
         */
        private String name;
    }

    /**
     * Each subclass just passes the name up; its sole role is the ParamN interface it adds.
     */
    private static class MessageKey0Param extends MessageKey implements Param0 {
        public MessageKey0Param(String name) {
            super(name);
        }
    }

    private static class MessageKey1Param extends MessageKey implements Param1 {
        public MessageKey1Param(String name) {
            super(name);
        }
    }

    private static class MessageKey2Param extends MessageKey implements Param2 {
        public MessageKey2Param(String name) {
            super(name);
        }
    }

    private static class MessageKey3Param extends MessageKey implements Param3 {
        public MessageKey3Param(String name) {
            super(name);
        }
    }

    /**
     * XMA_SERVER_EXCEPTION is the one constant built from this class.
     */
    private static class MessageKey4Param extends MessageKey implements Param4 {
        public MessageKey4Param(String name) {
            super(name);
        }
    }

    private static class MessageKey5Param extends MessageKey implements Param5 {
        public MessageKey5Param(String name) {
            super(name);
        }
    }

    /**
     * Used only by XMA_SERVER_FAULT among the constants here.
     */
    private static class MessageKey6Param extends MessageKey implements Param6 {
        public MessageKey6Param(String name) {
            super(name);
        }
    }
}
