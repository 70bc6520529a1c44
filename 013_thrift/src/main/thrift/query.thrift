// SQL over the server's datasets, answered whole, through a cursor or in a serialized file.
namespace java com.ibm.ba.flint.thrift.query

include "types.thrift"
include "core.thrift"

exception NoSuchCursorException {
  1: string cursorId
}

// no caller sets a sampling field yet: a null or empty SamplingOptions reads every row
struct SamplingOptions {
}

struct CursorOptions {
  // the cursor is closed after this many idle seconds between fetches
  1: optional i32 idleSeconds
}

struct CursorInfo {
  1: required string cursorId,
  2: required types.Schema schema
}

enum SerializationFormat {
  THRIFT = 0,
  THRIFT_GZIP = 1,
  THRIFT_SNAPPY = 2,
  AVRO = 3
}

struct SerializedResultInfo {
  1: required types.Schema schema,
  // a folder of partition files
  2: required string path,
  3: required SerializationFormat format,
  4: bool encrypted = false
}

service QueryService {
  SerializedResultInfo executeSqlToSerializedFile(1: string sql, 2: i32 timeoutSeconds, 3: SamplingOptions samplingOpts)
    throws (1: core.AnalysisException analysis, 2: core.TimeoutException timeout, 3: core.CancellationException cancellation, 4: core.GeneralException general),
  types.ResultSet executeSqlToResultSet(1: string sql, 2: i32 timeoutSeconds, 3: SamplingOptions samplingOpts)
    throws (1: core.AnalysisException analysis, 2: core.TimeoutException timeout, 3: core.CancellationException cancellation, 4: core.GeneralException general),
  // as executeSqlToResultSet, with the server's result cache off
  types.ResultSet executeSqlToResultSetCacheOFF(1: string sql, 2: i32 timeoutSeconds, 3: SamplingOptions samplingOpts)
    throws (1: core.AnalysisException analysis, 2: core.TimeoutException timeout, 3: core.CancellationException cancellation, 4: core.GeneralException general),
  CursorInfo executeSqlToCursor(1: string sql, 2: i32 timeoutSeconds, 3: CursorOptions cursorOpts, 4: SamplingOptions samplingOpts)
    throws (1: core.AnalysisException analysis, 2: core.TimeoutException timeout, 3: core.CancellationException cancellation, 4: core.GeneralException general),
  // up to maximumRows rows; an empty list once the cursor is read to its end
  list<types.Row> fetchCursorRowsList(1: string cursorId, 2: i32 maximumRows)
    throws (1: NoSuchCursorException noSuchCursor, 2: core.CancellationException cancellation, 3: core.GeneralException general),
  // each buffer holds an Avro data file of rows; an empty list once the cursor is read to its end
  list<binary> fetchCursorRowsAvro(1: string cursorId, 2: i32 maximumRows)
    throws (1: NoSuchCursorException noSuchCursor, 2: core.CancellationException cancellation, 3: core.GeneralException general),
  void closeCursor(1: string cursorId)
    throws (1: NoSuchCursorException noSuchCursor, 2: core.GeneralException general)
}
