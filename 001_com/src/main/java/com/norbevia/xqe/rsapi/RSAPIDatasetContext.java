package com.norbevia.xqe.rsapi;

import com.norbevia.xqe.util.context.Context;

/**
 * Makes one dataset reachable through the current context stack, so code below it can fetch the
 * dataset without it being passed in.
 */
public final class RSAPIDatasetContext extends Context 
{
	private final RSAPIDataset dataset;

	/** 
	 * Constructor
	 * @param theDataset The data set to add to the context
	 */
	private RSAPIDatasetContext(final RSAPIDataset theDataset)
	{
		dataset = theDataset;
	}

	/**
	 * enter - enter current context
	 * @param dataset the dataset to add in context
	 * @return the context that was entered
	 */
	public static RSAPIDatasetContext enter(final RSAPIDataset dataset) {
		RSAPIDatasetContext ctx = new RSAPIDatasetContext(dataset);

		Context.enter(ctx);

		return ctx;
	}

	/**
	 * exits out of the RSAPIDatasetContext
	 */
	public void exit() {
		exitContext(RSAPIDatasetContext.class);
	}
	
	/** 
	 * To get the data set in the current context.
	 * 
	 * @return The dataset in current context.
	 */
	public static RSAPIDataset getDataset() {
		final RSAPIDatasetContext context = getCurrent(RSAPIDatasetContext.class);
		
		if (context == null)
		{
			return null;
		}
		
		return context.dataset;
	}

	@Override
	protected void onEnter() {
		// Not needed
	}

	@Override
	protected void onExit() {
		// Not needed
	}

	@Override
	protected boolean isTransferable() {
		return false;
	}

	@Override
	protected Context transferableClone() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}
}
