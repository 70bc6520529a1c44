/*
 * Runs a SQL query through the facade in one of three ways and wraps each outcome in a
 * QueryResultReader that pairs the result schema with a row source. Rows come back inline as one
 * ResultSet, through a server-side cursor read in batches, or as a serialized file read back from
 * a Hadoop path. Every call uses the query timeout from FlintUtils and passes the sampling options
 * on unchanged.
 */
package com.norbevia.xqerdp.flint;

import com.norbevia.xqe.util.datasets.FlintUtils;
import com.norbevia.xqerdp.flint.result.CursorBackedRowReader;
import com.norbevia.xqerdp.flint.result.QueryResultReader;
import com.norbevia.xqerdp.flint.result.ResultDeserializer;
import com.ibm.ba.flint.thrift.query.CursorInfo;
import com.ibm.ba.flint.thrift.query.CursorOptions;
import com.ibm.ba.flint.thrift.query.SamplingOptions;
import com.ibm.ba.flint.thrift.query.SerializationFormat;
import com.ibm.ba.flint.thrift.query.SerializedResultInfo;
import com.ibm.ba.flint.thrift.types.ResultSet;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.thrift.util.ThriftIterableRowReader;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.fs.Path;

public class FlintQueryExecutor
{
    /**
     * Thirty minutes expressed as seconds, giving 1800, cast to int for setIdleSeconds.
     */
    private final static int CURSOR_IDLE_SEC = (int)TimeUnit.MINUTES.toSeconds(30);
    private final static boolean CURSOR_USES_AVRO = true;
    private final static int CURSOR_BATCH_SIZE = 5000;

    private final FlintApiFacade apiFacade;

    public FlintQueryExecutor(FlintApiFacade apiFacade)
    {
        this.apiFacade = apiFacade;
    }

    public QueryResultReader executeSqlToResultSetCacheOFF(String sql, SamplingOptions samplingOpts)
    {
        // All rows arrive in a single ResultSet held in memory, and the reader iterates them in
        // place.
        ResultSet rs = apiFacade.executeSqlToResultSetCacheOFF(sql, FlintUtils.getQueryTimeoutInterval(), samplingOpts);

        return new QueryResultReader(rs.getSchema(),
                new ThriftIterableRowReader(rs.getSchema(), rs.getRows()));
    }


    public QueryResultReader executeSqlToCursor(String sql, SamplingOptions samplingOpts)
    {
        CursorOptions cursorOpts = new CursorOptions().setIdleSeconds(CURSOR_IDLE_SEC);

        CursorInfo cursorInfo = apiFacade.executeSqlToCursor(sql, FlintUtils.getQueryTimeoutInterval(), cursorOpts, samplingOpts);

        // Rows are fetched lazily through the facade, 5000 per batch, with the Avro flag set.
        return new QueryResultReader(cursorInfo.getSchema(),
                new CursorBackedRowReader(apiFacade, cursorInfo, CURSOR_USES_AVRO, CURSOR_BATCH_SIZE));
    }


    public QueryResultReader executeSqlToSerializedFile(String sql, SamplingOptions samplingOpts) throws IOException
    {
        SerializedResultInfo serializedResult = apiFacade.executeSqlToSerializedFile(sql, FlintUtils.getQueryTimeoutInterval(), samplingOpts);


        Schema schema = serializedResult.getSchema();
        Path path = new Path(serializedResult.getPath());
        SerializationFormat format = serializedResult.getFormat();

        // A CryptoProviderAdapter is supplied only when the file is marked encrypted; otherwise
        // the deserializer gets null.
        ResultDeserializer deserializer = new ResultDeserializer(FlintUtils.getHadoopConfiguration(),
                serializedResult.isEncrypted() ? new CryptoProviderAdapter() : null);

        return new QueryResultReader(serializedResult.getSchema(),
                deserializer.deserialize(schema, path, format));
    }
}
