/*
 * Container whose lookup by name goes to the session's document registry; its other members store
 * nothing and answer null, false or zero.
 */
package unnamed;

import com.obnonor.client.ClientSession;
import com.obnonor.client.mco.Container;

public class DocumentContainer extends Container {
	public DocumentContainer(ClientSession s) {
		super(s);
	}
	public Object get(String name) {
		// The name is handed straight to findDocument, so each call reads the registry as it is
		// then.
		return getSession().getDocumentRegistry().findDocument(name);
	}
	public Object put(String name, Object obj){
		return null;
	}
	public String getName(Object obj){
		return null;
	}
	public String[] getNames(){
		return null;
	}
	public boolean containsValue(Object obj){
		return false;
	}
	public boolean removeValue(Object obj){
		return false;
	}
	public Object remove(String name){
		return null;
	}
	public Object[] getObjects(){
		return null;
	}
	public int size() {
		return 0;
	}
}
