package com.ibm.cognos.aurora.qls.model.physical.rel;

import com.ibm.cognos.aurora.api.model.physical.rel.IRelMetadata;
import com.ibm.cognos.aurora.api.model.physical.rel.IRelModel;
import com.ibm.cognos.aurora.qls.model.physical.AbstractPhysicalMetadata;

/**
 * Base class for all relational physical metadata objects.
 *  
 */
public abstract class AbstractRelMetadata extends AbstractPhysicalMetadata implements IRelMetadata
{
	/**
	 * Create an instance belonging to the specified model, with the specified
	 * optional parent.
	 * 
	 * @param model
	 *            The owning model for the metadata.
	 * @param parent
	 *            The optional parent metadata; may be null.
	 */
	public AbstractRelMetadata(IRelModel model, IRelMetadata parent)
	{
		// The parent is passed through unchanged, so subclasses choose whether metadata is a child
		// of a table or a model root.
		super(model, parent);
	}

	/**
	 * Get the relational model which owns the attribute.
	 * 
	 * @return The relational model.
	 */
	public final IRelModel getRelModel()
	{
		// The model MUST be an IRelModel because the constructor only accepts an IRelModel
		return (IRelModel) getModel();
	}
}
