/*
 * Defines a cube's last schema-update and last data-update times, with setters and comparisons
 * against another instance for each time and for the overall cube update.
 */
package com.norbevia.xqe.query.engine;

import java.util.Date;

public interface ICubeTimestamps
{
    public Date getLastSchemaUpdate();
    
    public void setLastSchemaUpdate(Date updateTime);
    
    public Date getLastDataUpdate();
    
    public void setLastDataUpdate(Date updateTime);
    
    public int compareLastSchemaUpdate(ICubeTimestamps cubeTimestamps);
    
    public int compareLastDataUpdate(ICubeTimestamps cubeTimestamps);
    
    public int compareLastCubeUpdate(ICubeTimestamps cubeTimestamps);
}
