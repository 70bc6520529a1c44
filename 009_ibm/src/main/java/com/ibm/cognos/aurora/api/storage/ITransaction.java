package com.ibm.cognos.aurora.api.storage;

/**
 * The unit of work a storage's data calls run in; made by the storage itself.
 */
public interface ITransaction {
}
