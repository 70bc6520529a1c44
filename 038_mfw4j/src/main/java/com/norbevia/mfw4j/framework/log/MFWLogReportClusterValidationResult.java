package com.norbevia.mfw4j.framework.log;

import org.dom4j.Element;

/**
 * This Log Event Object will be used to log the MFW Info and Error object for the supplied command element
 * Additionally the XML response will be ready from the framework
 *
 */
public class MFWLogReportClusterValidationResult extends MFWLogEventObject
   {

   /**
    * @param method - name of the method triggering this level 2 event
    * @param aCommand - represents the ReportCommand that is generated
    */
   public MFWLogReportClusterValidationResult(String method, Element aCommand)
      {
      }

   /**
    * @param reportReponseXML - the XML response of the validation
    */
   public void setResponse(Element reportReponseXML)
      {
      // No conditional logic for level 0 requirements
      }
   }
