/*
 * Decides whether a user name passes authentication, depending on the authenticator type.
 * Anonymous authenticators always refuse. Local and admin authenticators check the user profile
 * held by the shared SecCommon. All other types try to open a JDBC connection with the session
 * password. When that connection succeeds and caching is on, the user is added to a
 * per-authenticator queue, so later checks can skip the database. validateAuthenticatedUsers
 * re-checks each cached user against the database and drops those that fail.
 */
package com.ibm.cubeservices.mdx.security;

import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.db2.jcc.DB2Diagnosable;
import com.ibm.db2.jcc.DB2Sqlca;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

//            Internal authenticator class
/*
   Purpose:
                To perform authentications locally and
                through DB2 according to settings
                specified in security for an MDX runtime

   Overview:
                When server caching is enabled each authenticator
                gets its own ConcurrentLinkedQueue to hold
                authenticated users, so that DB2 does not have to be
                asked every time a user is authenticated.
*/
public class SecAuthenticator {

 /**
  * Every instance shares this field. Only the first constructor call that finds it null sets it,
  * so SecCommon arguments passed in later calls are ignored.
  */
 private static SecCommon secCommon;
 private String authName;     //userID for example
 private int authType;        //authentication type
 private String authInfo;     //db2 connection without user/pwd
 /**
  * Null unless caching is enabled. Lookups scan it by name and stop at the first match.
  */
 private ConcurrentLinkedQueue<SecUser> userCache; //data cached after authication

 // Get methods
 public String getName(){
   return authName;
 }

 /**
  Gets the name used to connect/authorize; for
  authentication types 1, 2 and 4 the system user is appended
  (e.g. name_systemuser)
 */
 public String getFullName(){
   if(authType == SecInfo.ANONYMOUS_AUTHENTICATOR || authType == SecInfo.LOCAL_AUTHENTICATOR || authType == SecInfo.ADMIN_AUTHENTICATOR)
    return new StringBuilder().append(getName()).append("_").append(SecAuthenticator.secCommon.getCommon().getSystemUser()).toString();
   else
    return getName();
 }

 public int getType(){
   return authType;
 }
 public String getAuthInfo(){
   return authInfo;
 }
 protected void setUserCache(boolean trueOrFalse){
   // Passing true replaces any existing queue with an empty one, which drops every cached user;
   // passing false discards the cache.
   if(trueOrFalse)
    userCache = new ConcurrentLinkedQueue<>();
   else
    userCache = null;
 }

 protected boolean cacheUser(SecUser usr){

   // The cache must exist before this is called. Names are not checked for duplicates, so a later
   // entry with the same name is never found by lookups.
   return userCache.add(usr);
 }

 private boolean decacheUser(SecUser user){

   return userCache.remove(user);
 }

 protected SecAuthenticator(){
 }

 protected SecAuthenticator(SecCommon sc,int type,String authority, String authorityConn)
 {
   if(SecAuthenticator.secCommon == null)
    SecAuthenticator.secCommon = sc;
   authName = authority;
   authInfo = authorityConn;
   authType = type;
   // Only foreign authenticators get a cache, and only when server caching is on; every other type
   // keeps userCache null.
   if(authType == SecInfo.FOREIGN_AUTHENTICATOR)
    setUserCache(secCommon.useServerCache());
 }

 /*
  Search the cache for a given user and return
  his/her password hash value if possible
 */
 protected String getCachedPWD(String usr){
   // Returns the password of the first cached user with this name. It returns null when there is
   // no cache or no name matches.
   String pwd = null;
   if(userCache == null)
    return pwd;
   Iterator<SecUser> it = userCache.iterator();
   while(it.hasNext()){
     SecUser u = it.next();
     if(usr.equals(u.getName())){
       pwd = u.getPassword();
       break;
     }
   }
  return pwd;
 }

 protected boolean authenticated(String user){
  boolean success = false;
  if(authType == SecInfo.ANONYMOUS_AUTHENTICATOR)
   return success;
  // A cache hit returns at once without contacting the database. A user who need not authenticate
  // passes outright; any other user gets the result of authenticatedLocally.
  if(userCache != null){
    Iterator<SecUser> it = userCache.iterator();
    while(it.hasNext()){
      SecUser u = it.next();
      if(user.equals(u.getName())){
         if(!u.mustAuthenticate())
          success = true;
         else
          success = u.authenticatedLocally();
        return success;
      }
    }
 }
 if(authType == SecInfo.LOCAL_AUTHENTICATOR || authType == SecInfo.ADMIN_AUTHENTICATOR){
   // A name missing from the profile fails.
   SecUser u = secCommon.getProfile().getUsers().get(user);
   if(u == null)
    return success;
   if(!u.mustAuthenticate())
    success = true;
   else
    success = u.authenticatedLocally();
   return success;
 }
 else{

   // Attempt to authenticate through DB2 and cache for later
   Session sess = secCommon.getCommon().getLocal();
   // The password is taken from the current session, not passed in by the caller.
   String pwd = sess.getPassword();
   success = tryDB2(user, pwd);
   if(success && userCache != null){
      // The cached entry stores the session password after SecHelpers.restore; getCachedPWD and
      // validateAuthenticatedUsers read that stored value later.
      SecUser authenticatedUser = new SecUser(secCommon,true/* used in cache */,user, SecHelpers.restore(pwd),this);
      cacheUser(authenticatedUser);
   }
 }

  return success;
 }

 protected int numAuthenticatedUsers(){
    if(userCache != null)
       return userCache.size();
    else
       return 0;
 }

 protected int validateAuthenticatedUsers(){
  ArrayList<SecUser> invalidUsers;
  int numValid = 0;
  // Returns zero when there is no cache, so the code below never iterates a null queue.
  if(numAuthenticatedUsers() == 0)
    return numValid;
  invalidUsers = new ArrayList<>();
  Iterator<SecUser> it = userCache.iterator();
  while(it.hasNext()){
      SecUser u = it.next();
      if(!u.mustAuthenticate()){
        numValid++;
        if(secCommon.traceEnabled()) secCommon.getLog().printASCII(1106,u.getName(),getName());
      }
      else{
       String userID = u.getName();
       String passwd = u.getPassword();
       // Retries the connection with the stored password, so a user whose database login no longer
       // works is marked invalid.
       if( tryDB2(userID,passwd)){
        numValid++;
        if(secCommon.traceEnabled()) secCommon.getLog().printASCII(1106,userID,getName());
       }
       else
        invalidUsers.add(u);
      }
  }
  // Failed users are removed only after the scan finishes. For example, with three cached users
  // where one needs no authentication, one passes and one fails, the method returns 2 and the
  // cache is left with two entries.
  for(int i = 0; i < invalidUsers.size(); i++){
    SecUser iu = invalidUsers.get(i);
    decacheUser(iu);
    if(secCommon.traceEnabled()) secCommon.getLog().printASCII(1107,iu.getName(),getName());
  }
  return numValid;

 }

 /**
  * Returns true only if a connection can be opened with the authenticator's connection string and
  * these credentials. The connection is closed straight away, because it serves only as proof that
  * the login works.
  */
 private boolean tryDB2(String userID, String pass){
  boolean success = false;
   if(secCommon.traceEnabled()) secCommon.getLog().printASCII(1104, userID,getName());
  Connection connection = null;
  try{

    connection = DriverManager.getConnection(getAuthInfo(), userID, SecHelpers.restore(pass));
    success = true;
   } catch (SQLException e) {
      SQLException sqle = e;
      
      // Without tracing, a failure simply returns false and logs nothing.
      if(secCommon.traceEnabled()){
       while (sqle != null) {

         // Exceptions in the chain that do not carry DB2 diagnostics are skipped.
         if (sqle instanceof DB2Diagnosable) {
    //(1) Print DB2 Diagnosable stack trace (if available).
            DB2Diagnosable db2Diagnosable = (DB2Diagnosable)sqle;
            Throwable t = db2Diagnosable.getThrowable();
            if (t != null){
            	 secCommon.getLog().logStackTrace(t,"DB2AUTH");
            }
    //(2) Print DB2 SQLCA details (if available).
            DB2Sqlca db2Sqlca = db2Diagnosable.getSqlca();
            if (db2Sqlca != null){
              int sqlCode = db2Sqlca.getSqlCode();
              String sqlErrmc = db2Sqlca.getSqlErrmc();
              String [] sqlErrmcTokens = db2Sqlca.getSqlErrmcTokens();
              String sqlErrp = db2Sqlca.getSqlErrp();
              int [] sqlErrd = db2Sqlca.getSqlErrd();
              char [] sqlWarn = db2Sqlca.getSqlWarn();
              String sqlState = db2Sqlca.getSqlState();
              String errMessage = null;
              // Fetching the message can itself throw, so a fixed text is logged in its place.
              try{
            	  errMessage = db2Sqlca.getMessage();
              }catch(Exception me){
            	  errMessage = "SQLCA Message Exception";
              }
              secCommon.getLog().printASCII(1047,errMessage);
              secCommon.getLog().printASCII(1048);
              secCommon.getLog().printASCII(1049,sqlCode);
              secCommon.getLog().printASCII(1050,sqlErrmc);
              for (int i=0; sqlErrmcTokens != null && i< sqlErrmcTokens.length; i++){
            	  secCommon.getLog().printASCII(1051,i,sqlErrmcTokens[i]);
              }
              secCommon.getLog().printASCII(1052,sqlErrp);
              // Logs the first six error-detail values and the first ten warning flags.
              secCommon.getLog().printASCII(1053,sqlErrd[0],sqlErrd[1],sqlErrd[2],sqlErrd[3],sqlErrd[4],sqlErrd[5]);
              secCommon.getLog().printASCII(1054,sqlWarn[0],sqlWarn[1],sqlWarn[2],sqlWarn[3],sqlWarn[4],sqlWarn[5],sqlWarn[6],sqlWarn[7],sqlWarn[8],sqlWarn[9]);
              secCommon.getLog().printASCII(1055,sqlState);
              }
          }
         // Moves to the next chained exception until the chain ends.
         sqle = sqle.getNextException();
       }
      }
   }
   finally{
    try{
     // Errors from close are ignored and do not change the result.
     if(connection != null)
      connection.close();
    }
    catch(Exception ex){}
   }
    return success;
  }

}
