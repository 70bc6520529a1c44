/*
 * Enumerates the request kinds that choose which response builder the factory creates. The four
 * cache dump and flush values share one admin builder.
 */
package com.ibm.bi.qs.rest.response;

/**
 * Enumerator defining the available types of response builders
 */
public enum RequestType {
    DATASET_METADATA,
    KEYDRIVER,
    MOSER_COMMAND,
    PREDICT_EXPLORE,
    QUERY,
    DAAS_QUERY,
    SERVICE_STATUS,
    STATS,
    V5_QUERYSET,
    DAAS_V5_QUERYSET,
    CREATE_QUERYCONTEXT,
    GET_QUERYCONTEXTREQUESTS, 
    DELETE_QUERYCONTEXT,
    CANCEL_REQUEST, 
    DUMP_CACHE,
    DUMP_DMR_CACHE,
    FLUSH_CACHE,
    FLUSH_DMR_CACHE
    }
