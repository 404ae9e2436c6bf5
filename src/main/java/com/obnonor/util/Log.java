package com.obnonor.util;

/**
* The interface for the wrapping class around a logging implementation.
* <p>
* This interface should be implemented by classes that perform
* serious logging.  Code that only needs to do simple, boring debugging
* should continue using the println() methods from the System.err
* print writer.
 *
 * @see LogFactory
*/
public interface Log
{
	/**
	* Returns the debug status of this object.
	*/
	public boolean isDebug();
	
	/**
	* Sets the debug status of this object, which decides
	* whether <code>debug</code> messages are output.
	*/
	public void setDebug( final boolean debug );

	/**
	* Outputs a debug message, but only if the Log
	* isDebug.
	*/
	public void debug( final String msg );

	/**
	* Outputs informative message.
	*/
	public void info( final String msg );

	/**
	* Outputs an improper message that was
	* kicked to us. Not necessarily the same
	* as an exception in that it did not occur
	* at some dynamic time in the code but rather
	* at a publically documented response point.
	*/
	public void error( final String msg );
	
	/**
	* Outputs a fatal exception, one which has occurred
	* as a result of code running out of control.
	*/
	public void exception(final Throwable ex);
	
	/**
	* Outputs an exception along with an accompanying message.
	*/
	public void exception(final String msg, final Throwable ex);
}
