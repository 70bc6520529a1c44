/*
 * Resolves a dotted reference path prefix by prefix through the gateway, replacing each token with
 * the resolved object's name in the reference locale. The rewritten ID becomes the reference ID,
 * and resolving it again yields the full path through MAIDManager. Shortcut information from each
 * step decides both the returned handle and the reported type.
 */
package com.norbevia.xqe.ma4j.framework;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.xqe.util.UniqueNameParser;

import java.util.ArrayList;

public class MAResolverRefPath extends MAObjectBrowser implements MAResolverPathInt {
	
	public MAResolverRefPath(MFWGateway pGW, MAWorkingLocales locales){
		super(pGW, locales);

		mPGW = pGW;
		mMAShortcutProcessor = new MAShortcutProcessor(pGW);
		mIdManager = new MAIDManager(pGW, locales);
		
	}
	
	public MFWNodeHandle resolvePath(String refPath, MFWNodeHandle parentObject) {
		mRefID = null;
		mPathID = null;
		mStartContainsShortcut = false;
		MFWNodeHandle resHandle = parentObject;

		MAResolverObjectReference objRef = null;
		boolean isShortcut = false;
		StringBuilder id = new StringBuilder();
		// Each iteration resolves the prefix built so far and then overwrites that prefix's last
		// token with the translated name, so later prefixes are resolved in the translated form.
		ArrayList<String> tokens = mIdManager.splitID(refPath);
		if (tokens.size() > 0) {
			for (int idx=0 ; idx < tokens.size(); idx++) {
				if (idx > 0) {
					id.append(".");
				}
				id.append(tokens.get(idx));

				objRef = getRefTarget(id.toString(), parentObject);
				parentObject = objRef.getObjectHandle();
				isShortcut = objRef.isShortcut();
				// Stays true once any prefix resolved to a shortcut; isShortcut above reflects
				// only the latest prefix.
				mStartContainsShortcut = mStartContainsShortcut || objRef.isShortcut();
				resHandle = objRef.getTargetHandle();
				String translatedID = objRef.getTranslatedID();
                String normalizedTransID = UniqueNameParser.escapeSquareBrackets(translatedID);
				// Brackets in the translated name are escaped first so they do not break the
				// bracket search in replaceLastToken.
				id.replace(0, id.length(), replaceLastToken(id.toString(), normalizedTransID));
			}
		}

		mRefID = id.toString();
		MFWNodeHandle[] handles = mPGW.resolveCrnID(mRefID);

		mPathID = mIdManager.buildFullPath(handles);
		// mLastRefType is not reset on entry, so it keeps the value from an earlier call when
		// nothing resolves.
		if (null != resHandle) {
			mLastTargetRefType = resHandle.getInfo().getRID();
			mLastRefType = mLastTargetRefType;
		}

		// When the last token is a shortcut, the shortcut node itself is returned and its type
		// reported instead of the target's.
		if (isShortcut && (null != parentObject))
		{
			mLastRefType = parentObject.getInfo().getRID();
			resHandle = parentObject;
		}

		return resHandle;
		
	}
	

	/**
	 * Replaces the last bracketed token, keeping its dot. "[A].[B]" with "X" gives "[A].[X]",
	 * "[A]" gives "[X]", and text without "[" is returned as is.
	 */
	private String replaceLastToken(String id, String lastToken) {
		String res = id;

		boolean hasDot = true;
		int index = id.lastIndexOf(".[");
		if (index == -1) {
			hasDot = false;
			index = id.lastIndexOf("[");
		}

		if (index != -1) {
			String append = "";
			if (hasDot) {
				append = ".";
			}
			res = id.substring(0, index) + append + "[" + lastToken + "]";
		}
		return res;
	}
	
	/**
	 * Holds one prefix result: the object found, its shortcut target or the object itself, the
	 * shortcut flag and the translated name.
	 */
	public class MAResolverObjectReference{
		public MAResolverObjectReference(MFWNodeHandle objectHandle, MFWNodeHandle targetHandle, boolean isShortcut, String translatedID){
			mObjectHandle = objectHandle;
			mTargetHandle = targetHandle;
			mIsShortcut = isShortcut;
			mTranslatedID = translatedID;
		}
		
		public boolean isShortcut(){
			return mIsShortcut;
		}
		
		public MFWNodeHandle getObjectHandle(){
			return mObjectHandle;
		}
		
		public MFWNodeHandle getTargetHandle(){
			return mTargetHandle;
		}
		
		public String getTranslatedID(){
			return mTranslatedID;
		}
		
		private MFWNodeHandle mObjectHandle = null;
		private MFWNodeHandle mTargetHandle = null;
		boolean mIsShortcut = false;
		private String mTranslatedID = null;
		
	}

	public String getPathID() {
		return mPathID;
	}

	public String getRefID() {
		return mRefID;
	}

	/**
	 * Uses the last handle that the gateway returns for the prefix. When nothing resolves, both
	 * handles are null, the flag is false and the name is empty.
	 */
	private MAResolverObjectReference getRefTarget(String refPath, MFWNodeHandle parentObject) {
		MFWNodeHandle shortcutTargetHandle = null;
		MFWNodeHandle handle = null;
		boolean isShortcut = false;
		MFWNodeHandle[] result = mPGW.resolveCrnID(refPath);
		String translatedName = "";
		if (result.length > 0) {
			handle = result[result.length - 1];
			if (handle != null) {
				translatedName = getName(handle, MAWorkingLocales.getRefLocale(this.getUseDesignLocaleForReferenceID()));

				isShortcut = mMAShortcutProcessor.isShortcut(handle);
				if (isShortcut) {
					shortcutTargetHandle = mMAShortcutProcessor.processShortcuts(handle);
				} 
				else {
					shortcutTargetHandle = handle;
				}
			}
		}
		MAResolverObjectReference objRef = new MAResolverObjectReference(handle, shortcutTargetHandle, isShortcut, translatedName);
		
		return objRef;
		
	}
	
	public short getLastRefType() {
		return mLastRefType;
	}	
	
	public boolean getStartContainsShortcut() {
		return mStartContainsShortcut;
	}

	private MFWGateway mPGW = null;
	private String mRefID = null;
	private String mPathID = null;
	private MAShortcutProcessor mMAShortcutProcessor = null;
	private MAIDManager mIdManager = null;
	/**
	 * Stays -1 until a resolve returns a non-null handle.
	 */
	private short mLastRefType = -1;
	private short mLastTargetRefType = -1;
	private boolean mStartContainsShortcut = false;

}
