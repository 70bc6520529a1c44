package com.norbevia.cubics.providers.cubingservices;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.sql.JDBCConnectionWrapper;
import com.norbevia.cubics.providers.cubingservices.util.CSConnectionPool;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * This class wraps a connection pool to a data server and records the
 * type of the source (z/OS DataServer or LUW DataServer).
 */
public class CSDatasource {
	public final static int SOURCE_TYPE_LUW = 1;
    public final static int SOURCE_TYPE_ZOS = 2;
	
	/**
	 * z/OS stays the type when no connection can be made or the version string matches neither
	 * prefix.
	 */
	private int sourceType = SOURCE_TYPE_ZOS;//default type is z/OS DataServer
	public static final int MIN_POOL_SIZE = 10;
	CSConnectionPool connectionPool	= null;
	/**
	 * creates the connection pool and initializes source type
	 */
	public CSDatasource(String driver, String jdbcUrl, String userId, String passwd){
		connectionPool = new CSConnectionPool(MIN_POOL_SIZE);//minimun pool size is used by default
		connectionPool.setDriverString(driver);
		connectionPool.setConnectionString(jdbcUrl);
		connectionPool.setUserId(userId);
		connectionPool.setPassword(passwd);
		setSourceType();	
	}

	public void setPoolSize( int poolSZ )
	{
		connectionPool.setPoolSize(poolSZ);
	}
	/**
	 *initialize source type
	 * for the moment this can be LUW DataServer or z/OS DataServer
	 * 
	 */
	public void setSourceType(){
		JDBCConnectionWrapper conn = null;
		
			//check if ZOS or LUW from the product version
		try{
			conn = connectionPool.aquireConnection("");
			Connection sourceConn = conn.getConnection();
			DatabaseMetaData dmd = sourceConn.getMetaData();
			// A product version starting with DSN is treated as z/OS, one starting with SQL as
			// LUW; the comparison ignores case.
			if(dmd.getDatabaseProductVersion().toUpperCase().startsWith("DSN")){
				sourceType = SOURCE_TYPE_ZOS;
			}else if(dmd.getDatabaseProductVersion().toUpperCase().startsWith("SQL")){
				sourceType = SOURCE_TYPE_LUW;
			}
		}catch (SQLException ex){
			// On a SQL error the connection is dropped rather than returned to the pool, and the
			// default type is kept.
			conn = null;
		}finally{
			if(conn != null){
				connectionPool.releaseConnection(conn); 
			}
		}
	}
	
	/**
	 *@return The type of the source upon the cube is
	 */
	public int getSourceType(){
		return this.sourceType ;
	}
	
	/**
	 *@return The JDBC URL of this source
	 */
	public String getJDBCUrl(){
		return connectionPool.getConnectionString();
	}
	
	/**
	 *@return The Username used to connect to this source
	 */
	public String getUsername(){
		return connectionPool.getUserId();
	}
	
	/**
	 *@return The Password used to connect to this source
	 */
	public String getPassword(){
		return connectionPool.getPassword();
	}

	/**
	 *@param aPassword the password used to connect to this source
	 */
	public void setPassword(String aPassword){
		connectionPool.setPassword(aPassword);
	}
	
	public CSQueryResultIterator executeSQL(String sql, QueryContext infodata) throws CubeException {
		return connectionPool.executeSQL(sql,infodata);
	}
	
	public void releaseConnections() {
		if( connectionPool != null )
			connectionPool.releaseConnections();
	}
	
	@Override
	public void finalize() throws Throwable{
		// Pool connections are released when this object is collected, in case they were not
		// released earlier.
		releaseConnections();
		connectionPool = null;
		super.finalize();
	}	
}//end CSDatasource
