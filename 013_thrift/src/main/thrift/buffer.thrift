// Row buffers: rows sent in batches by the client and then saved by the server to a sink.
namespace java com.ibm.ba.flint.thrift.buffer

include "types.thrift"
include "core.thrift"
include "sinks.thrift"

exception NoSuchRowBufferException {
  1: string bufferId
}

struct RowBufferSpec {
  1: required types.Schema schema
}

service RowBufferService {
  // resets the buffer's idle time; false when the server doesn't hold it
  bool touchRowBuffer(1: string bufferId)
    throws (1: core.CancellationException cancellation, 2: core.GeneralException general),
  RowBufferSpec getRowBuffer(1: string bufferId)
    throws (1: NoSuchRowBufferException noSuchBuffer, 2: core.CancellationException cancellation, 3: core.GeneralException general),
  list<string> getRowBuffers()
    throws (1: core.CancellationException cancellation, 2: core.GeneralException general),
  // returns the new buffer's id
  string createRowBuffer(1: RowBufferSpec spec)
    throws (1: core.CancellationException cancellation, 2: core.GeneralException general),
  void removeRowBuffer(1: string bufferId)
    throws (1: NoSuchRowBufferException noSuchBuffer, 2: core.CancellationException cancellation, 3: core.GeneralException general),
  void putRowBufferList(1: string bufferId, 2: i32 batchIndex, 3: list<types.Row> rows)
    throws (1: NoSuchRowBufferException noSuchBuffer, 2: core.CancellationException cancellation, 3: core.GeneralException general),
  // each buffer holds an Avro data file of rows
  void putRowBufferAvro(1: string bufferId, 2: i32 batchIndex, 3: list<binary> avroData)
    throws (1: NoSuchRowBufferException noSuchBuffer, 2: core.CancellationException cancellation, 3: core.GeneralException general),
  void saveRowBuffer(1: string bufferId, 2: sinks.AnySink sink, 3: sinks.SaveOptions saveOpts)
    throws (1: NoSuchRowBufferException noSuchBuffer, 2: core.AnalysisException analysis, 3: core.CancellationException cancellation, 4: core.GeneralException general)
}
