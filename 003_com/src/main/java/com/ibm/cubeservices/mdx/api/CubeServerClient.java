package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.CubeServerConstants;
import com.ibm.cubeservices.mdx.common.FunctionInfo;
import com.ibm.cubeservices.mdx.common.IDataSource;
import com.ibm.cubeservices.mdx.common.MDXException;
import com.ibm.cubeservices.mdx.protocol.CancelNorbeviaRequestMessage;
import com.ibm.cubeservices.mdx.protocol.ConnectAckMessage;
import com.ibm.cubeservices.mdx.protocol.ConnectMessage;
import com.ibm.cubeservices.mdx.protocol.CubeMetaDataMessageClient;
import com.ibm.cubeservices.mdx.protocol.CubeStatusMessage;
import com.ibm.cubeservices.mdx.protocol.CubesMessage;
import com.ibm.cubeservices.mdx.protocol.DisconnectMessage;
import com.ibm.cubeservices.mdx.protocol.ErrorMessage;
import com.ibm.cubeservices.mdx.protocol.ExecuteNorbeviaMessage;
import com.ibm.cubeservices.mdx.protocol.ExecuteMessage;
import com.ibm.cubeservices.mdx.protocol.ExecuteV5Message;
import com.ibm.cubeservices.mdx.protocol.FunctionsMessage;
import com.ibm.cubeservices.mdx.protocol.GetCubesMessage;
import com.ibm.cubeservices.mdx.protocol.MemberSetMessageClient;
import com.ibm.cubeservices.mdx.protocol.Message;
import com.ibm.cubeservices.mdx.protocol.Protocol;
import com.ibm.cubeservices.mdx.protocol.ResultSetMessageClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Connection to a Cubing Services server. Sends the client's messages to the
 * server and also serves as the catalog of the cubes it has fetched.
 *
 */

public class CubeServerClient extends JadeObject implements IConnection, ICatalog {
	/**
	 * LANGUAGES and COUNTRIES are parallel arrays read by index, so an entry added to one must be
	 * added to the other at the same position. "zh" appears twice, once for each of its two
	 * country entries.
	 */
	private static final String[] LANGUAGES = {
			"en", "cs", "de", "es", "fr", "hu", "it", "ja", "ko", "pl", "pt", "ru", "zh", "zh"
	};
	private static final String[] COUNTRIES = {
			null, "CZ", null, null, null, "HU", null, null, null, "PL", "BR", "RU", "", "TW"
	};
	
	/**
	 * Only the language part of the locale is checked, so any country is accepted. With the
	 * duplicate "zh" entries, "zh_TW" and "zh_CN" both match the same way.
	 */
	public static boolean isSupportedLocale(Locale l) {
		boolean found = false;
		for (int i=0; !found && i < LANGUAGES.length; ++i) {
			String lang = l.getLanguage();
			if (LANGUAGES[i].equals(lang))
				found = true;
		}
		return found;
	}
	
	private Protocol prot=null;
	private MDXDriver driver=null;
	HashMap cubeRepository = new HashMap();
	private IDataSource dataSource = null;
	private List stmtList = new ArrayList();
	private boolean adminUser;
	
	public MDXDriver getDriver() {
		return driver;
	}

	public boolean isAdmin() {
		return adminUser;
	}
	/**
	 * Switch user to have the privleges of the catalog admin. 
	 */
	public void setAdmin() {
		adminUser=true;
	}
	
	/**
	 * Switch user to have the privleges of the originally logged in user. 
	 */
	public void resetAdmin() {
		adminUser=false;
	}
	
	// Query execution timing
    private boolean timeExecution = false;
    private PrintWriter timeOut = null;
    
	private String serverVersion;
	private String sessionId;
	private Locale serverLocale;
	private Locale clientLocale = null;
	private String serverIdentifier;
	private String userName;
	private HashMap calcMembers = null;
	private HashMap namedSets = null;
	private boolean closedConnection = false;
	
	private static final ICalcMember[] EMPTY_CALCMEMBER_ARRAY = new ICalcMember[0];
	private static final INamedSet[] EMPTY_NAMEDSET_ARRAY = new INamedSet[0];
	
	/**
	 * Add session scoped calculated member for the given cube
	 * @param cubeName
	 * @param calcMember
	 */
	private void addSessionScopedCalcMember(String cubeName, ICalcMember calcMember) throws MDXException {
		
		if (calcMembers == null)
			calcMembers = new HashMap();
		
		//Remove the calc member if it exists 
		removeSessionScopedCalcMember(cubeName, calcMember.getUniqueName());
		
		//Add the cal member to the cube calcs
		ArrayList list = (ArrayList) calcMembers.get(cubeName);
		if (list==null)
			list = new ArrayList();
		
		list.add(calcMember);
		// The put is needed only when the list is new. Otherwise it stores the same list again.
		calcMembers.put(cubeName, list);
	}	
	
	/**
	 * Remove the session scope calculated member for the given cube
	 * @param cubeName
	 * @param calcMemberName
	 * @throws MDXException
	 */
	private void removeSessionScopedCalcMember(String cubeName, String calcMemberName) throws MDXException {
		if (calcMembers == null)
			return;
		ArrayList list = (ArrayList) calcMembers.get(cubeName);
		if (list!=null) {
			for (int i=0; i < list.size(); i++) {
				// Only the first entry with a matching unique name is removed. The add methods
				// remove an entry before adding it, so at most one entry per name is kept.
				if (((ICalcMember)list.get(i)).getUniqueName().compareTo(calcMemberName)==0) /* Found it - so remove it!*/ {
					list.remove(i);
					return;
				}				
			}
		}		
	}	
	
	/** Get the session scoped calculated members
	 * 
	 *  Returns empty array if none exist.
	 *  
	 * @return
	 */
	public ICalcMember[] getSessionScopedCalcMembers() throws MDXException {
		
		if (calcMembers==null)
			return EMPTY_CALCMEMBER_ARRAY;
		
		Collection coll = calcMembers.values();
		if (coll == null || coll.size() ==0)
			return EMPTY_CALCMEMBER_ARRAY;
		
		ArrayList allCalcMembers = new ArrayList();
		Iterator itr = coll.iterator(); 
		while(itr.hasNext()) {
			allCalcMembers.addAll((ArrayList)itr.next());
		}
		
		ICalcMember[] cm = new ICalcMember[allCalcMembers.size()];
		allCalcMembers.toArray(cm);
		return cm;
	}		
	
	/**
	 * Get session scoped calculated members for a given cube
	 * 
	 * Returns empty array if none exist.
	 *  
	 * @param cube
	 * @return
	 * @throws MDXException
	 */
	public ICalcMember[] getSessionScopedCalcMembers(ICube cube) throws MDXException {
		
		if (calcMembers==null)
			return EMPTY_CALCMEMBER_ARRAY;
		
		ArrayList calcMembersForCube = (ArrayList) calcMembers.get(cube.getName());
		if (calcMembersForCube == null)
			return EMPTY_CALCMEMBER_ARRAY;
		
		ICalcMember[] cm = new ICalcMember[calcMembersForCube.size()];
		calcMembersForCube.toArray(cm);
		return cm;		
	}	
	
	/**
	 * Add session scoped named set for the given cube
	 * @param cubeName
	 * @param namedSet
	 */
	private void addSessionScopedNamedSet(String cubeName, INamedSet namedSet) throws MDXException {
		
		if (namedSets == null)
			namedSets = new HashMap();
		
		//Remove the named set if it exists 
		removeSessionScopedNamedSet(cubeName, namedSet.getUniqueName());
		
		//Add the named set to the cube named sets
		ArrayList list = (ArrayList) namedSets.get(cubeName);
		if (list==null)
			list = new ArrayList();
		
		list.add(namedSet);
		namedSets.put(cubeName, list);
	}	
	
	/**
	 * Remove the session scope named set for the given cube
	 * @param cubeName
	 * @param namedSetName
	 * @throws MDXException
	 */
	private void removeSessionScopedNamedSet(String cubeName, String namedSetName) throws MDXException {
		if (namedSets == null)
			return;
		ArrayList list = (ArrayList) namedSets.get(cubeName);
		if (list!=null) {
			for (int i=0; i < list.size(); i++) {
				if (((INamedSet)list.get(i)).getUniqueName().compareTo(namedSetName)==0) /* Found it - so remove it!*/ {
					list.remove(i);
					return;
				}				
			}
		}		
	}	
	
	/** Get the session scoped named sets
	 * 
	 *  Returns empty array if none exist.
	 *  
	 * @return
	 */
	public INamedSet[] getSessionScopedNamedSets() throws MDXException {
		
		if (namedSets == null)
			return EMPTY_NAMEDSET_ARRAY;
		
		Collection coll = namedSets.values();
		if (coll == null || coll.size() ==0)
			return EMPTY_NAMEDSET_ARRAY;
		
		ArrayList allNamedSets = new ArrayList();
		Iterator itr = coll.iterator(); 
		while(itr.hasNext()) {
			allNamedSets.addAll((ArrayList)itr.next());
		}
		
		INamedSet[] ns = new INamedSet[allNamedSets.size()];
		allNamedSets.toArray(ns);
		return ns;		
	}		
	
	/**
	 * Get session scoped named sets for a given cube
	 * 
	 * Returns empty array if none exist.
	 *  
	 * @param cube
	 * @return
	 * @throws MDXException
	 */
	public INamedSet[] getSessionScopedNamedSets(ICube cube) throws MDXException {
		
		if (namedSets==null)
			return EMPTY_NAMEDSET_ARRAY;
		
		ArrayList namedSetsForCube = (ArrayList) namedSets.get(cube.getName());
		if (namedSetsForCube == null)
			return EMPTY_NAMEDSET_ARRAY;
		
		INamedSet[] ns = new INamedSet[namedSetsForCube.size()];
		namedSetsForCube.toArray(ns);
		return ns;		
	}	
	
	private void enableTiming() {
		// Timing stays off if this system property is not set or the file cannot be opened. In
		// that case timeOut is never used.
		String home = System.getProperty("cubingservices_home");
		if (home == null)
			return;

		try {
			// Opening the PrintWriter truncates any existing file of this name, so each
			// enableTiming starts a new log.
			timeOut = new PrintWriter(home + File.separator + "query_execution_times.txt");
		} catch (Exception e) {
			return;
		}
		timeExecution = true;
	}
	
	private void disableTiming() {
		// timeOut is closed but not set to null, so a later enableTiming opens a new writer over
		// it.
		timeExecution = false;
		if (timeOut != null) {
			try {
				timeOut.close();
			} catch (Exception e) {
				return;
			}
		}
	}
	
	private boolean timingEnabled() {
		return timeExecution;
	}

	public CubeServerClient(MDXDriver driver, IDataSource ds,String userid, String password, String clientLocale) throws MDXException {
		super(driver);
		this.driver=driver;
		this.dataSource=ds;
		this.userName = userid;
		adminUser=driver.isAdmin();
		try {
			setProtocol(driver.getProtocol(ds.getServer(),ds.getPort(),this));
			connect(userid,password,clientLocale);
		} catch (MDXException me) {
			closeProtocolQuietly();
			throw me;
		} catch (Exception e) {
			closeProtocolQuietly();
			throw new MDXException.UnknownError(e);
		}
	}
	
	private void closeProtocolQuietly() {
		if (prot != null) {
			try {
				prot.close();
			} catch (Exception e) {
				// Ignore an exception on closing a socket
			}
			prot = null;
		}
	}
	
	// This authenticates the connection with the given user name and password
	public void connect(String uid,String pwd, String locale) throws MDXException {
		try {
			ConnectMessage mconn=new ConnectMessage(uid,pwd,locale,"2.0.3");
			if (isAdmin()) {
				mconn.setAdmin();
			}
			Message msg =getProtocol().sendConnectMessage(mconn);
			if (msg instanceof ConnectAckMessage) {
				ConnectAckMessage reply=(ConnectAckMessage)msg;
				serverVersion=reply.getServerVersion();
				sessionId=reply.getSessionId();
				String sLocale = reply.getServerLocale();
				serverIdentifier = reply.getServerIdentifier();
				
				// The locales from the server and the client are cut down to their first two
				// characters. For example, "pt_BR" becomes a Locale with language "pt" and no
				// country.
				serverLocale = getLocaleFromULocale(sLocale);
				
				if (locale != null)
					clientLocale = getLocaleFromULocale(locale);
				
				// An unknown or unsupported client locale falls back to the server locale, so the
				// client locale is only null if the server locale is null too.
				if (clientLocale == null || !isSupportedLocale(clientLocale))
					clientLocale = serverLocale;
				
				// serverVersion, sessionId and the locales are set before the acknowledgement is
				// checked, so they keep the server's values even when authentication fails and an
				// exception is thrown.
				if (!reply.acknowleged()) {
					// Check for reasons for the authorisation failure 
					if (reply.badUser()) {
						throw new MDXException.InvalidUserIdFormat(uid);
					} 
					else if (reply.badRole()) {
						throw new MDXException.NoCubeAuthenticatorFound(uid);
					}
					else {
						throw new MDXException.AuthenticationFailure(uid);
					}
				}
			} else if (msg instanceof ErrorMessage) {
				ErrorMessage errmsg= (ErrorMessage)msg;		
				throw new MDXException.ServerError(errmsg.getErrorCode(),errmsg.getMessage());
			}
		} catch (MDXException me) {
			throw me;
		} catch (Exception e) {
			throw new MDXException.UnknownError(e);
		}
	}

	
	// This logs the user off the server
	public void disconnect() throws MDXException {
		try {
			Message msg=new DisconnectMessage();
			// send a disconnect message
			msg=getProtocol().sendMessage(msg);
		} catch (Exception e) {
			if (e instanceof MDXException)
				throw (MDXException)e;
			else throw new MDXException.UnknownError(e);
		}
	}
	
	// This requests that the server stops executing a long query
	public void cancel(String requestId) throws MDXException {
		try {
			Message msg=new CancelNorbeviaRequestMessage(requestId);
			// send a cancel message
			msg=getProtocol().sendMessage(msg);
		} catch (Exception e) {
			if (e instanceof MDXException)
				throw (MDXException)e;
			else throw new MDXException.UnknownError(e);
		}
	}

	
	// This executes a request
	public IResultSet execute(InputStream instream,String requestId) throws MDXException {
		try {
			Message msg;
			long startTime = 0;
			// Here -1L is passed as the third argument, the same value the Norbevia text execute
			// uses.
			msg=new ExecuteV5Message(instream,requestId,-1L);
			if (timingEnabled())
				startTime = System.currentTimeMillis();
			msg=getProtocol().sendMessage(msg);
			if (timingEnabled()) {
                long qryTime = System.currentTimeMillis() - startTime;
                timeOut.println("Execution Time: " + qryTime + " msec.");
          }
			if (msg instanceof ErrorMessage) {
				ErrorMessage emsg=(ErrorMessage)msg;
				throw new MDXException.ServerError(emsg.getErrorCode(),emsg.getMessage());
			} else if (msg instanceof ResultSetMessageClient) {
				IResultSet rs = ((ResultSetMessageClient) msg).getResultSet();
				return rs;
			}
		} catch (MDXException me) {
			throw me;
		} catch (IOException e) {
			if (closedConnection)
				throw new MDXException.ClosedConnection();
			else throw new MDXException.UnknownError(e);
		} catch (Exception e) {
			throw new MDXException.UnknownError(e);
		}
		return null;
	}
	
	public IResultSet execute(String query, String requestId) throws MDXException {
		
		// These query prefixes switch local timing on and off. They are never sent to the server,
		// and the call returns null instead of a result set.
		if (query.startsWith("//ti")) {
			enableTiming();
			return null;
		} else if (query.startsWith("//to")){
			disableTiming();
			return null;
		}

		try {
			Message msg;
			long startTime = 0;
			
			// A request id selects the Norbevia message, which can be cancelled by id through
			// cancel(). Without an id, the plain message is sent.
			if (requestId != null) {
				msg = new ExecuteNorbeviaMessage(query, requestId, -1L);
			} else {
				msg=new ExecuteMessage(query);
			}
	
			if (timingEnabled()) {
				startTime = System.currentTimeMillis();
			}
			
			msg=getProtocol().sendMessage(msg);
	
			if (timingEnabled()) {
				long qryTime = System.currentTimeMillis() - startTime;
				timeOut.println("Query Text: " + query);
				timeOut.println("Execution Time: " + qryTime + " msec.");
			}
			
			if (msg instanceof ErrorMessage) {
				ErrorMessage emsg=(ErrorMessage)msg;
				throw new MDXException.ServerError(emsg.getErrorCode(),emsg.getMessage());
			} else if (msg instanceof ResultSetMessageClient) {
				IResultSet rs = ((ResultSetMessageClient)msg).getResultSet();
				// V5 and drill-through results carry no cube metadata to refresh, so they are
				// returned as they are.
				if (rs.isV5Result())
					return rs;
				if (rs.isDrillThroughResultSet()){
					return rs;
				}
				if (rs.isDDLResult()) {
					//Keep the session scoped calculated members and named sets in step with the DDL operation
					if(rs instanceof DDLResult) {
						DDLResult ddlResult = (DDLResult)rs;
						// The operation codes are 1 for create member, 2 for drop member, 3 for
						// create set and 4 for drop set. Any other code changes no session
						// metadata.
						switch (ddlResult.getDDLType()) {
							case DDLResult.CREATE_MEMBER: // create member
								addSessionScopedCalcMember(ddlResult.getCubeName(), ddlResult.getCalcMember());
								break;
							case DDLResult.DROP_MEMBER: // drop member
								removeSessionScopedCalcMember(ddlResult.getCubeName(), ddlResult.getMemberName());
								break;
							case DDLResult.CREATE_SET: // create set
								addSessionScopedNamedSet(ddlResult.getCubeName(), ddlResult.getNamedSet());
								break;
							case DDLResult.DROP_SET: // drop set
								// The session list stores sets under their cube-qualified unique
								// name, so the drop rebuilds that name. For example, cube "Sales"
								// and set "[Top]" give "[Sales].[Top]".
								String uniqueName = "[" + ddlResult.getCubeName() + "]." + ddlResult.getSetName();
								removeSessionScopedNamedSet(ddlResult.getCubeName(), uniqueName);
								break;
						}
					}
					return rs;
				}
	
				ICube cube = ((IMDResultSet)rs).getCube();
				// A result can point to a cube with no metadata yet. In that case its metadata is
				// fetched, copied into the same Cube object so existing references stay valid, and
				// then property names are resolved against it.
				if (cube instanceof Cube && ((Cube)cube).isEmpty()) {
					Cube newCube = (Cube)getCubeFromServer(cube.getName());
					((Cube)cube).updateInfo(newCube);
					((ResultSet)rs).resolvePropertyNames();
				}
				return rs;
			}
		} catch (MDXException me) {
			throw me;
		} catch (IOException e) {
			// An IOException after close() is reported as a closed connection rather than an
			// unknown error.
			if (closedConnection)
				throw new MDXException.ClosedConnection();
			else throw new MDXException.UnknownError(e);
		} catch (Exception e) {
			throw new MDXException.UnknownError(e);
		}
		return null;
	}

	public IResultSet execute(String query) throws MDXException {
		return execute(query, null);
	}

	// Query preparation
	public ITuple[] prepare(String query) throws MDXException {
		return null;
	}
	
	// Asks the server for a list of cube names 
	public String[] getCubes() throws MDXException {
		try {
			Message msg=new GetCubesMessage();
			// send a getCubes message
			msg=getProtocol().sendMessage(msg);
			if (msg instanceof ErrorMessage) {
				ErrorMessage emsg=(ErrorMessage)msg;
				throw new MDXException.ServerError(emsg.getErrorCode(),emsg.getMessage());
			} else if (msg instanceof CubesMessage) {
				return ((CubesMessage)msg).getCubes(); // String[] cubes.
			}
		} catch (MDXException me) {
			throw me;
		} catch (IOException e) {
			if (closedConnection)
				throw new MDXException.ClosedConnection();
			else throw new MDXException.UnknownError(e);
		} catch (Exception e) {
			throw new MDXException.UnknownError(e);
		}
		return null;
	}
					
	public ICube getCube(String cubeName) throws MDXException {
		ICube cube = lookupCube(cubeName);
		// if the cube is either unknown or has status 4, fetch the cube from the server
		if (cube == null || cube.getStatus(false) == CubeServerConstants.CUBE_STATE_STALE_HANDLE) {
			cube = getCubeFromServer(cubeName);
			addCube(cube);
		}
		return cube;		
	}
	
	/** 	Requests the cube's metadata from the server.
	 */
	public ICube getCubeFromServer(String cubeName) throws MDXException {
		try {
			Message msg=new CubeMetaDataMessageClient(cubeName);
			// send a cube metadata message
			msg=getProtocol().sendMessage(msg);
			if (msg instanceof ErrorMessage) {
				ErrorMessage emsg=(ErrorMessage)msg;
				throw new MDXException.ServerError(emsg.getErrorCode(),emsg.getMessage());
			} else if (msg instanceof CubeMetaDataMessageClient) {
				ICube cube = ((CubeMetaDataMessageClient)msg).getCube();
				return cube;
			}
		} catch (MDXException me) {
			throw me;
		} catch (IOException e) {
			if (closedConnection)
				throw new MDXException.ClosedConnection();
			else throw new MDXException.UnknownError(e);
		} catch (Exception e) {
			throw new MDXException.UnknownError(e);
		}
		return null;
	}
	
	public ICube lookupCube(String cubeName) {
		return (ICube)cubeRepository.get(cubeName);
	}
	
	public void startCube(Cube cube) throws MDXException {
		execute("+start [" + cube.getName()+"]");
		// The cube is marked with status 4 so that the next getCube call reloads its metadata
		// instead of using the old copy.
		cube.setStatus(CubeServerConstants.CUBE_STATE_STALE_HANDLE);
	}
	
	public void stopCube(Cube cube) throws MDXException {
		execute("+stop [" + cube.getName()+"]");
		cube.setStatus(CubeServerConstants.CUBE_STATE_STALE_HANDLE);
		
	}
	
	public void rebuildCube(Cube cube) throws MDXException {
		execute("+rebuild [" + cube.getName()+"]");
		cube.setStatus(CubeServerConstants.CUBE_STATE_STALE_HANDLE);
	}
	
	public void emptyCache(Cube cube) throws MDXException {
		execute("+clear [" + cube.getName()+"]");
	}
	
	
	/**
	 *  Collects a number of ISchemaElement objects from the server, returning the list in the ArrayList provided.
	 *  @param cube 
	 *  @param relationList ArrayList that is filled with the ISchemaElement objects the server returns.
	 */
	public void getRelationsOf(ICube cube, String name, int treeOp, boolean includeCalcMembers, ArrayList relationList) throws MDXException {
		try {
			Message msg=new MemberSetMessageClient(cube, name, treeOp, includeCalcMembers);
			msg=getProtocol().sendMessage(msg);
			if (msg instanceof ErrorMessage) {
				ErrorMessage emsg=(ErrorMessage)msg;
				throw new MDXException.ServerError(emsg.getErrorCode(),emsg.getMessage());
			} else if (msg instanceof MemberSetMessageClient) {
				ArrayList members = ((MemberSetMessageClient)msg).getResult();
				
				cube = ((MemberSetMessageClient)msg).getCube();
				// Member results can also arrive before the cube's metadata. The metadata is
				// filled in before the members are handed to the caller.
				if (cube instanceof Cube && ((Cube)cube).isEmpty()) {
					Cube newCube = (Cube)getCubeFromServer(cube.getName());
					((Cube)cube).updateInfo(newCube);					
				}
				
				relationList.addAll(members);
			} 
		} catch (MDXException me) {
			throw me;
		} catch (IOException e) {
			if (closedConnection)
				throw new MDXException.ClosedConnection();
			else throw new MDXException.UnknownError(e);
		} catch (Exception e) {
			throw new MDXException.UnknownError(e);
		}
		
	}

	/**	Requests the status of the cube from the server and updates the cube with the reply.
	 * 	If the server sends new metadata, the new cube replaces the old one in the repository.
	 */
	public int getCubeStatus(Cube cube) throws MDXException {
		
		// If the reply is neither kind of message, the status the cube already had is returned
		// unchanged.
		int status = cube.getStatus(false);
		try {
			Message msg=new CubeStatusMessage(cube.getName(), cube.getStartDate(), cube.getLastSchemaUpdate());
			msg=getProtocol().sendMessage(msg);
			if (msg instanceof ErrorMessage) {
				ErrorMessage emsg=(ErrorMessage)msg;
				throw new MDXException.ServerError(emsg.getErrorCode(),emsg.getMessage());
			} else if (msg instanceof CubeMetaDataMessageClient) {
				Cube newCube = (Cube)((CubeMetaDataMessageClient)msg).getCube();
				// addCube marks the old cube with status 4. The caller's Cube object is therefore
				// out of date, and the status returned is the new cube's.
				addCube(newCube);
				status=newCube.getStatus(false);
			} else if (msg instanceof CubeStatusMessage) {
				cube.updateStatus((CubeStatusMessage)msg);
				status=cube.getStatus(false);
			}
		} catch (MDXException me) {
			throw me;
		} catch (IOException e) {
			if (closedConnection)
				throw new MDXException.ClosedConnection();
			else throw new MDXException.UnknownError(e);
		} catch (Exception e) {
			throw new MDXException.UnknownError(e);
		}
		return status;
	}


    public ICatalog getCatalog() throws MDXException {
		return this;
    }


    public IStatement getStatement() throws MDXException {
    	IStatement stmt=null;
    	// After close(), null is returned instead of a statement.
    	if (!closedConnection) {
    		stmt = new Statement(this);
    	}
    	return stmt;
    }

    public String getServerVersion() throws MDXException {
    	return serverVersion;
    }

    public synchronized void close() throws MDXException {
		// The flag is set before the cleanup starts, so a second close() does nothing, and
		// IOExceptions raised during disconnect are reported as ClosedConnection.
		if (!closedConnection) {
			closedConnection = true;
			// The list is walked from the end, which keeps the indexes valid if closing a
			// statement removes it from stmtList.
			for (int i = stmtList.size() -1; i>=0; i--) {
				Statement stmt = (Statement)stmtList.get(i);
				if (stmt != null)
					stmt.close();
			}
			stmtList.clear();
			// Disconnect must come before prot is set to null, because getProtocol() throws
			// ClosedConnection once prot is null.
			disconnect();
			clear();
			try {
				// This line is reached only if disconnect() did not throw. An exception from
				// disconnect leaves prot open but closedConnection already true.
				prot.close();
			} catch ( Exception e) {
				// Ignore an exception on closing a socket
			}
			prot = null;
		
		}
    }

    
    // OPTIONS...
    
    public void setServerConfig(String name, String value) throws MDXException {
    }

    public String getServerConfig(String name) throws MDXException {
    	return null;
    }

    public void unsetServerConfig(String name) throws MDXException {
    }

    @Override
    public void setOption(String name, String value) {
    }

    @Override
	public String getOption(String name) {
		if (name.equals("SESSIONID"))
			return sessionId;
		else
			return null;
	}

	@Override
	public void setLocale(Locale[] locales) {
	}

	@Override
	public Locale[] getLocale() {
		return null;
	}

	
	/**
	 * Every cached cube gets status 4 before the repository is emptied, so callers that still hold
	 * one will refetch it.
	 */
	public void clear() throws MDXException {
		Iterator it = cubeRepository.values().iterator();
		while (it.hasNext()) {
			Cube cube = (Cube)it.next();
			cube.setStatus(CubeServerConstants.CUBE_STATE_STALE_HANDLE);
		}
		cubeRepository.clear();
		if (calcMembers != null)
			calcMembers.clear();
		if (namedSets != null)
			namedSets.clear();
	}

	public void addCube(ICube cube) throws MDXException {
		// A cube with the same name replaces the cached one. The replaced cube is marked with
		// status 4 so that holders of it know it is out of date.
		ICube oldCube = (ICube) cubeRepository.put(cube.getName(),cube);
		if (oldCube!=null) {
			((Cube)oldCube).setStatus(CubeServerConstants.CUBE_STATE_STALE_HANDLE);
		}
	}
	
	public IDataSource getDataSource() {
		return dataSource;
	}

	public String getUserName() {
		return userName;
	}

	private void setProtocol(Protocol prot) {
		this.prot = prot;
	}
	
	public Protocol getProtocol() throws MDXException {
		if (prot==null)
			throw new MDXException.ClosedConnection();
		return prot;
	}

	public Locale getClientLocale() {
		return this.clientLocale;
	}
	
	public Locale getServerLocale() {
		return this.serverLocale;
	}
	
	public void addStatement(Statement statement) {
		stmtList.add(statement);
	}

	public void removeStatement(Statement statement) {
		stmtList.remove(statement);
	}

	public String getDataSourceProductIdentifier() throws MDXException {
		return "IBM InfoSphere Warehouse Cubing Services";
	}
	
	public String getFullServerNameAndVersion() {
		return serverIdentifier;
	}

	private Locale getLocaleFromULocale(String ulocale) {
		// Strings shorter than two characters give null. Only the first two characters are used,
		// with no check that they are letters.
		if (ulocale == null || ulocale.length() < 2)
			return null;
		
		String language = new String("" + ulocale.charAt(0) + ulocale.charAt(1));
		return new Locale(language);
	}
	
	//Returns a list of all the supported functions
	public FunctionInfo[] getServerFunctions() throws MDXException {
		try {
			Message msg=new FunctionsMessage();
			// send a Functions message
			msg=getProtocol().sendMessage(msg);
			if (msg instanceof ErrorMessage) {
				ErrorMessage emsg=(ErrorMessage)msg;
				throw new MDXException.ServerError(emsg.getErrorCode(),emsg.getMessage());
			} else if (msg instanceof FunctionsMessage) {
				return ((FunctionsMessage)msg).getFunctions();
			}
		} catch (MDXException me) {
			throw me;
		} catch (Exception e) {
			throw new MDXException.UnknownError(e);
		}
		return null;
	}	
	
	
	/**
	 * Clear session scoped metadata for the given cube.
	 * 
	 * @param cubeName 
	 */
	public void clearSessionScopeMetadataForCube(String cubeName) {
		// Both the calculated members and the named sets of the cube are dropped. A cube name that
		// is not present is ignored.
		if (namedSets!=null && namedSets.containsKey(cubeName)) {
			namedSets.remove(cubeName);
		}
		
		if (calcMembers!=null && calcMembers.containsKey(cubeName)) {
			calcMembers.remove(cubeName);
		}
	}
	
	public String getSessionId() {
		return getOption("SESSIONID");
	}

	public String getName() throws MDXException {
		return "Cubing Services";
	}

}
