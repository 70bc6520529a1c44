/*
 * Represents a cube model element and serves its cubes, dimensions, model path, facts and measure
 * dimension name from its children. Child lists and looked-up children are cached on first use,
 * and captureContents reads the model path before the DOM node is cleared.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ROLAPMetaCubeModel extends ROLAPMetaObject
{
    private List<ROLAPMetaCube> cubes = null;
    private List<ROLAPMetaDimension> dimensions = null;
    private ROLAPMetaModelPath modelPath = null;
    private ROLAPMetaFacts facts = null;
    private String measureDimensionName = null;

    @Override
    public void captureContents()
    {
        super.captureContents();
        getModelPath();
        clearDOMNode();
    }

    public ROLAPMetaDimension[] getDimensions()
    {
        // Built once from the direct children that are dimensions, in child order; later calls
        // return a new array over the same cached list. getCubes works the same way for cubes.
        if( dimensions == null )
        {
            dimensions = new ArrayList<ROLAPMetaDimension>();
            final List<ROLAPMetaObject> children = getChildren();
            for( final Iterator it = children.iterator(); it.hasNext(); )
            {
                final Object obj = it.next();
                if( obj instanceof ROLAPMetaDimension )
                {
                    dimensions.add( (ROLAPMetaDimension) obj );
                }
            }
        }
        return dimensions.toArray( new ROLAPMetaDimension[0] );
    }

    public ROLAPMetaCube[] getCubes()
    {
        if( cubes == null )
        {
            cubes = new ArrayList<ROLAPMetaCube>();
            final List<ROLAPMetaObject> children = getChildren();
            for( final Iterator it = children.iterator(); it.hasNext(); )
            {
                final Object obj = it.next();
                if( obj instanceof ROLAPMetaCube )
                {
                    cubes.add( (ROLAPMetaCube) obj );
                }
            }
        }
        return cubes.toArray( new ROLAPMetaCube[0] );
    }

    public boolean isCommonCubeModel()
    {
        // Exact, case-sensitive comparison with the model's name.
        return "Common".equals( getName() ); //$NON-NLS-1$
    }

    public String getModelPath()
    {
        // A missing model path child leaves the field null, and the call below then throws
        // NullPointerException.
        if( modelPath == null )
        {
            modelPath = (ROLAPMetaModelPath) getFirstChildByType( ROLAPMetaModelPath.class );
        }
        return modelPath.getModelPath();
    }

    public ROLAPMetaFacts getFacts()
    {
        if( facts == null )
        {
            facts = (ROLAPMetaFacts) getFirstChildByType( ROLAPMetaFacts.class );
        }
        return facts;
    }

    public String getMeasureDimensionName()
    {
        if( measureDimensionName == null )
        {
            // Requires a facts child. The facts name in the model's default locale is used, and
            // once resolved the name, including the fallback, is cached.
            final String locale = getDefaultLocale();
            measureDimensionName = getFacts().getName( locale );
            if( measureDimensionName == null )
            {
                measureDimensionName = "Measures"; //$NON-NLS-1$
            }
        }
        return measureDimensionName;
    }
}
