/*
 * Builds the XML for an OLAP package model by filling placeholders in one fixed template, and can
 * save that XML to a new UTF-8 temporary file and return its path. The data source, catalog and
 * cube names are XML-escaped once for ordinary elements and twice more for the dynamicSource
 * property, while both locales are reduced to language codes. The optional locale and cube-name
 * fragments go in first, then each name placeholder, always the longer _IN_PROP form before the
 * shorter name it starts with. All members are static and share no mutable state.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.io.TempFileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.commons.lang3.StringEscapeUtils;

public final class MoserOlapPackageGenerator {

	/**
	 * Private so the class is used only through its static methods.
	 */
	private MoserOlapPackageGenerator(){
		
	}
	
	/**
	 * Template for the whole project document; each capitalised placeholder is replaced by
	 * generatePackageContent. English is the default locale and is listed in every result. The
	 * locale placeholders appear twice, once in the project list and once in the package list, and
	 * replaceAll fills both. The dynamicSource property holds item markup that is already escaped
	 * twice, so names placed inside it need the extra escaping.
	 */
	private static final String  PACKAGE_CONTENT = "<project containsDynamicContent=\"true\" queryMode=\"dynamic\" useMFW=\"true\" xmlns=\"http://www.developer.norbevia.com/schemas/bmt/60/12\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.developer.norbevia.com/schemas/bmt/60/12 BMTModelSpecification.xsd\">"
											+ "\t<name>DATASOURCE_NAME</name>"
											+ "\t<property name=\"multilingualLWM\" type=\"hidden\">false</property>"
											+ "\t<locales>"
											+ "\t\t<locale>en</locale>CONTENT_LOCALE_PLACEHOLDEREXPRESSION_LOCALE_PLACEHOLDER"
											+ "\t</locales>"
											+ "\t<defaultLocale>en</defaultLocale>"
											+ "\t<physicalSources/>"
											+ "\t<namespace>"
											+ "\t\t<name locale=\"en\">THE_CUBE_NAME</name>NAMESPACE_CUBE_PLACEHOLDERNAMESPACE_EXPRESSION_CUBE_PLACEHOLDER"
											+ "\t\t<property name=\"dynamicContent\" type=\"hidden\">true</property>"
											+ "\t\t<property name=\"dynamicSource\" type=\"hidden\">&amp;lt;item Name=&amp;quot;DATASOURCE_NAME_IN_PROP&amp;quot; Type=&amp;quot;database&amp;quot; Value=&amp;quot;partial&amp;quot; dbType=&amp;quot;PROVIDER_TYPE_PLACEHOLDER&amp;quot; origin=&amp;quot;portal&amp;quot; storeSpec=&amp;quot;true&amp;quot;&amp;gt;&amp;lt;item Name=&amp;quot;CATALOG_NAME_IN_PROP&amp;quot; Type=&amp;quot;catalog&amp;quot; Value=&amp;quot;partial&amp;quot; uniqueName=&amp;quot;CATALOG_NAME_IN_PROP&amp;quot;&amp;gt;&amp;lt;item Name=&amp;quot;THE_CUBE_NAME_IN_PROP&amp;quot; Type=&amp;quot;cube&amp;quot; Value=&amp;quot;true&amp;quot; uniqueName=&amp;quot;THE_CUBE_NAME_IN_PROP&amp;quot;/&amp;gt;&amp;lt;/item&amp;gt;&amp;lt;/item&amp;gt;</property>"
											+ "\t</namespace>"
											+ "\t<dataSources/>"
											+ "\t<parameterMaps>"
											+ "\t\t<parameterMap hidden=\"true\">"
											+ "\t\t\t<name>_env</name>"
											+ "\t\t</parameterMap>"
											+ "\t\t<parameterMap hidden=\"true\">"
											+ "\t\t\t<name>_governor</name>"
											+ "\t\t</parameterMap>"
											+ "\t</parameterMaps>"
											+ "\t<securityViews>"
											+ "\t\t<securityView>"
											+ "\t\t\t<name>DATASOURCE_NAME</name>"
											+ "\t\t\t<definition>"
											+ "\t\t\t\t<set includeRule=\"include\">"
											+ "\t\t\t\t\t<refobj>[THE_CUBE_NAME]</refobj>"
											+ "\t\t\t\t</set>"
											+ "\t\t\t</definition>"
											+ "\t\t\t<access/>"
											+ "\t\t\t<functionSets>"
											+ "\t\t\t\t<functionSet>"
											+ "\t\t\t\t\t<functionSetID>none</functionSetID>"
											+ "\t\t\t\t</functionSet>"
											+ "\t\t\t</functionSets>"
											+ "\t\t\t<qosOverrides/>"
											+ "\t\t</securityView>"
											+ "\t</securityViews>"
											+ "\t<packages>"
											+ "\t\t<package>"
											+ "\t\t\t<name locale=\"en\">DATASOURCE_NAME</name>"
											+ "\t\t\t<lastChanged>2017-05-29T14:38:00</lastChanged>"
											+ "\t\t\t<lastChangedBy>Anonymous</lastChangedBy>"
											+ "\t\t\t<maxVersions>0</maxVersions>"
											+ "\t\t\t<locales>"
											+ "\t\t\t\t<locale>en</locale>CONTENT_LOCALE_PLACEHOLDEREXPRESSION_LOCALE_PLACEHOLDER"
											+ "\t\t\t</locales>"
											+ "\t\t\t<definition>"
											+ "\t\t\t\t<viewref>[].[securityViews].[DATASOURCE_NAME]</viewref>"
											+ "\t\t\t</definition>"
											+ "\t\t\t<adminAccess/>"
											+ "\t\t\t<useV5DataServer>true</useV5DataServer>"
											+ "\t\t</package>"
											+ "\t</packages>"
											+ "</project>";
	
	/**
	 * Added to both locale lists when the content locale is not English; THE_CONTENT_LOCALE is
	 * replaced by its language code.
	 */
	private static final String CONTENT_LOCALE_PLACEHOLDER_CONTENT = "<locale>THE_CONTENT_LOCALE</locale>";

	/**
	 * The same entry for the expression locale, filled through THE_EXPRESSION_LOCALE.
	 */
	private static final String CONTENT_EXPRESSION_PLACEHOLDER_CONTENT = "<locale>THE_EXPRESSION_LOCALE</locale>";

	/**
	 * An extra namespace name in the content locale; the locale and the escaped cube name are both
	 * filled in before it goes into the template.
	 */
	private static final String CUBE_NAME_IN_CONTENT_LOCALE_CONTENT = "<name locale=\"THE_CONTENT_LOCALE\">THE_CUBE_NAME</name>";

	private static final String CUBE_NAME_IN_EXPRESSION_LOCALE_CONTENT = "<name locale=\"THE_EXPRESSION_LOCALE\">THE_CUBE_NAME</name>";

	/**
	 * Every placeholder pattern holds only letters and underscores, so each one matches its text
	 * literally. This one is also the start of DATASOURCE_NAME_IN_PROP, so the longer pattern has
	 * to be replaced first.
	 */
	private static final Pattern DATASOURCE_PATTERN = Pattern.compile("DATASOURCE_NAME");

	private static final Pattern CATALOG_PATTERN = Pattern.compile("CATALOG_NAME");

	private static final Pattern DATASOURCE_PATTERN_IN_PROP = Pattern.compile("DATASOURCE_NAME_IN_PROP");

	private static final Pattern CATALOG_PATTERN_IN_PROP = Pattern.compile("CATALOG_NAME_IN_PROP");

	private static final Pattern PROVIDER_TYPE_PLACEHOLDER_PATTERN = Pattern.compile("PROVIDER_TYPE_PLACEHOLDER");

	/**
	 * Also the start of THE_CUBE_NAME_IN_PROP, so it is applied to the template only after the
	 * _IN_PROP pass.
	 */
	private static final Pattern THE_CUBE_NAME_PATTERN = Pattern.compile("THE_CUBE_NAME");

	private static final Pattern THE_CUBE_NAME_PATTERN_IN_PROP = Pattern.compile("THE_CUBE_NAME_IN_PROP");

	private static final Pattern CONTENT_LOCALE_PLACEHOLDER_PATTERN = Pattern.compile("CONTENT_LOCALE_PLACEHOLDER");

	private static final Pattern EXPRESSION_LOCALE_PLACEHOLDER_PATTERN = Pattern.compile("EXPRESSION_LOCALE_PLACEHOLDER");

	private static final Pattern THE_CONTENT_LOCALE_PATTERN = Pattern.compile("THE_CONTENT_LOCALE");

	private static final Pattern THE_EXPRESSION_LOCALE_PATTERN = Pattern.compile("THE_EXPRESSION_LOCALE");

	/**
	 * Marks where the extra namespace name in the content locale goes, right after the English
	 * name.
	 */
	private static final Pattern CUBE_NAME_IN_CONTENT_LOCALE_PLACEHOLDER_PATTERN = Pattern.compile("NAMESPACE_CUBE_PLACEHOLDER");

	private static final Pattern CUBE_NAME_IN_EXPRESSION_LOCALE_PLACEHOLDER_PATTERN = Pattern.compile(
			"NAMESPACE_EXPRESSION_CUBE_PLACEHOLDER");

	private static final String ENGLISH = "en";

	/**
	 * Used to remove a placeholder when no fragment is needed.
	 */
	private static final String EMPTY_STRING = "";

	/**
	 * Generates the package content without an expression locale.
	 * 
	 * @param inProviderType
	 *          : Could be null and we will use TMR
	 * @param datasource
	 * @param catalog
	 * @param cube
	 * @param inContentLocale
	 * @return the package XML
	 */
	public static String generatePackageContent(String inProviderType, String datasource, String catalog, String cube, String inContentLocale){
		// A null expression locale means no expression-locale entries are added.
		return generatePackageContent(inProviderType, datasource, catalog, cube, inContentLocale, null/* expressionLocale */);
	}
	
	/**
	 * Generates the package XML for an OLAP model, filling in the data source, catalog, cube,
	 * provider type and the non-English content and expression locales.
	 * 
	 * @param inProviderType
	 *          : Could be null and we will use TMR
	 * @param datasource
	 * @param catalog
	 * @param cube
	 * @param inContentLocale
	 * @param inExpressionLocale
	 * @return the package XML
	 */
	public static String generatePackageContent(String inProviderType, String datasource, String catalog, String cube, String inContentLocale, String inExpressionLocale) {
		// A null provider type falls back to the literal TMR. Any other value, including an empty
		// string, is used as given.
		String providerType = inProviderType;

		if (null == providerType) {
			providerType = "TMR";
		}
		
		// Names are XML-escaped first, so a name such as A&B becomes A&amp;B before the other
		// replacements run.
		datasource = StringEscapeUtils.escapeXml(datasource);
		
		catalog = StringEscapeUtils.escapeXml(catalog);
		
		// None of the three names may be null, because doubleEscape below calls replaceAll on each
		// escaped value.
		cube = StringEscapeUtils.escapeXml(cube);
		
		// The dynamicSource property stores markup escaped twice, so the already escaped names
		// need two more levels. For example, &amp; becomes &amp;amp;amp;.
		String doubleEscapedDatasourceName = doubleEscape(datasource);
		
		String doubleEscapedCatalogName = doubleEscape(catalog);
		
		String doubleEscapedCubeName = doubleEscape(cube);
		
		// Both locales become a language code, and null stays null. Later, null means no extra
		// entry is added.
		String contentLocale = getLocaleLanguage(inContentLocale);
		
		String expressionLocale = getLocaleLanguage(inExpressionLocale);
		
		// Replacements work on a local copy; the constant template is never changed.
		String packageContent = PACKAGE_CONTENT;
		
		// The expression entry is empty when that locale is null, English, or equal to the content
		// locale. For example, content fr with expression fr leaves a single <locale>fr</locale>
		// in each list, while expression de adds <locale>de</locale>.
		packageContent = EXPRESSION_LOCALE_PLACEHOLDER_PATTERN.matcher(packageContent).replaceAll(
				generateExpressionLocaleString(expressionLocale, contentLocale));

		// The cube-name fragments already contain the escaped cube name. quoteReplacement stops
		// any $ or \ in that name from being read as a group reference.
		packageContent = CUBE_NAME_IN_EXPRESSION_LOCALE_PLACEHOLDER_PATTERN.matcher(packageContent).replaceAll(
				Matcher.quoteReplacement(generateCubeNameInExpressionLocaleString(cube, expressionLocale, contentLocale)));

		// For content locale fr this inserts <locale>fr</locale> after English in both locale
		// lists. For null or en it removes the placeholder.
		packageContent = CONTENT_LOCALE_PLACEHOLDER_PATTERN.matcher(packageContent).replaceAll(
				generateContentLocaleString(contentLocale));

		packageContent = CUBE_NAME_IN_CONTENT_LOCALE_PLACEHOLDER_PATTERN.matcher(packageContent).replaceAll(
				Matcher.quoteReplacement(generateCubeNameInContentLocaleString(cube, contentLocale)));
		
		//Escape datasourceName and replace it with datasource
		packageContent = DATASOURCE_PATTERN_IN_PROP.matcher(packageContent)
											 					                 .replaceAll(Matcher.quoteReplacement(doubleEscapedDatasourceName));
		// Runs only after the _IN_PROP pass above, because this pattern also matches the start of
		// DATASOURCE_NAME_IN_PROP and would leave _IN_PROP behind a singly escaped name. It fills
		// the project name, the security view name, the package name and the viewref.
		packageContent = DATASOURCE_PATTERN.matcher(packageContent)
										   .replaceAll(Matcher.quoteReplacement(datasource));

		//Escape catalog and replace it with catalog
		packageContent = CATALOG_PATTERN_IN_PROP.matcher(packageContent)
											 					                 .replaceAll(Matcher.quoteReplacement(doubleEscapedCatalogName));
		packageContent = CATALOG_PATTERN.matcher(packageContent)
										   .replaceAll(Matcher.quoteReplacement(catalog));
		
		//Escape the cube of cube name in dynamicSource prop and replace it with cube.
		packageContent = THE_CUBE_NAME_PATTERN_IN_PROP.matcher(packageContent)
											 					                 .replaceAll(Matcher.quoteReplacement(doubleEscapedCubeName));
		// Same ordering reason as the data source: THE_CUBE_NAME is the start of
		// THE_CUBE_NAME_IN_PROP. It fills the English namespace name and the security view refobj.
		packageContent = THE_CUBE_NAME_PATTERN.matcher(packageContent)
										   .replaceAll(Matcher.quoteReplacement(cube));
		
		//Replace it with provider type
		packageContent = PROVIDER_TYPE_PLACEHOLDER_PATTERN.matcher(packageContent)
												          .replaceAll(providerType);

		return packageContent;
	}
	
	/**
	 * The replacements run in this order so that the &amp; pass runs before the others. Otherwise,
	 * the ampersands it adds would be escaped a second time.
	 */
	private static String doubleEscape(String toEscape){
		// Each entity gains a leading &amp;amp;, so &lt; becomes &amp;amp;lt; and &quot; becomes
		// &amp;amp;quot;. Text with no entities comes back unchanged.
		return toEscape.replaceAll("&amp;", "&amp;amp;amp;")
				.replaceAll("&quot;", "&amp;amp;quot;")
				.replaceAll("&apos;", "&amp;amp;apos;")
				.replaceAll("&lt;", "&amp;amp;lt;")
				.replaceAll("&gt;", "&amp;amp;gt;");
	}
	

	
	/**
	 * Returns the extra namespace name for a non-English content locale, otherwise an empty
	 * string. For example, cube Sales and locale de give <name locale="de">Sales</name>.
	 */
	private static String generateCubeNameInContentLocaleString(String cubeName, String contentLocale) {
		if (null != contentLocale && !ENGLISH.equals(contentLocale)) {
			return THE_CUBE_NAME_PATTERN.matcher(THE_CONTENT_LOCALE_PATTERN.matcher(CUBE_NAME_IN_CONTENT_LOCALE_CONTENT)
					.replaceAll(contentLocale)).replaceAll(Matcher.quoteReplacement(cubeName));
		}

		return EMPTY_STRING;
	}

	/**
	 * Uses the same three-way test as generateExpressionLocaleString, so a cube name in the
	 * expression locale appears exactly when that locale is added to the locale lists.
	 */
	private static String generateCubeNameInExpressionLocaleString(String cubeName, String expressionLocale,
			String contentLocale) {
		if (null != expressionLocale && !ENGLISH.equals(expressionLocale) && !expressionLocale.equals(contentLocale)) {
			return THE_CUBE_NAME_PATTERN.matcher(THE_EXPRESSION_LOCALE_PATTERN.matcher(CUBE_NAME_IN_EXPRESSION_LOCALE_CONTENT)
					.replaceAll(expressionLocale)).replaceAll(Matcher.quoteReplacement(cubeName));
		}

		return EMPTY_STRING;
	}

	private static String generateContentLocaleString(String contentLocale) {

		if (null != contentLocale && !ENGLISH.equals(contentLocale)) {
			return THE_CONTENT_LOCALE_PATTERN.matcher(CONTENT_LOCALE_PLACEHOLDER_CONTENT).replaceAll(contentLocale);
		}

		return EMPTY_STRING;
	}

	/**
	 * The expression locale is skipped when it equals the content locale, so the same language is
	 * not listed twice in one locale list.
	 */
	private static String generateExpressionLocaleString(String expressionLocale, String contentLocale) {
		if (null != expressionLocale && !ENGLISH.equals(expressionLocale) && !expressionLocale.equals(contentLocale)) {
			return THE_EXPRESSION_LOCALE_PATTERN.matcher(CONTENT_EXPRESSION_PLACEHOLDER_CONTENT).replaceAll(expressionLocale);
		}

		return EMPTY_STRING;
	}

	/**
	 * Writes the text as UTF-8. The finally block closes both writers whether or not write throws,
	 * and closing the buffered writer pushes any buffered text to the file.
	 */
	private static void writeToFile(File file, String output) throws IOException {
		FileWriterWithEncoding fw = null;

		BufferedWriter writer = null;
		try {

			fw = new FileWriterWithEncoding(file.getAbsoluteFile(), "UTF-8");
			writer = new BufferedWriter(fw);
			writer.write(output);

		} finally {
			if (null != writer) {
				writer.close();
			}
			if (null != fw) {
				fw.close();
			}
		}
	}

	/**
	 * Makes a temporary directory through TempFileUtil, then a new, uniquely named file in it
	 * whose name starts with olappkg and ends with tempOLAPmodel.xml.
	 */
	private static File createTempFile() throws IOException {
		File tempDir = TempFileUtil.createTempDir("moser");
		File tempFile = File.createTempFile("olappkg",
		"tempOLAPmodel.xml", tempDir);
		return tempFile;
	}

	/**
	 * Each call builds the XML with no expression locale, writes it to a new temporary file and
	 * returns that file's absolute path.
	 */
	public static String writePackageContentToTempFile(String providerType, String datasource, String catalog, String cube, String contentLocale)
			throws IOException {
		File tempFile = createTempFile();
		writeToFile(tempFile, generatePackageContent(providerType, datasource, catalog, cube, contentLocale));
		return tempFile.getAbsolutePath();
	}
	
	/**
	 * Same as the overload above, with the expression locale passed through to
	 * generatePackageContent.
	 */
	public static String writePackageContentToTempFile(String providerType, String datasource, String catalog, String cube, String contentLocale, String expressionLocale)
			throws IOException {
		File tempFile = createTempFile();
		writeToFile(tempFile, generatePackageContent(providerType, datasource, catalog, cube, contentLocale, expressionLocale));
		return tempFile.getAbsolutePath();
	}

	/**
	 * Returns null for null input, otherwise the language code of the Locale that LocaleConverter
	 * builds.
	 */
	private static String getLocaleLanguage(String inLocale) {
		
		if (null == inLocale){
			return null;
		}
		
		Locale locale = LocaleConverter.strToLocale(inLocale);
		
		// Both branches give the same text; the English case returns the shared constant.
		if (ENGLISH.equals(locale.getLanguage())){
			return ENGLISH;
		}
		
		return locale.getLanguage();
		
	}
}
