/*
 * Pulls ZIPI results that a remote call returned in the response header into local storage. When
 * ZIPI is enabled, it takes the response envelope from the message context, skips null and
 * StringsEnvelope responses, removes the "zipiOutput" dispatcher transport variable and
 * XML-decodes it. The text is parsed line by line: a line starting with "[" switches the current
 * ZIPI id, and every other line becomes a bulk event built from its tab-separated fields. Errors
 * while retrieving or parsing are logged as warnings and never reach the caller.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.StringsEnvelope;
import com.norbevia.pogo.pdk.common.DispatcherTransportVars;
import com.norbevia.pogo.pdk.common.Envelope;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.XmlUtils;
import com.ibm.norbevia.pogo.zipi.Storage;
import com.ibm.norbevia.pogo.zipi.ZipiFactory;
import com.ibm.norbevia.pogo.zipi.ZipiID;

public class ZipiResponseFilter {
	
	private static final PogoLogger log = PogoLogger.getLogger();

	public void handleResponse(MessageContext mc) {
		if (ZipiFactory.getConfig().isZipiEnabled()) {
			tryToInterceptZipiOutput(mc);
		}
	}

	private void tryToInterceptZipiOutput(MessageContext mc) {
		try {
			interceptZipiOutput(mc);
		} catch (Exception e) {
			log.warn("Cannot retrieve ZIPI output", e);
		}
	}

	private void interceptZipiOutput(MessageContext mc) throws Exception {
		Envelope response = (Envelope) mc.getProperty("response.envelope");
		if (hasZipiInfo(response)) {
			createZipiEvents(response);
		}
	}

	private boolean hasZipiInfo(Envelope response) {
		// StringsEnvelope responses are skipped
		return response != null && !(response instanceof StringsEnvelope);
	}

	protected void createZipiEvents(Envelope response) {
		log.debug("Checking for ZIPI events in the response header: ", response);
		String zipiOutput = removeZipiOutput(response);
		if (zipiOutput != null) {
			tryToParse(zipiOutput);
		}
	}

	private String removeZipiOutput(Envelope response) {
		// The variable is read and then removed, so it no longer remains in the response header.
		String zipiOutput = removeDispatcherTransportVar(response, "zipiOutput");
		return XmlUtils.xmlDecode(zipiOutput);
	}

	private String removeDispatcherTransportVar(Envelope response, String name) {
		DispatcherTransportVars dispatcherTransportVars = response.getBiBusHeader().getDispatcherTransportVars();
		String value = dispatcherTransportVars.getValue(name);
		dispatcherTransportVars.removeValue(name);
		return value;
	}

	private void tryToParse(String zipiOutput) {
		log.debug("Attempting to parse ZIPI output: ", zipiOutput);
		try {
			parseZipiReport(zipiOutput);
		} catch (Exception e) {
			log.warn("Invalid ZIPI output received: " + zipiOutput, e);
		}
	}

	private void parseZipiReport(String zipiOutput) throws Exception {
		// Event lines that come before any bracketed id line are filed under the current timer's
		// id.
		ZipiID currentZipiID = ZipiFactory.getCurrentTimer().getZipiID();
		for (String line : zipiOutput.split("\n")) {
			if (hasZipiID(line)) {
				currentZipiID = extractZipiID(line);
			} else {
				// A line "a\tb\tc" is passed to storage as the three fields a, b and c.
				getZipiStorage().createBulkEvent(currentZipiID, line.split("\t"));
			}
		}
	}

	private boolean hasZipiID(String line) {
		return line.startsWith("[");
	}

	private ZipiID extractZipiID(String line) {
		// "[abc] rest" yields the id "abc"; a line with no ']' throws here, and tryToParse logs
		// the whole output and skips the remaining lines.
		String zipiID = line.substring(1, line.indexOf(']'));
		return new ZipiMBeanID(zipiID);
	}
	
	private Storage getZipiStorage() {
		return ZipiFactory.getStorage();
	}
	
}
