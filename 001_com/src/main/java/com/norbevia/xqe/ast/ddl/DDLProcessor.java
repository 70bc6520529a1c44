package com.norbevia.xqe.ast.ddl;

import com.norbevia.xqe.ast.ddl.parser.DDLParser;
import com.norbevia.xqe.ast.ddl.parser.ParseException;

import java.io.InputStream;
import java.util.List;

/**
 * Takes a DDL grammar stream through the SQL DDL parser and generates
 * the functions found in the statement.
 * 
 */
public class DDLProcessor {
    /**
     * Parses the Deployment Descriptor file and returns the data structure 
     * containing the CREATE FUNCTION statements.
     * @param is the input stream.
     * @return A list of the CREATE FUNCTION statements in the deployment descriptor.
     * @throws ParseException raised by the parser 
     */
    public static List<DDLCreateFunction> parseDeploymentDescriptor(InputStream is) throws ParseException {
    	List<DDLCreateFunction> fList = null;
    	// The ParseException is caught only to throw it again unchanged, so callers see the
    	// parser's own exception.
    	try {
	    	DDLParser parser = new DDLParser(is);
	    	fList = parser.deploymentDescriptor();
    	}
    	catch (ParseException e) {
    		throw e;
    	}
    	return fList;
    }
}
