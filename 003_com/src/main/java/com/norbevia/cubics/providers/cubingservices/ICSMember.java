/*
 * Declares a type that exposes its level keys as CSMember.LevelKeys.
 */
package com.norbevia.cubics.providers.cubingservices;

public interface ICSMember {
	
	
	CSMember.LevelKeys getLevelKeys();
	
}
