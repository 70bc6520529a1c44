/*
 * Checks the repository element after migration. The migrate helper writes the given XML as
 * cubeserver.xml in a temp install folder, runs the migration's main, parses the result with DOM
 * and returns the first repository element, so a malformed file fails at parse. Both tests expect
 * db_password.protected to decrypt to the clear password: one with an XML declaration and an
 * attribute after the password, the other with an older protected value already present.
 */
package com.ibm.cubeservices.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.cubeservices.mdx.common.CryptUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/** The migrated cubeserver.xml stays well-formed and keeps the repository's other attributes. */
class MigrateCubeServerXMLAttributesTest {

	/**
	 * A fresh folder for each test, since this is an instance field.
	 */
	@TempDir
	Path install;

	private Element migrate(String xml) throws Exception {
		Files.write(install.resolve("cubeserver.xml"), xml.getBytes(StandardCharsets.UTF_8));
		MigrateCubeServerXML.main(new String[] { install.toString() });
		return (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(install.resolve("cubeserver.xml").toFile()).getElementsByTagName("repository").item(0);
	}

	@Test
	void declarationAndAttributeAfterPasswordSurvive() throws Exception {
		Element repository = migrate("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cubeserver>\n"
				+ "<repository db_password=\"secret\" type=\"db\"/>\n</cubeserver>\n");
		assertEquals("db", repository.getAttribute("type"));
		// The type attribute that came after the password survives, and the protected value
		// decrypts back to the clear text.
		assertEquals("secret", CryptUtils.decryptString(repository.getAttribute("db_password.protected")));
	}

	@Test
	void clearPasswordReplacesOldProtectedOne() throws Exception {
		// The old protected value is made with encryptBase64Password of "old", and the clear
		// password replaces it.
		Element repository = migrate("<cubeserver>\n<repository type=\"db\"\n    db_password=\"secret\"\n"
				+ "    db_password.protected=\"" + MigrateCubeServerXML.encryptBase64Password("old") + "\"/>\n</cubeserver>\n");
		assertEquals("secret", CryptUtils.decryptString(repository.getAttribute("db_password.protected")));
	}
}
