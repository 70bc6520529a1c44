/*
 * Holds the metadata of a named set: its unique name, its tuples, the text pieces (WITH spec, set
 * expression, expression) given at construction, and a scope code set afterwards. The getters
 * return the stored references as they were passed in, and getName derives the short name from the
 * unique name through StringUtils.getSimpleName. setUniqueName rewrites the unique name so that it
 * is qualified by the cube's name, which needs a non-null cube and changes what both getUniqueName
 * and getName return afterwards.
 */
package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.MDXException;
import com.ibm.cubeservices.mdx.common.StringUtils;

public class NamedSet implements INamedSet {
    private Cube cube;
    private String uniqueName;
    private Tuple tuples[];
    private String withSpec;
    private String namedSetExpr; 
    private String expr;
    /**
     * Scope code: 0 until a setter runs, then 1 for query, 2 for session and 4 for global scope,
     * the same codes Member uses for calculated members.
     */
    private int scope=0;            
                                    
    /**
     * Stores every argument as given, with no checks; a null cube only fails later, in
     * setUniqueName.
     */
    public NamedSet(Cube cube, String uniqueName, Tuple[] tuples,                                                           String withSpec, String namedSetExpr, String expr){
        this.cube=                                                              cube;
        this.uniqueName=                                                        uniqueName;
        this.tuples=                                                            tuples;
        this.withSpec=                                                          withSpec;
        this.namedSetExpr=                                                      namedSetExpr;
        this.expr=                                                              expr;
    }
    
    public void setIsQueryScopeNamedSet(){ 
        scope=                                                                  1;
    }   
        
    public void setIsSessionScopeNamedSet(){
        scope=                                                                  2;
    }
        
    public void setIsGlobalScopeNamedSet(){ 
        scope=                                                                  4;
    }

    public ICube getCube() throws MDXException{
        return                                                                  cube;
    }

    public String getExpression() throws MDXException{
        return                                                                  expr;
    }

    public String getName() throws MDXException{ 
        return                                                                  StringUtils.getSimpleName(uniqueName);
    }
    
    public int getScope() throws MDXException{  
        return                                                                  scope;
    }

    public String getSetExpression() throws MDXException{
        return                                                                  namedSetExpr;
    }

    public ITuple[] getTuples() throws MDXException{
        // Returns the very array passed to the constructor, so changes made by a caller show up
        // here.
        return                                                                  tuples;
    }

    public String getUniqueName() throws MDXException{
        return                                                                  uniqueName;
    }
    
    /**
     * Wraps the cube name and the simple name in brackets; for a cube named C whose simple name is
     * T the result is "[C].[T]".
     */
    public void setUniqueName() throws MDXException{ 
        String tempUniqueName =                                                 uniqueName;
        uniqueName =                                                            "[" + cube.getName().toString() +
                                                                                "]." + "[" + StringUtils                .getSimpleName(tempUniqueName) + "]";
    }

        //Return the with spec for deparsing 
    public String getWithSpec() throws MDXException{

        return                                                                  withSpec;
    }
}
