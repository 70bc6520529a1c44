/*
 * Runs one administrative plus command for a session as a Callable on a loader thread, then
 * reports the outcome back through the communication service. call binds the session to the
 * current thread and reads the first token in handlePlusCommand. It dispatches to one handler:
 * start, stop, rebuild or clear a cube, start or stop the XMLA provider, run garbage collection,
 * or set a system property. It then turns the result into a success or error message and retries
 * delivery. Handlers share the session field and the static loaderCommon. The static helpers
 * collect the running virtual cubes that depend on a cube and order them deepest first.
 */
package com.ibm.cubeservices.mdx.executors;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.util.MemStats;
import com.norbevia.cubics.providers.cubingservices.CSBaseCube;
import com.norbevia.cubics.providers.cubingservices.CSCube;
import com.norbevia.cubics.providers.cubingservices.CSProvider;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.virtual.CSVirtualCube;
import com.ibm.cubeservices.mdx.common.ICUStringUtils;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.common.SyntaxException;
import com.ibm.cubeservices.mdx.comms.ComService;
import com.ibm.cubeservices.mdx.comms.JettyFacade;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.protocol.ErrorMessage;
import com.ibm.cubeservices.mdx.protocol.Message;
import com.ibm.cubeservices.mdx.protocol.SuccessMessage;
import com.ibm.cubeservices.mdx.sapi.ICSCube;
import com.ibm.cubeservices.mdx.security.SecInfo;
import com.ibm.icu.text.UTF16;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;

/**
 * LoaderWorker class.
 */
public class LoaderWorker implements Callable<Session>, Cloneable {
    private LoaderWorker() {
    }

    /**
     *
     * Creates a worker that uses the given loader common.
     *
     * @param p_loaderCommon -
     *            p_loaderCommon parameter.
     */
    public LoaderWorker(LoaderCommon p_loaderCommon) {
        // loaderCommon is a static field, so this assignment replaces the value seen by every
        // worker, not only this one.
        loaderCommon = p_loaderCommon;
    }

    /**
     * Shallow copy: the clone shares this worker's session and loaderTask references until
     * setSession and setLoaderTask replace them. The InternalError branch is not reached because
     * the class implements Cloneable.
     */
    public Object clone() {
        try {
            LoaderWorker newWorker = (LoaderWorker) super.clone();
            return newWorker;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }//// end of - clone -

    protected void setSession(Session p_session) {
        session = p_session;
    }////// end of - setSession -

    public Session getSession() {
        return session;
    }//// end of getSession

    protected void setLoaderTask(FutureTask<Session> p_loaderTask) {
        loaderTask = p_loaderTask;
    }

    protected FutureTask<Session> getLoaderTask() {
        return loaderTask;
    }

    /**
     * Must run before any handler: it registers the session with the common object through
     * setLocal, stamps it with the current server thread id and marks it as executing a load.
     * resetLocalSessionInfo undoes these steps.
     */
    private void setLocalSessionInfo() {
        loaderCommon.getCommon().setLocal(session);
        session.setThreadID(loaderCommon.getCommon().getServerInfo().getTID());
        session.setExecLoad();
    }//// end of setLocalSessionInfo

    /**
     * Called on both return paths of call, including the interrupted delivery path. It clears what
     * setLocalSessionInfo set.
     */
    private void resetLocalSessionInfo() {
        session.resetExecLoad();
        loaderCommon.getCommon().setLocal(null);
        session.setThreadID(0);
    }/////// end of - resetLocalSessionInfo -

    /**
     * Exceptions from a handler are not rethrown. They are recorded on the session with
     * setExcepted and turned into an ErrorMessage, so the task completes normally and returns the
     * session.
     */
    public Session call() throws Exception {

        setLocalSessionInfo();
        boolean success = false;
        String command = session.getCommand();
        session.setOutput(true);
        LogCommon log = loaderCommon.getLog();
        try {
            session.setStatus(Session.FLAGS_LOAD_EXEC_STARTED);

            if (loaderCommon.traceEnabled())
                loaderCommon.traceStartLoad(session);

            // Returns false only when the first token matches no known command; false as the
            // second argument disables info messages.
            success = handlePlusCommand(command, false);
        } catch (Exception e) {
            session.setExcepted(e);
            if (loaderCommon.traceEnabled()) {
                loaderCommon.traceExcepted(session);
                LogCommon.logStackTrace(e, "call_loader");
            }
        }

        // A recorded exception takes precedence, then success, then the unrecognised-command error
        // -100. For example, an empty command line leaves command null, nothing matches, and the
        // session gets "Invalid command.".
        if (session.isExcepted()) {
            Exception ex = session.getTaskException();
            session.setLastOutputMessage(new ErrorMessage(ex));
        } else if (success) {
            session.setLastOutputMessage(new SuccessMessage());
        } else {
            Message err = new ErrorMessage(-100, "Invalid command.");
            session.setLastOutputMessage(err);
        }

        // deliver the output message, retrying a limited number of times
        ComService comService = loaderCommon.getComService();
        // execCom returns false while delivery is not accepted. Each failure sleeps 10 ms, so up
        // to 100 retries give the receiver roughly one second before giving up.
        int i = 0;
        while (!comService.execCom(session, true)) {
            if (i >= 100)
                break;
            try {
                Thread.sleep(10L);
                i++;
            } catch (InterruptedException e) {
                // An interrupt ends delivery at once. A cancelled session has its cube context
                // reset and 59999 logged, then 1918 is logged and the thread binding cleared
                // without terminating the session.
                if (session.isCancelled()) {
                    session.resetCubeContext();
                    log.print(59999, session.getId(), session.getStatmentId(), session.getUserName());
                }
                log.print(1918, session.getId(), session.getStatmentId());
                resetLocalSessionInfo();
                return session;
            }
        }/////// end of while loop

        // i reaches 100 only when every retry failed. In that case the session gets error 14 with
        // LOADSYS_RESULT_DELIVERY_ERR, the details are logged under 2234, and the com system
        // terminates the session.
        if (i >= 100) {
            // we were not able to deliver the output message,
            // so the session is put in error and terminated
            session.setSessError(14, LoaderCommon.LOADSYS_RESULT_DELIVERY_ERR);

            log.print(2234, 100, session.getId(), session.getStatmentId(),
                    session.getStatus(), session.getOp(), session.getError(), session.getTimesUnavailable(),
                    loaderCommon.getComSys().getNumOfSessions(), session.getCommand());
            loaderCommon.getComSys().terminateSession(session);
        } else {
            // trace it
            if (loaderCommon.traceEnabled())
                loaderCommon.traceDelivery(session, --i);
        }
        resetLocalSessionInfo();
        return session;
    }

    /**
     * Submits s to the loader service with the same bounded retry as result delivery in call: up
     * to 100 attempts, 10 ms apart. It works on the argument s, not on this worker's session, and
     * does not touch the thread binding.
     */
    protected void execRejected(Session s) {

        LoaderService loaderService = loaderCommon.getLoaderService();
        int i = 0;
        LogCommon log = loaderCommon.getLog();
        while (!loaderService.execLoader(s)) {
            if (i >= 100)
                break;
            try {
                Thread.sleep(10L);
                i++;
            } catch (InterruptedException e) {
                // An interrupt abandons the submission without terminating s. A cancelled s is
                // reset first, then 90096 is logged.
                if (s.isCancelled()) {
                    s.resetCubeContext();
                    log.print(59999, s.getId(), s.getStatmentId(), s.getUserName());
                }
                log.print(90096, s.getId(), s.getStatmentId());
                return;
            }
        }//// end of while

        // After 100 failed submissions, s is marked with error 12 and LOADSYS_SUBMIT_ERR, logged
        // under 2236 and terminated.
        if (i >= 100) {
            // we were not able to deliver it to LoaderService even after retrying,
            // so the session is put in error and terminated
            s.setSessError(12, LoaderCommon.LOADSYS_SUBMIT_ERR);

            log.print(2236, 100, s.getId(), s.getStatmentId(),
                    s.getStatus(), s.getOp(), s.getError(), s.getTimesUnavailable(),
                    loaderCommon.getComSys().getNumOfSessions(), s.getCommand());

            loaderCommon.getComSys().terminateSession(s);
        } else {
            // trace it
            if (loaderCommon.traceEnabled())
                loaderCommon.traceReceipt(s, --i);
        }
    }

    /*****************************************************************
     *
     * <ul> <li>This method handles + command </li> <li>A plus command
     * comes as something followed by the + char ( '+' ) </li>
     * </ul> For your reference
     * ( to add additional plus commands ) StringTokenizer ( separate by
     * default delims \t\n\r\f )
     *
     * @param commandLine -
     *            command line to be handled
     * @param printInfoMessages -
     *            true if we need to print info message to standart output ,
     *            false otherwise ( this is for production version )
     * @return true if the command was recognized, false otherwise
     *
     *************************************************************/
    private boolean handlePlusCommand(String commandLine, boolean printInfoMessages) throws IllegalArgumentException,
            CubeException, Exception {

        boolean parseSuccess = true;
        // for now we use the StringTokenize by default
        StringTokenizer tokenizer = new StringTokenizer(commandLine);
        String command = null;
        // The first token is read with '+' added to the delimiters, so "start+[Sales]" yields
        // "start" and leaves "[Sales]" for the handler. Later nextToken calls without an argument
        // keep this delimiter set, because StringTokenizer remembers the last one given.
        if (tokenizer.hasMoreTokens())
            command = tokenizer.nextToken("+ \t\r\n\f");

        LogCommon log = loaderCommon.getLog();

        // Matching is case-insensitive. gc takes no arguments, while the other commands consume
        // further tokens from the same tokenizer.
        if ("start_xmla_provider".equalsIgnoreCase(command)) {
            startXMLAProvider();
        } else if ("stop_xmla_provider".equalsIgnoreCase(command)) {
            stopXMLAProvider();
        } else if ("clear".equalsIgnoreCase(command)) {
            clearDataCache(tokenizer, log);
        } else if ("rebuild".equalsIgnoreCase(command)) {
            rebuildMemberCache(tokenizer, log);
        } else if ("stop".equalsIgnoreCase(command)) {
            stopCube(tokenizer, log);
        } else if ("start".equalsIgnoreCase(command)) {
            startCube(tokenizer, log);
        } else if ("gc".equalsIgnoreCase(command)) {
            MemStats.runGC();
        } else if ("setjvmparam".equalsIgnoreCase(command)) {
            setJVMParam(tokenizer, log);
        } else {
            parseSuccess = false;
        }
        return parseSuccess;

    }

    /**
     * Expects a property name and a value after the command and sets them as a JVM system
     * property, then logs 1960. Passing delims removes '+' from the delimiters, so a value may
     * contain '+'. A missing token makes nextToken throw NoSuchElementException, which call
     * records on the session.
     */
    private void setJVMParam(StringTokenizer tokenizer, LogCommon log) {
        String delims = " \t\r\n\f";
        String prop = tokenizer.nextToken(delims);
        String value = tokenizer.nextToken(delims);
        if (prop != null && value != null && prop.length() > 0 && value.length() > 0) {
            System.setProperty(prop, value);
            log.print(1960, prop, value);
        }
    }

    /**
     * Both XMLA provider commands need Jetty to be loaded. Otherwise the UnexpectedException is
     * caught in call and reported as the session's error message.
     */
    private void stopXMLAProvider() throws Exception, CubeException.UnexpectedException {
        if (loaderCommon.getCommon().isJettyOK()) {
            loaderCommon.getCommon().getJettyFacade();
            JettyFacade.stopJettyServer();
        } else {
            throw new CubeException.UnexpectedException("Jetty is not loaded");
        }
    }

    private void startXMLAProvider() throws Exception, CubeException.UnexpectedException {
        if (loaderCommon.getCommon().isJettyOK()) {
            loaderCommon.getCommon().getJettyFacade();
            JettyFacade.startJettyServer();
        } else {
            throw new CubeException.UnexpectedException("Jetty is not loaded");
        }

    }

    /**
     * Checks start permission, then loads the cube only if it is not running. A running cube only
     * logs 1908.
     */
    private void startCube(StringTokenizer tokenizer, LogCommon log) throws CubeException.SyntaxError, CubeException,
            Exception, CubeException.CubeLoadException {
        String cubeName = parseCubeName(tokenizer);
        session.setCubeName(cubeName);
        session.getProvider().getCSCube(cubeName).isVirtual();

        loaderCommon.getSec().cubeAccess(SecInfo.CUBE_ACCESS_START, cubeName);

        ICSCube cube = session.getProvider().getCSCube(cubeName);
        if (!cube.isRunning()) {
            String waitTime = null;
            if (tokenizer.hasMoreTokens())
                waitTime = tokenizer.nextToken();
            // A missing or non-numeric optional token keeps the default of 172800. For example,
            // "start [Sales] 60" passes 60, while "start [Sales] abc" passes 172800.
            long wt = 172800L;
            if (waitTime != null) {
                try {
                    wt = Long.valueOf(waitTime).longValue();
                } catch (NumberFormatException nfe) {

                }
            }
            int cubesLoaded = loaderCommon.loadCube(cubeName, LoaderCommon.CUBE_OP_START, wt);
            // A session exception recorded during the load is rethrown first. Then a negative
            // count fails, and zero fails unless the session error is LOADSYS_TIME_EXPIRED, so an
            // expired wait is not reported as a load failure.
            if (session.isExcepted())
                throw session.getTaskException();
            else if (cubesLoaded < 0 || (cubesLoaded == 0 && session.getError() != LoaderCommon.LOADSYS_TIME_EXPIRED))
                throw new CubeException.CubeLoadException(cubeName);

        } else {
            log.print(1908, cubeName);
        }
    }

    /**
     * Checks stop permission and calls stop on the cube found by name. The cast requires the
     * provider to return a CSCube for that name.
     */
    private void stopCube(StringTokenizer tokenizer, LogCommon log) throws CubeException.SyntaxError, CubeException,
            Exception, CubeException.VirtualCubeOperationError {
        String cubeName = parseCubeName(tokenizer);
        session.setCubeName(cubeName);

        loaderCommon.getSec().cubeAccess(SecInfo.CUBE_ACCESS_STOP, cubeName);
        CSCube cube = (CSCube) session.getProvider().getCubeByName(cubeName);
        cube.stop();
    }

    /**
     * Reloads a cube with CUBE_OP_RESTART after a rebuild permission check and rejects virtual
     * cubes with error 1954. A name with no cube skips the virtual check and goes straight to
     * loadCube.
     */
    private void rebuildMemberCache(StringTokenizer tokenizer, LogCommon log) throws CubeException.SyntaxError,
            CubeException, CubeException.VirtualCubeOperationError, Exception, CubeException.CubeLoadException {
        String cubeName = parseCubeName(tokenizer);
        session.setCubeName(cubeName);

        loaderCommon.getSec().cubeAccess(SecInfo.CUBE_ACCESS_REBUILD, cubeName);

        String waitTime = null;
        if (tokenizer.hasMoreTokens()) {
            waitTime = tokenizer.nextToken();
        }
        long wt = 172800L;
        if (waitTime != null) {
            try {
                wt = Long.valueOf(waitTime).longValue();
            } catch (NumberFormatException nfe) {
            }
        }

        ICSCube cube = (ICSCube) session.getProvider().getCubeByName(cubeName);
        if (cube != null) {
            if (cube.isVirtual()) {
                log.print(1954, cube.getName());
                throw new CubeException.VirtualCubeOperationError(1954, cube.getName());
            }
        }

        // // now, create the request
        int cubesLoaded = 0;
        // An exception already recorded on the session aborts the command before the load request
        // is made.
        if (session.isExcepted())
            throw session.getTaskException();

        cubesLoaded = loaderCommon.loadCube(cubeName, LoaderCommon.CUBE_OP_RESTART, wt);
        if (session.isExcepted())
            throw session.getTaskException();

        // Uses the same outcome rule as startCube; a successful rebuild logs 1950.
        if (cubesLoaded < 0 || (cubesLoaded == 0 && session.getError() != LoaderCommon.LOADSYS_TIME_EXPIRED))
            throw new CubeException.CubeLoadException(cubeName);
        else
            log.print(1950, cubeName);
    }

    /**
     * Empties the data cache of a running, non-virtual cube and then of the other cubes reserved
     * with it. Exclusive cache reference locks on all of them are held for the whole operation.
     */
    private void clearDataCache(StringTokenizer tokenizer, LogCommon log) throws CubeException.SyntaxError,
            CubeException, CubeException.CubeIsNotLoadedException, CubeException.UnableToClearCache, Exception {
        String cubeName = parseCubeName(tokenizer);
        session.setCubeName(cubeName);

        CSCube cube = (CSCube) session.getProvider().getCubeByName(cubeName);

        // The lookup above runs before the read access check, but nothing is changed until after
        // the check passes.
        loaderCommon.getSec().cubeAccess(SecInfo.CUBE_ACCESS_READ, cubeName);

        if (cube == null || !cube.isRunning()) {
            throw new CubeException.CubeIsNotLoadedException(cubeName);
        }
        if (cube.isVirtual()) {
            log.print(1957, cube.getName());
            throw new CubeException.VirtualCubeOperationError(1957, cube.getName());
        }

        // Reserves the cube and its ascendants
        List<String> reservedCubeNames = CSProvider.reserveCubeAndAscendants(cube, session);
        // The names are copied to an array before the list is modified below, so the release in
        // finally also covers the cube itself.
        String[] cubeNamesInTopDownOrder = reservedCubeNames.toArray(new String[0]);
        // An empty reservation is reported as the cube not being loaded, before any lock is taken.
        if (reservedCubeNames.isEmpty())
            throw new CubeException.CubeIsNotLoadedException(cubeName);
        List<Lock> locks = new ArrayList<Lock>();
        CSProvider provider = session.getProvider();
        try {
            // Locks are taken in the array's top-down order and collected in locks, which the
            // finally block hands back for release even when waiting or clearing throws.
            provider.acquireCurrentCacheReferenceLocksInExclusiveMode(cubeNamesInTopDownOrder, locks);
            for (String lockedCubeName : cubeNamesInTopDownOrder) {
                CSCube csCube = (CSCube) provider.getCube(lockedCubeName);
                // There can be cache accessors from cube itself and all its ascendants to wait for.
                // But at this point no one is supposed to request cache from any of them, because except for
                // the cube we're about to hold up, it's impossible for the requesters to get cache references at
                // this point. IOW, all the wait calls below should return true immediately.
                if (!csCube.waitForCacheAccessors(false, false)) {
                    // If a cube still has accessors after the wait, the clear is aborted with
                    // ClearCacheTimeoutException naming that cube; the locks are still released.
                    throw new CubeException.ClearCacheTimeoutException(lockedCubeName);
                }
            }

            // Empty cache of cube itself
            ((CSBaseCube) cube).emptyCache();

            log.print(1949, cubeName);

            // Now run the rest of the list to clear ascendants
            reservedCubeNames.remove(cubeName);
            // The cast requires reserveCubeAndAscendants to return an ArrayList. With the cube
            // itself removed, only the remaining reserved cubes are cleared here.
            provider.clearDataCache((ArrayList<String>) reservedCubeNames);

        } finally {
            provider.releaseCurrentCacheReferenceLocksInExclusiveMode(cubeNamesInTopDownOrder, locks);
        }

    }

    /**
     * Returns the names of direct dependants that are running. Arrays.asList gives a fixed-size
     * list, so callers must copy it before adding to it.
     */
    protected static List<String> getNamesOfRunningVCsForCube(Session session, ICSCube cube) {
        List<CSCube> cubes = CSProvider.getDependantVCsForCube(session, (CSCube) cube);
        CSProvider.removeNonRunningCubesFromList(cubes);
        return Arrays.asList(CSProvider.getCubeNames(cubes));
    }

    /**
     * Orders cube names deepest first and breaks ties with an ICU UTF-16 string comparison,
     * reduced to -1, 0 or 1. Depths are recomputed on every comparison. For example, a virtual
     * cube over base cubes (depth 1) sorts before a base cube (depth 0).
     */
    public static class CubeDepthComparator<T> implements Comparator<String> {

        Session session;

        public CubeDepthComparator(Session session) {
            super();
            this.session = session;
        }

        public int compare(String cubeName1, String cubeName2) {

            int cubeDepth1 = 0;
            int cubeDepth2 = 0;
            cubeDepth1 = getCubeDepth((session.getProvider().getCube(cubeName1)));
            cubeDepth2 = getCubeDepth((session.getProvider().getCube(cubeName2)));

            if (cubeDepth1 == cubeDepth2) {
                UTF16.StringComparator sc = new UTF16.StringComparator();
                int compare = sc.compare(cubeName1, cubeName2);
                if (compare == 0)
                    return 0;
                else if (compare < 0)
                    return -1;
                else
                    return 1;

            }

            if (cubeDepth1 > cubeDepth2)
                return -1;
            else
                return 1;
        }

    }// static

    /**
     * Depth is 0 for null or non-virtual cubes, and for a virtual cube it is one more than its
     * deepest base cube, found recursively. For example, a virtual cube over a base cube and a
     * depth-1 virtual cube has depth 1 + max(0, 1) = 2. The one- and two-base branches are
     * shortcuts for the general branch, which sorts the depths and takes the last.
     */
    protected static int getCubeDepth(Cube cube) {

        if (cube != null && cube instanceof CSVirtualCube) {
            Cube[] baseCubes = ((CSVirtualCube) cube).getBaseCubes();
            if (baseCubes.length == 2) {
                return 1 + Math.max(getCubeDepth(baseCubes[0]), getCubeDepth(baseCubes[1]));
            } else if (baseCubes.length == 1) {
                return 1 + getCubeDepth(baseCubes[0]);
            } else {
                int[] baseCubeDepths = new int[baseCubes.length];
                for (int index = 0; index < baseCubes.length; index++) {
                    baseCubeDepths[index] = getCubeDepth(baseCubes[index]);
                }
                Arrays.sort(baseCubeDepths);
                return 1 + baseCubeDepths[baseCubeDepths.length - 1];
            }
        } else {
            return 0;
        }

    }

    /**
     * Collects the dependants recursively into result, which is modified in place, then sorts them
     * deepest first. It then drops repeats, keeping the first occurrence, so a cube reached
     * through several base cubes appears once.
     */
    public static ArrayList<String> getAllDependingRunningVirtualCubesSorted(Session session, ICSCube cube,
            ArrayList<String> result) {
        ArrayList<String> tempResult = getAllDependingRunningVirtualCubes(session, cube, result);
        String[] returnedCubeNames = tempResult.toArray(new String[tempResult.size()]);
        // sort order
        Arrays.sort(returnedCubeNames, new CubeDepthComparator(session));
        tempResult = new ArrayList(Arrays.asList(returnedCubeNames));
        // remove dups
        ArrayList<String> noDups = new ArrayList<String>();
        if (tempResult.size() > 0) {
            noDups.add(tempResult.get(0));
            for (int index = 1; index < tempResult.size(); index++) {
                String name = tempResult.get(index);
                if (!noDups.contains(name)) {
                    noDups.add(name);
                }
            }
            return noDups;
        } else {
            return tempResult;
        }
    }

    /**
     * Collects the names of all running virtual cubes that depend, directly or indirectly, on the given cube. <br>
     * Non-running cubes are left out.
     *
     * @param session
     * @param cube
     * @param result
     * @return the names collected so far
     */
    private static ArrayList<String> getAllDependingRunningVirtualCubes(Session session, ICSCube cube,
            ArrayList<String> result) {

        // Only running direct dependants are followed, so recursion stops at a cube with no
        // running virtual dependants.
        List<String> tempResult = getNamesOfRunningVCsForCube(session, cube);

        if (tempResult.size() != 0) {
            // Direct dependants are inserted at the front before recursing into each, so deeper
            // dependants end up ahead of their parents. A cube reachable by two paths is added
            // twice; the sorted variant removes the repeats.
            result.addAll(0, tempResult);
            for (Iterator<String> iter = tempResult.iterator(); iter.hasNext();) {
                String dependingCube = iter.next();
                result = getAllDependingRunningVirtualCubes(session, session.getProvider().getCSCube(dependingCube),
                        result);
            }
        }

        return result;
    }

    /**
     * Reassembles a name that may contain blanks and keeps only the first component returned by
     * ParseQualifiedName. Its SyntaxException is rethrown as CubeException.SyntaxError carrying
     * the symbol name.
     */
    private String parseCubeName(StringTokenizer tokenizer) throws CubeException.SyntaxError {
        String cubeName = getFullIdentifierToken(tokenizer, "[", "]");

        try {
            cubeName = ICUStringUtils.ParseQualifiedName(cubeName)[0];
        } catch (SyntaxException se) {
            throw new CubeException.SyntaxError(se.getSymbolName());
        }

        return cubeName;
    }

    /**
     * When the first token starts with beginToken but does not end with endToken, the text up to
     * endToken is appended, then the text up to the next blank or '+'. For example, "start+[My
     * Cube] 60" gives "[My", then " Cube", then "]", joined to "[My Cube]", which leaves "60" as
     * the next token.
     */
    private String getFullIdentifierToken(StringTokenizer tokenizer, String beginToken, String endToken) {

        String currentToken = tokenizer.nextToken();
        // reassemble the current cube name, if this has more than one token.
        if (currentToken.startsWith(beginToken) && !currentToken.endsWith(endToken) && tokenizer.hasMoreTokens()) {
            currentToken += tokenizer.nextToken(endToken);

            // append the closing part up to the next delimiter
            String eToken = null;
            try {
                // Restores blanks and '+' as delimiters, so the closing bracket comes back as a
                // token and later tokens, such as the wait time, split as before. A missing
                // closing part is ignored.
                eToken = tokenizer.nextToken("+ \t\n\r\f");
                if (eToken != null) {
                    currentToken = currentToken.concat(eToken);
                }
            } catch (NoSuchElementException nsee) {
            }
        }

        return currentToken;
    }

    /**
     * Removes beginToken's length from the front and endToken's length from the back; for example,
     * "[Sales]" with "[" and "]" gives "Sales". A token shorter than both together throws
     * StringIndexOutOfBoundsException.
     */
    private String trimTokens(String token, String beginToken, String endToken) {
        return token.substring(beginToken.length(), token.length() - endToken.length());
    }

    /****************************************************************************************
     *
     * MEMBERS
     *
     *
     *****************************************************************************************/
    private static LoaderCommon loaderCommon;
    /**
     * The session being handled. Handlers read and update it, so it must be set with setSession
     * before call runs.
     */
    private Session session;
    /**
     * The FutureTask wrapping this worker. Within this class it is only stored and returned by
     * getLoaderTask.
     */
    private FutureTask<Session> loaderTask;

}
