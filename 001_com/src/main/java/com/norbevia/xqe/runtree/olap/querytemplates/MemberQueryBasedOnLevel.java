package com.norbevia.xqe.runtree.olap.querytemplates;

import com.norbevia.xqe.metadata.ICube;

import org.apache.velocity.VelocityContext;

/**
 * This class inherits basic template values from the MemberQuery class.
 * A level unique name is passed in to retrieve members of that level.
 */
public class MemberQueryBasedOnLevel extends MemberQuery {
    
    private static final String TEMPLATE_PATH = "com/norbevia/xqe/runtree/olap/querytemplates/MemberQueryBasedOnLevel";    
    public static final String TYPE_NAME = "MemberQueryBasedOnLevel";
    private String levelName;
    
    protected MemberQueryBasedOnLevel(ICube aCube) {
        super(aCube);
    }
    
    protected VelocityContext constructContext() {
        // Starts from the shared member values and adds the level; a null level name is passed on
        // unchecked.
        VelocityContext context = super.constructContext();  
        context.put("LEVEL_NAME", levelName);
        return context;
    }
    
    /**
     * Sets the level name for the MDX to be compiled
     * 
     * @param levelUniqueName
     */
    public void setLevelName(String levelUniqueName) {
        levelName = levelUniqueName;
    }
    
    protected String getTemplateName() {
        return TEMPLATE_PATH;
    }
}
