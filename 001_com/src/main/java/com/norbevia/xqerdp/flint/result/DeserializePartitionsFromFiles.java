package com.norbevia.xqerdp.flint.result;

import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.util.RowReader;
import com.ibm.ba.flint.util.StreamRowReaderFactory;
import com.ibm.ba.flint.util.UnionRowReader;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Intermediate class to contain logic for deserializing the partition files produced by a query execution
 *
 */
class DeserializePartitionsFromFiles {

    /**
     * Builds one reader over every partition file in a single directory, read one file after
     * another in path order.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DeserializePartitionsFromFiles.class);

    private final Schema schema;
    private final Path inPath;
    private final String fileExtension;
    private final StreamRowReaderFactory readerFactory;
    private final Configuration hadoopConf;

    /**
     * Constructs the instance
     *
     * @param schema The schema to apply to each row read
     * @param inPath The path to the folder that contains the partitions to deserialize (non-recursively)
     * @param fileExtension If non-empty, then only files having this extension will be included
     * @param hadoopConf Pre-configured Hadoop configuration
     * @param readerFactory Factory that produces {@code RowReader} instances based on the serialization format
     */
    DeserializePartitionsFromFiles(Schema schema, Path inPath, String fileExtension, Configuration hadoopConf, StreamRowReaderFactory readerFactory) {
        // Checked here so a bad argument fails at construction rather than later, inside the lazy
        // per-file suppliers.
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
        this.fileExtension = fileExtension;
        this.hadoopConf = hadoopConf;
        this.readerFactory = readerFactory;
    }

    /**
     * Deserialize the partitions in the path supplied in the constructor.
     *
     * @return Reads over all the partitions
     * @throws IOException When the FileSystem cannot be accessed
     */
    RowReader deserialize() throws IOException {
        LOGGER.info("Deserializing partitions in directory: {}", inPath);
        
        // The file system is resolved from the path itself, so any scheme the Hadoop configuration
        // knows can be used.
        FileSystem fs = inPath.getFileSystem(hadoopConf);
        List<Path> partFiles = getPartitionFiles(fs);

        // Each file is opened only when the union reader reaches it, so files are not all open at
        // once.
        return new UnionRowReader(partFiles.stream()
                .map(file -> getRowReaderSupplier(fs, file))
                .iterator());

    }

    private List<Path> getPartitionFiles(FileSystem fs) throws IOException {
        FileStatus[] listing;
        // A null or empty extension disables filtering and lists every entry in the directory.
        if (StringUtils.isNotEmpty(fileExtension)) {
            listing = fs.listStatus(inPath, p -> p.getName().endsWith(fileExtension));
        } else {
            listing = fs.listStatus(inPath);
        }

        // Directories are dropped, and sorting by path gives a fixed order of rows across files,
        // for example part-00000 before part-00001.
        List<Path> partFiles = Arrays.asList(listing).stream()
                .filter(((Predicate<FileStatus>) FileStatus::isDir).negate())
                .map(FileStatus::getPath)
                .sorted()
                .collect(Collectors.toList());
        LOGGER.trace("Discovered partition files: {}", partFiles);
        return partFiles;
    }

    private UnionRowReader.RowReaderSupplier getRowReaderSupplier(final FileSystem fs, final Path file) {
        // The stream opened here is handed to the reader created from it; nothing in this class
        // closes it.
        return () -> {
            LOGGER.trace("Reading partition file: {}", file);
            return readerFactory.create(schema, fs.open(file));
        };
    }
}
