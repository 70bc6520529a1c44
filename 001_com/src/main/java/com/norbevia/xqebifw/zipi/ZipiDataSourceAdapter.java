/*
 * Describes a data-source query to ZipiFactory.startTimer. It reuses the ZIPI id and step of the
 * timer that is current when it is built, and it reports the query service as its source and "DQ_"
 * plus the data source type as its action.
 */
package com.norbevia.xqebifw.zipi;

import com.norbevia.xqe.data.model.IDataSource;
import com.ibm.norbevia.pogo.zipi.BaseRequestAdapter;
import com.ibm.norbevia.pogo.zipi.ZipiFactory;
import com.ibm.norbevia.pogo.zipi.ZipiID;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

public class ZipiDataSourceAdapter extends BaseRequestAdapter 
{
	private IDataSource ds;
	private ZipiID id;
	private int step;
	
    private static final String DQ = "DQ_";
	
	public ZipiDataSourceAdapter(IDataSource dataSource)
	{
		this.ds = dataSource;
		ZipiTimer currentTimer = ZipiFactory.getCurrentTimer();
		this.id = currentTimer.getZipiID();
		// Needs a current timer at construction; the step string is parsed once, and a non-numeric
		// step throws NumberFormatException.
		this.step = Integer.parseInt(currentTimer.getCurrentStep());
	}

	public String getId() 
	{
		return id.toString();
	}
	
	public String getSoapAction() 
	{
		StringBuilder action = new StringBuilder();
		action.append(DQ).append(ds.getType());
		return action.toString();
	}

	public String getSource() 
	{
		return ZipiBridgeImpl.DQ_SERVICE;
	}

	public String getSourceService() 
	{
		return ZipiBridgeImpl.DQ_SERVICE;
	}

	public String getStep() 
	{
		return Integer.toString(step);
	}

	public ZipiID getZipiID() 
	{
		return id;
	}

}
