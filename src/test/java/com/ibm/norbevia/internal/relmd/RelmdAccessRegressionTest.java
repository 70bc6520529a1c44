/*
 * Regression tests for relational metadata access: vendor access SQL runs against in-memory H2
 * databases, one column's data type is mapped, and an XML model is merged. The sql helper wraps
 * raw SQL text in a rule of sql granularity. The firstValue helper reads the first column of the
 * first row and closes the result. Each H2 test opens its own database name, so tables and state
 * do not pass between tests.
 */
package com.ibm.norbevia.internal.relmd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.cognos.internal.relmd.metadata._schema.ColumnElem;
import com.ibm.cognos.internal.relmd.vendor.access.functions.sql.VendorAccessRuleElem;
import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdAttributeGroup;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSet;
import com.ibm.norbevia.internal.relmd.metadata._tools.columnConversion.TeradataSqlColumnConversions;
import com.ibm.norbevia.internal.relmd.vendor.access.functions.sql.VendorAccessSql;
import com.ibm.norbevia.relmd.metadata._tools.sqlColumnConversions.rules.FMColumnRule.FMDataType;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessRule;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._tools.xml.MergeSource;
import com.ibm.norbevia.relmd.metadata._tools.xml.MetadataLoader;
import com.ibm.norbevia.relmd.metadata._tools.xml.MetadataXmlToolkit;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class RelmdAccessRegressionTest {

	/**
	 * Returns null when the result has no row, and closes the result set either way, so a result
	 * can be read only once.
	 */
	private static String firstValue(VendorAccessResultSet resultSet) {
		String value = resultSet.iterator().next() ? resultSet.values().stringValue(1) : null;
		resultSet.close();
		return value;
	}

	/**
	 * The granularity is passed as the enum constant's text, and the SQL becomes the rule's text
	 * body.
	 */
	private static VendorAccessSql sql(String text) {
		VendorAccessRuleElem rule = new VendorAccessRuleElem(VendorAccessRule.EGranularity.sql.toString());
		rule.addText(text);
		return new VendorAccessSql(rule);
	}

	@Test
	void catalogLevelQueryTakesEachCallsCatalog() throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:relmdAccess1")) {
			VendorAccessConnection relmdConnection = RelmdGateway.relmd().vendorToolkit().vendorAccessConnection(connection, null, null);
			VendorAccessSql access = sql("SELECT 'catalogSubstitution'");
			// The query selects the literal token catalogSubstitution, yet each call must return
			// the catalog it was given, so runCatalogLevel substitutes the token on every call;
			// the second call returning "second" shows the first catalog was not kept on the rule.
			assertEquals("first", firstValue(access.runCatalogLevel(relmdConnection, "first")));
			assertEquals("second", firstValue(access.runCatalogLevel(relmdConnection, "second")));
		}
	}

	@Test
	void insertBeforeLastCharacterKeepsIt() throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:relmdAccess2")) {
			VendorAccessConnection relmdConnection = RelmdGateway.relmd().vendorToolkit().vendorAccessConnection(connection, null, null);
			VendorAccessSql access = sql("SELECT ABS(-1)");
			// Inserting "- 4" after "-1", which ends just before the closing parenthesis, gives
			// SELECT ABS(-1- 4); ABS(-5) is 5, so the expected "5" holds only if the parenthesis
			// survives the insertion.
			access.insertSql("- 4", "-1", com.ibm.cognos.relmd.vendor.access.rules.sql.WhereClauseInsertionRule.EInsertLocation.after);
			assertEquals("5", firstValue(access.runDatabaseLevel(relmdConnection)));
		}
	}

	@Test
	void teradataMultibyteFixedCharMapsToCharacterLength16() {
		ColumnElem column = new ColumnElem(new RelmdAttributeGroup());
		// mapDataType must answer with the name of FMDataType.characterLength16 for this datatype
		// text and a size of 10.
		column.addAttribute("datatype", "CF 4 X(10)");
		column.addAttribute("size", "10");
		assertEquals(FMDataType.characterLength16.toString(), new TeradataSqlColumnConversions().mapDataType(column));
	}

	@Test
	void mergeMatchingFirstOfSeveralSourceDatabases() throws Exception {
		MetadataXmlToolkit xml = RelmdGateway.relmd().metadataToolkit().metadataXmlToolkit();
		MergeSource source = xml.mergeSource();
		xml.readModel(new ByteArrayInputStream(("<relationalMetadata><database dataSourceName=\"A\"><schema name=\"s1\"/></database>"
				+ "<database dataSourceName=\"B\"/><database dataSourceName=\"C\"/></relationalMetadata>").getBytes(StandardCharsets.UTF_8)), source);
		MetadataLoader merged = xml.metadataLoader();
		// source was filled by readModel above and must be filled before merge; this input names
		// only database A and gives it no schema.
		xml.merge(new ByteArrayInputStream("<relationalMetadata><database dataSourceName=\"A\"/></relationalMetadata>".getBytes(StandardCharsets.UTF_8)), source, merged);
		List<String> names = new ArrayList<String>();
		for (Database database : merged.metadata().databaseCollection()) {
			// Each entry joins a name and its schema count, so A with one schema gives "A1"; the
			// expected A1, B0, C0 means A keeps s1, and B and C remain in their original order.
			names.add(database.dataSourceName() + database.schemasSet().size());
		}
		assertEquals(List.of("A1", "B0", "C0"), names);
	}
}
