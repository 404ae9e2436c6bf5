/*
 * Static factory methods that each build a new concrete object and return it as an interface or
 * base type; the private constructor keeps the class from being instantiated.
 */
package unnamed;

import com.obnonor.client.netservice.HttpRequest;

/**
 * Factory methods for the network service objects.
 */
public class ComponentFactory {
	
	private ComponentFactory() {
	}
	
	public static HttpService createHandler() {
		return new HttpFetcher();
	}
	
	public static NetCallback createSink() {
		return new DefaultSink();
	}
	
	public static HttpRequest createRequest() {
		return new DefaultRenderer();
	}
	
	public static Codec createCodec() {
		return new RequestQueue();
	}
	
	public static HttpResponseBuilder createRenderer() {
		return new DefaultRenderer();
	}
	
	public static HttpResponseHandler createLayouter() {
		return new ResponseList();
	}
	
	/**
	 * Type 1 yields the createRenderer object; any other value, such as 0 or 2, casts the
	 * createLayouter object to HttpResponseBuilder.
	 */
	public static HttpResponseBuilder createRendererFor(int typeOfRendering) {
		if (typeOfRendering == 1) {
			return createRenderer();
		}
		return (HttpResponseBuilder) createLayouter();
	}
}
