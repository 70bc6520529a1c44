package com.norbevia.xqe.transformation.olap.provider.essbase;

import com.norbevia.xqe.transformation.olap.provider.ProviderTransformation;

/**
 * Essbase related Fragment Transformations should extend this class.
 *
 * When this class is extended, the transformation already knows what providers of
 * OLAP data it is applicable for.
 *
 */
public abstract class EssbaseTransformation extends ProviderTransformation
{
    public EssbaseTransformation()
    {
        // These provider codes limit every subclass to the data sources they name.
        super( new String[] { "EB",
                        "DO" } );
    }
}
