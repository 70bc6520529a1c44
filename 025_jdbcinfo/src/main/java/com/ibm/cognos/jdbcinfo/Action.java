package com.ibm.cognos.jdbcinfo;

/**
 * Abstract classes for App actions.  An App action is a single call to
 * a driver method, for example, getTables().
 *
 * All action classes must implement a go() method.
 */
public abstract class Action implements Comparable<Action> {
    private String name;

    /**
     * numParameters is used by consumeArguments to grab the
     * arguments from the command line.
     */
    protected int numParameters = 0;

    // user friendly names of the parameters
    // of the method we will call.  usage is shown by App.
    protected String usage = "";

    // raw parameters supplied by the caller.
    protected String[] parameters;

    // the priority affects order in which the actions
    // are run.  zero = last.
    protected int priority = 0;

    public String getName() {
        if (name == null) {
            // Computed once and cached, so a class "ColumnsAction" is named "Columns"; every
            // "Action" substring is removed, not just a trailing one.
            name = getClass().getSimpleName().replace("Action","");
        }
        return name;
    }
    public boolean isMatch(String aname) {
        // Case is ignored, so "columns" and "COLUMNS" both select ColumnsAction on the command
        // line.
        return (getName().equalsIgnoreCase(aname));
    }

    /**
     * if any command line parameters are needed for this action,
     * consume them.
     * @param index
     * @param arguments
     * @return the updated index after consuming any arguments, if any.
     * @throws Exception if there are not enough arguments to satisfy this action
     */
    public int consumeArguments(int index, String[] arguments) throws Exception {
        if (numParameters > 0) {
            // With index 3, numParameters 4 and 6 arguments, 3+4 > 6 fails before any argument is
            // copied.
            if ((index + numParameters) > arguments.length) {
                throw new Exception("Not enough argments for specified action "+getName());
            }
            parameters = new String[numParameters];
            for (int i=0;i<numParameters;i++) {
                parameters[i] = arguments[index+i];
            }
        }
        // Returns the index just past this action's parameters, so the caller resumes with the
        // next option or action name.
        return index + numParameters;
    }

    public String getUsage() {
        return usage;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Formats the arguments for the specified method as a human readable string.
     * @param arguments
     * @return
     */
    protected String format(Object... arguments) {
        StringBuffer text = new StringBuffer();
        boolean comma = false;
        for (Object arg: arguments) {
            if (!comma) {
                comma = true;
            } else {
                text.append(", ");
            }
            if (arg == null) {
                text.append("null");
            } else if (arg instanceof Object[]) {
                // Nested arrays are formatted recursively inside brackets, so {"a", {"b", null}}
                // prints as "a, [b, null]".
                text.append("[" + format((Object[])arg) + "]");
            } else  {
                text.append(arg.toString());
            }
        }
        return text.toString();
    }
    /**
     * converts any instance of "-null-" in the parameter list to
     * a real null, as required by JDBC driver calls.
     * It is up to the caller of this method to provide a way
     * for the user to indicate that they want to pass a real
     * null, as opposed to an empty string.
     */
    protected void mapNulls() {
        for (int i=0;i<numParameters;i++) {
            // The match ignores case, so "-null-" and "-NULL-" both become null; parameters must
            // already be filled by consumeArguments.
            if ("-NULL-".equalsIgnoreCase(parameters[i])) {
                parameters[i] = null;
            }
        }
    }


    /**
     * This overloads rather than overrides Object.equals, so collections comparing with
     * Object.equals do not use it.
     */
    public boolean equals(Action a) {
        return (a != null ? getName().equals(a.getName()) : false);
    }
    public abstract void go(App app) throws Exception;
    /**
     * Ordering is by name only, which gives the alphabetical list shown by registerActions.
     */
    public int compareTo(Action a) {
        return getName().compareTo(a.getName());
    }
}
