package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

/**
 * Model path element represents the path to the a corresponding package/model
 * 
 * 
 */
public class ROLAPMetaModelPath extends ROLAPMetaObject {

	// The model path.
	private String modelPath;

	/**
	 * Returns the model path.
	 * 
	 * @return The model path.
	 */
	public String getModelPath() {
		if (this.modelPath == null) {
			// Must first be called while the node still exists; captureContents does this before
			// clearing it.
			this.modelPath = this.getNode().getText();
		}
		return this.modelPath;
	}

	/**
	 * Captures the DOM tree stored in the ROLAPMetaObject, and converts it into
	 * more concrete ROLAPMetaObjects within the tree.
	 */
	public void captureContents() {
		super.captureContents();

		getModelPath();
		this.clearDOMNode();
	}
}
