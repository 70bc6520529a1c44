/*
 * Wraps a PrintStream so that every print, println, printf, format, append, write, flush, close
 * and checkError call reaches the underlying OutputStream only while isEnabled() is true;
 * otherwise the call does nothing and the chaining methods still return this. The stream encodes
 * text as UTF-8 and flushes automatically. Output can be switched on and off at runtime through
 * enable, but only within the limit set by the global flag fixed at construction.
 */
package com.norbevia.xqe.trace;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * The XQEDebugPrintStream class is a PrintStream wrapper class that defines
 * two flags -- globalEnabled and enabled -- that determine whether messages
 * can be actually be written to the underlying PrintStream.  The globalEnabled
 * flag is initialized from XQEDebugLog.enabled and is not meant to be
 * modified.
 *
 */
public class XQEDebugPrintStream extends PrintStream {
    
    /**
     * Set once by the constructor and has no setter, so when it is false the stream stays silent
     * no matter what enable is given.
     */
    private boolean globalEnabled;
    /**
     * Runtime switch changed through enable; it matters only when globalEnabled is true.
     */
    private boolean enabled;
    
    XQEDebugPrintStream(OutputStream s, boolean globalEnable)
    	throws UnsupportedEncodingException {
	// Starts locally enabled, so whether anything is written depends only on globalEnable until
	// enable(false) is called.
	this(s, globalEnable, true);
    }
    
    XQEDebugPrintStream(OutputStream s, boolean globalEnable, boolean enable)
    	throws UnsupportedEncodingException {
	// Autoflush is on, so println calls and byte-array writes are pushed to the OutputStream at
	// once.
	super(s, true, "UTF-8");
	globalEnabled = globalEnable;
	this.enable(enable);
    }
    
    public void enable(boolean enable) {
	enabled = enable;
    }

    public boolean isEnabled() {
	// Both flags must be true: with globalEnabled true and enabled false this returns false and
	// all output is dropped.
	return globalEnabled && enabled;
    }
    
    public void printStackTrace(Throwable e) {
	if (isEnabled()) {
	// Writes through this stream's own overrides, so each line of the trace is gated again by
	// isEnabled.
	e.printStackTrace(this);
	}
    }
    
    @Override
    public PrintStream append(char c) {
	if (isEnabled()) {super.append(c);}
	return this;
    }

    @Override
    public PrintStream append(CharSequence csq) {
	if (isEnabled()) {super.append(csq);}
	return this;
    }

    @Override
    public PrintStream append(CharSequence csq, int start, int end) {
	if (isEnabled()) {super.append(csq, start, end);}
	return this;
    }

    @Override
    public boolean checkError() {
	// While disabled this reports no error, even if an earlier write to the underlying stream had
	// failed.
	if (isEnabled()) {return super.checkError();}
	return false;
    }

    @Override
    public void close() {
	// While disabled the underlying OutputStream is not closed, so calling enable(true) later
	// resumes writing to it.
	if (isEnabled()) {super.close();}
    }

    @Override
    public void flush() {
	// A disabled stream skips flushing, which leaves any buffered bytes in place until a later
	// flush while enabled.
	if (isEnabled()) {super.flush();}
    }

    @Override
    public PrintStream format(Locale l, String format, Object... args) {
	if (isEnabled()) {super.format(l, format, args);}
	return this;
    }

    @Override
    public PrintStream format(String format, Object... args) {
	if (isEnabled()) {super.format(format, args);}
	return this;
    }

    @Override
    public void print(boolean b) {
	if (isEnabled()) {super.print(b);}
    }

    @Override
    public void print(char c) {
	if (isEnabled()) {super.print(c);}
    }

    @Override
    public void print(char[] s) {
	if (isEnabled()) {super.print(s);}
    }

    @Override
    public void print(double d) {
	if (isEnabled()) {super.print(d);}
    }

    @Override
    public void print(float f) {
	if (isEnabled()) {super.print(f);}
    }

    @Override
    public void print(int i) {
	if (isEnabled()) {super.print(i);}
    }

    @Override
    public void print(long l) {
	if (isEnabled()) {super.print(l);}
    }

    @Override
    public void print(Object obj) {
	if (isEnabled()) {super.print(obj);}
    }

    @Override
    public void print(String s) {
	if (isEnabled()) {super.print(s);}
    }

    @Override
    public PrintStream printf(Locale l, String format, Object... args) {
	if (isEnabled()) {super.printf(l, format, args);}
	return this;
    }

    @Override
    public PrintStream printf(String format, Object... args) {
	if (isEnabled()) {super.printf(format, args);}
	return this;
    }

    @Override
    public void println() {
	if (isEnabled()) {super.println();}
    }

    @Override
    public void println(boolean x) {
	if (isEnabled()) {super.println(x);}
    }

    @Override
    public void println(char x) {
	if (isEnabled()) {super.println(x);}
    }

    @Override
    public void println(char[] x) {
	if (isEnabled()) {super.println(x);}
    }

    @Override
    public void println(double x) {
	if (isEnabled()) {super.println(x);}
    }

    @Override
    public void println(float x) {
	if (isEnabled()) {super.println(x);}
    }

    @Override
    public void println(int x) {
	if (isEnabled()) {super.println(x);}
    }

    @Override
    public void println(long x) {
	if (isEnabled()) {super.println(x);}
    }

    @Override
    public void println(Object x) {
	if (isEnabled()) {super.println(x);}
    }

    @Override
    public void println(String x) {
	if (isEnabled()) {super.println(x);}
    }

    @Override
    public void write(byte[] b) throws IOException {
	if (isEnabled()) {super.write(b);}
    }

    @Override
    public void write(byte[] buf, int off, int len) {
	if (isEnabled()) {super.write(buf, off, len);}
    }

    @Override
    public void write(int b) {
	if (isEnabled()) {super.write(b);}
    }
}
