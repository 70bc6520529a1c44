/*
 * Lists data source errors, each with its code. As an IMessageKey, each one builds a Message whose
 * text is found in the cqeErrors bundle.
 */
package com.ibm.bi.common.exceptions.cqe.catalogs;

import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;

/**
 * Data source errors the query service reports: their codes and their keys in the cqeErrors
 * bundle.
 */
public enum CQEError implements IMessageKey.Param0 {
    DS_DataSourceLogonFailure("CQE-DS-1"),
    DS_AmbiguousSignon("CQE-DS-2"),
    DS_AmbiguousConnection("CQE-DS-3");

    private final String errorCode;

    CQEError(String errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String getName() {
        // The constant's name is the lookup key, so renaming a constant changes its key.
        return name();
    }

    @Override
    public String getBundleFileName() {
        return "cqeErrors";
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public Message buildMessage() {
        return new Message(this);
    }
}
