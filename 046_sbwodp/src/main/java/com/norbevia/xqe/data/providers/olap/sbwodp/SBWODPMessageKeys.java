/*
 * Defines the message keys that the SBWODP provider passes to SBWODPException. Each key is a
 * shared static constant whose name is the same text as its Java identifier. Every key is an
 * instance of a private MessageKey subclass, so all keys report the same bundle file name and the
 * same key prefix and differ only in their name. The subclass chosen for a constant matches the
 * IMessageKey nested interface in its declared type. The result set code, for instance, throws
 * ERR_GET_AXIS_SIZE with no cause and ERR_GET_AXIS_ITER wrapping a caught exception.
 */
package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.exception.IMessageKey;

/**
 * Holds only static final constants and private nested classes. Each constant is one object
 * created when the class loads, so code can test for a particular key with == as well as by name.
 */
public class SBWODPMessageKeys
{
    /**
     * Each constant's string argument must match its field name exactly. getName and toString
     * return that string, and it is the only value that tells two keys apart, so a misspelled or
     * copied string would give two constants the same name or a name that differs from the field.
     */
    public static final IMessageKey.Param0 ERR_BAPI_CONNECTION_ERROR = new MessageKey0Param("ERR_BAPI_CONNECTION_ERROR");
    /**
     * ERR_UNKNOWN_SRVR_TYPE is declared as IMessageKey.Param1 and built with MessageKey1Param.
     * MessageKey1Param is the only class here that implements Param1, so changing one side without
     * the other will not compile.
     */
    public static final IMessageKey.Param1 ERR_UNKNOWN_SRVR_TYPE = new MessageKey1Param("ERR_UNKNOWN_SRVR_TYPE");
    public static final IMessageKey.Param0 ERR_NO_USERID = new MessageKey0Param("ERR_NO_USERID");
    public static final IMessageKey.Param0 ERR_NO_PASSWD = new MessageKey0Param("ERR_NO_PASSWD");
    public static final IMessageKey.Param0 ERR_BAPI_DISCONNECTION_ERROR = new MessageKey0Param("ERR_BAPI_DISCONNECTION_ERROR");
    /**
     * The keys from here to ERR_GET_HIER_TD_INFO_FAILED are all Param1 keys built with
     * MessageKey1Param, and the keys after them switch back to Param0. The order of declaration
     * has no effect, since no constant refers to another.
     */
    public static final IMessageKey.Param1 ERR_FNC_HANDLE_ERROR = new MessageKey1Param("ERR_FNC_HANDLE_ERROR");
    public static final IMessageKey.Param1 ERR_GET_TABLE_FAILED = new MessageKey1Param("ERR_GET_TABLE_FAILED");
    public static final IMessageKey.Param1 ERR_GET_EXPORT_PARAM_FAILED = new MessageKey1Param("ERR_GET_EXPORT_PARAM_FAILED");
    public static final IMessageKey.Param1 ERR_GET_EXPORT_STRUCT_FAILED = new MessageKey1Param("ERR_GET_EXPORT_STRUCT_FAILED");
    public static final IMessageKey.Param1 ERR_SET_IMPORT_PARAM_FAILED = new MessageKey1Param("ERR_SET_IMPORT_PARAM_FAILED");
    public static final IMessageKey.Param1 ERR_GET_HIER_TD_INFO_FAILED = new MessageKey1Param("ERR_GET_HIER_TD_INFO_FAILED");
    public static final IMessageKey.Param0 ERR_GET_DATASET_ID_FAILED = new MessageKey0Param("ERR_GET_DATASET_ID_FAILED");
    public static final IMessageKey.Param0 ERR_EMPTY_MDX = new MessageKey0Param("ERR_EMPTY_MDX");
    public static final IMessageKey.Param0 ERR_CREATE_OBJECT_FAILED = new MessageKey0Param("ERR_CREATE_OBJECT_FAILED");
    public static final IMessageKey.Param0 ERR_CHECK_SYNTAX_FAILED = new MessageKey0Param("ERR_CHECK_SYNTAX_FAILED");
    public static final IMessageKey.Param0 ERR_EXECUTE_MDX_FAILED = new MessageKey0Param("ERR_EXECUTE_MDX_FAILED");
    public static final IMessageKey.Param0 ERR_GET_AXIS_INFO_FAILED = new MessageKey0Param("ERR_GET_AXIS_INFO_FAILED");
    public static final IMessageKey.Param0 ERR_DELETE_OBJECT_FAILED = new MessageKey0Param("ERR_DELETE_OBJECT_FAILED");
    public static final IMessageKey.Param0 ERR_SET_KEY_DATE_FAILED = new MessageKey0Param("ERR_SET_KEY_DATE_FAILED");
    public static final IMessageKey.Param0 ERR_GET_KEY_DATE_FAILED = new MessageKey0Param("ERR_GET_KEY_DATE_FAILED");
    public static final IMessageKey.Param0 ERR_GET_AXIS_DATA_FAILED = new MessageKey0Param("ERR_GET_AXIS_DATA_FAILED");
    public static final IMessageKey.Param0 ERR_GET_CELL_DATA_FAILED = new MessageKey0Param("ERR_GET_CELL_DATA_FAILED");
    /**
     * ERR_NON_NUMERIC is one of only two keys typed IMessageKey.Param2, the other being
     * ERR_WRONG_FUNCTION, and both are built with MessageKey2Param.
     */
    public static final IMessageKey.Param2 ERR_NON_NUMERIC = new MessageKey2Param("ERR_NON_NUMERIC");
    public static final IMessageKey.Param1 ERR_TABLE_NOT_FOUND = new MessageKey1Param("ERR_TABLE_NOT_FOUND");
    public static final IMessageKey.Param1 ERR_MEM_LVL_NOT_FOUND = new MessageKey1Param("ERR_MEM_LVL_NOT_FOUND");
    public static final IMessageKey.Param0 ERR_INVALID_DATASETID = new MessageKey0Param("ERR_INVALID_DATASETID");
    public static final IMessageKey.Param0 ERR_NEXT_CELL_ERROR = new MessageKey0Param("ERR_NEXT_CELL_ERROR");
    public static final IMessageKey.Param1 ERR_EXECUTE_ERROR = new MessageKey1Param("ERR_EXECUTE_ERROR");
    public static final IMessageKey.Param1 ERR_ADD_RESTRICTION = new MessageKey1Param("ERR_ADD_RESTRICTION");
    public static final IMessageKey.Param0 ERR_GET_AXIS_ITER = new MessageKey0Param("ERR_GET_AXIS_ITER");
    public static final IMessageKey.Param0 ERR_GET_SLICER = new MessageKey0Param("ERR_GET_SLICER");
    public static final IMessageKey.Param0 ERR_GET_CELL_ITER = new MessageKey0Param("ERR_GET_CELL_ITER");
    public static final IMessageKey.Param0 ERR_RESTRICTION = new MessageKey0Param("ERR_RESTRICTION");
    public static final IMessageKey.Param0 ERR_SEARCH_RESTRICTION = new MessageKey0Param("ERR_SEARCH_RESTRICTION");
    /**
     * The three ERR_CANNOT_FIND keys share the Param1 form, so all three are built with
     * MessageKey1Param, as is ERR_ACCESS_DENIED below.
     */
    public static final IMessageKey.Param1 ERR_CANNOT_FIND_MEMBER = new MessageKey1Param("ERR_CANNOT_FIND_MEMBER");
    public static final IMessageKey.Param1 ERR_CANNOT_FIND_HIERARCHY = new MessageKey1Param("ERR_CANNOT_FIND_HIERARCHY");
    public static final IMessageKey.Param1 ERR_CANNOT_FIND_DIMENSION = new MessageKey1Param("ERR_CANNOT_FIND_DIMENSION");
    public static final IMessageKey.Param0 ERR_GET_DIM_TYPE_FAILED = new MessageKey0Param("ERR_GET_DIM_TYPE_FAILED");
    public static final IMessageKey.Param1 ERR_ACCESS_DENIED = new MessageKey1Param("ERR_ACCESS_DENIED");
    public static final IMessageKey.Param0 ERR_FAST_GET_MEMBERS = new MessageKey0Param("ERR_FAST_GET_MEMBERS");
    public static final IMessageKey.Param1 ERR_FIELD_NOT_EXIST = new MessageKey1Param("ERR_FIELD_NOT_EXIST");
    public static final IMessageKey.Param1 ERR_GET_HIER_TD_STRUCT_FAILED = new MessageKey1Param("ERR_GET_HIER_TD_STRUCT_FAILED");
    public static final IMessageKey.Param1 ERR_NO_RECORD_FOUND_FOR_UID = new MessageKey1Param("ERR_NO_RECORD_FOUND_FOR_UID");
    public static final IMessageKey.Param0 ERR_NO_CRED = new MessageKey0Param("ERR_NO_CRED");
    public static final IMessageKey.Param0 ERR_MDX_BAPI_ERR = new MessageKey0Param("ERR_MDX_BAPI_ERR");
    public static final IMessageKey.Param0 ERR_GET_ALL_AXES = new MessageKey0Param("ERR_GET_ALL_AXES");
    public static final IMessageKey.Param0 ERR_GET_AXIS_DIMS = new MessageKey0Param("ERR_GET_AXIS_DIMS");
    public static final IMessageKey.Param0 ERR_GET_TUPLE = new MessageKey0Param("ERR_GET_TUPLE");
    public static final IMessageKey.Param0 ERR_GET_AXIS_MEMBERS = new MessageKey0Param("ERR_GET_AXIS_MEMBERS");
    public static final IMessageKey.Param0 ERR_GET_AXIS_MEM_PROPS = new MessageKey0Param("ERR_GET_AXIS_MEM_PROPS");
    public static final IMessageKey.Param0 ERR_GET_AXIS_MEM_PROP_KEYS = new MessageKey0Param("ERR_GET_AXIS_MEM_PROP_KEYS");
    public static final IMessageKey.Param0 ERR_GET_CELL_PROPS = new MessageKey0Param("ERR_GET_CELL_PROPS");
    public static final IMessageKey.Param0 ERR_CONVERT_CELL_VAL = new MessageKey0Param("ERR_CONVERT_CELL_VAL");
    public static final IMessageKey.Param0 ERR_GET_AXIS_SIZE = new MessageKey0Param("ERR_GET_AXIS_SIZE");
    /**
     * The kernel and system version keys come in pairs, ERR_GET_* and ERR_NO_CONNECT_*. All four
     * are Param0 keys built with MessageKey0Param.
     */
    public static final IMessageKey.Param0 ERR_GET_KERNEL_VER = new MessageKey0Param("ERR_GET_KERNEL_VER");
    public static final IMessageKey.Param0 ERR_GET_SYS_VER = new MessageKey0Param("ERR_GET_SYS_VER");
    public static final IMessageKey.Param0 ERR_NO_CONNECT_KERNEL_VER = new MessageKey0Param("ERR_NO_CONNECT_KERNEL_VER");
    public static final IMessageKey.Param0 ERR_NO_CONNECT_SYS_VER = new MessageKey0Param("ERR_NO_CONNECT_SYS_VER");
    public static final IMessageKey.Param0 ERR_SET_DATASET_ID = new MessageKey0Param("ERR_SET_DATASET_ID");
    public static final IMessageKey.Param0 ERR_SET_MDX_TEXT = new MessageKey0Param("ERR_SET_MDX_TEXT");
    public static final IMessageKey.Param0 ERR_CLEAR_TABLE = new MessageKey0Param("ERR_CLEAR_TABLE");
    public static final IMessageKey.Param0 ERR_GET_LOCALES = new MessageKey0Param("ERR_GET_LOCALES");
    public static final IMessageKey.Param0 ERR_GET_CATALOGS = new MessageKey0Param("ERR_GET_CATALOGS");
    public static final IMessageKey.Param0 ERR_GET_CUBES = new MessageKey0Param("ERR_GET_CUBES");
    public static final IMessageKey.Param0 ERR_GET_DIMS = new MessageKey0Param("ERR_GET_DIMS");
    public static final IMessageKey.Param0 ERR_GET_HIERS = new MessageKey0Param("ERR_GET_HIERS");
    public static final IMessageKey.Param0 ERR_GET_LEVELS = new MessageKey0Param("ERR_GET_LEVELS");
    public static final IMessageKey.Param0 ERR_GET_MEASURES = new MessageKey0Param("ERR_GET_MEASURES");
    public static final IMessageKey.Param0 ERR_BAPI_GET_MEMBERS = new MessageKey0Param("ERR_BAPI_GET_MEMBERS");
    public static final IMessageKey.Param0 ERR_GET_PROPERTIES = new MessageKey0Param("ERR_GET_PROPERTIES");
    public static final IMessageKey.Param0 ERR_GET_VARIABLES = new MessageKey0Param("ERR_GET_VARIABLES");
    public static final IMessageKey.Param0 ERR_SET_RESTRICTIONS = new MessageKey0Param("ERR_SET_RESTRICTIONS");
    public static final IMessageKey.Param0 ERR_LOAD_HIER_LEVELS = new MessageKey0Param("ERR_LOAD_HIER_LEVELS");
    public static final IMessageKey.Param0 ERR_BAPI_FAST_GET_MEMBERS = new MessageKey0Param("ERR_BAPI_FAST_GET_MEMBERS");
    public static final IMessageKey.Param0 ERR_GET_HIER_TD = new MessageKey0Param("ERR_GET_HIER_TD");
    /**
     * ERR_INVALID_LEVEL_NO and ERR_INVALID_FORMAT_STRING are Param1 keys set inside a long run of
     * Param0 keys, so their constructor class differs from that of their neighbours.
     */
    public static final IMessageKey.Param1 ERR_INVALID_LEVEL_NO = new MessageKey1Param("ERR_INVALID_LEVEL_NO");
    public static final IMessageKey.Param1 ERR_INVALID_FORMAT_STRING = new MessageKey1Param("ERR_INVALID_FORMAT_STRING");
    public static final IMessageKey.Param0 ERR_GET_DEFAULT_MEASURE = new MessageKey0Param("ERR_GET_DEFAULT_MEASURE");
    public static final IMessageKey.Param0 ERR_SET_SELECTED_TABLE = new MessageKey0Param("ERR_SET_SELECTED_TABLE");
    public static final IMessageKey.Param2 ERR_WRONG_FUNCTION = new MessageKey2Param("ERR_WRONG_FUNCTION");
    /**
     * The nine ERR_MISSING_* keys from here through ERR_MISSING_CODEPAGE are all Param0 keys built
     * with MessageKey0Param.
     */
    public static final IMessageKey.Param0 ERR_MISSING_DEST_HOST = new MessageKey0Param("ERR_MISSING_DEST_HOST");
    public static final IMessageKey.Param0 ERR_MISSING_APP_HOST = new MessageKey0Param("ERR_MISSING_APP_HOST");
    public static final IMessageKey.Param0 ERR_MISSING_SYS_NUMBER = new MessageKey0Param("ERR_MISSING_SYS_NUMBER");
    public static final IMessageKey.Param0 ERR_MISSING_MSG_HOST = new MessageKey0Param("ERR_MISSING_MSG_HOST");
    public static final IMessageKey.Param0 ERR_MISSING_SYS_ID = new MessageKey0Param("ERR_MISSING_SYS_ID");
    public static final IMessageKey.Param0 ERR_MISSING_LOGON_GRP = new MessageKey0Param("ERR_MISSING_LOGON_GRP");
    public static final IMessageKey.Param0 ERR_MISSING_SERVER_TYPE = new MessageKey0Param("ERR_MISSING_SERVER_TYPE");
    public static final IMessageKey.Param0 ERR_MISSING_CLIENT_NUMBER = new MessageKey0Param("ERR_MISSING_CLIENT_NUMBER");
    public static final IMessageKey.Param0 ERR_MISSING_CODEPAGE = new MessageKey0Param("ERR_MISSING_CODEPAGE");
    /**
     * ERR_CREATE_RESULTSET is Param0, while the two keys after it, ERR_INVALID_SSO_TICKET and
     * ERR_INVALID_MEMBER_NAME, are Param1. A new key added here must pair its declared interface
     * with the matching subclass in the same way.
     */
    public static final IMessageKey.Param0 ERR_CREATE_RESULTSET = new MessageKey0Param("ERR_CREATE_RESULTSET");
    public static final IMessageKey.Param1 ERR_INVALID_SSO_TICKET = new MessageKey1Param("ERR_INVALID_SSO_TICKET");
    public static final IMessageKey.Param1 ERR_INVALID_MEMBER_NAME = new MessageKey1Param("ERR_INVALID_MEMBER_NAME");

    /**
     * Serves as the base for every key class here: it stores the name and supplies the bundle file
     * and prefix, so subclasses add only the IMessageKey subinterface they implement. Being
     * private, it cannot be instantiated outside SBWODPMessageKeys, so the constants above are the
     * only keys built from it.
     */
    private static class MessageKey implements IMessageKey
    {
        /**
         * Set once in the constructor and never reassigned afterwards. A null name passed in would
         * be returned as is by both getName and toString.
         */
        private String name;

        public MessageKey(String nam)
        {
            name = nam;
        }

        /**
         * Returns the bare name, so logging or concatenating a key prints text such as
         * ERR_GET_AXIS_SIZE, without the prefix or bundle file.
         */
        public String toString()
        {
            return name;
        }

        /**
         * Returns the same string as toString. It is the only value that varies per key, since the
         * bundle file and prefix below are fixed.
         */
        public String getName()
        {
            return name;
        }

        /**
         * Returns a constant, so every key in this class names the same bundle file. A key meant
         * for a different bundle could not be built from this class without changing this method
         * for all keys.
         */
        public String getBundleFileName()
        {
            return "xqeodpSapJcomsgs";
        }

        /**
         * Also a constant: every key here reports the same prefix, so any two keys from this class
         * differ only in getName.
         */
        public String getBundleKeyPrefix()
        {
            return "XSB";
        }
    }

    /**
     * Each MessageKeyNParam subclass only forwards its name to MessageKey and adds the matching
     * IMessageKey.ParamN interface. The constants above use the 0, 1 and 2 forms.
     */
    private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0
    {
        public MessageKey0Param(String name)
        {
            super(name);
        }
    }

    private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1
    {
        public MessageKey1Param(String name)
        {
            super(name);
        }
    }

    private static class MessageKey2Param extends MessageKey implements IMessageKey.Param2
    {
        public MessageKey2Param(String name)
        {
            super(name);
        }
    }

    /**
     * Built the same way as the forms above, but implementing IMessageKey.Param3; the 4, 5 and 6
     * forms below follow the same pattern.
     */
    private static class MessageKey3Param extends MessageKey implements IMessageKey.Param3
    {
        public MessageKey3Param(String name)
        {
            super(name);
        }
    }

    private static class MessageKey4Param extends MessageKey implements IMessageKey.Param4
    {
        public MessageKey4Param(String name)
        {
            super(name);
        }
    }

    private static class MessageKey5Param extends MessageKey implements IMessageKey.Param5
    {
        public MessageKey5Param(String name)
        {
            super(name);
        }
    }

    private static class MessageKey6Param extends MessageKey implements IMessageKey.Param6
    {
        public MessageKey6Param(String name)
        {
            super(name);
        }
    }
}
