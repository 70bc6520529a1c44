/*
 * Builds a fixed validation page holding version 1 and valid, stamped with the result set's
 * last-modified time. It disposes the result set in every case and wraps JSON errors as
 * QueryServiceException.
 */
package com.ibm.bi.qs.xqe.results;

import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.service.IQSResultSet;
import com.ibm.bi.qs.service.IResultPage;
import com.ibm.bi.qs.service.ValidateResultPage;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.OrderedJSONObject;
import org.apache.commons.lang.time.StopWatch;

/**
 * Builds the JSON-format response of a validate request.
 */
public class ValidateResultSetReader {
  
  public static IResultPage read(final IQSResultSet resultSet, final int startIndex, final int pageSize) {
    
    OrderedJSONObject wrappedEndorResultSet = new OrderedJSONObject();
    
    try {
      StopWatch stopWatch = new StopWatch();
      stopWatch.start();
      
      wrappedEndorResultSet.put("version", "1");
      // valid is written as the string "true", not as a JSON boolean.
      wrappedEndorResultSet.put("valid","true");
      IResultPage page = new ValidateResultPage(wrappedEndorResultSet, resultSet.getLastModified());
      return page;
    } 
    catch (JSONException e) {
      throw QueryServiceException.wrap(e);
    }
    finally {
      resultSet.dispose();
    }
  }
}
