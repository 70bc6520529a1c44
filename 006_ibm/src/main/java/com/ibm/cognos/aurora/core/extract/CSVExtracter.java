package com.ibm.cognos.aurora.core.extract;

import com.ibm.cognos.aurora.api.importer.ImportException;
import com.ibm.cognos.aurora.api.model.datatype.DataTypes;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.decor.IValueDecoration;
import com.ibm.cognos.aurora.core.extract.parser.ParseResult;
import com.ibm.cognos.aurora.core.util.UniqueNameSet;
import com.ibm.norbevia.aurora.core.io.FileEncodingDetector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Reads a delimited text file into one data set named after the file. The character set is
 * detected, the delimiter is the one of ',', ';', tab and '|' found most often in the first line,
 * fields may be quoted ("" stands for a quote, and quoted fields may span lines), and the first
 * record holds the column headings. Each field is parsed to the type its text shows.
 */
public class CSVExtracter extends TabularExtracter {

	private static final char[] DELIMITERS = { ',', ';', '\t', '|' };
	private static final char QUOTE = '"';

	private final File mLocalDataFile;

	public CSVExtracter(File localDataFile) {
		mLocalDataFile = localDataFile;
	}

	@Override
	public void extractDatasets(ExtractionContext context) {
		context.setDataSourceType("CSVFile");
		try {
			Charset charset = FileEncodingDetector.detectCharset(mLocalDataFile);
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(mLocalDataFile), charset));
			try {
				String firstLine = in.readLine();
				if (firstLine == null) {
					throw new ImportException("The file is empty: " + mLocalDataFile.getName());
				}
				// A byte order mark the decoder keeps would otherwise stay at the front of the
				// first heading.
				if (firstLine.length() > 0 && firstLine.charAt(0) == '\uFEFF') {
					firstLine = firstLine.substring(1);
				}
				// Only the first line decides the delimiter; a heading line with none of the
				// candidates gives ','.
				char delimiter = detectDelimiter(firstLine);
				// The first line is handed back so a quoted heading that spans lines is continued
				// from the reader.
				extract(context, in, delimiter, readRecord(in, delimiter, firstLine));
			} finally {
				in.close();
			}
		} catch (IOException ex) {
			throw new ImportException(ex);
		}
	}

	private void extract(ExtractionContext context, BufferedReader in, char delimiter, List<String> headers) throws IOException {
		// The data set is named after the file without its extension, so "sales.csv" gives
		// "sales".
		TabularDataset ds = context.createDataset(FilenameUtils.getBaseName(mLocalDataFile.getName()), "CSVFile");
		UniqueNameSet names = new UniqueNameSet();
		for (int i = 0; i < headers.size(); i++) {
			ds.addColumn(names.insert(heading(headers.get(i), i)), DataTypes.getUnknownType());
		}
		ParseResult parsed = new ParseResult();
		List<String> record;
		TabularDatasetAppender appender = null;
		try {
			while ((record = readRecord(in, delimiter, null)) != null) {
				// A line with no characters reads as one empty field and adds no row; a line of
				// spaces is still a row.
				if (record.size() == 1 && record.get(0).length() == 0) {
					continue; // blank line
				}
				// The open appender was sized for the old column count, so it is closed here and
				// reopened below with one appender per column.
				if (record.size() > ds.numColumns()) {
					// a longer row adds columns; rows already written get nulls in them
					if (appender != null) {
						appender.close();
						appender = null;
					}
					for (int i = ds.numColumns(); i < record.size(); i++) {
						ds.addColumn(names.insert(heading("", i)), DataTypes.getUnknownType());
					}
				}
				// The row is sized to all columns, so a shorter record leaves trailing nulls that
				// the appender stores as null values.
				IValue[] row = new IValue[ds.numColumns()];
				for (int i = 0; i < record.size(); i++) {
					context.parseValue(ExtractionContext.sanitizeDataText(record.get(i)), parsed);
					row[i] = parsed.getValue();
					TabularDataset.ColumnInfo colInfo = ds.getColumn(i);
					// Every field's decorations are added to its column, so one decorated value
					// marks the whole column.
					for (IValueDecoration d : parsed.getDecorations()) {
						colInfo.addValueDecoration(d);
					}
				}
				// Opened lazily so a file with only headings never opens one, and reopened after
				// columns were added.
				if (appender == null) {
					appender = ds.openAppender();
				}
				appender.appendRow(row);
			}
		} finally {
			if (appender != null) {
				appender.close();
			}
		}
	}

	private static String heading(String text, int index) {
		String h = ExtractionContext.sanitizeLabelText(text);
		// An empty heading becomes its 1-based position, so an empty third heading gives "Column
		// 3".
		return h.length() == 0 ? "Column " + (index + 1) : h;
	}

	/**
	 * @return the delimiter found most often outside quotes in the line (',' when none is).
	 */
	static char detectDelimiter(String line) {
		// Quotes toggle a flag so delimiters inside a quoted heading are not counted.
		int[] counts = new int[DELIMITERS.length];
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == QUOTE) {
				quoted = !quoted;
			} else if (!quoted) {
				for (int d = 0; d < DELIMITERS.length; d++) {
					if (c == DELIMITERS[d]) {
						counts[d]++;
					}
				}
			}
		}
		int best = 0;
		// Only a strictly higher count wins, so ties go to the earlier candidate: "a;b,c" gives
		// ','.
		for (int d = 1; d < DELIMITERS.length; d++) {
			if (counts[d] > counts[best]) {
				best = d;
			}
		}
		return DELIMITERS[best];
	}

	/**
	 * Reads one record (quoted fields may hold delimiters, doubled quotes and line breaks).
	 *
	 * @param firstLine the record's first line when it was read already, else null
	 * @return the fields, or null at the end of the file
	 */
	static List<String> readRecord(BufferedReader in, char delimiter, String firstLine) throws IOException {
		// A quote anywhere in an unquoted field starts quoting, so ab"c,d"e reads as one field
		// abc,de.
		String line = firstLine != null ? firstLine : in.readLine();
		if (line == null) {
			return null;
		}
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		while (true) {
			for (int i = 0; i < line.length(); i++) {
				char c = line.charAt(i);
				if (quoted) {
					if (c == QUOTE) {
						// A doubled quote inside quotes gives one quote character; a quote at the
						// end of a line closes the quote.
						if (i + 1 < line.length() && line.charAt(i + 1) == QUOTE) {
							field.append(QUOTE);
							i++;
						} else {
							quoted = false;
						}
					} else {
						field.append(c);
					}
				} else if (c == QUOTE) {
					quoted = true;
				} else if (c == delimiter) {
					fields.add(field.toString());
					field.setLength(0);
				} else {
					field.append(c);
				}
			}
			if (!quoted) {
				break;
			}
			line = in.readLine();
			if (line == null) {
				break; // unterminated quote: the field ends with the file
			}
			// The line break inside quotes is kept as '\n' whatever the file used, since readLine
			// drops it.
			field.append('\n');
		}
		// The last field is always added, so "a," gives two fields and an empty line gives one
		// empty field.
		fields.add(field.toString());
		return fields;
	}

	@Override
	public void close() {
		// nothing is held open between calls
	}

}
