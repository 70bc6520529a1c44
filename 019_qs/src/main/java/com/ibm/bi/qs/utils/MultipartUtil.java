/*
 * Reads a multipart part's field name by parsing its Content-Disposition header value with Apache
 * HttpClient's header parser.
 */
package com.ibm.bi.qs.utils;

import java.util.List;

import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.wink.common.model.multipart.InPart;

public class MultipartUtil {

	public MultipartUtil() {
	}

	/**
	 * @param part
	 * @return the "name" parameter of the part's Content-Disposition header, or null if absent
	 */
	public static String getPartName(final InPart part) {
		List<String> names = part.getHeaders().get("Content-Disposition");
		// Only the first header value is parsed; for form-data; name="file" the parameter
		// name=file is found, matched case-insensitively, and "file" is returned.
		BasicHeader cd = new BasicHeader("Content-Disposition", names.get(0));
		HeaderElement[] elements = cd.getElements();
		for (HeaderElement headerElement : elements) {
			for (NameValuePair param : headerElement.getParameters()) {
				if ("name".equalsIgnoreCase(param.getName())) {
					return param.getValue();
				}
			}
		}
		return null;
	}
}
