/*
 * Builds the XML command for a dimensional metadata query, sends it through the v5 bridge, and
 * maps connection and sign-on failures to a structured fault. A request is created with its
 * metadata class. Callers then add connection entries, properties, constraints and alias tables,
 * each appended under the shared command element, before doMetadataRequest serializes and sends
 * it. Constraints with a value also extend the request ID passed to the bridge.
 */
package com.norbevia.mfwa4j.adaptorDimMDDS;

import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.log.MFWLogDimAdaptorTraceEvent;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWMessage;
import com.norbevia.mfw4j.utilities.QFException;
import com.norbevia.mfwa4j.v5Bridge.MFWV5Bridge;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

final class MFWMetadataRequest
{
	/**
	 * mCommand is the root of the request document; the other elements are created on first use as
	 * children of it or of mMetadata.
	 */
	private Element mCommand 		= null;
	private Element mConnection   	= null;
	private Element mMetadata     	= null;
	private Element mConstraints  	= null;
	private Element mProperties   	= null;
	private Element mAliasTableMap     = null;
	private StringBuffer   mRequestID = null;

	/**
	 * Asserts that the request has a command and a metadata element, logs the serialized command,
	 * and sends it with the request ID. Failures are logged under the class name with "***Failed"
	 * appended. A QFException is first passed to handleMDDSException, which throws either the
	 * original or a connection fault.
	 */
	static MFWMetadataResponse doMetadataRequest(String contentLocale,
											MFWMetadataSource aMetadataSrc,
			  								MFWMetadataRequest mdRequest,
			  								MFWV5Bridge v5Bridge)
	  {
		    MFWException.ASSERT(mdRequest.mCommand != null && mdRequest.mMetadata != null,
		                   "The request is not valid");

		    String strRequest = mdRequest.mCommand.asXML();
		    Element domResponse = null;

		    String strClass = mdRequest.mMetadata.attributeValue("class");
		    
		    MFWLogDimAdaptorTraceEvent log = new MFWLogDimAdaptorTraceEvent();
		    log.logMDRequest(strClass, strRequest);

		    // Get metadata through v5 bridge
		    try{
		       domResponse = v5Bridge.doV5Request(mdRequest.mRequestID.toString(), strRequest);
		       log.logMDResponse(strClass, domResponse.asXML());
		    }catch (QFException qe){
			       StringBuffer temp = new StringBuffer(strClass);
		           temp.append("***Failed");
		           log.logMDResponse(temp.toString(), qe.getMessage());
			       handleMDDSException(contentLocale, aMetadataSrc, mdRequest, qe);
		           throw qe;
		    }catch (RuntimeException rt){
			       StringBuffer temp = new StringBuffer(strClass);
		           temp.append("***Failed");
		           log.logMDResponse(temp.toString(), rt.getMessage());
			       throw rt;
		    }
		    return new MFWMetadataResponse(domResponse);
   }

	  /**
	   * Without depth, start or count, each of the three is written as 0.
	   */
	  MFWMetadataRequest(String className)
	  {
		    initialize(className, 0, 0, 0);
	  }

	  MFWMetadataRequest(String className, int iDepth, int iStart, int iCount)
	  {
		    initialize(className, iDepth, iStart, iCount);
	  }

	  /**
	   * Only a non-empty class name creates mMetadata, which getMetadataClass, addProperty and
	   * both addConstraint methods depend on. "Members" requests also ask for calculated members.
	   */
	  private void initialize(String className, int iDepth, int iStart, int iCount)
	  {
		    Document document = DocumentHelper.createDocument();
		    mCommand = document.addElement("command");

		    if (className != null && className.length() > 0)
		    {
		      mMetadata = mCommand.addElement("metadata");
		      mMetadata.addAttribute("class", className);
		      mMetadata.addAttribute("returnSchema", "false");
		      mMetadata.addAttribute("depth", Integer.toString(iDepth));
		      mMetadata.addAttribute("resultStart", Integer.toString(iStart));
		      mMetadata.addAttribute("resultCount", Integer.toString(iCount));
		      
		      if ("Members".equals(className))
		      {
		        Element elmCalcMems = mMetadata.addElement("includeCalculatedMembers");
		        elmCalcMems.addAttribute("value", "true");
		      }
		    }
		    // The ID starts as the class name and grows with each valued constraint.
		    mRequestID = new StringBuffer(className);
		  }

	  String getMetadataClass() { return mMetadata.attributeValue("class"); }

	  /**
	   * The cmDataSource entry is never sent; it is only read from the metadata source when a
	   * fault is built. Every other entry becomes a child element with a value attribute.
	   */
	  void addConnectionEntry(String entryName, String entryValue)
	  {
		  if("cmDataSource".equals(entryName)) return;

		  if (mConnection == null){ mConnection = mCommand.addElement("connection"); }
		  
		  Element elmEntry = mConnection.addElement(entryName);
		  elmEntry.addAttribute("value",entryValue);
	  }

	  void addProperty(String propName)
	  {
		    if (mProperties == null){ mProperties = mMetadata.addElement("properties"); }
		    Element elmProp = mProperties.addElement("property");
		    StringBuffer temp = new StringBuffer("./@"); 
		    temp.append(propName);
		    elmProp.addAttribute("name",temp.toString());
	   }

	  void addConstraint(String constName, String constValue)
	  {
		    if (mConstraints == null)
		    {
		      mConstraints = mMetadata.addElement("constraints");
		    }
		    Element elmProp = mConstraints.addElement("constraint");
		    StringBuffer constraint = new StringBuffer(".[@");
		    constraint.append(constName);
		    constraint.append("='"); 
		    constraint.append(constValue); 
		    constraint.append("']"); 

		    elmProp.addAttribute("condition",constraint.toString());

		    mRequestID.append("_");
		    mRequestID.append(constValue);
	   }

	  /**
	   * Takes the condition text as given and leaves the request ID unchanged.
	   */
	  void addConstraint(String condition)
	  {
		    if (mConstraints == null)
		    {
		      mConstraints = mMetadata.addElement("constraints");
		    }
		    Element elmProp = mConstraints.addElement("constraint");

		    elmProp.addAttribute("condition",condition);
	   }

	  void addAliasTable(String locale, String tableName)
	  {
		  if (mAliasTableMap == null)
		    {
		      mAliasTableMap = mCommand.addElement("aliasTableMap");
		    }
		    //  <aliasTableMap>
		    //    <aliasTable lang="en" name="Sales (cube)"/>
		    //    <aliasTable lang="fr" name="Ventes (cube)"/>
		    //  </aliasTableMap>

		  Element elmTable = mAliasTableMap.addElement("aliasTable");
		  elmTable.addAttribute("lang",locale);
		  // A null or empty table name gives an aliasTable with only its lang attribute.
		  if (tableName != null && tableName.length() > 0){
			  elmTable.addAttribute("name",tableName);
		  }
	  }

	  /**
	   * Maps five groups of error codes to fault subcodes 1, 2, 3, 4 and 6, each with a matching
	   * message; any other code rethrows qe unchanged. For a mapped code, it builds a Fault
	   * element and throws a new QFException 803 carrying that element and the message. This
	   * method therefore never returns normally.
	   */
	  private static void handleMDDSException(String contentLocale, MFWMetadataSource aMetadataSrc,MFWMetadataRequest mdRequest,QFException qe) {
		    String faultSubCodeStr = null;
		    MFWMessage faultMessage = null;
		    switch (qe.getErrorCode())
		    {
		      case QFException.QFS_ERROR_INVALID_PASSWORD: 
		      case QFException.QFS_ERROR_INVALID_USERNAME: // password or userid missing
			     faultSubCodeStr = "1";
			     faultMessage = new MFWMessage("mfwa4j", "DIM_ERR_FAILED_MISSING_UID", null);
			     break;
		      case QFException.QFS_ERROR_INVALID_CONNECTION_STRING: //"invalid namespace - service"
			     faultSubCodeStr = "2";
			     faultMessage = new MFWMessage("mfwa4j", "DIM_ERR_INVALID_CONNECTION_STRING", null);
			     break;
		      case QFException.QFS_ERROR_INVALID_SERVER:
			     faultSubCodeStr = "3";
			     faultMessage = new MFWMessage("mfwa4j", "DIM_ERR_INVALID_SERVER", null);
			     break;
		      case QFException.QFS_ERROR_NO_CONNECT: // The dimensionally modeled datasource (connection information) is not valid.
		      case -5050102: // v5 data source connection failure
		      case -3000350:
		      {
			     faultSubCodeStr = "4";
			     faultMessage = new MFWMessage("mfwa4j", "DIM_ERR_FAILED_NO_CONNECT", null);
			     break;
		      }
		      case QFException.QFS_ERROR_INVALID_CUBE_PASSWORD: // Authentication failed
			     faultSubCodeStr = "6";
			     faultMessage = new MFWMessage("mfwa4j", "DIM_ERR_INVALID_CUBE_PASSWORD", null);
			     break;
		      default :
		    	  throw qe;
		    }

		    // transform qe into a connection fault
		    Element originalExcpDom = qe.getDOM();

		    Document document = DocumentHelper.createDocument();
		    Element elmFault = document.addElement("Fault");
		    createElementWithText(elmFault, "faultCode", "CQE_803");
		    Element elmFSC = createElementWithText(elmFault, "faultSubcode", faultSubCodeStr);
		    // needUserClass and needPassword are copied from the first securityProblem element
		    // anywhere in the original exception DOM, when one exists.
		    Node securityProblem = originalExcpDom.selectSingleNode("//securityProblem");
		    if (securityProblem != null)  {
		    	elmFSC.addAttribute("needUserClass", ((Element)securityProblem).attributeValue("needUserClass"));
		    	elmFSC.addAttribute("needPassword", ((Element)securityProblem).attributeValue("needPassword"));
		    }

		    createElementWithText(elmFault, "faultDataSource", (String)aMetadataSrc.getConnectionItem("cmDataSource"));
		    Element elmFaultConn = elmFault.addElement("faultConnection");

		    // mConnection is read directly here, so at least one connection entry must have been
		    // added. The "//" path searches the whole request document; the node found is cloned
		    // and detached before being added under faultConnection.
		    Node searchPathList = mdRequest.mConnection.selectSingleNode("//searchPath");
		    if (searchPathList != null)
		    {
		      Node temp = (Node)searchPathList.clone();
		      temp.detach();
		      elmFaultConn.add(temp);
		    }

		    Element elmFaultDS = elmFault.addElement("dataSource");
		    createElementWithAttribute(elmFaultDS, "name", "value", (String)aMetadataSrc.getConnectionItem("cmDataSource"));
		    createElementWithAttribute(elmFaultDS, "type", "value", aMetadataSrc.getType());

		    MFWMessage msg = new MFWMessage("mfwa4j", "DIM_ERR_CONNECTION_FAULT", null);
		    // The fault text is rendered in the request's content locale.
		    createElementWithText(elmFault, "faultSubstring", msg.render(contentLocale));

		    QFException ambiguousExp = new QFException(803);
		    ambiguousExp.setDOM(elmFault);
		    ambiguousExp.addMessage(faultMessage);

		    throw ambiguousExp;
	  }

	  private static Element createElementWithAttribute(Element elmPrent, String tag, String attrName, String attrValue)
	  {
		    Element elm = elmPrent.addElement(tag);
		    elm.addAttribute(attrName, attrValue);
		    return elm;
	   }

	private static Element createElementWithText(Element elmPrent, String tag, String text)
	{
		Element elm = elmPrent.addElement(tag);
		// A null text leaves the element empty.
		if (text != null) elm.setText(text);
		return elm;
	}

}
