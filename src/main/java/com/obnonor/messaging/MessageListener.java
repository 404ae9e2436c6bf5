package com.obnonor.messaging;

import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.io.Serializable;

/**
 * Listener for published messages. Each onMessage method only logs that
 * the message was not handled; subclasses override the ones they need.
 */
public abstract class MessageListener {
	/**
	 * Resource key shared by every default handler; the three arguments are the data type name,
	 * the topic and the listener class.
	 */
	private static final String MSG_RECEIVED_UNHANDLED = "unhandled";

	private static final Log s_log = LogFactory.getLog("Messaging");

	/**
	 * onMessage is called whenever a the message has been published. Use this method 
	 * definition if the published data is a Document.
	 * @param topic String the channel that message was published on.
	 * @param doc the data published.
	 */
	public void onMessage(String topic, Document doc) {
		// The default only logs at info level, so a message of a type the subclass did not
		// override is dropped without an error.
		String msg = ResourceDictionary.getMessage(
				MSG_RECEIVED_UNHANDLED, 
				MessageListener.class,
				new String[] {"Document", topic, this.getClass().getName()});
		s_log.info(msg);
	}
	
	/**
	 * onMessage is called whenever a the message has been published. Use this method 
	 * definition if the published data is an Element.
	 * @param topic String the channel that message was published on.
	 * @param msg the data published.
	 */
	public void onMessage(String topic, Element msg) {
		// The Element overload is distinct from the Document one, so overriding one does not cover
		// the other.
		String errMsg = ResourceDictionary.getMessage(
				MSG_RECEIVED_UNHANDLED, 
				MessageListener.class,
				new String[] {"Element", topic, this.getClass().getName()});
		s_log.info(errMsg);
	}

	/**
	 * onMessage is called whenever a the message has been published. Use this method 
	 * definition if the published data is a Serializable object.
	 * @param topic String the channel that message was published on.
	 * @param serializable the data published.
	 */
	public void onMessage(String topic, Serializable serializable) {
		String msg = ResourceDictionary.getMessage(
				MSG_RECEIVED_UNHANDLED, 
				MessageListener.class,
				new String[] {"Serializable", topic, this.getClass().getName()});
		s_log.info(msg);
	}

	/**
	 * onMessage is called whenever a the message has been published. Use this method 
	 * definition if the published data is an XmlSerializable object.
	 * @param topic String the channel that message was published on.
	 * @param xmlSerializable the data published.
	 */
	public void onMessage(String topic, XmlSerializable xmlSerializable) {
		// Overload resolution uses the static argument type, so an object that is both
		// Serializable and XmlSerializable needs a cast to pick one.
		String msg = ResourceDictionary.getMessage(
				MSG_RECEIVED_UNHANDLED, 
				MessageListener.class,
				new String[] {"XmlSerializable", topic, this.getClass().getName()});
		s_log.info(msg);

	}

	/**
	 * onMessage is called whenever a the message has been published. Use this method 
	 * definition if the published data is a byte array.
	 * @param topic String the channel that message was published on.
	 * @param bytes tbe data published.
	 */
	public void onMessage(String topic, byte[] bytes) {
		// The type label is given literally because byte arrays have no readable class name.
		String msg = ResourceDictionary.getMessage(
				MSG_RECEIVED_UNHANDLED, 
				MessageListener.class,
				new String[] {"byte[]", topic, this.getClass().getName()});
		s_log.info(msg);
		
	}

	/**
	 * onMessage is called whenever a the message has been published. Use this method 
	 * definition if the published data is a String.
	 * @param topic String the channel that message was published on.
	 * @param data the data published.
	 */
	public void onMessage(String topic, String data) {
		String msg = ResourceDictionary.getMessage(
				MSG_RECEIVED_UNHANDLED, 
				MessageListener.class,
				new String[] {"String", topic, this.getClass().getName()});
		s_log.info(msg);
	}
}
