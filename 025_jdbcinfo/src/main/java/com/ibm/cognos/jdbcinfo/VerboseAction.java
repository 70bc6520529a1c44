package com.ibm.cognos.jdbcinfo;

public class VerboseAction extends Action {

	public VerboseAction() {
		// Priority 9 presumably orders this action relative to others; connection details print
		// before results.
		priority = 9;
	}

	public void go(App app) throws Exception {
		System.out.printf("driver Class %s%n", app.getDriverClass());
		System.out.printf("URL %s%n", app.getURL());
		System.out.printf("user %s%n", app.getUser());
		// the password itself is never echoed, only whether one was given
		System.out.printf("password %s%n", app.getPassword() == null ? null : "********");
	}
}
