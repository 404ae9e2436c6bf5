package com.obnonor.client.containers;

import com.obnonor.client.ClientSession;
import com.obnonor.client.mco.Container;
import com.obnonor.xml.Element;

/**
 * The Class NamingContainer.
 */
public class NamingContainer extends Container
{
   
   /**
    * Instantiates a new naming container.
    * 
    * @param session the session
    */
   public NamingContainer( ClientSession session )
   {
      super( session );
   }

   /**
    * Register element.
    * 
    * @param element the element
    * 
    * @throws Exception the exception
    */
   public void registerElement( Element element ) throws Exception
	{
		String name = element.getAttribute( "name" );
		if( name != null )
		{
			// A name that is already registered raises an exception rather than being overwritten;
			// elements without a name are ignored.
			Element shadow  = getElement( name );
			if( shadow != null )
			{
				throw new Exception( "Duplicate name within context.  " + name );
			}
		
			put( name , element );
		}
	}
	
   /**
    * Gets the element.
    * 
    * @param name the name
    * 
    * @return the element
    */
   public Element getElement( String name )
	{
		return (Element)get( name );
	}
	
   /**
    * Unregister element.
    * 
    * @param element the element
    * 
    * @return the element
    */
   public Element unregisterElement( Element element )
	{
   		Element result = null;
   		
		// An element with no "name" attribute is never removed and yields null.
		String name = element.getAttribute( "name" );
		if( name != null )
		{
			result = (Element)remove( name );
		}
		
		return result;
	}
	
   /**
    * Gets the name for container.
    * 
    * @param element the element
    * 
    * @return the name for container
    */
   protected String getNameForContainer( Element element )
   {
      String name = element.getAttribute( "name" );
      if( name == null )
      {
         name = element.getAttribute( "id" );
      }

      return name;
   }
	
}
