package com.norbevia.xqebifw.management.beans;

/**
 * Standard bean for transmission on connections.
 */
public class PlanCacheMetricsBean
{
}
