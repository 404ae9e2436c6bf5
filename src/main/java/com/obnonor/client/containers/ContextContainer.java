package com.obnonor.client.containers;

import com.obnonor.client.ClientSession;
import com.obnonor.client.macro.MacroContainer;
import com.obnonor.client.mco.Container;
import com.obnonor.client.mco.McoContainer;
import com.obnonor.client.plugin.PluginFile;
import com.obnonor.client.tags.PluginRegistryImpl;
import com.obnonor.xml.Element;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The Class ContextContainer.
 */
public class ContextContainer extends Container
{
   
   /** The _naming table. */
   Hashtable _namingTable = null;
   
   /** The _parent container. */
   ContextContainer _parentContainer = null;
   
   /**
    * Instantiates a new context container.
    * 
    * @param session the session
    */
   public ContextContainer( ClientSession session )
   {
      super( session );
      
      // System containers are registered before plugin containers, so a plugin using "mco",
      // "macro" or "obj" replaces the built-in one.
      initializeSystemContainers( session );
      initializePluginContainers( session );
   }
   
   /**
    * Adds the container.
    * 
    * @param contextName the context name
    * @param container the container
    */
   public void addContainer( String contextName , Container container )
   {
      this.put( contextName , container );
   }
   
   /**
    * Gets the container.
    * 
    * @param contextName the context name
    * 
    * @return the container
    */
   public Container getContainer( String contextName )
   {
      return (Container) this.get( contextName );
   }
   
   /**
    * Removes the container.
    * 
    * @param contextName the context name
    * 
    * @return the container
    */
   public Container removeContainer( String contextName )
   {
      return (Container) this.remove( contextName );
   }
   
   /**
    * Sets the parent container.
    * 
    * @param parent the new parent container
    */
   public void setParentContainer( ContextContainer parent )
   {
      _parentContainer = parent;
   }
   
   /**
    * Gets the parent container.
    * 
    * @return the parent container
    */
   public ContextContainer getParentContainer()
   {
      return _parentContainer;
   }
   
   /**
    * Creates the sub context.
    * 
    * @param name the name
    * 
    * @return the string
    */
   public String createSubContext( String name )
   {
      if (name != null)
      {
         // On a name clash the sub context gets a numbered name, e.g. a second "form" becomes
         // "form_1" and a third "form_2".
         if (containsName(name))
         {
            name = createNewContextName( name );
         }
         
         ContextContainer subContainer = new ContextContainer( getSession() );
         // A constructor never returns null, so this branch always runs.
         if (subContainer != null)
         {
            subContainer.setParentContainer( this );
            
            addContainer( name , subContainer );
         }
      }
      
      // Returns the name actually used, which may differ from the one passed in, or null when
      // nothing was created.
      return name;
   }
   
   /**
    * Creates the sub context for element.
    * 
    * @param element the element
    * 
    * @return the string
    */
   public String createSubContextForElement( Element element )
   {
      String name = getNameForContainer( element );
      if (name != null)
      {
         // The name actually used is returned, so a renamed sub context can be found by the caller.
         name = createSubContext( name );
      }
      
      return name;
   }
   
   /**
    * Removes the sub context.
    * 
    * @param name the name
    */
   public void removeSubContext( String name )
   {
      if (name != null)
      {
         if (_namingTable != null)
         {
            Object value = _namingTable.get( name );
            // Decrements the clash counter for this base name and drops the entry once it reaches
            // zero.
            if (value instanceof Integer)
            {
               int count = ((Integer)value).intValue();
               
               count--;
               if( count > 0)
               {
                  value = new Integer( count );
                  _namingTable.put( name , value );
               }
               else
               {
                  _namingTable.remove( name );
               }
            }
         }
         
         // Removal uses the name as given, so passing the base name removes the base entry, not a
         // numbered one.
         Container container = removeContainer(name);
         if (container != null)
         {
            container = null;
         }
      }
   }

   /**
    * Initialize system containers.
    * 
    * @param session the session
    */
   protected void initializeSystemContainers( ClientSession session )
   {
      // create the mco container
      McoContainer mcoContainer = new McoContainer( session );
      addContainer( "mco" , mcoContainer );
      
      // create the macro container
      MacroContainer macroContainer = new MacroContainer( session );
      addContainer( "macro" , macroContainer );
      
      // create the obj container
      NamingContainer objContainer = new NamingContainer( session );
      addContainer( "obj" , objContainer );
   }
   
   /**
    * Initialize plugin containers.
    * 
    * @param session the session
    */
   protected void initializePluginContainers( ClientSession session )
   {
      PluginRegistryImpl registry = (PluginRegistryImpl)session.getPluginRegistry();
      PluginFile pluginFile = null;
      
      Vector list = registry.getPluginFiles();
      // A null entry in the plugin list is skipped.
      for( int i=0; i<list.size(); i++ )
      {
         pluginFile = (PluginFile)list.elementAt( i );
         if( pluginFile != null )
         {
            pluginFile.initializeContainers( session , this );
         }
      }
      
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
      // "name" takes priority over "id"; null is returned when neither attribute is set.
      String name = element.getAttribute( "name" );
      if( name == null )
      {
         name = element.getAttribute( "id" );
      }
      
      return name;
   }
   
   /**
    * Creates the new context name.
    * 
    * @param name the name
    * 
    * @return the string
    */
   protected String createNewContextName( String name )
   {
      int count = 0;
      
      if( _namingTable == null )
      {
         _namingTable = new Hashtable();
      }
      else
      {
         Object value = _namingTable.get( name );
         if( value instanceof Integer )
         {
            count = ((Integer)value).intValue();
         }
      }
      
      // The counter stores the last suffix used, so suffixes start at 1 and increase for each
      // clash.
      int next = count+1;
      while( containsName( name + "_" + next ) )
      {
         next++;
      }
      Integer value = new Integer( next );
      _namingTable.put( name , value );
      
      StringBuffer sb = new StringBuffer();
      sb.append( name );
      sb.append( "_" );
      sb.append( value );
      
      return sb.toString();
   }

}
