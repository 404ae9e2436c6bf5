/*
 * Chooses and builds the Continuum receiver and dispatcher for a ContinuumFactoryConfig. An
 * explicit old-IO setting wins; the receiver also falls back to old IO whenever a multicast
 * address is configured. Otherwise the NIO implementations are used if java.nio.ByteBuffer can be
 * loaded. That check runs once and its result is kept in static flags. The NIO classes are loaded
 * by name and built through their constructor that takes the config, and any reflective failure
 * becomes a ContinuumComponentCreationException carrying the class name.
 */
package com.obnonor.server.messaging.continuum;

import com.obnonor.server.messaging.MessagingConstants;
import com.obnonor.server.messaging.continuum.oio.ContinuumDispatcherImpl;
import com.obnonor.server.messaging.continuum.oio.ContinuumReceiverImpl;
import com.obnonor.util.ResourceDictionary;

import java.lang.reflect.Constructor;

/**
 * factory class for creating pluggable {@link ContinuumDispatcher} and {@link ContinuumReceiver}
 * implementations.  The implementations returned are based on both the availability of NIO and the
 * properties defined in the given config.
 * 
 */
public class ContinuumComponentFactory implements MessagingConstants {
	/**
	 * Loading this class succeeds only where NIO exists, so canUseNio treats it as the probe.
	 */
	private static final String BYTE_BUFFER_CLASS = "java.nio.ByteBuffer";
	/**
	 * Naming the NIO classes as strings keeps any direct reference to them out of this class; they
	 * are reached only through reflection in createNioReceiver and createNioDispatcher.
	 */
	private static final String NIO_DISPATCHER_CLASS = "com.obnonor.server.messaging.continuum.nio.ContinuumDispatcherImpl";
	private static final String NIO_RECEIVER_CLASS = "com.obnonor.server.messaging.continuum.nio.ContinuumReceiverImpl";
	private static final String CREATING_NIO_RECEIVER = "creatingNioReceiver";
	private static final String CREATING_NIO_DISPATCHER = "creatingNioDispatcher";
	private static final String CREATING_OIO_RECEIVER = "creatingOioReceiver";
	private static final String CREATING_OIO_DISPATCHER = "creatingOioDispatcher";

	/**
	 * s_firstRun marks whether the NIO probe is still pending, and s_canUseNio holds its result
	 * afterwards; both are read and written only inside the synchronized canUseNio.
	 */
	private static boolean s_firstRun = true;
	private static boolean s_canUseNio = false;

	/**
	 * creates a {@link ContinuumReceiver} for the given config. The old IO
	 * implementation is used when requested, when a multicast address is set
	 * or when NIO is not available.
	 *
	 * @param config - the continuum config object.
	 * @return ContinuumReceiver - the receiver
	 */
	public static ContinuumReceiver getContinuumReceiver( ContinuumFactoryConfig config) {
		if ( config.shouldUseOldIO()) {
			if ( s_log.isDebug())
				s_log.debug( ResourceDictionary.getMessage( CREATING_OIO_RECEIVER, ((continuumComponentFactoryClass == null) ? (continuumComponentFactoryClass = classForName("com.obnonor.server.messaging.continuum.ContinuumComponentFactory")) : continuumComponentFactoryClass)));
			return new ContinuumReceiverImpl( config);
		}

		// A configured multicast address forces the old IO receiver even when NIO is available;
		// getContinuumDispatcher has no such check, so it can still return the NIO dispatcher.
		if (config.getMulticastAddress() != null) {
			if ( s_log.isDebug())
				s_log.debug( ResourceDictionary.getMessage( CREATING_OIO_RECEIVER, ((continuumComponentFactoryClass == null) ? (continuumComponentFactoryClass = classForName("com.obnonor.server.messaging.continuum.ContinuumComponentFactory")) : continuumComponentFactoryClass)));
			return new ContinuumReceiverImpl( config);
		}

		if ( canUseNio())
			return createNioReceiver( config);

		if ( s_log.isDebug())
			s_log.debug( ResourceDictionary.getMessage( CREATING_OIO_RECEIVER, ((continuumComponentFactoryClass == null) ? (continuumComponentFactoryClass = classForName("com.obnonor.server.messaging.continuum.ContinuumComponentFactory")) : continuumComponentFactoryClass)));
		return new ContinuumReceiverImpl( config);
	}

	/**
	 * creates a {@link ContinuumDispatcher} for the given config. The old IO
	 * implementation is used when requested or when NIO is not available.
	 * 
	 * @param config - the continuum config object.
	 * @return ContinuumDispatcher - the dispatcher
	 */
	public static ContinuumDispatcher getContinuumDispatcher( ContinuumFactoryConfig config) {
		if ( config.shouldUseOldIO()) {
			if ( s_log.isDebug())
				s_log.debug( ResourceDictionary.getMessage( CREATING_OIO_DISPATCHER, ((continuumComponentFactoryClass == null) ? (continuumComponentFactoryClass = classForName("com.obnonor.server.messaging.continuum.ContinuumComponentFactory")) : continuumComponentFactoryClass)));
			return new ContinuumDispatcherImpl( config);
		}

		if ( canUseNio())
			return createNioDispatcher( config);

		if ( s_log.isDebug())
			s_log.debug( ResourceDictionary.getMessage( CREATING_OIO_DISPATCHER, ((continuumComponentFactoryClass == null) ? (continuumComponentFactoryClass = classForName("com.obnonor.server.messaging.continuum.ContinuumComponentFactory")) : continuumComponentFactoryClass)));
		return new ContinuumDispatcherImpl( config);
	}

	/**
	 * Being synchronized makes the first-run check, the probe and the flag writes happen as one
	 * step, so concurrent first callers run the probe once and all see the same result.
	 */
	private synchronized static boolean canUseNio() {
		if ( s_firstRun) {
			try {
				Class.forName( BYTE_BUFFER_CLASS);
				s_canUseNio = true;
			}
			catch ( Throwable t) {
				s_canUseNio = false;
			}

			// The flag is cleared after success or failure alike, so a failed probe is not retried
			// and later calls return the cached false.
			s_firstRun = false;
		}

		return s_canUseNio;
	}

	private static ContinuumReceiver createNioReceiver( ContinuumFactoryConfig config) {
		if ( s_log.isDebug())
			s_log.debug( ResourceDictionary.getMessage( CREATING_NIO_RECEIVER, ((continuumComponentFactoryClass == null) ? (continuumComponentFactoryClass = classForName("com.obnonor.server.messaging.continuum.ContinuumComponentFactory")) : continuumComponentFactoryClass)));

		Object receiver = null;

		try {
			Constructor constr;
			Class c = Class.forName( NIO_RECEIVER_CLASS);
			// Looks up a public constructor taking exactly one ContinuumFactoryConfig; an NIO
			// class without one throws NoSuchMethodException, which the catch below wraps.
			constr = c.getConstructor( (continuumFactoryConfigClass == null) ? (continuumFactoryConfigClass = classForName("com.obnonor.server.messaging.continuum.ContinuumFactoryConfig")) : continuumFactoryConfigClass);
			receiver = constr.newInstance( config);
			return (ContinuumReceiver) receiver;
		}
		catch ( Exception e) {
			// Catching Exception also wraps InvocationTargetException from the constructor and a
			// ClassCastException from the cast; Errors are not caught and propagate unchanged.
			throw new ContinuumComponentCreationException( ContinuumComponentCreationException.CLASS_INSTANTIATION_FAILURE, NIO_RECEIVER_CLASS, e);
		}
	}

	private static ContinuumDispatcher createNioDispatcher( ContinuumFactoryConfig config) {
		if ( s_log.isDebug())
			s_log.debug( ResourceDictionary.getMessage( CREATING_NIO_DISPATCHER, ((continuumComponentFactoryClass == null) ? (continuumComponentFactoryClass = classForName("com.obnonor.server.messaging.continuum.ContinuumComponentFactory")) : continuumComponentFactoryClass)));

		try {
			Constructor constr;
			Class c = Class.forName( NIO_DISPATCHER_CLASS);
			constr = c.getConstructor( (continuumFactoryConfigClass == null) ? (continuumFactoryConfigClass = classForName("com.obnonor.server.messaging.continuum.ContinuumFactoryConfig")) : continuumFactoryConfigClass);
			// The explicit one-element array passes the same single argument as the varargs call
			// in createNioReceiver.
			Object dispatcher = constr.newInstance(new Object[] { config });
			return (ContinuumDispatcher) dispatcher;
		}
		catch ( Exception e) {
			throw new ContinuumComponentCreationException( ContinuumComponentCreationException.CLASS_INSTANTIATION_FAILURE, NIO_DISPATCHER_CLASS, e);
		}
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so it can
	 * be called inside the inline conditional expressions above with no try block.
	 */
	static Class classForName( String className) {
		try {
			return Class.forName( className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError( e.getMessage());
		}
	}

	/**
	 * Filled lazily by those conditional expressions without locking; if two threads race, both
	 * call classForName and store the same Class object, so the outcome does not change.
	 */
	static Class continuumComponentFactoryClass;
	static Class continuumFactoryConfigClass;
}
