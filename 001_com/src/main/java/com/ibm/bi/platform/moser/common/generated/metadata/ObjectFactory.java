/*
 * Creates each model object with its no-argument constructor, one method per type, so code that
 * builds a module tree can get every node from one place; each call returns a new, empty instance.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

/**
 * Creates the objects of a module definition.
 */
public class ObjectFactory
{
    public Module createModule()
    {
        return new Module();
    }

    public DataSource createDataSource()
    {
        return new DataSource();
    }

    public Table createTable()
    {
        return new Table();
    }

    public TableItemType createTableItemType()
    {
        return new TableItemType();
    }

    public Column createColumn()
    {
        return new Column();
    }

    public Multiset createMultiset()
    {
        return new Multiset();
    }

    public Struct createStruct()
    {
        return new Struct();
    }
}
