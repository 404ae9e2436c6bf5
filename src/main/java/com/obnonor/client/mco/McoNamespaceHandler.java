package com.obnonor.client.mco;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.xml.DocumentHandler;
import com.obnonor.client.xml.InvalidXmlException;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.exceptions.ObnonorException;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.ElementImpl;
import com.obnonor.xml.NamespaceHandler;

import java.util.Vector;

/**
  Receives &lt;declarations&gt; blocks, creates entries in Obnonor's container
  registry for each declared MCO, and fires an <tt>onLoad</tt> event for
  those beans that declare onLoad functions.
*/
public class McoNamespaceHandler extends NamespaceHandler {
	private static final String DECLARATIONS = "declarations";
	private static final String EXECUTE = "execute";
	private static final String ID = "id";
	private static final String SOURCE = "src";
	private static final String ON_LOAD = "onLoad";
  private static final String MCO = "mco";

	public boolean isTagHandled (String tagName) {
		return DECLARATIONS.equals(tagName) || EXECUTE.equals(tagName) | MCO.equals (tagName);
	}

	/**
	 * The registry is cast to DocumentHandler to reach the session, and the unknown tag is
	 * reported there rather than thrown.
	 */
	public void handleUnknownTagInNamespace (String ns, String tagName, DocumentRegistry registry) throws ObnonorException {
		DocumentHandler d = (DocumentHandler) registry;
		ClientSessionImpl clientSession = (ClientSessionImpl) d.getClientSession();

		clientSession.handleException (11, new InvalidXmlException ("unhandledTagInNamespace", new String[] {ns, tagName}));
	}

	public void receiveDispatch (Element element, DocumentRegistry provider) {

		// Pushed before the try and popped in finally, so the state is restored even if a handler
		// throws.
		ThreadBasedSynchronizer.pushSynchronizationState (true);
		try {
			DocumentHandler d = (DocumentHandler) provider;
			ClientSessionImpl clientSession = (ClientSessionImpl) d.getClientSession();
			
			String name = element.getLocalName();
			
			if (name.equals(DECLARATIONS)) {
				handleDeclarationBlock (element, clientSession);
			} else if (name.equals(EXECUTE)) {
				handleExecute (element, clientSession);
			} else if (name.equals(MCO)) {
				// A standalone mco tag is wrapped in a one-element Vector with no declarations
				// element. That null is only used in the error message for non-element children,
				// which cannot occur here.
				Vector v = new Vector(1);
				v.addElement(element);
				handleDelcarationsBlockChildrend(null, v, clientSession);
			} else {
				clientSession.handleException (11, 
  					new InvalidXmlException ("badTag", 
  						new String[] { DECLARATIONS, name, String.valueOf(element.getLocalName()), String.valueOf(element.getParent())}));
			} 
			
		} finally {
			ThreadBasedSynchronizer.popSynchronizationState (true);
		}
	}

	private void handleExecute (Element e, ClientSessionImpl session) {
		String mcoString = e.getFirstTextChild().trim();
		if (!mcoString.startsWith("mco://")) {
			mcoString = "mco://" + mcoString;
		}
		session.getEventHandler().fireEvent (EXECUTE, mcoString, e, null);
	}

	private void handleDelcarationsBlockChildrend (Element declarationsElement, Vector children, ClientSessionImpl session) {
		McoContainer beanContainer = session.getMcoContainer();

		// First pass through the element children, adding beans to the
		// bean container. This is a separate loop so that the subsequent
		// loop for actually initializing properties will be able to set
		// references between beans without regard to ordering in the
		// original XML document.
		Vector goodChildren = new Vector();

		for (int i=0; i<children.size(); i++) {
			Object o = children.elementAt(i);
			if (o instanceof Element) {
				Element mcoTag = (Element) o;
				if (!MCO.equals (mcoTag.getLocalName())) {
					session.handleException (11, 
  					new InvalidXmlException ("badTag", 
  						new String[] { MCO, mcoTag.getLocalName(), InvalidXmlException.toString(mcoTag), InvalidXmlException.toString(mcoTag.getParent())}));
				} else {
					String id = mcoTag.getAttribute(ID);
					// An id that ElementImpl reports as generated is rejected the same way as a
					// missing one.
					if (id == null || ElementImpl.isGeneratedId (id)) {
						session.handleException (11, 
		   				new InvalidXmlException ("invalidXmlMissingAttribute", 
		   					new String[] {ID, String.valueOf(mcoTag), InvalidXmlException.toString(mcoTag.getParent())}));
					} else {
		        String source = mcoTag.getAttribute(SOURCE);
		        if (source == null) {
							session.handleException (11, 
			   				new InvalidXmlException ("invalidXmlMissingAttribute", 
			   					new String[] {SOURCE, String.valueOf(mcoTag), InvalidXmlException.toString(mcoTag.getParent())}));
		        } else {
	            // A bean already registered under this id is removed by value before loading. If
	            // loadBean then fails, the old bean stays removed and the tag is skipped by
	            // continue.
	            Object bean = session.getMcoContainer().getMco (id);
		    			if (bean != null) {
		    				session.getMcoContainer().removeMco(bean);
		    			}
							try {
								bean = session.getBeanLoader().loadBean (source);
							} catch (Exception ex) {
								session.handleException (11, ex);
								continue;
							}
							// Only tags whose bean loaded and registered are kept in goodChildren,
							// so the later passes never meet a rejected tag.
							beanContainer.addMco (id, bean);
							goodChildren.addElement(o);
		        } // End if
		      } // End if
				} // End if
			} else {
  			session.handleException (11, 
  					new InvalidXmlException ("expectedElementChild", 
  						new String[] {String.valueOf(o), InvalidXmlException.toString (declarationsElement)}));
			} // End if
		} // End for


		// Populate bean properties. We wait until the container has been
		// filled with beans so that properties can refer to other beans
    BeanReader beanReader = new BeanReader (beanContainer);
		// Beans are looked up again by id. If two tags share id "a", the second load replaces the
		// first in the container, and both tags read their definitions into that same later bean.
		// An InvalidXmlException from one bean is reported without stopping the others.
		for (int i=0; i<goodChildren.size(); i++) {
			Element mcoTag = (Element) goodChildren.elementAt(i);

			String id = mcoTag.getAttribute (ID);
			Object bean = beanContainer.getMco (id);

			try {
				beanReader.readBeanDefinition (bean, mcoTag);  
			} catch (InvalidXmlException ex) {
				session.handleException (11, ex);
			} // End try/catch
		} // End for


		// Runs only after every definition has been read, so an onLoad handler sees its own and
		// other beans fully populated. The event carries the onLoad text, no element and a
		// ClientEvent wrapping the bean.
		for (int i=0; i<goodChildren.size(); i++) {

			Element mcoTag = (Element) goodChildren.elementAt(i);

	    String onload = mcoTag.getAttribute (ON_LOAD);
			if (onload != null) {
				String id = mcoTag.getAttribute(ID);
				Object bean = beanContainer.getMco(id);
				session.getEventHandler().fireEvent (ON_LOAD, onload, null, new ClientEvent(bean));
			} // End if
		} // End for

	}

	/**
	 * All children are passed, text included, and the first pass reports any non-element child.
	 */
	private void handleDeclarationBlock (Element e, ClientSessionImpl session) {
	  handleDelcarationsBlockChildrend (e, e.getChildren(), session);
	}

}
