package com.norbevia.xqe.metadata;

/** Represents a QueryItem contained in a QuerySubject **/
public interface IQueryItemOfQuerySubject extends IQueryItem {
}
