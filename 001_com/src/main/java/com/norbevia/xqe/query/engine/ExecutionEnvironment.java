/*
 * Holds per-execution state on top of the base environment: a parameter access coordinator, a
 * metadata connection, a metadata loop-detection chain, and a map of cube timestamps keyed by cube
 * that is created when first needed. copyTo passes this state on to another instance.
 */
package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.metadata.provider.IMetadataConnection;
import com.norbevia.xqe.util.LoopDetectionChain;
import com.norbevia.xqe.util.ParameterAccessCoordinator;

import java.util.HashMap;
import java.util.Map;

public class ExecutionEnvironment extends BaseExecutionEnvironment<RequestEnvironment>

{
    private ParameterAccessCoordinator pac = null;
  
    private LoopDetectionChain metadataLoopDetection = new LoopDetectionChain();
        
    private Map<String,ICubeTimestamps> metadataCubeTimeStampsByCubeName = null;
    
    protected IMetadataConnection metdataConnection;
    
    /**
     * The constructor is package-private, so instances can only be created inside this package.
     */
    ExecutionEnvironment()
    {
    }
    
    /** 
     * Copy this object to the target object.
     * @param dest The copy's destination. 
     */ 
    public void copyTo(ExecutionEnvironment dest)
    {
        super.copyTo(dest);
        // The coordinator and the connection are shared by reference. The loop-detection chain is
        // not copied, so dest keeps its own.
        dest.pac = this.pac;
        dest.metdataConnection = this.metdataConnection;
        // The map is copied into a new HashMap, so later additions on either side stay separate,
        // but the timestamp objects inside it are shared.
        dest.metadataCubeTimeStampsByCubeName = (this.metadataCubeTimeStampsByCubeName == null)
            ? null : new HashMap<String,ICubeTimestamps>(this.metadataCubeTimeStampsByCubeName);
    }
    
    public void setPAC(ParameterAccessCoordinator pac)
    {
        this.pac = pac;
    } 
    
    public ParameterAccessCoordinator getPAC() 
    {
        return pac;
    }
    
    /**
     * Return the Metadata loop detection chain object
     * @return LoopDetectionChain
     */
    public LoopDetectionChain getMetadataLoopDetection()
    {
        return metadataLoopDetection;
    }

    public IMetadataConnection getMetadataConnection()
    {
        return metdataConnection;
    }

    public void setMetdataConnection(IMetadataConnection theMetadataConnection)
    {
        this.metdataConnection = theMetadataConnection;
    }

    public ICubeTimestamps getMetadataCubeTimeStamps(String key)
    {
        // If no map exists yet, nothing has ever been added; a key that is not in the map also
        // gives null.
        if( null==metadataCubeTimeStampsByCubeName )
        {
            return null;
        }
        return this.metadataCubeTimeStampsByCubeName.get(key);   
    }
    
    public void addMetadataCubeTimeStampsForCube(String cubeKey, ICubeTimestamps cubeTimeStamps)
    {
       // Null or empty keys and null timestamps are ignored without error, and adding an existing
       // key overwrites its entry.
       if(cubeKey == null || cubeKey.isEmpty() || cubeTimeStamps == null)
       {
            return;
        }
        
        if (metadataCubeTimeStampsByCubeName == null)
        {
            metadataCubeTimeStampsByCubeName = new HashMap<String,ICubeTimestamps>();
        }
        metadataCubeTimeStampsByCubeName.put(cubeKey, cubeTimeStamps);
    }
}
