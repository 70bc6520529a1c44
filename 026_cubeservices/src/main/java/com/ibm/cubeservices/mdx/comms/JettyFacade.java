/*
 * Starts, stops and checks an embedded Jetty server through reflection, loading a control class by
 * name at run time. All state is static and shared by every caller. The constructor resets that
 * state, and initialized() must succeed before the static start, check and stop calls act; until
 * then they report false or do nothing. Each reflective call holds a lock on the loaded class
 * object, so calls from different threads run one at a time. Start and stop times are recorded,
 * and the epoch is returned when a time is unknown.
 */
package com.ibm.cubeservices.mdx.comms;

import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.logger.LogCommon;

import java.lang.reflect.Method;
import java.util.Date;

public class JettyFacade
{
    public static boolean isActive()
    {
        // Reflects the last result of initialized(); the constructor sets it back to false.
        return active;
    }

    private static Common common;
    private static Class<?> classJettyControl = null;
    private static Method methodIsJettyStarted = null;
    private static Method methodStartJettyServer = null;
    private static Method methodStopJettyServer = null;
    /**
     * Holds the lookup failure from initialized(). Only the constructor clears it, so a later
     * successful lookup still leaves active false while an earlier failure is stored.
     */
    private static Exception ex = null;
    private static Date mJettyStartDate = null;
    private static Date mJettyStopDate = null;
    private static boolean active = false;

    public static Exception getLastException()
    {
        return ex;
    }

    public static Date getJettyStartDate()
    {
        if (mJettyStartDate != null)
        {
            return mJettyStartDate;
        }

        // Unknown start date is reported as the epoch
        Date unknownStartDate = new Date(0L);
        return unknownStartDate;
    }

    public static Date getJettyStopDate()
    {
        if (mJettyStopDate != null)
        {
            return mJettyStopDate;
        }

        // Unknown stop date is reported as the epoch
        Date unknownStopDate = new Date(0L);
        return unknownStopDate;
    }

    public JettyFacade(Common gc)
    {
        // These are static fields, so creating any instance resets the shared state seen by all
        // callers.
        JettyFacade.common = gc;
        JettyFacade.active = false;
        JettyFacade.ex = null;
    }

    public boolean initialized()
    {
        try
        {
            // getMethod finds only public methods, and each of the three must take no arguments.
            classJettyControl = Class
                    .forName("com.ibm.cubeservices.mdx.comms.JettyControl");
            methodIsJettyStarted = classJettyControl
                    .getMethod("isJettyStarted");
            methodStartJettyServer = classJettyControl
                    .getMethod("startJettyServer");
            methodStopJettyServer = classJettyControl
                    .getMethod("stopJettyServer");
        }
        catch (ClassNotFoundException e)
        {
            ex = e;
        }
        catch (SecurityException e)
        {
            ex = e;
        }
        catch (NoSuchMethodException e)
        {
            ex = e;
        }

        // Any one of the three caught exceptions leaves the facade inactive.
        if (ex == null)
        {
            active = true;
        }
        else
        {
            active = false;
        }

        return active;
    }

    public static boolean isJettyStarted() throws Exception
    {
        if (classJettyControl != null && methodIsJettyStarted != null)
        {
            Exception x = null;
            Object o = null;
            boolean b = false;

            try
            {
                // Locking on the class object makes the reflective calls run one at a time across
                // threads.
                synchronized (classJettyControl)
                {
                    // invoke(null) calls the method as static. A failure inside the target comes
                    // back wrapped in InvocationTargetException and is rethrown unchanged below.
                    o = methodIsJettyStarted.invoke(null);
                }
            }
            catch (Exception e)
            {
                x = e;
            }

            if (x == null)
            {
                // The returned Boolean is unboxed, so a null result would throw
                // NullPointerException here.
                b = (Boolean) o;
            }
            else
            {
                throw x;
            }

            return b;
        }

        // Before initialized() has succeeded, the server is reported as not started.
        return false;
    }

    public static boolean startJettyServer() throws Exception
    {
        if (classJettyControl != null && methodStartJettyServer != null)
        {
            Exception x = null;
            Object o = null;
            boolean b = false;

            try
            {
                synchronized (classJettyControl)
                {
                    o = methodStartJettyServer.invoke(null);
                }
            }
            catch (Exception e)
            {
                x = e;
            }

            if (x == null)
            {
                b = (Boolean) o;
                if (b)
                {
                    // The start date is recorded only when the control method reports success.
                    mJettyStartDate = new Date();
                }
            }
            else
            {
                throw x;
            }

            return b;
        }

        return false;
    }

    public static void stopJettyServer() throws Exception
    {
        // The server is stopped only if it reports as started; otherwise two log messages are
        // printed and the stop date stays as it was.
        if (isJettyStarted())
        {
            if (classJettyControl != null && methodStopJettyServer != null)
            {
                Exception x = null;

                try
                {
                    Object o = null;
                    synchronized (classJettyControl)
                    {
                        // If the method is static the receiver argument is null
                        o = methodStopJettyServer.invoke(null);
                    }
                }
                catch (Exception e)
                {
                    x = e;
                }

                if (x != null)
                {
                    throw x;
                }

                // Reached only when invoke returned without an exception.
                mJettyStopDate = new Date();
            }
        }
        else
        {
            Common.getLog();
            LogCommon.print(50046);
            Common.getLog();
            LogCommon.print(50004);
        }
    }
}
