package com.norbevia.xqe.cubingservices;

import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.util.IReleasable;

import java.io.InputStream;

/**
 * 
 * Interface for serving the bibus responses from the dispatcher process.
 *
 */
public interface IV5Provider extends IReleasable {

	
    /**
     * Handles one BI bus request read from the stream and returns its response.
     */
    public ResponseAdapter execute(InputStream requestXML);

    /**
     * The listener is notified when this provider shuts down.
     */
    public void registerShutdownListener(IShutdownListener listener);

	public void setServerURL(String serverURL);
}
