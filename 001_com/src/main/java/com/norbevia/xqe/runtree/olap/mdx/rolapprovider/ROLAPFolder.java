package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.provider.Metadata;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCube;
import com.norbevia.xqe.util.ILocalizedString;

import java.util.ArrayList;
import java.util.List;

/*
   Base class for ROLAP metadata folders.
*/
public abstract class ROLAPFolder extends Metadata implements
        IROLAPFolder
{
    // Nested structure containing the children of this folder
    private List<IMetadata> childItems = new ArrayList<IMetadata>();
    // The parent folder of this folder
    private final IROLAPFolder parentFolder;
    private final IROLAPCube cube;
    private final ILocalizedString localizedCaption;
    
    /**
     * Create the generic ROLAPFolder object.
     * @param theParentFolder
     *            The parent folder of this folder.
     * @param parentCube
     *            The cube that owns this folder.
     * @param folderName
     *            The name of this folder.
     * @param locCaption
     *            The Localized Caption for the folder
     */
    public ROLAPFolder(IROLAPFolder theParentFolder, 
                       IROLAPCube parentCube, 
                       String folderName,
                       ILocalizedString locCaption)
    {
      super(folderName);

      parentFolder = theParentFolder;
      cube = parentCube;

      localizedCaption = locCaption;
    }

    /**
     * Add a child item to this folder.
     * @param child
     * 			The item to add to the children list.
     */
    protected void addChild(IMetadata child) 
    {
        childItems.add(child);

    }
    
    /**
     * Add a list of child items to this folder.
     * @param children
     * 			The list of items to add to this folder.
     */
    protected void addChildren(List<IMetadata> children) 
    {
    	childItems.addAll(children);

    }
    
    /**
     * Remove a child item that has the given unique name.
     * @param childUniqueName
     * 				The unique name of this child.
     * @return
     * 				<code>true</code> if the found child was the only child of this folder,
     * 				so that this folder is now empty; <code>false</code> otherwise. 
     */
	public boolean removeChild(String childUniqueName) 
    {
    	IMetadata itemToRemove = null;
    	boolean isEmpty = false;
    	for (IMetadata childItem : childItems) 
        {
        	// Children are matched before descending, so a direct child with the name is removed
        	// and any deeper match under an earlier sibling folder is left alone; a null name
        	// throws here.
        	if(childUniqueName.equals(childItem.getUniqueName()))
        	{
        		itemToRemove = childItem;
        		break;
        	}
        	else if(childItem instanceof ROLAPFolder)
        	{
        		// Remove the child folder if it became empty
        		if(((ROLAPFolder)childItem).removeChild(childUniqueName))
        		{
        			itemToRemove = childItem;
        			break;
        		}
        	}        
        }    
    	// At most one item is removed per call, and only the first match found in list order.
    	if(itemToRemove != null)
    	{
    		// We found it, now remove it.  If there was only one child, then the list is now empty.
    		if(childItems.size() == 1)
    		{
    			childItems.clear();
    			isEmpty = true;
    		}
    		else	// Build a new list.
    		{
    			// Removal compares by identity, so an equal but distinct object with the same
    			// unique name stays in the list.
    			List<IMetadata> tempItems = new ArrayList<IMetadata>();
    			for (IMetadata childItem : childItems) 
    			{
    				if(itemToRemove != childItem)
    				{
    					tempItems.add(childItem);
    				}
    			}
    			// The list is rebuilt in place, so the list object returned earlier by getChildren
    			// reflects the change.
    			childItems.clear();
    			childItems.addAll(tempItems);
    		}
    	}
    	return isEmpty;
    }

    /**
     * Get the list of child items.
     * @return a list of children <code>(IMetadata)</code> underneath this folder.
     */
    @Override
    public List<IMetadata> getChildren() {
        // The live list is returned, not a copy, so callers that change it change this folder.
        return childItems;
    }
    
    /**
     * Recursively searches the list of children attached to this folder and any folder
     * within that list for the child with the specified uniqueName.
     * @param childUniqueName
     * 				The unique name of the child.
     * @return The child object otherwise null if no child with the given unique name exists.
     */
    @Override
	public IMetadata findChild(String childUniqueName) 
    {
    	IMetadata retItem = null;
    	for (IMetadata childItem : childItems) {
        	// A direct match takes priority over searching inside a folder child; the first hit in
        	// list order wins and ends the loop.
        	if(childUniqueName.equals(childItem.getUniqueName()))
        	{
        		retItem = childItem;
        	}
        	else if(childItem instanceof IROLAPFolder)
        	{
        		// A null from a subfolder leaves retItem null, so the search goes on with the next
        		// sibling.
        		retItem = ((IROLAPFolder)childItem).findChild(childUniqueName);
        	}
        	if(retItem != null)
        	{
        		break;
        	}
        }    	
    	return retItem;
    }
    
    /**
     * Find the container of the parent item.
     * @param parent
     * 			The parent whose container needs to be found.
     * @return The container folder of the parent item.
     */
    @Override
	public IROLAPFolder findParent(IMetadata parent) 
    {
    	IROLAPFolder retFolder = null;
    	for (IMetadata childItem : childItems) {
        	// Folder children are searched recursively and are never themselves matched against
        	// parent, so a folder's own container cannot be found this way.
        	if(childItem instanceof IROLAPFolder)
        	{
        		retFolder = ((IROLAPFolder)childItem).findParent(parent);
        	}
        	else if(parent == childItem)
        	{
        		retFolder = this;
        	}
        	if(retFolder != null)
        	{
        		break;
        	}
        }    	
    	return retFolder;
    }
    /**
     * Gets the folder that is the parent of this one.
     * @return <code>IROLAPFolder</code> reference to the parent folder.
     */
    @Override
    public IROLAPFolder getParent() 
    {
        return parentFolder;
    }
    
    /**
	 * Gets the localized Caption
	 * 
	 * @see com.norbevia.xqe.util.ILocalizedString
	 * @return The localized caption.
	 */
	@Override
	public ILocalizedString getLocalizedCaption()
	{
	    return localizedCaption;
	}
    
    /**
     * The cube that owns this folder.
     * @return <code>IROLAPCube</code>
     */
    @Override
    public IROLAPCube getCube() 
    {
        return cube;
    }

}
