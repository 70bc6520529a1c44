package com.ibm.cubeservices.advisor;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This handler processes the XML MonitorResponse document.
 */

public class MonitorResponseHandler
	extends InfoResponseHandler {

    // MonitorResponse to be created from the XML document.
    private MonitorResponse mMonitorResponse;
	
	/**
	 * Create an instance of the MonitorResponseHandler
	 * @param pMonitorResponse MonitorResponse to be created from the parse.
	 */
    MonitorResponseHandler(MonitorResponse pMonitorResponse) {
        // Both handlers hold the same object. The base handler fills the status and messages, and
        // this one fills the phase and percentage.
        super(pMonitorResponse);
		mMonitorResponse = pMonitorResponse;
    }
    
    /**
     * Process an open tag in the XML document.
	 * @param uri Namespace.
	 * @param localName Local name.
	 * @param qName Qualified name.
	 * @param attributes Attributes from the XML document.
	 * @exception org.xml.sax.SAXException Wraps any exception thrown while parsing.
     */
    @Override
    public void startElement(String uri, String localName, String qName,
	Attributes attributes) throws SAXException {
	
        // The base handler runs first, so status, message and token elements are handled exactly
        // as in InfoResponseHandler.
        super.startElement(uri, localName, qName, attributes);
	
        if ( qName.compareTo("optimizationProgress") == 0 ) {
            // phase, iterations, stepsPerIteration,
            // completedIterations, completedSteps, percentComplete;
            String phase = attributes.getValue("phase");
            int iterations = Integer.valueOf(attributes.getValue("iterations")).intValue();
            int stepsPerIteration = Integer.valueOf(attributes.getValue("stepsPerIteration")).intValue();
            int completedIterations = Integer.valueOf(attributes.getValue("completedIterations")).intValue();
            int completedSteps = Integer.valueOf(attributes.getValue("completedSteps")).intValue();
            // Example: iterations=3, stepsPerIteration=4, completedIterations=1, completedSteps=2,
            // in a phase other than readMetadata. Completed steps are 1*4+2+1=7 and total steps
            // are 3*4+1=13, so percent is 700/13=53 with truncating integer division. Missing
            // attributes make Integer.valueOf throw NumberFormatException.
            int totalCompletedSteps = completedIterations * stepsPerIteration + completedSteps;
            // NOTE: the +1 is to count the readMetadata phase as a step toward completion
            if ( phase.compareTo("readMetadata") != 0 ) {
                ++totalCompletedSteps;
            }
            int totalSteps = iterations * stepsPerIteration + 1;
            // Multiplying by 100 before dividing keeps the integer result from truncating to 0.
            int percentComplete = 100 * totalCompletedSteps / totalSteps;
                        
            // Trace what we have for the percent complete
            System.out.println("phase=" + phase + ", iterations=" + iterations + ", stepsPerIteration=" + stepsPerIteration +
                               ", completedIterations=" + completedIterations + ", completedSteps=" + completedSteps);
            System.out.println("totalCompletedSteps=" + totalCompletedSteps + "  totalSteps=" + totalSteps + "  percentComplete=" + percentComplete);
            // Set values in the MonitorResponse object
            mMonitorResponse.setPhase(attributes.getValue("phase"));
            mMonitorResponse.setPercentComplete(percentComplete);
        }
    }
	
}
