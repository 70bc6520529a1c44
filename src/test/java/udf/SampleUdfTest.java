package udf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * Calls the sample UDFs as the engine's function manager does: it takes the class and method from
 * the function's external name ("udf.Products.enumerate"), looks the public static method up by
 * name, invokes it and reads the rows of the returned ResultSet by 1-based column.
 */
class SampleUdfTest {

    private static Object call(String externalName, Object... args) throws Exception {
        int idx = externalName.lastIndexOf('.');
        Class<?> clazz = Class.forName(externalName.substring(0, idx));
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(externalName.substring(idx + 1))
                    && method.getParameterCount() == args.length) {
                assertTrue(Modifier.isStatic(method.getModifiers()));
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(externalName);
    }

    @Test
    void tableFunctionReturnsProductRows() throws Exception {
        ResultSet rs = (ResultSet) call("udf.Products.enumerate");
        double total = 0;
        int rows = 0;
        while (rs.next()) {
            rows++;
            total += rs.getDouble(5);
            if (rows == 2) {
                assertEquals("Claret", rs.getString(4));
            }
        }
        assertEquals(10, rows);
        assertEquals(104.0, total);
        assertFalse(rs.next());
    }

    @Test
    void driverInfoTableReadsTheDatabaseMetadata() throws Exception {
        ResultSet rs = (ResultSet) call("udf.Jdbc.getDriverInfo",
                "org.h2.Driver", "jdbc:h2:mem:udf", "sa", "");
        assertTrue(rs.next());
        assertEquals("H2", rs.getString(7));
        assertEquals(2, rs.getInt(3));
        assertFalse(rs.next());
    }

    @Test
    void aggregateSkipsNullsAndIsNullWithoutValues() throws Exception {
        Object state = call("udf.Multiply.initialize");
        for (Number n : new Number[] {2, null, 3.5}) {
            call("udf.Multiply.iterate", state, n);
        }
        assertEquals(7.0, call("udf.Multiply.terminate", state));
        assertNull(call("udf.Multiply.terminate", call("udf.Multiply.initialize")));
    }
}
