/*
 * Chooses a TabularExtracter for a file: an explicit document type is used as given, while null or
 * AUTO is resolved from the file name's extension, and the matching extracter is built over the
 * local data file. A name that maps to no supported type raises ImportException.
 */
package com.ibm.cognos.aurora.core.extract;

import com.ibm.cognos.aurora.api.importer.ImportException;
import com.ibm.cognos.aurora.api.importer.importspec.EDocumentType;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

/**
 * Helper for creating tabular extracters.
 */
public final class TabularExtracterFactory {

	public static TabularExtracter create(String originalFileName, EDocumentType docType) throws ImportException {
		// The original file name also serves as the local file path.
		return create(originalFileName, new File(originalFileName), docType);
	}

	public static TabularExtracter create(String originalFileName, File localDataFile, EDocumentType docType)
			throws ImportException {
		// A missing file name fails with IllegalArgumentException only here, when the type has to
		// be inferred.
		if (null == docType || EDocumentType.AUTO == docType) {
			docType = determineDocType(originalFileName);
			if (null == docType) {
				throw new ImportException("Unsupported document type: " + originalFileName);
			}
		}

		switch (docType) {
		case CSV:
			return new CSVExtracter(localDataFile);

		case EXCEL97:
			return new XLSExtracter(localDataFile);

		case EXCEL07:
			return new XLSXExtracter(localDataFile);

		case XML:
			return new XMLExtracter(localDataFile);

		case AUTO:
		default:
			throw new ImportException("Unsupported document type: " + originalFileName);
		}
	}

	private static EDocumentType determineDocType(String fileName) {
		if (null == fileName || 0 == fileName.length()) {
			throw new IllegalArgumentException("File name was missing");
		}

		// The extension is lower-cased, so "Report.XLSX" gives "xlsx" and EXCEL07; ".txt" files
		// are read as CSV.
		String extension = FilenameUtils.getExtension(fileName).toLowerCase();

		if (0 == extension.length()) {
			return null;
		} else if ("csv".equals(extension) || "txt".equals(extension)) {
			return EDocumentType.CSV;
		} else if ("xls".equals(extension)) {
			return EDocumentType.EXCEL97;
		} else if ("xlsx".equals(extension)) {
			return EDocumentType.EXCEL07;
		} else if ("xml".equals(extension)) {
			return EDocumentType.XML;
		} else {
			return null;
		}
	}

	private TabularExtracterFactory() {
	}

}
