package com.norbevia.xqe.data.providers.olap.tm1rest.utils;

/**
 * Enumeration class that defines how the Query should be submitted to TM1.
 * This is currently used to determine if we are trying to validate parameters
 * for a Lead (QueryMode.MunValidationQuery) or if we are trying to execute the lead
 * to retrieve data (QueryMode.DataQuery).
 *
 */
public enum QueryMode {
  /**
   * DataQuery runs a lead to fetch data; MunValidationQuery only validates the lead's parameters.
   */
  DataQuery,
  MunValidationQuery;
}
