package com.ibm.cognos.aurora.api.model.value.decor;

/**
 * Something shown with the values of a data item beside the number itself: a currency, a percent
 * sign, a thousands separator. Made by {@link ValueDecorations}.
 */
public interface IValueDecoration
{
}
