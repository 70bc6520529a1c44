package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.providers.analytics.IForecastProvider;
import com.norbevia.xqe.data.providers.analytics.TimeSeriesManager;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * Aggregate set function for Forecast(valueY [, valueX [, ModelSpec]])
 * Signature: Forecast(Y, X, spec, startsAt, history)
 */
public class ForecastAggregator extends SetFunction
{

    /**
     * Parameter ordinals give argument positions: Y is 0, X is 1, model spec 2, starts-at 3 and
     * history 4, so a parameter is only read when the argument count exceeds its ordinal.
     */
    public enum Parameter
    {
        VALUEY,
        VALUEX,
        MODEL_SPEC,
        STARTS_AT,
        HISTORY
    }
    /**
     * the set of accepted types for this function.
     */
    public static final byte[][] ACCEPTED_TYPES =
    {
        {4, 6, 8, 10, 11, 12}, 
        {4, 6, 8, 10, 11, 12}, 
        {1},
        {4, 6}, 
        {1}        
    };


    public ForecastAggregator()
    {
        super("Forecast", ACCEPTED_TYPES, false);
    }

    /**
     * Each evaluation gets a fresh State, so the input series and result cursor never leak between
     * groups.
     */
    @Override
    public ISetFunctionState initialize(XDataContext context, IParameterEvaluator pEvaluator, IDataType type)
    {
        return new State();
    }

    public void setConstantParameters(XDataContext context, ISetFunctionState aggregateState, IParameterEvaluator pEvaluator)
    {
        State state = (State)aggregateState;
        state.setConstantParameters(context, pEvaluator);
    }

    /**
     * Returns data type based on data type of each parameter
     * return Row with 2 Doubles - value and error

     * @param oDataTypes - array of data types
     * @return a row data type
     */   
    public static IDataType getOutputType(IDataType[] oDataTypes)
    {
        return DataTypeFactory.getRowType();
    }

    /**
     * Returns double as a data type
     */
    @Override
    public IDataType getResultDataTypeImpl(IDataType[] argumentTypes)
    {
        return DataTypeFactory.getDoubleType();
    }

    /**
     * Collects every input row on the first pass, then builds the forecast lazily on the first
     * getResult and hands out one result per input row, in input order.
     */
    public static class State implements ISetFunctionState
    {
        // number of input rows interated over
        private int count = 0;
        // counter for result rows that getResults have been called on
        private int resultCount = 0;
        // forecast model type specification
        private String forecastTypeSpec;
        // Startsat parameter number. User defined.        
        private int startsAtArgOrdinal = -1;
        
        
        private static final String HISTORY_ACTUAL = "Actual";
        private static final String HISTORY_MODELED  = "Modeled";
        private static final String HISTORY_NULL = "NULL";
        
        private enum HistoricalPeriodValues {ACTUAL,MODELED, NULL};
        /**
         * Unless a History argument matches one of the three keywords case-insensitively, rows
         * before the starts-at point show the modelled values.
         */
        private HistoricalPeriodValues historyShownAs = HistoricalPeriodValues.MODELED; // default


        /**
         * Both vectors always grow by one entry per iterated row, so index i in each refers to the
         * same input row.
         */
        private Vector<Double> allTimeOrdinalValues = new Vector<Double>();
        private Vector<Double> allHistoricalValues = new Vector<Double>();

        // index of the last non-null input value
        private int lastNonNullValueOrdinal = 0;
        // result array of forecasts for each iterated row
        private List forecastResultRows = null;


        @Override
        public long getCount()
        {
            return count;
        }

         
        /**
         * Extract model specification. 
         * Leaves the specification unset if parameter was not set by the user.
         * @param modelSpecValue 
         */
        private void parseModelSpec(Value modelSpecValue)
        {
            // no model passed
            if (modelSpecValue == null)
            {
                return;
            }
            
            if (modelSpecValue.getDataType() != DataTypeFactory.getStringType())
            {
                // 3rd parameter expected to be a string
                throw new XQERuntimeException(XQEMessageKeys.PRE_ModelSpecTypeError);
            }
               
            // Specname - expect a string denoting the specification of the model being used 
            forecastTypeSpec = modelSpecValue.getString();
            
        }
                
        
        /**
         * A null or not-OK argument leaves startsAtArgOrdinal at -1, which executeForecast later
         * replaces with the default.
         */
        private void parseStartsAtValue(Value startsAtArgValue)
        {            
            // if Startsat parameter not present then accept function default
            if (startsAtArgValue == null ||
                    !startsAtArgValue.isOK())
            {
                return;
            }
            
            if (startsAtArgValue.getDataType() != DataTypeFactory.getIntegerType())
            {
                // 4th argument expected Integer
                throw new XQERuntimeException(XQEMessageKeys.PRE_StartsAtTypeError);
            }

            startsAtArgOrdinal = startsAtArgValue.getInteger();            
        }

        /**
         * An unrecognised string is accepted silently and keeps the current setting instead of
         * raising an error.
         */
        private void parseHistoryArgValue(Value historyArgValue)
        {
            // if History parameter not present then accept function default
            if (historyArgValue == null ||
                    !historyArgValue.isOK())
            {
                return;
            }
            
            if (historyArgValue.getDataType() != DataTypeFactory.getStringType())
            {
                // 5th argument expected String
                throw new XQERuntimeException(XQEMessageKeys.PRE_HistoryTypeError);
            }
            String historyArg = historyArgValue.getString();
            if (historyArg.equalsIgnoreCase(HISTORY_ACTUAL))
            {
                historyShownAs = HistoricalPeriodValues.ACTUAL;
            }
            else if (historyArg.equalsIgnoreCase(HISTORY_MODELED))
            {
                historyShownAs = HistoricalPeriodValues.MODELED;                
            }
            else if (historyArg.equalsIgnoreCase(HISTORY_NULL))
            {
                historyShownAs = HistoricalPeriodValues.NULL;                
            }
            
        }
        
        /**
         * Called once with the constant arguments; optional arguments are parsed only when the
         * call supplied them.
         */
        public void setConstantParameters(XDataContext context, IParameterEvaluator pEvaluator)
        {            
            // get model specification if present
            if (pEvaluator.getParameterCount() >= (Parameter.MODEL_SPEC.ordinal() + 1))
            {                
                 parseModelSpec((Value)pEvaluator.getParameter(context, Parameter.MODEL_SPEC.ordinal()));
            }
 
            // get startsat parameter if present
            if (pEvaluator.getParameterCount() >= (Parameter.STARTS_AT.ordinal() + 1))
            {
                Value startsAtArgValue = (Value)pEvaluator.getParameter(context, Parameter.STARTS_AT.ordinal());
                parseStartsAtValue(startsAtArgValue);
            }

            if (pEvaluator.getParameterCount() >= (Parameter.HISTORY.ordinal() + 1))
            {
                Value historyArgValue = (Value)pEvaluator.getParameter(context, Parameter.HISTORY.ordinal());
                parseHistoryArgValue(historyArgValue);
            }

        }

        /**
         * extract arguments passed when running query
         * @param context
         * @param pEvaluator
         */
        @Override
        public void iterate(XDataContext context, IParameterEvaluator pEvaluator)
        {

            // A null or not-OK Y is still recorded as a null entry, so row positions stay aligned
            // with the X values and with the results.
            Value measureYValue = (Value)pEvaluator.getParameter(context, 0);            
            Value measureXValue = null;

            // retrieve time ordinal values if present
            if (pEvaluator.getParameterCount() >= 2)
            {
                measureXValue = (Value)pEvaluator.getParameter(context, 1);
            }

            // collect all values into collections for use when building the model
            if (measureYValue != null && measureYValue.isOK())
            {
                allHistoricalValues.add(measureYValue.getDouble());
                lastNonNullValueOrdinal = count;
            }
            else
            {
                // historical forecast needs all values even ones that are null
                allHistoricalValues.add(null);
            }

            // Without a usable X the zero-based row index stands in as the time ordinal, for
            // example rows 0, 1, 2 for three rows.
            if (measureXValue != null && measureXValue.isOK())
            {
                allTimeOrdinalValues.add(measureXValue.getDouble());
            }
            else
            {
                // if no X is passed used the series ordial value specifier
                allTimeOrdinalValues.add(new Double(count));
            }         

            count++;
        }


        @Override
        public void remove(XDataContext context, IParameterEvaluator pEvaluator)
        {
            throw new UnsupportedOperationException();
        }


        /**
         * Rows before the starts-at index are history and follow historyShownAs; later rows take
         * the forecast. Calls beyond the number of input rows leave the value untouched.
         */
        @Override
        public void getResult(XDataContext context, IValue value)
        {

            // guard against attempts to retrieve too many result values
            if (resultCount >= count)
            {
                return;
            }
                      
            // Calculate forecasts if not already done
            if (forecastResultRows == null)
            {
                // build model, forecast and retrieve errors                
                try
                {                    
                    executeForecast();                    
                }
                catch (Exception e)
                {
                    throw new XQERuntimeException(XQEMessageKeys.PRE_ForecastRunError,e);
                }                
            }
            
            //get the next result
            if (resultCount < startsAtArgOrdinal)
            {
                getHistoricalRangeResult((Value)value);
            }
            else
            {
                assignForecastResult((Value)value);
            }
            // note another result has been retrieved
            resultCount++;

        }

        @Override
        public void terminate(XDataContext context)
        {
                        
        }
        

        /**
         * Execute a forecast using the following as input passed into the state:
         *  allTimeOrdinalValues and allHistoricalValues before startsAtArgOrdinal as input series values;
         *        if no X values were given the ordinal position of the y value in the series is used.
         *  forecastTypeSpec - if set it is passed to the forecast provider as the model specification.
         * Stores the provider's results, one per row, in forecastResultRows.
         */

        private void executeForecast()throws Exception
        {                       
            // default starts after the last non-null value
            if (startsAtArgOrdinal < 0)
            {
                // Example: if the last non-null Y is at row 7, the forecast starts at row 8 and
                // rows 0 to 7 train the model.
                startsAtArgOrdinal = lastNonNullValueOrdinal + 1;                
            }

            
            // Strip down the time series model to include data up to but not including startsAtArgOrdinal
            Vector<Double> historicalValues = new  Vector<Double>(startsAtArgOrdinal);
            // subList throws when startsAtArgOrdinal exceeds the row count, which happens if the
            // user's starts-at is larger than the data; the catch in getResult then wraps it.
            historicalValues.addAll( allHistoricalValues.subList(0,startsAtArgOrdinal));
                        
            Vector<Double> historicalPeriods = new  Vector<Double>(startsAtArgOrdinal);
            historicalPeriods.addAll( allTimeOrdinalValues.subList(0, startsAtArgOrdinal));
            
            // Get the  model to use for forecasting from the factory.
            IForecastProvider forecastProvider = TimeSeriesManager.getForecastProvider(forecastTypeSpec);
            
            // set the model in the forecast model instance if one was specified
            if (forecastTypeSpec != null)
            {
                forecastProvider.prepare(forecastTypeSpec);
            }                            

            Collection  executeResult = forecastProvider.execute(
                    historicalPeriods,
                    historicalValues,
                    allTimeOrdinalValues
                    );
                                    

            // if the result isn't a list we wrap it in a List.
            if (executeResult instanceof List)
            {
                forecastResultRows = (List) executeResult;
            }
            else
            {
                // Results are read by index, so a non-list collection is copied into a list in its
                // iteration order.
                forecastResultRows = new ArrayList(executeResult);
            }
            

        }   
        
       private void getHistoricalRangeResult(Value value)
       {
           // output nulls
           if (historyShownAs == HistoricalPeriodValues.NULL)
            {
                value.setNull();
                return;
            }

           // output actuals
            if (historyShownAs == HistoricalPeriodValues.ACTUAL)
            {
                assignActualValue(value);
                return;
            }
            
            // otherwise assign the modelled value
            assignForecastResult(value);                          
       }
       
       
       private void assignActualValue(Value value)
       {
           // copy the cached historical into the passed value
           Double actual = allHistoricalValues.get(resultCount) ;
           
           // ensure all output is null
           if (actual == null)
            {
                value.setNull();
                return;
            }
           // Only the double (11) and row (101) result codes are written; any other type leaves
           // the value unchanged.
           byte cclType = value.getDataType().getCCLTypeCode();


           // 11: double, 101: row
           if (cclType == DataTypeCode.CCLDTYPEDOUBLE)
           {
               value.set(actual.doubleValue());
           } 
            
           if (cclType == DataTypeCode.CCLDTYPEROW)
           {
              RowValue rowValue = (RowValue)value;

              DoubleValue dValue =DataValueFactory.createDoubleValue();                  
              dValue.set(actual.doubleValue());
              // Only the value column is filled; actual values carry no error column.
              rowValue.setColumn(0, dValue);            
            }            
           
       }
       private void assignForecastResult(Value value)
       {
           // copy the cached results into the passed value
            Double forecast =  null; 
            Double error = null;
            
            // the forecastResultRows list either contains a collection one forecast double value per row
            // or Double arrays containing at element 0 a forecast value and at element 1 
            // the error for the modelled value
            if (forecastResultRows.get(resultCount) instanceof Double) {
                 forecast =  (Double) forecastResultRows.get(resultCount);                
            }
            else if (forecastResultRows.get(resultCount) instanceof Double[]) {
                Double[] forecastRow = (Double[])forecastResultRows.get(resultCount) ;                
                if (forecastRow.length > 0)
                {
                    forecast = forecastRow[0];
                }
                if (forecastRow.length > 1)
                {
                    error = forecastRow[1];
                }
            }
           
            // no forecast available for this row
            if (forecast == null)
            {
                value.setNull();
                return;
            }
           byte cclType = value.getDataType().getCCLTypeCode();

           // return a double forecast value (11) or row (101) with forecast and error value
           if (cclType == DataTypeCode.CCLDTYPEDOUBLE)
           {
               value.set(forecast.doubleValue());
           }            
           if (cclType == DataTypeCode.CCLDTYPEROW)
           {
              RowValue rowValue = (RowValue)value;

              DoubleValue dValue =DataValueFactory.createDoubleValue();                  
              dValue.set(forecast.doubleValue());
              rowValue.setColumn(0, dValue);

              DoubleValue errorValue =DataValueFactory.createDoubleValue();                  
              if (error == null)
              {
                  // null error value if no error passed back
                  errorValue.setNull();
              }
              else
              {
                errorValue.set(error.doubleValue());
              }

              rowValue.setColumn(1, errorValue);
            }
       }              
    }

}
