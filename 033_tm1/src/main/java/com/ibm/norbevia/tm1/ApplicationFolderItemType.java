package com.ibm.norbevia.tm1;

/**
 * Application Folder Item Type Enumeration.
 * 
 *
 */
public enum ApplicationFolderItemType
{
    /**
     * Constant order gives the ordinals; changing it can break code that maps items by position.
     */
    Cube, Dimension, Process, Chore, View, Subset, Blob, URL
}
