package com.norbevia.xqe.util.datasets;

import com.norbevia.cm.plugin.Interface.CMDataSetPlugin;
import com.norbevia.xqe.ast.sql.parser.SQLProcessor;
import com.norbevia.xqe.config.XQECCLConfigurationFactory;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.relational.dataset.RowTypeHelper;
import com.norbevia.xqe.util.io.TempFileUtil;
import com.norbevia.xqebifw.config.CCLConfigurationFactoryImpl;
import com.ibm.bi.org.apache.hadoop.io.CryptoProvider;
import com.ibm.bi.org.apache.hadoop.io.ICryptoProvider;
import com.ibm.bi.platform.datasetutils.converters.ConverterOptions;
import com.ibm.bi.platform.datasetutils.metadata.Column;
import com.ibm.bi.platform.datasetutils.metadata.ColumnMetadata;
import com.ibm.bi.platform.datasetutils.metadata.RowSchema;
import com.ibm.bi.platform.datasetutils.metadata.TabularRowSchema;
import com.ibm.bi.platform.datasetutils.metadata.types.DecimalType;
import com.ibm.bi.platform.datasetutils.metadata.types.EIntrinsicType;
import com.ibm.bi.platform.datasetutils.metadata.types.Type;
import com.ibm.bi.platform.datasetutils.parquet.DatasetParquetReadHelper;
import com.ibm.bi.platform.datasetutils.parquet.DatasetParquetReaderBuilder;
import com.ibm.bi.platform.datasetutils.parquet.DatasetParquetWriterBuilder;
import com.ibm.bi.platform.datasetutils.parquet.ParquetVersionEnum;
import com.ibm.bi.platform.datasetutils.utils.ArrayRecord;
import com.ibm.bi.platform.datasetutils.utils.MetadataUtils;
import com.ibm.bi.platform.datasetutils.utils.ReadableRecord;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.parquet.column.ParquetProperties;
import org.apache.parquet.format.Util;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * Plugin that turns a Parquet stream into a gzip stream (Parquet footer, row type SQL text, then
 * encoded rows), and turns such a stream back into Parquet.
 */
public class DatasetUtil implements CMDataSetPlugin
{
    private static final String PARQUET = ".parquet";
    private final XQEConfiguration configuration;

    /**
     * Builds the configuration and installs the configured crypto provider once per instance; any
     * failure, including a missing class name, is rethrown as XQERuntimeException.
     */
    public DatasetUtil() {
        XQECCLConfigurationFactory.initialize( new CCLConfigurationFactoryImpl() );
        configuration = XQEConfigurationManager.getInstance().getOrCreateXQEConfiguration();
        try{
            String className = configuration.getStringProperty("DependencyInjection.CryptoProvider[@name]", null );
            // The class name comes from configuration with no default, so a missing entry makes
            // Class.forName fail here.
            @SuppressWarnings("unchecked") Class<ICryptoProvider> clazz = (Class<ICryptoProvider>)Class.forName(className);
            CryptoProvider.initialize( clazz.newInstance());
        }
        catch( Exception e )
        {
            throw new XQERuntimeException( e );
        }
    }

    @Override
    public void decrypt( InputStream inpStream, OutputStream outStream ) throws Exception
    {
        // we have to write the complete input to a temp file since the parquet reader is not able to read an InputStream
        // which is not provided by a file of the file system (e.g. classic file, HDFS file, object store, etc.)
        File file = writeStreamToTempFile( inpStream );
        // now we are able to read the temp Parquet file from our temp folder (later on we have to delete the temp file!)
        Path hadoopPath = new Path( file.getAbsolutePath() );
        // create the initial configuration object required for parquet reader
        Configuration hadoopConf = FlintUtils.getHadoopConfiguration();
        // create helper class for reading the parquet file (footer stuff)
        DatasetParquetReadHelper readHelper = new DatasetParquetReadHelper();
        // The footer has to be read before the schema, key/value metadata and Parquet metadata
        // below can be queried.
        readHelper.readFooter(hadoopPath, hadoopConf);
        // get required information from the metadata
        RowSchema recordSchema = readHelper.getRecordSchema();
        Map<String, String> kvMetadata = readHelper.getKeyValueMetadata();
        // The row type is built from the file's own metadata, so the IRow written below matches
        // the Parquet columns one to one.
        RowType rowType = RowTypeHelper.resolveRowType(kvMetadata, recordSchema);
        // create the value assigner (array of value assigner for each column) for decoding/reading the values properly
        DatasetUtilHelper.ValueAssigner[] assigners= new DatasetUtilHelper.ValueAssigner[recordSchema.getNumOfColumns()];
        // One assigner per column, indexed the same as the record fields; convertRecordToRow
        // relies on this alignment.
        for (int fieldIndex=0; fieldIndex<assigners.length; fieldIndex++)
        {
            ColumnMetadata fieldMeta = recordSchema.getColumnMetadata(fieldIndex);
            assigners[fieldIndex] = DatasetUtilHelper.createValueAssigner(fieldMeta);
        }
        // create the reader for reading all rows from Parquet
        ParquetReader<ReadableRecord> recordReader = new DatasetParquetReaderBuilder(hadoopPath).withConf(hadoopConf).build();
        // now start writing all values to the specified output stream
        try( DataOutputStream oStream=new DataOutputStream(new GZIPOutputStream(outStream)) )
        {
            // write the metadata and row type (baseline information required for re-encoding the data later on)
            ParquetMetadataConverter metadataConverter = new ParquetMetadataConverter();
            // Stream layout: footer metadata first, then the row type as modified UTF-8, then rows
            // until end of stream. encrypt reads these back in the same order.
            Util.writeFileMetaData(metadataConverter.toParquetMetadata(1, readHelper.getParquetMetadata()), oStream);
            oStream.writeUTF(rowType.getSQLText());

            // A single IRow is reused for every record, so each row is encoded before the next
            // record overwrites it.
            IRow row = DataValueFactory.createRowValue(rowType);
            long rowCount = 0;
            ReadableRecord record;
            // start reading all rows from the parquet file and encode the values to the output stream
            // read (thus decode) current row
            while (null != (record = recordReader.read()))
            {
                // The row count starts at 1 for the first record and is passed on for per-row
                // diagnostics.
                rowCount++;
                // populate the IRow object with the values from the current record using the appropriate value assigners
                DatasetUtilHelper.convertRecordToRow(rowCount, row, record, assigners);
                // encode the row values to the output stream
                row.encode(null, oStream);
            }
        }
        // Reached only when the loop and the gzip close succeed; on an exception the reader is not
        // closed and the temp file is kept.
        recordReader.close();
        // delete the temporary file we wrote earlier
        TempFileUtil.deleteTempFile(file);
    }

    @Override
    public void encrypt( InputStream inpStream, OutputStream outStream ) throws Exception
    {
        // read default parquet settings from our config file
        final int blockSize = configuration.getIntegerProperty("dataset.parquet.blockSize[@value]", 10*1024*1024);
        final int pageSize = configuration.getIntegerProperty("dataset.parquet.pageSize[@value]", 1024*1024);
        // valueOf throws IllegalArgumentException if the configured codec or version name is not
        // an enum constant.
        final CompressionCodecName codec = CompressionCodecName.valueOf(configuration.getStringProperty("dataset.parquet.compression[@codec]", "GZIP"));
        final ParquetVersionEnum parquetVersion = ParquetVersionEnum.valueOf(configuration.getStringProperty("dataset.parquet.parquetVersion[@value]", "VERSION_1"));

        // wrap input stream into a data input stream and open gzip stream
        DataInputStream iStream = new DataInputStream(new GZIPInputStream(inpStream));
        // read the parquet file metadata from the stream
        DatasetParquetReadHelper helper = new DatasetParquetReadHelper();
        Configuration hadoopConf = FlintUtils.getHadoopConfiguration();
        // Must run before readUTF, since the footer precedes the row type text in the stream.
        helper.readFileMetadata(iStream, hadoopConf);
        // read the row metadata from the datastream
        String rowTypeAsString = iStream.readUTF();
        // parse the SQL representation of the row type
        RowType rowType = (RowType)SQLProcessor.parseDataType(rowTypeAsString);
        // generate a temporary file (parquet format) which will be the input for the parquet stream later one (when writing to output stream)
        File file = TempFileUtil.getTempFile("datasetutil_encrypt_temp", PARQUET);
        Path hadoopPath = new Path( file.getAbsolutePath() );
        // create the assigner which are required for reading the data from the data stream and convert it to parquet records
        // first, get the current record schema which we have parsed from the input data stream
        RowSchema originalSchema = helper.getRecordSchema();
        // for non-legacy parquet versions decimal types may have to be adjusted; the original type is remembered per column
        ConverterOptions converterOpts = new ConverterOptions();
        // Holds only the decimal columns whose type was changed; a column index missing here means
        // no decimal adjustment.
        Map<Integer, DecimalType> column2OriginalDecType = new HashMap<>(originalSchema.getNumOfColumns());
        TabularRowSchema adjustedSchema = new TabularRowSchema();
        // The adjusted schema keeps the column order and count of the original, so field indexes
        // stay valid across both.
        for (int fieldIndex=0; fieldIndex<originalSchema.getNumOfColumns(); fieldIndex++)
        {
            ColumnMetadata fieldMeta = originalSchema.getColumnMetadata(fieldIndex);
            Type originalType = fieldMeta.getType();
            // check for right parquet version and decimal type
            if ( ParquetVersionEnum.LEGACY != parquetVersion && EIntrinsicType.DECIMAL == originalType.getIntrinsicType())
            {
                // we have a decimal type; now check if we can process this type
                DecimalType adjustedType = MetadataUtils.adjustDecimalType(fieldMeta.getName(), (DecimalType) originalType, converterOpts);
                // An unchanged type reuses the original metadata, so the value is written without
                // truncating or fitting.
                if (!adjustedType.equals(originalType))
                {
                    column2OriginalDecType.put(fieldIndex, (DecimalType) originalType);
                    adjustedSchema.appendColumn(new Column(fieldMeta.getName(), fieldMeta.isNullable(), adjustedType));
                }
                else
                    adjustedSchema.appendColumn(fieldMeta);
            }
            else
                adjustedSchema.appendColumn(fieldMeta);
        }
        // create the record assigner (array of assigners for each column) for encoding the values to parquet
        DatasetUtilHelper.RecordAssigner[] assigners= new DatasetUtilHelper.RecordAssigner[adjustedSchema.getNumOfColumns()];
        // Trailing space removal only applies to non-legacy Parquet versions, even when the
        // options request it.
        boolean shouldRemoveTrailingSpaces = ParquetVersionEnum.LEGACY != parquetVersion && converterOpts.shouldRemoveTrailingSpaces();
        for (int fieldIndex=0; fieldIndex<assigners.length; fieldIndex++)
        {
            ColumnMetadata fieldMeta = adjustedSchema.getColumnMetadata(fieldIndex);
            assigners[fieldIndex] = DatasetUtilHelper.createRecordAssigner(fieldMeta,
                                                                           shouldRemoveTrailingSpaces,
                                                                           converterOpts.getDecimalPolicy(),
                                                                           column2OriginalDecType.get(fieldIndex));
        }
        // create parquet writer for writing the parquet format (into temp file)
        @SuppressWarnings("deprecation")
        ParquetWriter<ReadableRecord> recordWriter = new DatasetParquetWriterBuilder(hadoopPath, adjustedSchema)
            .withParquetVersion(parquetVersion)
            .withTimeZoneId(parquetVersion != ParquetVersionEnum.LEGACY ? ZoneId.of("UTC") : null)
            .withConf(hadoopConf)
            .withCompressionCodec(codec)
            .withRowGroupSize(blockSize)
            .withPageSize(pageSize)
            .withWriterVersion(ParquetProperties.WriterVersion.PARQUET_1_0)
            .build();
        // create the IRow object which will contain the row values when decoding the values from the stream
        IRow row = DataValueFactory.createRowValue(rowType);
        // create a record which will hold the parquet values after the conversion from the row values
        ArrayRecord record = new ArrayRecord(originalSchema.getNumOfColumns());
        // now start reading all values from the input stream and write them as parquet to the intermediate file
        long rowCount = 0;
        // The writer and the gzip input are always closed, even when decoding or conversion fails.
        try
        {
            // The loop ends only at EOFException; a stream that is cut mid-row ends the same way,
            // with no error.
            while( decodeRow( row, iStream ) )
            {
                rowCount++;
                // populate the IRow object with the values from the current record using the appropriate value assigners
                DatasetUtilHelper.convertRowToRecord(rowCount, record, row, assigners);
                // write the record to the parquet file
                recordWriter.write(record);
            }
        }
        finally
        {
            // close writer, then stream
            recordWriter.close();
            iStream.close();
        }
        // Copy all values from the given file into the output stream
        try (FileInputStream fis=new FileInputStream(file))
        {
            // Copy only after the writer is closed, so the file holds the complete Parquet footer.
            IOUtils.copy(fis, outStream);
        }
        // Clean up our temp files again
        TempFileUtil.deleteTempFile(file);
    }

    /**
     * Copies the whole input to a new temp Parquet file. The caller deletes it, and the input
     * stream is not closed here.
     */
    private static File writeStreamToTempFile( InputStream in ) throws IOException
    {
        File file = TempFileUtil.createTempFile("datasetutils_decrypt_temp", PARQUET);
        try( OutputStream fos = new FileOutputStream(file) ){
            IOUtils.copy(in, fos);
        }
        return file;
    }

    /**
     * Decodes the next row into targetRow. Returns false at EOFException and passes on any other
     * IOException.
     */
    private static boolean decodeRow( IRow targetRow, DataInputStream sourceStream ) throws IOException
    {
        try
        {
            targetRow.decode(null, sourceStream);
            return true;
        }
        catch( EOFException ex )
        {
            // end of stream reached
            return false;
        }
    }
}
