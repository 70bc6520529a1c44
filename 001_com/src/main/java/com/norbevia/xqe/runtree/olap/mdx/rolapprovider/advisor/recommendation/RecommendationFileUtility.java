/*
 * Keeps advisor recommendations as XML files under a "ROLAPCubes" directory inside the configured
 * XQE logs directory, with one subdirectory per cube and separate manual and autonomic folders.
 * Every store, rename or delete of a single file goes through getRecommendationFileName, which
 * builds the path, rejects it if it falls outside the parent directory and then canonicalizes it.
 * Writers build a dom4j document with a versioned root element, fill it through
 * ROLAPAdvisorCommandResponseUtility and write it out. Readers load a file as UTF-8 text, parse it
 * with external entities turned off and detach the root's children. The static state is the cached
 * parent path and the last ID handed out, which keeps IDs from repeating back to back.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.recommendation;

import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorPropertyName;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorState;
import com.norbevia.xqe.bibushandler.ROLAPAdvisorCommandResponseUtility;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management.AdvisorCommandResult;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.FileHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class RecommendationFileUtility {

	/**
	 * Appended after every line read in getFileContents, so CRLF line endings come back as plain
	 * "\n".
	 */
	private static final String NEWLINE = "\n";

	private static final String CHARSET_UTF_8 = "UTF-8";

	private static final String ATTRIBUTE_NAME_VERSION = "version";

	/**
	 * Written on every root element; getRecommendationFileElements returns content only from files
	 * whose root carries exactly this value.
	 */
	private static final String ATTRIBUTE_VALUE_VERSION = "1.0";

	private static final String RECOMMENDATION_FILE_NAME_PREFIX = "recommendation_";

	private static final String RECOMMENDATION_FILE_NAME_EXTENSION = ".xml";

	private static final XQELogger LOGGER = ROLAPLog.getLogger("ROLAPAggregateAdvisor.Management");

	/**
	 * Filled on first use by getCubeParentDirectoryName and reused afterwards, so a later change
	 * to the logs directory setting is not picked up.
	 */
	private static String cubeParentDirectoryName;

	/**
	 * Read and written only inside the synchronized generateRecommendationID.
	 */
	private static long lastRecommendationID;

	/**
	 * Spins until the clock differs from the last value handed out. For example, if two calls
	 * arrive in millisecond 5000, the second loops until it reads 5001. Only equality with the
	 * immediately previous ID is prevented, so a clock that moves backwards can still yield a
	 * value smaller than an earlier one.
	 */
	public static synchronized String generateRecommendationID() {
		long recommendationID = System.currentTimeMillis();
		while (recommendationID == lastRecommendationID) {
			recommendationID = System.currentTimeMillis();
		}
		lastRecommendationID = recommendationID;
		return String.valueOf(recommendationID);
	}

	/**
	 * With a logs directory "logs", the result is "logs/ROLAPCubes" on a system that uses '/' as
	 * the separator.
	 */
	private static String getCubeParentDirectoryName() {
		if (cubeParentDirectoryName == null) {
			StringBuilder sb = new StringBuilder();
			sb.append(XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE).getXqeLogsDirectory());
			sb.append(File.separatorChar);
			sb.append("ROLAPCubes");
			cubeParentDirectoryName = sb.toString();
		}
		return cubeParentDirectoryName;
	}

	/**
	 * Returns "advisor/recommendations" for manual recommendations and "advisor/_recommendations"
	 * for autonomic ones, so the two kinds sit in sibling folders of the same cube directory.
	 */
	private static String getCubeChildDirectoryName(boolean isAutonomicRecommendation) {
		StringBuilder sb = new StringBuilder();
		sb.append("advisor");
		sb.append(File.separatorChar);
		if (isAutonomicRecommendation) {
			sb.append("_");
		}
		sb.append("recommendations");
		return sb.toString();
	}

	/**
	 * Always resolves the manual folder, so updateRecommendationName and deleteRecommendationFile
	 * act only on manual recommendations.
	 */
	public static String getRecommendationFileName(String cubeName, String recommendationID) {
		return getRecommendationFileName(cubeName, recommendationID, false);
	}

	/**
	 * For cube "Sales" and ID "42" this builds
	 * <parent>/Sales/advisor/recommendations/recommendation_42.xml.
	 */
	private static String getRecommendationFileName(String cubeName, String recommendationID, boolean isAutonomicRecommendation) {
		StringBuilder sb = new StringBuilder();
		sb.append(getCubeParentDirectoryName());
		sb.append(File.separatorChar);
		sb.append(cubeName);
		sb.append(File.separatorChar);
		sb.append(getCubeChildDirectoryName(isAutonomicRecommendation));
		sb.append(File.separatorChar);
		sb.append(RECOMMENDATION_FILE_NAME_PREFIX);
		sb.append(recommendationID);
		sb.append(RECOMMENDATION_FILE_NAME_EXTENSION);
		String recommendationFileName = sb.toString();
		File recommendationFile = new File(recommendationFileName);
		// The check runs before canonicalizing, so a cube name or ID containing ".." that resolves
		// outside the parent throws IllegalArgumentException instead of returning a path.
		checkWithinCubeParentDirectory(recommendationFile);
		try {
			recommendationFileName = recommendationFile.getCanonicalPath();
		} catch (IOException ex) {
			// Fall back to the plain path
			recommendationFileName = recommendationFile.getPath();
		}
		return recommendationFileName;
	}

	/**
	 * The canonical path resolves "..", "." and symbolic links. If that fails, the fallback only
	 * normalizes the absolute path lexically.
	 */
	private static String getNormalizedPath(File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException ex) {
			return file.getAbsoluteFile().toPath().normalize().toString();
		}
	}

	/**
	 * Adding the separator stops a sibling such as "ROLAPCubesOld/x" from matching the
	 * "ROLAPCubes" prefix. It also means the parent directory itself is rejected, because its
	 * normalized path lacks the trailing separator.
	 */
	private static void checkWithinCubeParentDirectory(File file) {
		String parentPath = getNormalizedPath(new File(getCubeParentDirectoryName()));
		if (!parentPath.endsWith(File.separator)) {
			parentPath = parentPath + File.separator;
		}
		if (!getNormalizedPath(file).startsWith(parentPath)) {
			throw new IllegalArgumentException("The path is outside the cube directory: " + file.getPath());
		}
	}

	/**
	 * The flag picks the autonomic or manual folder for the written file.
	 */
	public static void storeRecommendation(String cubeName, String recommendationID, boolean isAutonomicRecommendation,
			AdvisorCommandResult commandResult) throws IOException {
		org.dom4j.Document recommendationDocument = DocumentHelper.createDocument();
		Element recommendationRootElement = addRootElement(recommendationDocument);
		ROLAPAdvisorCommandResponseUtility.addResult(recommendationRootElement, commandResult, false);
		writeRecommendation(cubeName, recommendationID, isAutonomicRecommendation, recommendationDocument);
	}

	/**
	 * Always writes to the manual folder. dom4j refuses to add an element that already has a
	 * parent, so recommendationsElement must be detached or newly created.
	 */
	public static void storeRecommendation(String cubeName, String recommendationID, AggregateAdvisorState state,
			List<String> messages, Map<String, String> options, Properties properties, Element recommendationsElement)
			throws IOException {
		org.dom4j.Document recommendationDocument = DocumentHelper.createDocument();
		Element recommendationRootElement = addRootElement(recommendationDocument);
		ROLAPAdvisorCommandResponseUtility.addStateElement(recommendationRootElement, state);
		ROLAPAdvisorCommandResponseUtility.addMessagesElement(recommendationRootElement, messages);
		ROLAPAdvisorCommandResponseUtility.addOptionsElement(recommendationRootElement, options);
		ROLAPAdvisorCommandResponseUtility.addPropertiesElement(recommendationRootElement, properties);
		recommendationRootElement.add(recommendationsElement);
		writeRecommendation(cubeName, recommendationID, false, recommendationDocument);
	}

	/**
	 * Parent folders are created before the writer is opened. Both writers are closed in the
	 * finally block even when writing throws, the XML writer first and then the file writer it
	 * wraps.
	 */
	private static void writeRecommendation(String cubeName, String recommendationID, boolean isAutonomicRecommendation,
			org.dom4j.Document recommendationDocument) throws IOException {
		String recommendationFileName = getRecommendationFileName(cubeName, recommendationID, isAutonomicRecommendation);
		FileHandler.createOutputFolders(recommendationFileName);
		Writer recommendationFileWriter = null;
		XMLWriter recommendationFileXMLWriter = null;
		try {
			recommendationFileWriter = FileHandler.createFileWriter(recommendationFileName);
			recommendationFileXMLWriter = new XMLWriter(recommendationFileWriter);
			recommendationFileXMLWriter.write(recommendationDocument);

		} finally {
			if (recommendationFileXMLWriter != null) {
				recommendationFileXMLWriter.close();
			}
			if (recommendationFileWriter != null) {
				recommendationFileWriter.close();
			}
		}
	}

	private static Element addRootElement(org.dom4j.Document document) {
		Element rootElement = document.addElement("advisorRecommendation");
		rootElement.addAttribute(ATTRIBUTE_NAME_VERSION, ATTRIBUTE_VALUE_VERSION);
		return rootElement;
	}

	/**
	 * Throws XQERuntimeException when the manual file is missing. It rewrites the value of the
	 * first property whose name equals RECOMMENDATION_NAME. If no property matches, the file is
	 * still rewritten with its content unchanged. A file without a "properties" element fails with
	 * a NullPointerException at the elements() call.
	 */
	public static void updateRecommendationName(String cubeName, String recommendationID, String recommendationName)
			throws Exception {
		String recommendationFileName = getRecommendationFileName(cubeName, recommendationID);
		File recommendationFile = new File(recommendationFileName);
		if (!recommendationFile.exists()) {
			throw new XQERuntimeException(XQEMessageKeys.ROL_RecommendationFileDoesNotExist, recommendationFileName);
		}
		String recommendationFileContents = getFileContents(recommendationFile);
		org.dom4j.Document recommendationDocument = parseDocument(recommendationFileContents);
		Element recommendationRootElement = recommendationDocument.getRootElement();
		Element propertiesElement = recommendationRootElement
				.element("properties");
		@SuppressWarnings("unchecked")
		List<Element> propertyElements = propertiesElement.elements();
		for (Element propertyElement : propertyElements) {
			Element nameElement = propertyElement.element("name");
			String propertyName = nameElement.getText();
			if (AggregateAdvisorPropertyName.RECOMMENDATION_NAME.toString().equals(propertyName)) {
				Element valueElement = propertyElement.element("value");
				valueElement.setText(recommendationName);
				break;
			}
		}
		writeRecommendation(cubeName, recommendationID, false, recommendationDocument);
	}

	/**
	 * Deletes every entry in the cube's autonomic folder, not only files that match the
	 * recommendation name pattern. File.delete removes a subdirectory only if it is empty. A
	 * failed delete is only logged at TRACE level, and no exception is raised.
	 */
	public static void deleteAutonomicRecommendationFiles(String cubeName) {
		StringBuilder sb = new StringBuilder();
		sb.append(getCubeParentDirectoryName());
		sb.append(File.separatorChar);
		sb.append(cubeName);
		sb.append(File.separatorChar);
		sb.append(getCubeChildDirectoryName(true));
		String recommendationsDirectoryName = sb.toString();
		File recommendationsDirectory = new File(recommendationsDirectoryName);
		// The cube name goes into the path, so the same containment check used for single files
		// applies here before anything is listed or deleted.
		checkWithinCubeParentDirectory(recommendationsDirectory);
		if (recommendationsDirectory.exists()) {
			File[] recommendationFiles = recommendationsDirectory.listFiles();
			if (recommendationFiles != null) {
				LOGGER.log(String.format("Deleting the autonomic recommendation files for the cube %s (total = %d)",
						cubeName, recommendationFiles.length));
				for (File recommendationFile : recommendationFiles) {
					String recommendationFileName = recommendationFile.getPath();
					LOGGER.log(LogLevel.TRACE, String.format("Deleting the autonomic recommendation file %s",
							recommendationFileName));
					boolean deleted = recommendationFile.delete();
					if (deleted) {
						LOGGER.log(LogLevel.TRACE, String.format("Deleting the autonomic recommendation file %s succeeded.",
								recommendationFileName));
					} else {
						LOGGER.log(LogLevel.TRACE, String.format("Deleting the autonomic recommendation file %s failed.",
								recommendationFileName));
					}
				}
			}
		}
	}

	/**
	 * Returns false when the manual file does not exist or could not be removed.
	 */
	public static boolean deleteRecommendationFile(String cubeName, String recommendationID) {
		String recommendationFileName = getRecommendationFileName(cubeName, recommendationID);
		File recommendationFile = new File(recommendationFileName);
		return recommendationFile.delete();
	}

	/**
	 * Scans every subdirectory of the parent and collects matching files from both its manual and
	 * autonomic folders. Excluded IDs are first turned into file names so the filter can compare
	 * them directly. The order of the result follows listFiles, which guarantees no ordering.
	 */
	public static List<File> getRecommendationFiles(List<String> recommendationIDsToExclude) {
		List<File> recommendationFiles = new ArrayList<File>();
		File cubeParentDirectory = new File(getCubeParentDirectoryName());
		if (cubeParentDirectory.exists()) {
			File[] cubeDirectories = cubeParentDirectory.listFiles();
			if (cubeDirectories != null) {
				String manualRecommendationsDirectoryName = getCubeChildDirectoryName(false);
				String autonomicRecommendationsDirectoryName = getCubeChildDirectoryName(true);
				List<String> recommendationFileNamesToExclude = getRecommendationFileNames(recommendationIDsToExclude);
				RecommendationFileNameFilter recommendationFileNameFilter = new RecommendationFileNameFilter(
						recommendationFileNamesToExclude);
				for (File cubeDirectory : cubeDirectories) {
					if (cubeDirectory.isDirectory()) {
						List<File> manualRecommendationFiles = getRecommendationFiles(cubeDirectory,
								manualRecommendationsDirectoryName, recommendationFileNameFilter);
						recommendationFiles.addAll(manualRecommendationFiles);
						List<File> autonomicRecommendationFiles = getRecommendationFiles(cubeDirectory,
								autonomicRecommendationsDirectoryName, recommendationFileNameFilter);
						recommendationFiles.addAll(autonomicRecommendationFiles);
					}
				}
			}
		}
		return recommendationFiles;
	}

	private static List<File> getRecommendationFiles(File cubeDirectory, String recommendationsDirectoryName,
			RecommendationFileNameFilter recommendationFileNameFilter) {
		List<File> recommendationFiles = new ArrayList<File>();
		File recommendationsDirectory = new File(cubeDirectory, recommendationsDirectoryName);
		if (recommendationsDirectory.exists()) {
			File[] cubeRecommendationFiles = recommendationsDirectory.listFiles(recommendationFileNameFilter);
			if (cubeRecommendationFiles != null) {
				for (File cubeRecommendationFile : cubeRecommendationFiles) {
					recommendationFiles.add(cubeRecommendationFile);
				}
			}
		}
		return recommendationFiles;
	}

	/**
	 * For example, ID "42" becomes "recommendation_42.xml".
	 */
	private static List<String> getRecommendationFileNames(List<String> recommendationIDs) {
		List<String> recommendationFileNames = new ArrayList<String>();
		for (String recommendationID : recommendationIDs) {
			String recommendationFileName = String.format("%s%s%s", RECOMMENDATION_FILE_NAME_PREFIX, recommendationID,
					RECOMMENDATION_FILE_NAME_EXTENSION);
			recommendationFileNames.add(recommendationFileName);
		}
		return recommendationFileNames;
	}

	/**
	 * Returns an empty list when the root's version attribute is missing or not "1.0".
	 */
	public static List<Element> getRecommendationFileElements(File recommendationFile) throws Exception {
		List<Element> elementsToReturn = new ArrayList<Element>();
		String recommendationFileContents = getFileContents(recommendationFile);
		Document recommendationDocument = parseDocument(recommendationFileContents);
		Element recommendationRootElement = recommendationDocument.getRootElement();
		String versionValue = recommendationRootElement.attributeValue(ATTRIBUTE_NAME_VERSION);
		if (ATTRIBUTE_VALUE_VERSION.equals(versionValue)) {
			@SuppressWarnings("unchecked")
			List<Element> recommendationRootChildElements = recommendationRootElement.elements();
			for (Element recommendationRootChildElement : recommendationRootChildElements) {
				// Detaching frees each child from this root, so the caller can add it to another
				// document without dom4j rejecting it for already having a parent.
				Node node = recommendationRootChildElement.detach();
				if (node instanceof Element) {
					elementsToReturn.add((Element) node);
				}
			}
		}
		return elementsToReturn;
	}

	/**
	 * Turning off external general and parameter entities keeps the parser from expanding
	 * references to outside resources while reading the file text.
	 */
	private static Document parseDocument(String text) throws DocumentException, SAXException {
		SAXReader reader = new SAXReader();
		// Do not resolve external entities
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return reader.read(new StringReader(text));
	}

	/**
	 * Decodes the file as UTF-8 line by line. A newline follows every line, including the last, so
	 * the result ends with "\n" whenever the file is not empty.
	 */
	private static String getFileContents(File file) throws IOException {
		StringBuilder sb = new StringBuilder();
		String line;
		FileInputStream fileInputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;
		try {
			fileInputStream = new FileInputStream(file);
			inputStreamReader = new InputStreamReader(fileInputStream, CHARSET_UTF_8);
			bufferedReader = new BufferedReader(inputStreamReader);
			while ((line = bufferedReader.readLine()) != null) {
				sb.append(line).append(NEWLINE);
			}
		} finally {
			if (bufferedReader != null) {
				bufferedReader.close();
			}
			if (inputStreamReader != null) {
				inputStreamReader.close();
			}
			if (fileInputStream != null) {
				fileInputStream.close();
			}
		}
		return sb.toString();
	}

	/**
	 * Accepts a name only if it has the recommendation prefix and extension and is not in the
	 * exclusion list. Matching is exact and case-sensitive, so "Recommendation_1.xml" is skipped.
	 */
	private static class RecommendationFileNameFilter implements FilenameFilter {
		private List<String> recommendationFileNamesToExclude;

		RecommendationFileNameFilter(List<String> recommendationFileNamesToExclude) {
			this.recommendationFileNamesToExclude = recommendationFileNamesToExclude;
		}

		@Override
		public boolean accept(File directory, String fileName) {
			return fileName.startsWith(RECOMMENDATION_FILE_NAME_PREFIX)
					&& fileName.endsWith(RECOMMENDATION_FILE_NAME_EXTENSION)
					&& !recommendationFileNamesToExclude.contains(fileName);
		}
	}
}
