/*
 * Exposes the text of one event, as collected by ImportSummary.eventCollection.
 */
package com.ibm.norbevia.relmd.metadata.import_.functions;

public interface Event {

	public String eventText();

}
