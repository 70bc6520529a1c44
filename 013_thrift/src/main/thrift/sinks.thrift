// Where a row buffer is saved to.
namespace java com.ibm.ba.flint.thrift.sinks

enum ConflictAction {
  FAIL = 0,
  OVERWRITE = 1,
  IGNORE = 2
}

struct FileSink {
  // the file format, such as "parquet"
  1: required string format,
  2: required string path,
  3: optional map<string, string> options
}

union AnySink {
  1: FileSink file
}

struct SaveOptions {
  1: optional ConflictAction conflictAction
}
