/*
 * Reads an Excel 2007+ workbook with Apache POI's streaming SAX approach and turns each worksheet
 * into a tabular dataset of the extraction context. extractDatasets opens the package, loads the
 * workbook's shared strings and styles once, and passes each sheet stream to processSheet, which
 * runs an XlsxSheetHandler over it. The handler treats the first row element of a sheet as column
 * headings and adds a column to the current dataset for each. For later rows it buffers cells in
 * an array sized to those columns and appends the array at each row end. mContext, mCurrentDataet
 * and mCurrentAppender are shared between the outer class and the handler, so extractDatasets must
 * set them before each sheet is parsed.
 */
package com.ibm.cognos.aurora.core.extract;

import com.ibm.cognos.aurora.api.importer.ImportException;
import com.ibm.cognos.aurora.api.model.datatype.DataTypes;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.ValueFactory;
import com.ibm.cognos.aurora.api.model.value.decor.ValueDecorations;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XLSXExtracter extends TabularExtracter
{
    /**
     * Only stores the path; the package is not opened until extractDatasets runs.
     */
    public XLSXExtracter(String filename)
    {
        mSourceFilePath = filename;
    }

    public XLSXExtracter(File localDataFile)
    {
        mSourceFilePath = localDataFile.getPath();
    }

    /**
     * Any Exception raised while reading, including POI, SAX and handler failures, is rethrown
     * wrapped in an ImportException, and the package is still closed in the finally block.
     */
    @Override
    public void extractDatasets(ExtractionContext aContext)
    {
        // Each sheet becomes its own dataset. mCurrentDataet and mCurrentAppender are replaced per
        // sheet, each appender is closed once its sheet is parsed, and finally closes any left open.
        aContext.setDataSourceType("Excel07File");
        
        // The handler reads mContext for the locale and for null-value checks, so it must be
        // assigned before the first sheet is parsed.
        mContext = aContext;
        OPCPackage pkg = null;
        try {
            pkg = OPCPackage.open(mSourceFilePath, PackageAccess.READ);
            XSSFReader xssfReader = new XSSFReader(pkg);
            // Shared strings and styles belong to the whole workbook, so they are loaded once and
            // handed to the handler of every sheet.
            SharedStringsTable sst = xssfReader.getSharedStringsTable();
            StylesTable st = xssfReader.getStylesTable();

            // The cast is needed because getSheetName exists only on SheetIterator, and it names
            // the sheet returned by the latest next(), so it must be called after next.
            XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
            while (iter.hasNext()) {
                InputStream inStream = iter.next();
                String nameSheet = iter.getSheetName();
                // The new dataset starts without columns; the handler adds them from the sheet's
                // header row.
                mCurrentDataet = aContext.createDataset(nameSheet, "WorkSheet");
                processSheet(st, sst, inStream);
                // The appender is only opened when the header row ends, so a sheet without rows
                // leaves it null here.
                if (mCurrentAppender != null) {
                    mCurrentAppender.close();
                    mCurrentAppender = null;
                }
                inStream.close();
            }
        } catch (Exception ex) {
            throw new ImportException(ex);
        } finally {
            // Covers a failure partway through a sheet, when the loop has not yet closed that
            // sheet's appender.
            if (mCurrentAppender != null) {
                mCurrentAppender.close();
            }
            if (null != pkg) {
                try {
                    pkg.close();
                } catch (IOException ex) {
                    // A failure to close the package is printed rather than thrown, so it cannot
                    // replace the outcome of the extraction or the exception already in flight.
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void close()
    {
    }

    /**
     * A fresh parser and handler are built for each sheet, so row and column tracking restarts at
     * -1 for every sheet.
     */
    private void processSheet(StylesTable styles, SharedStringsTable strings,
            InputStream sheetInputStream) throws Exception
    {
        InputSource sheetSource = new InputSource(sheetInputStream);
        SAXParserFactory saxFactory = SAXParserFactory.newInstance();
        // Keep external entities and DTDs out of the sheet parse
        saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        SAXParser saxParser = saxFactory.newSAXParser();
        XMLReader sheetParser = saxParser.getXMLReader();
        ContentHandler handler = new XlsxSheetHandler(styles, strings);
        sheetParser.setContentHandler(handler);
        sheetParser.parse(sheetSource);
    }

    /**
     * Tracks a sheet through SAX callbacks: a c element sets the current column and the value
     * type, text inside v or is is collected, and each value is stored at the end of its element,
     * either as a heading or into the row buffer.
     */
    private class XlsxSheetHandler extends DefaultHandler
    {
        public XlsxSheetHandler(StylesTable styles, SharedStringsTable strings)
        {
            mStylesTable = styles;
            mSharedStringsTable = strings;
            mValue = new StringBuilder();
            // Cells count as plain numbers until a c element sets their type.
            mCurrDataType = EDataType.eNumber;
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes)
                throws SAXException
        {
            if ("row".equals(name)) {
                // Only the first row element of the sheet sees mCurrRowIndex still at -1, so that
                // row is the header whatever its r number is.
                mIsCurrFirstRow = (mCurrRowIndex == -1);

                // The r attribute is the 1-based row number; if it is absent, Integer.parseInt
                // receives null and throws NumberFormatException.
                int nextRowIndex = Integer.parseInt(attributes.getValue("r"));
                if (nextRowIndex > SpreadsheetVersion.EXCEL2007.getMaxRows()) {
                    throw new ImportException("Row index out of range: " + nextRowIndex);
                }
                // The header row is skipped here because the row buffer does not exist until the
                // header row ends.
                if (!mIsCurrFirstRow) {
                    skipRowsIfNeeded(nextRowIndex);
                }
                mCurrRowIndex = nextRowIndex;
            }
            else if ("is".equals(name) || "v".equals(name)) {
                // The buffer is emptied at the start of each value, so text from earlier elements
                // never enters the next value.
                mIsParsingValue = true;
                mValue.setLength(0);
            }
            else if ("c".equals(name)) {
                // The cell's own reference, such as "B3", gives its column.
                mCurrColIndex = determineColumnIndex(attributes.getValue("r"));
                if (mCurrColIndex >= SpreadsheetVersion.EXCEL2007.getMaxColumns()) {
                    throw new ImportException("Column index out of range: " + mCurrColIndex);
                }
                // Type and format are reset for every cell, so a style from one cell cannot carry
                // over to the next.
                determineCurrValueInfo(attributes);
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException
        {
            if ("row".equals(name)) {
                if (!mIsCurrFirstRow) {
                    addRow();
                }
                else {
                    mIsCurrFirstRow = false;
                    // The row buffer has one slot per heading, so it fixes how many columns each
                    // later row may fill.
                    mCurrentRow = new IValue[mCurrentDataet.numColumns()];
                    mCurrentAppender = mCurrentDataet.openAppender();
                }
            }
            else if ("v".equals(name) || "is".equals(name)) {
                // Uses the type set when the c element started and the text collected since the v
                // or is element started.
                IValue cellValue = getCellValue();

                if (mIsCurrFirstRow) {
                    addDataItem(cellValue.toString());
                }
                else {
                    recordDataPoint(cellValue);
                }
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            if (mIsParsingValue) {
                mValue.append(ch, start, length);
            }
        }

        /**
         * Letters act as bijective base 26: for "AB7" the loop goes from -1 to ((-1 + 1) * 26) + 0
         * = 0, then to ((0 + 1) * 26) + 1 = 27. Only uppercase letters map correctly, since each
         * is offset from 'A'. With no digit in the reference, firstDigit stays -1 and substring
         * throws.
         */
        private int determineColumnIndex(String cellCoordinate)
        {
            // The cell reference string for column index is A to Z and alphabet index starts from 0
            // (A = 0, ..., Z = 25)
            // For two-character columns, the reference is calculated:
            // ((Index of character 1) + 1) * 26) + (index of character 2)
            // For example, the location of AA15 is ((0 + 1) * 26) + 0 = 26
            // The location of BH109 is ((1 + 1) * 26) + 7 = 59
            // For three-character columns, the reference is calculated by:
            // ((Index of character 1) + 1) * 26 * 26) + ((index of character 2) + 1) * 26) + (index
            // of character 3)
            // For example, the location of CAH12 is ((2 + 1) * 26 * 26) + ((0 + 1) * 26) + 7 =
            // 2061
            // The loop below applies this rule one letter at a time.
            int firstDigit = -1;
            for (int idx = 0; idx < cellCoordinate.length(); idx++) {
                if (Character.isDigit(cellCoordinate.charAt(idx))) {
                    firstDigit = idx;
                    break;
                }
            }
            final String colID = cellCoordinate.substring(0, firstDigit);
            int column = -1;
            for (int i = 0; i < colID.length(); ++i) {
                int c = colID.charAt(i);
                column = ((column + 1) * 26) + c - 'A';
            }
            return column;
        }

        /**
         * The t attribute picks the type; the s style is read only when t is absent or not one of
         * the listed codes, meaning a numeric cell, and its format string falls back to POI's
         * built-in format table for that index.
         */
        private void determineCurrValueInfo(Attributes colAttributes)
        {
            mCurrDataType = EDataType.eNumber;
            mCurrFormatIndex = -1;
            mCurrFormatString = null;
            String cellType = colAttributes.getValue("t");
            String cellStyleStr = colAttributes.getValue("s");

            if ("b".equals(cellType)) {
                mCurrDataType = EDataType.eBool;
            }
            else if ("e".equals(cellType)) {
                mCurrDataType = EDataType.eError;
            }
            else if ("inlineStr".equals(cellType)) {
                mCurrDataType = EDataType.eInlineStr;
            }
            else if ("s".equals(cellType)) {
                mCurrDataType = EDataType.eString;
            }
            else if ("str".equals(cellType)) {
                mCurrDataType = EDataType.eFormula;
            }
            else if (cellStyleStr != null) {
                // It's a number, but almost certainly one with a special style or format
                int styleIndex = Integer.parseInt(cellStyleStr);
                XSSFCellStyle style = mStylesTable.getStyleAt(styleIndex);
                mCurrFormatIndex = style.getDataFormat();
                mCurrFormatString = style.getDataFormatString();
                if (mCurrFormatString == null) {
                    mCurrFormatString = BuiltinFormats.getBuiltinFormat(mCurrFormatIndex);
                }
            }
        }

        private IValue getCellValue()
        {
            String sValue = mValue.toString();
            IValue result = null;

            switch (mCurrDataType) {
            case eBool:
                // Only a leading '1' gives true; any other first character gives false.
                char first = sValue.charAt(0);
                result = ValueFactory.createBoolean(first == '1');
                break;

            case eFormula:
                // This is a formula value
                double dValue = canBeTreatedAsNumber(sValue);
                if (!Double.isNaN(dValue)) {
                    result = XLSExtracterCommon.hasDecimalPortion(dValue) ? ValueFactory.createDouble(dValue)
                            : ValueFactory.createLong((long) dValue);
                }
                else {
                    result = ValueFactory.createString(sValue);
                }
                break;

            case eInlineStr:
                // TODO: is this code reachable?
                XSSFRichTextString rts1 = new XSSFRichTextString(sValue);
                result = ValueFactory.createString(rts1.toString());
                break;

            case eString:
                // lookup the index as a string
                int idx = Integer.parseInt(sValue);
                XSSFRichTextString rts2 = new XSSFRichTextString(mSharedStringsTable
                        .getEntryAt(idx));
                String cleanedValue = ExtractionContext.sanitizeDataText(rts2.toString());
                // Text the context recognises as a null marker after sanitising becomes a null
                // string value.
                result = mContext.isNullValue(cleanedValue) ? ValueFactory.createString(null)
                        : ValueFactory.createString(cleanedValue);
                break;

            case eNumber:
                result = makeValueForNumber(Double.parseDouble(sValue));
                break;

            case eError:
                // TODO: can't find way to make value for this error.
                // For now, result = null
                break;

            default:
                System.out.println("****Unexpected cell type: " + mCurrDataType);
                System.out.println("row#: " + mCurrRowIndex + "col#: " + mCurrColIndex);
                break;
            }
            return result;
        }

        /**
         * Checks run in order: date and time first, then currency, then plain number. For example
         * 45000.5 with format "m/d/yy h:mm" contains both "yy" and "h" and becomes a timestamp.
         * Decorations go on the column, so the format of any one cell decorates the whole column.
         */
        private IValue makeValueForNumber(double dValue)
        {
            TabularDataset.ColumnInfo colInfo = mCurrentDataet.getColumn(mCurrColIndex);
            IValue result = null;

            // Date and time checks apply only when POI accepts the number as an Excel date serial.
            boolean isValidDate = HSSFDateUtil.isValidExcelDate(dValue);
            boolean hasDate = isValidDate && XLSExtracterCommon.hasDateFormatting(mCurrFormatString);
            boolean hasTime = isValidDate && XLSExtracterCommon.hasTimeFormatting(mCurrFormatString);
            if (hasDate) {
                if (hasTime) {
                    // If the format has both date and time, treat it as a timestamp.
                    result = ValueFactory.createTimestamp(HSSFDateUtil.getJavaDate(dValue));
                }
                else {
                    // There's only a date part, ignore the time part.
                    result = ValueFactory.createDate(HSSFDateUtil.getJavaDate(dValue));
                }
            }
            else if (hasTime) {
                // There is only a time part, ignore the date part.
                result = ValueFactory.createTime(HSSFDateUtil.getJavaDate(dValue));
            }
            else if (XLSExtracterCommon.hasCurrencyFormatting(mCurrFormatString)) {
                // Keeps four digits after the whole part: 1234.5678912 has precision 11 and scale
                // 7, so 4 whole digits and precision 8, giving 1234.5679. For 0.0000012 the whole
                // digits are -5, the new precision is -1, and setScale(4) gives 0.0000.
                // MathContext rounds HALF_UP.
                BigDecimal bd = BigDecimal.valueOf(dValue);
                int wholeDigits = bd.precision() - bd.scale();
                int newPrecision = wholeDigits + 4; // keep four digits past the whole part
                result = ValueFactory.createDecimal(newPrecision > 0
                    ? bd.round(new MathContext(newPrecision))
                    : bd.setScale(4, RoundingMode.HALF_UP));

                // Each currency found in the format, or the locale's default currency, adds a
                // currency decoration to the column.
                for (com.ibm.icu.util.Currency curr : XLSExtracterCommon.extractCurrenciesFromFormat(
                        mCurrFormatString, mContext.getLocale())) {
                    colInfo.addValueDecoration(ValueDecorations.getCurrencyDecoration(curr));
                }
            }
            else {
                // Can't determine magnitude by column format, determine by the value's actual
                // components
                if (XLSExtracterCommon.hasDecimalPortion(dValue)) {
                    // A value counts as fractional only when its fractional part exceeds 1e-8, so
                    // 3.0 becomes Long 3 and 2.5 stays a Double.
                    result = ValueFactory.createDouble(dValue);
                }
                else {
                    result = ValueFactory.createLong((long) dValue);
                }

                if (XLSExtracterCommon.hasPercentFormatting(mCurrFormatString)) {
                    colInfo.addValueDecoration(ValueDecorations.getPercentDecoration('%'));
                }
            }

            // Only numeric results get the thousands separator decoration; the format test
            // requires digit placeholders on both sides of the last comma.
            if (result.getType().isNumeric()
                    && XLSExtracterCommon.hasThousandsGroupedFormatting(mCurrFormatString)) {
                colInfo.addValueDecoration(ValueDecorations.geThousandsSeparatorDecoration(','));
            }
            return result;
        }

        /**
         * NaN serves as the "not a number" marker, so formula text reading "NaN" also ends up as a
         * string value.
         */
        private double canBeTreatedAsNumber(String value)
        {
            double out = Double.NaN;
            try {
                out = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                // ignore and just return NaN
            }
            return out;
        }

        /**
         * The buffer is cleared after appending, so cells missing from the next row come out as
         * null.
         */
        private void addRow()
        {
            mCurrentAppender.appendRow(mCurrentRow);
            for (int i = 0; i < mCurrentRow.length; ++i) {
                mCurrentRow[i] = null;
            }
        }

        /**
         * Fills gaps in row numbers with empty rows: going from row 3 to row 6 gives rowsSkipped
         * 3, and the loop appends two all-null rows for rows 4 and 5.
         */
        private void skipRowsIfNeeded(int newRowIndex)
        {
            int rowsSkipped = newRowIndex - mCurrRowIndex;
            for (int i = 0; i < mCurrentRow.length; ++i) {
                mCurrentRow[i] = null;
            }

            for (; rowsSkipped > 1; --rowsSkipped) {
                mCurrentAppender.appendRow(mCurrentRow);
            }
        }

        /**
         * A data cell to the right of the last heading column has no slot in the buffer and ends
         * the import with an error.
         */
        private void recordDataPoint(IValue dataValue)
        {
            if (mCurrColIndex >= mCurrentRow.length) {
                throw new ImportException(
                        "The data format currently supported is limited to a single "
                                + "table per sheet, and the column heading must appear on the first row. "
                                + "Please check you dataset!");
            }

            mCurrentRow[mCurrColIndex] = dataValue;
        }

        /**
         * Columns with no heading cell before this one get generic "Column" names: with headings
         * at A and C, numColumns is 1 when C (index 2) arrives, so one filler is added for B
         * before C's heading. All names pass through the outer helper's name set, which lives as
         * long as this extracter.
         */
        private void addDataItem(String heading)
        {
            int firstColIdx = 0;
            String uniqueHeading = null;
            for (int i = mCurrentDataet.numColumns(); i < mCurrColIndex - firstColIdx; ++i) {
                uniqueHeading = mHelper.makeNameUnique("Column");
                mCurrentDataet.addColumn(uniqueHeading, DataTypes.getUnknownType());
            }

            heading = ExtractionContext.sanitizeLabelText(heading);
            uniqueHeading = mHelper.makeNameUnique(heading);
            mCurrentDataet.addColumn(uniqueHeading, DataTypes.getUnknownType());
        }

        private StylesTable mStylesTable;
        private SharedStringsTable mSharedStringsTable;
        private boolean mIsParsingValue;
        private StringBuilder mValue;
        /**
         * Null until the header row ends; after that it is reused for every data row.
         */
        private IValue[] mCurrentRow;
        private boolean mIsCurrFirstRow = false;
        /**
         * -1 means no row has been seen yet in this sheet.
         */
        private int mCurrRowIndex = -1;
        private int mCurrColIndex = -1;
        private EDataType mCurrDataType;
        private short mCurrFormatIndex;
        private String mCurrFormatString;
    }

    /**
     * One constant per cell kind that determineCurrValueInfo tells apart from the t attribute;
     * eNumber also covers cells without t.
     */
    private enum EDataType
    {
        eBool,
        eError,
        eFormula,
        eInlineStr,
        eNumber,
        eString
    }

    private final String mSourceFilePath;
    private ExtractionContext mContext;
    private TabularDataset mCurrentDataet;
    private TabularDatasetAppender mCurrentAppender;
    private XLSExtracterCommon mHelper = new XLSExtracterCommon();
}
