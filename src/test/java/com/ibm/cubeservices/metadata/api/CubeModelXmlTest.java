/*
 * Writes cube model objects to XML text and reads them back. One test covers a calculated member
 * with an empty expression, which must keep that empty text and its solve order. The other covers
 * a hierarchy whose all-level name holds characters that XML escapes.
 */
package com.ibm.cubeservices.metadata.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.jndisp.util.TextArrayRef;

import org.junit.jupiter.api.Test;

/**
 * Cube model objects written to their XML form and read back as a saved model is.
 */
class CubeModelXmlTest {

	@Test
	void memberWithEmptyExpressionLoadsBack() throws Exception {
		// The member is written as a calculatedMember element at indent 1 into ref. Both the
		// constructor and load then read that same text.
		Member member = new Member("MDX", "Margin");
		member.setParentName("[Measures]");
		member.setMDXExpression("");
		member.setSolveOrder(2);
		TextArrayRef ref = new TextArrayRef("");
		member.writeXMLString(ref, 1, "calculatedMember");

		Member loaded = new Member(ref.getText());
		loaded.load(ref.getText(), new MetadataMessage());
		assertEquals("", loaded.getMDXExpression());
		assertEquals(2, loaded.getSolveOrder());
	}

	@Test
	void allMemberNameLoadsBack() {
		Hierarchy hierarchy = new Hierarchy("MART", "Product");
		hierarchy.setAllLevelIndicator(true);
		// The quote, ampersand and angle brackets must be escaped on write and restored on read.
		hierarchy.setAllLevelName("All \"Products\" & <more>");
		String xml = hierarchy.getXMLOutput("hierarchy", 1);

		Hierarchy loaded = new Hierarchy("MART", "Product");
		// Scans the written XML from index 0 for the all-level name.
		loaded.findAndSetAllLevelName(xml, 0);
		assertEquals("All \"Products\" & <more>", loaded.getAllLevelName());
	}
}
