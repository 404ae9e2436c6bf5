/*
 * Asynchronous log consumer that emails log events at or above a configured level. The constructor
 * reads its settings from an XML element by XPath: recipients, SMTP host (required), sender,
 * credentials, extra JavaMail properties, MIME type, subject and body formats, and level. sendMail
 * builds one Session, Transport and MimeMessage on the first send and reuses them afterwards,
 * resetting content, subject and date each time. The transport stays connected while size() is
 * nonzero and is closed once it reaches zero, either after a send or when a below-level event
 * arrives.
 */
package com.obnonor.server.log;

import com.obnonor.common.log.AsynchronousLogConsumer;
import com.obnonor.common.log.LogEvent;
import com.obnonor.common.log.Logger;
import com.obnonor.server.util.PerformanceMeterImpl;
import com.obnonor.server.util.StackUtils;
import com.obnonor.server.util.Token;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.Element;
import com.obnonor.xml.xpath.Text;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class EmailLogConsumer extends AsynchronousLogConsumer
{
    // Metrics
    private static int                  s_instanceCount   = 0;
    /**
     * Shared by all instances; times the doConsume and sendMail paths.
     */
    private static final PerformanceMeterImpl PERF_METER        = new PerformanceMeterImpl("Log Event Emailer(" + s_instanceCount + ")");

    
    /**
     * Resource keys resolved through ResourceDictionary against this class.
     */
    private static final String MSG_MISSING_VALUE    = "missingConfigVal";
    private static final String MSG_MAIL_SEND_FAILURE = "sendFailure";

    private InternetAddress _fromAddress   = null;
    private MessageFormat   _mailFormat    = null;
    private MessageFormat   _subjectFormat = null;
    private Properties      _properties    = null;
    /**
     * Can hold InternetAddress objects from the configuration and lower-cased Strings from
     * addRecipient; sendMail accepts both.
     */
    private Set             _recipients    = new HashSet();
    private String          _host          = null;
    private String          _mimeType      = null;
    private String          _password      = null;
    private String          _username      = null;
    private short           _level         = Logger.ERROR;
    /**
     * Built lazily on the first send together with _message; set back to null by doShutdown.
     */
    private Transport       _transport     = null;
    private MimeMessage     _message       = null;

    /**
     * Order matters: setupHost and setupFromAddress must run before setupProperties, which copies
     * _host and _fromAddress, and _username must be read first so mail.user can be set. A missing
     * mail-host aborts construction with IllegalArgumentException.
     */
    public EmailLogConsumer(final Element consumer)
    {
        setupRecipients(consumer);
        setupHost(consumer);        
        setupFromAddress(consumer);

        _username      = getText("mail-username/text()", consumer);
        _password      = getText("mail-password/text()", consumer);
        setupProperties(consumer);

        _mimeType      = getText("mime-type/text()", consumer, "text/plain");
        // Both formats are filled in by LogEvent; the literals are used only when the element is
        // absent.
        _subjectFormat = new MessageFormat(getText("mail-subject-format/text()", consumer, "{0} - Obnonor Log Message"));
        _mailFormat    = new MessageFormat(getText("mail-message-format/text()", consumer, "[{0} ({4}): {3}]"));
        // The level text defaults to "error" and is turned into a numeric level by
        // Logger.evaluateLevel.
        _level         = Logger.evaluateLevel(getText("mail-level/text()", consumer, "error"));
    }

    /** ********************************************************** **/
    /** ******************* AsyncLogConsumer API ***************** **/
    /** ********************************************************** **/
    protected void doConsume(final LogEvent event)
    {
        Token t = PERF_METER.start("doConsume()");
        try
        {
            // Makes lookups that go through the thread's context class loader, as JavaMail's do,
            // resolve against this class's loader.
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            // A numeric comparison: any event whose type is at or above _level is mailed.
            if (event.getType() >= _level)
            {
                sendLogEvent(event);
            }
            else
            {
                // Event is below the mail level; close the transport if the queue is empty.
                closeTransportIfNeeded();
            }
        }
        finally
        {
            PERF_METER.stop(t);
        }
    }
    /**
     * References are dropped after the conditional close, so a later send would build a new
     * session and message.
     */
    protected void doShutdown() {
        closeTransportIfNeeded();
        _transport = null;
        _message   = null;
    }

    /** ********************************************************** **/
    /** ************************* Local API ********************** **/
    /** ********************************************************** **/
    public void addRecipient(final String recipient) {
        // Stored as a lower-cased String, while setupRecipients stores InternetAddress objects;
        // sendMail converts String entries to InternetAddress.
        _recipients.add(recipient.toLowerCase());
    }
    /**
     * Lower-cases the argument the same way addRecipient does, so the stored String entry is
     * found.
     */
    public void removeRecipient(final String recipient) {
        _recipients.remove(recipient.toLowerCase());
    }
    public Set getRecipients() {
        // Returns the live set rather than a copy.
        return _recipients;
    }

    /** ********************************************************** **/
    /** *********************** Private API ********************** **/
    /** ********************************************************** **/
    private void closeTransportIfNeeded()
    {
        // Closing only when size() is zero lets a burst of events share one connection. A close
        // failure is printed, not rethrown.
        if (_transport != null
            && _transport.isConnected()
            && size() == 0)
        {
            try {
                _transport.close();
            }
            catch (MessagingException e) {
                e.printStackTrace();
            }
        }
    }
    private void sendLogEvent(final LogEvent evt)
    {
        Token t = PERF_METER.start("sendMail()");
        try {
            // HTML or XML mime types get XML-encoded text; anything else, such as the default
            // text/plain, gets the plain log string.
            if ("text/html".equals(_mimeType)
                || "text/xml".equals(_mimeType))
            {
                sendMail(evt.getXmlEncodedLogString(_mailFormat),
                         evt.getXmlEncodedLogString(_subjectFormat));
            }
            else {
                sendMail(evt.getLogString(_mailFormat),
                         evt.getLogString(_subjectFormat));
            }
        }
        finally {
            PERF_METER.stop(t);
        }
    }
    private void sendMail(final String content, final String subject)
    {
        try {
            // Setup happens once, so the recipient list is fixed at the first send. With no
            // recipients nothing is built, _message stays null and the event is silently skipped.
            if (_transport == null
                && _recipients.size() > 0)
            {
                // _properties carries the configured properties plus mail.host, mail.user and
                // mail.from.
                Session session = Session.getInstance(_properties);
                _transport      = session.getTransport();
                _message        = new MimeMessage(session);

                _message.setFrom(_fromAddress);
                Iterator i = _recipients.iterator();
                while (i.hasNext()) {
                    Object r = i.next();
                    _message.addRecipient(MimeMessage.RecipientType.TO,
                                          r instanceof InternetAddress ? (InternetAddress)r : new InternetAddress((String)r));
                }
            }

            if (_message != null)
            {
                _message.setContent(content, _mimeType);
                _message.setSubject(subject);
                _message.setSentDate(new Date());

                // Reconnects if closeTransportIfNeeded closed the connection after an earlier
                // send.
                if (! _transport.isConnected())
                    _transport.connect(_host, _username, _password);

                // The message is sent over the connected _transport.
                _message.saveChanges();
                // saveChanges just above refreshes the headers before sending.
                _transport.sendMessage(_message, _message.getAllRecipients());
            }
            // Closes the connection here if nothing else is pending.
            closeTransportIfNeeded();
        }
        catch (Throwable t)
        {
            // Any failure, including a bad recipient String, is reported to stderr and swallowed,
            // so the event is dropped and later events are still attempted.
            System.err.println(ResourceDictionary.getMessage(MSG_MAIL_SEND_FAILURE,
                                                             EmailLogConsumer.class,
                                                             new String[]{ t.getMessage(), StackUtils.getStackTrace(t) }));
        }
    }
    /**
     * Only the first matching text node is used; with no match the default is returned, e.g. an
     * absent mime-type yields "text/plain".
     */
    private String getText(final String path, final Element context, final String def)
    {
        XPath   xpath = XPathFactory.createXPath(path);
        Vector  v     = xpath.evaluate(context);
        String  s     = def;
        if (v.size() != 0)
            s = ((Text)v.elementAt(0)).getText();
        
        return s;
    }
    private String getText(final String xpath, final Element context) {
        return getText(xpath, context, null);
    }

    private void setupProperties(final Element consumer)
    {
        _properties    = new Properties();
        XPath path     = XPathFactory.createXPath("properties/property");
        Vector v       = path.evaluate(consumer);        
        Enumeration e  = v.elements();

        while (e.hasMoreElements())
        {
            Element el = (Element) e.nextElement();
            // Each property element supplies its name and value attributes.
            _properties.setProperty(el.getAttribute("name"), el.getAttribute("value"));
        }

        // These are set after the configured properties, so they override any entries of the same
        // name; a configured mail.host is replaced by the mail-host text.
        _properties.setProperty("mail.host", _host);
        // mail.user is set only for a non-blank username.
        if (_username != null && _username.trim().length() > 0)
        {
            _properties.setProperty("mail.user", _username);
        }
        // Depends on setupFromAddress having produced a non-null _fromAddress.
        _properties.setProperty("mail.from", _fromAddress.getAddress());
    }

    private void setupHost(final Element consumer)
    {
        _host = getText("mail-host/text()", consumer);
        if (_host == null)
            throw new IllegalArgumentException(ResourceDictionary.getMessage(MSG_MISSING_VALUE, EmailLogConsumer.class,
                                                                             new String[]{ "smtp server host", "mail-host" }));
    }
    
    private void setupRecipients(final Element consumer)
    {
        XPath       recipients = XPathFactory.createXPath("recipient/text()");
        Enumeration e          = recipients.evaluate(consumer).elements();
        while (e.hasMoreElements())
        {
            try {
                String address = ((Text) e.nextElement()).getText();
                // An invalid address is printed and skipped; the remaining recipients are still
                // added.
                _recipients.add(new InternetAddress(address));
            }
            catch (AddressException ex) {
                ex.printStackTrace();
            }
        }
    }
    /** ********************************************************** **/
    /**         fromName = "Obnonor Administrator"                 **/
    /** fromAddress = "ObnonorAdministrator@your-company.com"      **/
    /** ********************************************************** **/
    private void setupFromAddress(final Element consumer)
    {
        String fromName    = getText("from-name/text()", consumer, "Obnonor Administrator");
        String fromAddress = getText("from-address/text()", consumer, "ObnonorAdministrator@your-company.com");
        try {
            // This constructor takes the address first and the display name second, and throws
            // UnsupportedEncodingException if the name cannot be encoded.
            _fromAddress = new InternetAddress(fromAddress, fromName);
        }
        catch (UnsupportedEncodingException e)
        {
            try {
                _fromAddress = new InternetAddress("Obnonor Administrator", "ObnonorAdministrator@your-company.com");
            }
            catch (UnsupportedEncodingException ex) {
                // If this also fails, _fromAddress stays null.
                ex.printStackTrace();
            }
        }
    }
}
