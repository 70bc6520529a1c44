/*
 * Declares the Zipi operations that the static ZipiBridge forwards to once an implementation is
 * installed. They cover lifecycle, thread context, and timers started from an action, object path,
 * request adapter, message or data source. They also cover context updates, process identity,
 * header writing and callable wrapping. ZipiBridge calls initialize when it installs the
 * implementation, and answers isEnabled itself from whether one is installed.
 */
package com.norbevia.xqe.zipi;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.xqe.cubingservices.messaging.Message;
import com.norbevia.xqe.data.model.IDataSource;
import com.ibm.norbevia.pogo.zipi.RequestAdapter;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.concurrent.Callable;

/**
 * This interface allows the Query Engine to interface with Zipi.
 */
public interface IZipiBridge {
	void updateDispatcher() throws Exception;
	void initialize();
	void shutdown();
	void clearCurrentContext();
	
	ZipiTimer startTimer();
	ZipiTimer startTimer(String action);
	ZipiTimer startTimer(String action, String objPath);
	ZipiTimer startTimer(String action, String objPath, String qname);
	ZipiTimer startTimer(RequestAdapter zipiAdapter);
	ZipiTimer startTimer(Message msg);
	ZipiTimer startTimer(IDataSource dataSource, String qName);

	void appendAction(String string);
	void setAction(String action);
	void setObjPath(String objPath);
	void setZipiContextAndObjPath(String qrdName);

	void updateZipiContext(ZipiTimer zipiTimer, String action, String qrdName);

	boolean isEnabled();
	String getRuntimeMXBeanName();
	int getLocalProcessId();
	void setProcessNameAndID(ZipiTimer zipiTimer);
	void addZipiHeaders(StringBuilder msgHeader);
	void reconfigure(ICCLConfiguration cclConfig);
	
	<V> Callable<V> wrapCallable(Callable<V> callable, String action, String objPath, int depth);
}
