/*
 * Collects the response messages of a query request in planning, execution and validation lists
 * plus nested child folders, and writes them as nested messageFolder XML elements. Every add goes
 * through addMessage, which counts the message in a usage indicator and then keeps it only if its
 * severity is at or below maxSeverityLevel. That threshold must therefore be set before messages
 * are added. Planning messages tied to a query node get a path-style location built by walking up
 * the node tree. When writing, planning and execution messages are sorted by US text, validation
 * messages follow, suppressed messages are skipped, and the return value reports whether an error
 * was written.
 */
package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.ResponseMessage.ResponseMessageType;
import com.norbevia.xqe.util.usage.UsageTrackingService;
import com.norbevia.xqe.util.usage.indicators.IUsageIndicator;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorCategory;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorType;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ResponseMessageFolder {
	
    private static final String MESSAGE_FOLDER = "messageFolder";
    public static final String SLASH = "/";
    /**
     * The getters return these lists themselves, so callers that add to them directly bypass the
     * severity filter and the indicators.
     */
    private List<ResponseMessage> mPlanningResponseMessages = new ArrayList<ResponseMessage>();
    private List<ResponseMessageFolder> mResponseMessageFolders = new ArrayList<ResponseMessageFolder>();

    private List<ResponseMessage> mExecutionResponseMessages = new ArrayList<ResponseMessage>();
    private List<ResponseMessage> mValidationResponseMessages = new ArrayList<ResponseMessage>();
    
    /**
     * Defaults to -1, below every clamped severity (0..9), so a folder keeps nothing until
     * setMaxSeverityLevel raises it; a value of 1 keeps errors (0) and warnings (1) and drops
     * information (3).
     */
    int maxSeverityLevel = -1;    

    public final List<ResponseMessage> getPlanningResponseMessages()
    {
        return mPlanningResponseMessages;
    }    

    public List<ResponseMessageFolder> getResponseMessageFolders()
    {
        return mResponseMessageFolders;
    }
    
    public final List<ResponseMessage> getExecutionResponseMessages()
    {
        return mExecutionResponseMessages; 
    }
    
    public final List<ResponseMessage> getValidationResponseMessages()
    {
        return mValidationResponseMessages;
    }
  
    /**
     * Routes by exact, case-sensitive name: "execute" and "validate" pick their lists, and every
     * other name, such as "Execute", goes to planning.
     */
    public final List<ResponseMessage> getResponseMessages(String operationName)
    {
        if(operationName.equals("execute"))
        {
            return getExecutionResponseMessages();
        }
        else if(operationName.equals("validate"))
        {
            return getValidationResponseMessages();
        }
        else // any other operation goes to planning
        {
            return getPlanningResponseMessages();
        }
    }
    
    public int getMaxSeverityLevel() {
        return maxSeverityLevel;
    }

    public void setMaxSeverityLevel(int maxSeverity) {
        this.maxSeverityLevel = maxSeverity;
    }    
 
    /**
     * Indicators are updated before the filter, so dropped messages are still counted.
     */
    private void addMessage (List<ResponseMessage> list, ResponseMessage responseMessage)
    {
        int severity = responseMessage.getSeverity();
        updateIndicators(severity, responseMessage.getType(), responseMessage.getMessageKey()); // always update indicators
        if (severity <= maxSeverityLevel)
        {
            list.add(responseMessage);
        }
    }
    
    /**
     * Always severity 3, so the message is kept only when the threshold is 3 or more.
     */
    public void appendInfoResponseMessage( ResponseMessageType aType, String msg, String operationName)
    {
        addMessage(getResponseMessages(operationName), new ResponseMessage(ResponseMessage.SEVERITY_INFO_INT,
                                                aType, msg));
    }

    /**
     * Builds a plain-text message; ResponseMessage clamps the severity, so 12 is stored as error.
     */
    public void appendResponseMessage( int aSeverity, ResponseMessageType aType, String aMsg, 
    		String operationName)
    {
    	List<ResponseMessage> responseMessages = getResponseMessages(operationName);
    	
        ResponseMessage responseMessage = new ResponseMessage(aSeverity, aType, aMsg);
        
        addMessage(responseMessages, responseMessage);
    }

    public void appendPlanningResponseMessage(ResponseMessage responseMessage)
    {
        appendPlanningResponseMessage(responseMessage, null, null);
    }
    
    /**
     * The child copies the current threshold once, and later setMaxSeverityLevel calls on this
     * folder do not reach it. toXMLString writes the child inside this folder's element.
     */
    public ResponseMessageFolder appendResponseMessageFolder()
    {
        ResponseMessageFolder nestedMessageFolder = new ResponseMessageFolder();
        nestedMessageFolder.setMaxSeverityLevel(this.getMaxSeverityLevel());
        this.getResponseMessageFolders().add(nestedMessageFolder);
        return nestedMessageFolder;
    }
    
    /**
     * Prefixes any existing location with a space: a location "page1" and a path
     * "./queries/query/dataItem" give "page1 ./queries/query/dataItem". With no node, or a node
     * whose path is null, the location is left unchanged.
     */
    public void appendPlanningResponseMessage(ResponseMessage responseMessage, IXQEQueryNode node, IXQEQueryNode root)
    {
    	String path = null;
    	if (node != null)
    	{
	        path = calculatePath(node);
    	}
        if (path != null)
        {
			String loc = responseMessage.getLocation();
			if (loc != null)
			{
				path = loc + " " + path;
			}
			responseMessage.setLocation(path);
        }
        addMessage(this.getPlanningResponseMessages(), responseMessage);
    }

    /**
     * The threshold is checked first, so no message is built when it would be dropped anyway.
     * contains relies on ResponseMessage.equals, which compares US text, so a message with the
     * same text but another severity or type counts as present. A repeat is neither added nor
     * counted in the indicators.
     */
    public void appendPlanningResponseMessageIfNotExist( int aSeverity, ResponseMessageType aType, IMessageKey.Param1 messageKey, String par1 )
    {  
        if ( aSeverity <= maxSeverityLevel )
        {
            ResponseMessage responseMsg = new ResponseMessage (aSeverity,
                                                          aType,
                                                          messageKey, par1);
            if ( ! getPlanningResponseMessages().contains(responseMsg) ) // new message
                addMessage(this.getPlanningResponseMessages(),responseMsg);
        }
    }
   
    
    /**
     * Gives the 1-based position of node counted from its parent's first child of the same type,
     * or an empty string when the parent has only one child of that type. Example: the first data
     * item at child position 2 and this node at position 4 give 4 - 2 + 1 = 3, so "[3]".
     */
    private static String calculateIndex(IXQEQueryNode node){
    	String indexStr = "";
		if (node != null)
    	{
			IXQEQueryNode parent = node.getParent();        	
        	IXQEQueryNode startNodeOfType = parent.getFirstChildByType(node.getNodeType());
        	int startPos = parent.getPositionOfChild(startNodeOfType);
        	int pos = (parent.getPositionOfChild(node))- startPos + 1;
        	if (parent.getNumberChildrenOfType(node.getNodeType()) > 1)
        		indexStr = "[" + pos + "]";
    	}
		return indexStr;    	
    }
    
    /**
     * Calculates a path starting from the query node and continuing
     * up to the root node. If a data item or detail filter on the way
     * carries a module location, that location is returned instead.
     * @param queryNode - IXQEQueryNode
     * @return path - String
     */
    public static String calculatePath(IXQEQueryNode queryNode) {
        String elementXPath = null;
        String tmpXPath;
        boolean determinePosition;

        // Walks up through getParent, prepending one segment per recognized node type; other types
        // add nothing. Example: a V5 data item that is the second of three under a selection,
        // whose query is the only one under the query set, gives "dataItem[2]/expression", then
        // "selection/dataItem[2]/expression", then "query/selection/dataItem[2]/expression", and
        // finally "./queries/query/selection/dataItem[2]/expression".
        for (IXQEQueryNode currentNode = queryNode; currentNode != null;
                currentNode = currentNode.getParent()) {
        	tmpXPath = null;
        	determinePosition = false;
            switch (currentNode.getNodeType()) {
                case V5NodeTypeEnum.QUERYSET: { // root of the query plans
                	tmpXPath = "./queries";
                    break;
                }
                case V5NodeTypeEnum.QUERY:
                case RSAPINodeTypeEnum.DATASET: {
                    tmpXPath = "query";
                    determinePosition = true;
                    break;
                }
                case V5NodeTypeEnum.DATAITEM:
                case RQPNodeTypeEnum.RQPDATAITEM:
                case RQPNodeTypeEnum.RMQUERYITEM:
                case RQPNodeTypeEnum.RMEMBEDDEDFILTER: {
                    // A module location on a data item or detail filter replaces the whole path,
                    // discarding the segments already built for its descendants.
                    String moduleLocation = (String) currentNode.getPropertyValue("moduleLocation");
                    // if moduleLocation is set, then path is that value - return        
                    if (moduleLocation != null) {
                    	return moduleLocation;
                    }
                    tmpXPath = "dataItem";
                    determinePosition = true;
                    break;
                }
                case V5NodeTypeEnum.SOURCE: {
                    tmpXPath = "source";
                    break;
                }
                case V5NodeTypeEnum.DETAILFILTER: {
                    String moduleLocation = (String) currentNode.getPropertyValue("moduleLocation");
                    // if moduleLocation is set, then path is that value - return        
                    if (moduleLocation != null) {
                    	return moduleLocation;
                    }
                	tmpXPath = "detailFilters/detailFilter";
                    determinePosition = true;
                    break;
                }
                case V5NodeTypeEnum.SELECTION: {
                	tmpXPath = "selection";
                    break;
                }
                case V5NodeTypeEnum.SUMMARYFILTER: {
                	tmpXPath = "summaryFilters/summaryFilter";
                    determinePosition = true;
                    break;
                }
                case V5NodeTypeEnum.FILTEREXPRESSION: {
                	tmpXPath = "filterExpression";
                    break;
                }
                case V5NodeTypeEnum.JOINOPERATION:{
                	tmpXPath = "joinOperation/joinFilter";
                	break;
                }
            }
            if (tmpXPath != null) 
            {          
            	if (determinePosition)
            	{
            		tmpXPath += calculateIndex(currentNode);
         
            	}
            
                if (elementXPath == null) {
                    elementXPath = tmpXPath;                   
                }
                else {                   
                    elementXPath = tmpXPath + '/' + elementXPath;
                }
                // Only V5 data items get "/expression", appended to the end of the accumulated
                // path, so it directly follows the data item segment when the walk starts at that
                // data item.
                if (currentNode.getNodeType() == V5NodeTypeEnum.DATAITEM) {
                    elementXPath += "/expression";
                }
                // The query set is the root of the query plans, so the walk stops here. Without
                // one the walk ends at the top of the tree, and returns null if no type matched.
                if (currentNode.getNodeType() == V5NodeTypeEnum.QUERYSET) {
                    return elementXPath;
                }
                
            }
        }
        return elementXPath;
    }
    
    public void appendExecutionResponseMessage(ResponseMessage responseMessage)
    {
        addMessage(this.getExecutionResponseMessages(), responseMessage);
    }

    public void appendValidationResponseMessage(ResponseMessage responseMessage)
    {
        addMessage(this.getValidationResponseMessages(), responseMessage);
    }
    
    public void appendValidationInfoResponseMessage( ResponseMessageType aType, String messageStr )
    {   
        appendValidationResponseMessage(new ResponseMessage (aType, messageStr));
    }
    
    public void appendValidationKeyTransformationResponseMessage ( ResponseMessageType aType, String messageStr )
    {
        appendValidationResponseMessage(new ResponseMessage(ResponseMessage.SEVERITY_KEY_TRANSF_INT, aType, messageStr));
    }
    
    public void appendMigrateResponseMessage( String messageStr )
    {
        appendPlanningResponseMessage(new ResponseMessage( ResponseMessage.SEVERITY_WARNING_INT, ResponseMessage.ResponseMessageType.MIGRATE_TYPE_INT, messageStr ) );
    }
    
    public boolean toXMLString( RequestEnvironment environment, XMLWriter writer)
    {
        return toXMLString(environment, writer, null);
    }

    /**
     * Only planning and execution messages are sorted; validation messages are appended afterwards
     * in the order they were added. The size check uses getMessagesNumber, which also counts
     * validation messages and child folders.
     */
    public boolean toXMLString( RequestEnvironment environment, XMLWriter writer, Locale aLocale )
    {
       // copy, so the folder's own lists keep their order
        List<ResponseMessage> responseMessages = new ArrayList<ResponseMessage>();
        responseMessages.addAll(getPlanningResponseMessages()); 
        responseMessages.addAll(getExecutionResponseMessages());        
        if ( !responseMessages.isEmpty() && getMessagesNumber() > 1 ){ // sort only if more then one element
            Collections.sort(responseMessages);
        }
        responseMessages.addAll(getValidationResponseMessages());
        
        return writeMessageFolderToXML (writer, responseMessages, getResponseMessageFolders(), aLocale, environment);
    }
    
    /**
     * Opens the messageFolder element lazily, on the first message that is not suppressed or on
     * the first child folder. A folder whose messages are all suppressed and that has no children
     * therefore writes nothing. A child folder opens this element even if the child writes nothing
     * itself. Returns true when any written message has severity 0 or any child folder reports an
     * error.
     */
    public static boolean writeMessageFolderToXML ( XMLWriter writer, List<ResponseMessage> responseMessageList, List<ResponseMessageFolder> responseMessageFolders, Locale aLocale, RequestEnvironment environment )
    {
        Iterator<ResponseMessage> it = responseMessageList.iterator();
        Iterator<ResponseMessageFolder> folderIt = responseMessageFolders.iterator();
        ResponseMessage responseMessage;
        
        boolean folderHasContent = false; // set if write begin element
        boolean foundError = false;

        if ( it.hasNext() || folderIt.hasNext() )
        {
            while (it.hasNext())
            {
                responseMessage = it.next();
                if ( suppressMessage(environment, responseMessage.getLocalizedMessage(aLocale)) ) {
                  continue;
                } 
                if ( !folderHasContent ) {
                    folderHasContent = true;
                    writer.beginElement( MESSAGE_FOLDER, -1 );
                }
                // Severity 0 is the only error level after clamping; suppressed messages never
                // reach this line, so they never count as errors.
                foundError |= (responseMessage.getSeverity() <= ResponseMessage.SEVERITY_MIN_INT);
                responseMessage.toXMLString( writer, aLocale );
            }
            while (folderIt.hasNext())
            {
                if ( !folderHasContent ) {
                    folderHasContent = true;
                    writer.beginElement( MESSAGE_FOLDER, -1);
                }
                ResponseMessageFolder responseMessageFolder = folderIt.next();
                foundError |= responseMessageFolder.toXMLString(environment, writer, aLocale);
            }
            if ( folderHasContent )
                writer.endElement();
            writer.flush();
        }
        
        return foundError;
    }
    
    /**
     * Patterns come from the request's governors. String.matches needs the regular expression to
     * match the whole message, so "timeout" does not suppress "query timeout" but ".*timeout.*"
     * does. A null list suppresses nothing.
     */
    private static boolean suppressMessage( RequestEnvironment environment, String message )
    {
        String [] ignoreList = environment.getExecutionEnvironment().getGovernors().getSuppressMessages();
        
        if ( ignoreList != null ) 
        {
            for ( String regEx : ignoreList )
            {
                if (message.matches(regEx)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Planning and validation messages and child folders are left untouched.
     */
    public final void clearExecutionResponseMessages()
    {
        getExecutionResponseMessages().clear();
    }
    
    /**
     * Each child folder counts as one, whatever it holds.
     */
    public final int getMessagesNumber()
    {
        return getPlanningResponseMessages().size() + 
            getResponseMessageFolders().size() + 
            getExecutionResponseMessages().size() + 
            getValidationResponseMessages().size();
    }
    /**
     * Builds the name from the severity string, the type string and, when present, the message
     * key. For example, severity 1 with SQL_NODE_TYPE_INT and no key gives "warning/SQL", and
     * severities 2 and 3 both give "information". The indicator is fetched by that name and
     * incremented on every add.
     */
    private void updateIndicators(int aSeverity, ResponseMessageType  aType, IMessageKey aCode)
    {
        String indName = ResponseMessage.severityLevelToString(aSeverity)+"/"+ ResponseMessage.typeToString(aType);
        if (aCode != null)
            indName += "/"+aCode.toString();
        
        IUsageIndicator  ind = UsageTrackingService.getIndicator(UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.WARNING, indName);
        ind.increment();
    }
}
