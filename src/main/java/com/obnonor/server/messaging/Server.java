/*
 * Represents a named server inside a cluster and matches destinations against it. The static block
 * makes sure the process has a server id system property, generating one if absent. It then builds
 * LOCAL_SERVER from the configured name, which defaults to that id. Any failure is printed and
 * leaves LOCAL_SERVER null. contains accepts servers and applications whose server name matches
 * (or any name when this one is "ALL") and whose cluster this server's cluster contains.
 */
package com.obnonor.server.messaging;

import com.obnonor.common.util.Configuration;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.UidProvider;

/**
* This class represents a server on the Obnonor messaging system.
*/
public final class Server extends Destination
{
	public static final Server LOCAL_SERVER;
	
    private static Server _localServer = null;
    static
    {
        try
        {
            // Ensure that the server has an id
            synchronized( System.getProperties() )
            {
                // System properties lock on this same object, so the check and set happen as one
                // step and two threads cannot store different generated ids.
                if (  System.getProperty( "Obnonor.server.id" ) == null )
                {
                    System.setProperty( "Obnonor.server.id", UidProvider.createId() );
                }
            }
             
            // Create the server Object based on the server id
            _localServer = new Server( Cluster.LOCAL_CLUSTER, Configuration.getString("/server/clustering/server", System.getProperty( "Obnonor.server.id" ) ) );
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        
        LOCAL_SERVER = _localServer;
    }    

	private Cluster _cluster = null;
	private String _addressString = null;
	

	Server(Cluster cluster, String name)
	{
		super( name );
		// Every server needs a cluster, because the address string, equals and contains all
		// dereference it.
		if ( cluster == null )
		{
			throw new NullPointerException(
				ResourceDictionary.getMessage( 
					"nullCluster",  
					destinationClass == null 
					? (destinationClass = classForName( "com.obnonor.server.messaging.Destination" ))
					: destinationClass ) );
		}
		_cluster = cluster;
	}
	/**
	 * @see Destination#getAddressString()
	 */
	public synchronized String getAddressString() 
	{
		// Built once and cached under the method lock; for example domain "d", cluster "c", server
		// "s" gives "NX.d.c.s.ALL".
		if ( _addressString == null )
		{
			StringBuffer buff = new StringBuffer();
			buff
				.append( "NX" )
				.append( "." )
				.append( _cluster.getDomain().getName() )
				.append( "." )
				.append( _cluster.getName() )
				.append( "." )
				.append( getName() )
				.append( "." )
				.append( "ALL" );
			
			_addressString = buff.toString();
		}
		return _addressString;
	}

	/**
	 * @see Destination#contains(Destination)
	 */
	public boolean contains(Destination dest) 
	{
		Cluster c = null;
		Server s = null;
		if ( dest instanceof Server )
		{
			s = (Server) dest;
			c = s.getCluster();
		}
		else if ( dest instanceof Application )
		{
			s = ((Application) dest).getServer();
			c = s.getCluster();
		}
		else
			return false;
		
		// A server named "ALL" acts as a wildcard for any server name; otherwise the names must
		// match exactly.
		if ( !"ALL".equals( getName() ) && !getName().equals( s.getName() ) ) 
			return false;
		
		return getCluster().contains( c );
	}

	/**
	 * Gets the cluster for this server.
	 *
	 * @return Cluster
	 */
	Cluster getCluster() {
		return _cluster;
	}

	/**
	 * Uses only the name, which stays consistent with equals because equal servers always have
	 * equal names.
	 */
	public int hashCode() {
		return getName().hashCode();
	}
	
	public boolean equals(Object obj) {
		if (obj==null||!(obj instanceof Server)) {
			return false;
		}
		Server other = (Server)obj;
		return _cluster.equals(other._cluster) && getName().equals(other.getName());
	}
	
	static Class destinationClass;
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
