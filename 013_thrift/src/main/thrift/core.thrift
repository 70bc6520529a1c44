// The flint server's own service: client identity, time zone, cancelling, logging and the
// quiesce / shutdown calls the launcher makes.
namespace java com.ibm.ba.flint.thrift.core

exception GeneralException {
  1: string message
}

// why the server cancelled a call
enum CancellationReason {
  SERVER_STOPPING = 1,
  WORKLOAD_MANAGEMENT = 2
}

exception CancellationException {
  1: string message,
  2: optional CancellationReason reason
}

exception AnalysisException {
  1: string message
}

exception TimeoutException {
  1: string message
}

enum CacheLevel {
  NONE = 0,
  MEMORY = 1,
  MEMORY_AND_DISK = 2,
  DISK = 3
}

service CoreService {
  void ping(),
  // the id the server gives the calling connection
  i64 getClientId(),
  list<i64> getClients(),
  list<string> getRegisteredServices(),
  // memory figures in bytes by name (max, total, free)
  map<string, i64> getMemory(),
  string getTimeZoneId(),
  // cancels the requests running for that client; false when it has none
  bool cancelByClientId(1: i64 clientId) throws (1: GeneralException general),
  void configureLogLevels(1: string rootLevel, 2: map<string, string> loggerLevels) throws (1: GeneralException general),
  // waits up to timeoutSeconds for the running requests; true when they all ended
  bool quiesce(1: i64 timeoutSeconds) throws (1: GeneralException general),
  void unquiesce() throws (1: GeneralException general),
  oneway void shutdown()
}
