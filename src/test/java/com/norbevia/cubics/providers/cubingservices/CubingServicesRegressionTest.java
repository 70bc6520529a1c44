/*
 * The sales model is read once from a class path resource and parsed into a CSMetaMdSchema. Tests
 * then build CSQuery objects over its first cube and check the text returned by
 * getSQLStatement(true). readModel fills the data source, provider and loader slots of Common only
 * where they are empty, and it reads the schema after that. restore puts back the values found at
 * the start. One test instead parses a Java parameter string with RemoteServerCommand.
 */
package com.norbevia.cubics.providers.cubingservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.DataSource;
import com.ibm.cubeservices.mdx.executors.LoaderCommon;
import com.ibm.cubeservices.util.remote.RemoteServerCommand;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaAttribute;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaCube;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaDimension;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaFacts;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaMeasure;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaMdSchema;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaObject;
import com.norbevia.cubics.providers.cubingservices.util.SimpleSaxParser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SQL built by the cubing services provider for the sales model that the cube server tests deploy,
 * and the parameters of a remotely started cube server read back.
 */
class CubingServicesRegressionTest {

	/**
	 * Slot values seen before this class ran, possibly null; restore writes them back as found, so
	 * slots filled here are emptied again.
	 */
	private static DataSource oldDataSource;
	private static CSProvider oldProvider;
	private static LoaderCommon oldLoader;
	private static CSMetaMdSchema schema;

	@BeforeAll
	static void readModel() throws Exception {
		// The model and the connection pool ask the server's provider and loader whether to trace,
		// as in a started server.
		oldDataSource = Common.getDataSource();
		oldProvider = Common.getCubics();
		oldLoader = Common.getLoader();
		// Each slot is filled only when it is empty, so objects that were already set stay in
		// place.
		if (oldDataSource == null)
			Common.setDataSource(new DataSource());
		if (oldProvider == null)
			Common.setCubics(new CSProvider(Common.getInstance()));
		if (oldLoader == null)
			Common.setLoader(new LoaderCommon(Common.getInstance()));
		// Must stay after the three slot checks above.
		schema = read(salesXml());
	}

	private static String salesXml() throws Exception {
		try (InputStream in = CubingServicesRegressionTest.class.getResourceAsStream("/com/ibm/cubeservices/mdx/server/sales.xml")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static CSMetaMdSchema read(String xml) {
		// Read as CSProvider.getSchemaFromRepos reads a model from the repository.
		SimpleSaxParser parser = new SimpleSaxParser();
		parser.parseString(xml);
		CSMetaObject obj = new CSMetaObject();
		obj.initialise(parser.document.getRootElement());
		obj.captureContents();
		obj.clearDOMNode();
		return (CSMetaMdSchema) obj.getFirstChildByType(CSMetaMdSchema.class);
	}

	@AfterAll
	static void restore() {
		Common.setLoader(oldLoader);
		Common.setCubics(oldProvider);
		Common.setDataSource(oldDataSource);
	}

	private static CSQuery productQuery() {
		// Uses the model's first cube, an in-memory H2 datasource and the single attribute
		// PRODUCT_NAME.
		CSQuery query = new CSQuery(schema, schema.getCubes()[0]);
		query.setDatasource(new CSDatasource("org.h2.Driver", "jdbc:h2:mem:csquery", "sa", ""));
		query.addAttribute(attribute("PRODUCT_NAME"));
		return query;
	}

	private static CSMetaAttribute attribute(String name) {
		// Looks up the named attribute in schema MART under the Product dimension and casts the
		// result to CSMetaAttribute.
		return (CSMetaAttribute) schema.get(CSMetaAttribute.class, "MART", name, "Product", CSMetaDimension.class);
	}

	/**
	 * Counts each occurrence of c in s, so the bracket test compares totals only, not nesting.
	 */
	private static int count(String s, char c) {
		int n = 0;
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) == c)
				n++;
		return n;
	}

	@Test
	void membersOnTwoLevelsAsOnlyFilterGiveBalancedBrackets() throws Exception {
		CSQuery query = productQuery();
		HashMap<CSMetaAttribute, HashSet> fruit = new HashMap<CSMetaAttribute, HashSet>();
		fruit.put(attribute("CATEGORY"), new HashSet<Object>(Arrays.asList("Fruit")));
		HashMap<CSMetaAttribute, HashSet> carrot = new HashMap<CSMetaAttribute, HashSet>();
		carrot.put(attribute("PRODUCT_NAME"), new HashSet<Object>(Arrays.asList("Carrot")));
		// Both maps go into one extra filter list for Product: CATEGORY = Fruit on one level and
		// PRODUCT_NAME = Carrot on the other, with no other filter on the query.
		query.addExtraFilterList("Product", new ArrayList<HashMap>(Arrays.asList(fruit, carrot)));

		String sql = query.getSQLStatement(true);
		assertEquals(count(sql, '('), count(sql, ')'), sql);
	}

	@Test
	void rangeFilterOfIntegersWithNullAddsIsNull() throws Exception {
		CSQuery query = productQuery();
		ArrayList<Object> ids = new ArrayList<Object>();
		// The values 1 to 1001 are consecutive integers, so the SQL is expected to cover them with
		// a single range, between 1 and 1001, followed by or.
		for (int i = 1; i <= 1001; i++)
			ids.add(Integer.valueOf(i));
		// The trailing null must add an is NULL test beside the range instead of being dropped.
		ids.add(null);
		query.addFilter(attribute("PRODUCT_ID"), ids);

		String sql = query.getSQLStatement(true);
		assertTrue(sql.contains("between 1 and 1001 or "), sql);
		assertTrue(sql.contains("is NULL"), sql);
	}

	@Test
	void javaParamsReadBackDropTheWorkingDirectory() {
		RemoteServerCommand rsc = new RemoteServerCommand();
		// Whatever setFromString keeps as extra arguments must not mention user.dir; a null result
		// also passes.
		RemoteServerCommand.setFromString("-Xms128m -Xmx1024m -Dcubingservices_home=\"/opt/cs\" -Duser.dir=\"/opt/cs/srv1\" -Dtotalcachememory=256m", rsc, false);
		String extra = rsc.getExtraArgs();
		assertFalse(extra != null && extra.contains("user.dir"), extra);
	}

	@Test
	void twoSnowflakeTablesBehindOneTableAreEachJoinedOnce() throws Exception {
		// Category and brand hang off the product table, which the query does not read itself.
		String xml = salesXml().replace("<level name=\"Category\"",
				attributeXml("CATEGORY_ID", "PRODUCT") + attributeXml("C_CATEGORY_ID", "CATEGORY") + attributeXml("CATEGORY_NAME", "CATEGORY")
				+ attributeXml("BRAND_ID", "PRODUCT") + attributeXml("B_BRAND_ID", "BRAND") + attributeXml("BRAND_NAME", "BRAND")
				+ joinXml("ProductCategory", "CATEGORY_ID", "C_CATEGORY_ID") + joinXml("ProductBrand", "BRAND_ID", "B_BRAND_ID")
				+ "<level name=\"Category\"");
		// Before each opening tag of the Category level, the text now holds six attributes and two
		// joins, which tie PRODUCT's CATEGORY_ID and BRAND_ID to the key columns of CATEGORY and
		// BRAND.
		CSMetaMdSchema snowflake = read(xml);
		CSMetaCube cube = snowflake.getCubes()[0];
		CSQuery query = new CSQuery(snowflake, cube);
		query.setDatasource(new CSDatasource("org.h2.Driver", "jdbc:h2:mem:csquery", "sa", ""));
		// Reads store, category and brand attributes plus the Amount measure, but no column of
		// PRODUCT itself.
		query.addAttribute((CSMetaAttribute) snowflake.get(CSMetaAttribute.class, "MART", "STORE_NAME", "Store", CSMetaDimension.class));
		query.addAttribute((CSMetaAttribute) snowflake.get(CSMetaAttribute.class, "MART", "CATEGORY_NAME", "Product", CSMetaDimension.class));
		query.addAttribute((CSMetaAttribute) snowflake.get(CSMetaAttribute.class, "MART", "BRAND_NAME", "Product", CSMetaDimension.class));
		query.addMeasure((CSMetaMeasure) snowflake.get(CSMetaMeasure.class, "MART", "Amount", "SalesFacts", CSMetaFacts.class));

		String sql = query.getSQLStatement(true);
		// split with limit -1 keeps empty trailing pieces, so the piece count minus one is the
		// number of occurrences; for example, a=b split on = gives two pieces and one occurrence.
		// Each join condition must appear exactly once.
		for (String join : new String[] { "f0.\"STORE_ID\"=", "f0.\"PRODUCT_ID\"=", "\"CATEGORY_ID\"=", "\"BRAND_ID\"=" })
			assertEquals(1, sql.split(join, -1).length - 1, sql);
	}

	/**
	 * An attribute whose template {$$1} refers to the one column of the same name in MART's given
	 * table.
	 */
	private static String attributeXml(String name, String table) {
		return "<attribute name=\"" + name + "\" schema=\"MART\"><sqlExpression template=\"{$$1}\"><column name=\"" + name
				+ "\" tableSchema=\"MART\" tableName=\"" + table + "\"/></sqlExpression></attribute>\n";
	}

	/**
	 * An inner n:1 join of category d:d that matches the left attribute to the right one by
	 * equality.
	 */
	private static String joinXml(String name, String left, String right) {
		return "<join name=\"" + name + "\" schema=\"MART\" type=\"inner\" cardinality=\"n:1\" category=\"d:d\"><attributeJoin operator=\"=\">"
				+ "<leftAttributeRef name=\"" + left + "\" schema=\"MART\"/><rightAttributeRef name=\"" + right + "\" schema=\"MART\"/></attributeJoin></join>\n";
	}
}
