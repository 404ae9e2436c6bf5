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
 *  ObnonorException is a checked exception whose message is looked up by message ID and
 *  which may carry a causal throwable.
 * 
 */
public abstract class ObnonorException extends Exception implements Serializable {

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
    public ObnonorException() {
	// With no message ID, both the ID and the message stay null, so getMessage() returns null. The
	// short form then prints "ClassName: null".
	super();
    }

    /**
     * constructor which takes a message ID (used to lookup message)
     */
    public ObnonorException(String msgId) {
	// An empty array rather than null is passed, so the message lookup always receives a parameter
	// array.
	this(msgId, new String[0], (Throwable) null);
    }

    /**
     * constructor which takes a message ID (used to lookup message) and a single message parameter
     */
    public ObnonorException(String msgId, String param) {
	this(msgId, new String[] { param });
    }

    /**
     * constructor which takes a message ID (used to lookup message) and message parameters
     */
    public ObnonorException(String msgId, String[] msgParams) {
	this(msgId, msgParams, (Throwable) null);
    }

    /**
     * constructor which takes a message ID (used to lookup message), a single message parameter and the caused exception
     */
    public ObnonorException(String msgId, String param, Throwable causalThrowable) {
	this(msgId, new String[] { param }, causalThrowable);
    }

    /**
     * constructor which takes a message ID (used to lookup message) and the caused exception
     */
    public ObnonorException(String msgId, Throwable causalThrowable) {
	this(msgId, new String[0], causalThrowable);
    }

    /**
     * constructor which takes a message ID (used to lookup message), message parameters and the locale of the message
     */
    public ObnonorException(String msgId, String[] msgParams, Locale locale) {
	this(msgId, msgParams, null, locale);
    }

    /**
     * constructor which takes a message ID (used to lookup message), message parameters and the caused exception
     */
    public ObnonorException(String msgId, String[] msgParams, Throwable causalThrowable) {
	// The default locale is read when the exception is built. The message is resolved then and is
	// not recomputed if the default changes later.
	this(msgId, msgParams, causalThrowable, Locale.getDefault());
    }

    /**
     * constructor which takes a message ID (used to lookup message), message parameters, the caused exception
     * and the locale of the message
     */
    public ObnonorException(String msgId, String[] msgParams, Throwable causalThrowable, Locale locale) {
	// call super
	super(causalThrowable);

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
	// This may be null when the default constructor was used. Unlike ObnonorRuntimeException, this
	// class does not reject a null message ID.
	return _msgId;
    }

    /**
     * enables short stack trace
     */
    public void enableShortStackTrace() {
	// The flag only changes output when a causal throwable is present. Without a cause the full
	// trace is always printed.
	_isShortStackTraceEnabled = true;
    }

    /**
     * Prints the stack trace to System.err.
     */
    public void printStackTrace() {
	// Public printing goes through the private overloads with this instance's short-form flag.
	printStackTrace(_isShortStackTraceEnabled);
    }

    /**
     * Prints the specified stack trace at the specified print writer.
     * 
     * @param printWriter
     *            the print writer in which to place the stack trace.
     */
    public void printStackTrace(PrintWriter printWriter) {
	printStackTrace(printWriter, _isShortStackTraceEnabled);
    }

    /**
     * Prints the specified stack trace at the specified print stream.
     * 
     * @param printStream
     *            the print stream in which to place the stack trace.
     */
    public void printStackTrace(PrintStream printStream) {
	printStackTrace(printStream, _isShortStackTraceEnabled);
    }

    /**
     * Returns the detail message of this throwable object.
     * 
     * @return the detail message of this throwable object.
     */
    public final String getMessage() {
	// The method is final and returns the message resolved in the constructor, so subclasses
	// cannot supply a message any other way. getLocalizedMessage returns the same string.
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
	    // The cause is printed after this exception's short line. A ObnonorException
	    // cause is printed with this exception's shorten flag, not its own, so one flag governs
	    // the whole chain, recursively. Other causes always print a full trace.
	    printWriter.println(CAUSED);

	    // if this is a obnonor exception - call the usual method
	    if (_causalThrowable instanceof ObnonorException)
		((ObnonorException) _causalThrowable).printStackTrace(printWriter, shorten);
	    else
		// otherwise call print stack trace from super
		_causalThrowable.printStackTrace(printWriter);
	    // check to see if we should dig deep
	    if (Utils.isRunningOnClient() && _causalThrowable instanceof InvocationTargetException) {
		// unwrap the reflection target exception
		Throwable target = ((InvocationTargetException) _causalThrowable).getTargetException();

		// print again
		if (target != null) {
		    // On the client, an InvocationTargetException cause also has its target printed as a
		    // separate "Caused by..." section. That target may already appear inside the cause's
		    // own trace, so it can show twice.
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
	    // This path works the same way as the PrintWriter version. The two must be kept in step
	    // when either changes.
	    printStream.println(CAUSED);

	    // if this is a obnonor exception - call the usual method
	    if (_causalThrowable instanceof ObnonorException)
		((ObnonorException) _causalThrowable).printStackTrace(printStream, shorten);
	    else
		// otherwise call print stack trace from super
		_causalThrowable.printStackTrace(printStream);
	    // check to see if we should dig deep
	    if (Utils.isRunningOnClient() && _causalThrowable instanceof InvocationTargetException) {
		// unwrap the reflection target exception
		Throwable target = ((InvocationTargetException) _causalThrowable).getTargetException();

		// print again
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

} // end of class ObnonorException
