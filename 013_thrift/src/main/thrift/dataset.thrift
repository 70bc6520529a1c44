// Named datasets the server keeps ready for SQL.
namespace java com.ibm.ba.flint.thrift.dataset

include "types.thrift"
include "core.thrift"
include "sources.thrift"

exception NoSuchDatasetException {
  1: string name
}

struct AnalyzeOptions {
  // a row count known beforehand, used instead of counting
  1: optional i64 customRowCount
}

struct DatasetSpec {
  1: required string name,
  2: required sources.AnySource source,
  // the dataset is dropped after this many idle seconds
  3: optional i32 idleSeconds,
  4: optional AnalyzeOptions analyzeOptions
}

struct CacheOptions {
  1: optional core.CacheLevel level
}

struct DatasetInfo {
  1: required string name,
  2: optional types.Schema schema
}

service DatasetService {
  DatasetInfo getDataset(1: string name)
    throws (1: NoSuchDatasetException noSuchDataset, 2: core.CancellationException cancellation, 3: core.GeneralException general),
  list<DatasetInfo> getDatasets()
    throws (1: core.CancellationException cancellation, 2: core.GeneralException general),
  // the storage location of the dataset's data
  string getDatasetStorage(1: string name)
    throws (1: NoSuchDatasetException noSuchDataset, 2: core.CancellationException cancellation, 3: core.GeneralException general),
  void prepareDataset(1: DatasetSpec spec, 2: CacheOptions cacheOpts)
    throws (1: core.CancellationException cancellation, 2: core.GeneralException general),
  void refreshDataset(1: string name)
    throws (1: NoSuchDatasetException noSuchDataset, 2: core.CancellationException cancellation, 3: core.GeneralException general),
  // resets the dataset's idle time; false when the server doesn't hold it
  bool touchDataset(1: string name)
    throws (1: core.CancellationException cancellation, 2: core.GeneralException general),
  void removeDataset(1: string name)
    throws (1: NoSuchDatasetException noSuchDataset, 2: core.CancellationException cancellation, 3: core.GeneralException general)
}
