/*
 * Grants or refuses the current thread's session access to a named cube, and prepares that session
 * for querying it. One static QueryCommon is set by the public constructor and shared by every
 * instance; instance() and the refresh check read it, so a CSCubeAccess must be constructed before
 * they are used. userValid(cubeName) takes the user from the thread's session and hands off to
 * userValid(userName, cubeName). That method runs a fixed chain of cube lookup, read-access check,
 * cube reservation, session initialization and an optional cube refresh, and returns false at the
 * first step that fails.
 */
package com.norbevia.xqe.runtree.olap.mdx.security.cs;

import com.zalnenex.mdx.CubeException;
import com.norbevia.cubics.providers.cubingservices.CSBaseCube;
import com.norbevia.cubics.providers.cubingservices.CSCube;
import com.norbevia.cubics.providers.cubingservices.CSProvider;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.security.ICubeAccess;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.executors.QueryCommon;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.sapi.ICSCube;
import com.ibm.cubeservices.mdx.security.SecCommon;
import com.ibm.cubeservices.mdx.security.SecInfo;

public class CSCubeAccess implements ICubeAccess{
    private static QueryCommon qSys;
    private CSCubeAccess(){};
    /**
     * Each construction overwrites the shared static, so the most recent QueryCommon applies to
     * all callers.
     */
    public CSCubeAccess(QueryCommon qSys){
        CSCubeAccess.qSys = qSys;
    }
    
    public static Common getCommon(){
        QueryCommon qSys = CSCubeAccess.qSys;
        return QueryCommon.getCommon();
    }
    /**
     * Returns the entry point registered on the shared QueryCommon; qSys is null until a
     * constructor has run.
     */
    public static ICubeAccess instance(){
        return qSys.getCubeEntryPoint();
    }
    /**
     * Returns null when no session is bound to the calling thread.
     */
    public String getCurrentUser(){
        Common common = getCommon();
        Session session = Common.getLocal();
        if(session != null){
            return session.getUserName();
        }
        return null;
    }
    public boolean userValid(String cubeName){
        boolean success = true;
        Common common = getCommon();
        Session session = Common.getLocal();
        if (session == null) {
            // no session on this thread: access cannot be granted
            return false;
        }
        // Sessions flagged as exec-load skip every check and are granted access.
        if (session.isExecLoad())
        {
           return success;
        }
        String userName = session.getUserName();
        return userValid(userName,cubeName);
    }
    public boolean userValid(String userName, String cubeName){
        boolean success  = true;
        Common common = getCommon();
        Session session = Common.getLocal();
        if (session == null) {
            // no session on this thread: access cannot be granted
            return false;
        }
        if (session.isExecLoad())
        {
           return success;
        }
        // userName is used only by this assertion, which runs only with assertions enabled; every
        // later step acts on the thread's session.
        assert(userName.equals(session.getUserName()));
        common = getCommon();        
        CSProvider provider = common.getCubics();
        Cube c = provider.getCubeByName(cubeName);
        ICSCube cube = (ICSCube) c;
        // A cube the provider cannot find ends the check with false, after logging message 1425
        // with the cube name.
        success = (cube!=null)?true : false; 
        if (!success) { // cube is null
            common = getCommon();
            common.getLog();
            LogCommon.print(1425, cubeName);
            return success;
        }
        common = getCommon();
        SecCommon secSys  = common.getSec();
        // A CubeException from the read check is a plain denial and is not logged; any other
        // exception is logged with its stack trace, and both yield false.
        try
        {
            secSys.cubeAccess(SecInfo.CUBE_ACCESS_READ, cubeName);
        }
        catch(CubeException e)
        {
            success = false;
        }
        catch (Exception e)
        {
            success = false;
            common = getCommon();
            common.getLog();
            LogCommon.print(60000, e
                    .toString());
            common = getCommon();
            common.getLog();
            LogCommon.logStackTrace(e,
                                    "60000");
        }
        if (!success) {
            return success;
        }
        // Reservation comes only after the read check has passed, so denied users never reserve
        // the cube; a refused reservation is logged with the cube name.
        if (!((CSCube)cube).reserveRunningCubeForSession(session))
        {
            common = getCommon();
            common.getLog();
            LogCommon.print(79992, cube
                    .getName());
            return false;
        }
        try
        {
            // Any failure while preparing the session is logged with its stack trace and refuses
            // access.
            provider.initializeSessionForQuery(session, (CSCube)cube);
        }
        catch(Exception e){
            common = getCommon();
            common.getLog();
            LogCommon.print(60000, e.toString());
            common = getCommon();
            common.getLog();
            LogCommon.logStackTrace(e,"60000");
            return false;
        }
        // Only CSBaseCube instances take part in the refresh step; other cubes are granted as they
        // are.
        if(!(c instanceof CSBaseCube)){
            return success;
        }
                        
        CSBaseCube csc = (CSBaseCube) c;
        // When the shared QueryCommon reports that a refresh is needed, it runs before returning,
        // and its outcome does not change the true result.
        if (csc.isRefreshNeeded(CSCubeAccess.qSys))
        {
            csc.refresh(null);
        } 
        return success;
    }
}
