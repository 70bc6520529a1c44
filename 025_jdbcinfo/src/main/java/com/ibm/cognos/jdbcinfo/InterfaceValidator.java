package com.ibm.cognos.jdbcinfo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The InterfaceValidator is able to test an implementation of an interface. It reports on which fields and methods are present or
 * absent. For methods, the return type is compared with that of the interface. An attempt to invoke the method is made.
 * The exception related to an IllegalArgumentException can be trapped; it indicates a mismatch in argument types between the interface and
 * the implementation.
 * 
 */
public class InterfaceValidator {

    /**
     * You have to provide/calculate arguments for some of the methods. Hint holds a number of values together with a list of column names
     * and a list of column types.
     */
    public final static class Hint {
        private static final Object[] NOARGS = new Object[0];

        private static final String[] NOSTRINGS = new String[0];

        private static final Class<?>[] NOCLASSES = new Class[0];

        /**
         * These arguments are passed to the method call. It can be an empty array; on a length mismatch the method is skipped.
         */
        public Object[] arguments = NOARGS;

        /**
         * In a resultset version of a DatabaseMetaData method, these are the names of the resulting columns.
         */
        public String[] resultsetColumnNames = NOSTRINGS;

        /**
         * In a resultset version of a DatabaseMetaData method, these are the types of the resulting columns.
         */
        public Class<?>[] resultsetColumnTypes = NOCLASSES;

        /**
         * The full constructor
         * 
         * @param args Arguments for the method call
         * @param names Resultset column names
         * @param types Resultset column types
         */
        public Hint(Object[] args, String[] names, Class<?>[] types) {
            super();
            this.arguments = args;
            this.resultsetColumnNames = names;
            this.resultsetColumnTypes = types;
        }

        /**
         * The no argument constructor
         */
        public Hint() {
            super();
        }

        /**
         * @param args Arguments for the method call
         */
        public Hint(@SuppressWarnings("unused") boolean dummy, Object[] args) {
            super();
            this.arguments = args;
        }

    }

    /**
     * A hashmap of Hint's. To save typing, a descendant class is made.
     */
    public static final class Hints extends HashMap<String, Hint> {
        private static final long serialVersionUID = 6106875601160249300L;
    }

    /**
     * Orders methods by name only, so overloads compare equal and keep their relative order from
     * getMethods(), which is unspecified.
     */
    private static final class MethodComparator implements Comparator<Method> {

        public int compare(Method o1, Method o2) {
            return o1.getName().compareTo(o2.getName());
        }

    }

    /**
     * Orders fields by name so the report is stable across runs.
     */
    private static final class FieldComparator implements Comparator<Field> {

        public int compare(Field o1, Field o2) {
            return o1.getName().compareTo(o2.getName());
        }

    }

    /**
     * Check an implementation of an interface.
     * 
     * @param expectedInterface The interface that must be implemented
     * @param theObject The actual (mock) implementation of the interface
     * @param hints A map of hints for the methods that take arguments and method-returned-resultsets
     */
    public static void validate(Class<?> expectedInterface, Object theObject, Hints hints) {
        // A null theObject fails here with a NullPointerException before anything is printed.
        Class<?> actualObjectsClass = theObject.getClass();
        System.out.printf("Validating %s implementation in %s.%n", expectedInterface.getName(), actualObjectsClass.getName());
        // A mismatch is only reported; the field and method checks still run against the actual
        // class.
        if (!expectedInterface.isInstance(theObject)) {
            System.out.printf("    %s does not implement %s%n", actualObjectsClass.getName(), expectedInterface.getName());
        }
        System.out.printf("Inspecting fields.%n");
        validateFields(expectedInterface, actualObjectsClass, theObject);
        System.out.printf("%nInspecting methods.%n");
        validateMethods(expectedInterface, actualObjectsClass, theObject, hints);
    }

    /**
     * Looks up each public interface field on the implementation class by name, reports a type
     * difference and prints its value; a missing field is reported and the loop goes on.
     */
    private static void validateFields(Class<?> expectedInterface, Class<?> actualObjectsClass, Object theObject) {
        final Field[] fields = expectedInterface.getFields();
        Arrays.sort(fields, new FieldComparator());
        for (Field expectedField : fields) {
            System.out.println(expectedField.toString());
            final Class<?> expectedType = expectedField.getType();
            try {
                Field actualField = actualObjectsClass.getField(expectedField.getName());
                final Class<?> actualType = actualField.getType();
                if (!actualType.equals(expectedType)) {
                    System.out.printf("    Type is %s instead of %s.%n", actualType.getName(), expectedType.getName());
                }
                try {
                    // Interface fields are static constants, so theObject is ignored for a static
                    // actual field.
                    Object o = actualField.get(theObject);
                    System.out.printf("    Field value is [%s]%n", String.valueOf(o));
                } catch (IllegalArgumentException e) {
                    System.out.printf("    IllegalArgumentException while accessing field in %s.%n", actualObjectsClass.getName());
                } catch (IllegalAccessException e) {
                    System.out.printf("    Field is not visible.%n");
                }
            } catch (SecurityException e) {
                System.out.printf("    SecurityException while getting field from %s.%n", actualObjectsClass.getName());
            } catch (NoSuchFieldException e) {
                System.out.printf("    Field is undefined in %s%n", actualObjectsClass.getName());
            }
        }
    }

    /**
     * For each public interface method, finds the implementation method with the same name and
     * parameter types, compares declared return types, then calls it with the hinted arguments.
     */
    private static void validateMethods(Class<?> expectedInterface, Class<?> actualObjectsClass, Object theObject, Hints hints) {
        final Method[] methods = expectedInterface.getMethods();
        Arrays.sort(methods, new MethodComparator());
        for (Method expectedMethod : methods) {
            System.out.println(expectedMethod.toString());
            final Class<?>[] parameterTypes = expectedMethod.getParameterTypes();
            final Class<?> expectedReturnType = expectedMethod.getReturnType();
            try {
                // Lookup uses the interface's exact parameter types, so an overload with different
                // types counts as undefined.
                Method actualMethod = actualObjectsClass.getMethod(expectedMethod.getName(), parameterTypes);
                final Class<?> actualReturnType = actualMethod.getReturnType();
                // find the return type, must be the same
                if (!actualReturnType.equals(expectedReturnType)) {
                    System.out.printf("    Declared return type is %s instead of %s.%n", actualReturnType.getName(), expectedReturnType
                                                                                                                 .getName());
                }
                // find which arguments to apply, must be the same
                Hint hint = hints.get(expectedMethod.getName());
                // With no hint the argument list is empty, so only no-argument methods are invoked
                // and every other method is skipped.
                if (hint == null) {
                    hint = new Hint();
                }
                // A hint for a two-argument method needs exactly two arguments; any other count
                // skips the call instead of failing in invoke.
                if (hint.arguments.length != parameterTypes.length) {
                    System.out.println("Method skipped.");
                } else {
                    try {
                        Object result = actualMethod.invoke(theObject, hint.arguments);
                        System.out.printf("    Method returned [%s]%n", String.valueOf(result));
                        // Primitive return types are skipped because invoke returns a wrapper,
                        // which isInstance on int.class would always reject.
                        if ((result != null) && (!expectedReturnType.isPrimitive()) && (!expectedReturnType.isInstance(result))) {
                            System.out.printf("    Returned object is %s not an instance of %s.%n", result.getClass().getName(),
                                expectedReturnType.getName());
                        }
                    } catch (IllegalArgumentException e) {
                        System.out.printf("    Method does not accept arguments %s.%n", Arrays.toString(hint.arguments));
                    } catch (IllegalAccessException e) {
                        System.out.printf("    Method is not visible.%n");
                    } catch (InvocationTargetException u) {
                        // The driver's own exception is the cause; it is checked against the
                        // interface's throws clause, not the implementation's.
                        Throwable cause = u.getCause();
                        boolean isADeclaredException = false;
                        for (Class<?> exception : expectedMethod.getExceptionTypes()) {
                            if (exception.isInstance(cause)) {
                                isADeclaredException = true;
                                break;
                            }
                        }
                        if (!isADeclaredException) {
                            System.out.printf("    Method threw undeclared exception %s.%n", cause.toString());
                        } else {
                            System.out.printf("    Method threw exception %s.%n", cause.toString());
                        }
                    }
                }
            } catch (SecurityException e) {
                System.out.printf("    SecurityException while getting method from %s.%n", actualObjectsClass.getName());
            } catch (NoSuchMethodException e) {
                System.out.printf("    Method is undefined in %s.%n", actualObjectsClass.getName());
            }
        }
    }

}
