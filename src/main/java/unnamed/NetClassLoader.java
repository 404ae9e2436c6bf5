package unnamed;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.mco.BeanLoader;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches classes and resources from the server under "ClientClassLoader/". loadClass asks the
 * parent first and reaches findClass only for names the parent cannot load.
 */
public class NetClassLoader extends ClassLoader implements BeanLoader {
	private ClientSessionImpl session;

	/**
	 * NetClassLoader
	 * @param session the client session used to reach the server
	 * @param parent the parent class loader
	 */
	public NetClassLoader(ClientSessionImpl session, ClassLoader parent) {
		super(parent);
		this.session = session;
	}

	/**
	 * getClassLoader
	 * @return the class loader used by this instance creator
	 */
	public ClassLoader getClassLoader() {
		return this;
	}


	/**
	 * loadBean
	 * @param clsName the class name
	 * @return an instance
	 * @throws ClassNotFoundException if the class cannot be loaded
	 */
	public Object loadBean(java.lang.String clsName)
		throws java.lang.ClassNotFoundException,
		java.lang.IllegalAccessException,
		java.lang.InstantiationException {

		// The class needs an accessible no-argument constructor.
		return getClassLoader().loadClass(clsName).newInstance();
	}

	/**
	 * getResourceAsStream
	 * @param resourceName - the name of the resource
	 * @return an InputStream of the resource
	 */
	public InputStream getResourceAsStream (String resourceName) {
		// first try in our parent
		InputStream in =   getParent().getResourceAsStream(resourceName);
		if (in != null) {
			return in;
		}

		//now try to get from server
		HttpRequest request = session.getNetService().createHttpRequest("ClientClassLoader/" + resourceName);
		if (request == null) {
			return null;
		}
		try {
			HttpResponse response =
				session.getNetService().retrieve(request);
			if (response == null) {
				return null;
			}
			//got the resource. Now turn it into a stream
			byte[] blob = response.getContent();
			// Null content makes this constructor throw, and the catch below turns that into null.
			return new ByteArrayInputStream(blob);
		}
		catch (Exception e) {
		}

		// Any failure to fetch ends here, with the same result as a resource that does not exist.
		return null;
	}

	/**
	 * findClass
	 * @param name - the name of the class to find
	 */
	public Class findClass(String name)
		throws ClassNotFoundException {
		// For example, "a.b.C" becomes "a/b/C.class", and a nested "a.b.C$D" becomes
		// "a/b/C$D.class".
		String fileName = name.replace('.', '/');
		fileName += ".class";
		
		HttpRequest request = session.getNetService().createHttpRequest("ClientClassLoader/" + fileName);
		try {
			HttpResponse response =
				session.getNetService().retrieve(request);
			if (response == null) {
				throw new ClassNotFoundException(name);
			}

			byte[] blob = response.getContent();
			if (blob != null) {
				return this.defineClass(name, blob, 0, blob.length);
			}
			else {
				throw new ClassNotFoundException(name);
			}
		}
		catch (Exception e) {
			// Exceptions are reduced to a ClassNotFoundException carrying only the name. Errors
			// from defineClass, such as ClassFormatError, are not Exceptions and pass through
			// unchanged.
			throw new ClassNotFoundException(name);
		}
	}

	/**
	 * findResource
	 * @param resourceName - name of the resource
	 * @return the URL object representing this resource
	 */
	 protected URL findResource(String resourceName) {
		 try {
			 // The URL is only built here. Whether the server has the resource is not checked.
			 return session.getNetService().createFullyQualifiedUrl("ClientClassLoader/" + resourceName);
		 } catch (MalformedURLException e) {
			 e.printStackTrace();
		 }
		 return null;
	 }

}
