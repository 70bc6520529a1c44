package com.norbevia.xqe.runtree.olap.decoration;

/**
 * Tag based decoration rules fall into different categories based on comparison of tags with tuples
 * <ul>
 * <li>Tags that reference a member along one hierarchy</li>
 * <li>Tags that reference a set of members along one level</li>
 * <li>Tags that contain nesting elements</li>
 * </ul>
 * This interface is implemented by the tag based decoration rules that reference members along one hierarchy.
 * 
 *
 */

public interface ITagBasedDecorationRule {

    /**
     * set preceding member name
     * 
     * @param tagMUN the member unique name
     */

    public void setPrecedingMemberName(String tagMUN);

    /**
     * get preceding member name
     * 
     * @return the preceding member name
     */
    public String getPrecedingMemberName();

}
