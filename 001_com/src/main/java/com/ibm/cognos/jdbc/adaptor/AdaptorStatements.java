/*
 * Wraps driver statements in dynamic proxies that forward every call to the real statement and,
 * when a call returns a result set, wrap that result set in a second proxy that also implements
 * IAdaptorResultSet. The result set proxy answers getExtendedData by reading the column according
 * to an extended type code, answers getStatement with the statement proxy, and forwards everything
 * else. Both proxies take their interface lists from interfacesOf and forward through call.
 */
package com.ibm.cognos.jdbc.adaptor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Makes the statements of a BaseConnectionAdaptor hand out IAdaptorResultSets: every result set
 * a statement returns is wrapped so that the adaptor's extended types can be read from it with
 * standard JDBC calls.
 */
final class AdaptorStatements
{
    /**
     * Nine fraction digits keep nanoseconds; xxx prints the offset as +hh:mm, giving +00:00 for
     * UTC rather than Z.
     */
    private static final DateTimeFormatter TIMESTAMP_TZ = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSSSSSxxx");
    private static final DateTimeFormatter TIME_TZ = DateTimeFormatter.ofPattern("HH:mm:ss.SSSSSSSSSxxx");

    private AdaptorStatements()
    {
    }

    /**
     * Gathers the interfaces declared by the target's class and by each superclass, with extra
     * first; the LinkedHashSet drops repeats, which Proxy.newProxyInstance would reject.
     */
    private static Class<?>[] interfacesOf(Object target, Class<?> extra)
    {
        Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
        if (extra != null) {
            interfaces.add(extra);
        }
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            interfaces.addAll(Arrays.asList(c.getInterfaces()));
        }
        return interfaces.toArray(new Class<?>[interfaces.size()]);
    }

    /**
     * Unwraps InvocationTargetException so callers get the driver's own exception, such as an
     * SQLException; the wrapper is checked and no JDBC method declares it, so it would reach the
     * caller as UndeclaredThrowableException.
     */
    private static Object call(Method method, Object target, Object[] args) throws Throwable
    {
        try {
            return method.invoke(target, args);
        }
        catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * The statement, with the result sets it returns wrapped.
     */
    @SuppressWarnings("unchecked")
    static <T extends Statement> T wrap(final T statement)
    {
        if (statement == null) {
            return null;
        }
        return (T) Proxy.newProxyInstance(AdaptorStatements.class.getClassLoader(), interfacesOf(statement, null),
            new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
                {
                    Object result = call(method, statement, args);
                    // Covers executeQuery, getResultSet, getGeneratedKeys and any other call
                    // returning a ResultSet; passing the proxy makes the wrapped result set's
                    // getStatement return the wrapper, not the raw statement. A result set that is
                    // already an IAdaptorResultSet is left as is.
                    if (result instanceof ResultSet && !(result instanceof IAdaptorResultSet)) {
                        result = wrap((ResultSet) result, (Statement) proxy);
                    }
                    return result;
                }
            });
    }

    private static ResultSet wrap(final ResultSet resultSet, final Statement statement)
    {
        return (ResultSet) Proxy.newProxyInstance(AdaptorStatements.class.getClassLoader(),
            interfacesOf(resultSet, IAdaptorResultSet.class), new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
                {
                    // Checking the declaring class keeps a driver method of the same name from
                    // being intercepted; the two Integer arguments are the extended type code,
                    // then the column index.
                    if ("getExtendedData".equals(method.getName()) && method.getDeclaringClass() == IAdaptorResultSet.class) {
                        return getExtendedData(resultSet, ((Integer) args[0]).intValue(), ((Integer) args[1]).intValue());
                    }
                    // Only the no-argument getStatement is answered here; every other call goes to
                    // the driver's result set.
                    if ("getStatement".equals(method.getName()) && (args == null || args.length == 0)) {
                        return statement;
                    }
                    return call(method, resultSet, args);
                }
            });
    }

    /**
     * Reads a column of an extended type: the time zone types as text with their offset
     * ("2024-01-31 10:00:00.000000000+01:00"), the intervals, periods and XML as the driver's text.
     */
    static Object getExtendedData(ResultSet resultSet, int jdbcType, int column) throws SQLException
    {
        switch (jdbcType) {
            case AdaptorJDBCTypes.TIMESTAMP_WITH_TIME_ZONE: {
                // getObject with a class relies on the driver mapping the column to
                // OffsetDateTime; an SQL NULL gives null, which is returned without formatting.
                OffsetDateTime value = resultSet.getObject(column, OffsetDateTime.class);
                return value == null ? null : value.format(TIMESTAMP_TZ);
            }
            case AdaptorJDBCTypes.TIME_WITH_TIME_ZONE: {
                // For example, 10:30 at offset +02:00 prints as "10:30:00.000000000+02:00".
                OffsetTime value = resultSet.getObject(column, OffsetTime.class);
                return value == null ? null : value.format(TIME_TZ);
            }
            default:
                // Intervals, periods and any code not matched above, the standard codes included,
                // fall back to getString.
                return resultSet.getString(column);
        }
    }
}
