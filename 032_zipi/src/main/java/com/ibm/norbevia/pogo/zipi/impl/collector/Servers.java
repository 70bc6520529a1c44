/*
 * Routes each collected MBean to a Server object chosen by server name, kept in an LRU cache or
 * created with an id fetched from the servers lookup table. prepareBatch must run before any
 * uncached server is created: it builds the LookupSQLBuilder on the SERVER column and hands its
 * batch statement to the shared RecordDetails. flush closes that builder and flushes record
 * events. Every Server shares the one RecordDetails and ZipiStats, and the last server used stays
 * in currentServer so interruptCollection can reach it.
 */
package com.ibm.norbevia.pogo.zipi.impl.collector;

import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;
import com.ibm.norbevia.pogo.zipi.impl.ZipiMBean;
import com.ibm.norbevia.pogo.zipi.impl.ZipiStats;
import com.ibm.norbevia.pogo.zipi.impl.tables.ServersTable;

import java.sql.SQLException;

public class Servers {
		
	private final ZipiDatabase zipiDB;
	
	private RecordDetails recordDetails ;

	private final LRUCache<String, Server> cachedServers;
	
	private final ZipiStats stats;

	private LookupSQLBuilder lsb;
	
	private Server currentServer;
		
	public Servers(ZipiDatabase zipiDB, ZipiStats stats, Activities activities) {
		this(zipiDB, stats, activities, new RecordDetails(zipiDB, activities));
	}
	
	public Servers(ZipiDatabase zipiDB, ZipiStats stats, Activities activities, RecordDetails recordDetails) {
		this.zipiDB = zipiDB;
		this.stats = stats;
		this.recordDetails = recordDetails;
		this.cachedServers = new LRUCache<String, Server>();
	}
	
	public void execute(CollectedMBean mbean) throws Exception {
		// currentServer is replaced on every call, so after a run it holds the server of the last
		// MBean executed.
		currentServer = this.getOrCreateServer(mbean.getServerName(), mbean.getZipiMBean());
		
		currentServer.execute(mbean);		
	}
	
	public void prepareBatch() throws SQLException {
		createLookupBuilder();
		
		// A new builder is created per batch, so the statement RecordDetails gets always belongs
		// to the builder that flush later closes.
		recordDetails.prepareBatch(lsb.getLookupBatchPreparedStatement());
	}

	private void createLookupBuilder() throws SQLException {
		lsb = new LookupSQLBuilder(ServersTable.TABLE_NAME, "SERVER", zipiDB);
	}
	
	/**
	 * Returns the cached server with the specified name or creates a new one.
	 */
	private Server getOrCreateServer(String serverName, ZipiMBean zipiMBean)
			throws Exception {
		Server server = cachedServers.get(serverName);
		
		if(server == null) {
			server = createServer(serverName, zipiMBean);
		}
		
		return server;
	}
	
	private Server createServer(String serverName, ZipiMBean zipiMBean) throws Exception {
		if(lsb != null) {
			lsb.setValue(serverName);
		}
		
		// The builder's value was set just above, so the lookup resolves this server name to its
		// table index.
		Long index = zipiDB.getIndexFromLookupTable(lsb);
		
		Server server = new Server(index.longValue(), recordDetails, serverName, stats);
		// The time offset is saved only when the server is first created, not on later cache hits.
		server.saveTimeOffset(zipiMBean);
		
		cachedServers.put(serverName, server);
		
		return server;
	}

	public void logStats() {
		for (Server server : cachedServers.values()) {
			server.logStats();
		}
	}

	public void flush() throws SQLException {
		if(lsb != null) {
			lsb.close();
		}
		recordDetails.flushEvents();
	}

	public void interruptCollection() {
		if(currentServer != null) {
			currentServer.interruptCollection();
		}
	}

	public Server getCurrentServer() {
		return currentServer;
	}
}
