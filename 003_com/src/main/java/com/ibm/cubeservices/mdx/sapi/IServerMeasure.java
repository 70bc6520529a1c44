/*
 * A measure, which is a member that also carries an aggregation type.
 */
package com.ibm.cubeservices.mdx.sapi;

public interface IServerMeasure extends IServerMember {
    int getCSAggrType();
}
