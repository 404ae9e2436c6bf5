package com.obnonor.client.desktop;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.DesktopClientSession;
import com.obnonor.client.desktop.netservice.ConnectionListener;
import com.obnonor.client.desktop.netservice.DesktopNetService;
import com.obnonor.client.desktop.netservice.ResourceLoader;
import com.obnonor.client.net.TimeoutException;
import com.obnonor.client.net.impl.ByteBuffer;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.NetService;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JOptionPane;

/**
 * <p>Desktop implementation of the ClientSession interface
 */
public class DesktopClientSessionImpl extends ClientSessionImpl implements DesktopClientSession, ResourceLoader, ConnectionListener
{
  private File _applicationDirectory;
  
  public void setApplicationDirectory(File applicationDirectory)
  {
    _applicationDirectory = applicationDirectory;
  }
  
  public File getApplicationDirectory()
  {
    return _applicationDirectory;
  }
  
 /**
  * Looks up the URI mapping in the classloader's resources. Returns the content of the resource
  * as a byte array. The classloader is the one provided by the bean loader.
  * @param loadRequest A resource load request.
  * @return The byte[] of the resource requested or null.
  * @exception java.io.IOException
  */
  public byte[] loadResource(HttpRequest loadRequest) throws IOException
  {
    String uri = loadRequest.getUri();
    
    // The query string is dropped because class path resources are looked up by path alone.
    int qIndex = uri.indexOf("?");
    if (qIndex >= 0) // chop off parameters
    {
      uri = uri.substring(0, qIndex);
    }
    
    // Strip off the server url and context to create a relative uri.
    String context = new StringBuffer().append( getNetService().getServerUrl().toExternalForm()).append(getApplicationContextPath()).toString();
    
    if(uri.startsWith("classpath://"))
    {
      uri = uri.substring("classpath://".length());
    }
    else if(uri.startsWith(context))
    {
      uri = uri.substring(context.length());
    }
    
    // strip out leading slash
    if(uri.startsWith("/"))
    {
      uri = uri.substring(1);
    }
    
    ClassLoader classLoader = getBeanLoader().getClassLoader();
    InputStream in = classLoader.getResourceAsStream(uri);
       
    // A missing resource gives null rather than an exception.
    if(in == null)
    {
      return null;
    }
    
    ByteBuffer bb = ByteBuffer.instance();
    try
    {
      bb.getContentFrom(in);
    }
    catch(TimeoutException e)
    {
      e.printStackTrace();
    }
    finally
    {
      in.close();
    }
    return bb.getContent();
  }
  
  // ConnectionListener interface
  public void onConnect()
  {
    JOptionPane.showMessageDialog(null, "Connected to server");
  }
  
  public void onDisconnect()
  {
    JOptionPane.showMessageDialog(null, "Disconnected from server");
  }
  
  public void setNetService(NetService netService)
  {
    NetService previous = getNetService();
    
    // The listener is moved from the old service to the new one after the replacement, so only the
    // current service reports connects and disconnects.
    super.setNetService(netService);
    
    if(previous != null)
    {
      if(previous instanceof DesktopNetService)
      {
        ((DesktopNetService)previous).removeConnectionListener(this);
      }
    }
    
    if(netService != null)
    {
      if(netService instanceof DesktopNetService)
      {
        ((DesktopNetService)netService).addConnectionListener(this);
      }
    }
  }
  
  public void exit() 
  {
    destroy();
    
    try
    {
      // The pause happens after destroy and before the frame is disposed and the VM exits.
      Thread.sleep(1000);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    Frame hostFrame = getClientPanel().getHostFrame();
    
    if(hostFrame != null)
    {
      hostFrame.dispose();
    }
    
    System.exit(0);
  }
}
