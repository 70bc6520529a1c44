package com.ibm.bi.platform.datasetutils.parquet;

import com.ibm.bi.platform.datasetutils.metadata.RowSchema;
import com.ibm.bi.platform.datasetutils.utils.ReadableRecord;

import java.time.ZoneId;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.api.WriteSupport;

/**
 * Builds a Parquet writer of dataset records of the given row schema. The layout follows the
 * Parquet version (VERSION_1 unless set); the time zone is the zone values with a time zone are
 * stored in (UTC unless set).
 */
public class DatasetParquetWriterBuilder extends ParquetWriter.Builder<ReadableRecord, DatasetParquetWriterBuilder>
{
    private final RowSchema schema;
    private ParquetVersionEnum parquetVersion = ParquetVersionEnum.VERSION_1;
    /**
     * Null stays null in the ParquetOptions given to the write support.
     */
    private ZoneId timeZoneId = null;

    public DatasetParquetWriterBuilder(Path file, RowSchema schema)
    {
        super(file);
        this.schema = schema;
    }

    public DatasetParquetWriterBuilder withParquetVersion(ParquetVersionEnum version)
    {
        this.parquetVersion = version;
        return this;
    }

    public DatasetParquetWriterBuilder withTimeZoneId(ZoneId zoneId)
    {
        this.timeZoneId = zoneId;
        return this;
    }

    @Override
    protected DatasetParquetWriterBuilder self()
    {
        // Lets the inherited Builder setters return this type, so they chain with
        // withParquetVersion and withTimeZoneId.
        return this;
    }

    @Override
    protected WriteSupport<ReadableRecord> getWriteSupport(Configuration conf)
    {
        // Version and zone are read when the writer is built, so the with-calls must come before
        // build().
        return new DatasetWriteSupport(schema, new ParquetOptions(parquetVersion, timeZoneId, null));
    }
}
