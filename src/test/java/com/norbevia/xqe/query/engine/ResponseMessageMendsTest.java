/*
 * Checks that a migrate-type warning message with a location renders, through toString, as XML
 * whose message element carries the location as an attribute just before its text.
 */
package com.norbevia.xqe.query.engine;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.xqe.query.engine.ResponseMessage.ResponseMessageType;
import org.junit.jupiter.api.Test;

class ResponseMessageMendsTest {

	@Test
	void migrateMessageWritesLocationAsAttribute() {
		ResponseMessage message = new ResponseMessage(ResponseMessage.SEVERITY_WARNING_INT,
				ResponseMessageType.MIGRATE_TYPE_INT, "renamed");
		message.setLocation("query1");
		String xml = message.toString();
		assertTrue(xml.contains("location=\"query1\">renamed</message>"), xml);
	}
}
