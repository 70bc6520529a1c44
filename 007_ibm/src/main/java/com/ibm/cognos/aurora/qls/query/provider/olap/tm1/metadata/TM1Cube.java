/*
 * Holds one TM1 cube's metadata: its names, the unique names of its measures and time dimensions,
 * its undefined value, its schema and data update times, and its dimensions keyed by dimension
 * unique name. populate copies these from a cube API object, and addDimension attaches dimensions
 * one at a time from within the package. The measure and time dimensions are looked up in that map
 * by the stored unique names, so they resolve only once the matching dimensions have been added.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata;
import com.ibm.norbevia.aurora.qls.query.provider.olap.tm1.metadata.TM1Metadata;

import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.ITM1Field;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.TraceObject;
import com.ibm.norbevia.tm1.Cube;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TM1Cube
        extends
            TM1Metadata
{
    public static enum TM1CubeFields implements ITM1Field
    {
        CUBE_NAME,
        CUBE_CAPTION,
        MEASURES_DIMENSION,
        TIME_DIMENSION,
        LAST_SCHEMA_UPDATE,
        LAST_DATA_UPDATE,
        UNDEF_VAL;
        
        private final String mFieldName;
        
        private TM1CubeFields()
        {
            mFieldName = name();
        }
        
        private TM1CubeFields(String fieldName)
        {
            mFieldName = fieldName;
        }
        
        @Override
        public String getFieldName()
        {
            return mFieldName;
        }
    }    

    
    /**
     * Created once in the constructor and updated in place by populate, so it is never null.
     */
    private final TM1CubeTimestamps mTimestamps;
    private String mMeasureDUN;
    private String mTimeDUN;
    private double mUndefVal = 0.0d;

    /**
     * Insertion-ordered, so getDimensions and the trace list dimensions in the order they were
     * added. Re-adding the same unique name replaces the entry but keeps its first position.
     */
    private final Map<String, TM1Dimension> mDimensionsByDUN =
            new LinkedHashMap<String, TM1Dimension>();

    /**
     * A cube is the root of the metadata tree, so it has no parent. Both timestamps start at
     * construction time until populate overwrites them.
     */
    public TM1Cube()
    {
        super(null);
        
        Calendar cal = Calendar.getInstance();
        mTimestamps = new TM1CubeTimestamps(
                cal.getTime(),
                cal.getTime());
    }
    
    @Override
    public TM1MetadataType getType()
    {
        return TM1MetadataType.CUBE;
    }

    /**
     * Since populate sets the provider unique name to the cube name, the unique name equals the
     * name.
     */
    @Override
    public String getUniqueName()
    {
        return getProviderUniqueName();
    }

    public String getMeasureDUN()
    {
        return mMeasureDUN;
    }

    public String getTimeDUN()
    {
        return mTimeDUN;
    }

    public TM1CubeTimestamps getTimestamps()
    {
        return mTimestamps;
    }
    
    public Date getLastSchemaUpdate()
    {
        if (null != mTimestamps)
        {
            return mTimestamps.getLastSchemaUpdate();
        }
        else
        {
            return null;
        }
    }
    
    public Date getLastDataUpdate()
    {
        if (null != mTimestamps)
        {
            return mTimestamps.getLastDataUpdate();
        }
        else
        {
            return null;
        }
    }
    
    public double getUndefVal()
    {
        return mUndefVal;
    }
    
    /**
     * Read-only view backed by the map, so later addDimension calls show through it.
     */
    public Collection<TM1Dimension> getDimensions()
    {
        return Collections.unmodifiableCollection(mDimensionsByDUN.values());
    }
    
    public TM1Dimension getMeasureDimension()
    {
        if (null == mMeasureDUN)
        {
            return null;
        }
        
        return findDimension(mMeasureDUN);
    }

    public TM1Dimension getTimeDimension()
    {
        if (null == mTimeDUN)
        {
            return null;
        }
        
        return findDimension(mTimeDUN);
    }
    
    public TM1Dimension findDimension(String dun)
    {
        return mDimensionsByDUN.get(dun);
    }

    /**
     * Linear scan in insertion order; the first dimension whose name matches is returned, or null
     * if none does.
     */
    public TM1Dimension findDimensionByName(String name)
    {
        for (TM1Dimension dim : getDimensions())
        {
            if (dim.getName().equals(name))
            {
                return dim;
            }
        }
        
        return null;
    }

    public void populate(Cube cubeAPI)
            throws TM1Exception
    {
        mName = cubeAPI.getName();
        mProviderUniqueName = mName;

        mProviderCaption = cubeAPI.getCaption();
        
        mMeasureDUN = cubeAPI.getMeasuresDimension();
        mTimeDUN = cubeAPI.getTimeDimension();
        mUndefVal = cubeAPI.getUndefVal();

        mTimestamps.setLastSchemaUpdate(cubeAPI.getLastSchemaUpdate());
        mTimestamps.setLastDataUpdate(cubeAPI.getLastDataUpdate());
    }

    @Override
    public TraceObject toTraceObject()
    {
        TraceObject trace = new TraceObject("TM1Cube");
        trace.setAttribute("name", getName());
        trace.setAttribute("caption", getCaption());
        trace.setAttribute("measureDUN", getMeasureDUN());
        trace.setAttribute("timeDUN", getTimeDUN());
        trace.setAttribute("lastSchemaUpdate", getLastSchemaUpdate());
        trace.setAttribute("lastDataUpdate", getLastDataUpdate());
        trace.setAttribute("undefVal", getUndefVal());
        
        for (TM1Dimension dimension : getDimensions())
        {
            trace.addChild(dimension.toTraceObject());
        }

        return trace;
    }

    /**
     * Keyed by the dimension's getUniqueName. That key must match the DUN strings stored from the
     * cube API for getMeasureDimension and getTimeDimension to find the dimension.
     */
    void addDimension(TM1Dimension dimension)
    {
        mDimensionsByDUN.put(dimension.getUniqueName(), dimension);
    }
}
