package com.norbevia.xqe.data.providers.olap.tm1.util;

import com.norbevia.xqe.data.providers.olap.tm1.TM1Connection;
import com.norbevia.xqe.data.providers.olap.tm1.TM1MessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1.TM1ODPException;
import com.norbevia.xqe.exception.XQEMessages;
import com.ibm.norbevia.tm1.ErrorCode;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.Locale;

/**
 * Util class to convert thrown MDSDK exceptions into target namespace for bccommon driver
 */
public final class TM1ExceptionConverter {

    private static final char COLON = ':';
    private static final char DOUBLE_QUOTE = '"';

    /*
     * Do a basic conversion of MDSDK exceptions to TM1ODPExceptions, adding a specific error message and some context as described by the parameters.
     */
    public static TM1ODPException convert(TM1Exception e, String context)
    {
        // Maps each SDK error code to a driver message key; codes not listed fall through to the
        // generic error, which carries both the code and the context.
        ErrorCode errCode = e.getErrorCode();
        String message = e.getMessage();

        switch(errCode)
        {
        case CAMDllLoadFailed:
        case CannotInitializeAPI:
        case JavaAPIInitializationFailed:
            return new TM1ODPException(TM1MessageKeys.JAP_CANNOT_INITIALIZE_API, errCode.toString(), message);
        case APINotFound:
        case APIFunctionFailed:
        case APIFunctionNotSupported:
        case NGAPIError:
            return new TM1ODPException(TM1MessageKeys.JAP_TM1_API_CALL_FAILED, errCode.toString(), message, context);
        case ServerConfigurationNotFound:
        case ServerNotFound:
            // This message takes no error code, only the SDK message and the context.
            return new TM1ODPException(TM1MessageKeys.CON_SERVER_NOT_RESPONDING, message, context);
        case SystemServerNotFound:
        case DatabaseConnectionFailed:
            return new TM1ODPException(TM1MessageKeys.CON_CANNOT_LOGIN, errCode.toString(), message, context);
        case Unknown:
        case UnhandledException:
            return new TM1ODPException(TM1MessageKeys.ERR_UNKNOWN, errCode.toString(), message);
        case InvalidMDXExpression:
            return new TM1ODPException(TM1MessageKeys.ERR_TM1ODP_DATAQUERY_FAILED_DURINGEXECUTE, errCode.toString(), message);
        case UnsupportedOperation:
            return new TM1ODPException(TM1MessageKeys.ERR_INTERNAL, errCode.toString(), message);
        // A failed database query is reported to the user as a missing cube.
        case DatabaseQueryExecutionFailed:
        case CubeNotFound:
            return new TM1ODPException(TM1MessageKeys.MET_CANNOT_FIND_CUBE, message);
        case DimensionNotFound:
            return new TM1ODPException(TM1MessageKeys.MET_NONEXISTANT_DIMENSION, message);
        case HierarchyNotFound:
            return new TM1ODPException(TM1MessageKeys.MET_NONEXISTANT_HIERARCHY, message);
        case ObjectNotLoaded:
        case ObjectNotFound:
        case ObjectLoadFailed:
            return new TM1ODPException(TM1MessageKeys.ERR_INTERNAL, errCode.toString(), message);
        default:
            return new TM1ODPException(TM1MessageKeys.JAP_GENERIC_ERROR, errCode.toString(), message, context);
        }
    }

    public static TM1ODPException convert(TM1Exception e) {
        // An empty context leaves the context argument blank for the message keys that use it.
        return convert(e, "");
    }

    /*
     * Do a basic conversion of MDSDK exceptions to TM1ODPExceptions, adding a specific error message and context information based on the connection information found in the parameters.
     */
    public static TM1ODPException convert(TM1Exception e, String adminHost, String serverName, Locale locale) {
        String context = getContextInformation(adminHost, serverName, locale);

        return convert(e, context);
    }

    public static TM1ODPException convert(TM1Exception e, TM1Connection tm1Connection) {
        String context = getContextInformation(tm1Connection);
        return convert(e, context);
    }

    /**
     * Get context information (admin host, server name...) from the connection
     * @param tm1Connection the connection
     * @return the formatted context information
     */
    public static String getContextInformation(TM1Connection tm1Connection) {
        // Labels are localized in the connection's product locale, not the caller's locale.
        Locale productLocale = tm1Connection.getProductLocale1();
        StringBuilder sb = new StringBuilder();

        String serverAdminHostIdentifier = XQEMessages.getMessage(TM1MessageKeys.CXT_ADMIN_HOST, productLocale);
        String serverNameIdentifier = XQEMessages.getMessage(TM1MessageKeys.CXT_SERVER_NAME, productLocale);
        appendContext(sb, serverAdminHostIdentifier, tm1Connection.getServerAdminHost());
        appendContext(sb, serverNameIdentifier, tm1Connection.getServerName());

        return sb.toString();
    }

    /**
     * Compose/format context information (admin host, server name...)
     * @param adminHost the admin host
     * @param serverName the server name
     * @param locale locale of the identifier labels
     * @return the formatted context information
     */
    public static String getContextInformation(String adminHost, String serverName, Locale locale) {
        StringBuilder sb = new StringBuilder();

        String serverAdminHostIdentifier = XQEMessages.getMessage(TM1MessageKeys.CXT_ADMIN_HOST, locale);
        String serverNameIdentifier = XQEMessages.getMessage(TM1MessageKeys.CXT_SERVER_NAME, locale);
        appendContext(sb, serverAdminHostIdentifier, adminHost);
        appendContext(sb, serverNameIdentifier, serverName);

        return sb.toString();
    }

    /**
     * Each call appends a line such as: newline, four spaces, then name:"value"; a null value is
     * written as null. Returns the whole buffer so far, not only the appended part.
     */
    public static String appendContext(StringBuilder sb, String name, String value){
        sb.append("\n    ");
        sb.append(name);
        sb.append(COLON).append(DOUBLE_QUOTE).append(value).append(DOUBLE_QUOTE);

        return sb.toString();
    }
    
    private TM1ExceptionConverter() { }
}
