package com.norbevia.xqerdp.flint.result;

import com.ibm.ba.flint.avro.AvroRowReader;
import com.ibm.ba.flint.crypto.BlockCryptoInputStream;
import com.ibm.ba.flint.crypto.ICryptoProvider;
import com.ibm.ba.flint.io.InputStreamDecorator;
import com.ibm.ba.flint.thrift.query.SerializationFormat;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.thrift.util.ThriftStreamRowReader;
import com.ibm.ba.flint.util.RowReader;
import com.ibm.ba.flint.util.StreamRowReaderFactory;

import java.io.IOException;
import java.io.Serializable;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.io.compress.SnappyCodec;

/**
 * Deserializes result partitions from a Hadoop file system into a Reader instance
 *
 */
public class ResultDeserializer {

    /**
     * Reads partition files written in a given format into one RowReader, optionally decrypting
     * each file.
     */
    private static final String MSG_UNSUPPORTED_SERIALIZATION_FORMAT = "Unsupported serialization format: ";

    private final Configuration hadoopConf;
    private final ICryptoProvider cryptoProvider;

    /**
     * Constructs with a Hadoop configuration
     *
     * @param hadoopConf Pre-configured Hadoop configuration
     */
    public ResultDeserializer(Configuration hadoopConf) {
        this(hadoopConf, null);
    }

    /**
     * Constructs with a Hadoop configuration
     *
     * @param hadoopConf Pre-configured Hadoop configuration
     * @param cryptoProvider If not null, used to decrypt the streams while reading
     */
    public ResultDeserializer(Configuration hadoopConf, ICryptoProvider cryptoProvider) {
        if (null == hadoopConf) {
            throw new IllegalArgumentException("hadoopConf was null");
        }
        this.hadoopConf = hadoopConf;
        this.cryptoProvider = cryptoProvider;
    }

    /**
     * Deserialize a set of partitions to a RowReader.
     *
     * @param schema The schema to be assigned to the rows written to the reader
     * @param inPath The path to the folder that contains the partitions
     * @param format The serialization format to use
     * @return A RowReader over all partitions
     * @throws IOException If the FileSystem cannot be accessed or the read fails
     */
    public RowReader deserialize(Schema schema, Path inPath, SerializationFormat format) throws IOException {
        // Both calls throw IllegalArgumentException for an unknown format before any file is
        // listed.
        String fileExtension = getFileExtension(format);
        StreamRowReaderFactory readerFactory = getRowReaderFactory(format);
        return new DeserializePartitionsFromFiles(schema, inPath, fileExtension, hadoopConf, readerFactory).deserialize();
    }

    private static String getFileExtension(SerializationFormat format) {
        switch (format) {
            // Extensions must match what the writer produced; files with any other ending in the
            // folder are skipped.
            case THRIFT:            return "thrift";
            case THRIFT_GZIP:       return "thrift.gz";
            case THRIFT_SNAPPY:     return "thrift.snappy";
            case AVRO:              return "avro";
            default:
                throw new IllegalArgumentException(MSG_UNSUPPORTED_SERIALIZATION_FORMAT + format);
        }
    }

    private StreamRowReaderFactory getRowReaderFactory(SerializationFormat format) {
        // Starts as a pass-through, so plain Thrift and Avro read the raw file stream.
        InputStreamDecorator streamDecorator = InputStreamDecorator.identity();

        StreamRowReaderFactory baseReaderFactory;
        switch (format) {
            case THRIFT:
                // Intersection casts make the lambdas Serializable, so the factory and decorators
                // can be serialized with the captured configuration.
                baseReaderFactory = (StreamRowReaderFactory & Serializable) ThriftStreamRowReader::new;
                break;
            case THRIFT_GZIP:
                baseReaderFactory = (StreamRowReaderFactory & Serializable) ThriftStreamRowReader::new;
                streamDecorator = (InputStreamDecorator & Serializable) (in) -> {
                    CompressionCodec codec = new GzipCodec();
                    ((Configurable) codec).setConf(hadoopConf);
                    return codec.createInputStream(in);
                };
                break;
            case THRIFT_SNAPPY:
                baseReaderFactory = (StreamRowReaderFactory & Serializable) ThriftStreamRowReader::new;
                streamDecorator = (InputStreamDecorator & Serializable) (in) -> {
                    CompressionCodec codec = new SnappyCodec();
                    ((Configurable) codec).setConf(hadoopConf);
                    return codec.createInputStream(in);
                };
                break;
            case AVRO:
                baseReaderFactory = (StreamRowReaderFactory & Serializable) AvroRowReader::new;
                break;
            default:
                throw new IllegalArgumentException(MSG_UNSUPPORTED_SERIALIZATION_FORMAT + format);
        }

        // Composed after the compression decorator has been chosen, so the cipher layer is added
        // on top of the chosen decompression.
        if (null != cryptoProvider) {
            /* If an encryption provider is given, the stream should be
             * a block crypto stream */
            streamDecorator = streamDecorator.compose((InputStreamDecorator & Serializable) in -> new BlockCryptoInputStream(in, this.cryptoProvider));
        }

        // The returned factory wraps each opened file stream with the decorator before the row
        // reader parses it.
        return baseReaderFactory.decorateStream(streamDecorator);
    }
}
