/*
 * Contract for objects that return an associated IMember through getMember.
 */
package com.norbevia.xqe.data.values;

import com.norbevia.xqe.metadata.IMember;

public interface IMemberPropertyValue
{
  IMember getMember();
}
