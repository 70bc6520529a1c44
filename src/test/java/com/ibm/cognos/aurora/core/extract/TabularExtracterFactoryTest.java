/*
 * Writes an xlsx workbook with Apache POI, imports it through extract and checks the resulting
 * Sales data set: its data source type, row count, column names, the type of Region and one cell.
 * extract creates the extracter through the factory and closes it, leaving the context for the
 * caller to dispose; cell opens and closes a reader for a single value. An unknown extension must
 * fail at factory creation.
 */
package com.ibm.cognos.aurora.core.extract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.cognos.aurora.api.importer.ImportException;
import com.ibm.cognos.aurora.api.importer.importspec.EDocumentType;
import com.ibm.cognos.aurora.api.model.datatype.BaseDataType;
import com.ibm.cognos.aurora.core.bvt.IBVColumnReader;
import com.ibm.icu.util.ULocale;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Importing a document into data sets, as the importer does: the factory picks the extracter by the file's extension. */
class TabularExtracterFactoryTest {

	@TempDir
	Path dir;

	/**
	 * The extracter is closed even if extraction throws; the caller must dispose the returned
	 * context.
	 */
	private ExtractionContext extract(File file) {
		ExtractionContext context = new ExtractionContext(dir.toString(), ULocale.ENGLISH, Arrays.asList("", "NULL"));
		TabularExtracter extracter = TabularExtracterFactory.create(file.getName(), file, EDocumentType.AUTO);
		try {
			extracter.extractDatasets(context);
		} finally {
			extracter.close();
		}
		return context;
	}

	private static String cell(TabularDataset ds, int col, long row) throws Exception {
		IBVColumnReader r = ds.getColumn(col).getColumnData().openReader();
		try {
			return r.get(row).stringValue();
		} finally {
			r.close();
		}
	}

	@Test
	void importsSpreadsheetSheetAsDataset() throws Exception {
		File xlsx = dir.resolve("sales.xlsx").toFile();
		try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(xlsx)) {
			Sheet sheet = wb.createSheet("Sales");
			// A heading row, then two data rows with text regions and numeric amounts.
			Object[][] rows = { { "Region", "Amount" }, { "East", 10.5 }, { "West", 4.0 } };
			for (int i = 0; i < rows.length; i++) {
				Row row = sheet.createRow(i);
				for (int j = 0; j < rows[i].length; j++) {
					if (rows[i][j] instanceof String) {
						row.createCell(j).setCellValue((String) rows[i][j]);
					} else {
						row.createCell(j).setCellValue((Double) rows[i][j]);
					}
				}
			}
			wb.write(out);
		}

		ExtractionContext context = extract(xlsx);
		try {
			TabularDataset ds = context.getDataset("Sales");
			// The .xlsx file is reported as Excel07File.
			assertEquals("Excel07File", context.getDataSourceType());
			// Two rows, the headings not counted.
			assertEquals(2, ds.getRowCount());
			assertEquals("Region", ds.getColumn(0).getName());
			assertEquals("Amount", ds.getColumn(1).getName());
			assertEquals(BaseDataType.STRING, ds.getColumn(0).getDataType().getBaseType());
			assertEquals("West", cell(ds, 0, 1));
		} finally {
			context.dispose();
		}
	}

	@Test
	void rejectsUnknownExtension() {
		// create must throw for .doc before any file is read; the file does not even exist.
		assertThrows(ImportException.class,
				() -> TabularExtracterFactory.create("notes.doc", dir.resolve("notes.doc").toFile(), EDocumentType.AUTO));
	}
}
