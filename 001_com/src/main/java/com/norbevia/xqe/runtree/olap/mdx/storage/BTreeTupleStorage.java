package com.norbevia.xqe.runtree.olap.mdx.storage;

import com.norbevia.xqe.bibushandler.IHomicide;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.AggregationNotFoundException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Measure;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xindice.core.DBException;
import org.apache.xindice.core.data.Value;
import org.apache.xindice.core.filer.BTree;
import org.apache.xindice.core.filer.BTreeException;
import org.apache.xindice.core.filer.BTreeNotFoundException;
import org.apache.xindice.util.Configuration;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * A class for cell data storage that makes use of B trees.
 */
public class BTreeTupleStorage implements TupleStorage {

    /** The data B tree */
    protected BTree data;

    private AggregationNotFoundException aggNotFoundException;

    /** Used to stop work once the current request has been killed */
    private static final IHomicide KILLER = CommonClassesFactory.createIHomicide();

    private static final String TUPLE_NOT_FOUND = "Tuple not found.";
    private static final String FAILED_TO_GET_TUPLE = "Failed to get tuple.";
    private static final String LOG_TUPLE_NOT_CREATED = "Tuple member ID could not be created.";

    /** The cube we are storing data for */
    protected Cube cube;
    /** The dimensions of the cube we are storing data for */
    protected List<IDimension> dims;

    protected boolean includeLevelCombinationID = true;

    private String dataFilename;
    private boolean deleteFilesOnClose = false;

    /**
     * Fixed when the object is built. It includes the class name and hash code, not the path of
     * the data file.
     */
    private final String mDataFileName = getClass().getName() + " " + hashCode();

    /** Guard access to the data Btree */
    private ReentrantReadWriteLock dataLock = new ReentrantReadWriteLock();

    /** The tuple id helper */
    private BTreeTupleIDHelper tupleIdHelper;

    /** Logger used for general exceptions */
    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE,
                       "XQE", "Exception", LogLevel.ERROR);

    /**
     * Return the data Btree.
     */
    public BTree getData()
    {
        return data;
    }

    /**
     * Return true if the tuple exists in storage.
     * @param tup the tuple to check
     * @return whether or not the tuple was found
     */
    public boolean contains(Tuple tup)
    {
        return contains(tup, null);
    }

    /**
     * Return true if the tuple exists in storage.
     * @param tup the tuple to check
     * @param userName the user
     * @return whether or not the tuple was found
     */
    public boolean contains(Tuple tup, String userName)
    {
        boolean result = false;
        // Throws once the current request has been killed, before any tree access.
        KILLER.throwHomicideExceptionIfDead();
        try
        {
            // The create flag is false, so members with no ID yet are not given one. An unknown
            // member ends in TupleNotFoundException and a false result.
            byte[] b = tupleIdHelper.tupleToByteArray(tup, userName, false);
            
            try
            {
                // Only the presence of the key matters; the stored value is discarded. A storage
                // error also yields false, so false does not prove the tuple is absent.
                dataFindValue(new Value(b));
                result = true;
            }
            catch (BTreeNotFoundException e)
            {
                mErrorLogger.log(e);
                result = false;
            }
            catch (IOException e)
            {
                mErrorLogger.log(e);
                result = false;
            }
            catch (BTreeException e)
            {
                mErrorLogger.log(e);
                result = false;
            }
        }
        catch (TupleNotFoundException e)
        {
            mErrorLogger.log(e);
            result = false;
        }
        return result;
    }

    public void remove(Tuple tup)
    {
        remove(tup, null);
    }

    /** 
     * Remove the tuple from storage.
     */
    public void remove(Tuple tup, String userName)
    {
        // Throws once the current request has been killed, before any tree access.
        KILLER.throwHomicideExceptionIfDead();
        try
        {
            byte[] b = tupleIdHelper.tupleToByteArray(tup, userName, false);
            
            try
            {
                // A key that is not present is only logged, so removing an absent tuple has no
                // effect for the caller.
                dataRemoveValue(new Value(b));
            }
            catch (BTreeNotFoundException e)
            {
                mErrorLogger.log(e);
            }
            catch (IOException e)
            {
                mErrorLogger.log(e);
            }
            catch (BTreeException e)
            {
                mErrorLogger.log(e);
            }
        }
        catch (TupleNotFoundException e)
        {
            mErrorLogger.log(e);
        }
    }

    /**
     * A constructor.
     * @param c the cube that we are storing data for
       @param dataFileName the file that the data is stored in
       @param indexFileName the file that the member IDs are stored in
       @param create true if we should create the files
     * @param theDeleteFilesOnClose true if the files should be deleted on close
     */
    public BTreeTupleStorage(Cube c, String dataFileName, String indexFileName, boolean create, boolean theDeleteFilesOnClose )
    {
        File dataf = new File(dataFileName);
        dataFilename = dataFileName;
        deleteFilesOnClose = theDeleteFilesOnClose;

        cube = c;
        dims = cube.getDimensions();

        data = new BTree(dataf);

        // Build the Xindice configuration from an inline document
        Document document = null;
        try 
        {
            DOMParser parser = new DOMParser();

            InputSource src = new InputSource( new StringReader("<xindice>" +
                                                                "    <root-collection dbroot='" + "./db/" + "' name='db'>" +
                                                                "        <queryengine>" +
                                                                "            <resolver autoindex='false' class='org.apache.xindice.core.query.XPathQueryResolver'/>" +
                                                                "            <resolver class='org.apache.xindice.core.xupdate.XUpdateQueryResolver'/>" +
                                                                "        </queryengine>" +
                                                                "    </root-collection>" +
                                                                "    <xml-rpc>" +
                                                                "        <driver name='xerces'/>" +
                                                                "    </xml-rpc>" +
                                                                "</xindice>"));
            parser.parse(src);

            document = parser.getDocument();
        }
        catch (Exception e) 
        {
            mErrorLogger.log(e);
        }

        // If parsing failed, document is still null here and is passed on as it is.
        final Configuration config = new Configuration( document, false );

        // The helper keeps the member IDs in its own file and shares this configuration with the
        // data tree.
        tupleIdHelper = new BTreeTupleIDHelper(indexFileName, config, create, deleteFilesOnClose,
                                               true);

        //  XIndice setup.
        data.setConfig(config);

        try
        {
            // create must run before open when the files are new. A failure is only logged, and
            // the constructor still returns.
            if ( create ) data.create();
            data.open();
        }
        catch (DBException e)
        {
            mErrorLogger.log(e);
        }
    }

    /**
     * A constructor.
     * @param dimensions the list of dimensions that we are storing data for
     * @param dataFileName the file that the data is stored in
     * @param indexFileName the file that the member IDs are stored in
     * @param create true if we should create the files
     * @param theDeleteFilesOnClose true if the files should be deleted on close
     * @param cubeScope the scope passed to the tuple id helper
     */
    public BTreeTupleStorage(List<IDimension> dimensions,
                             String dataFileName,
                             String indexFileName,
                             boolean create, 
                             boolean theDeleteFilesOnClose,
                             boolean cubeScope)
    {
        File dataf = new File(dataFileName);
        dataFilename = dataFileName;
        deleteFilesOnClose = theDeleteFilesOnClose;

        dims = dimensions;

        data = new BTree(dataf);
        // Build the Xindice configuration from an inline document
        Document document = null;
        try 
        {
            DOMParser parser = new DOMParser();

            InputSource src = new InputSource( new StringReader("<xindice>" +
                                                                "    <root-collection dbroot='" + "./db/" + "' name='db'>" +
                                                                "        <queryengine>" +
                                                                "            <resolver autoindex='false' class='org.apache.xindice.core.query.XPathQueryResolver'/>" +
                                                                "            <resolver class='org.apache.xindice.core.xupdate.XUpdateQueryResolver'/>" +
                                                                "        </queryengine>" +
                                                                "    </root-collection>" +
                                                                "    <xml-rpc>" +
                                                                "        <driver name='xerces'/>" +
                                                                "    </xml-rpc>" +
                                                                "</xindice>"));
            parser.parse(src);

            document = parser.getDocument();
        }
        catch (Exception e) 
        {
            XQEDebugLog.err.printStackTrace(e);
            mErrorLogger.log(e);
        }

        final Configuration config = new Configuration( document, false );

        tupleIdHelper = new BTreeTupleIDHelper(indexFileName, config, create, deleteFilesOnClose,
                                               true);
        // The scope is set right after the helper is built, before any tuple is converted to a
        // key.
        tupleIdHelper.setScope(cubeScope);

        //  XIndice setup.
        data.setConfig(config);

        try
        {
            if ( create ) data.create();
            data.open();
        }
        catch (DBException e)
        {
            XQEDebugLog.err.printStackTrace(e);
            mErrorLogger.log(e);
        }
    }

    /**
     * A constructor.
     * @param dataFileName the file that the data is stored in
     * @param indexFileName the file that the member IDs are stored in
     * @param uniqueNameToID map from name to ID
     * @param dimensionToMemberCount map from dimension to member count
     */
    public BTreeTupleStorage(String dataFileName,
                             String indexFileName,
                             HashMap uniqueNameToID,
                             HashMap dimensionToMemberCount)
    {
        File dataf = new File(dataFileName);
        dataFilename = dataFileName;

        // No configuration is passed, and the ID maps are handed to the helper ready-made. cube
        // and dims stay unset with this constructor.
        tupleIdHelper = new BTreeTupleIDHelper(indexFileName, null, uniqueNameToID, dimensionToMemberCount,
                                               true);

        data = new BTree(dataf);
        try
        {
            // This constructor always creates the tree, and deleteFilesOnClose stays false.
            data.create();
            data.open();
        }
        catch (DBException e)
        {
            mErrorLogger.log(e);
        }
    }


    /** Initialises the dimension order from a tuple made of the first
     * member of the first level of each dimension.
     */
    public void initialiseDefaultDimensionOrder() throws AggregationException
    {
        // One member per dimension, in the order of dims. The helper derives its dimension order
        // from this tuple.
        IMember[] tuple = new IMember[dims.size()];
        int i = 0;

        for (i=0; i<dims.size(); i++)
        {
            Dimension dim = (Dimension)dims.get(i);
            try
            {
                // The first member of level 0 serves only as a representative of its dimension.
                tuple[i] = ((Level)dim.getLevel(0)).getMember(0);
            }
            catch (MetadataException me)
            {
                // The dimension name goes into the message so the failing dimension can be
                // identified.
                throw new AggregationException("X01408",
                                                    new String[]{"Dimension: " + dim.getName()},
                                                    me);
            }
        }

        tupleIdHelper.initialiseDimensionOrder(new Tuple(tuple));
    }

    /**
     * Closes the tuple store.
     */
    public void close()
    {
        // The write lock keeps every find, add and remove that goes through dataLock out while the
        // tree is dropped and closed.
        dataLock.writeLock().lock();
        try
        {
            tupleIdHelper.close();

            if (data != null)
            {
                // The tree is dropped before it is closed. The data file itself is deleted further
                // down.
                if (deleteFilesOnClose) data.drop();
                data.close();
            }
            
            if (deleteFilesOnClose && dataFilename != null)
            {
                File dataf = new File(dataFilename);
                dataf.delete();
            }
        }
        catch (DBException dbe)
        {
            // DBException is checked, so it is rethrown unchecked. The lock is still released in
            // the finally block.
            throw new XQERuntimeException(dbe);
        }
        finally
        {
            dataLock.writeLock().unlock();
        }

    }

    /** Return the value corresponding to this tuple.  If no
     * value is found (no member found for the tuple), then it needs
     * to be calculated.
     */
    public double get(Tuple t) throws AggregationNotFoundException
    {
        return get(t, null);
    }

    /** Return the value corresponding to this tuple.  If no
     * value is found (no member found for the tuple), then it needs
     * to be calculated.
     */
    public double get(Tuple t, String userName) throws AggregationNotFoundException
    {
        // Values are kept as the raw long bits of a double. get and getLong read the same entry,
        // and getLong returns those bits unconverted.
        return Double.longBitsToDouble(getLong(t, userName));
    }

    /** Return the value corresponding to this tuple.  If no
     * value is found (no member found for the tuple), then it needs
     * to be calculated.
     */
    public long getLong(Tuple t) throws AggregationNotFoundException
    {
        return getLong(t, null);
    }

    /** Return the value corresponding to this tuple.  If no
     * value is found (no member found for the tuple), then it needs
     * to be calculated.
     */
    public long getLong(Tuple t, String userName) throws AggregationNotFoundException
    {
        KILLER.throwHomicideExceptionIfDead();

        byte[] b;
        try
        {
            // A tuple whose members have no IDs is reported the same way as a missing key, so the
            // caller goes on to calculate the value.
            b = tupleIdHelper.tupleToByteArray(t, userName, false);
        }
        catch (TupleNotFoundException e)
        {
            // One exception instance is created on first use and rethrown for every miss on this
            // storage. Its message is set before each throw, so callers must read it right away.
            if ( aggNotFoundException == null )
            {
                aggNotFoundException = new AggregationNotFoundException();
            }
            aggNotFoundException.setMessage(TUPLE_NOT_FOUND);
            throw aggNotFoundException;
        }

        try
        {
            long v = dataFindValue(new Value(b));
            return v;
        }
        catch (BTreeNotFoundException e)
        { 
            if (aggNotFoundException == null)
                aggNotFoundException = new AggregationNotFoundException();
            aggNotFoundException.setMessage(TUPLE_NOT_FOUND);
            throw aggNotFoundException;
        }
        catch (IOException e)
        {
            mErrorLogger.log(e);
            // An I/O failure throws a fresh exception, unlike the other misses, which reuse the
            // shared instance.
            throw new AggregationNotFoundException(FAILED_TO_GET_TUPLE);
        }
        catch (BTreeException e)
        {
            mErrorLogger.log(e);
            if (aggNotFoundException == null)
                aggNotFoundException = new AggregationNotFoundException();
            aggNotFoundException.setMessage(FAILED_TO_GET_TUPLE);
            throw aggNotFoundException;
        }
    }

    /** Returns a name made of the class name and hash code of this storage.
     */
    public String getDataFileName()
    {
        return mDataFileName;
    }

    /** Put the value v into storage.  Overwrite any value
     * already stored for tuple.
     */
    public void put(Tuple t, double value)
    {
        put(t, null, value);
    }

    /** Put the value v into storage.  Overwrite any value
     * already stored for tuple.
     */
    public void put(Tuple t, String userName, double value)
    {
        KILLER.throwHomicideExceptionIfDead();
        try
        {
            // The create flag is true, so the helper may assign IDs to members it has not seen
            // before writing the key.
            byte[] b = tupleIdHelper.tupleToByteArray(t, userName, true);

            // doubleToRawLongBits keeps the exact bit pattern, including NaN payloads, so get
            // returns the same double. putLong writes a caller-supplied long into the same key
            // space unconverted.
            put(b, userName, Double.doubleToRawLongBits(value));
        }
        catch (TupleNotFoundException e) 
        {
            mErrorLogger.log(e);
            XQEDebugLog.out.println(LOG_TUPLE_NOT_CREATED);
        }
    }

    /** Put the value v into storage.  Overwrite any value
     * already stored for tupleAsBytes.
     */
    private void put(byte[] tupleAsBytes, String userName, long value)
    {
        try
        {
            dataAddValue(new Value(tupleAsBytes), value);
        }
        catch (IOException e)
        {
            mErrorLogger.log(e);
        }
        catch (BTreeException e)
        {
            mErrorLogger.log(e);
        }
    }


    /** Put the value v into storage.  Overwrite any value
     * already stored for tupleAsBytes.
     */
    private void put(byte[] tupleAsBytes, long value)
    {
        put(tupleAsBytes, null, value);
    }


    /** Put the value v into storage.  Overwrite any value
     * already stored for t.
     */
    public void put(String[] uniqueNames, double value)
    {
        KILLER.throwHomicideExceptionIfDead();
        try
        {
            // The unique names are mapped to IDs in the order of dims, so they must follow that
            // order.
            byte[] b = tupleIdHelper.tupleToByteArray(uniqueNames, dims, true);
            put(b, Double.doubleToRawLongBits(value));
        }
        catch (TupleNotFoundException e) 
        {
            mErrorLogger.log(e);
            XQEDebugLog.out.println(LOG_TUPLE_NOT_CREATED);
        }

    }

    /** Put the value v into storage.  Overwrite any value
     * already stored for t.
     */
    public void putLong(Tuple t, long value)
    {
        putLong(t, null, value);
    }

    /** Put the value v into storage.  Overwrite any value
     * already stored for t.
     */
    public void putLong(Tuple t, String userName, long value)
    {
        try
        {
            byte[] b = tupleIdHelper.tupleToByteArray(t, userName, true);
            put(b, userName, value);
        }
        catch (TupleNotFoundException e) 
        {
            mErrorLogger.log(e);
            XQEDebugLog.out.println(LOG_TUPLE_NOT_CREATED);
        }
    }

    /** Combine the value corresponding to this tuple with v.  If no value
     * already exists for this tuple, then put its value to v.
     * The aggregation type selects how the values are combined.
     */
    public void increment(Tuple t, double value, int aggregationType)
    {
        increment(t, null, value, aggregationType);
    }


    /** Combine the value corresponding to this tuple with v.  If no value
     * already exists for this tuple, then put its value to v.
     * The aggregation type selects how the values are combined.
     */
    public void increment(Tuple t, String userName, double value, int aggregationType)
    {
        KILLER.throwHomicideExceptionIfDead();
        try
        {
            byte[] b = tupleIdHelper.tupleToByteArray(t, userName, true);

            try
            {
                double previousV = 0;
                boolean vNull = false;
		try
		{
                    // The stored long is the raw bit pattern of a double, so it is decoded before
                    // combining. SUM and COUNT both add: previous 5 plus 3 gives 8. MIN keeps the
                    // smaller, MAX the larger, and any other type lets the new value overwrite the
                    // old one.
                    previousV = Double.longBitsToDouble(dataFindValue(new Value(b)));
                    switch (aggregationType)
                    {
                    case Measure.AGGREGATION_SUM:
                        value = previousV + value;
                        break;
                    case Measure.AGGREGATION_COUNT:
                        value = previousV + value;
                        break;
                    case Measure.AGGREGATION_MIN:
                        value = Math.min(value, previousV);
                        break;
                    case Measure.AGGREGATION_MAX:
                        value = Math.max(value, previousV);
                        break;
                    default:
                        break;
                    }
	     
                }
		catch(BTreeNotFoundException e){ vNull=true;}
                // The write is skipped when the combined value equals the stored one, e.g. MAX of
                // stored 5 and new 3 stays 5. A missing key always writes, because previousV is
                // still 0 and 0 must not be taken as a stored value. NaN never equals itself, so a
                // NaN result is always written.
                if (vNull || value != previousV)
                    dataAddValue(new Value(b), Double.doubleToRawLongBits(value));
            }
	    catch (IOException e)
            {
                mErrorLogger.log(e);
            }
            catch (BTreeException e)
            {
                mErrorLogger.log(e);
            }
        }
        catch (TupleNotFoundException e) 
        {
            mErrorLogger.log(e);
            XQEDebugLog.out.println(LOG_TUPLE_NOT_CREATED);
        }
    }

    /** Does nothing in this storage.
     */
    public void increment(Tuple t, double value)
    {

    }

    /**
     * Thread-safe find value.
     */
    private long dataFindValue(Value key) throws IOException, BTreeException
    {
        // dataLock is passed along so every tree access in this class goes through the same lock.
        return BTreeTupleIDHelper.safeFindValue(dataLock, data, key);
    }

    /**
     * Thread-safe add value.
     */
    private void dataAddValue(Value key, long id) throws IOException, BTreeException
    {
        BTreeTupleIDHelper.safeAddValue(dataLock, data, key, id);
    }

    /**
     * Thread-safe remove value.
     */
    private void dataRemoveValue(Value key) throws IOException, BTreeException
    {
        BTreeTupleIDHelper.safeRemoveValue(dataLock, data, key);
    }

}
