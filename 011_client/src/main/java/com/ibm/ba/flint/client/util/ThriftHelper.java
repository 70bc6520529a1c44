/*
 * Deprecated, empty subclass of the thrift util ThriftHelper, usable only by extending it.
 */
package com.ibm.ba.flint.client.util;

/**
 * @see com.ibm.ba.flint.thrift.util.ThriftHelper
 */
@Deprecated
public abstract class ThriftHelper extends com.ibm.ba.flint.thrift.util.ThriftHelper {
    protected ThriftHelper() {
    }
}
