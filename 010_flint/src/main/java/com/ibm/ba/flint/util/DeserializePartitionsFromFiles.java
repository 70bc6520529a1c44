/*
 * Builds one row reader over all the partition files in a directory on a Hadoop FileSystem. The
 * directory is listed once, optionally keeping only names with a given suffix, and only regular
 * files are kept, sorted by path. For each file, a supplier is produced that opens the file and
 * creates a reader through the factory only when it is called. These suppliers are chained into a
 * UnionRowReader in that sorted order.
 */
package com.ibm.ba.flint.util;

import com.ibm.ba.flint.thrift.types.Schema;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DeserializePartitionsFromFiles {
  private static final Logger LOGGER = LoggerFactory.getLogger(DeserializePartitionsFromFiles.class);
  
  private final Schema schema;
  private final Path inPath;
  private final String fileExtension;
  private final StreamRowReaderFactory readerFactory;
  private final Configuration hadoopConf;
  
  DeserializePartitionsFromFiles(Schema schema, Path inPath, String fileExtension, Configuration hadoopConf, StreamRowReaderFactory readerFactory) {
    if (null == schema) {
      throw new IllegalArgumentException("schema was null");
    }
    if (null == inPath) {
      throw new IllegalArgumentException("inPath was null");
    }
    if (null == hadoopConf) {
      throw new IllegalArgumentException("hadoopConf was null");
    }
    if (null == readerFactory) {
      throw new IllegalArgumentException("readerFactory was null");
    }
    
    this.schema = schema;
    this.inPath = inPath;
    // Null or empty means no name filter, so every regular file in the directory is taken.
    this.fileExtension = fileExtension;
    this.hadoopConf = hadoopConf;
    this.readerFactory = readerFactory;
  }
  
  RowReader deserialize() throws IOException {
    LOGGER.trace("Deserializing partitions in directory: {}", inPath);
    final FileSystem fs = this.inPath.getFileSystem(this.hadoopConf);
    final List<Path> partFiles = this.getPartitionFiles(fs);
    
    return new UnionRowReader(
        partFiles.stream()
        .map(file -> this.getRowReaderSupplier(fs, file))
        .iterator());
  }
  
  private List<Path> getPartitionFiles(FileSystem fs) throws IOException {
    final FileStatus[] listing;
    if (StringUtils.isNotEmpty(this.fileExtension)) {
      // A plain suffix match: ".bin" keeps part-0.bin, and "bin" without the dot would also keep a
      // file named xbin.
      listing = fs.listStatus(this.inPath, p -> p.getName().endsWith(this.fileExtension));
    } else {
      listing = fs.listStatus(this.inPath);
    }
    
    // Subdirectories are dropped rather than searched. Sorting by Path gives a fixed file order,
    // which in turn fixes the order of the rows.
    final List<Path> partFiles = Arrays.stream(listing)
        .filter(FileStatus::isFile)
        .map(FileStatus::getPath)
        .sorted()
        .collect(Collectors.toList());
    
    LOGGER.trace("Discovered partition files: {}", partFiles);
    return partFiles;
  }
  
  private UnionRowReader.RowReaderSupplier getRowReaderSupplier(FileSystem fs, Path file) {
    // The file is opened only when the supplier runs, so files are not opened while the listing
    // and the union reader are being built.
    return () -> {
      LOGGER.trace("Reading partition file: {}", file);
      return this.readerFactory.create(this.schema, fs.open(file));
    };
  }
}
