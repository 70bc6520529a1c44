package com.norbevia.xqe.metadata;

//TODO empty IMetadata, what are we using this for?
public interface IProject extends IMetadata {
	// not needed at this time.
}
