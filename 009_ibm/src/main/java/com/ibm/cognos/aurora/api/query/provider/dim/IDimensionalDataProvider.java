package com.ibm.cognos.aurora.api.query.provider.dim;

import com.ibm.cognos.aurora.api.model.IDataSource;
import com.ibm.cognos.aurora.api.query.IQueryContext;
import com.ibm.cognos.aurora.api.query.provider.IDataProvider;
import com.ibm.cognos.aurora.api.query.provider.IRestrictions;

import java.util.List;

/**
 * A provider of cubes: it discovers their metadata (catalogs down to members and properties,
 * narrowed by restrictions), runs MDX queries and reads and writes single cells.
 */
public interface IDimensionalDataProvider extends IDataProvider
{
    /**
     * Each discover call returns the records of one kind that match the restrictions for the given
     * data source. Every record carries its catalog and cube names, so records from different
     * calls can be matched on them.
     */
    List<ICatalogRecord> discoverCatalogs(IDataSource dataSource, IRestrictions restrictions, IQueryContext queryContext);

    List<ICubeRecord> discoverCubes(IDataSource dataSource, IRestrictions restrictions, IQueryContext queryContext);

    List<IDimensionRecord> discoverDimensions(IDataSource dataSource, IRestrictions restrictions, IQueryContext queryContext);

    List<IHierarchyRecord> discoverHierarchies(IDataSource dataSource, IRestrictions restrictions, IQueryContext queryContext);

    List<ILevelRecord> discoverLevels(IDataSource dataSource, IRestrictions restrictions, IQueryContext queryContext);

    List<IMemberRecord> discoverMembers(IDataSource dataSource, IRestrictions restrictions, IQueryContext queryContext);

    /**
     * Returns member records like discoverMembers, limited to the root members of the hierarchies.
     */
    List<IMemberRecord> discoverHierarchyRootMembers(IDataSource dataSource, IRestrictions restrictions, IQueryContext queryContext);

    List<IMeasureRecord> discoverMeasures(IDataSource dataSource, IRestrictions restrictions, IQueryContext queryContext);

    List<IPropertyRecord> discoverProperties(IDataSource dataSource, IRestrictions restrictions, IQueryContext queryContext);

    /**
     * @return the content of a binary object (an image, a document) the server holds.
     */
    byte[] getTM1Blob(String blobId, IDataSource dataSource, IQueryContext queryContext);

    /**
     * No data source is passed here, because the query names its own data source, catalog and
     * cube.
     */
    IDimensionalResultSet execute(IMDQuery query, IQueryContext queryContext);

    /**
     * The accessor is opened on one cube, named by catalog and cube, of the data source.
     */
    ICellAccessor openCellAccessor(IDataSource dataSource, String catalogName, String cubeName, IQueryContext queryContext);
}
