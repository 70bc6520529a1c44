/*
 * Pairs one metadata source with the object selections to import from it and returns both
 * unchanged through the MetadataSourceSelections accessors. ImportSourceFilter matches these pairs
 * to databases by data source name.
 */
package com.ibm.cognos.internal.relmd.metadata.import_;

import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.MetadataSourceSelections;
import com.ibm.cognos.relmd.metadata.source.MetadataSource;

public class ImportSource implements MetadataSourceSelections {
    private MetadataSource m_dataSource;
    private MetadataObjectSelections m_objectSelections;
    
    public ImportSource(MetadataSource dataSource, MetadataObjectSelections objectSelections) {
        this.m_dataSource = dataSource;
        this.m_objectSelections = objectSelections;
    }
    
    @Override
    public MetadataSource metadataSource() {
        return m_dataSource;
    }

    @Override
    public MetadataObjectSelections metadataSelections() {
        return m_objectSelections;
    }
}
