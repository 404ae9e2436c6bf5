package com.obnonor.exceptions;

import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.Utils;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Locale;

/**
 *  ObnonorRuntimeException is an unchecked exception whose message is looked up by message ID and
 *  which may carry a causal throwable.
 * 
 */
public abstract class ObnonorRuntimeException extends RuntimeException implements Serializable {

    /**
     * format of the short hand message: class name and message
     */
    private static final MessageFormat SHORTHAND_FORMAT = new MessageFormat("{0}: {1}");

    /**
     * printed before the stack trace of a cause
     */
    private static final String CAUSED = "Caused by...";

    /**
     * throwable caused which caused us to be created (may be null)
     */
    private Throwable _causalThrowable = null;

    /**
     * localized message for this instance
     */
    private String _localizedMessage = null;

    /**
     * if set stack trace information will be short form <p/>
     */
    private boolean _isShortStackTraceEnabled = false;

    /**
     * Message id for the localized message
     */
    private String _msgId = null;

    /**
     * default constructor
     */
    public ObnonorRuntimeException() {
	// Unlike the other constructors, this one leaves the message ID and message null and performs
	// no null check.
	super();
    }

    /**
     * constructor which takes a message ID (used to lookup message)
     */
    public ObnonorRuntimeException(String msgId) {
	// Every constructor except the default one ends in the four-argument constructor, so a null
	// message ID passed to any of them throws NullPointerException.
	this(msgId, new String[0], (Throwable) null);
    }

    /**
     * constructor which takes a message ID (used to lookup message) and a single message parameter
     */
    public ObnonorRuntimeException(String msgId, String param) {
	this(msgId, new String[] { param });
    }

    /**
     * constructor which takes a message ID (used to lookup message) and message parameters
     */
    public ObnonorRuntimeException(String msgId, String[] msgParams) {
	this(msgId, msgParams, (Throwable) null);
    }

    /**
     * constructor which takes a message ID (used to lookup message), a single message parameter and the caused exception
     */
    public ObnonorRuntimeException(String msgId, String param, Throwable causalThrowable) {
	this(msgId, new String[] { param }, causalThrowable);
    }

    /**
     * constructor which takes a message ID (used to lookup message) and the caused exception
     */
    public ObnonorRuntimeException(String msgId, Throwable causalThrowable) {
	this(msgId, new String[0], causalThrowable);
    }

    /**
     * constructor which takes a message ID (used to lookup message), message parameters and the locale of the message
     */
    public ObnonorRuntimeException(String msgId, String[] msgParams, Locale locale) {
	this(msgId, msgParams, null, locale);
    }

    /**
     * constructor which takes a message ID (used to lookup message), message parameters and the caused exception
     */
    public ObnonorRuntimeException(String msgId, String[] msgParams, Throwable causalThrowable) {
	// The default locale is read at construction, and the message is fixed from then on.
	this(msgId, msgParams, causalThrowable, Locale.getDefault());
    }

    /**
     * constructor which takes a message ID (used to lookup message), message parameters, the caused exception
     * and the locale of the message
     */
    public ObnonorRuntimeException(String msgId, String[] msgParams, Throwable causalThrowable, Locale locale) {
	// call super
	super(causalThrowable);

	// the message id is required
	if (msgId == null)
	    throw new NullPointerException("NULL MESSAGE ID");

	// set the message id
	this._msgId = msgId;

	// set the message
	this._localizedMessage = ResourceDictionary.getMessage(msgId, getClass(), msgParams, locale);

	// set the caused throwable
	this._causalThrowable = causalThrowable;
    }

    /**
     * returns the causal throwable (may be null)
     * 
     * @return the throwable which caused this exception (may be null)
     */
    public Throwable getCausalThrowable() {
	return _causalThrowable;
    }

    /**
     * return the message ID for this instance
     */
    public String getMessageId() {
	// This is never null unless the default constructor was used.
	return _msgId;
    }

    /**
     * enables short stack trace
     */
    public void enableShortStackTrace() {
	// Short form only takes effect when a cause exists. Otherwise the normal full trace is
	// printed.
	_isShortStackTraceEnabled = true;
    }

    /**
     * Prints the stack trace to System.err.
     */
    public final void printStackTrace() {
	// These public printing methods are final here, unlike in ObnonorException, so subclasses
	// cannot change how the chain is printed.
	printStackTrace(_isShortStackTraceEnabled);
    }

    /**
     * Prints the specified stack trace at the specified print writer.
     * 
     * @param printWriter
     *            the print writer in which to place the stack trace.
     */
    public final void printStackTrace(PrintWriter printWriter) {
	printStackTrace(printWriter, _isShortStackTraceEnabled);
    }

    /**
     * Prints the specified stack trace at the specified print stream.
     * 
     * @param printStream
     *            the print stream in which to place the stack trace.
     */
    public final void printStackTrace(PrintStream printStream) {
	printStackTrace(printStream, _isShortStackTraceEnabled);
    }

    /**
     * Returns the detail message of this throwable object.
     * 
     * @return the detail message of this throwable object.
     */
    public final String getMessage() {
	// This is the message resolved in the constructor. getLocalizedMessage returns the identical
	// string.
	return _localizedMessage;
    }

    /**
     * Returns the localized message for this exception
     * 
     * @return the localized message of this throwable object.
     */
    public final String getLocalizedMessage() {
	return _localizedMessage;
    }

    /**
     * Prints the stack trace to System.err.
     * 
     * @param printExceptionStatInfo
     *            whether to use the short form.
     */
    private void printStackTrace(boolean printExceptionStatInfo) {
	// The no-argument form always writes to System.err.
	printStackTrace(System.err, printExceptionStatInfo);
    }

    /**
     * Prints the specified stack trace at the specified print writer.
     * 
     * @param printWriter
     *            the print writer in which to place the stack trace.
     */
    private void printStackTrace(PrintWriter printWriter, boolean shorten) {
	// if short form requested
	if (shorten && _causalThrowable != null)
	    printShortHandMessage(printWriter);
	else
	    // call super
	    super.printStackTrace(printWriter);

	// the full trace above already holds the cause, so only the short form prints it here
	if (shorten && _causalThrowable != null) {
	    // The separator is printed before the cause. Only a ObnonorRuntimeException cause inherits
	    // this shorten flag. A ObnonorException cause is printed through its public method, which
	    // uses its own flag. Any other cause prints in full.
	    printWriter.println(CAUSED);

	    // if this is a obnonor exception - call the usual method
	    if (_causalThrowable instanceof ObnonorRuntimeException)
		((ObnonorRuntimeException) _causalThrowable).printStackTrace(printWriter, shorten);
	    else
		// otherwise call print stack trace from super
		_causalThrowable.printStackTrace(printWriter);

	    // Only on the client is an InvocationTargetException cause unwrapped, with its target
	    // printed as one more "Caused by..." section. That can repeat lines already shown in the
	    // cause's trace.
	    if (Utils.isRunningOnClient() && _causalThrowable instanceof InvocationTargetException) {
		// unwrap the reflection target exception
		Throwable target = ((InvocationTargetException) _causalThrowable).getTargetException();

		// print again
		if (target != null) {
		    printWriter.println(CAUSED);
		    target.printStackTrace(printWriter);
		}
	    }
	}
    }

    /**
     * Prints the specified stack trace at the specified print stream.
     * 
     * @param printStream
     *            the print stream in which to place the stack trace.
     */
    private void printStackTrace(PrintStream printStream, boolean shorten) {
	// if short form requested
	if (shorten && _causalThrowable != null)
	    printShortHandMessage(printStream);
	else
	    // call super
	    super.printStackTrace(printStream);

	// the full trace above already holds the cause, so only the short form prints it here
	if (shorten && _causalThrowable != null) {
	    // This matches the PrintWriter version line for line. Keep the two in step.
	    printStream.println(CAUSED);

	    // if this is a obnonor exception - call the usual method
	    if (_causalThrowable instanceof ObnonorRuntimeException)
		((ObnonorRuntimeException) _causalThrowable).printStackTrace(printStream, shorten);
	    else
		// otherwise call print stack trace from super
		_causalThrowable.printStackTrace(printStream);

	    // unwrap the reflection target exception if possible
	    if (Utils.isRunningOnClient() && _causalThrowable instanceof InvocationTargetException) {
		// getTargetException may return null, in which case nothing extra is printed.
		Throwable target = ((InvocationTargetException) _causalThrowable).getTargetException();

		if (target != null) {
		    printStream.println(CAUSED);
		    target.printStackTrace(printStream);
		}
	    }
	}
    }

    /**
     * Prints to the print writer a short message describing the exception
     */
    private void printShortHandMessage(PrintWriter pw) {
	// print the short hand
	pw.println(SHORTHAND_FORMAT.format(new String[] { getClass().getName(), getMessage() }));
    }

    /**
     * Prints to the print stream a short message describing the exception
     */
    private void printShortHandMessage(PrintStream ps) {
	// print the short hand
	ps.println(SHORTHAND_FORMAT.format(new String[] { getClass().getName(), getMessage() }));
    }

} // end of class ObnonorRuntimeException
