/*
 * Defines exactly two provider categories: OLAP and RELATIONAL.
 */
package com.norbevia.xqe.data.providers;

public enum ProviderCategoryEnum {
   OLAP,
   RELATIONAL
}
