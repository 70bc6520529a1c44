/*
 * Answers a member discovery request by turning twelve request restrictions into a member query,
 * then streaming the matching members as a SOAP rowset. writeResponseBody parses the restrictions,
 * borrows a ProviderFacade and fetches members. It then writes the envelope, the header
 * (writeMembersHeader, with an optional inline XSD), one row per member (writeMembers) and the
 * footer, in that order. Inherited request state (requestDocument, infoData, includeData,
 * includeSchema, connection, connInfo) drives each step. Whatever happens, the finally block
 * resets the session cube context, returns the provider and closes a connection that is not kept
 * alive.
 */
package com.ibm.cubeservices.mdx.xmla.request.discover;

import com.zalnenex.mdx.CubeException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullObject;
import com.norbevia.xqe.runtree.olap.mdx.util.StringSubstitutionEngine;
import com.ibm.cubeservices.mdx.common.MDXException;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.sapi.IServerCalcMember;
import com.ibm.cubeservices.mdx.sapi.IServerMember;
import com.ibm.cubeservices.mdx.sapi.IServerPropertyName;
import com.ibm.cubeservices.mdx.servlets.ErrorHttpResponse;
import com.ibm.cubeservices.mdx.servlets.XMLHttpResponse;
import com.ibm.cubeservices.mdx.xmla.ProviderFacade;
import com.ibm.cubeservices.mdx.xmla.ProviderFacadeManager;
import com.ibm.cubeservices.mdx.xmla.XMLAResponseWriter;
import com.ibm.cubeservices.mdx.xmla.request.XMLARequestJetty;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The response is produced entirely by writeResponseBody, which keeps its work in locals and uses
 * only inherited state across calls.
 */
public class DiscoverMDSchemaMembersResponse extends XMLHttpResponse
{
	/**
	 * Lookup errors are split from write errors: a failure before any envelope output becomes a
	 * complete error document, while a failure after output has begun is appended through the
	 * writer.
	 */
	@Override
	public void writeResponseBody(OutputStream outStream) throws IOException
	{
		// One UTF-8 writer wraps the caller's stream for the whole envelope; the error path below
		// writes to the raw stream instead.
		XMLAResponseWriter writer = new XMLAResponseWriter(outStream, "UTF-8"); //$NON-NLS-1$
		// Declared outside the try blocks so the finally block can release whatever provider was
		// actually obtained.
		ProviderFacade provider = null;
		String[] restrictions = null;
		IServerMember[] members = null;
		// Starting with an empty array rather than null lets writeMembers loop zero times when no
		// level property names are found.
		IServerPropertyName[] propNames = new IServerPropertyName[0];
	
		try
		{
			// This inner try covers only parsing and fetching, so a bad restriction or a provider
			// failure is reported before a single byte of the envelope exists.
			try
			{
					// The position of each name fixes the index used below, so restrictions[6] is
					// LEVEL_NUMBER and restrictions[11] is TREE_OP; inserting or reordering a name
					// shifts every later index.
					String[] restrictionNames = new String[]{"CATALOG_NAME", 		//$NON-NLS-1$
															"SCHEMA_NAME", 			//$NON-NLS-1$
															"CUBE_NAME", 			//$NON-NLS-1$
															"DIMENSION_UNIQUE_NAME",//$NON-NLS-1$
															"HIERARCHY_UNIQUE_NAME",//$NON-NLS-1$
															"LEVEL_UNIQUE_NAME", 	//$NON-NLS-1$
															"LEVEL_NUMBER", 		//$NON-NLS-1$
															"MEMBER_NAME", 			//$NON-NLS-1$
															"MEMBER_UNIQUE_NAME", 	//$NON-NLS-1$
															"MEMBER_CAPTION", 		//$NON-NLS-1$
															"MEMBER_TYPE", 		//$NON-NLS-1$
															"TREE_OP"}; 			//$NON-NLS-1$
					
					// The returned array matches restrictionNames by position, with null for each
					// restriction the request does not supply.
					restrictions = getRestrictionValues(requestDocument, restrictionNames);
					
					String catalogName = restrictions[0];
					// The catalog name is recorded only when given; a null catalog still flows on
					// to getProviderFacade.
					if(catalogName != null) infoData.setCatalogName(catalogName);
					String dimUniqueName = restrictions[3];
					// Absent string restrictions are passed to getMembers as empty strings rather
					// than nulls.
					dimUniqueName = (dimUniqueName != null) ? dimUniqueName : ""; //$NON-NLS-1$
					String hierUniqueName = restrictions[4];
					hierUniqueName = (hierUniqueName != null) ? hierUniqueName : ""; //$NON-NLS-1$
					String levelUniqueName = restrictions[5];
					levelUniqueName = (levelUniqueName != null) ? levelUniqueName : ""; //$NON-NLS-1$
					Integer levelNumber = -1;
					// Integer.valueOf throws NumberFormatException for text such as "two"; the
					// Throwable handler below turns that into an error response.
					if (restrictions[6] != null) levelNumber = Integer.valueOf(restrictions[6]);
					String memberName = restrictions[7];
					memberName = (memberName != null) ? memberName : ""; //$NON-NLS-1$
					String memberUniqueName = restrictions[8];
					memberUniqueName = (memberUniqueName != null) ? memberUniqueName : ""; //$NON-NLS-1$
					String memberCaption = restrictions[9];
					memberCaption = (memberCaption != null) ? memberCaption : ""; //$NON-NLS-1$
					int memberType = -1;
					// An absent MEMBER_TYPE stays -1, a value distinct from any explicit
					// non-negative type code the request might send.
					if (restrictions[10] != null) memberType = Integer.parseInt(restrictions[10]);
					int treeOp = 0;					
					String treeOpString = restrictions[11];
					// TREE_OP defaults to 0 when missing; a non-numeric value fails the same way
					// as LEVEL_NUMBER.
					if(treeOpString != null) treeOp = Integer.parseInt(treeOpString);

					
					 // Assigned before getMembers runs, so the finally block returns the facade
					 // even if the member query throws.
					 provider = ProviderFacadeManager.instance().getProviderFacade(catalogName);
					String cubeName = restrictions[2];
					cubeName = (cubeName != null) ? cubeName : ""; //$NON-NLS-1$
					
					// The timestamp is taken just before the member query, after all restriction
					// parsing has finished.
					infoData.setUnblockedTime(System.currentTimeMillis());					
					// Without includeData no query is made, and the response carries the header
					// and footer with no rows.
					if(includeData)
						members = provider.getMembers(cubeName, dimUniqueName, hierUniqueName, levelUniqueName, levelNumber, memberName, memberUniqueName, memberCaption, treeOp, memberType, connection);
					else
						members = new IServerMember[0];
					
					if(members.length>0)
					{
						// Property columns are taken from the first member's level only when the
						// provider reports that all members share one level. Otherwise no PROP_
						// elements are written, because one list of names could not fit every row.
						if(provider.isMembersOnSameLevel())
						{
							propNames = members[0].getCSLevel().getPropertyNames();
							// A level without property names is normalised to an empty array so
							// the PROP_ loop in writeMembers needs no null check.
							if (propNames == null)
								propNames = new IServerPropertyName[0];
						}
					}
			}
			catch (MDXException.AuthenticationFailure e)
			{
				// An authentication failure is not turned into an error body here; it leaves this
				// try and reaches the outer handlers instead.
				throw e;
			}
			catch (Throwable e)
			{
				// The error response reuses the same connection and connection info so it is
				// framed for the same client.
				ErrorHttpResponse er = new ErrorHttpResponse(e);
				er.setConnection(connection);
				er.setConnInfo(connInfo);
				er.writeResponseBody(outStream);
				// Returning skips all envelope writing, but the finally block below still resets
				// the session, releases the provider and may close the connection.
				return;
			}
			
			
			
			
			// The calls run in document order: envelope start, header with optional schema, rows,
			// discover footer, envelope end. Reordering them would produce malformed XML.
			writeSOAPEnvelopeStart(writer, connInfo.shouldKeepAlive(), connection);
			writeMembersHeader(writer, includeSchema);
			writeMembers(writer, restrictions, members, propNames);
			writeDiscoverFooter(writer);
			writeSOAPEnvelopeEnd(writer);
			
			// Rows are flushed one at a time in writeMembers; this final flush pushes out the
			// footer and envelope end.
			writer.flush();
		}
		catch (IOException ex)
		{
			// Stream failures propagate to the caller untouched, since writing an exception into a
			// broken stream would fail as well.
			throw ex;
		}
		catch (Throwable ex)
		{
			// Any other failure during writing is appended through the writer, possibly after rows
			// already sent.
			writer.writeException(ex);
		}
		finally
		{
			// The session's cube context is reset on every path, success or error.
			Session sess = connection.getSession();
			if (sess != null)
				sess.resetCubeContext();
			
			// The provider is handed back to the manager that lent it, only when one was obtained.
			if (provider != null)
				ProviderFacadeManager.instance().releaseProviderFacade(provider);
			
			// A connection that is not to be kept alive is closed here, and any error from closing
			// is ignored so it cannot hide the response outcome.
			if (connInfo.shouldKeepAlive() == false && connection != null)
				try { XMLARequestJetty.closeConnection(connection); } catch (Exception ex2) {}
		}
	}
		
	
	 /**
	  * Writes one row element per member, with columns in the same order as the row type declared
	  * in writeMembersHeader. Each row is flushed as soon as it is complete, so output streams
	  * while members are processed.
	  */
	 private void writeMembers(XMLAResponseWriter writer, String[] restrictions, 
			 					IServerMember[] members, IServerPropertyName[] propNames) throws Exception
	 {

		
	  for(int i = 0; i < members.length; i++)
	  {
		IServerMember mem = members[i];			
		
		writer.writeStartElement("row","<row>"); //$NON-NLS-1$ //$NON-NLS-2$

		// CATALOG_NAME echoes the request restriction rather than reading anything from the
		// member, and is left out when the request gave none.
		String value = restrictions[0];
        if(value != null)
        	outputXMLCell(writer,"CATALOG_NAME", value); //$NON-NLS-1$
       
		// The cube name comes from the member's dimension, not from the CUBE_NAME restriction, so
		// rows report where each member actually belongs.
		value = mem.getCSDimension().getCSCube().getName();
		outputXMLCell(writer,"CUBE_NAME", value); //$NON-NLS-1$
		
		value = mem.getCSDimension().getUniqueName();
		outputXMLCell(writer,"DIMENSION_UNIQUE_NAME", value); //$NON-NLS-1$
		
		value = mem.getCSHierarchy().getUniqueName();
		outputXMLCell(writer,"HIERARCHY_UNIQUE_NAME", value); //$NON-NLS-1$
		
		value = mem.getCSLevel().getUniqueName();
		outputXMLCell(writer,"LEVEL_UNIQUE_NAME", value); //$NON-NLS-1$
		
		// The numeric level number is converted to text before being written, as are all integer
		// columns here.
		int levNumber = mem.getCSLevel().getCSLevelNumber();
		value = String.valueOf(levNumber);
		outputXMLCell(writer,"LEVEL_NUMBER", value); //$NON-NLS-1$
		
		int ordinal = mem.getCSOrdinal(); 
		outputXMLCell(writer,"MEMBER_ORDINAL", String.valueOf(ordinal)); //$NON-NLS-1$
		
		value = mem.getName();
		outputXMLCell(writer,"MEMBER_NAME", value); //$NON-NLS-1$
		
		value = mem.getUniqueName();
		outputXMLCell(writer,"MEMBER_UNIQUE_NAME", value); //$NON-NLS-1$
		
		int memType = mem.getCSType();
		outputXMLCell(writer,"MEMBER_TYPE", String.valueOf(memType)); //$NON-NLS-1$
		
		// The caption is written from getName, so MEMBER_CAPTION always equals MEMBER_NAME in each
		// row.
		value = mem.getName();
		outputXMLCell(writer,"MEMBER_CAPTION", value); //$NON-NLS-1$
		
		int childrenCount = 0;		
		// The child count comes straight from the member; no children are traversed here.
		childrenCount = mem.getCSChildrenCount();
		
		outputXMLCell(writer,"CHILDREN_CARDINALITY", String.valueOf(childrenCount)); //$NON-NLS-1$
		
		// Root members have no parent, so their rows carry neither PARENT_LEVEL nor
		// PARENT_UNIQUE_NAME.
		IServerMember parentMember = mem.getCSParent();
		if(parentMember != null)
		{
			// PARENT_LEVEL uses the parent level's generation, not the getCSLevelNumber value used
			// for LEVEL_NUMBER above.
			int parentLevel = parentMember.getCSLevel().getCSGeneration();	
			outputXMLCell(writer,"PARENT_LEVEL", String.valueOf(parentLevel)); //$NON-NLS-1$
			
			outputXMLCell(writer,"PARENT_UNIQUE_NAME", mem.getCSParent().getUniqueName()); //$NON-NLS-1$
		}
		
		// PARENT_COUNT is written for every member, including those without a parent.
		outputXMLCell(writer,"PARENT_COUNT", String.valueOf(mem.getCSParentCount())); //$NON-NLS-1$
		
		// The cast relies on isCalculatedMember being true only for members that implement
		// IServerCalcMember.
		if(mem.isCalculatedMember())
			outputXMLCell(writer,"EXPRESSION", ((IServerCalcMember)mem).getCSExpression()); //$NON-NLS-1$
		
		// MEMBER_KEY is written only when the member has that property, and carries data-type
		// attributes whenever getValueAsXmlDataType produces some.
		Object propertyValue = mem.getProperty("MEMBER_KEY"); //$NON-NLS-1$
		if(propertyValue != null)
		{
		  String propertyStringValue = getValueAsString(propertyValue);
		  String attribs = getValueAsXmlDataType(false, false, propertyValue);
		  if(attribs != null)
			  outputXMLCell(writer,"MEMBER_KEY", propertyStringValue, attribs); //$NON-NLS-1$
		  else
			  outputXMLCell(writer,"MEMBER_KEY", propertyStringValue); //$NON-NLS-1$
		}
		
		// Property elements are named by position in propNames and carry the real name as an
		// attribute. For example, the third name, "Color", becomes PROP_2 with name="Color", and
		// every row uses the same numbering.
		for(int j = 0; j < propNames.length; j++)
		{
			String propName = propNames[j].getName();
			Object propValue = mem.getProperty(propName);
			String elementName = concatenate("PROP_" , String.valueOf(j)); //$NON-NLS-1$
			// A missing value or a NullObject yields a self-closing element that keeps only the
			// name attribute, so the column is still present in the row.
			if((propValue == null) || (propValue instanceof NullObject))
				writer.writeEmptyElement(concatenate("<" , elementName , //$NON-NLS-1$
								" name=\"" , StringSubstitutionEngine.escapeString(propName) , //$NON-NLS-1$
								"\" />"));	 //$NON-NLS-1$
			else
			{
				// The start tag holds the escaped name plus the data-type attributes derived from
				// the value itself.
				writer.writeStartElement(elementName, concatenate("<", elementName, //$NON-NLS-1$
						" name=\"" , StringSubstitutionEngine.escapeString(propName) , //$NON-NLS-1$
						"\" " , getValueAsXmlDataType(false,true, propValue), ">")); //$NON-NLS-1$ //$NON-NLS-2$
				// Values are escaped before writing because writeCharacters receives them as
				// ready-made text.
				writer.writeCharacters(StringSubstitutionEngine.escapeString(getValueAsString(propValue)));
				writer.writeEndElement(elementName , concatenate("</", elementName, ">")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		
		writer.writeEndElement("row", "</row>"); //$NON-NLS-1$ //$NON-NLS-2$
		// Flushing per row sends each member to the client as soon as it is written rather than
		// buffering the whole result.
		writer.flush();
	  }
	 }

	/**
	 * Writes the discover header, then the inline XSD for the row format only when includeSchema
	 * is set; without it the method returns right after the header.
	 */
	private void writeMembersHeader(XMLAResponseWriter writer, boolean includeSchema) throws IOException, CubeException.XMLAException{
		writeDiscoverHeader(writer);
		
		if(!includeSchema) return;
		
			// The schema declares a root element holding any number of row elements (minOccurs 0,
			// maxOccurs unbounded), a uuid string type and the row type. The start tags nest and
			// the end tags below close them in reverse order.
			writer.writeStartElement("xsd:schema", //$NON-NLS-1$  
				    concatenate("          <xsd:schema ", //$NON-NLS-1$
				                  "xmlns=\"urn:schemas-microsoft-com:xml-analysis:rowset\"\n", //$NON-NLS-1$
				                  "                      ", //$NON-NLS-1$
				                  "targetNamespace=\"urn:schemas-microsoft-com:xml-analysis:rowset\"\n", //$NON-NLS-1$
				                  "                      ", //$NON-NLS-1$
				                  "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n", //$NON-NLS-1$
				                  "                      ", //$NON-NLS-1$
				                  "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\n", //$NON-NLS-1$
				                  "                      ", //$NON-NLS-1$
				                  "xmlns:sql=\"urn:schemas-microsoft-com:xml-sql\"\n", //$NON-NLS-1$
				                  "                      ", //$NON-NLS-1$
				                  "elementFormDefault=\"qualified\">\n")); //$NON-NLS-1$
				   writer.writeStartElement("xsd:element", "            <xsd:element name=\"root\">\n"); //$NON-NLS-1$ //$NON-NLS-2$
				     writer.writeStartElement("xsd:complexType", "              <xsd:complexType>\n"); //$NON-NLS-1$ //$NON-NLS-2$
				       writer.writeStartElement("xsd:sequence", "                <xsd:sequence>\n"); //$NON-NLS-1$ //$NON-NLS-2$
				         writer.writeEmptyElement(concatenate("                  ", //$NON-NLS-1$
				                          "<xsd:element name=\"row\" type=\"row\" minOccurs=\"0\"\n", //$NON-NLS-1$
				                          "                  maxOccurs=\"unbounded\" />\n")); //$NON-NLS-1$
				       writer.writeEndElement("xsd:sequence", "                </xsd:sequence>\n"); //$NON-NLS-1$ //$NON-NLS-2$
				     writer.writeEndElement("xsd:complexType", "              </xsd:complexType>\n"); //$NON-NLS-1$ //$NON-NLS-2$
				   writer.writeEndElement("xsd:element", "            </xsd:element>\n"); //$NON-NLS-1$ //$NON-NLS-2$

				        // The uuid simple type restricts a string to the 8-4-4-4-12 hexadecimal
				        // pattern and is referenced only by MEMBER_GUID.
				        writer.writeStartElement("xsd:simpleType", "            <xsd:simpleType name=\"uuid\">\n"); //$NON-NLS-1$ //$NON-NLS-2$
				          writer.writeStartElement("xsd:restriction", "              <xsd:restriction base=\"xsd:string\">\n"); //$NON-NLS-1$ //$NON-NLS-2$
				            writer.writeEmptyElement(concatenate("                ", //$NON-NLS-1$
				                             "<xsd:pattern value=\"[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-", //$NON-NLS-1$
				                             "[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\" />\n")); //$NON-NLS-1$
				          writer.writeEndElement("xsd:restriction", "              </xsd:restriction>\n"); //$NON-NLS-1$ //$NON-NLS-2$
				        writer.writeEndElement("xsd:simpleType", "            </xsd:simpleType>\n"); //$NON-NLS-1$ //$NON-NLS-2$

				        // The row type lists the columns in sequence order. SCHEMA_NAME,
				        // MEMBER_GUID and DESCRIPTION are declared with minOccurs 0, so rows from
				        // writeMembers, which never write them, still match.
				        writer.writeStartElement("xsd:complexType", "            <xsd:complexType name=\"row\">\n"); //$NON-NLS-1$ //$NON-NLS-2$
				          writer.writeStartElement("xsd:sequence", "              <xsd:sequence>\n"); //$NON-NLS-1$ //$NON-NLS-2$
				            writer.writeEmptyElement(concatenate("                ", //$NON-NLS-1$
				                             "<xsd:element name=\"CATALOG_NAME\" type=\"xsd:string\"\n", //$NON-NLS-1$
				                             "                ", //$NON-NLS-1$
				                             "sql:field=\"CATALOG_NAME\" minOccurs=\"0\" />\n")); //$NON-NLS-1$
				            writer.writeEmptyElement(concatenate("                ", //$NON-NLS-1$
				                            "<xsd:element name=\"SCHEMA_NAME\" type=\"xsd:string\"\n", //$NON-NLS-1$
				                            "                sql:field=\"SCHEMA_NAME\" minOccurs=\"0\" />\n")); //$NON-NLS-1$
				            writer.writeEmptyElement(concatenate("                ", //$NON-NLS-1$
				                                    "<xsd:element name=\"CUBE_NAME\" type=\"xsd:string\"\n", //$NON-NLS-1$
				                                    "                sql:field=\"CUBE_NAME\" minOccurs=\"0\" />\n")); //$NON-NLS-1$
				            writer.writeEmptyElement(concatenate("                <xsd:element name=\"DIMENSION_UNIQUE_NAME\"\n", //$NON-NLS-1$
				                                    "                ", //$NON-NLS-1$
				                                    "type=\"xsd:string\" sql:field=\"DIMENSION_UNIQUE_NAME\"\n", //$NON-NLS-1$
				                                    "                minOccurs=\"0\" />\n")); //$NON-NLS-1$
				            writer.writeEmptyElement(concatenate("                <xsd:element name=\"HIERARCHY_UNIQUE_NAME\"\n", //$NON-NLS-1$
				                                    "                ", //$NON-NLS-1$
				                                    "type=\"xsd:string\" sql:field=\"HIERARCHY_UNIQUE_NAME\"\n", //$NON-NLS-1$
				                                    "                minOccurs=\"0\" />\n")); //$NON-NLS-1$
				            writer.writeEmptyElement(concatenate("                <xsd:element name=\"LEVEL_UNIQUE_NAME\"\n", //$NON-NLS-1$
				                                    "                ", //$NON-NLS-1$
				                                    "type=\"xsd:string\" sql:field=\"LEVEL_UNIQUE_NAME\"\n", //$NON-NLS-1$
				                                    "                minOccurs=\"0\" />\n")); //$NON-NLS-1$
				            // LEVEL_NUMBER, MEMBER_ORDINAL and the count columns are declared as
				            // unsigned integers, while MEMBER_TYPE is a signed int.
				            writer.writeEmptyElement(concatenate("                <xsd:element name=\"LEVEL_NUMBER\"\n", //$NON-NLS-1$
				                                    "                ", //$NON-NLS-1$
				                                    "type=\"xsd:unsignedInt\" sql:field=\"LEVEL_NUMBER\" />\n")); //$NON-NLS-1$
				            writer.writeEmptyElement(concatenate("                <xsd:element name=\"MEMBER_ORDINAL\"\n", //$NON-NLS-1$
				                                    "                type=\"xsd:unsignedInt\"\n", //$NON-NLS-1$
				                                    "                sql:field=\"MEMBER_ORDINAL\" />\n")); //$NON-NLS-1$
				            writer.writeEmptyElement(concatenate("                ", //$NON-NLS-1$
				                                    "<xsd:element name=\"MEMBER_NAME\" type=\"xsd:string\"\n", //$NON-NLS-1$
				                                    "                sql:field=\"MEMBER_NAME\" minOccurs=\"0\" />\n")); //$NON-NLS-1$
				            writer.writeEmptyElement(concatenate("                <xsd:element name=\"MEMBER_UNIQUE_NAME\"\n", //$NON-NLS-1$
				                                    "                ", //$NON-NLS-1$
				                                    "type=\"xsd:string\" sql:field=\"MEMBER_UNIQUE_NAME\"\n", //$NON-NLS-1$
				                                    "                minOccurs=\"0\" />\n")); //$NON-NLS-1$
				            writer.writeEmptyElement(concatenate("                <xsd:element name=\"MEMBER_TYPE\" type=\"xsd:int\"\n", //$NON-NLS-1$
				                                    "                sql:field=\"MEMBER_TYPE\" />\n")); //$NON-NLS-1$
				            writer.writeEmptyElement(concatenate("                <xsd:element name=\"MEMBER_GUID\" type=\"uuid\"\n", //$NON-NLS-1$
				                                    "                ", //$NON-NLS-1$
				                                    "sql:field=\"MEMBER_GUID\" minOccurs=\"0\" />\n")); //$NON-NLS-1$
				            writer.writeEmptyElement(concatenate("                <xsd:element name=\"MEMBER_CAPTION\"\n", //$NON-NLS-1$
				                                    "                ", //$NON-NLS-1$
				                                    "type=\"xsd:string\" sql:field=\"MEMBER_CAPTION\"\n", //$NON-NLS-1$
				                                    "                minOccurs=\"0\" />\n")); //$NON-NLS-1$
				            writer.writeEmptyElement(concatenate("                ", //$NON-NLS-1$
				                                    "<xsd:element name=\"CHILDREN_CARDINALITY\"\n", //$NON-NLS-1$
				                                    "                type=\"xsd:unsignedInt\"\n", //$NON-NLS-1$
				                                    "                sql:field=\"CHILDREN_CARDINALITY\" />\n")); //$NON-NLS-1$
				            writer.writeEmptyElement(concatenate("                <xsd:element name=\"PARENT_LEVEL\"\n", //$NON-NLS-1$
				                                    "                ", //$NON-NLS-1$
				                                    "type=\"xsd:unsignedInt\" sql:field=\"PARENT_LEVEL\" />\n")); //$NON-NLS-1$
				            writer.writeEmptyElement(concatenate("                ", //$NON-NLS-1$
				                                    "<xsd:element name=\"PARENT_UNIQUE_NAME\"\n", //$NON-NLS-1$
				                                    "                ", //$NON-NLS-1$
				                                    "type=\"xsd:string\" sql:field=\"PARENT_UNIQUE_NAME\"\n", //$NON-NLS-1$
				                                    "                minOccurs=\"0\" />\n")); //$NON-NLS-1$
				            writer.writeEmptyElement(concatenate("                <xsd:element name=\"PARENT_COUNT\"\n", //$NON-NLS-1$
				                                    "                ", //$NON-NLS-1$
				                                    "type=\"xsd:unsignedInt\" sql:field=\"PARENT_COUNT\" />\n")); //$NON-NLS-1$
				            writer.writeEmptyElement(concatenate("                ", //$NON-NLS-1$
				                                    "<xsd:element name=\"DESCRIPTION\" type=\"xsd:string\"\n", //$NON-NLS-1$
				                                    "                ", //$NON-NLS-1$
				                                    "sql:field=\"DESCRIPTION\" minOccurs=\"0\" />\n")); //$NON-NLS-1$
				            writer.writeEmptyElement(concatenate("                ", //$NON-NLS-1$
				                                    "<xsd:element name=\"EXPRESSION\" type=\"xsd:string\"\n", //$NON-NLS-1$
				                                    "                ", //$NON-NLS-1$
				                                    "sql:field=\"EXPRESSION\" minOccurs=\"0\" />\n")); //$NON-NLS-1$
				            writer.writeEmptyElement(concatenate("                ", //$NON-NLS-1$
				                                    "<xsd:element name=\"MEMBER_KEY\" type=\"xsd:string\"\n", //$NON-NLS-1$
				                                    "                sql:field=\"MEMBER_KEY\" minOccurs=\"0\" />\n")); //$NON-NLS-1$
				          // These closing calls end the row sequence and row type, and the schema
				          // element closes last to balance the opening of xsd:schema.
				          writer.writeEndElement("xsd:sequence", "              </xsd:sequence>\n"); //$NON-NLS-1$ //$NON-NLS-2$
				        writer.writeEndElement("xsd:complexType", "            </xsd:complexType>\n"); //$NON-NLS-1$ //$NON-NLS-2$
				   writer.writeEndElement("xsd:schema", "          </xsd:schema>"); //$NON-NLS-1$ //$NON-NLS-2$
				
	}
}
