/*
 * Runs a method call chain on one server, or on this application across all servers in the
 * cluster, by sending it as a request message. The reply is then turned back into a return value
 * or an exception. The execute overloads pick the destination, send the chain on one request topic
 * through a shared requester, and apply the same reply rules; they differ in the timeout and
 * response handler given to the requester. The receiving side is the nested handler registered on
 * the same topic, which runs the chain and replies with its result or the throwable it raised.
 * onInitialize must run before any execute call, since it creates the requester.
 */
package com.obnonor.server.clustering.util;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.server.messaging.Application;
import com.obnonor.server.messaging.Message;
import com.obnonor.server.messaging.MessageDispatchException;
import com.obnonor.server.messaging.MessagingFactory;
import com.obnonor.server.messaging.MultipleResponseHandler;
import com.obnonor.server.messaging.RequestHandler;
import com.obnonor.server.messaging.RequestTimedOutException;
import com.obnonor.server.messaging.Requester;
import com.obnonor.server.messaging.Responder;
import com.obnonor.server.messaging.Server;
import com.obnonor.server.messaging.Topic;
import com.obnonor.server.util.MethodCallChain;
import com.obnonor.server.util.MethodCallException;
import com.obnonor.server.util.ObnonorServerLifecycleListener;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.PerformanceMeterImpl;
import com.obnonor.server.util.SingleObjectIterator;
import com.obnonor.server.util.Token;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletContext;

/**
 * Executes a method call chain on servers in the cluster, using 
 * a messaging channel. Without a destination server the call is sent
 * to this application on all servers in the cluster.
 */
public class RpcExecutor implements ObnonorServerLifecycleListener
{  
  /**
   * Both the requester and the registered handler use this topic, so it is where requests and the
   * handler meet.
   */
  private static final Topic REQUEST_TOPIC = new Topic(
    "Obnonor.RpcExecutor.Request");
    
  /**
   * One meter for all overloads; each call is timed under the chain's method-chain string.
   */
  private static final PerformanceMeter s_perfMeter = 
    new PerformanceMeterImpl("RPC Calls Via Messaging");
    
  /**
   * Null until onInitialize runs.
   */
  private static Requester s_requester = null;
  /**
   * Kept so the responder created with the request handler stays referenced for the life of the
   * class.
   */
  private static Responder s_responder = null;
  
  /**
   * Sends to this application on all servers with no timeout and no response handler.
   */
  public static Object execute(MethodCallChain chain)
    throws MessageDispatchException, MethodCallException
  {
    return execute(chain,(Server)null);
  }
  
  public static Object execute(MethodCallChain chain,long timeout)
    throws MessageDispatchException, MethodCallException, RequestTimedOutException
  {
    // The cast is needed: a bare null would match both the Server and the response-handler
    // overloads that take a timeout.
    return execute(chain,(Server)null,timeout);
  }
  
  public static Object execute(
    MethodCallChain chain,MultipleResponseHandler responseHandler,long timeout)
    throws RequestTimedOutException, MessageDispatchException, MethodCallException
  {
    return execute(chain,(Server)null,responseHandler,timeout);
  }
  
  /**
   * A null server means this application on every server in the cluster; otherwise the application
   * on that one server.
   */
  public static Object execute(
    MethodCallChain chain,Server destinationServer)
    throws MessageDispatchException, MethodCallException
  {
    Token token = s_perfMeter.start(chain.getMethodChain());
    
    Application destinationApp = null;
    Message returnMessage = null;
    
    if(destinationServer==null)
    {
      destinationApp = Application.THIS_APPLICATION_ON_ALL_SERVERS_IN_CLUSTER;
    } else {
      destinationApp = Application.getApplicationOnServer(destinationServer);
    }
    
    try {
      try {
        Message msg = new Message(destinationApp,REQUEST_TOPIC,chain);
        // No timeout is passed here, unlike the overload below.
        returnMessage = s_requester.request(msg);
        Object returnValue = returnMessage.getContent();
        // Reply rules: a MethodCallException raised remotely is rethrown unchanged, any other
        // throwable is wrapped as unexpectedException with the chain name, and anything else,
        // including null, is the return value.
        if(returnValue instanceof MethodCallException)
        {
          throw (MethodCallException)returnValue;
        } else if(returnValue instanceof Throwable) {
          throw new MethodCallException("unexpectedException",
            chain.getMethodChain(),(Throwable)returnValue);
        }
        return returnValue;
      } catch (ClassNotFoundException e) {
        throw new MethodCallException(
          "deserializationError",new String[]{chain.getMethodChain(),returnMessage.toString()},e);
      } catch (IOException e) {
        throw new MethodCallException(
          "deserializationError",new String[]{chain.getMethodChain(),returnMessage.toString()},e);
      }
    } finally {
      // Stopped in finally so failed and timed-out calls are timed as well.
      s_perfMeter.stop(token);
    }
  }
  
  /**
   * Same as the untimed version, but the requester is given the timeout, and a
   * RequestTimedOutException from it reaches the caller unwrapped.
   */
  public static Object execute(
    MethodCallChain chain,Server destinationServer,long timeout)
    throws MessageDispatchException, RequestTimedOutException,
    MethodCallException
  {
    Token token = s_perfMeter.start(chain.getMethodChain());
    
    Application destinationApp = null;
    Message returnMessage = null;
    
    if(destinationServer==null)
    {
      destinationApp = Application.THIS_APPLICATION_ON_ALL_SERVERS_IN_CLUSTER;
    } else {
      destinationApp = Application.getApplicationOnServer(destinationServer);
    }
    
    try {
      try {
        Message msg = new Message(destinationApp,REQUEST_TOPIC,chain);
        returnMessage = s_requester.request(msg,timeout);
        Object returnValue = returnMessage.getContent();
        if(returnValue instanceof MethodCallException)
        {
          throw (MethodCallException)returnValue;
        } else if(returnValue instanceof Throwable) {
          throw new MethodCallException("unexpectedException",
            chain.getMethodChain(),(Throwable)returnValue);
        }
        return returnValue;
      } catch (ClassNotFoundException e) {
        throw new MethodCallException(
          "deserializationError",new String[]{chain.getMethodChain(),returnMessage.toString()},e);
      } catch (IOException e) {
        throw new MethodCallException(
          "deserializationError",new String[]{chain.getMethodChain(),returnMessage.toString()},e);
      }
    } finally {
      s_perfMeter.stop(token);
    }
  }
  
  /**
   * Passes the response handler to the requester; the value returned is still the content of the
   * single message the request call returns, under the same reply rules.
   */
  public static Object execute(
    MethodCallChain chain,Server destinationServer,
      MultipleResponseHandler responseHandler)
    throws MessageDispatchException, MethodCallException
  {
    Token token = s_perfMeter.start(chain.getMethodChain());
    
    Application destinationApp = null;
    Message returnMessage = null;
    
    try {
      try {
        // Destination is resolved inside the try here, but the outcome matches the overloads
        // above.
        if(destinationServer==null)
        {
          destinationApp = Application.THIS_APPLICATION_ON_ALL_SERVERS_IN_CLUSTER;
        } else {
          destinationApp = Application.getApplicationOnServer(destinationServer);
        }
        
        Message msg = new Message(destinationApp,REQUEST_TOPIC,chain);
        returnMessage = s_requester.request(msg,responseHandler);
        Object returnValue = returnMessage.getContent();
        if(returnValue instanceof MethodCallException)
        {
          throw (MethodCallException)returnValue;
        } else if(returnValue instanceof Throwable) {
          throw new MethodCallException("unexpectedException",
            chain.getMethodChain(),(Throwable)returnValue);
        }
        return returnValue;
      } catch (ClassNotFoundException e) {
        throw new MethodCallException(
          "deserializationError",new String[]{chain.getMethodChain(),returnMessage.toString()},e);
      } catch (IOException e) {
        throw new MethodCallException(
          "deserializationError",new String[]{chain.getMethodChain(),returnMessage.toString()},e);
      }
    } finally {
      s_perfMeter.stop(token);
    }
  }
  
  /**
   * Combines the response handler with a timeout; timeout exceptions propagate unwrapped.
   */
  public static Object execute(
    MethodCallChain chain,Server destinationServer,
      MultipleResponseHandler responseHandler,long timeout)
    throws RequestTimedOutException, MessageDispatchException,
    MethodCallException
  {
    Token token = s_perfMeter.start(chain.getMethodChain());
    
    Application destinationApp = null;
    Message returnMessage = null;
    
    try {
      try {
        if(destinationServer==null)
        {
          destinationApp = Application.THIS_APPLICATION_ON_ALL_SERVERS_IN_CLUSTER;
        } else {
          destinationApp = Application.getApplicationOnServer(destinationServer);
        }
        
        Message msg = new Message(destinationApp,REQUEST_TOPIC,chain);
        returnMessage = s_requester.request(msg,responseHandler,timeout);
        Object returnValue = returnMessage.getContent();
        if(returnValue instanceof MethodCallException)
        {
          throw (MethodCallException)returnValue;
        } else if(returnValue instanceof Throwable) {
          throw new MethodCallException("unexpectedException",
            chain.getMethodChain(),(Throwable)returnValue);
        }
        return returnValue;
      } catch (ClassNotFoundException e) {
        throw new MethodCallException(
          "deserializationError",new String[]{chain.getMethodChain(),returnMessage.toString()},e);
      } catch (IOException e) {
        throw new MethodCallException(
          "deserializationError",new String[]{chain.getMethodChain(),returnMessage.toString()},e);
      }
    } finally {
      s_perfMeter.stop(token);
    }
  }
  
  /**
   * @see com.obnonor.server.util.ObnonorServerLifecycleListener
   */
  public void onInitialize(ServletContext context)
    throws ObnonorException
  {
    // Requester and responder come from the factory named RpcExecutor, so sending and answering
    // share one named channel.
    MessagingFactory factory = MessagingFactory.getFactory("RpcExecutor");
    s_requester = factory.getRequester();
    // Registers the handler that answers requests on REQUEST_TOPIC.
    s_responder = factory.getResponder(new RpcRequestHandler());
  }
  
  /**
   * @see com.obnonor.server.util.ObnonorServerLifecycleListener
   */
  public void onDestroy(ServletContext context)
    throws ObnonorException
  {
  }
  
  /*------------------------------------------------------------------------
   *-- INTERNAL CLASS(s)  -- 
   *----------------------------------------------------------------------*/
  private static final class RpcRequestHandler implements RequestHandler
  {
    /**
     * Subscribes the handler to the single request topic.
     */
    public Topic[] getTopics()
    {
      return new Topic[]{REQUEST_TOPIC};
    }
    
    /**
     * Runs the received chain locally and answers with exactly one message.
     */
    public Iterator onRequest(Message request)
    {
      Object result = null;
      try {
        MethodCallChain chain = (MethodCallChain)request.getContent();
        // Any throwable, including a failed cast of the content, is caught and sent back as the
        // result, which execute on the sender turns into a MethodCallException.
        result = chain.execute();
      } catch(Throwable e) {
        result = e;
      }
      // The reply goes to the destination and topic named in the request, wrapped as a one-element
      // iterator.
      return new SingleObjectIterator(new Message(
        request.getResponseDestination(),request.getResponseTopic(),result));
    }
  }
}
