/*
 * Connects thread-helper callbacks to a NetServiceListener. When a background invocation completes
 * or fails, it looks up requestCompleted or requestFailed by reflection and queues that call on
 * the client session's UI update queue, so the listener runs there and not on the calling thread.
 * Both paths build a request key from the invoked method's name and its first argument. With a
 * null listener, both callbacks do nothing.
 */
package com.obnonor.client.netservice.impl;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.client.util.ThreadHelperListener;

import java.lang.reflect.Method;

public class NetServiceListenerAdaptor implements ThreadHelperListener {

	private NetServiceListener _adaptor = null;
	private ClientSessionImpl _clientSessionImpl = null;

	public NetServiceListenerAdaptor(final NetServiceListener l,
			final ClientSessionImpl clientSessionImpl) {
		_adaptor = l;
		_clientSessionImpl = clientSessionImpl;
	}

	public void invocationCompleted(final Method method,
			final Object[] parameters, final Object returnValue) {

		if (_adaptor != null) {
			try {

				// The key names the request for the listener, for example "fetch:abc".
				String key = constructKey(method, parameters);

				// The parameter types must match requestCompleted(String, HttpResponse) exactly,
				// or getMethod throws NoSuchMethodException, which is only printed, and no call is
				// queued.
				Method m = (netServiceListenerClass == null ? (netServiceListenerClass = loadClass("com.obnonor.client.netservice.NetServiceListener")) : netServiceListenerClass).getMethod("requestCompleted",
						new Class[] {

								stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass, httpResponseClass
										== null ? (httpResponseClass = loadClass("com.obnonor.client.netservice.HttpResponse")) : httpResponseClass

						});

				// returnValue is passed as the HttpResponse argument unchanged.
				_clientSessionImpl.getUiUpdateQueue().invokeLater(_adaptor, m,
						new Object[] { key, returnValue });

			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}

	public void invocationFailed(final Method method, final Object[] parameters,
			final Throwable exception) {
		if (_adaptor != null) {
			try {
				String key = constructKey(method, parameters);

				Method m = (netServiceListenerClass == null ? (netServiceListenerClass = loadClass("com.obnonor.client.netservice.NetServiceListener")) : netServiceListenerClass).getMethod(
									"requestFailed",
									new Class[] {
											stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass, netServiceExceptionClass == null ? (netServiceExceptionClass = loadClass("com.obnonor.client.netservice.NetServiceException")) : netServiceExceptionClass});

				// Any other Throwable is wrapped in a NetServiceException, so requestFailed always
				// receives that type.
				if (exception instanceof NetServiceException) {
					_clientSessionImpl.getUiUpdateQueue().invokeLater(_adaptor,
							m,
							new Object[] { key,	(NetServiceException) exception });
				} else {
					_clientSessionImpl.getUiUpdateQueue().invokeLater(_adaptor,
							m,
							new Object[] { key, new NetServiceException(exception) });
				}

			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Example: method fetch with first parameter "abc" gives "fetch:abc", and an HttpRequest adds
	 * its URI instead. A null, missing or other first parameter leaves only the method name.
	 */
	private String constructKey(final Method method, final Object[] parameters) {
		String key = method.getName();
		if (parameters != null && parameters.length > 0
				&& parameters[0] != null) {
			Object o = parameters[0];
			if (o instanceof String) {
				key = key + ":" + (String) o;
			} else if (o instanceof HttpRequest) {
				key = key + ":" + ((HttpRequest) o).getUri();
			}
		}

		return key;
	}

	static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException classnotfoundexception) {
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}

	/**
	 * Each Class is cached after its first load, so later reflective lookups reuse it.
	 */
	static Class stringClass;
	static Class httpResponseClass;
	static Class netServiceListenerClass;
	static Class netServiceExceptionClass;

}
