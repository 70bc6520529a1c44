/*
 * Holds one query feedback message and renders it as an XML message element or as a JSON object.
 * Each message has a severity from 0 to 9, a type, and either a localized XQEMessage or a plain
 * text. The constructor used decides which of three rendering branches toXMLString and toJSON
 * take. Severities of 2 and above, and the migrate type, write the plain text under a fixed title.
 * Otherwise the old-format flag picks between the localized body used as both title and text, or
 * the XQEMessage title and body. Ordering, equality and hashing all use the US-localized message
 * text, so two messages with the same text count as duplicates.
 */
package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

import java.util.Locale;

public class ResponseMessage implements Comparable<ResponseMessage>
{
    public static final String QUERY_FEEDBACK = "queryFeedback";
    public static final String FOR_MISSING_MEMBERS = "forMissingMembers";
    public static final String SEVERITY_LEVEL = "severityLevel";

    /**
     * Element and attribute names shared by the XML and JSON output; in JSON the message body goes
     * under the "message" key instead of element data.
     */
    private static final String MESSAGE_TAG = "message";
    private static final String SEVERITY_ATTRIBUTE = "severity";
    private static final String TYPE_ATTRIBUTE = "type";
    private static final String TITLE_ATTRIBUTE = "title";
    private static final String TEXT_ATTRIBUTE = "text";
    private static final String LOCATION_ATTRIBUTE = "location";
    private static final String REPORT_QUERY_ATTRIBUTE = "reportQuery";
    private static final String QUERY_LANGUAGE_ATTRIBUTE = "queryLanguage";
    
    // String representations of qfd severity levels
    // =============================================
    public static final String SEVERITY_ERROR_STR = "error";
    public static final String SEVERITY_WARNING_STR = "warning";
    public static final String SEVERITY_KEY_TRANF_STR = "keyTransformation";
    public static final String SEVERITY_INFO_STR = "information";
    
    // int representation of qfd severity levels
    // =========================================
    public static final int SEVERITY_UNKNOWN_INT = -1;
    /**
     * Lower numbers are more severe, and validateSeverity maps anything outside 0..9, including
     * SEVERITY_UNKNOWN_INT, to 0.
     */
    public static final int SEVERITY_MIN_INT = 0;
    public static final int SEVERITY_ERROR_INT = SEVERITY_MIN_INT;
    public static final int SEVERITY_WARNING_INT = 1;
    public static final int SEVERITY_KEY_TRANSF_INT = 2;
    public static final int SEVERITY_INFO_INT = 3;
    public static final int SEVERITY_MAX_INT = 9;

    // Type of Query Response Messages
    // ===============================
    private static final String TYPE_PLAN_STAT_STR = "planningStats";
    /**
     * Strings written as the type attribute by typeToString, one for each enum constant except
     * MIGRATE_TYPE_INT and UNKNOWN, which use literals there.
     */
    private static final String TYPE_EXEC_STAT_STR = "executionStats";
    private static final String XQE_MESSAGE_TITLE_STR = "XQE Message";
    public static final String MDX_NODE_TYPE_STR = "MDX";
    public static final String SQL_NODE_TYPE_STR = "SQL";
    public static final String RQP_NODE_TYPE_STR = "norbeviaSQL";
    public static final String DMR_NODE_TYPE_STR = "DMR";
    public static final String XTAB_REL_NODE_TYPE_STR = "XTabRel";
    private static final String EXCEPTION_TYPE_STR = "Exception";

    /**
     * Origin of the message; typeToString maps each constant to the type attribute, and
     * MIGRATE_TYPE_INT also selects its own rendering branch.
     */
    public enum ResponseMessageType
    {
    	TYPE_PLAN_STAT_INT,
    	TYPE_EXEC_STAT_INT,
    	MDX_NODE_TYPE_INT,
        SQL_NODE_TYPE_INT,
        RQP_NODE_TYPE_INT,
        DMR_NODE_TYPE_INT,
        XTAB_REL_NODE_TYPE_INT,
        TYPE_EXCEPTION,
        MIGRATE_TYPE_INT, 
        UNKNOWN
    }


    /**
     * Clamps rather than rejects: 12 and -1 both become 0, while 5 is kept as is and is later
     * written as error by severityLevelToString.
     */
    private static int validateSeverity( int aSeverity )
    {
        if ( aSeverity < SEVERITY_MIN_INT || aSeverity > SEVERITY_MAX_INT )
            aSeverity = SEVERITY_MIN_INT;
        return aSeverity;
    }

    /**
     * The four String fields start null; infoMsg is set only by the plain-text constructor, the
     * other three only by their setters.
     */
    private final int severity;
    private final ResponseMessageType type;
    private String location = null;
    private String infoMsg = null;
    private String reportQuery = null;
    private String queryLanguage = null;
    /**
     * Null only for plain-text messages; mUseOldFormat is false only when an XQEMessage is passed
     * in directly or through an exception, which makes the renderers use its own title and body.
     */
    private final XQEMessage mMessage;
    private final Boolean mUseOldFormat;
    
    public ResponseMessage ( int aSeverity, ResponseMessageType aType, XQEMessage message )
    {
        severity = validateSeverity(aSeverity);
        type = aType;
        mMessage = message;
        mUseOldFormat = false;
        
        // The result is discarded; the call makes a null message fail here with a
        // NullPointerException at construction rather than later during rendering.
        message.getMessageKey(); 
    }
    // this ctor is suitable for info messages, i.e. messages that can be composed by a single string
    public ResponseMessage ( ResponseMessageType aType, String msg )
    {
        // Severity 3 puts this message on the plain-text branch of every renderer.
        this(SEVERITY_INFO_INT, aType, msg);
    }
    
    // plain, non-localized message text
    public ResponseMessage ( int aSeverity, ResponseMessageType aType, String msg )
    {
        severity = validateSeverity(aSeverity);
        type = aType;
        mMessage = null;
        infoMsg = msg;
        mUseOldFormat = true;
    }
    
    /**
     * Delegates to the XQEMessage constructor, so the exception's message is rendered in the
     * title/body format rather than the old format.
     */
    public ResponseMessage ( int aSeverity, ResponseMessageType aType, XQERuntimeException ex )
    {
        this(aSeverity,aType,ex.getXQEMessage());
    }

    /**
     * The key-based constructors build the XQEMessage here with no query nodes and set the old
     * format, so below severity 2 the localized body is used as both title and text.
     */
    public ResponseMessage ( int aSeverity, ResponseMessageType aType, IMessageKey.Param0 messageKey )
    {
        severity = validateSeverity(aSeverity);
        type = aType;
        mMessage = new XQEMessage(messageKey,(java.util.List<com.norbevia.xqe.ast.IXQEQueryNode>) null);
        mUseOldFormat = true;
    }
    
    public ResponseMessage ( int aSeverity, ResponseMessageType aType, IMessageKey.Param1 messageKey, String par1 )
    {
        severity = validateSeverity(aSeverity);
        type = aType;
        mMessage = new XQEMessage(messageKey,par1,(java.util.List<com.norbevia.xqe.ast.IXQEQueryNode>) null);
        mUseOldFormat = true;
    }
    
    public ResponseMessage ( int aSeverity, ResponseMessageType aType, IMessageKey.Param2 messageKey, String par1, String par2 )
    {
        severity = validateSeverity(aSeverity);
        type = aType;
        mMessage = new XQEMessage(messageKey,par1, par2,(java.util.List<com.norbevia.xqe.ast.IXQEQueryNode>) null);
        mUseOldFormat = true;
    }
    
    public ResponseMessage ( int aSeverity, ResponseMessageType aType, IMessageKey.Param3 messageKey, String par1, String par2, String par3 )
    {
        severity = validateSeverity(aSeverity);
        type = aType;
        mMessage = new XQEMessage(messageKey, par1, par2, par3, (java.util.List<com.norbevia.xqe.ast.IXQEQueryNode>) null);
        mUseOldFormat = true;
    }
    
    public ResponseMessage ( int aSeverity, ResponseMessageType aType, IMessageKey.Param4 messageKey, String par1, String par2, String par3, String par4 )
    {
        severity = validateSeverity(aSeverity);
        type = aType;
        mMessage = new XQEMessage(messageKey, par1, par2, par3, par4, (java.util.List<com.norbevia.xqe.ast.IXQEQueryNode>) null);
        mUseOldFormat = true;
    }
    
    public ResponseMessage ( int aSeverity, ResponseMessageType aType, IMessageKey.Param5 messageKey, String par1, String par2, String par3, String par4, String par5 )
    {
        severity = validateSeverity(aSeverity);
        type = aType;
        mMessage = new XQEMessage(messageKey, par1, par2, par3, par4, par5,  (java.util.List<com.norbevia.xqe.ast.IXQEQueryNode>) null);
        mUseOldFormat = true;
    }
    
    public final int getSeverity()
    {
        return severity;
    }
    
    /**
     * Returns the location set through setLocation, for example by the folder's
     * appendPlanningResponseMessage, or null.
     */
    public final String getLocation()
    {
		if (location != null)
		{
			return location;
		}
        return null;
    }    
    
    public final XQEMessage getMessage()
    {
        return mMessage;
    }
    
    /**
     * Null for plain-text messages; the folder appends this key to its usage indicator name when
     * present.
     */
    public final IMessageKey getMessageKey()
    {
        if (mMessage == null)
            return null;
        return mMessage.getMessageKey();
    }
    
    public final String[] getParameters()
    {
        if (mMessage == null)
            return null;
        return mMessage.getParams();
    }
        
    public final ResponseMessageType getType()
    {
        return type;
    }
    
    public Boolean usesOldFormat()
    {
    	return mUseOldFormat;
    }
    
	/**
	 * Null values are skipped so that an absent optional attribute is omitted from the element.
	 */
	private void writeOptionalAttribute(XMLWriter writer, String name, Object value)
	{
		if (value != null)
		{
			writer.attribute(name, value);
		}
	}
    
    /**
     * Writes one message element. Severity 2 or more writes the plain text as element data under
     * the fixed title, and migrate messages do the same plus a location. The remaining errors and
     * warnings use either the localized text or the XQEMessage title and body. The severity check
     * comes first, so a migrate message with severity 3 takes the first branch and gets no
     * location.
     */
    public void toXMLString( XMLWriter writer, Locale aLocale )
    {
        writer.beginElement( MESSAGE_TAG, -1 );
        writer.attribute( SEVERITY_ATTRIBUTE, severityLevelToString( this.severity ) );
        writer.attribute(TYPE_ATTRIBUTE, typeToString(type));

        // Only this branch writes queryLanguage and reportQuery; lower severities drop them even
        // when they are set.
        if ( severity >= SEVERITY_KEY_TRANSF_INT )
        {
            if (queryLanguage != null) {
                writer.attribute(QUERY_LANGUAGE_ATTRIBUTE, queryLanguage);
            }            
        	if (reportQuery != null) {
                writer.attribute(REPORT_QUERY_ATTRIBUTE, reportQuery);
            }
            writer.attribute(TITLE_ATTRIBUTE, XQE_MESSAGE_TITLE_STR);
            writer.data( infoMsg );
        }
        else if ( type == ResponseMessageType.MIGRATE_TYPE_INT ) 
        {
            writer.attribute(TITLE_ATTRIBUTE, XQE_MESSAGE_TITLE_STR);
            writeOptionalAttribute(writer, LOCATION_ATTRIBUTE, getLocation());
            writer.data( infoMsg );
        } 
        else
        {
        	// The old format has no separate title, so the same localized text is written as both
        	// the title and the text attribute, with no element data.
        	if (usesOldFormat())
        	{
        		String message = getLocalizedMessage( aLocale );
        		writer.attribute( TITLE_ATTRIBUTE, message );
        		writer.attribute( TEXT_ATTRIBUTE, message );
        		writeOptionalAttribute(writer, LOCATION_ATTRIBUTE, getLocation());
        	}
        	else
        	{
	        	XQEMessage message = getMessage();
	            writer.attribute( TITLE_ATTRIBUTE, message.getTitle( aLocale ) );
	            writeOptionalAttribute(writer, LOCATION_ATTRIBUTE, getLocation() );
	            writer.data( message.getBody( aLocale ) );
        	}
        }            
        writer.endElement();
    }
    
    /**
     * Mirrors toXMLString branch by branch, with the same attribute names as keys and the body
     * under the "message" key instead of element data.
     */
    public Object toJSON( Locale aLocale )
    {
    	JSONObject obj = new OrderedJSONObject();
    	
    	obj.put ( SEVERITY_ATTRIBUTE, severityLevelToString( this.severity ) );
    	obj.put(TYPE_ATTRIBUTE, typeToString(type));
    	
        // Same threshold as SEVERITY_KEY_TRANSF_INT in toXMLString.
        if ( 2 <= severity )
        {
            if ( null !=  queryLanguage ) 
            { 
            	obj.put( QUERY_LANGUAGE_ATTRIBUTE, queryLanguage ); 
            }            
        	if (null != reportQuery) 
        	{ 
        		obj.put( REPORT_QUERY_ATTRIBUTE, reportQuery);
        	}
        	obj.put( TITLE_ATTRIBUTE, XQE_MESSAGE_TITLE_STR );
            obj.put( MESSAGE_TAG, infoMsg );
        }
        else if ( ResponseMessageType.MIGRATE_TYPE_INT == type ) 
        {
        	obj.put( TITLE_ATTRIBUTE, XQE_MESSAGE_TITLE_STR );
        	obj.put( MESSAGE_TAG, infoMsg );
        	if ( null != getLocation() )
        	{
        		obj.put(LOCATION_ATTRIBUTE, getLocation());
        	}            
        } 
        else
        {
            if (usesOldFormat())
            {
            	String message = getLocalizedMessage( aLocale );
            	obj.put( TITLE_ATTRIBUTE, message );
            	obj.put( MESSAGE_TAG, message);
            	if ( null != getLocation() )
            	{
            		obj.put(LOCATION_ATTRIBUTE, getLocation() );
            	}
            }
            else
            {
                XQEMessage message = getMessage();
                obj.put( TITLE_ATTRIBUTE, message.getTitle( aLocale ) );
                obj.put( MESSAGE_TAG, message.getBody( aLocale ) );
                if ( null != getLocation() )
                {
                    obj.put(LOCATION_ATTRIBUTE, getLocation() );
                }
            }
        }
        return obj;    	
    }

    /**
     * Renders the XML form with a null locale, which is passed on unchanged to getLocalizedMessage
     * and XQEMessage.
     */
    @Override
	public String toString()
    {
        java.io.StringWriter sw = new java.io.StringWriter();
        XMLWriter writer = new XMLWriter();
        writer.addStream( sw );
        toXMLString( writer, null );
        writer.flush();
        return sw.toString();
    }
    
    /**
     * Follows the same branch order as the renderers. It returns the plain text for severity 2 or
     * more, for migrate messages and whenever no XQEMessage exists, and otherwise the localized
     * body. The folder uses this for sorting, equality and message suppression.
     */
    public String getLocalizedMessage( Locale locale )
    {
        if ( severity >= SEVERITY_KEY_TRANSF_INT )
            return infoMsg;
        else if ( type == ResponseMessageType.MIGRATE_TYPE_INT ) 
        	return infoMsg;
        else if ( mMessage == null )
            return infoMsg;
        else
            return mMessage.getBody( locale );
    }
    
    /**
     * Maps the four severity names back to 0..3; any other string yields 0 (error), and a null
     * argument throws because equals is called on it.
     */
    public static final int severityLevelToInt( String severityLevel )
    {
        int iSeverityLevel = SEVERITY_MIN_INT;

        if ( severityLevel.equals( SEVERITY_ERROR_STR ) )
            iSeverityLevel = SEVERITY_ERROR_INT;
        else if ( severityLevel.equals( SEVERITY_WARNING_STR ) )
            iSeverityLevel = SEVERITY_WARNING_INT;
        else if ( severityLevel.equals( SEVERITY_KEY_TRANF_STR ) )
                iSeverityLevel = SEVERITY_KEY_TRANSF_INT;
        else if ( severityLevel.equals( SEVERITY_INFO_STR ) )
            iSeverityLevel = SEVERITY_INFO_INT;
        
        return iSeverityLevel;
    }

    /**
     * Maps 0 to error, 1 to warning, and both 2 and 3 to information; every other value, such as 5
     * or -1, gives error.
     */
    public static final String severityLevelToString( int iSeverityLevel )
    {
    	String severityLevel = SEVERITY_ERROR_STR; 

        if ( iSeverityLevel == 0 )
            severityLevel = SEVERITY_ERROR_STR; 
        else if ( iSeverityLevel == 1 )
            severityLevel = SEVERITY_WARNING_STR;
        else if ( iSeverityLevel == 2 )
            severityLevel = SEVERITY_INFO_STR;
        else if ( iSeverityLevel == 3 )
            severityLevel = SEVERITY_INFO_STR;
                
        return severityLevel;
    }

    /**
     * Each enum constant has its own string; the default branch covers UNKNOWN.
     */
    public static final String typeToString( ResponseMessageType eType )
    {
        String type = null;

        switch(eType)
        {
	        case TYPE_PLAN_STAT_INT:
	            type = TYPE_PLAN_STAT_STR;
	            break;
	        case TYPE_EXEC_STAT_INT:
	            type = TYPE_EXEC_STAT_STR;
	            break;
	        case MDX_NODE_TYPE_INT:
	            type = MDX_NODE_TYPE_STR;
	            break;
	        case SQL_NODE_TYPE_INT:
	            type = SQL_NODE_TYPE_STR;
	            break;
	        case RQP_NODE_TYPE_INT:
	            type = RQP_NODE_TYPE_STR;
	            break;
	        case DMR_NODE_TYPE_INT:
	            type = DMR_NODE_TYPE_STR;
	            break;
	        case XTAB_REL_NODE_TYPE_INT:
	            type = XTAB_REL_NODE_TYPE_STR;
	            break;
	        case TYPE_EXCEPTION:
	            type = EXCEPTION_TYPE_STR;
	            break;
	        case MIGRATE_TYPE_INT: 
	        	type = "migrate";
	        	break;
	        default:
	            type = "UNKNOWN";
	            break;
        }
        return type;
    }
    
    /**
     * The folder prepends an existing location when it adds a node path, so a location set before
     * appendPlanningResponseMessage stays as a prefix.
     */
    public void setLocation( String loc )
    {
        this.location = loc;
    }

    /**
     * Only written for severity 2 or above.
     */
    public void setQueryLanguage( String lang ) {
        this.queryLanguage = lang;
    }

    public String getQueryLanguage() {
         return queryLanguage;
    }

    public void setReportQuery( String query ) {
        this.reportQuery = query;
    }
    
    // orders by the US-localized message text
    @Override
    public int compareTo(ResponseMessage comparisonMessage) {
        // Two messages with the same US text compare as 0 even if severity, type or location
        // differ, so the folder's contains check treats them as the same message.
        return getLocalizedMessage(java.util.Locale.US).compareTo(comparisonMessage.getLocalizedMessage(java.util.Locale.US));
    }

    @Override
    public int hashCode() {
        // Hashes the same US text compareTo uses, so equal messages share a hash code.
        return getLocalizedMessage(java.util.Locale.US).hashCode();
    }

    // coherent with compareTo
    @Override
    public boolean equals(Object other) {
        // The identity check returns before any localized text is computed.
        if (other == this)
            return true;
        if (other instanceof ResponseMessage)
            return (this.compareTo((ResponseMessage)other)==0);
        return false;
    }
}
