/*
 * Answers an OLAP metadata request by reusing the package metadata path. The data source, catalog,
 * cube and provider code are read from the request, and package content for them is written to a
 * temp file in the run locale. A copy of the request carrying that file path then goes to
 * GenerateModuleMetadataForPackage, and the returned elements are renamed to the OLAP names.
 * Parameters must be extracted before the file is written, and the file is deleted afterwards even
 * when generation fails.
 */
package com.norbevia.xqe.transformation.moser;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqemoser.MoserOlapPackageGenerator;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.dom4j.Element;

/**
 * Generate the metadata response for an OLAP data source
 *
 */
public class GenerateModuleMetadataForOLAP {
	public static final String RESPONSE = "olapMetadataResponse";
	public static final String RESULT = "olapMetadataResult";
	private String cmDataSource;
	private String catalog;
	private String cube;
	private String modelPath;
	private String providerType;

	/**
	 * Generate the response for the OLAP metadata command
	 * 
	 * @param environment
	 *            - the execution environment
	 * @param inFunctionSpec
	 *            - the function spec of input.
	 * @return the element for response function spec of output
	 */
	public static Element generateResponse(ExecutionEnvironment environment, Element inFunctionSpec) {
		GenerateModuleMetadataForOLAP generator = new GenerateModuleMetadataForOLAP();
		try {
			generator.extractCommandParameters(environment, inFunctionSpec);
			generator.setModelPath(LocaleConverter.localeToStr(environment.getRequestEnvironment().getRunLocale()));
			Element functionSpec = generator.createFunctionSpecForPackageMetadata(inFunctionSpec);
			Element response = GenerateModuleMetadataForPackage.generateResponse(environment, functionSpec);
			response.setName(RESPONSE);
			// Expects the package response to contain a packageMetadataResult child, which is
			// renamed.
			Element result = response.element("packageMetadataResult");
			result.setName(RESULT);
			return response;
		} finally {
			generator.deleteTempFile();
		}

	}

	private void deleteTempFile() {
		// modelPath stays null if writing the temp file failed, so there is nothing to delete; the
		// result of delete is ignored.
		if (modelPath != null) {
			File tempFile = new File(modelPath);
			tempFile.delete();
		}
	}

	private void setModelPath(String contentLocale) {

		try {
			modelPath = MoserOlapPackageGenerator.writePackageContentToTempFile(providerType, cmDataSource, catalog, cube,
					contentLocale);
		} catch (IOException e) {
			// Rethrows unchecked and leaves modelPath null.
			throw new XQERuntimeException(e);
		}
	}

	private Element createFunctionSpecForPackageMetadata(Element inFunctionSpec) {
		// Works on a copy, so the caller's request element gains no extra items.
		Element functionSpec = inFunctionSpec.createCopy();

		addParameter("modelPath", modelPath, functionSpec);
		addParameter("packageName", cmDataSource, functionSpec);
		addParameter("version", "4", functionSpec);
		return functionSpec;

	}

	public static void addParameter(String parmName, String parmValue, Element moserFunction) {
		// <item>
		// <name>parmName</name>
		Element item = moserFunction.addElement("item");
		Element name = item.addElement("name");
		name.setText(parmName);

		// <value>parmValue</value>
		// </item>
		Element value = item.addElement("value");
		value.setText(parmValue);
	}

	@SuppressWarnings("unchecked")
	private void extractCommandParameters(ExecutionEnvironment environment, Element functionSpec) {

		// Scan for all the parameters
		List<Element> children = functionSpec.elements();
		// Each child element is turned into a name/value pair. Children without a pair and unknown
		// names are ignored, a repeated name keeps its last value, and a parameter that is absent
		// stays null.
		int size = children.size();

		for (int i = 0; i < size; i++) {
			Element child = children.get(i);
			Pair keyValue = MoserCommandUtil.getNameAndValueMap(child);

			if (keyValue != null) {
				if ("cmDataSource".equals(keyValue.getFirst())) {
					cmDataSource = (String) keyValue.getSecond();
				} else if ("catalog".equals(keyValue.getFirst())) {
					catalog = (String) keyValue.getSecond();
				} else if ("cube".equals(keyValue.getFirst())) {
					cube = (String) keyValue.getSecond();
				} else if ("providerCode".equals(keyValue.getFirst())) {
					providerType = (String) keyValue.getSecond();
				}

			}
		}

	}

}
