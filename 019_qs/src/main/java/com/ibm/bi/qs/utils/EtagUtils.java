package com.ibm.bi.qs.utils;

import com.ibm.ba.gemini.commons.util.StringDigest;
import com.ibm.bi.qs.model.api.DataSet;

import java.util.Date;

public class EtagUtils {
	private static final StringDigest DIGEST = StringDigest.newInstance(StringDigest.DigestAlgorithm.SHA1,
			StringDigest.DigestEncoding.BASE64);

	public EtagUtils() {
	}

	/**
	 * @param dsMeta
	 * @param updatedTime
	 * @return <code>String</code> Base64 encoded SHA-1 hash of the data set's etag and the updated time.
	 */
	public static String createRequestEtag(final DataSet dsMeta, final Date updatedTime) {
		// Input is the data set ETag followed by the millisecond time, e.g. "abc" and 1000 give
		// "abc1000" before hashing.
		StringBuilder preTag = new StringBuilder();
		// A null data set hashes the time alone; updatedTime must not be null.
		if (dsMeta != null) {
			preTag.append(dsMeta.getEtag());
		}
		preTag.append(updatedTime.getTime());
		return DIGEST.digest(preTag.toString());
	}
}
