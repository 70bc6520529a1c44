/*
 * Turns result files written in a given SerializationFormat back into a RowReader. deserialize
 * maps the format to a file extension and to a StreamRowReaderFactory. It then hands both, with
 * the schema and path, to DeserializePartitionsFromFiles. The factory's stream decorator adds gzip
 * or snappy decompression for the compressed Thrift formats. When a crypto provider was supplied,
 * it also adds a BlockCryptoInputStream layer.
 */
package com.ibm.ba.flint.util;

import com.ibm.ba.flint.avro.AvroRowReader;
import com.ibm.ba.flint.crypto.BlockCryptoInputStream;
import com.ibm.ba.flint.crypto.ICryptoProvider;
import com.ibm.ba.flint.io.InputStreamDecorator;
import com.ibm.ba.flint.thrift.query.SerializationFormat;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.thrift.util.ThriftStreamRowReader;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.CompressionCodecFactory;

public class ResultDeserializer {

	private final Configuration hadoopConf;
	private final CompressionCodecFactory codecFactory;
	/**
	 * May be null, as with the single-argument constructor; in that case no decryption layer is
	 * added.
	 */
	private final ICryptoProvider cryptoProvider;

	public ResultDeserializer(Configuration hadoopConf) {
		this(hadoopConf, null);
	}

	public ResultDeserializer(Configuration hadoopConf, ICryptoProvider cryptoProvider) {
		if (null == hadoopConf) {
			throw new IllegalArgumentException("hadoopConf was null");
		}
		this.hadoopConf = hadoopConf;
		this.cryptoProvider = cryptoProvider;
		// Built once from the configuration and reused by the decompression decorators for every
		// stream they open.
		this.codecFactory = new CompressionCodecFactory(hadoopConf);
	}

	
	/**
	 * Must cover the same formats as the switch in getRowReaderFactory. Both throw
	 * IllegalArgumentException for any format they do not list.
	 */
	private static String getFileExtension(SerializationFormat format) {
		switch (format) {
		case AVRO:
			return "avro";
		case THRIFT:
			return "thrift";
		case THRIFT_GZIP:
			return "thrift.gz";
		case THRIFT_SNAPPY:
			return "thrift.snappy";
		default:
			throw new IllegalArgumentException("Unsupported serialization format: " + format);
		}
	}

	public RowReader deserialize(Schema schema, Path inPath, SerializationFormat format) throws IOException {
		String fileExtension = getFileExtension(format);
		StreamRowReaderFactory readerFactory = getRowReaderFactory(format);
		return new DeserializePartitionsFromFiles(schema, inPath, fileExtension, hadoopConf, readerFactory)
				.deserialize();
	}

	private StreamRowReaderFactory getRowReaderFactory(SerializationFormat format) {
		
		// Starting from the identity decorator means AVRO and plain THRIFT streams reach their
		// reader without any decompression.
		InputStreamDecorator streamDecorator = InputStreamDecorator.identity();
		StreamRowReaderFactory baseReaderFactory;
		
		switch (format) {
		case AVRO:
			baseReaderFactory = AvroRowReader::new;
			break;
		case THRIFT:
			baseReaderFactory = ThriftStreamRowReader::new;
			break;
		case THRIFT_GZIP:
			baseReaderFactory = ThriftStreamRowReader::new;
			// The codec is looked up by name each time a stream is opened, not when the factory is
			// built.
			streamDecorator = in -> codecFactory.getCodecByName("gzip").createInputStream(in);
			break;
		case THRIFT_SNAPPY:
			baseReaderFactory = ThriftStreamRowReader::new;
			streamDecorator = in -> codecFactory.getCodecByName("snappy").createInputStream(in);
			break;
		default:
			throw new IllegalArgumentException("Unsupported serialization format: " + format);
		}
		
		if (null != cryptoProvider) {
			streamDecorator = streamDecorator.compose(in -> new BlockCryptoInputStream(in, cryptoProvider));
		}

		// The returned factory runs every input stream through the combined decorator before the
		// base reader is created on it.
		return baseReaderFactory.decorateStream(streamDecorator);
	}

}
