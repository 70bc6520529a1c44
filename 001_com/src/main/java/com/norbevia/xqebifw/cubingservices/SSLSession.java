package com.norbevia.xqebifw.cubingservices;

import com.norbevia.xqe.trace.LogLevel;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLSocket;

/**
 * Global manager for each connection.<br>
 * Since session is presistent connection, each session will be cached, and used multi time. <br>
 * <br>
 *
 */
public class SSLSession extends Session {
	
	private SSLSocket mSSLSocket;	
	private InputStream inputstream;	
	private BufferedInputStream bufferedInputStream;	
	private boolean eofReached = false;
	/**
	 * Value read() returns at end of stream; it ends the reader loop and closes the socket.
	 */
	protected static final int EOF = -1; // end of stream

	
	public SSLSocket getSSLSocket(){
		return mSSLSocket;
	}

	/**
	 * Creates the streams lazily if setSSLSocket did not; returns null when the socket input
	 * stream cannot be obtained.
	 */
	public BufferedInputStream getBufInputStream(){
		try{
			if(inputstream == null){
				inputstream = mSSLSocket.getInputStream();
				bufferedInputStream = new BufferedInputStream(inputstream);
			}
			return bufferedInputStream;
		}catch(IOException ioe){
			LOGGER.log(ioe);
			return null;
		}
	}
	
	
	public void setSSLSocket(SSLSocket sslSocket){
		try{			
			mSSLSocket = sslSocket;
			inputstream = mSSLSocket.getInputStream();
			bufferedInputStream = new BufferedInputStream(inputstream);			
		}catch(IOException ioe){
			LOGGER.log(ioe);
		}
	
	}
	
	
	public void closeSocket(){
		if(mSSLSocket != null){
			try{
				InputStream is = mSSLSocket.getInputStream();
				if(is != null){
					try{
						is.close();
						is=null;	
					}catch(Exception e){
						//ignore
					}
				}
				OutputStream os = mSSLSocket.getOutputStream();
				if(os != null){
					
					try{
						os.close();
						os=null;	
					}catch(Exception e){
						//ignore
					}
				}
				mSSLSocket.close();
				mSSLSocket=null;
			}catch(Exception e){
				//ignore
			}	
		}
	}
	
	
	public void setEOFReached()
	{
		eofReached = true;
	}
	
	public boolean isEOFReached()
	{
		return eofReached;
	}
	
	/**
	 * Used by worker thread after all response output traffic has been successfully sent back to client.
	 * Must be called before returning this session to the dispatcher thread.<br>
	 * 
	 */
	public void setFree()
	{	
		isUsed.set(false);
		if (LOGGER.isOn(LogLevel.TRACE)){
			LOGGER.log("\nFree " + toString());
		}		
	}
	
	public void runSocketReader(){
		// Once end of stream has been flagged, the session is never handed to a reader again.
		if (!eofReached){
			SSLRequestDispatcher.getSocketReaderPool().submit(new SocketReader(this));
		}
	}
	
	/**
	 * Simple Socket Reader class based on Callable in order to submit to a theadpool.
	 * <br>
	 */
	private class SocketReader<V> implements Callable<V>{			
		SSLSession currentSession = null;
		
		SocketReader(SSLSession sslSession){
			currentSession = sslSession;			
		}
		
		public V call(){
			try{
				int num = 0;
				// Marks before peeking one byte so reset() can put it back for the request parser.
				bufferedInputStream.mark(1);
				// Stops when the session is terminated or taken into use; otherwise it reads until
				// read() returns something other than 0, a byte or EOF.
				while(!SSLSession.this.isTerminated() && !SSLSession.this.inUse() && (num==0)){
					num = bufferedInputStream.read();
				}			    
			    if ( num == EOF)
			    {
			    	
			    	mSSLSocket.close();			    	
			    }
			    else
			    {
			    	bufferedInputStream.reset();
			    	// Re-queues the session only after the peeked byte is restored.
			    	SSLRequestDispatcher.addAvailableSession(currentSession);
			    }		
			}catch (Exception ioe){
				LOGGER.log(ioe);
				closeSocket();
			}
			return null;			
		}
	}
	
		

}
