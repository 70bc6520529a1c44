/*
 * Holds a query result as a set of axes plus a flat list of data points, each keyed by a long
 * ordinal that flattens its axis coordinates, with axis 0 varying fastest. Points are appended
 * through addDataPoint, which on first use fixes the per-axis strides in pageSizes from the axes'
 * current cardinalities. optimize() then sorts the list by ordinal so that getValue can
 * binary-search it. dispose(), also run from finalize, terminates the query context at most once.
 */
package com.ibm.norbevia.aurora.qls.query.data;
import com.ibm.cognos.aurora.qls.query.data.Axis;
import com.ibm.cognos.aurora.qls.query.data.DataPoint;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.query.IQueryContext;
import com.ibm.cognos.aurora.api.query.data.IAxis;
import com.ibm.cognos.aurora.api.query.data.IAxisIterator;
import com.ibm.cognos.aurora.api.query.data.IAxisValue;
import com.ibm.cognos.aurora.api.query.data.IDataPoint;
import com.ibm.cognos.aurora.api.query.data.IResultset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ResultSet implements IResultset
{
   /**
    * Orders data points by ordinal alone, so points with equal ordinals compare as equal and a
    * binary search may land on any of them.
    */
   private static class DataPointComparator implements Comparator<IDataPoint>
   {
      public int compare(IDataPoint o1, IDataPoint o2)
      {
         if (o1.getOrdinal() == o2.getOrdinal())
         {
            return 0;
         }
         if (o1.getOrdinal() < o2.getOrdinal())
         {
            return -1;
         }
         return 1;
      }
   }

   private static final DataPointComparator DATAPOINT_COMPARATOR = new DataPointComparator();

   private final IQueryContext queryContext;
   private final IAxis[] axes;
   /**
    * Kept in insertion order until optimize() sorts it; getValue relies on that sorted order.
    */
   private final List<IDataPoint> dataPoints;
   // Lazily computed
   protected long[] pageSizes;
   // For searching
   private final DataPoint searchKey = new DataPoint();

   // Ensures idempotent dispose() calls
   private final AtomicBoolean disposed = new AtomicBoolean(false);

   public ResultSet(IQueryContext theQueryContext, IAxis[] theAxes)
   {
      axes = theAxes;
      queryContext = theQueryContext;
      dataPoints = new ArrayList<IDataPoint>();
   }

   public IQueryContext getQueryContext()
   {
      return queryContext;
   }

   public IAxis[] getAxes()
   {
      return axes;
   }

   public Iterable<IDataPoint> getDataPoints()
   {
      return dataPoints;
   }

   /**
    * Maps the coordinates to an ordinal and binary-searches the list, returning null when the list
    * is empty or no point has that ordinal. The list must already be sorted by ordinal, as
    * optimize() leaves it, or the search result is undefined.
    */
   public IValue getValue(long[] axisPositions)
   {
      // Returning early here also keeps computeOrdinalFromCoordinates from reading pageSizes,
      // which only addDataPoint fills in.
      if (dataPoints.size() == 0)
      {
         return null;
      }
      long ordinal = computeOrdinalFromCoordinates(axisPositions);
      // searchKey is one instance reused and overwritten by every call rather than a fresh point.
      searchKey.setOrdinal(ordinal);
      int pos = Collections.binarySearch(dataPoints, searchKey, DATAPOINT_COMPARATOR);
      if (pos < 0)
      {
         return null;
      }
      return dataPoints.get(pos).getValue();
   }

   /**
    * Sets the point's ordinal from the coordinates and appends it; arrival order is not checked,
    * so optimize() must run before lookups.
    */
   public void addDataPoint(DataPoint dataPoint, long[] coordinates)
   {
      if (pageSizes == null)
      {
         computePageSizes();
      }
      long ordinal = computeOrdinalFromCoordinates(coordinates);
      dataPoint.setOrdinal(ordinal);
      dataPoints.add(dataPoint);
   }
   
   /**
    * Appends the point with whatever ordinal it already carries; only the strides are set up here.
    */
   public void addDataPoint(IDataPoint dataPoint)
   {
      if (pageSizes == null)
      {
         computePageSizes();
      }
      dataPoints.add(dataPoint);
   }

   /**
    * pageSizes[i] is the product of the cardinalities of axes 0 to i-1, and pageSizes[0] stays 0
    * because axis 0 has stride 1. For axes of 3, 4 and 5 values this gives {0, 3, 12}. The strides
    * are computed once, so later changes to axis sizes are not picked up.
    */
   private void computePageSizes()
   {
      pageSizes = new long[axes.length];
      for (int i = axes.length - 1; i > 0; i--)
      {
         long otherSetsSize = 1;
         for (int j = i - 1; j >= 0; j--)
         {
            otherSetsSize *= axes[j].getValues().length;
         }
         pageSizes[i] = otherSetsSize;
      }
   }

   /**
    * Adds coords[0] directly and each later coordinate times its stride; with strides {0, 3, 12},
    * coordinates (2, 1, 3) give 2 + 3*1 + 12*3 = 41. Coordinates are expected within each axis's
    * range and are not checked here.
    */
   protected long computeOrdinalFromCoordinates(long[] coords)
   {
      long ordinal = 0;
      // Defer first axis coordinate computation
      for (int i = axes.length - 1; i > 0; i--)
      {
         ordinal += pageSizes[i] * coords[i];
      }
      ordinal += coords[0];
      return ordinal;
   }

   /**
    * Sorts by ordinal so that getValue's binary search works; run it after the last add.
    */
   public void optimize()
   {
      Collections.sort(dataPoints, DATAPOINT_COMPARATOR);
   }

   @Override
   public String toString()
   {
      String ls = System.getProperty("line.separator"); //$NON-NLS-1$

      StringBuilder sb = new StringBuilder();
      IAxis[] axes = getAxes();
      int axisCount = 0;
      for (IAxis dataAxis : axes)
      {
         sb.append(ls).append("Axis ").append(axisCount++).append(ls); //$NON-NLS-1$
         int valueIndex = 0;
         for (IAxisValue value : dataAxis.getValues())
         {
            sb.append(valueIndex++).append(":").append(value).append(ls); //$NON-NLS-1$
         }
      }
      sb.append(ls).append("Data points:").append(ls); //$NON-NLS-1$
      int dpIndex = 0;
      Iterable<IDataPoint> dataPoints = getDataPoints();
      for (IDataPoint dp : dataPoints)
      {
         sb.append(dpIndex++).append(":").append(dp).append(ls); //$NON-NLS-1$
      }
      return sb.toString();
   }

   public String dumpToString()
   {
      return this.toString();
   }

   public void dispose()
   {
      // compareAndSet lets only the first call terminate the query context, whether it comes from
      // a caller or from finalize.
      if(disposed.compareAndSet(false, true)) {
         queryContext.terminate();
      } 
   }

   @Override
   protected void finalize() throws Throwable
   {
      try
      {
         dispose();
      }
      finally
      {
         super.finalize();
      }
   }

   public int getAxisCount()
   {
      return axes.length;
   }

   public IAxisIterator getAxisIterator(int axis)
   {
      throw new UnsupportedOperationException();
   }

   /**
    * An axis index outside the axes array throws ArrayIndexOutOfBoundsException.
    */
   public long getAxisCardinality(int axis) {
      return axes[axis].getValues().length;
   }
}
