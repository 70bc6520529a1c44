package com.ibm.cognos.jdbc.adaptor.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Builds proxies that log the calls made on an object (a JDBC connection, say) and on the objects
 * it hands out (its statements, result sets, metadata), so a JDBC conversation can be traced
 * without the driver's help.
 */
public final class LoggingProxyBuilder
{
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private LoggingProxyBuilder()
    {
    }

    /**
     * Returns a proxy for target implementing all of its interfaces. A call is logged at FINER
     * when the name of the interface declaring the method matches interfacePattern and the method
     * name matches methodFilter; returned objects whose declared type is an interface matching
     * interfacePattern are proxied the same way.
     */
    public static Object getProxy(Logger logger, Pattern interfacePattern, Pattern methodFilter, Object target)
    {
        if (target == null) {
            return null;
        }
        Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            interfaces.addAll(Arrays.asList(c.getInterfaces()));
        }
        return Proxy.newProxyInstance(target.getClass().getClassLoader() != null
                ? target.getClass().getClassLoader() : LoggingProxyBuilder.class.getClassLoader(),
            interfaces.toArray(new Class<?>[interfaces.size()]),
            new Handler(logger, interfacePattern, methodFilter, target));
    }

    private static final class Handler implements InvocationHandler
    {
        private final Logger logger;
        private final Pattern interfacePattern;
        private final Pattern methodFilter;
        private final Object target;
        private final int id = COUNTER.incrementAndGet();

        Handler(Logger logger, Pattern interfacePattern, Pattern methodFilter, Object target)
        {
            this.logger = logger;
            this.interfacePattern = interfacePattern;
            this.methodFilter = methodFilter;
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            final String type = method.getDeclaringClass().getName();
            final boolean traced = this.interfacePattern.matcher(type).matches()
                && this.methodFilter.matcher(method.getName()).find()
                && this.logger.isLoggable(Level.FINER);
            final long start = System.nanoTime();
            Object result;
            try {
                result = method.invoke(this.target, args);
            }
            catch (InvocationTargetException e) {
                if (traced) {
                    this.logger.log(Level.FINER, String.format("[%1$x] %2$s.%3$s(%4$s) threw %5$s", this.id, type,
                        method.getName(), args == null ? "" : Arrays.toString(args), e.getCause()));
                }
                throw e.getCause();
            }
            if (traced) {
                this.logger.log(Level.FINER, String.format("[%1$x] %2$s.%3$s(%4$s) -> %5$s (%6$dns)", this.id, type,
                    method.getName(), args == null ? "" : Arrays.toString(args), result, System.nanoTime() - start));
            }
            final Class<?> returned = method.getReturnType();
            if (result != null && returned.isInterface() && this.interfacePattern.matcher(returned.getName()).matches()) {
                result = getProxy(this.logger, this.interfacePattern, this.methodFilter, result);
            }
            return result;
        }
    }
}
