/*
 * Exposes a dataset stored as a Parquet file as a tabular result set. The node's settings (name,
 * location, format, column indices, sorted flags, optional filter expression and vector context)
 * are filled from plan XML by capture, by setters, or by restore, and are written back out by the
 * trace and persist methods. On each execution, executeImpl builds an XDatasetResultSet. Its
 * constructor finds the file, reads the footer, builds a deduplicated Parquet projection and an
 * optional filter, and opens one record reader. Each XDatasetIterator then pulls records from that
 * reader into vector batches, using one VectorAssigner per output column, chosen from the Parquet
 * field type and the target column type.
 */
package com.norbevia.xqe.runtree.relational.dataset;

import com.norbevia.xqe.ast.XQEIDGenerator;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.sql.SQLExpression;
import com.norbevia.xqe.ast.sql.SQLNodeFactory;
import com.norbevia.xqe.ast.sql.parser.ParseException;
import com.norbevia.xqe.ast.sql.parser.SQLProcessor;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntervalYearMonthType;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntervalDayTimeValue;
import com.norbevia.xqe.data.values.IntervalYearMonthValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IColumnInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.ColumnInfo;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatchUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorTabularIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.datasets.FlintUtils;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.norbevia.xqerdp.flint.result.RSVPLegacyIntervalFormat;
import com.ibm.bi.platform.datasetutils.metadata.ColumnMetadata;
import com.ibm.bi.platform.datasetutils.metadata.RowSchema;
import com.ibm.bi.platform.datasetutils.metadata.types.TemporalType;
import com.ibm.bi.platform.datasetutils.parquet.DatasetParquetReadHelper;
import com.ibm.bi.platform.datasetutils.parquet.DatasetParquetReaderBuilder;
import com.ibm.bi.platform.datasetutils.parquet.ParquetOptions;
import com.ibm.bi.platform.datasetutils.utils.DateTimeUtils;
import com.ibm.bi.platform.datasetutils.utils.ReadableRecord;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Date;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.parquet.filter2.compat.FilterCompat;
import org.apache.parquet.hadoop.ParquetReader;
import org.dom4j.Attribute;
import org.dom4j.Element;

import org.apache.hadoop.conf.Configuration;

/**
 * Tabular result set over dataset data stored in Parquet files.
 *
 */
public class XDataset extends XTabularResultSet {

  private static final long serialVersionUID = 1L;

  /**
   * These names are used by capture to read the plan XML and by dumpExtraInfo to write the trace,
   * so renaming one changes both the accepted input and the dumped output.
   */
  private static final String ATTRIBUTE_NAME = "name";

  private static final String ATTRIBUTE_LOCATION = "location";

  private static final String ATTRIBUTE_FORMAT = "format";

  private static final String ATTRIBUTE_COLUMNNO = "columnNo";

  private static final String ATTRIBUTE_SORTED = "sorted";

  private static final String ELEMENT_XVECTORCONTEXT = "XVectorContext";

  private static final String ELEMENT_COLUMNS = "Columns";

  private static final String ELEMENT_COLUMN = "Column";

  private static final String ELEMENT_FILTER = "Filter";

  /**
   * Used only as the pname keys in persistElementProperties and restoreElementProperty; the two
   * methods must use the same strings.
   */
  private static final String ELEMENT_DATA_SOURCE = "dataSource";

  private static final String ELEMENT_SORTED = "sorted";

  @Override
  protected IValue executeImpl(XDataContext context) {
    // Every execution constructs a new XDatasetResultSet, which opens its own Parquet reader; the
    // hybrid wrapper takes the node id so the result is tied back to this node.
    return new TabularHybridResultSet(
                    context,
                    new XDatasetResultSet(context),
                    getId());
  }

  @Override
  public int getType() {
    return XNodeTypeEnum.XDATASET;
  }

  public void setName(String theName) {
    name = theName;
  }

  public void setFormat(String theFormat) {
    // Only this setter lowercases; capture and restoreAttributeProperty keep the format text
    // exactly as given.
    format = theFormat.toLowerCase();
  }

  public void setLocation(String theLocation) {
    location = theLocation;
  }

  /**
   * Only the first n entries of columns become output columns; later entries are still read from
   * the file but are never copied into batches.
   */
  public void setNumberOfProjectedColumns(int n) {
    nProjectedColumns = n;
  }

  /**
   * Indices into the file's full record schema, in output order; the same field may appear more
   * than once.
   */
  public void setColumns(int[] theColumns) {
    columns = theColumns;
  }

  public void setFilter(SQLExpression thePredicate) {
    predicate = thePredicate;
  }

  public IDataSource getDataSource() {
    return dataSource;
  }

  public void setDataSource(IDataSource theDataSource) {
    dataSource = theDataSource;
  }

  @Override
  public XVectorContext getVectorizationContext() {
    return vContext;
  }

  /**
   * Expects the children in the order XVectorContext (optional), Columns, Filter (optional), and
   * moves one child forward after each element it consumes. If the vector context is the only
   * child, child still points at it, so neither the Columns nor the Filter branch matches and
   * columns keeps whatever value it had before.
   */
  @Override
  public void capture(PlanningEnvironment env, Element inputNode) {
    name = inputNode.attributeValue(ATTRIBUTE_NAME);
    location = inputNode.attributeValue(ATTRIBUTE_LOCATION);
    format = inputNode.attributeValue(ATTRIBUTE_FORMAT);
    List<Element> children = inputNode.elements();
    Element child = children.get(0);
    int i;
    if (child.getName().equals(ELEMENT_XVECTORCONTEXT)) {
      vContext = new XVectorContext();
      vContext.capture(env, child);
      if (children.size() > 1) {
        child = children.get(1);
      }
    }
    if (child.getName().equals(ELEMENT_COLUMNS)) {
      List<Element> columnList = child.elements();
      // columns and sorted are sized together, so sorted[i] always describes columns[i] after
      // capture.
      columns = new int[columnList.size()];
      sorted = new boolean[columnList.size()];
      i = 0;
      for (Element e : columnList) {
        columns[i] = Integer.valueOf(e.attributeValue(ATTRIBUTE_COLUMNNO));
        String sortedAttr = e.attributeValue(ATTRIBUTE_SORTED);
        // A missing sorted attribute gives Boolean.valueOf(null), which is false; any text other
        // than "true" (ignoring case) is false as well.
        sorted[i] = Boolean.valueOf(sortedAttr);
        i++;
      }
      // Captured plans treat every listed column as projected; only setNumberOfProjectedColumns
      // can make the count smaller.
      nProjectedColumns = columns.length;
      // indexOf finds the Columns element again so that the next sibling, such as a Filter, can be
      // examined; if Columns is the last child, child stays on it and the Filter test below fails.
      if (children.indexOf(child) + 1 < children.size()) {
        child = children.get(children.indexOf(child) + 1);
      }
    }
    if (child.getName().equals(ELEMENT_FILTER)) {
      // The filter is stored as SQL text and reparsed here with a fresh id generator, so the
      // parsed expression's node ids are independent of this node's ids.
      XQENodeFactory factory = new SQLNodeFactory();
      factory.setNodeIDGenerator(new XQEIDGenerator());
      factory.setPlanningEnvironment(env);
      try {
        predicate = (SQLExpression)SQLProcessor.parseExpression(
                  child.getText(), factory);
      } catch (ParseException e) {
        // A parse failure makes the whole capture fail instead of leaving the node without a
        // filter.
        throw new XQERuntimeException(e);
      }
    }
  }

  /**
   * Writes the location and column indices that the result set will use; the sorted flags are not
   * written. columns must already be set, because its length is read without a null check.
   */
  @Override
  public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
    trace.attribute(ATTRIBUTE_NAME, name);
    trace.attribute(ATTRIBUTE_LOCATION, location);
    trace.attribute(ATTRIBUTE_FORMAT, format);
    if (vContext != null) {
      vContext.dumpInfo(trace);
    }
    trace.beginElement(ELEMENT_COLUMNS);
    for (int i = 0; i < columns.length; i++) {
      trace.beginElement(ELEMENT_COLUMN);
      trace.attribute(ATTRIBUTE_COLUMNNO, columns[i]);
      trace.endElement();
    }
    trace.endElement();
    if (predicate != null) {
      trace.beginElement(ELEMENT_FILTER);
      predicate.dump(trace, includeRuntimeSpecifics);
      trace.endElement();
    }
  }

  /**
   * Holds the open Parquet reader and the rowset description for one execution; the reader is
   * created in the constructor and closed in releaseImpl.
   */
  private final class XDatasetResultSet
  extends XResultSetBase
  implements ITabularResultSet {

    /**
     * Schema of every field in the file; columns[] indexes into it.
     */
    private final RowSchema fullRecordSchema;

    private final ParquetOptions parquetOptions;

    /**
     * Maps each entry of columns[] to its position in the deduplicated Parquet projection, which
     * is also the field index inside each ReadableRecord.
     */
    private final int[] columnIndexToRequestedFieldIndex;

    /**
     * One reader per result set; every iterator from getTabularIterator reads from it, so those
     * iterators share a single read position.
     */
    private final ParquetReader<ReadableRecord> recordReader;
    XDatasetResultSet(XDataContext context) {
      super(context, XDataset.this.getId());
      // The timer covers finding the file, reading the footer and building the reader, and is
      // stopped in the finally block whether or not construction succeeds.
      ZipiTimer zipiTimer = ZipiBridge.startTimer("XDatasetResultSet", "XDataset", ZipiContext.getQRDName());
      try {
        Path parquetFile = locateParquetFile();
        // Each time a result set is opened, the file's last-modified time is set to now where the
        // file may be written; a read-only file is read as it is. This runs only after
        // locateParquetFile has confirmed the file exists, so a missing dataset fails with
        // EXE_DataSetNotFound.
        parquetFile.toFile().setLastModified(Instant.now().toEpochMilli());
        // The Parquet reader works with Hadoop paths and configuration, so the local java.nio path
        // is converted here.
        org.apache.hadoop.fs.Path hadoopPath = new org.apache.hadoop.fs.Path(parquetFile.toString());
        Configuration hadoopConf = FlintUtils.getHadoopConfiguration();
        DatasetParquetReadHelper readHelper = new DatasetParquetReadHelper();
        // The schema, options and key-value metadata below are taken from this helper after the
        // footer has been read.
        readHelper.readFooter(hadoopPath, hadoopConf);

        fullRecordSchema = readHelper.getRecordSchema();

        parquetOptions = readHelper.getParquetOptions();

        Map<String, String> kvMetadata = readHelper.getKeyValueMetadata();
        // Output column types come from this row type indexed by full-schema position, not from
        // the projection position.
        RowType rowType = RowTypeHelper.resolveRowType(kvMetadata, fullRecordSchema);

        List<String> projectedFieldNames = new ArrayList<>();
        rowsetInfo = new RowsetInfo();
        // Example: columns = {3, 5, 3} and nProjectedColumns = 2 gives projectedFieldNames = [f3,
        // f5] and columnIndexToRequestedFieldIndex = {0, 1, 0}, and rowsetInfo gets two columns,
        // for fields 3 and 5.
        if (columns.length > 0) {
          columnIndexToRequestedFieldIndex = new int[columns.length];
          Map<String, Integer> fieldNameToRequestedFieldIndex = new HashMap<>();
          int requestedFieldIndex = 0;
          for (int colIndex = 0; colIndex < columns.length; colIndex++) {
            int fullSchemaIndex = columns[colIndex];
            ColumnMetadata colMeta = fullRecordSchema.getColumnMetadata(fullSchemaIndex);

            // Parquet does not allow duplicate fields, so we need to remove duplicates here
            if (fieldNameToRequestedFieldIndex.containsKey(colMeta.getName())) {
              columnIndexToRequestedFieldIndex[colIndex] = fieldNameToRequestedFieldIndex.get(colMeta.getName());
            } else {
              projectedFieldNames.add(colMeta.getName());
              columnIndexToRequestedFieldIndex[colIndex] = requestedFieldIndex;
              fieldNameToRequestedFieldIndex.put(colMeta.getName(), requestedFieldIndex);
              requestedFieldIndex++;
            }

            // Only the projected columns go into the rowset info
            if (colIndex < nProjectedColumns) {
              rowsetInfo.addColumnInfo(new ColumnInfo(colMeta.getName(), rowType.getFieldDataType(fullSchemaIndex)));
            }
          }
        } else {
          // no columns requested (e.g. row count query),
          // but Parquet requires a projection read
          columnIndexToRequestedFieldIndex = new int[0];
          // The first field of the schema is requested only so that the reader has a projection.
          // The rowset has no columns, so no field is ever copied, but each record still counts as
          // a row.
          projectedFieldNames.add(fullRecordSchema.getColumnMetadata(0).getName());
        }

        // The normalization form is recorded only when the file's options enable it; otherwise the
        // rowset keeps its default.
        if (parquetOptions.isUnicodeNormalizeEnabled()) {
          rowsetInfo.setNormalizationForm(parquetOptions.getUnicodeNormalizerForm());
        }

        // Only the deduplicated field names are read from the file, so each ReadableRecord is
        // indexed by requested position, not by full-schema position.
        ParquetReader.Builder<ReadableRecord> readerBuilder =
                        new DatasetParquetReaderBuilder(hadoopPath)
        .withProjectionFields(projectedFieldNames)
        .withConf(hadoopConf);
        if (predicate != null) {
          // The SQL predicate is translated into a Parquet filter with the file's options, so rows
          // that fail it are dropped by the reader and never reach nextBatch.
          FilterCompat.Filter filter = FilterCompat.get(ParquetFilters.buildFilterPredicate(context, predicate, parquetOptions));
          readerBuilder.withFilter(filter);
        }
        recordReader = readerBuilder.build();

      } catch (Exception e) {
        // Every failure, including the not-found error from locateParquetFile and IO errors from
        // the footer read, reaches the caller wrapped in an XQERuntimeException.
        throw new XQERuntimeException(e);
      } finally {
        if (zipiTimer != null) {
            zipiTimer.stop();
        }
      }
    }

    /**
     * Tries "<name>.parquet" and then "<name>.data" under location. For example, location /d and
     * name sales checks /d/sales.parquet first and then /d/sales.data. It logs and throws only
     * when neither file exists.
     */
    private Path locateParquetFile() {
      Path path = Paths.get(location, String.format("%s.parquet", name));
      if (!Files.exists(path)) {
        path = Paths.get(location, String.format("%s.data", name));
      }
      if (!Files.exists(path)) {
        mErrorLogger.log(String.format("Failed to locate a parquet file with location [%s] and name [%s]", location, name));
        throw new XQERuntimeException(XQEMessageKeys.EXE_DataSetNotFound);
      }

      return path;
    }


    @Override
    public ITabularIterator getTabularIterator() {
      // A new iterator is built on each call, with new batch and assigner objects, but every
      // iterator reads through the same recordReader.
      return new XDatasetIterator(getDataContext());
    }

    @Override
    public void releaseImpl() {
      // Close errors are swallowed so that releasing the result set cannot fail.
      try {
        recordReader.close();
      } catch (IOException e) {
        // ignored on release
      }
    }


    /**
     * Turns records from the shared reader into fixed-capacity vector batches, one output column
     * per rowset column.
     */
    private final class XDatasetIterator
    extends XVectorTabularIterator {

      private final XVectorRowBatch batch;

      private final VectorAssigner[] vectorAssigners;

      protected XDatasetIterator(XDataContext context) {
        super(context, XDataset.this.getId(), XDatasetResultSet.this.rowsetInfo);
        // The row limit comes from the request configuration and is 0 when the key is absent; the
        // local-processing limit comes from the environment.
        setMaxRowsRetrievedLimit(context.getEnvironment().getMultiRequestContext()
                 .fetchLongConfiguration("ibmcognos.flint.maxRowsRetrieved", 0L));
        setMaxRowsLocalProcessing(context.getEnvironment().getMaxRowsLocalProcessing());

        // One batch object is created per iterator and is reset and refilled on every nextBatch
        // call, so a returned batch is overwritten by the next call.
        batch = XVectorRowBatchUtil.createRowBatch(vContext, rowsetInfo, context.getLocalCollator());

        vectorAssigners = new VectorAssigner[rowsetInfo.getNumColumns()];
        // Assigners are chosen once here, not per row. Output column i reads full-schema field
        // columns[i], which relies on the first nProjectedColumns entries of columns matching the
        // rowset columns in order. A type mismatch throws IllegalArgumentException here, before
        // any row is read.
        for (int colIndex = 0; colIndex < rowsetInfo.getNumColumns(); colIndex++) {
          IColumnInfo colInfo = rowsetInfo.getColumnInfo(colIndex);
          int fullSchemaIndex = columns[colIndex];

          ColumnMetadata fieldMeta = fullRecordSchema.getColumnMetadata(fullSchemaIndex);
          vectorAssigners[colIndex] = createVectorAssigner(colInfo, fieldMeta);
        }
      }

      @Override
      public Object nextBatch() {
        try {
          // Clears the previous batch's contents before the vectors are refilled from row 0.
          batch.reset();

          ColumnVector[] vectors = batch.columns;
          int size = 0;
          // Fills at most maxBatchSize rows. For example, with a capacity of 1024 and 2500
          // matching records, successive calls return 1024, 1024 and 452 rows, and then an empty
          // end-of-data batch.
          for (int batchIndex = 0; batchIndex < batch.maxBatchSize; batchIndex++) {
            ReadableRecord inputRow = recordReader.read();

            // ParquetReader.read returns null once the file is exhausted, which ends the batch
            // early.
            if (inputRow == null) {
              break;
            }

            for (int colIndex = 0; colIndex < rowsetInfo.getNumColumns(); colIndex++) {
              int requestedFieldIndex = columnIndexToRequestedFieldIndex[colIndex];

              // Nulls are tested on the requested field index, so duplicate output columns that
              // share a field also share its null state; assigners are called only for non-null
              // values.
              if (inputRow.isNull(requestedFieldIndex)) {
                vectors[colIndex].setNull( batchIndex);
              } else {
                vectorAssigners[colIndex].assign(vectors[colIndex], batchIndex, inputRow, requestedFieldIndex);
              }
            }

            size++;
          }

          batch.size = size;

          // An empty batch is the end-of-data signal; complete is called only for batches that
          // hold rows.
          if (size == 0) {
            batch.eod = true;
          } else {
            batch.complete(size);
          }
        } catch (IOException ioExc) {
          throw new XQERuntimeException(ioExc);
        }

        return batch;
      }



      /**
       * rtn the rownumber of item that IDataResultSet.next() will rtn on a ScrollableCursor.
       * rtn the number of items examined on a UpdateableCursor.
       */
      @Override
      public long getIndex() {
        return 0;
      }
    }
  }

  /**
   * Stores the three string settings as attributes; restoreAttributeProperty reads back the same
   * three names.
   */
  @Override
  protected void persistAttributeProperties(XQEPersistContext ctx) {
    super.persistAttributeProperties(ctx);
    ctx.property(ATTRIBUTE_LOCATION, location);
    ctx.property(ATTRIBUTE_NAME, name);
    ctx.property(ATTRIBUTE_FORMAT, format);
  }

  @Override
  protected void persistElementProperties(XQEPersistContext ctx) {
    super.persistElementProperties(ctx);
    // Each array or data source is written only when it is set, so a restore leaves an unset one
    // at its default.
    if (dataSource != null)     ctx.elementProperty(ELEMENT_DATA_SOURCE  , dataSource);
    if (columns    != null)     ctx.elementProperty(ELEMENT_COLUMNS, columns);
    if (sorted     != null)     ctx.elementProperty(ELEMENT_SORTED, sorted);
  }

  @Override
  protected void restoreAttributeProperty(
                  XQERestoreContext ctx,
                  Attribute att,
                  Element inputNode) {

    // Recognizes only location, name and format and passes every other attribute to the
    // superclass.
    String attname = att.getName();
    Object val;
    if (attname.equals(ATTRIBUTE_LOCATION)) {
      val = ctx.attributeValue(att);
      location = (String)val;
    } else if (attname.equals(ATTRIBUTE_NAME)) {
      val = ctx.attributeValue(att);
      name = (String)val;
    } else if (attname.equals(ATTRIBUTE_FORMAT)) {
      val = ctx.attributeValue(att);
      format = (String)val;
    } else {
      super.restoreAttributeProperty(ctx, att, inputNode);
    }
  }

  @Override
  protected void restoreElementProperty(
                  XQERestoreContext ctx,
                  Element node, Element inputNode) {
    // Element properties are matched by their pname attribute, and the stored value is cast to the
    // type that persistElementProperties wrote.
    String pname = node.attributeValue("pname");
    Object val;
    if (pname.equals(ELEMENT_DATA_SOURCE)) {
      val = ctx.elementValue(node);
      dataSource = (IDataSource)val;
    } else if (pname.equals(ELEMENT_COLUMNS)) {
      val = ctx.elementValue(node);
      columns = (int[])val;
    } else if (pname.equals(ELEMENT_SORTED)) {
      val = ctx.elementValue(node);
      sorted = (boolean[])val;
    } else {
      super.restoreElementProperty(ctx, node, inputNode);
    }
  }

  /**
   * Copies one non-null field from a record into one slot of a column vector; XDatasetIterator
   * keeps one instance per output column.
   */
  interface VectorAssigner {
    void assign(ColumnVector dest, int destIndex, ReadableRecord src, int srcIndex);
  }

  /**
   * Used for text and CLOB columns backed by Parquet strings.
   */
  static class StringVectorAssigner implements VectorAssigner {

    @Override
    public void assign(ColumnVector dest, int destIndex, ReadableRecord src, int srcIndex) {
      dest.assign(destIndex, src.getString(srcIndex));
    }

  }

  static class IntervalVectorAssigner implements VectorAssigner {

    /**
     * The two value objects are created once per assigner and refilled for every row that is
     * parsed in the legacy format.
     */
    final boolean isYearMonthInterval;
    final IntervalYearMonthValue intervalYearMonthValue;
    final IntervalDayTimeValue intervalDayTimeValue;

    IntervalVectorAssigner(boolean isYearMonth) {
      isYearMonthInterval = isYearMonth;
      intervalYearMonthValue = DataValueFactory.createIntervalYearMonthValue();
      intervalDayTimeValue = DataValueFactory.createIntervalDayTimeValue();
    }

    @Override
    public void assign(ColumnVector dest, int destIndex, ReadableRecord src, int srcIndex) {
      String sValue = src.getString(srcIndex);
      if (StringUtils.isEmpty(sValue)) {
        // allow empty strings to be treated as the interval is null
        dest.assign(destIndex, (Object)null);
      } else if (sValue.startsWith("P") || sValue.startsWith("-P")) {
        // assume the incoming string is a xsd:DurationDataType
        dest.assign(destIndex, sValue);
      } else {
        // assume the incoming string is legacy RSVP interval (YearMonth or DayTime)
        try {
          // A value that is neither empty nor ISO-style is parsed as year-month or day-time,
          // depending on the destination column. For example, "P1Y2M" is stored as text unchanged,
          // while other text that fails to parse is also stored as text.
          if (isYearMonthInterval) {
            RSVPLegacyIntervalFormat.parseIntervalYM(intervalYearMonthValue, sValue);
            dest.assign(destIndex, intervalYearMonthValue);
          } else {
            RSVPLegacyIntervalFormat.parseIntervalDT(intervalDayTimeValue, sValue);
            dest.assign(destIndex, intervalDayTimeValue);
          }
        } catch (Exception e) {
          // treat as string instead of returning an error
          dest.assign(destIndex, sValue);
        }
      }
    }

  }

  static class BinaryVectorAssigner implements VectorAssigner {

    @Override
    public void assign(ColumnVector dest, int destIndex, ReadableRecord src, int srcIndex) {
      dest.assign(destIndex, src.getBinary(srcIndex));
    }

  }

  static class BooleanAsStringVectorAssigner implements VectorAssigner {

    @Override
    public void assign(ColumnVector dest, int destIndex, ReadableRecord src, int srcIndex) {
      // Text destinations receive "true" or "false".
      dest.assign(destIndex, Boolean.toString(src.getBoolean(srcIndex)));
    }

  }

  static class BooleanAsLongVectorAssigner implements VectorAssigner {

    @Override
    public void assign(ColumnVector dest, int destIndex, ReadableRecord src, int srcIndex) {
      // Numeric destinations receive 1 for true and 0 for false, as long values.
      if (src.getBoolean(srcIndex)) {
        dest.assign(destIndex, (long)1);
      } else {
        dest.assign(destIndex, (long)0);
      }
    }

  }

  static class ByteVectorAssigner implements VectorAssigner {

    @Override
    public void assign(ColumnVector dest, int destIndex, ReadableRecord src, int srcIndex) {
      dest.assign(destIndex, src.getByte(srcIndex));
    }

  }

  static class DoubleVectorAssigner implements VectorAssigner {

    @Override
    public void assign(ColumnVector dest, int destIndex, ReadableRecord src, int srcIndex) {
      dest.assign(destIndex, src.getDouble(srcIndex));
    }

  }

  static class FloatVectorAssigner implements VectorAssigner {

    @Override
    public void assign(ColumnVector dest, int destIndex, ReadableRecord src, int srcIndex) {
      dest.assign(destIndex, src.getFloat(srcIndex));
    }

  }

  static class IntegerVectorAssigner implements VectorAssigner {

    @Override
    public void assign(ColumnVector dest, int destIndex, ReadableRecord src, int srcIndex) {
      dest.assign(destIndex, src.getInt(srcIndex));
    }

  }

  static class LongVectorAssigner implements VectorAssigner {

    @Override
    public void assign(ColumnVector dest, int destIndex, ReadableRecord src, int srcIndex) {
      dest.assign(destIndex, src.getLong(srcIndex));
    }

  }

  static class ShortVectorAssigner implements VectorAssigner {

    @Override
    public void assign(ColumnVector dest, int destIndex, ReadableRecord src, int srcIndex) {
      dest.assign(destIndex, src.getShort(srcIndex));
    }

  }

  static class DecimalVectorAssigner implements VectorAssigner {

    @Override
    public void assign(ColumnVector dest, int destIndex, ReadableRecord src, int srcIndex) {
      dest.assign(destIndex, src.getDecimal(srcIndex));
    }

  }

  static class DateVectorAssigner implements VectorAssigner {

    @Override
    public void assign(ColumnVector dest, int destIndex, ReadableRecord src, int srcIndex) {
      LocalDate localDate = src.getDate(srcIndex);
      // Date.valueOf places the date at midnight in the JVM's default time zone before getTime
      // returns epoch milliseconds. With a UTC default zone, 1970-01-02 gives 86400000.
      Date date = Date.valueOf(localDate);
      dest.assign(destIndex, date.getTime());
    }

  }

  static class TimeVectorAssigner implements VectorAssigner {

    @Override
    public void assign(ColumnVector dest, int destIndex, ReadableRecord src, int srcIndex) {
      LocalTime time = src.getTime(srcIndex);

      // The wall-clock time is placed on DateTimeUtils.EPOCH_ZERO_DATE in the JVM's default zone,
      // so the resulting instant depends on the server's time zone.
      Instant instant = DateTimeUtils.EPOCH_ZERO_DATE.atTime(time).atZone(ZoneId.systemDefault()).toInstant();

      // Whole epoch seconds are scaled to milliseconds and the sub-second part is passed
      // separately as nanoseconds. For example, an instant at 3600 s and 500000000 ns gives
      // 3600000 ms and 500000000 ns.
      TimestampColumnVector.UnixTimestamp unixTimestamp = new TimestampColumnVector.UnixTimestamp(
          (byte) 58,
          MILLISECONDS_PER_SECOND * instant.getEpochSecond(),
          instant.getNano());

      dest.assign(destIndex, unixTimestamp);
    }

  }

  static class OffsetTimeVectorAssigner implements VectorAssigner {

    @Override
    public void assign(ColumnVector dest, int destIndex, ReadableRecord src, int srcIndex) {
      OffsetTime time = src.getOffsetTime(srcIndex);

      // atTime with an OffsetTime uses the value's own offset, not the JVM zone, to reach the
      // instant.
      Instant instant = DateTimeUtils.EPOCH_ZERO_DATE.atTime(time).toInstant();

      TimestampColumnVector.UnixTimestamp unixTimestamp = new TimestampColumnVector.UnixTimestamp(
          (byte) 52,
          MILLISECONDS_PER_SECOND * instant.getEpochSecond(),
          instant.getNano(),
          (int)(MILLISECONDS_PER_SECOND * time.getOffset().getTotalSeconds()));

      dest.assign(destIndex, unixTimestamp);
    }

  }

  static class DateTimeVectorAssigner implements VectorAssigner {

    @Override
    public void assign(ColumnVector dest, int destIndex, ReadableRecord src, int srcIndex) {
      LocalDateTime dateTime = src.getDateTime(srcIndex);

      // A local date-time that falls in a daylight-saving gap of the default zone is moved later
      // by the length of the gap, as java.time does for atZone.
      Instant instant = dateTime.atZone(ZoneId.systemDefault()).toInstant();

      TimestampColumnVector.UnixTimestamp unixTimestamp = new TimestampColumnVector.UnixTimestamp(
          (byte) 59,
          MILLISECONDS_PER_SECOND * instant.getEpochSecond(),
          instant.getNano());

      dest.assign(destIndex, unixTimestamp);
    }

  }

  static class OffsetDateTimeVectorAssigner implements VectorAssigner {

    @Override
    public void assign(ColumnVector dest, int destIndex, ReadableRecord src, int srcIndex) {
      OffsetDateTime dateTime = src.getOffsetDateTime(srcIndex);

      // The instant uses the value's own offset; the offset is kept separately below, in
      // milliseconds.
      Instant instant = dateTime.toInstant();

      TimestampColumnVector.UnixTimestamp unixTimestamp = new TimestampColumnVector.UnixTimestamp(
          (byte) 53,
          MILLISECONDS_PER_SECOND * instant.getEpochSecond(),
          instant.getNano(),
          (int)(MILLISECONDS_PER_SECOND * dateTime.getOffset().getTotalSeconds()));

      dest.assign(destIndex, unixTimestamp);
    }

  }

  /**
   * Chooses the copy strategy from the Parquet field's intrinsic type and the destination column
   * type, and throws IllegalArgumentException for any pair it does not support.
   */
  private static VectorAssigner createVectorAssigner(IColumnInfo destColInfo, ColumnMetadata srcFieldMeta) {
    IDataType destColType = destColInfo.getDataType();
    switch (srcFieldMeta.getType().getIntrinsicType()) {
    case BINARY:
      if (destColType.isBinary()) {
        return new BinaryVectorAssigner();
      } else {
        throw new IllegalArgumentException( "Cannot assign binary value to non-binary column: " + destColInfo.toString());
      }
    case BYTE:
      if (destColType.isNumeric()) {
        return new ByteVectorAssigner();
      } else {
        throw new IllegalArgumentException("Cannot assign byte value to non-numeric column: " + destColInfo.toString());
      }
    case BOOLEAN:
      // Booleans may go to text or to numeric columns; text is tested first, so a type that is
      // both text and numeric receives the string form.
      if (destColType.isTextType() || destColType.isClob()) {
        return new BooleanAsStringVectorAssigner();
      } else if (destColType.isNumeric()) {
        return new BooleanAsLongVectorAssigner();
      } else {
        throw new IllegalArgumentException("Cannot assign boolean value to non-text/numeric column: " + destColInfo.toString());
      }
    case DATE:
      if (destColType.isDate()) {
        return new DateVectorAssigner();
      } else {
        throw new IllegalArgumentException("Cannot assign date value to non-date column: " + destColInfo.toString());
      }
    case DECIMAL:
      if (destColType.isNumeric()) {
        return new DecimalVectorAssigner();
      } else {
          throw new IllegalArgumentException("Cannot assign decimal value to non-numeric column: " + destColInfo.toString());
      }
    case DOUBLE:
      if (destColType.isNumeric()) {
        return new DoubleVectorAssigner();
      } else {
        throw new IllegalArgumentException("Cannot assign double value to non-numeric column: " + destColInfo.toString());
      }
    case FLOAT:
      if (destColType.isNumeric()) {
        return new FloatVectorAssigner();
      } else {
        throw new IllegalArgumentException("Cannot assign float value to non-numeric column: " + destColInfo.toString());
      }
    case INT:
      if (destColType.isNumeric()) {
        return new IntegerVectorAssigner();
      } else {
        throw new IllegalArgumentException("Cannot assign integer value to non-numeric column: " + destColInfo.toString());
      }
    case LONG:
      if (destColType.isNumeric()) {
        return new LongVectorAssigner();
      } else {
        throw new IllegalArgumentException("Cannot assign long value to non-numeric column: " + destColInfo.toString());
      }
    case SHORT:
      if (destColType.isNumeric()) {
        return new ShortVectorAssigner();
      } else {
        throw new IllegalArgumentException("Cannot assign short value to non-numeric column: " + destColInfo.toString());
      }
    case STRING:
      if (destColType.isTextType() || destColType.isClob()) {
        return new StringVectorAssigner();
      } else if (destColType.isInterval()) {
        // Only a destination whose type code equals the default year-month interval type's code
        // gets year-month parsing; every other interval type is parsed as day-time.
        return new IntervalVectorAssigner(IntervalYearMonthType.DEFAULT_INTERVALYEARMONTHTYPE.getCCLTypeCode() == destColType.getCCLTypeCode());
      } else {
        throw new IllegalArgumentException("Cannot assign string value to non-text column: " + destColInfo.toString());
      }
    case TIME:
      if (destColType.isTime() || destColType.isTimestamp()) {
        // TIME and TIMESTAMP fields both accept either a time or a timestamp destination; the
        // field's time-zone flag selects the offset-aware assigner. The cast assumes these field
        // types are TemporalType.
        if (((TemporalType)srcFieldMeta.getType()).hasTimeZone()) {
          return new OffsetTimeVectorAssigner();
        } else {
          return new TimeVectorAssigner();
        }
      } else {
        throw new IllegalArgumentException("Cannot assign time value to non-temporal column: " + destColInfo.toString());
      }
    case TIMESTAMP:
      if (destColType.isTime() || destColType.isTimestamp()) {
        if (((TemporalType)srcFieldMeta.getType()).hasTimeZone()) {
          return new OffsetDateTimeVectorAssigner();
        } else {
          return new DateTimeVectorAssigner();
        }
      } else {
        throw new IllegalArgumentException("Cannot assign timestamp value to non-temporal column: " +destColInfo.toString());
      }
    default:
      throw new IllegalArgumentException("Unsupported field type: " + srcFieldMeta.getType().toString());
    }
  }

  /**
   * Scales epoch seconds and zone offsets to the millisecond units that the UnixTimestamp values
   * are built with.
   */
  public static final long MILLISECONDS_PER_SECOND = 1000;

  /**
   * Shared by all instances; locateParquetFile uses it to log a missing file before throwing.
   */
  protected static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

  private IDataSource dataSource;

  private String location;

  private String name;

  private String format;

  /**
   * Count of the leading entries in columns that become output columns; set by capture or its
   * setter, and not written by the persist methods here.
   */
  private int nProjectedColumns;

  private int columns[];

  /**
   * Per-column sorted flags that run parallel to columns; they are captured and persisted here but
   * not read when rows are fetched.
   */
  private boolean sorted[];

  /**
   * Optional filter; null means every row is read. It is set by capture or setFilter and is not
   * written by the persist methods here.
   */
  private SQLExpression predicate;
}
