// Where a dataset's rows are read from.
namespace java com.ibm.ba.flint.thrift.sources

struct ParquetSource {
  // file or folder URIs
  1: required list<string> paths,
  2: optional map<string, string> options
}

union AnySource {
  1: ParquetSource parquet
}
