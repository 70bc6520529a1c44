/*
 * Runs the migration's main on a temp install folder and reads cubeserver.xml back as text. The
 * first test checks that the clear password disappears, a backup file appears, and the new
 * protected attribute decrypts to the original. It also checks that a second run changes neither
 * the file nor the backups. The second test checks that a value encoded with encryptBase64Password
 * is converted to one that CryptUtils.decryptString reads as the same password.
 */
package com.ibm.cubeservices.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cubeservices.mdx.common.CryptUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The installer's migration of cubeserver.xml to a protected repository password. */
class MigrateCubeServerXMLTest {

	@TempDir
	Path install;

	private String migrate() throws Exception {
		MigrateCubeServerXML.main(new String[] { install.toString() });
		return new String(Files.readAllBytes(install.resolve("cubeserver.xml")), StandardCharsets.UTF_8);
	}

	@Test
	void clearPasswordBecomesProtectedOnce() throws Exception {
		Files.write(install.resolve("cubeserver.xml"),
				"<cubeserver>\n<repository type=\"db\" enabled=\"true\"\n    db_password=\"secret\"/>\n</cubeserver>\n"
						.getBytes(StandardCharsets.UTF_8));

		String migrated = migrate();
		assertFalse(migrated.contains("secret"));
		assertTrue(new File(install.toFile(), "cubeserver.xml.backup").exists());
		// Captures the text between the quotes of db_password.protected.
		Matcher m = Pattern.compile("db_password\\.protected=\"([^\"]*)\"").matcher(migrated);
		assertTrue(m.find());
		assertEquals("secret", CryptUtils.decryptString(m.group(1)));

		// a second run finds the marker and leaves the file and backups alone
		assertEquals(migrated, migrate());
		// No second backup appears, which shows that the second run wrote nothing.
		assertFalse(new File(install.toFile(), "cubeserver.xml.backup1").exists());
	}

	@Test
	void base64PasswordIsReprotected() throws Exception {
		// encryptBase64Password produces the input this test starts from, and decryptString must
		// read the migrated value back as "other".
		String coded = MigrateCubeServerXML.encryptBase64Password("other");
		Files.write(install.resolve("cubeserver.xml"),
				("<cubeserver>\n<repository type=\"db\"\n    db_password.protected=\"" + coded + "\"/>\n</cubeserver>\n")
						.getBytes(StandardCharsets.UTF_8));

		Matcher m = Pattern.compile("db_password\\.protected=\"([^\"]*)\"").matcher(migrate());
		assertTrue(m.find());
		assertEquals("other", CryptUtils.decryptString(m.group(1)));
	}
}
