package com.ibm.bi.platform.datasetutils.parquet;

import com.ibm.bi.platform.datasetutils.utils.ReadableRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.api.ReadSupport;

/**
 * Builds a Parquet reader of dataset records. With projection fields, each record holds those
 * fields only, in the order given.
 */
public class DatasetParquetReaderBuilder extends ParquetReader.Builder<ReadableRecord>
{
    /**
     * Null means no projection: every field, in file order.
     */
    private List<String> projectionFields = null;

    public DatasetParquetReaderBuilder(Path file)
    {
        super(file);
    }

    public DatasetParquetReaderBuilder withProjectionFields(List<String> fieldNames)
    {
        // Copied, so later changes to the caller's list don't reach the reader.
        this.projectionFields = new ArrayList<String>(fieldNames);
        return this;
    }

    @Override
    protected ReadSupport<ReadableRecord> getReadSupport()
    {
        // Unknown names fail in DatasetReadSupport.init.
        return new DatasetReadSupport(projectionFields);
    }
}
