/*
 * Holds the import sources given to an import and finds the one that serves a database by
 * comparing data source names. The whole set can also be read back as a collection.
 */
package com.ibm.cognos.internal.relmd.metadata.import_;

import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._tools.xml.MetadataSourceSelectionsFilter;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.MetadataSourceSelections;
import com.ibm.cognos.relmd.metadata.source.MetadataSource;

import java.util.Arrays;
import java.util.Collection;

public class ImportSourceFilter implements MetadataSourceSelectionsFilter {
    private MetadataSourceSelections[] m_metadataSourceSelections;
    
    /**
     * The varargs array is kept as given; with no arguments it is empty, so every lookup returns
     * null.
     */
    public ImportSourceFilter(MetadataSourceSelections... metadataSourceSelections) {
        this.m_metadataSourceSelections = metadataSourceSelections;
    }

    @Override
    public MetadataSourceSelections findImportSource(Database database) {
        // The first source whose data source name equals the database's wins, later matches are
        // skipped, and null is returned when none match. Example: with sources on A, B and A, a
        // database on A yields the first A.
        MetadataSourceSelections found = null;
        
        for (MetadataSourceSelections metadataSourceSelections : m_metadataSourceSelections) {
            String dataSource = database.dataSourceName();            
            
            if (found == null) {
                MetadataSource metadataSource = metadataSourceSelections.metadataSource();
                String importSourceDataSourceName = metadataSource.dataSourceName();
                if (importSourceDataSourceName.equals(dataSource)) {
                    found = metadataSourceSelections;
                }
            }
        }
            
        return found;
    }
    
    @Override
    public Collection<MetadataSourceSelections> getImportSourceCollection() {
        // Arrays.asList gives a fixed-size view backed by the stored array, so add and remove
        // throw UnsupportedOperationException.
        Collection<MetadataSourceSelections> collection = Arrays.asList(m_metadataSourceSelections);
        
        return collection;
    }
}
