/*
 * Runs work against a ROLAP cube inside a reservation bracket and provides static helpers that
 * wrap callables with the current request environment through QueryEnvironmentHelper. Subclasses
 * supply callImpl; call is final, so each run passes through ROLAPContext.queryEnter and
 * queryExit. Each decorate helper first copies the request environment info and then decorates
 * with the flag true. The zipi overloads also pass an action, an object path and a step factor.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.bibushandler.datasource.DataSource;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.QueryEnvironmentHelper;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.concurrent.Callable;

public abstract class ROLAPCallable<E> implements Callable<E> {
    protected final ROLAPCube mCube;
    /**
     * Stays null unless a subclass assigns it.
     */
    protected String mZipiAction = null;

    public static <V> Callable<V> decorateCallable(Callable<V> rc) {
        QueryEnvironmentHelper envHelper = new QueryEnvironmentHelper();
        envHelper.copyRequestEnvironmentInfo();
        return envHelper.decorateCallable(rc, true);
    }

    public static <V> Callable<V> decorateCallable(Callable<V> rc, String zipiAction, String zipiObjPath) {
        // Uses a step factor of 1.
        return decorateCallable(rc, zipiAction, zipiObjPath, 1);
    }

    public static <V> Callable<V> decorateCallable(Callable<V> rc, String zipiAction, String zipiObjPath,
            int zipiStepsToJumpFactor) {
        QueryEnvironmentHelper envHelper = new QueryEnvironmentHelper();
        envHelper.copyRequestEnvironmentInfo();
        return envHelper.decorateCallable(rc, true, zipiAction, zipiObjPath, zipiStepsToJumpFactor);
    }

    /**
     * Decorates a task for internal use against the given cube, running it with the cube's account manager and,
     * if none is set, a data source named after the cube.
     */
    public static <V> Callable<V> decorateServerTask(Callable<V> task, ICube cube, String zipiAction,
            String zipiObjPath, int zipiStepsToJumpFactor) {
        QueryEnvironmentHelper envHelper = new QueryEnvironmentHelper();
        envHelper.setCMRequestExecutor(((ROLAPCube) cube).getAccountManager());
        envHelper.copyRequestEnvironmentInfo();
        envHelper.setInternalUse(true);
        // The check runs after the copy, so a data source taken from the request environment wins
        // over the cube-named fallback.
        if (envHelper.getExecutionDataSource() == null) {
            envHelper.setExecutionDataSource(new DataSource(cube.getName(), cube.getName(), "RO"));
        }
        Callable<V> decoratedTask = envHelper.decorateCallable(task, true, zipiAction, zipiObjPath,
                zipiStepsToJumpFactor);
        return decoratedTask;
    }

    public ROLAPCallable(ROLAPCube cube) {
        this.mCube = cube;
    }

    @Override
    public final E call() throws Exception {
        // The environment is read on the thread that runs the task, not on the one that created
        // it.
        ExecutionEnvironment execEnv = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
        ROLAPContext.queryEnter(execEnv, mCube);
        // The try starts after queryEnter, so queryExit runs only once entry has succeeded. It
        // then runs even when callImpl throws, because queryUnreserve throws IllegalStateException
        // on an unmatched exit.
        try {
            return callImpl();
        } finally {
            ROLAPContext.queryExit(execEnv);
        }
    }

    /**
     * Runs while the context holds reservations for the cube.
     */
    public abstract E callImpl() throws Exception;

    public String getZipiAction() {
        return mZipiAction;
    }
}
