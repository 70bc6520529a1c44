/*
 * Implements a table function that turns collections into rows. execute wraps an inner result set,
 * and each getTabularIterator call builds an iterator that reads the parameters once. The first
 * parameter is an ordinality flag string and the rest are collections. If the first collection is
 * a multiset, its elements are copied one per row. Otherwise all collections are walked in step,
 * one row per position up to the longest, with NULL padding for the shorter ones and an optional
 * leading row number.
 */
package com.norbevia.xqe.function.collection;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.ICollection;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.MultisetValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.TableFunction;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularIterator;

import java.util.ArrayList;
import java.util.Iterator;

/** 
 * 
 * The UNNEST table function returns the elements of one or more collections as rows.
 */
@SuppressWarnings("javadoc")
public class Unnest extends TableFunction {
  
  /**
   * The first argument's string is compared with this constant to decide whether a row-number
   * column is emitted.
   */
  public static final String WITH_ORDINALITY ="WITH ORDINALITY";
  public static final String WITHOUT_ORDINALITY="WITHOUT ORDINALITY";
  public static final byte[][] ACCEPTED_TYPES = {{102}};
  
  public Unnest() {
    super("Unnest", ACCEPTED_TYPES, true);
  }

  @Override
  public IHybridResultSet execute(XDataContext context,
      IParameterEvaluator pEvaluator, IRowsetInfo rowsetInfo)
      throws XQERuntimeException {
    return new TabularHybridResultSet(context,
                                      new UnnestResultSet(context,pEvaluator,rowsetInfo));
  }

  @Override
  public IDataType getResultDataTypeImpl(IDataType[] ins) {
    return DataTypeFactory.getXmlType();
  }

  private final class UnnestResultSet extends XResultSetBase implements ITabularResultSet {
    private IParameterEvaluator pEvaluator;
    
    UnnestResultSet(XDataContext context, IParameterEvaluator parameterEvaluator, IRowsetInfo theRowsetInfo) {
      super(context, context.getNodeId());
      pEvaluator = parameterEvaluator;
      // Stored in the inherited rowsetInfo field, which the iterator later uses to build its row
      // layout.
      rowsetInfo = theRowsetInfo;
    }
    
    @Override
    public ITabularIterator getTabularIterator() {
      return new UnnestIterator(getDataContext());
    }

    @Override
    public void releaseImpl() {
      //nothing to do
    }

    private final class UnnestIterator extends XTabularIterator {
      private int                  nParameters;
      private Iterator<IValue>     iterator;/*if the first collection is a multiset*/
      private ArrayList<Iterator<IValue>> iterators;
      private int[]                cardinalities;
      private int                  maxCardinality;
      private boolean              withOrdinality;
      private RowValue             row;

      private UnnestIterator(XDataContext context) {
        super(context, context.getNodeId());
        // One less than the parameter count, because position 0 holds the ordinality flag, not a
        // collection.
        nParameters = pEvaluator.getParameterCount()-1;
        IValue[] parameters = pEvaluator.getParameters(context);
        String firstArg = ((Value)parameters[0]).getString();
        withOrdinality = firstArg.equals(WITH_ORDINALITY);
        // Only the collection at position 1 is tested. A multiset there switches to
        // single-iterator mode, and any further collections are not read.
        if (parameters[1] instanceof MultisetValue)
          iterator = ((ICollection)parameters[1]).iterator();
        else {
          iterators = new ArrayList<Iterator<IValue>>();
          // Sizes are captured up front so nextImpl can tell when each collection runs out without
          // calling hasNext. The largest size sets the total row count.
          cardinalities = new int[nParameters];
          for (int i=0; i<nParameters; i++) {
            ICollection collection = (ICollection)parameters[i+1];
            cardinalities[i] = collection.size();
            maxCardinality = Math.max(maxCardinality,cardinalities[i]);
            iterators.add(collection.iterator());
          }
        }
        // One row object is created here and refilled by every nextImpl call, so each call returns
        // the same instance with new contents.
        row = DataValueFactory.createRowValue(context.getLocalCollator(),rowsetInfo);
      }

      @Override
      public Object nextImpl() {
        if (iterator!=null) {
          if (!iterator.hasNext())
            return null;
          ++nRows;
          row.copyFrom(iterator.next());
        }
        else {
          // nRows counts the rows already produced. When it reaches maxCardinality, the longest
          // collection is exhausted.
          if (nRows==maxCardinality)
            return null;
          ++nRows;
          int i = 0;
          // With ordinality, column 0 gets the 1-based row number, and the collection values shift
          // one column to the right.
          if (withOrdinality)
            ((Value)row.getColumn(i++)).set(nRows);
          for (int j=0; j< nParameters; j++) {
            IValue value = row.getColumn(i++);
            // Collection j still has an element for row nRows while its size is at least nRows.
            // For example, sizes 3 and 1 give three rows, and the second column holds its element
            // in row 1 and NULL in rows 2 and 3.
            if (cardinalities[j]>=nRows) 
              value.copyFrom(iterators.get(j).next());
            else 
              value.setNull();
          }
        }
        return row;
      }       

      @Override
      public long getIndex() {
        // Returns the number of rows produced so far, which is 1 after the first row.
        return nRows;
      }
    }
  }
}
