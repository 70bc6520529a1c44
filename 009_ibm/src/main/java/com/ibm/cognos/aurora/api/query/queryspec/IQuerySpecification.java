/*
 * Declares a query node holding a locale, views added one at a time, and the collection of
 * referenced associative models.
 */
package com.ibm.cognos.aurora.api.query.queryspec;

import com.ibm.cognos.aurora.api.model.IAssociativeModel;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

public interface IQuerySpecification extends IQueryNode {
	Locale getLocale();

	void setLocale(Locale locale);

	void addView(IView view);

	List<IView> getViews();

	Collection<IAssociativeModel> getReferencedModels();
}
