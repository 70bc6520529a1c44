package com.ibm.bi.platform.datasetutils.parquet;

import com.ibm.bi.platform.datasetutils.metadata.RowSchema;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.format.Util;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.hadoop.util.HadoopInputFile;

/**
 * Reads the footer of a dataset Parquet file (or footer metadata serialized to a stream) and gives
 * its row schema, key/value metadata and layout options. One of the read methods must be called
 * first.
 */
public class DatasetParquetReadHelper
{
    /**
     * Null until a read succeeds; the getters then throw IllegalStateException. A later read
     * replaces it.
     */
    private ParquetMetadata parquetMetadata = null;

    public void readFooter(Path file, Configuration conf) throws IOException
    {
        // The reader is closed once the footer is taken; the footer object outlives it.
        try (ParquetFileReader reader = ParquetFileReader.open(HadoopInputFile.fromPath(file, conf)))
        {
            parquetMetadata = reader.getFooter();
        }
    }

    /**
     * Reads footer metadata as written by {@link Util#writeFileMetaData}.
     */
    public void readFileMetadata(InputStream in, Configuration conf) throws IOException
    {
        // conf is not used on this path.
        parquetMetadata = new ParquetMetadataConverter().fromParquetMetadata(Util.readFileMetaData(in));
    }

    private ParquetMetadata metadata()
    {
        if (parquetMetadata == null)
        {
            throw new IllegalStateException("No footer read yet");
        }
        return parquetMetadata;
    }

    public ParquetMetadata getParquetMetadata()
    {
        return metadata();
    }

    public Map<String, String> getKeyValueMetadata()
    {
        return metadata().getFileMetaData().getKeyValueMetaData();
    }

    public RowSchema getRecordSchema()
    {
        // Column types come from both the Parquet schema and the key/value metadata.
        return DatasetSchemaConverter.toRowSchema(metadata().getFileMetaData().getSchema(), getKeyValueMetadata());
    }

    public ParquetOptions getParquetOptions()
    {
        // Recovered from the key/value metadata stored with the file.
        return ParquetOptions.fromKeyValueMetadata(getKeyValueMetadata());
    }
}
