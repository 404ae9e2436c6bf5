package com.obnonor.client.containers;

import com.obnonor.client.ClientSession;
import com.obnonor.client.mco.Container;

import java.util.Stack;
import java.util.StringTokenizer;

/**
 * The Class ContextContainerManager.
 */
public class ContextContainerManager
{

   /** The _current context. */
   String        _currentContext    = null;
   
   /** The _session. */
   ClientSession _session           = null;
   
   /** The _context containers. */
   ContextContainer _contextContainers = null;
   
   /** The _context stack. */
   Stack         _contextStack      = new Stack();


   /**
    * Instantiates a new context container manager.
    * 
    * @param session the session
    */
   public ContextContainerManager( ClientSession session )
   {
      _session = session;
      _contextContainers = new ContextContainer( session );
   }
   
   /**
    * Adds the context container.
    * 
    * @param contextName the context name
    * @param container the container
    */
   public void addContextContainer( String contextName , ContextContainer container )
   {
      _contextContainers.addContainer( contextName , container );
   }

   /**
    * Gets the context container.
    * 
    * @param contextName the context name
    * 
    * @return the context container
    */
   public ContextContainer getContextContainer( String contextName )
   {
      return (ContextContainer)_contextContainers.getContainer( contextName );
   }

   /**
    * Removes the context container.
    * 
    * @param contextPath the context path
    */
   public void removeContextContainer( String contextPath )
   {
      // A path containing "/" is removed from its parent context; a bare name is removed from the
      // top level.
      int ndx = contextPath.lastIndexOf( "/" );
      if( ndx != -1 )
      {
         ContextContainer parent = findContextContainer( contextPath.substring( 0 , ndx ) );
         if( parent != null )
         {
            parent.removeSubContext( contextPath.substring(ndx+1) );
         }
      }
      else
      {
         ContextContainer container = (ContextContainer)_contextContainers.removeContainer( contextPath );
         if( container != null ){
            container = null;
         }
      }
   }

   /**
    * Context exists.
    * 
    * @param contextName the context name
    * 
    * @return true, if successful
    */
   public boolean contextExists( String contextName )
   {
      // The name is looked up as a top-level context key.
      return getContextContainer( contextName ) != null;
   }

   /**
    * Sets the current context.
    * 
    * @param contextName the new current context
    */
   public void setCurrentContext( String contextName )
   {
      _currentContext = contextName;
      // Setting the context directly discards any pushed history.
      _contextStack.clear();
   }

   /**
    * Gets the current context.
    * 
    * @return the current context
    */
   public String getCurrentContext()
   {
      return _currentContext;
   }

   /**
    * Push context.
    * 
    * @param contextName the context name
    */
   public void pushContext( String contextName )
   {
      if (_currentContext != null)
      {
         _contextStack.push(_currentContext);
      }
      else
      {
         // A placeholder object stands for "no context", because null is not pushed; popContext
         // turns it back into null.
         _contextStack.push( new Object() );
      }
      _currentContext = contextName;
   }

   /**
    * Pop context.
    * 
    * @return the string
    */
   public String popContext()
   {
      // Popping an empty stack leaves the current context unchanged.
      if (_contextStack.size() > 0)
      {
         Object value = _contextStack.pop();
         _currentContext = (value instanceof String ) ? ((String) value) : null;
      }
      return _currentContext;
   }

   /**
    * Gets the current context container.
    * 
    * @return the current context container
    */
   public ContextContainer getCurrentContextContainer()
   {
      ContextContainer currentContext = null;
   
      if (_currentContext != null)
      {
         currentContext = findContextContainer(_currentContext);
      }

      return currentContext;
   }

   /**
    * Cleanup.
    */
   public void cleanup()
   {
      if( _contextContainers != null )
      {
         _contextContainers.destroy();
         _contextContainers = null;
      }
   }

   /**
    * Find object.
    * 
    * @param identifier the identifier
    * 
    * @return the object
    * 
    * @throws ContainerException the container exception
    */
   public Object findObject( String identifier ) throws ContainerException
	{
		Object value = null;
		
		int ndx = identifier.indexOf( ":" );
		if( ndx != -1 )
		{
			int delta = ( identifier.indexOf( "://" ) == ndx ) ? 3 : 1;
			
			String containerName = identifier.substring( 0 , ndx );
			String key = identifier.substring( ndx + delta );
			
			// A key with "/" is treated as a context path; otherwise the lookup searches the
			// current context and then the fallbacks.
			if( key.indexOf( "/" ) != -1 )
			{
				value = findObjectInContext( containerName , key );
			}
			else
			{
				value = findObjectInCurrentContext( containerName , key );
			}
		}
		else
		{
			// An identifier without ":" is rejected, with the identifier passed twice as message
			// arguments.
			throw new ContainerException( ContainerException.MALFORMED_IDENTIFIER_SPECIFIER , 
								      		new String [] { 
										 		identifier , 
												identifier } );
		}
		
		return value;
	}
   
   /**
	 * Find object in current context.
	 * 
	 * @param containerName the container name
	 * @param identifier the identifier
	 * 
	 * @return the object
	 * 
	 * @throws ContainerException the container exception
	 */
	protected Object findObjectInCurrentContext( String containerName , String identifier ) throws ContainerException
	{
		Object value = null;
		
		Container container = null;
		
		// get the objects container from within the context
		ContextContainer contextContainer = getCurrentContextContainer();
		if( contextContainer != null )
		{
			container = (Container)contextContainer.getContainer( containerName );
			if( container != null )
			{
				value = container.get( identifier );
			}
		}
		
		// Lookup order: current context, then the "globals" context, then the session, and finally
		// the system container, only for "mco".
		if( value == null )
		{
			// get the objects container from the global
			contextContainer = (ContextContainer)getContextContainer( "globals" );	
			if( contextContainer != null )
			{
				container = (Container)contextContainer.getContainer( containerName );				
				if( container != null )
				{
					value = container.get( identifier );
				}
			}
			
			// get the objects container from the session			
			if( value == null )
			{
				container = _session.getContainerFromContext( null , containerName );			
				if( container != null )
				{
					value = container.get( identifier );
				}
			}
			
			// check to see if its the system container
			if( value == null )
			{
				if(containerName.equals( "mco" ))
				{
					container = _session.getSystemContainer();
					if( container != null )
					{
						value = container.get( identifier );
					}
				}
			}
			
		}

		return value;
	}
	
    /**
	 * Find object in context.
	 * 
	 * @param containerName the container name
	 * @param identifier the identifier
	 * 
	 * @return the object
	 * 
	 * @throws ContainerException the container exception
	 */
	protected Object findObjectInContext( String containerName , String identifier ) throws ContainerException
	{
		Object value = null;
		
		ContextContainer contextContainer = null;
		
		// retrieve the parent context name
		int ndx = identifier.lastIndexOf( "/" );
		// Splits "a/b/key" into the context path "a/b" and the key "key".
		if( ndx != -1 )
		{
			// set the parent context container
			String parentContext = identifier.substring( 0 , ndx );
			contextContainer = findContextContainer( parentContext );
			
			// substring the key to be without the context information
			identifier = identifier.substring( ndx+1 );
		}

		// retrieve the container name for the specified context
		if( contextContainer != null )
		{
			Container container = (Container)contextContainer.getContainer( containerName );
			if( container != null )
			{
				value = container.get( identifier );
			}
		}
		
		return value;
	}
	   
   /**
    * Find context container.
    * 
    * @param contextPath the context path
    * 
    * @return the context container
    */
   public ContextContainer findContextContainer( String contextPath )
   {
   	ContextContainer result = null;
   	
   	ContextContainer parentContainer = null;
   	
   	StringTokenizer tokenizer = new StringTokenizer(contextPath, "/");
   	// Walks the path one segment at a time. A leading "." means the current context and ".." its
   	// parent. An unknown segment keeps the last resolved container.
   	while (tokenizer.hasMoreTokens())
   	{
   		String subContextName = tokenizer.nextToken();
   		if( parentContainer != null )
   		{
   			ContextContainer container = (ContextContainer)parentContainer.getContainer( subContextName );
   			if( container != null )
   			{
   				parentContainer = container;
   			}
   			else
   			{
   			   if( subContextName.equals("..") )
   			   {
   			      parentContainer = parentContainer.getParentContainer();
   			   }
   			}
   		}
   		else
   		{
   			// The first segment is looked up among top-level contexts before being checked for "."
   			// or "..".
   			parentContainer = getContextContainer( subContextName );
   			if( parentContainer == null )
   			{
   			   if( subContextName.equals(".") )
   			   {
      			   parentContainer = getCurrentContextContainer();
   			   }
   			   else if( subContextName.equals("..") )
   			   {
   			      result = getCurrentContextContainer();
   			      if( result != null )
   			      {
   			         parentContainer = result.getParentContainer();
   			      }
   			   }
   			}
   		}
   	}
   	
   	// Returns the deepest container reached, or null when the first segment did not resolve.
   	return parentContainer;
   }

}
