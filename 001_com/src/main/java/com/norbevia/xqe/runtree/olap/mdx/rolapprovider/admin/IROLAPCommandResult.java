/*
 * Declares a command result that is loaded from asynchronous details and rendered as a dom4j
 * element, simple XML or plain text.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin;

import com.norbevia.developer.schemas.bibus._3.AsynchDetail;

import java.io.PrintStream;
import java.io.PrintWriter;

import org.dom4j.Element;

public interface IROLAPCommandResult {

	void render(Element parent, String elemName);

	void renderSimpleXML(PrintWriter pw);

	void renderPlain(PrintStream ps);

	void load(AsynchDetail[] detailArray);

}
