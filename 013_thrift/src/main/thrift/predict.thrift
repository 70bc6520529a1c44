// Registered on the server under its name; no call of it is made from this side yet.
namespace java com.ibm.ba.flint.thrift.predict

service PredictService {
}
