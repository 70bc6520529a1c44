/*
 * Keeps an in-memory registry of the tables in one local tabular storage, keyed by table name in
 * insertion order, and leaves the physical work to subclasses through queryTableExists,
 * createTableImpl and dropTableImpl. Each public change to the registry (create, drop, clear) runs
 * under the instance lock, updates the map and then calls saveDescriptor, wrapping any failure in
 * a StorageException. encodeDescriptorTables and decodeDescriptorTables write the registry to a
 * dom4j "tables" element and read it back, with one "table" child per table and one "column" child
 * per column.
 */
package com.ibm.cognos.aurora.qls.storage.data.tabular;

import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.storage.StorageException;
import com.ibm.cognos.aurora.api.storage.data.tabular.ColumnConstraint;
import com.ibm.cognos.aurora.api.storage.data.tabular.ColumnType;
import com.ibm.cognos.aurora.api.storage.data.tabular.IColumnDescriptor;
import com.ibm.cognos.aurora.api.storage.data.tabular.ILocalTabularStorage;
import com.ibm.cognos.aurora.api.storage.data.tabular.ITable;
import com.ibm.cognos.aurora.api.storage.data.tabular.ITableDescriptor;
import com.ibm.cognos.aurora.api.storage.data.tabular.SequenceParameters;
import com.ibm.cognos.aurora.qls.storage.data.AbstractLocalDataStorage;
import com.ibm.norbevia.aurora.qls.util.IdentifierMaker;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Element;

@SuppressWarnings("unused")
public abstract class AbstractLocalTabularStorage extends AbstractLocalDataStorage implements ILocalTabularStorage
    {
    /**
     * Maps table name to Table. It is a LinkedHashMap, so getTables and the encoded descriptor
     * list tables in the order they were first added. The synchronized methods guard it with the
     * instance lock, but the encode and decode methods read and write it without taking that lock.
     */
    private final Map<String,ITable> mTablesByName;

    protected AbstractLocalTabularStorage (final IQueryLogicalStorage qls, final String uuid)
        {
        super (qls,uuid);
        mTablesByName = new LinkedHashMap<String,ITable>();
        }

    @Override public boolean isDimensional ()
        {
        return false;
        }

    @Override public boolean isTabular ()
        {
        return true;
        }

    /**
     * Only builds a descriptor; nothing is registered or created. IdentifierMaker.fromParts makes
     * the identifier from this storage's UUID and the table name. The returned descriptor has no
     * columns, so the caller adds them before passing it to createTable.
     */
    public ITableDescriptor describeTable (final String tableName)
        {
        final String identifier = IdentifierMaker.fromParts (getUUID(),tableName);
        return new TableDescriptor (tableName,identifier);
        }

        /**
         * Returns a new array holding a snapshot of the registered tables, so later registry
         * changes do not alter it. An empty registry gives a zero-length array.
         */
        public synchronized ITable [] getTables () throws StorageException
            {
        return mTablesByName.values().toArray (new ITable[0]);
            }

        /**
         * Looks up the exact name only and returns null when no table of that name is registered,
         * without consulting the backing store.
         */
        public synchronized ITable getTable (final String tableName) throws StorageException
            {
        final ITable table = mTablesByName.get (tableName);

        return table;
            }

        /**
         * An unknown name is ignored silently. The entry leaves the map before dropTableImpl runs,
         * so if dropTableImpl throws, the table is already unregistered and the descriptor is not
         * saved.
         */
        public synchronized void dropTable (final String tableName) throws StorageException
            {
        final ITable table = mTablesByName.remove (tableName);

        if (null != table)
            {
            dropTableImpl (table.getIdentifier());

            try
                {
                // Persists the smaller registry; any failure, checked or unchecked, is rewrapped
                // as a StorageException.
                saveDescriptor();
                }

            catch (final Exception ex)
                {
                throw new StorageException (ex);
                }
            }
            }

        /*
         * Check if a table already exists.
         *
         * It is allowed for this method to return false
         * if it cannot verify that the table has already been created.
         */

        protected abstract boolean queryTableExists (String tableIdentifier) throws StorageException;

        /**
         * Removes the physical table by its storage identifier rather than its name; dropTable and
         * clear both use it.
         */
        protected abstract void dropTableImpl (String tableIdentifier) throws StorageException;

        /**
         * A duplicate name is rejected before anything is created. createTableImpl runs before the
         * table is registered, so a failure there leaves the registry unchanged. If saveDescriptor
         * fails, the table stays created and registered while the caller still gets an exception.
         */
        public synchronized ITable createTable (final ITableDescriptor tableDesc) throws StorageException
            {
        if (mTablesByName.containsKey (tableDesc.getName()))
            throw new StorageException ("Table already exists: " + tableDesc.getName());

        createTableImpl (tableDesc);

        // The Table keeps a reference to the given descriptor object itself, so later edits to
        // that descriptor show through the registered table.
        final Table table = new Table (this,tableDesc);
        mTablesByName.put (table.getName(),table);

        try
            {
            saveDescriptor();
            return table;
            }

        catch (final Exception ex)
            {
            throw new StorageException (ex);
            }
            }

        /*
         * Create the table
         */
        protected abstract void createTableImpl (ITableDescriptor tableDesc) throws StorageException;

        /**
         * Drops every table on a best-effort basis: each dropTableImpl failure is swallowed and
         * the loop moves on to the next table. The finally block empties the registry and saves
         * the descriptor in every case, so on return the registry is empty whether or not each
         * physical table was removed.
         */
        public synchronized void clear () throws StorageException
            {
        try
            {
            for (final ITable table : mTablesByName.values())
                try
                    {
                    dropTableImpl (table.getIdentifier());
                    }

                catch (final Exception ex)
                    {
                    }
            }

        finally
            {
            mTablesByName.clear();

            try
                {
                saveDescriptor();
                }

            catch (final Exception ex)
                {
                throw new StorageException (ex);
                }
            }
            }

        /**
         * Appends a single "tables" element to rootElem. For each column it always writes the
         * name, identifier, type text and both flags. It writes defaultValue and each sequence
         * parameter only when non-null, so an absent attribute means null on decode. Constraints,
         * unique columns and primary-key columns are not written.
         */
        protected void encodeDescriptorTables (final Element rootElem)
            {
        final Element tablesElem = rootElem.addElement ("tables");

        for (final Map.Entry<String,ITable> e : mTablesByName.entrySet())
            {
            final String name = e.getKey();
            final ITableDescriptor tableDesc = e.getValue().getDescriptor();
            final Element tableElem = tablesElem.addElement ("table");
            tableElem.addAttribute ("name",name);
            tableElem.addAttribute ("identifier",tableDesc.getIdentifier());

            for (final IColumnDescriptor colDesc : tableDesc.getColumns())
                {
                final Element colElem = tableElem.addElement ("column");
                colElem.addAttribute ("name",colDesc.getName());
                colElem.addAttribute ("identifier",colDesc.getIdentifier());
                colElem.addAttribute ("type",colDesc.getType().toString());

                if (null != colDesc.getDefaultValue())
                    colElem.addAttribute ("defaultValue",colDesc.getDefaultValue().toString());

                colElem.addAttribute ("isAutoIncrement",Boolean.toString (colDesc.isAutoIncrement()));
                colElem.addAttribute ("isGenerateAsIdentity",Boolean.toString (colDesc.isGenerateAsIdentity()));

                // Sequence parameters are written whenever they are present, even when
                // isGenerateAsIdentity is false, but decode reads them back only for identity
                // columns.
                if (null != colDesc.getIdentityParameters())
                    {
                    SequenceParameters identParams = colDesc.getIdentityParameters();

                    if (null != identParams.mStartWith)
                        colElem.addAttribute ("startWith",identParams.mStartWith.toString());

                    if (null != identParams.mMinValue)
                        colElem.addAttribute ("minValue",identParams.mMinValue.toString());

                    if (null != identParams.mMaxValue)
                        colElem.addAttribute ("maxValue",identParams.mMaxValue.toString());

                    if (null != identParams.mIncrementBy)
                        colElem.addAttribute ("incrementBy",identParams.mIncrementBy.toString());

                    if (null != identParams.mCycle)
                        colElem.addAttribute ("cycle",identParams.mCycle.toString());

                    if (null != identParams.mCache)
                        colElem.addAttribute ("cache",identParams.mCache.toString());
                    }
                }
            }
            }

        /**
         * Rebuilds registry entries from the element written by encodeDescriptorTables. It expects
         * a "tables" child; without one, tablesElem is null and the loop throws a
         * NullPointerException. Entries are added to the existing map rather than replacing it. A
         * name already present is overwritten but keeps its original position in the order.
         */
        protected void decodeDescriptorTables (final Element rootElem)
            {
        final Element tablesElem = rootElem.element ("tables");

        for (@SuppressWarnings ("unchecked")
        final Iterator<Element> i1 = tablesElem.elements ("table").iterator(); i1.hasNext();)
            {
            final Element tableElem = i1.next();
            final String tableName = tableElem.attributeValue ("name");
            // The stored table identifier is reused as is, unlike column identifiers.
            final String tableIdent = tableElem.attributeValue ("identifier");
            final TableDescriptor tableDesc = new TableDescriptor (tableName,tableIdent);

            for (@SuppressWarnings ("unchecked")
            final Iterator<Element> i2 = tableElem.elements ("column").iterator(); i2.hasNext();)
                {
                final Element colElem = i2.next();
                // The column's stored identifier attribute is not read; addColumn derives it again
                // from the name.
                final String colName = colElem.attributeValue ("name");
                final String colType = colElem.attributeValue ("type");

                // The value comes back as a String whatever type the original default had, because
                // encode wrote its toString text. It is null when the attribute is absent.
                final String defaultValue = colElem.attributeValue ("defaultValue");

                // Column constraints are not stored, so none are restored.
                final boolean isAutoIncrement = Boolean.parseBoolean (colElem.attributeValue ("isAutoIncrement"));

                // Boolean.parseBoolean returns false for a missing attribute, so a column without
                // it reads as a plain column.
                final boolean isGenerateAsIdentity = Boolean.parseBoolean (colElem.attributeValue ("isGenerateAsIdentity"));
                final SequenceParameters identParams;

                // Only identity columns get parameters, and each absent attribute leaves its field
                // null. Long.parseLong throws NumberFormatException on malformed text, which
                // aborts decoding of the whole element partway through.
                if (isGenerateAsIdentity)
                    {
                    identParams = new SequenceParameters();

                    String tmp = colElem.attributeValue ("startWith");

                    if (null != tmp)
                        identParams.mStartWith = Long.parseLong (tmp);

                    tmp = colElem.attributeValue ("minValue");

                    if (null != tmp)
                        identParams.mMinValue = Long.parseLong (tmp);

                    tmp = colElem.attributeValue ("maxValue");

                    if (null != tmp)
                        identParams.mMaxValue = Long.parseLong (tmp);

                    tmp = colElem.attributeValue ("incrementBy");

                    if (null != tmp)
                        identParams.mIncrementBy = Long.parseLong (tmp);

                    tmp = colElem.attributeValue ("cycle");

                    if (null != tmp)
                        identParams.mCycle = Boolean.parseBoolean (tmp);

                    tmp = colElem.attributeValue ("cache");

                    if (null != tmp)
                        identParams.mCache = Long.parseLong (tmp);
                    }

                else
                    identParams = null;

                // Uses the seven-argument addColumn, which does not check for duplicate names, so
                // repeated column entries are all kept.
                tableDesc.addColumn (colName,ColumnType.parse (colType),EnumSet.noneOf (ColumnConstraint.class),defaultValue,isAutoIncrement,isGenerateAsIdentity,identParams);
                }

            // The Table is built directly instead of through createTable, so neither
            // createTableImpl nor saveDescriptor runs here.
            mTablesByName.put (tableName,new Table (this,tableDesc));
            }
            }
    }
