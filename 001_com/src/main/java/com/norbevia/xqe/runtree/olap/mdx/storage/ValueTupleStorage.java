package com.norbevia.xqe.runtree.olap.mdx.storage;

import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.TupleStorageLogger;
import com.norbevia.xqe.util.io.ByteBufferOutputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xindice.core.DBException;
import org.apache.xindice.core.data.Key;
import org.apache.xindice.core.data.Record;
import org.apache.xindice.core.filer.BTreeCorruptException;
import org.apache.xindice.core.filer.BTreeFiler;
import org.apache.xindice.util.Configuration;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Tuple storage that keeps encoded values in a BTree file, keyed by tuple.
 */
public class ValueTupleStorage implements TupleStorage
{
    private static final String      TBL_EXT                = ".tbl";     //$NON-NLS-1$

    // Keys to the table of tuple values
    private BTreeFiler               valueStorage;

    // Support for preservation of data type of written value.
    // Either measure members are mapped to their data type,
    private Map<IMember, IDataType>  measureToType;

    // index of the measures dimension within a tuple
    private int                      measureDimensionIndex  = -1;

    // or data types are mapped to id's stored with each value
    private Map<IDataType, Short>    dataTypeToTypeId;

    // map id's to data types
    private List<IDataType>          typeIdToDataType;

    // Used for synchronized access to data type maps.
    private ReadWriteLock            dataTypeLock           = new ReentrantReadWriteLock();

    private AtomicInteger            dataTypeCounter        = new AtomicInteger();

    // To support both styles of data type for testing.
    private boolean                  measureDataTypeInconsistent = true;             // Set to true by default.

    /**
     * Maps tuples to the byte keys used in the value BTree.
     */
    protected BTreeTupleIDHelper     tupleIDHelper;

    // name of data file
    private String                   dataFileName;

    private Cube                     cube;

    // File deletion on close
    private boolean                  deleteBTreeFile        = true;

    private ReadWriteLock            btreeFilerLock         = new ReentrantReadWriteLock();

    // BTree corruption.
    private final AtomicBoolean      mCorrupted             = new AtomicBoolean(
                false);

    /**
     * The cube is needed only to request recreation after corruption; the other constructor leaves
     * it null.
     */
    public ValueTupleStorage(Cube c, String dataFile,
            String indexFileName, boolean create,
            boolean deleteFilesOnClose, boolean inconsistentDataType)
    {
        this(dataFile,indexFileName,create,deleteFilesOnClose,inconsistentDataType);
        cube = c;
    }
    
    public ValueTupleStorage(String dataFile,
            String indexFileName, boolean create,
            boolean deleteFilesOnClose, boolean inconsistentDataType)
    {
        dataFileName = dataFile;
        measureDataTypeInconsistent = inconsistentDataType;
        valueStorage = new BTreeFiler();
        deleteBTreeFile = deleteFilesOnClose; // save
        valueStorage.setLocation(null, dataFileName);
        Document document = null;
        try
        {
            /**
             * This configureation creates an indice configuration object that is just good enough to allow
             * use of the low level BTree APIs we require.
             */
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder parser = factory.newDocumentBuilder();
            InputSource src = new InputSource(
                    new StringReader(
                              "<xindice>" //$NON-NLS-1$
                            + "    <root-collection dbroot='./db/' name='db'>" //$NON-NLS-1$
                            + "        <queryengine>" //$NON-NLS-1$
                            + "            <resolver autoindex='false' class='org.apache.xindice.core.query.XPathQueryResolver'/>" //$NON-NLS-1$
                            + "            <resolver class='org.apache.xindice.core.xupdate.XUpdateQueryResolver'/>" //$NON-NLS-1$
                            + "        </queryengine>" //$NON-NLS-1$
                            + "    </root-collection>" //$NON-NLS-1$
                            + "    <xml-rpc>" //$NON-NLS-1$
                            + "        <driver name='xerces'/>" //$NON-NLS-1$
                            + "    </xml-rpc>" //$NON-NLS-1$
                            + "</xindice>")); //$NON-NLS-1$
            document = parser.parse(src);
        }
        catch (Exception e1)
        {
            throw XQERuntimeException.wrap(e1);
        }

        Configuration config = new Configuration(document, false);

        valueStorage.setConfig(config);

        tupleIDHelper = new BTreeTupleIDHelper(indexFileName, config, create,
                deleteFilesOnClose,false);
        try
        {
            if (create)
            {
                if (!valueStorage.create())
                    throw new XQERuntimeException();

                TupleStorageLogger.getLogger().create(dataFileName + TBL_EXT);
            }
            else
            {
                TupleStorageLogger.getLogger().reuse(dataFile + TBL_EXT);
            }

            if (!valueStorage.open())
                throw new XQERuntimeException();

        }
        catch (DBException e)
        {
            throw new XQERuntimeException(e);
        }

        if (measureDataTypeInconsistent)
        {
            dataTypeToTypeId = new HashMap<IDataType, Short>();
            typeIdToDataType = new ArrayList<IDataType>();
        }
        else
        {
            measureToType = new HashMap<IMember, IDataType>();
        }
    }

    public void close()
    {
        btreeFilerLock.writeLock().lock();
        try
        {
            closeStorage();
        }
        finally
        {
            btreeFilerLock.writeLock().unlock();
        }
    }

    private void closeStorage()
    {
        tupleIDHelper.close();
        try
        {
            valueStorage.close();
        }
        catch (DBException e)
        {
            return;
        }
        finally
        {
            // The data file is deleted in finally so it goes even when close fails, though the
            // method then returns early.
            if( deleteBTreeFile)
            {
                TupleStorageLogger.getLogger().delete(dataFileName + TBL_EXT);
                File f = new File(dataFileName + TBL_EXT);
                f.delete();
            }
        }
   }

    public boolean contains(Tuple tup)
    {
        throw new UnsupportedOperationException();
    }
    
    public double get(Tuple tup)
    {
        Value tupleValue = getValue(tup);
        // Missing or null values read as 0.0, so callers cannot tell them from a stored zero.
        double value = 0.0f;
        if ((tupleValue != null) && (!tupleValue.isNull()))
        {
            value = tupleValue.getDouble();
        }
        return value;
    }

    public String getDataFileName()
    {
        return dataFileName;
    }

    public void increment(Tuple tup, double value, int aggregationType)
    {
        throw new UnsupportedOperationException();
    }

    public void increment(Tuple tup, double value)
    {
        throw new UnsupportedOperationException();
    }

    public void put(String[] uniqueNames, double value)
    {
        throw new UnsupportedOperationException();
    }

    public void put(Tuple tup, double value)
    {
        put(tup, null, value);
    }

    public void put(Tuple tup, String userIdentifier, double value)
    {
        // NaN values are not stored
        if (Double.isNaN(value))
        {
            return;
        }

        DoubleValue data = DataValueFactory.createDoubleValue();
        data.set(value);

        if (!data.isNull())
        {
            putValue(tup, data, userIdentifier);
        }
    }

    /**
     * Get the corresponding magic int for this data type
     * Create one if there isn't already one.
     * 
     * @param dataType data type to find a magic int for.
     * @return short a magic number that is used to identify the data type.
     */
    private short getDataTypeID(IDataType dataType)
    {
        dataTypeLock.readLock().lock();
        Short id = null;
        try
        {
            id = dataTypeToTypeId.get(dataType);
        }
        finally
        {
            dataTypeLock.readLock().unlock();
        }

        if (id != null)
            return id.shortValue();

        // The map is checked again under the write lock because another thread may have added the
        // type between releasing the read lock and taking this one.
        dataTypeLock.writeLock().lock();
        try
        {
            id = dataTypeToTypeId.get(dataType);
            if (id != null)
                return id.shortValue();

            // Ids are handed out densely from zero, so each new id equals the list's current size
            // and the list index matches the id. Past 32767 types the short cast wraps negative.
            id = (short) (dataTypeCounter.getAndIncrement());

            dataTypeToTypeId.put(dataType, id);
            typeIdToDataType.add(id.intValue(), dataType);
        }
        finally
        {
            dataTypeLock.writeLock().unlock();
        }

        return id.shortValue();
    }

    /**
     * Get data type for magic number
     * 
     * @param id int data type is associated with
     * @return IDataType data type associated with supplied int.
     */
    private IDataType getDataTypeByID(short id)
    {
        dataTypeLock.readLock().lock();
        try
        {
            return typeIdToDataType.get(id);
        }
        finally
        {
            dataTypeLock.readLock().unlock();
        }
    }

    private void associateMeasureDataType(Tuple tup,
            IDataType valueDataType)
    {
        // Assumes the dimension order is the same for every tuple put into this storage,
        // so the measures dimension index is looked up only once.
        int index = -1;
        dataTypeLock.readLock().lock();
        try
        {
            index = measureDimensionIndex;
        }
        finally
        {
            dataTypeLock.readLock().unlock();
        }

        if (index == -1)
        {
            dataTypeLock.writeLock().lock();
            try
            {
                if (measureDimensionIndex == -1)
                {
                    int idx = 0;
                    IDimension[] dims = tup.getDimensions();

                    while (measureDimensionIndex == -1)
                    {
                        if (dims[idx].isMeasuresDimension())
                        {
                            measureDimensionIndex = idx;
                        }
                        ++idx;
                    }
                }
            }
            finally
            {
                dataTypeLock.writeLock().unlock();
            }
        }

        IMember measure = tup.getMember(measureDimensionIndex);

        IDataType ds;

        dataTypeLock.readLock().lock();
        try
        {
            ds = measureToType.get(measure);
        }
        finally
        {
            dataTypeLock.readLock().unlock();
        }

        // The first value seen for a measure fixes its type; later values must be castable to it.
        if (null == ds)
        {
            dataTypeLock.writeLock().lock();
            try
            {
                ds = measureToType.get(measure);

                if (null == ds)
                {
                    measureToType.put(measure, valueDataType);
                }
            }
            finally
            {
                dataTypeLock.writeLock().unlock();
            }
        }
        else if (!DataTypeComparator.isValidCast(ds, valueDataType))
        {
            throw new RuntimeException(
                    "Measure type inconsistent with types already seen in storage. "
                            + valueDataType + "!=" + ds);
        }
    }

    /**
     * 
     * @param tup The tuple associated with the value to be put into storage.
     * @param value The value to be saved.
     */
    public void putValue(Tuple tup, Value value)
    {
        putValue(tup, value, null);
    }

    /**
     * 
     * @param tup The tuple associated with the input.
     * @param value The value of the data being written.
     * @param userIdentifier  type of unique identifier for the tuple
     */
    public void putValue(Tuple tup, Value value, String userIdentifier)
    {
        IDataType dataType = value.getDataType();
        ByteBufferOutputStream bos = new ByteBufferOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try
        {
            // In inconsistent mode each record starts with a two-byte type id; otherwise the type
            // is implied by the measure and nothing precedes the encoded value, so reads must use
            // the same mode as writes.
            if (measureDataTypeInconsistent)
            {
                dos.writeShort(getDataTypeID(dataType));
            }
            else
            {
                associateMeasureDataType(tup, dataType);
            }

            value.encode(dos);
        }
        catch (IOException e)
        {
            try
            {
                dos.close();
            }
            catch (IOException e1)
            {
            }
            // convert the IOException
            throw new XQERuntimeException(e);
        }

        ByteBuffer buf = bos.getByteBuffer();
        byte[] bufArray = buf.array();

        try
        {
            // The same key construction must be used on read, or written records cannot be found.
            Key tupleKey = new Key(tupleIDHelper.tupleToByteArray(tup, userIdentifier,true));
            
            btreeFilerLock.writeLock().lock();
            try
            {
                // Storage may have been closed, so it is reopened on demand under the write lock.
                if (!getValueStorage().isOpened())
                {
                    getValueStorage().open();
                }
                getValueStorage().writeRecord(tupleKey, new org.apache.xindice.core.data.Value(bufArray));
            }
            catch (BTreeCorruptException e)
            {
                // Corruption closes the storage and asks the cube to rebuild it before the
                // original exception is rethrown.
                handleCorruptedTupleStorage();
                throw e;
            }
            finally
            {
                btreeFilerLock.writeLock().unlock();
                dos.close();
            }
        }
        catch (Exception e)
        {
            throw XQERuntimeException.wrap(e);
        }
    }
    
    
    public void putLongArray(Tuple tup, long[] valueArray)
    {
        ByteBufferOutputStream bos = new ByteBufferOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try
        {
            // Record layout is a four-byte count followed by that many eight-byte longs; an empty
            // array writes only the count.
            dos.writeInt(valueArray.length);
            for (int i = 0; i < valueArray.length; i++)
            {
                dos.writeLong(valueArray[i]);
            }
        }
        catch (IOException e)
        {
            try
            {
                dos.close();
            }
            catch (IOException e1)
            {
            }
            // convert the IOException
            throw new XQERuntimeException(e);
        }

        ByteBuffer buf = bos.getByteBuffer();
        byte[] bufArray = buf.array();

        try
        {
            Key tupleKey = new Key(tupleIDHelper.tupleToByteArray(tup, true,true));
            
            btreeFilerLock.writeLock().lock();
            try
            {
                if (!getValueStorage().isOpened())
                {
                    getValueStorage().open();
                }
                getValueStorage().writeRecord(tupleKey, new org.apache.xindice.core.data.Value(bufArray));
            }
            catch (BTreeCorruptException e)
            {
                handleCorruptedTupleStorage();
                throw e;
            }
            finally
            {
                btreeFilerLock.writeLock().unlock();
                dos.close();
            }
        }
        catch (Exception e)
        {
            throw XQERuntimeException.wrap(e);
        }
    }

    /**
     * 
     * @param tup The tuple associated with the data.
     * @return The value.
     */
    public Value getValue(Tuple tup)
    {
        return getValue(tup, null);
    }

    /**
     * 
     * @param tup the key tuple to fetch the value for.
     * @param userIdentifier the unique identifier type in cube space (null for storage space)
     * @return the resulting Value
     */
    public Value getValue(Tuple tup, String userIdentifier)
    {
        Value result = null;
        Record aRecord = null;

        try
        {
            Key tupleKey = new Key(tupleIDHelper.tupleToByteArray(tup, userIdentifier, true));

            // The read lock covers only an already open filer; opening needs the write lock, done
            // below.
            boolean storageOpen = false;
            // Open BTreeStorage if needed
            BTreeCorruptException bTreeException = null;
            btreeFilerLock.readLock().lock();
            try
            {
                if (getValueStorage().isOpened())
                {
                    aRecord = getValueStorage().readRecord(tupleKey);
                    storageOpen = true;
                } 
            }
            catch (BTreeCorruptException e)
            {
                bTreeException = e;
            }
            finally
            {
                btreeFilerLock.readLock().unlock();
            }
            
            // Corruption handling closes the filer, so it needs the write lock, which cannot be
            // gained while the read lock is held.
            if (bTreeException != null)
            {
                btreeFilerLock.writeLock().lock();
                try
                {
                    handleCorruptedTupleStorage();
                    throw bTreeException;
                }
                finally
                {
                   btreeFilerLock.writeLock().unlock();
                }  
            }
            
            // If storage not open, acquire write lock, reattempt
            if (!storageOpen)
            {
                btreeFilerLock.writeLock().lock();
                try
                {
                    if (!getValueStorage().isOpened())
                    {
                        getValueStorage().open();
                    }
                    aRecord = getValueStorage().readRecord(tupleKey);
                }
                catch (BTreeCorruptException e)
                {
                    handleCorruptedTupleStorage();
                    throw e;
                }
                finally
                {
                    btreeFilerLock.writeLock().unlock();
                }
            }  
        }
        catch (Exception e)
        {
            // convert the IOException to XQERuntimeException
            throw XQERuntimeException.wrap(e);
        }

        if (aRecord == null)
        {
            return null;
        }

        org.apache.xindice.core.data.Value aValue = aRecord.getValue();

        // wrap ByteBuffer in ByteBufferInputStream and pass to DataInputStream
        DataInputStream dis = new DataInputStream(aValue.getInputStream());
        boolean success = false;

        try
        {
            IDataType dataType = null;
            if(measureDataTypeInconsistent)
            {
                short dataTypeId = dis.readShort();
                dataType = getDataTypeByID(dataTypeId);
            }
            else
            {
                dataTypeLock.readLock().lock();
                try
                {

                    // In consistent mode a record can only be decoded after some put has fixed the
                    // measures dimension index.
                    if (measureDimensionIndex == -1)
                    {
                        throw new IllegalStateException();
                    }
                    IMember measure = tup.getMember(measureDimensionIndex);
                    dataType = measureToType.get(measure);
                }
                finally
                {
                    dataTypeLock.readLock().unlock();
                }
            }

            // A type id or measure never registered in this storage leaves no way to decode the
            // bytes.
            if (dataType == null)
            {
               throw new IllegalStateException();
            }

            result = (Value) dataType.createValue();
            result.decode(dis);
            success = true;
        }
        catch (IOException e)
        {
            // convert the IOException to XQERuntimeException
            throw new XQERuntimeException(e);
        }
        finally
        {
            // this will close the ByteBufferInputStream and reclaim the ByteBuffer
            try
            {
                dis.close();
            }
            catch (IOException e)
            {
                if (success)
                {
                    // convert the IOException to XQERuntimeException
                    throw new XQERuntimeException(e);
                }
                // else, there has been more serious Exception above in the try
                // block rethrowing this one would mask the original causal
                // Exception
            }
        }

        return result;
    }
    
    public long[] getLongArray(Tuple tup)
    {
        long[] result = null;
        Record aRecord = null;
        
        try
        {
            Key tupleKey = new Key(tupleIDHelper.tupleToByteArray(tup, true, true));
            
            boolean storageOpen = false;
            // Open BTreeStorage if needed
            BTreeCorruptException bTreeException = null;
            btreeFilerLock.readLock().lock();
            try
            {
                if (getValueStorage().isOpened())
                {
                    aRecord = getValueStorage().readRecord(tupleKey);
                    storageOpen = true;
                }
            }
            catch (BTreeCorruptException e)
            {
                bTreeException = e;
            }
            finally
            {
                btreeFilerLock.readLock().unlock();
            }
            
            if (bTreeException != null)
            {
                btreeFilerLock.writeLock().lock();
                try
                {
                   handleCorruptedTupleStorage();
                   throw bTreeException;
                }
                finally
                {
                   btreeFilerLock.writeLock().unlock();
                }  
            }
            
            // If storage not open, acquire write lock, reattempt
            if (!storageOpen)
            {
                btreeFilerLock.writeLock().lock();
                try
                {
                    if (!getValueStorage().isOpened())
                    {
                        getValueStorage().open();
                    }
                    aRecord = getValueStorage().readRecord(tupleKey);
                }
                catch (BTreeCorruptException e)
                {
                    handleCorruptedTupleStorage();
                    throw e;
                }
                finally
                {
                    btreeFilerLock.writeLock().unlock();
                }
            }
        }
        catch (Exception e)
        {
            // convert the IOException to XQERuntimeException
            throw XQERuntimeException.wrap(e);
        }
        
        if (aRecord == null)
        {
            return null;
        }
        
        org.apache.xindice.core.data.Value aValue = aRecord.getValue();

        // wrap ByteBuffer in ByteBufferInputStream and pass to DataInputStream
        DataInputStream dis = new DataInputStream(aValue.getInputStream());
        boolean success = false;

        try
        {
            try
            {
                int valueSize = dis.readInt();
                result = new long[valueSize];
                for (int i = 0; i < valueSize; i++)
                {
                    result[i] = dis.readLong();
                }
            }
            catch (IOException e)
            {
                // convert the IOException to XQERuntimeException
                throw new XQERuntimeException(e);
            }
            success = true;
        }
        finally
        {
            // this will close the ByteBufferInputStream and reclaim the ByteBuffer
            try
            {
                dis.close();
            }
            catch (IOException e)
            {
                if (success)
                {
                    // convert the IOException to XQERuntimeException
                    throw new XQERuntimeException(e);
                }
                // else, there has been more serious Exception above in the try block
                // rethrowing this one would mask the original causal Exception
            }
        }
        return result;
    }
    
    
    private BTreeFiler getValueStorage()
    {
        // Every filer access passes through here, so after corruption all operations fail instead
        // of touching the closed filer.
        checkIfCorrupted();
        return valueStorage;
    }
    
    /**
     * Handle corruption of underlying BTree.
     */
    private void handleCorruptedTupleStorage()
    {
        // Only the first thread to see corruption closes and triggers recreation; later ones just
        // fail through checkIfCorrupted.
        if (mCorrupted.compareAndSet(false, true))
        {
           // close takes the write lock; callers already hold it, which is allowed because the
           // lock is reentrant.
           close();
           cube.forceRecreateTupleStorage();
       }
    }
    
    /**
     * If corruption has been detected, flag to calling threads (trigger recreation of TupleStoarge).
     */
    private void checkIfCorrupted()
    {
          if (mCorrupted.get())
          {
             throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "BTree corruption detected."); //$NON-NLS-1$
          }
    }
    
    /**
     * Returns the number of records in the value storage.
     */
    public long getRecordCount() 
    {
        try 
        {
            return getValueStorage().getRecordCount();
        } 
        catch (DBException e) 
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Failed to get BTree record count."); //$NON-NLS-1$
        }
    }
}
