// Value and schema types shared by the flint compute services: a result or row buffer is a
// Schema (one SchemaField per column) and a list of Rows, each column value an AnyValue.
namespace java com.ibm.ba.flint.thrift.types

enum DataType {
  UNKNOWN = 0,
  BINARY = 1,
  BOOLEAN = 2,
  BYTE = 3,
  DATE = 4,
  DECIMAL = 5,
  DOUBLE = 6,
  FLOAT = 7,
  INT = 8,
  LONG = 9,
  SHORT = 10,
  STRING = 11,
  TIMESTAMP = 12
}

struct SchemaField {
  1: required string name,
  2: required DataType type,
  3: required bool nullable,
  // JSON text with hints for the type (for example that a TIMESTAMP holds a time)
  4: optional string metadata,
  // set for DECIMAL columns only
  5: optional i32 precision,
  6: optional i32 scale
}

struct Schema {
  1: list<SchemaField> fields = []
}

struct DateValue {
  1: required i16 year,
  // 1-based
  2: required i16 month,
  3: required i16 day
}

struct TimestampValue {
  // seconds since the epoch and the nanoseconds within that second
  1: required i64 seconds,
  2: required i32 nanos
}

struct DecimalValue {
  1: required i32 scale,
  // big-endian two's-complement bytes of the unscaled value
  2: required binary unscaledValue
}

union AnyValue {
  1: bool nullValue,
  2: bool booleanValue,
  3: i8 byteValue,
  4: i16 shortValue,
  5: i32 intValue,
  6: i64 longValue,
  // floats travel widened to double
  7: double floatValue,
  8: double doubleValue,
  9: string stringValue,
  10: binary binaryValue,
  11: DateValue dateValue,
  12: TimestampValue timestampValue,
  13: DecimalValue decimalValue
}

struct Row {
  1: list<AnyValue> values = []
}

struct ResultSet {
  1: required Schema schema,
  2: list<Row> rows = []
}
