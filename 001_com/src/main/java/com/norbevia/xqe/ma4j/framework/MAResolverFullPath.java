/*
 * Resolves a path of unique-name tokens to a model node, walking the gateway one token at a time
 * from an optional parent. Each step follows shortcuts through MAShortcutProcessor and feeds the
 * step to MAIDManager, which builds the reference ID. The same step appends a bracketed display
 * name to mPathID. getRefID, getPathID, getLastRefType and getStartContainsShortcut report on the
 * most recent resolvePath call.
 */
package com.norbevia.xqe.ma4j.framework;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.norbevia.xqe.util.xml.XMLUtils;

public class MAResolverFullPath extends MAObjectBrowser implements MAResolverPathInt {

	public MAResolverFullPath(MFWGateway pGW, MAWorkingLocales locales){
		super(pGW, locales);
		mPGW = pGW;
		mMAShortcutProcessor = new MAShortcutProcessor(pGW);
		mIdManager = new MAIDManager(pGW, locales);
		
	}
	
	public MFWNodeHandle resolvePath(String path, MFWNodeHandle parentObject) {
		mPathID = path;
		mStartContainsShortcut = false;
		MFWNodeHandle resHandle = null;
		MFWNodeHandle targetResHandle = null;
		MFWNodeHandle[] handles = null; 
		
		// Handle case when path is ""
		if (path.length() == 0) {
			// An empty path resolves to the first project namespace under the parent, or in the
			// whole model when the parent is null.
			String queryPath = new String("//project/namespace");
			MFWQuerySpec aQuerySpec = MFWQuerySpec.create(queryPath);		
			if (parentObject == null) {
				handles = mPGW.query(aQuerySpec);
			}
			else {
				handles = mPGW.queryObject(parentObject, aQuerySpec);
			}

			if (handles.length > 0) {
				resHandle = handles[0];
				short type = resHandle.getInfo().getRID();
				short originalType = type;
				String name = getName(resHandle, MAWorkingLocales.getRunLocale());
				String nameAuth = getName(resHandle,MAWorkingLocales.getRefLocale(this.getUseDesignLocaleForReferenceID()));

				// When the namespace is a shortcut, its target becomes the result, and the
				// reference ID records both the original and the target type.
				MFWNodeHandle target = mMAShortcutProcessor.processShortcuts(resHandle);
				if (target != null) {
					type = target.getInfo().getRID();
					resHandle = target;
					mStartContainsShortcut = true;				
				}
				mIdManager.buildRefIDFull(nameAuth, originalType, type, resHandle, true);
				mPathID = mOpenBracket + name + mCloseBracket;
			}
			return resHandle;
		}
		
		String[] tokens = null;
		try {
            // A malformed path is reported as a missing reference item that carries the original
            // path.
            tokens = UniqueNameParser.parse(path);
        } catch (UniqueNameParserException e) {
            throw new XQERuntimeException(XQEMessageKeys.V5_RefItemNotFound, e, path);
        }
		if (tokens == null) {
			return resHandle;
		}
		// Handle the first token
		if (tokens.length > 0) {
			String token = UniqueNameGenerator.createUniqueName(tokens[0]);
			// The first token is matched by ID anywhere below the start point, quoted as an XPath
			// literal; only the first hit is used. With no hit the result stays null, and mPathID
			// keeps the raw input path.
			String queryPath = new String("//*[ID="
					+ XMLUtils.xPathLiteral(token) + "]");
			MFWQuerySpec aQuerySpec = MFWQuerySpec.create(queryPath);		
			if (parentObject == null) {
				handles = mPGW.query(aQuerySpec);
			}
			else {
				handles = mPGW.queryObject(parentObject, aQuerySpec);
			}

			if (handles.length > 0) {
				resHandle = handles[0];
				short type = resHandle.getInfo().getRID();
				short originalType = type;
				String name = getName(resHandle, MAWorkingLocales.getRunLocale());
				String nameAuth = getName(resHandle, MAWorkingLocales.getRefLocale(this.getUseDesignLocaleForReferenceID()));

				targetResHandle = mMAShortcutProcessor.processShortcuts(resHandle);
				if (targetResHandle != null) {
					type = targetResHandle.getInfo().getRID();
					// A shortcut is followed only when more tokens remain; a one-token path
					// returns the shortcut node itself.
					if (tokens.length > 1) {
						resHandle = targetResHandle;
						targetResHandle = null;
					}
					mStartContainsShortcut = true;
				}
				mIdManager.buildRefIDFull(nameAuth, originalType, type, resHandle, tokens.length == 1);
				mPathID = mOpenBracket + name + mCloseBracket;
			}
		}
		// Later tokens are looked up by ID name under the node found so far.
		for (int idx = 1; idx < tokens.length; idx++) {

			String bareIdName = tokens[idx];
			resHandle = findObjectByIDName(resHandle, bareIdName);		
			
			// The walk stops at the first token that cannot be found, leaving mPathID covering
			// only the tokens resolved before it.
			if (resHandle == null)
				return resHandle;

			short type = resHandle.getInfo().getRID();
			short originalType = type;			
			String name = getName(resHandle, MAWorkingLocales.getRunLocale());
			String nameAuth = getName(resHandle,MAWorkingLocales.getRefLocale(this.getUseDesignLocaleForReferenceID()));


			targetResHandle = mMAShortcutProcessor.processShortcuts(resHandle);
			if (targetResHandle != null) {
				type = targetResHandle.getInfo().getRID();
				// As with the first token, the last token keeps its shortcut node while earlier
				// ones continue from the target.
				if (idx < tokens.length - 1) {
					resHandle = targetResHandle;
				}
				mStartContainsShortcut = true;

			}
			mIdManager.buildRefIDFull(nameAuth, originalType, type, resHandle, idx == tokens.length - 1);		
			
			// Example: tokens resolving to names Sales and Q1 give the path "[Sales].[Q1]".
			mPathID = mPathID + ".["+ name + mCloseBracket;
			
		}
		return resHandle;
	}

	public String getRefID() {
		return mIdManager.getRefID();
	}

	public String getPathID() {
		return mPathID;
	}

	public short getLastRefType() {
		return mIdManager.getLastRefType();
	}
	
	public boolean getStartContainsShortcut() {
		return mStartContainsShortcut;
	}
	
	private static final String CLOSE_SQURE_BRACKET = "]";
	private MFWGateway mPGW = null;
	private MAShortcutProcessor mMAShortcutProcessor = null;
	private MAIDManager mIdManager = null;
	private String mPathID = null;
	private boolean mStartContainsShortcut = false;
	private String mOpenBracket = "[";
	private String mCloseBracket = CLOSE_SQURE_BRACKET;
}
