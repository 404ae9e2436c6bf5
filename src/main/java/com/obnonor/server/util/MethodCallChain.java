package com.obnonor.server.util;

import com.obnonor.server.services.ServiceManager;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Calls a chain of methods starting from a service found by name. Example: "users.find.getName"
 * calls find() on service "users", then getName() on its result.
 */
public class MethodCallChain implements Serializable {
	private String _methodChain = null;
	private List _argumentArraySequence = null;
	private List _methodNameList = null;
	
	/**
	* Creates a new instance of a MethodCallChain
	* 
	* @param methodChain
	*            The string representation of the method chain, with the
	*            service name and the method names separated by "."
	*            serviceName.methodName1.methodName2....
	* @param argumentList
	*            A list corresponding to the method calls in the method call
	*            chain. For each method in the chain, this list should contain
	*            an array of objects to be passed to the method. The number of
	*            entries in the list musth match the number of method calls in
	*            the method call chain. If it does not, an exception will be thrown.
	*            A null or empty list means no arguments for every method.
	* 
	* @exception MethodCallException
	*                If the number of method calls does not match or if the chain
	*                is malformed.
	*/
	public MethodCallChain(String methodChain, List argumentList) throws MethodCallException {
		_methodChain = methodChain;
		_argumentArraySequence = argumentList;
		_methodNameList = new ArrayList();

		extractMethodNames();

		if (_methodNameList == null || _methodNameList.size() == 0) {
			throw new MethodCallException(MethodCallException.NO_METHODS_FOUND, methodChain);
		}
		
		// After this block, every method has exactly one argument array, even when the caller
		// passed none.
		if (argumentList == null || argumentList.size() == 0){
			// set up empty argument arrays for every method
			_argumentArraySequence = new ArrayList();
			for (int i = 0; i < _methodNameList.size(); i++) {
				_argumentArraySequence.add(new Object[]{});
			}
		}
		
		if (_methodNameList.size() != _argumentArraySequence.size()) {
			throw new MethodCallException(MethodCallException.METHODS_NUM_DIFFERS_FROM_ARG_ARRAYS, new String[] {
			String.valueOf(_methodNameList.size()), String.valueOf(_argumentArraySequence.size())
			});
		}
	}

	/**
	 * Gets the method chain represented by this instance
	 * 
	 * @return The method chain
	 */
	public String getMethodChain() {
		return _methodChain;
	}

	/**
	 * Executes the method chain represented by this instance.
	 * @return
	 * 		  returns the result of the last function called in the chain
	 *        
	 * @exception MethodCallException
	 * 		  If a target is null, or a method can not be found, accessed
	 * 		  or throws an exception.
	 */
	public Object execute() throws MethodCallException {
		// The constructor ensures at least one method name, so the chain contains a "." here.
		String serviceName = extractServiceName();
		
		Object targetObject = ServiceManager.getServiceByName(serviceName);

		Object returnValue = null;
		Method method = null;
		String methodName;
		Object[] args;

		for (int i = 0; i < _methodNameList.size(); i++) {
			methodName = (String) _methodNameList.get(i);
			args = (Object[]) _argumentArraySequence.get(i);

			try {
				// Only the first target is the service. A null return from any call but the last
				// fails on the next step; a null from the last call is returned.
				if (targetObject == null) {
					throw new MethodCallException(MethodCallException.NULL_INVOCATION_TARGET, new String[] {
					getMethodChain(), String.valueOf(i), methodName
					});
				}

				method = findMethod(targetObject, methodName, args);

			} catch (NoSuchMethodException e) {
				throw new MethodCallException(MethodCallException.NO_SUCH_METHOD, new String[] {
				String.valueOf(i), methodName, targetObject.getClass().getName()
				}, e);
			}

			try {
				returnValue = method.invoke(targetObject, args);
				// Each result becomes the target of the next call.
				targetObject = returnValue;
			} catch (IllegalAccessException e) {
				throw new MethodCallException(MethodCallException.ILLEGAL_ACCESS, new String[] {
				String.valueOf(i), methodName, targetObject.getClass().getName()
				}, e);
			} catch (InvocationTargetException e) {
				throw new MethodCallException(MethodCallException.METHOD_THREW_EXCEPTION, new String[] {
				String.valueOf(i), methodName, targetObject.getClass().getName()
				}, e);
			}
		}

		return returnValue;
	}

	public String toString() {
		return new StringBuffer().append("[MethodChain:").append(_methodChain).append("]").toString();
	}

	private String extractServiceName() {
		
		String serviceName = _methodChain.substring(0, _methodChain.indexOf("."));
		
		return serviceName;
	}
	
	private void extractMethodNames() throws MethodCallException {
		// StringTokenizer skips empty tokens, so "svc..m" yields the single method "m".
		StringTokenizer tok = new StringTokenizer(_methodChain, ".");
		String method;

		// skip the service name
		if (tok.hasMoreTokens()) {
			tok.nextToken();
		} else {
			throw new MethodCallException(MethodCallException.MALFORMED, _methodChain);
		}

		while (tok.hasMoreTokens()) {
			method = tok.nextToken();
			_methodNameList.add(method);
		}
	}

	private Method findMethod(Object target, String methodName, Object[] args) throws NoSuchMethodException {
		// Only public methods, inherited ones included, are searched. The first one whose name,
		// argument count and argument types match is taken. getMethods returns methods in no fixed
		// order, so with two matching overloads either one may be chosen.
		Method[] methods = target.getClass().getMethods();
		Method method = null;
		boolean found = false;

		for (int i = 0; i < methods.length; i++) {
			method = methods[i];
			if (method.getName().equals(methodName)) {
				Class[] parameterTypes = method.getParameterTypes();
				if (isMatch(parameterTypes, args)) {
					found = true;
					break;
				}
			}
		}

		if (!found) {
			throw new NoSuchMethodException(methodName);
		}

		return method;
	}

	private boolean isMatch(Class[] parameterTypes, Object[] args) {
		if (parameterTypes.length != args.length)
			return false;

		for (int i = 0; i < parameterTypes.length; i++) {
			Object arg = args[i];
			Class type = parameterTypes[i];

			// A null argument matches any non-primitive parameter, since null cannot be passed as
			// a primitive.
			if (arg == null) {
				if (type.isPrimitive()) {
					return false;
				}
			} else if (!type.isAssignableFrom(arg.getClass())) {
				return false;
			}
		}

		return true;
	}
}
