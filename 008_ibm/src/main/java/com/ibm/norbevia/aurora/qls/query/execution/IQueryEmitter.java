/*
 * Defines a producer of query strings, each returned as a QueryInfo that pairs the text with a
 * mapping from data items to column positions.
 */
package com.ibm.norbevia.aurora.qls.query.execution;

import com.ibm.cognos.aurora.api.model.IDataItem;

import java.util.Map;

public interface IQueryEmitter
{
   public static class QueryInfo
   {
      private final Map<IDataItem, Integer> columnMapping;
      private final String                  queryString;

      public QueryInfo(String query, Map<IDataItem, Integer> mapping)
      {
         // Stores the caller's map reference directly, so later changes to that map show through
         // getColumnMapping.
         queryString = query;
         columnMapping = mapping;
      }

      public String getQueryString()
      {
         return queryString;
      }

      public Map<IDataItem, Integer> getColumnMapping()
      {
         return columnMapping;
      }
   }

   /**
    * Returns the number of queries
    */
   public int getNumQueries();

   /**
    * Emits a query string together with its column mapping
    */
   public QueryInfo emit(int limit);
}
