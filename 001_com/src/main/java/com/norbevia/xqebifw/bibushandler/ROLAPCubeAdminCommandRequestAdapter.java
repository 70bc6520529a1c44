/*
 * Turns a cube administration bus request into a call to
 * ROLAPCubeAdminCommandRequestUtility.executeRequest. The first body element supplies the command
 * name, its options supply at most one parameter, and its cubeNames items supply the cube list.
 * The operation is named "ROLAPAdminCommands", and the adapter asks for neither a multi-request
 * context nor cancelable registration.
 */
package com.norbevia.xqebifw.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.exception.XQEException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class ROLAPCubeAdminCommandRequestAdapter extends RequestAdapter
{

    /**
    * ROLAP Server administrative commands Bus operation name.
    */
   public final static String ROLAPADMINCOMMAND_OP_NAME = "ROLAPAdminCommands";

   public final static String CUBENAMES_ELEMENT_NAME = "cubeNames";
   private static final String TRUE = "true";

   /**
    * Collects each child's text in document order, keeping duplicates; an empty cubeNames gives an
    * empty list. The command element must contain cubeNames, or the lookup returns null and
    * elements() fails.
    */
   private static List<String> getCubeNames (Element commandElement)
   {
      List<String> cubeNames = new ArrayList<String>();
      Element cubeNamesElement = commandElement.element(CUBENAMES_ELEMENT_NAME);
      List<Element> childElements = cubeNamesElement.elements(); // <item xsi:type="xsd:string">cubeName1</item>

      for(Element childElement : childElements)
      {
          cubeNames.add(childElement.getText());
      }
      return cubeNames;
  }

  /**
   * Assumes a non-empty body; the iterator's next() throws if the body has no child element.
   */
  private static Element getCommandElement (BIBusEnvelope requestEnvelope)
  {
      /*
         Get the first child of the POST body, it should contain information about the command and its options.
         e.g.
         <incrementallyLoadCubes>
             <options>
                 <item xsi:type="xsd:QName">
                     <name xsi:type="xsd:string">transactionID</name>
                     <value xsi:type="xsd:string">123</value>
                 </item>
             </options>
             <cubeNames><item xsi:type="xsd:string">mdb2</item></cubeNames>
         </incrementallyLoadCubes>
      */
      Element commandElement = (Element)(requestEnvelope.getBody().elementIterator().next());
      return commandElement;
  }

  @Override
  public ResponseAdapter executeRequest(RequestEnvironment requestEnvironment) throws XQEException, IOException
  {
      BIBusEnvelope requestEnvelope = requestEnvironment.getRequestEnvelope();
      ROLAPCubeAdminCommandRequestUtility.logRequestBody(requestEnvelope);

      Element commandElement = getCommandElement(requestEnvelope); // get the first child of the Body

      String commandName = commandElement.getName(); // get the tag name of the first child of the body

      // Stays null when no option matches, so the utility then receives null params.
      Object[] params = null;
      Element options = commandElement.element("options");
      List<Element> childElements = options.elements();
      // The first option whose name contains one of three substrings sets params and ends the
      // loop, so later options are ignored. Each option needs a name child. Example: name
      // "transactionID", value "123" gives params {"123"}.
      for(Element childElement : childElements)
      {
          String name = childElement.elementText("name");
          String value = childElement.elementText("value");

          if (name.indexOf("startROLAPCubesAndSourceCubes") != -1)
          {
              // Boolean.valueOf gives true only for "true" in any letter case; any other value, or
              // a missing one, gives false.
              params = new Object[] {Boolean.valueOf(value)};
              break;
          }
          else if (name.indexOf("stopROLAPCubesImmediately") != -1)
          {
              params = new Object[] {Boolean.valueOf(value)};
              break;
          }
          else if (name.indexOf("transactionID") != -1)
          {
              params = new Object[] {value};
              break;
          }
      }
      List<String> cubeNames = getCubeNames (commandElement);

      ResponseAdapter responseAdapter = ROLAPCubeAdminCommandRequestUtility.executeRequest(requestEnvelope, commandName, cubeNames, params);

      return responseAdapter;
  }

   @Override
   public String getOperationName()
   {
      return ROLAPADMINCOMMAND_OP_NAME;
   }

   /**
    * Both flags are fixed at false for every admin command this adapter handles.
    */
   @Override
   public boolean requiresMultiRequestContext() {
      return false;
   }

   @Override
   protected boolean requiresCancelableRegistration() {
      return false;
   }
}
