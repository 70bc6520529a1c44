// Registered on the server under its name for tests; no call of it is made from this side yet.
namespace java com.ibm.ba.flint.thrift.testing

service TestingService {
}
