/*
 * Writes small workbooks with Apache POI and imports them as data sets, and copies disk columns.
 * write fills a sheet named Sales from rows of text, with row 0 as the headings; importCell
 * extracts the file through the factory, checks the first heading and reads one cell of the Sales
 * data set, disposing the context afterwards. The last test copies a sequential disk column into a
 * random-access one and reads a record back by index.
 */
package com.ibm.cognos.aurora.core.extract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.cognos.aurora.api.importer.importspec.EDocumentType;
import com.ibm.cognos.aurora.api.model.value.ValueFactory;
import com.ibm.cognos.aurora.core.bvt.IBVColumnAppender;
import com.ibm.cognos.aurora.core.bvt.IBVColumnReader;
import com.ibm.cognos.aurora.core.bvt.disk.DiskBVColumn;
import com.ibm.icu.util.ULocale;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Importing spreadsheets into data sets, and the disk columns that hold them. */
class SpreadsheetImportTest {

	@TempDir
	Path dir;

	/**
	 * Every cell is written as text; the workbook is closed even when writing fails.
	 */
	private File write(Workbook wb, String name, String[][] rows) throws Exception {
		File file = dir.resolve(name).toFile();
		try (OutputStream out = new FileOutputStream(file)) {
			Sheet sheet = wb.createSheet("Sales");
			for (int i = 0; i < rows.length; i++) {
				Row row = sheet.createRow(i);
				for (int j = 0; j < rows[i].length; j++) {
					row.createCell(j).setCellValue(rows[i][j]);
				}
			}
			wb.write(out);
		} finally {
			wb.close();
		}
		return file;
	}

	/**
	 * row counts data rows only, so 0 is the first row below the headings; the first heading must
	 * be Region.
	 */
	private String importCell(File file, int col, long row) throws Exception {
		ExtractionContext context = new ExtractionContext(dir.toString(), ULocale.ENGLISH, Arrays.asList("", "NULL"));
		try {
			TabularExtracter extracter = TabularExtracterFactory.create(file.getName(), file, EDocumentType.AUTO);
			try {
				extracter.extractDatasets(context);
			} finally {
				extracter.close();
			}
			TabularDataset ds = context.getDataset("Sales");
			assertEquals("Region", ds.getColumn(0).getName());
			IBVColumnReader r = ds.getColumn(col).getColumnData().openReader();
			try {
				return r.get(row).stringValue();
			} finally {
				r.close();
			}
		} finally {
			context.dispose();
		}
	}

	@Test
	void importsWorkbookWrittenWithInlineStrings() throws Exception {
		// The streaming workbook writes its text cells as inline strings.
		File xlsx = write(new SXSSFWorkbook(), "sales.xlsx", new String[][] { { "Region", "Product" }, { "East", "Tea" } });
		// Data row 0, column 1.
		assertEquals("Tea", importCell(xlsx, 1, 0));
	}

	@Test
	void dropsTextCellRightAfterLastHeading() throws Exception {
		// The third cell "note" lies past the last heading; column 1 must still read Tea.
		File xls = write(new HSSFWorkbook(), "sales.xls", new String[][] { { "Region", "Product" }, { "East", "Tea", "note" } });
		assertEquals("Tea", importCell(xls, 1, 0));
	}

	@Test
	void copiesSequentialDiskColumnIntoRandomAccessColumn() throws Exception {
		// false builds the sequential column and true the random-access one, as the test's name
		// pairs them.
		DiskBVColumn source = new DiskBVColumn(dir.resolve("seq.dat").toString(), false);
		IBVColumnAppender appender = source.openAppender();
		appender.append(ValueFactory.createString("first"));
		appender.append(ValueFactory.createString("second"));
		appender.close();

		DiskBVColumn dest = new DiskBVColumn(dir.resolve("ra.dat").toString(), true);
		// The copy must keep both records and allow reading record 1 by index.
		dest.copyFrom(source);

		IBVColumnReader r = dest.openReader();
		try {
			assertEquals(2, dest.getRecordCount());
			assertEquals("second", r.get(1).stringValue());
		} finally {
			r.close();
		}
	}
}
