/*
 * Reasons an advisor run can be cancelled, recorded by the cancel handler.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management;

public enum AdvisorCancelReason
{
    CANCEL_REQUEST,
    STOP_REQUEST,
    RUN_TIME_LIMIT_REACHED
}
