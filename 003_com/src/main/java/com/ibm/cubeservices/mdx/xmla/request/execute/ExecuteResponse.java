/*
 * Turns one MDX statement into the SOAP body of an XMLA Execute reply and streams it to the
 * client. writeResponseBody reads the positional request properties to pick the output format, or
 * to send an empty reply. It runs the statement either directly on the connection or through
 * submitToServer, which waits with a timeout. It turns failures into error responses, and
 * otherwise writes OlapInfo, Axes and CellData in that order through writeOlapInfo,
 * writeAxis/writeTuples and writeCells. In concise mode short tag names are used, and one
 * StringDictionary shared by axes and cells replaces repeated strings with id references.
 * setProperties and setMdx must be called before writeResponseBody.
 */
package com.ibm.cubeservices.mdx.xmla.request.execute;

import com.zalnenex.mdx.CubeException;
import com.norbevia.cubics.providers.cubingservices.CSPropertyName;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullObject;
import com.norbevia.xqe.runtree.olap.mdx.util.ChainedRuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.util.StringSubstitutionEngine;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.CommonFunctions;
import com.ibm.cubeservices.mdx.common.MDXException;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.sapi.IServerCell;
import com.ibm.cubeservices.mdx.sapi.IServerConnection;
import com.ibm.cubeservices.mdx.sapi.IServerHierarchy;
import com.ibm.cubeservices.mdx.sapi.IServerLevel;
import com.ibm.cubeservices.mdx.sapi.IServerMDResultSet;
import com.ibm.cubeservices.mdx.sapi.IServerMember;
import com.ibm.cubeservices.mdx.sapi.IServerPropertyName;
import com.ibm.cubeservices.mdx.sapi.IServerResultSet;
import com.ibm.cubeservices.mdx.sapi.IServerStatement;
import com.ibm.cubeservices.mdx.sapi.IServerTuple;
import com.ibm.cubeservices.mdx.servlets.ErrorHttpResponse;
import com.ibm.cubeservices.mdx.servlets.IHttpResponse;
import com.ibm.cubeservices.mdx.servlets.XMLHttpResponse;
import com.ibm.cubeservices.mdx.xmla.ConnectionInfo;
import com.ibm.cubeservices.mdx.xmla.XMLAResponseWriter;
import com.ibm.cubeservices.mdx.xmla.request.XMLARequestJetty;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/*
** HTTP response generator for XMLA Execute requests.
*/
public class ExecuteResponse extends XMLHttpResponse {
  /**
   * Positional request properties read by writeResponseBody: index 0 a source name, 2 the format,
   * 3 the content kind, 4 the concise flag and 5 the dictionary size limit. Index 1 is not read
   * here. A null array or one shorter than six entries fails inside the inner try and is reported
   * as an unexpected-exception error response.
   */
  private String[] properties;

  protected void setProperties(String[] properties) {
    this.properties = properties;
  }

  /**
   * When true, an authentication failure is rethrown from the inner handler, so it reaches the
   * outer handlers of writeResponseBody instead of being written as an ErrorHttpResponse.
   */
  protected boolean usingJetty = false;

  private String mdx;

  protected void setMdx(String mdx) {
    this.mdx = mdx;
  }

  public String getMdx() {
    return this.mdx;
  }

  /*
   ** foremost method to write (as binary) response to outStream
   ** 
   */
  @Override
  public void writeResponseBody(OutputStream outStream) throws IOException {
    // Only the success path writes through this writer. Error and empty replies write their own
    // bodies straight to outStream.
    XMLAResponseWriter writer = new XMLAResponseWriter(outStream, "UTF-8");
    IServerStatement stmt = null;

    try {
      IServerMDResultSet result = null;
      // Stays 0 when property 5 is absent, and is only used to size the StringDictionary in
      // concise mode.
      long stringDictionarySizeLimit = 0;

      boolean useCustomFormat = false;
      boolean conciseXMLA = false;
      
      try {

        // Only a case-insensitive "CustomFormat" forces custom formatting. Null or any other value
        // defers to the configured setting, so that setting can still turn the option on.
        if (properties[2] != null && properties[2].equalsIgnoreCase("CustomFormat")) {
          useCustomFormat = true;
        }
        else {
          // In the case that the format is not specified, fall back to the configured setting
          if (common.getCubics().getUseCustomFormat()) useCustomFormat = true;
        }

        // Only the text "true" in any letter case enables concise output; for example "TRUE"
        // enables it and "1" does not.
        if (properties[4] != null && properties[4].equalsIgnoreCase("true")) {
          conciseXMLA = true;
        }

        if (properties[5] != null) {
          // For example "5000" gives a limit of 5000. Non-numeric text, or a number outside int
          // range, throws NumberFormatException, which the Throwable handler below reports as an
          // unexpected exception.
          stringDictionarySizeLimit = (Integer.valueOf(properties[5]).longValue());
        }

        if (properties[3] != null) {
          // The case-sensitive values "Schema" and "None" skip the query entirely. The return
          // still runs the finally block, so the session is reset and a non-keep-alive connection
          // is closed.
          if (properties[3].equals("Schema") || properties[3].equals("None")) {
            IHttpResponse emptyResponse = generateEmptyResponse(connection, connInfo);
            emptyResponse.writeResponseBody(outStream);
            return;
          }
        }
        if (properties[0] != null) {
          // Null or empty is accepted. Any other source name except the one literal compared here
          // gets an empty reply, without running the query.
          if (!properties[0].equals("") && !"Cubing Services".equals(properties[0])) {
            IHttpResponse emptyResponse = generateEmptyResponse(connection, connInfo);
            emptyResponse.writeResponseBody(outStream);
            return;
          }
        }

        IServerResultSet resultset = null;

        // The mere presence of this system property, whatever its value, makes the statement run
        // on the current thread. Otherwise submitToServer dispatches it and waits under the MDX
        // timeout.
        if (System.getProperty("runxmlainservlet") != null) {
          stmt = connection.getStatement();
          resultset = stmt.execute(mdx);
        }
        else {
          resultset = submitToServer();
        }
        
        
        // A multidimensional result continues to the writing stage and a DDL result gets an empty
        // reply. A result that is neither leaves result null, so the writing below fails inside
        // the outer try and ends in writer.writeException.
        if (resultset.isMDResultSet()) {
          result = (IServerMDResultSet) resultset;
        }
        else if (resultset.isDDLResult()) {
          IHttpResponse emptyResponse = generateEmptyResponse(connection, connInfo);
          emptyResponse.writeResponseBody(outStream);
          return;
        }

      }
      catch (MDXException.AuthenticationFailure ex) {
        // Otherwise the failure is written as a normal error body and the method returns. The
        // finally block still runs.
        if (usingJetty)
          throw ex;
        ErrorHttpResponse er = new ErrorHttpResponse(ex);
        er.setConnection(connection);
        er.setConnInfo(connInfo);
        er.writeResponseBody(outStream);
        return;
      }
      catch (CubeException ce) {
        // Connection and connection info are copied onto the error response so it is written with
        // the same connection and keep-alive setting as a normal reply.
        ErrorHttpResponse er = new ErrorHttpResponse(ce);
        er.setConnection(connection);
        er.setConnInfo(connInfo);
        er.writeResponseBody(outStream);
        return;

      }
      catch (ChainedRuntimeException cre) {
        // Picks what the client sees: the wrapped CubeException as is; the runtime exception as
        // info only when it has no cause or its message already contains the cause text; otherwise
        // the full cause chain.
        CubeException cce = null;
        if (cre.isCSexception()) {
          cce = cre.getCSexception();// cre is a wrapper round the CubeException so
          // grap it and allow it to continue up to the client
        }
        else if (cre.getCause() == null) {
          // cre is the major contributor - its just info in this context
          cce = new CubeException.CubicsCRTException(cre, false);
        }
        else if (CommonFunctions.containsStringIgnoreWhitespace(cre.getLocalizedMessage(), cre.getCausedByString())) {
          // -ve - cause only repeats what is in the cre message. Use cre as info only.
          cce = new CubeException.CubicsCRTException(cre, false);
        }
        else {
          // [in general] - cause contains everything - so use this as EE
          cce = new CubeException.CubicsCRTException(cre);
        }
        ErrorHttpResponse er = new ErrorHttpResponse(cce);
        er.setConnection(connection);
        er.setConnInfo(connInfo);
        er.writeResponseBody(outStream);
        return;
      }
      catch (Throwable e) {
        // Any other failure during property parsing or execution is wrapped as an
        // UnexpectedException, so the client always gets a SOAP error rather than a broken stream.
        CubeException cce = new CubeException.UnexpectedException(e);
        ErrorHttpResponse er = new ErrorHttpResponse(cce);
        er.setConnection(connection);
        er.setConnInfo(connInfo);
        er.writeResponseBody(outStream);
        return;
      }

      // From here on, result is the multidimensional result. The envelope start and
      // writeExecuteHeader open m:ExecuteResponse, m:return and root, and the closing calls below
      // end them in reverse order.
      writeSOAPEnvelopeStart(writer, connInfo.shouldKeepAlive(), connection);
      writeExecuteHeader(writer);

      // -- start <OLAPInfo> tag <CubeInfo> and <AxesInfo>
      writeOlapInfo(result, writer, conciseXMLA);

      // Write <Axes>
      writer.writeStartElement("Axes", "<Axes>");
      // One dictionary is shared by every axis and the cell data, so a string first written in
      // full on Axis0 can be referenced by id in later axes or cells. It stays null outside
      // concise mode, and writeTuples uses that null to choose the verbose tags.
      StringDictionary dictionary = null;
      if (conciseXMLA) {
        dictionary = new StringDictionary(stringDictionarySizeLimit);
      }

      int axisCount = 0;
      IServerTuple[][] tuples = (IServerTuple[][]) null;

      // Get Cubics axis array
      tuples = result.getCSAxes();
      // Axes are named by position, so a two-axis result writes Axis0 and Axis1, matching the
      // AxisInfo names from writeOlapInfo.
      axisCount = tuples.length;
      for (int i = 0; i < axisCount; i++) {
        // A null array is replaced by an empty one because writeTuples loops over props.length.
        IServerPropertyName[] props = result.getPropertyNames(i);
        if (props == null)
          props = new IServerPropertyName[0];
        writeAxis(connection, writer, concatenate("Axis", String.valueOf(i)), tuples[i], props, useCustomFormat,
            dictionary, conciseXMLA);
      }

      // slicer axis
      if (result.getCSSlicer() != null && result.getCSSlicer().getCSMembers().length > 0) {
        // Written only when the slicer exists and has members, the same test writeOlapInfo uses,
        // so AxesInfo and Axes list the same axes. The single slicer tuple is wrapped as a
        // one-tuple axis with no custom properties.
        IServerTuple[] cubicsSlicerAxis = new IServerTuple[1];
        cubicsSlicerAxis[0] = result.getCSSlicer();
        writeAxis(connection, writer, "SlicerAxis", cubicsSlicerAxis, new IServerPropertyName[0], false, dictionary,
            conciseXMLA);
      }

      // End <Axes>
      writer.writeEndElement("Axes", "</Axes>");

      // Write <CellData>
      writeCells(writer, conciseXMLA, result, dictionary);

      // Write closing tags </root>, </return> <ExecuteRespose> and </SOAP-ENV:Envelope>
      writer.writeEndElement("root", "</root>");// root
      writer.writeEndElement("m:return", "</m:return>");// m:return
      writer.writeEndElement("m:ExecuteResponse", "</m:ExecuteResponse>");// m:ExecuteResponse
      writeSOAPEnvelopeEnd(writer);
      // Pushes everything the writer holds to outStream before the finally block resets the
      // session and may close the connection.
      writer.flush();
    }
    catch (IOException e) {
      // Stream failures go back to the caller unchanged. Any other failure after the header has
      // started is reported in-band through writer.writeException.
      throw e;
    }
    catch (Throwable e) {
      writer.writeException(e);
    }
    finally {
      // Runs on every path, including the early returns for empty and error replies. It clears the
      // cube context and drops the result set so the session does not carry this query's state
      // into the next command.
      Session sess = connection.getSession();
      if (sess != null) {
        sess.resetCubeContext();
        sess.setResultSet(null);
      }

      // Closes only non-keep-alive connections. Any exception from closing is swallowed, so it
      // cannot replace the outcome already written.
      if (!connInfo.shouldKeepAlive() && connection != null) {
        try {
          XMLARequestJetty.closeConnection(connection);
        }
        catch (Exception e) {
        }
      }
      // infoData may have been swapped by submitToServer to the duplicate session's info, in which
      // case the end time is stamped there.
      if (infoData != null) {
        infoData.setEndTime(System.currentTimeMillis());
      }
    }
  }

  // /////////////////////////////////////////////////////////////////////
  // -- hands the query to the query service, which runs it on a
  // -- separate thread, then waits for it within the MDX timeout and
  // -- handles timeout, interruption and cancellation.
  private IServerResultSet submitToServer() throws Exception {
    // Result precedence: an exception raised here for launch failure, timeout or cancellation
    // comes first, then an exception the task stored on the session, and only then the session's
    // result set.
    IServerResultSet rs = null;

    // The command text and a one-count latch are placed on the session before dispatch. await
    // below succeeds only after something else counts the latch down; this method never does.
    Session session = connection.getSession();
    session.setCommand(mdx);
    // The timeout is read in seconds, since await uses TimeUnit.SECONDS; a value of 300 waits up
    // to five minutes.
    long to = Common.getCom().getMDXtimeout();
    CountDownLatch countSem = new CountDownLatch(1);
    session.setDispatched(countSem);

    // When the service refuses the query, the task and latch are cleared from the session. A
    // session already cancelled reports a cancel; otherwise a launch failure for QUERY is
    // reported.
    boolean launched = Common.getCom().getQueryService().execQuery(session);

    Exception exm = null;
    if (!launched) {
      session.setTask(null);
      session.setDispatched(null);
      if (session.isCancelled()) {
        session.resetCubeContext();
        exm = new CubeException.CancelException(session);
      }
      else {
        exm = new CubeException.LaunchException("QUERY");
      }
    }
    else {

      boolean cancelled = false;
      Session dup = null;

      try {
        // A false return means the timeout elapsed before completion. A pending cancel flag then
        // also clears the cube context.
        if (!countSem.await(to, TimeUnit.SECONDS)) { // time out
          cancelled = session.isFlaggedCancelled();
          if (cancelled) {
            session.resetCubeContext();
          }

          // switch over to the duplicate session, if one was set
          dup = session.getSession();
          if (dup != null) {
            session.setSession(null);
            session = dup;
            Common.setLocal(session);
            connection = session.getConnection();
            this.infoData = session.getInfoData();
            cancelled = true;
          }

          // The timeout can still be replaced by the re-check below. For example, on a timeout
          // where the active session is then flagged cancelled, exm ends as a CancelException;
          // with no flag and no duplicate, it stays a QueryTimeout.
          exm = new CubeException.QueryTimeout(session);
        }
      }
      catch (InterruptedException ie) {
        // An interrupted wait goes through the same cancel check and duplicate-session switch. It
        // is reported as a cancel when either applies, and otherwise as an unexpected exception.
        cancelled = session.isFlaggedCancelled();
        if (cancelled) {
          session.resetCubeContext();
        }

        dup = session.getSession();
        if (dup != null) {
          session.setSession(null);
          session = dup;
          Common.setLocal(session);
          connection = session.getConnection();
          this.infoData = session.getInfoData();
          cancelled = true;
        }

        if (cancelled) {
          exm = new CubeException.CancelException(session);
        }
        else {
          exm = new CubeException.UnexpectedException(ie);
        }
      }

      // Runs after every launched wait, including normal completion, so a cancel flagged during
      // the run turns an otherwise successful result into a CancelException.
      cancelled = session.isFlaggedCancelled();
      if (cancelled) {
        session.resetCubeContext();
      }

      dup = session.getSession();
      if (dup != null) {
        session.setSession(null);
        session = dup;
        Common.setLocal(session);
        connection = session.getConnection();
        this.infoData = session.getInfoData();
        cancelled = true;
      }

      if (cancelled) {
        exm = new CubeException.CancelException(session);
      }
    }

    // Marked before throwing or reading the result, so it is set on every path that reaches this
    // point.
    session.setOutput(true);

    // resetExcepted clears the stored failure so the next command on the same session does not
    // rethrow it.
    if (exm != null) {
      throw exm;
    }
    else if (session.isExcepted()) {
      exm = session.getTaskException();
      session.resetExcepted();
      throw exm;
    }
    else {
      rs = session.getResultSet();
    }

    return rs;
  }

  // =================================================================
  /*
   ** outputs cell values - only ordinated cells which are not null nor empty
   ** empty element = (<CellData /> for no data
   */
  private void writeCells(XMLAResponseWriter writer, boolean conciseXMLA, IServerMDResultSet result,
      StringDictionary dictionary) throws Exception {
    // Starting at -1 makes ordinal 0 count as consecutive. For example, with cells 0, 1 and 3
    // present, concise output writes <C>, <C>, then <C O="3">; the client recovers ordinals from
    // the gaps.
    long previousOrdinal = -1;

    // Write <CellData>
    writer.writeStartElement("CellData", "<CellData>");

    int numCells = 0;
    // Every ordinal up to the maximum is visited in row-major order. A maximum of -1 gives zero
    // iterations and an empty CellData element.
    numCells = result.getMaxOrdinal() + 1;

    for (int ordinal = 0; ordinal < numCells; ordinal++) {

      // Write <Cell CellOrdinal=n>
      IServerCell cell = result.getCellByRowMajorOrdinal(ordinal);

      Value value = (Value) cell.getValue();
      // Null cells produce no element at all, which is why concise output must state the ordinal
      // after a gap.
      if (value == null || value.isNull())
        continue;

      if (conciseXMLA) {
        if (previousOrdinal != (ordinal - 1)) {
          writer.writeStartElement("C", concatenate("<C O=\"", String.valueOf(ordinal), "\">"));
        }
        else {
          writer.writeStartElement("C", "<C>");
        }
      }
      else {
        writer.writeStartElement("Cell", concatenate("<Cell CellOrdinal=\"", String.valueOf(ordinal), "\">"));
      }

      // Never changed in this method, so every written cell gets a formatted value after its
      // value.
      boolean formatValue = true;

      // Error values that are strings become a Value holding an empty Error element. All other
      // values are written with an XML data type.
      if (value.isError() && value instanceof StringValue) {
        writer.writeStartElement("Value", "<Value>");
        writer.writeStartElement("Error", "<Error>");
        writer.writeEmptyElement("<ErrorCode />");
        writer.writeEmptyElement("<Description/>");
        writer.writeEndElement("Error", "</Error>");
        writer.writeEndElement("Value", "</Value>");
      }
      else {
        if (conciseXMLA) {
          // Concise values pass through the dictionary, so a repeated value is written as an empty
          // V element with an id reference.
          outputConciseXMLCell(writer, "V", getValueAsString(value), getValueAsXmlDataType(conciseXMLA, true, value),
              dictionary);
        }
        else {
          outputXMLCell(writer, "Value", getValueAsString(value), getValueAsXmlDataType(conciseXMLA, true, value));
        }
      }

      if (formatValue) {
        if (conciseXMLA) {
          // The formatted text is written in full and never through the dictionary.
          outputXMLCell(writer, "A", cell.getStringValue());
        }
        else {
          outputXMLCell(writer, "FmtValue", cell.getStringValue());
        }
      }

      if (conciseXMLA) {
        writer.writeEndElement("C", "</C>");
      }
      else {
        writer.writeEndElement("Cell", "</Cell>");
      }

      // Updated only for written cells, so a skipped null cell forces the next written cell to
      // carry its ordinal.
      previousOrdinal = ordinal;
    }

    // End </CellData>
    writer.writeEndElement("CellData", "</CellData>");
  }

  // =================================================================
  // Method to write SOAP execute response header up to <root> tag
  // =========================================================
  private void writeExecuteHeader(XMLAResponseWriter writer) throws IOException, CubeException.XMLAException {
    // Start <m:ExecuteResponse>
    writer.writeStartElement("m:ExecuteResponse", "<m:ExecuteResponse xmlns:m=\"urn:schemas-microsoft-com:xml-analysis\">");

    // <m:return>
    writer.writeStartElement(
        "m:return",
        concatenate("<m:return xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ",
            "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"));

    // Start <root> tag for XMLA specification
    writer.writeStartElement(
        "root",
        concatenate(
            "<root xmlns=\"urn:schemas-microsoft-com:xml-analysis:mddataset\" ",
            "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ",
            "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" >"));
  }

  /**
   * @param result
   * @param writer
   * @param conciseXMLA
   * @throws Exception
   */
  private void writeOlapInfo(IServerMDResultSet result, XMLAResponseWriter writer, boolean conciseXMLA) throws Exception {
    // The section order is CubeInfo, then AxesInfo, then CellInfo; the names declared here must
    // match the element names writeTuples and writeCells use later.
    writer.writeStartElement("OlapInfo", "<OlapInfo>");

    // write the CubeInfo
    writer.writeStartElement("CubeInfo", "<CubeInfo>");
    writer.writeStartElement("Cube", "<Cube>");
    writer.writeStartElement("CubeName", "<CubeName>");
    // The cube name is escaped because it is inserted as element text.
    writer.writeCharacters(StringSubstitutionEngine.escapeString(result.getCSCube().getName()));
    writer.writeEndElement("CubeName", "</CubeName>");
    writer.writeEndElement("Cube", "</Cube>");
    writer.writeEndElement("CubeInfo", "</CubeInfo>");

    writer.writeStartElement("AxesInfo", "<AxesInfo>");

    // Get Cubics axis array
    int axisCount = 0;
    IServerTuple[][] tuples = (IServerTuple[][]) null;
    tuples = result.getCSAxes();
    axisCount = tuples.length;

    for (int i = 0; i < axisCount; i++) {
      if (conciseXMLA) {
        // Concise mode shortens the name attribute to n, here and on every declaration below.
        writer.writeStartElement("AxisInfo", concatenate("<AxisInfo n=\"Axis", String.valueOf(i), "\">"));
      }
      else {
        writer.writeStartElement("AxisInfo", concatenate("<AxisInfo name=\"Axis", String.valueOf(i), "\">"));
      }

      boolean bPrintHierarchy = false;
      // An axis with no tuples still gets an AxisInfo element, but with no HierarchyInfo children.
      bPrintHierarchy = (tuples[i].length != 0);
      if (bPrintHierarchy) {
        IServerTuple t = null;
        // The hierarchy list comes from the first tuple only. writeTuples likewise reads
        // neighbouring tuples' members at the same position m.
        t = tuples[i][0];
        IServerMember[] members = t.getCSMembers();

        for (int k = 0; k < members.length; k++) {
          IServerHierarchy hier = members[k].getCSHierarchy();
          String hierarchyName = StringSubstitutionEngine.escapeString(hier.getUniqueName());
          if (conciseXMLA) {
            writer.writeStartElement("HierarchyInfo", concatenate("<HierarchyInfo n=\"", hierarchyName, "\">"));
          }
          else {
            writer.writeStartElement("HierarchyInfo", concatenate("<HierarchyInfo name=\"", hierarchyName, "\">"));
          }
          if (conciseXMLA) {
            // These five declarations are in the same order as the U, C, L, N, D children
            // writeTuples writes for each member.
            writer.writeEmptyElement(concatenate("<U n=\"", hierarchyName, ".[MEMBER_UNIQUE_NAME]\"/>"));
            writer.writeEmptyElement(concatenate("<C n=\"", hierarchyName, ".[MEMBER_CAPTION]\"/>"));
            writer.writeEmptyElement(concatenate("<L n=\"", hierarchyName, ".[LEVEL_UNIQUE_NAME]\"/>"));
            writer.writeEmptyElement(concatenate("<N n=\"", hierarchyName, ".[LEVEL_NUMBER]\"/>"));
            writer.writeEmptyElement(concatenate("<D n=\"", hierarchyName, ".[DISPLAY_INFO]\"/>"));
          }
          else {
            writer.writeEmptyElement(concatenate("<UName name=\"", hierarchyName, ".[MEMBER_UNIQUE_NAME]\"/>"));
            writer.writeEmptyElement(concatenate("<Caption name=\"", hierarchyName, ".[MEMBER_CAPTION]\"/>"));
            writer.writeEmptyElement(concatenate("<LName name=\"", hierarchyName, ".[LEVEL_UNIQUE_NAME]\"/>"));
            writer.writeEmptyElement(concatenate("<LNum name=\"", hierarchyName, ".[LEVEL_NUMBER]\"/>"));
            writer.writeEmptyElement(concatenate("<DisplayInfo name=\"", hierarchyName, ".[DISPLAY_INFO]\"/>"));
          }

          // Write custom properties
          IServerPropertyName[] props = result.getPropertyNames(i);
          if (props != null) {
            for (int propIx = 0; propIx < props.length; propIx++) {
              IServerPropertyName prop = props[propIx];
              if (prop != null) {
                String propertyName = prop.getName();
                String tagName = concatenate("PROP_", String.valueOf(propIx));
                // A level-bound property is declared only under the hierarchy that owns the level,
                // compared by hierarchy name. A hierarchy-bound property is declared only under
                // its own hierarchy.
                if (prop.getCSLevel() != null) {
                  if (prop.getCSLevel().getCSHierarchy().getName().equals(hier.getName())) {
                    if (conciseXMLA) {
                      writer.writeEmptyElement(concatenate("<", tagName, " n=\"",
                          StringSubstitutionEngine.escapeString(((CSPropertyName) prop).getUniqueName()), "\"/>"));
                    }
                    else {
                      writer.writeEmptyElement(concatenate("<", tagName, " name=\"",
                          StringSubstitutionEngine.escapeString(((CSPropertyName) prop).getUniqueName()), "\"/>"));
                    }

                  }
                }
                else if (prop.getCSHierarchy() != null) {
                  if (prop.getCSHierarchy().getName().equals(hier.getName())) {
                    if (conciseXMLA) {
                      writer.writeEmptyElement(concatenate("<", tagName, " n=\"",
                          StringSubstitutionEngine.escapeString(((CSPropertyName) prop).getUniqueName()), "\"/>"));
                    }
                    else {
                      writer.writeEmptyElement(concatenate("<", tagName, " name=\"",
                          StringSubstitutionEngine.escapeString(((CSPropertyName) prop).getUniqueName()), "\"/>"));
                    }
                  }
                }
                else {
                  // A property with neither level nor hierarchy is declared under every hierarchy
                  // of the axis as hierarchyName.[propertyName]; for example hierarchy [Time] and
                  // property Key give [Time].[Key].
                  if (conciseXMLA) {
                    writer.writeEmptyElement(concatenate("<", tagName, " n=\"", hierarchyName, ".[",
                        StringSubstitutionEngine.escapeString(propertyName), "]\"/>"));
                  }
                  else {
                    writer.writeEmptyElement(concatenate("<", tagName, " name=\"", hierarchyName, ".[",
                        StringSubstitutionEngine.escapeString(propertyName), "]\"/>"));
                  }
                }

              }
            }

          }

          writer.writeEndElement("HierarchyInfo", "</HierarchyInfo>");
        }
      }
      writer.writeEndElement("AxisInfo", "</AxisInfo>");
    }

    // if we have a slicer axis then write it too
    {
      // Same presence test as writeResponseBody uses before writing SlicerAxis. The slicer
      // hierarchies get only the five standard declarations, with no custom properties.
      IServerTuple slicerAxis = result.getCSSlicer();
      if (slicerAxis != null) {
        IServerMember[] slicerMembers = slicerAxis.getCSMembers();

        // Write out if there was a slicer axis only
        if (slicerMembers.length > 0) {
          if (conciseXMLA) {
            writer.writeStartElement("AxisInfo", "<AxisInfo n=\"SlicerAxis\">");
          }
          else {
            writer.writeStartElement("AxisInfo", "<AxisInfo name=\"SlicerAxis\">");
          }

          for (int k = 0; k < slicerMembers.length; k++) {
            String hierarchyName = StringSubstitutionEngine.escapeString(slicerMembers[k].getCSHierarchy().getUniqueName());
            if (conciseXMLA) {
              writer.writeStartElement("HierarchyInfo", concatenate("<HierarchyInfo n=\"", hierarchyName, "\">"));
            }
            else {
              writer.writeStartElement("HierarchyInfo", concatenate("<HierarchyInfo name=\"", hierarchyName, "\">"));
            }
            if (conciseXMLA) {
              writer.writeEmptyElement(concatenate("<U n=\"", hierarchyName, ".[MEMBER_UNIQUE_NAME]\"/>"));
              writer.writeEmptyElement(concatenate("<C n=\"", hierarchyName, ".[MEMBER_CAPTION]\"/>"));
              writer.writeEmptyElement(concatenate("<L n=\"", hierarchyName, ".[LEVEL_UNIQUE_NAME]\"/>"));
              writer.writeEmptyElement(concatenate("<N n=\"", hierarchyName, ".[LEVEL_NUMBER]\"/>"));
              writer.writeEmptyElement(concatenate("<D n=\"", hierarchyName, ".[DISPLAY_INFO]\"/>"));
            }
            else {
              writer.writeEmptyElement(concatenate("<UName name=\"", hierarchyName, ".[MEMBER_UNIQUE_NAME]\"/>"));
              writer.writeEmptyElement(concatenate("<Caption name=\"", hierarchyName, ".[MEMBER_CAPTION]\"/>"));
              writer.writeEmptyElement(concatenate("<LName name=\"", hierarchyName, ".[LEVEL_UNIQUE_NAME]\"/>"));
              writer.writeEmptyElement(concatenate("<LNum name=\"", hierarchyName, ".[LEVEL_NUMBER]\"/>"));
              writer.writeEmptyElement(concatenate("<DisplayInfo name=\"", hierarchyName, ".[DISPLAY_INFO]\"/>"));
            }
            writer.writeEndElement("HierarchyInfo", "</HierarchyInfo>");
          }
          writer.writeEndElement("AxisInfo", "</AxisInfo>");
        }
      }
    }

    writer.writeEndElement("AxesInfo", "</AxesInfo>");

    // Write CellInfo
    boolean formatValue = true; // always true
    // Declares the cell children V (or Value), a FORMAT_STRING with default Standard, and A (or
    // FmtValue), matching what writeCells emits.
    if (conciseXMLA) {
      writer.writeStartElement("CellInfo", "<CellInfo>");
      writer.writeEmptyElement("<V n=\"VALUE\"/>");
      writer.writeStartElement("F", "<F n=\"FORMAT_STRING\" >");
      writer.writeStartElement("Default", "<Default>");// the default
      writer.writeCharacters("Standard");
      writer.writeEndElement("Default", "</Default>");// the default
      writer.writeEndElement("F", "</F>");

      // Write formatValue
      if (formatValue)
        writer.writeEmptyElement("<A n=\"FORMATTED_VALUE\"/>");
    }
    else {
      writer.writeStartElement("CellInfo", "<CellInfo>");
      writer.writeEmptyElement("<Value name=\"VALUE\"/>");
      writer.writeStartElement("FormatString", "<FormatString name=\"FORMAT_STRING\">");
      writer.writeStartElement("Default", "<Default>");// the default
      writer.writeCharacters("Standard");
      writer.writeEndElement("Default", "</Default>");// the default
      writer.writeEndElement("FormatString", "</FormatString>");

      // Write formatValue
      if (formatValue)
        writer.writeEmptyElement("<FmtValue name=\"FORMATTED_VALUE\"/>");
    }

    writer.writeEndElement("CellInfo", "</CellInfo>");
    writer.writeEndElement("OlapInfo", "</OlapInfo>");
  }

  // ===============================================================
  // Method to write a single SOAP response axis
  //
  // ===============================================================
  /**
   * @param connection
   * @param writer
   * @param axisName
   * @param cubicsAxis
   * @param props
   * @throws Exception
   */
  private void writeAxis(IServerConnection connection, XMLAResponseWriter writer, String axisName,
      IServerTuple[] cubicsAxis, IServerPropertyName[] props, boolean useCustomFormat, StringDictionary dictionary,
      boolean conciseXMLA) throws Exception {
    // useCustomFormat is accepted but not passed on; writeTuples learns the format only from
    // whether dictionary is null.
    if (conciseXMLA) {
      writer.writeStartElement("Axis", concatenate("<Axis n=\"", axisName, "\">"));
    }
    else {
      writer.writeStartElement("Axis", concatenate("<Axis name=\"", axisName, "\">"));
    }
    // Write the Tuples
    writeTuples(cubicsAxis, writer, connection, props, dictionary);

    // </Axis> end of this axis
    writer.writeEndElement("Axis", "</Axis>");
  }

  // ===============================================================
  // Method to write the tuples for a single axis.
  // Each tuple is written with one member element per member, and
  // the previous and next tuples are kept to compute DisplayInfo.
  // A non-null dictionary selects the concise XMLA format.
  // ===============================================================
  /**
   * @param cubicsAxis
   * @param writer
   * @param connection
   * @param props
   * @param dictionary
   * @throws Exception
   */
  private void writeTuples(IServerTuple[] cubicsAxis, XMLAResponseWriter writer, IServerConnection connection,
      IServerPropertyName[] props, StringDictionary dictionary) throws Exception {

    // Callers must pass a non-null dictionary exactly when concise output is wanted, because
    // outputConciseXMLCell dereferences it.
    boolean conciseXMLA = (dictionary != null);
    // Tuples
    int tupleCount = 0;
    tupleCount = cubicsAxis.length;

    // <Tuples>
    writer.writeStartElement("Tuples", "<Tuples>");

    int index = 0;

    // A sliding window of previous, current and next tuple. For an axis [t0, t1, t2] the current
    // tuple is t0 with next t1, then t1 between t0 and t2, then t2 with previous t1; an empty axis
    // writes only the Tuples element.
    IServerTuple nextTuple = null;
    IServerTuple previousTuple = null;
    IServerTuple tuple = null;

    if (index < tupleCount) {
      nextTuple = cubicsAxis[index++];
    }

    while (nextTuple != null) {
      previousTuple = tuple;
      tuple = nextTuple;
      if (index < tupleCount) {
        nextTuple = cubicsAxis[index++];
      }
      else {
        nextTuple = null;
      }

      IServerMember[] members = tuple.getCSMembers();

      // A tuple without members writes nothing, yet it still becomes previousTuple on the next
      // pass.
      if (members.length > 0) {
        // <Tuple>
        if (conciseXMLA) {
          writer.writeStartElement("T", "<T>");
        }
        else {
          writer.writeStartElement("Tuple", "<Tuple>");
        }
        // <Member> for each member in the tuple
        int memberCount = members.length;
        for (int m = 0; m < memberCount; m++) {
          IServerMember previous = null;
          IServerMember next = null;
          if (previousTuple != null) {
            // Neighbouring members are taken from the same position m, so neighbouring tuples need
            // at least as many members as this one.
            previous = previousTuple.getCSMembers()[m];
          }

          if (nextTuple != null) {
            next = nextTuple.getCSMembers()[m];
          }

          IServerMember mem = members[m];
          IServerHierarchy hier = mem.getCSHierarchy();
          IServerLevel lev = mem.getCSLevel();
          String escHierUniqueName = StringSubstitutionEngine.escapeString(hier.getUniqueName());
          if (conciseXMLA) {
            writer.writeStartElement("M", concatenate("<M H=\"", escHierUniqueName, "\">"));
          }
          else {
            writer.writeStartElement("Member", concatenate("<Member Hierarchy=\"", escHierUniqueName, "\">"));
          }

          if (conciseXMLA) {
            outputConciseXMLCell(writer, "U", mem.getUniqueName(), "", dictionary);
          }
          else {
            outputXMLCell(writer, "UName", mem.getUniqueName());
          }

          // The caption is taken from getName.
          String caption = mem.getName();
          
          if (conciseXMLA) {
            outputConciseXMLCell(writer, "C", caption, "", dictionary);
          }
          else {
            outputXMLCell(writer, "Caption", caption);
          }

          if (conciseXMLA) {
            outputConciseXMLCell(writer, "L", lev.getUniqueName(), "", dictionary);
          }
          else {
            outputXMLCell(writer, "LName", lev.getUniqueName());
          }

          if (conciseXMLA) {
            outputConciseXMLCell(writer, "N", String.valueOf(lev.getCSLevelNumber()), "", dictionary);
          }
          else {
            outputXMLCell(writer, "LNum", String.valueOf(lev.getCSLevelNumber()));
          }

          // The initial 1 is always overwritten by the child count on the next assignment.
          int displayInfo = 1;

          // DisplayInfo bits:
          // low 16 bits - number of children (capped at 65535)
          // 0x10000 - the next tuple's member is a child of this member
          // 0x20000 - the previous tuple's member has the same parent
          displayInfo = mem.getCSChildrenCount();
          // For example, 70000 children cap to 65535 (0xFFFF). A next member whose parent is this
          // member adds 0x10000, giving 131071, and a previous member with the same parent adds
          // 0x20000, giving 262143. Parents are compared with ==, so both must be the same object.
          if (displayInfo > 65535) {
            displayInfo = 65535;
          }

          if (next != null && next.getCSParent() == mem) {
            displayInfo += 0x10000;
          }

          if (previous != null && previous.getCSParent() == mem.getCSParent()) {
            displayInfo += 0x20000;
          }

          if (conciseXMLA) {
            outputConciseXMLCell(writer, "D", String.valueOf(displayInfo), "", dictionary);
          }
          else {
            outputXMLCell(writer, "DisplayInfo", String.valueOf(displayInfo));
          }

          // A property bound to a level is written only for members on that level, and one bound
          // to a hierarchy only for members of it, both compared by unique name. Unbound
          // properties apply to every member.
          for (int i = 0; i < props.length; i++) {
            IServerPropertyName prop = props[i];
            if (prop != null) {
              boolean outputProperty = true;

              if (prop.getCSLevel() != null) {
                if (!prop.getCSLevel().getUniqueName().equals(lev.getUniqueName())) {
                  outputProperty = false;
                }
              }
              if (prop.getCSHierarchy() != null) {
                if (!prop.getCSHierarchy().getUniqueName().equals(hier.getUniqueName())) {
                  outputProperty = false;
                }
              }

              if (outputProperty) {
                String propName = prop.getName();
                String tagName = concatenate("PROP_", String.valueOf(i));
                Object propValue = null;
                propValue = mem.getProperty(propName);
                // Missing and NullObject values are left out, so the client sees the element as
                // absent rather than empty.
                if (propValue != null && !(propValue instanceof NullObject)) {
                  if (conciseXMLA) {
                    outputConciseXMLCell(writer, tagName, getValueAsString(propValue),
                        getValueAsXmlDataType(conciseXMLA, true, propValue), dictionary);
                  }
                  else {
                    outputXMLCell(writer, tagName, getValueAsString(propValue),
                        getValueAsXmlDataType(conciseXMLA, true, propValue));
                  }
                }
              }
            }
          }

          // </Member>
          // </M>
          if (conciseXMLA) {
            writer.writeEndElement("M", "</M>");
          }
          else {
            writer.writeEndElement("Member", "</Member>");
          }
        }

        // </Tuple>
        if (conciseXMLA) {
          writer.writeEndElement("T", "</T>");
        }
        else {
          writer.writeEndElement("Tuple", "</Tuple>");
        }

      }
    }

    // </Tuples>
    writer.writeEndElement("Tuples", "</Tuples>");
  }

  /**
   * The first time a value appears it is written in full and then offered to the dictionary. Later
   * appearances become an empty element whose i attribute carries the id. An empty attribs string
   * means no extra attributes; for example "[Product].[All]" is written once as
   * <U>[Product].[All]</U> and afterwards as <U i="id"/>.
   */
  private void outputConciseXMLCell(XMLAResponseWriter writer, String fieldName, String value, String attribs,
      StringDictionary dictionary) throws CubeException.XMLAException, IOException {

    // If dictionary lookup returns null, outout the field normally but add the value to the dictionary
    // else output empty field with reference to the appropriate dictionary entry
    String id = dictionary.getId(value);
    if (id == null) {
      if (!attribs.equals("")) {
        writer.writeStartElement(fieldName, concatenate("<", fieldName, " ", attribs, ">"));
      }
      else {
        writer.writeStartElement(fieldName, concatenate("<", fieldName, ">"));
      }
      writer.writeCharacters(StringSubstitutionEngine.escapeString(value));
      writer.writeEndElement(fieldName, concatenate("</", fieldName, ">"));

      // Add value to dictionary if it passes selection test
      dictionary.newString(value);
    }
    else {
      if (!attribs.equals("")) {
        writer.writeEmptyElement(concatenate("<", fieldName, " i=\"", id, "\" ", attribs, "/>"));
      }
      else {
        writer.writeEmptyElement(concatenate("<", fieldName, " i=\"", id, "\"/>"));
      }
    }
  }
  
  /**
   * The empty reply uses the same connection and connection info; callers write its body straight
   * to outStream, not through the XMLA writer.
   */
  private IHttpResponse generateEmptyResponse(IServerConnection connection, ConnectionInfo info) {
    XMLHttpResponse response = new EmptyExecuteResponse();
    response.setConnection(connection);
    response.setConnInfo(info);
    return response;
  }

}
