package com.obnonor.util;

import java.security.SecureRandom;

/**
 * This class is a utility to provide unique ids that are used for identifying
 * dictionary objects on a ObnoNor application.  This class should really never 
 * be used by clients.
 *
 * The static createId() method is synchronized; the nextId() method of an
 * instance is not.
 *
 */
public class UidProvider {
	
	/**
	 * This string is used in a ObnoNor generated ID for a
	 * dictionary object.
	 * 
	 */
	public static final String OBNONOR_GENERATED_ID_PREFIX = "nx:";
	
	// the property name for the seed length
	private static final String SEED_LEN_PROP = "com.obnonor.util.UidProvider.seedLength";
		
	// used for the static reflection so we don't have to compile
	// in references to the com.obnonor.server.util.Configuration class	
	private static final String SERVER_CONFIG_CLASS = "com.obnonor.server.util.Configuration";

	// the seed used for all of the static unique ids.  it is created once
	// and then used for all of the unique ids.
	private static String s_seed = null;
	
	// the count appended to the static seed
	private static volatile long s_count = 0;
	
	// this value is to help create the s_seed once and only once
	private static boolean s_initialized = false;

	// this value will be created based on the /server/id-generation/test-seed config element
	private static String s_serverLoadTesting = null;
	
	/**
	 * The seed used to identify this tab on this client.
	 */
	private String _seed = null;
	
	/**
	 * This is the count used to identify the components in this tab on this client.
	 * 
	 */
	private long _count = 0;	

	/**
	 * The static seed is created once; the static count is incremented and
	 * appended to it for each id.  The static count is never reset.
	 *
	 * @return the unique client id
	 */
	public synchronized static String createId() {
		
		// The seed is made once per class and shared by every static id, so ids differ only by the
		// count that follows.
		if ( !s_initialized ) {
			s_seed = createSeed();
			s_initialized = true;
		}
		
		// For example, a seed "nx:42-" gives "nx:42-0", then "nx:42-1". The count is a long and is
		// never reset.
		return new StringBuffer( s_seed ).append( s_count++ ).toString();
	}

	/**
	 * This method will create a seed that is going to be used to identify
	 * a the tab running on the client.  On the server a configured test seed
	 * is used if there is one; otherwise a short random seed or a unique
	 * Base 64 encoded seed is created.
	 * 
	 * @return the seed that can be used to identify a tab on the client
	 */
	private static String createSeed() {
		
		// if this is being run on the server and we have a test seed, return it
		if ( !Utils.isRunningOnClient() && getServerLoadTestingSeed() != null ) {		
			// A configured test seed makes every caller produce the same prefix. This gives
			// repeatable ids but lets separate instances collide.
			return getServerLoadTestingSeed();
		}		
		
		// if they don't want the unique seed, then return the short seeded client id
		return ( Utils.isShortSeed() ) ? createShortSeed() : createUniquieSeed();
			
	}
	
	/**
	 * This method attempts to get the /server/id-generation/test-seed config value,
	 * and if available, it will return the value after converting it into a 
	 * ObnoNor ID value.
	 * 
	 * @return a valid ObnoNor identifiable UID or null
	 */
	private synchronized static String getServerLoadTestingSeed() {
		
		// if this is already set, return the value
		if ( s_serverLoadTesting != null ) {
			return s_serverLoadTesting;
		}

		// When no value is configured, null is stored, so the configuration is queried again on
		// every later call.
		s_serverLoadTesting = Utils.getServerConfigString( "/server/id-generation/test-seed" );
		
		// prefix the test seed so it is recognized as a ObnoNor generated id
		if ( s_serverLoadTesting != null ) {
			s_serverLoadTesting = new StringBuffer( OBNONOR_GENERATED_ID_PREFIX ).append(s_serverLoadTesting)
												.toString();
		}
				
		return s_serverLoadTesting;
	}
	
	/**
	 * This method will create the short client seed from a random number
	 * and prepends nx: to it.
	 *
	 * @return the value that is server side identifiable as an instance
	 *         created by ObnoNor
	 */
	private static String createShortSeed() {
		// The random part ranges from 0 to 9998, so distinct seeds collide easily; uniqueness
		// depends on the count that follows.
		return UidProvider.OBNONOR_GENERATED_ID_PREFIX + String.valueOf((int)(Math.random() * 9999)) + "-";
	}
	
	

	/**
	 * This method will create the longer unique seed from secure random
	 * bytes encoded in Base 64.
	 *
	 * @return the value that is server side identifiable as an instance
	 *         created by ObnoNor
	 */
	private static String createUniquieSeed() {

		String seed = null;

		try
		{
			// Ten bytes encode to sixteen Base 64 characters, including padding.
			byte[] seedAsBytes = Base64.encode(java.security.SecureRandom.getSeed(10));

			// convert the Base 64 bytes into a string
			seed = new String(seedAsBytes, "UTF-8");
			
			// convert + into - and / into _
			seed = seed.replace('+', '-');
			// The replacements map the Base 64 characters +, / and = to -, _ and :, which keep an
			// id usable in names and URLs.
			seed = seed.replace('/', '_');					
			
			// convert = into :
			seed = seed.replace('=', ':');
			
			// finally subsitute all the . with @
			seed = seed.replace('.', '@');
			
			// add a - as separator from the count
			seed =  new StringBuffer().append( seed ).append( '-' ).toString();
		}
		catch ( Exception e )
		{
			// if for some reason that didn't work then we'll use the current time
			if ( seed == null ) {
			 // The time fallback is used only when encoding failed before any seed was assigned.
			 seed = new StringBuffer().append( String.valueOf( System.currentTimeMillis() ) ).append( "-" ).toString();
				}
			
			// if there was a problem, then we'll at least trace it
			if ( !Utils.isRunningOnClient() || LogFactory.getLog( "UidProvider" ).isDebug()) {
				 // On the client the trace is printed only when the UidProvider log has debug
				 // enabled.
				 e.printStackTrace();
				}				
		}	
		
		// prepend the nx: value to show that it was generated by ObnoNor
		return new StringBuffer( OBNONOR_GENERATED_ID_PREFIX ).append( seed ).toString();
	}

	/**
	 * This constructor allows the creator to seed the count with this uid's
	 * notion of an object created with the init seed passed in.  If the
	 * seed is null, a new one is created.
	 * 
	 * @param seed the seed to use when creating this uid
	 */
	public UidProvider( String seed ) {
		
		// create the seed here
		if ( seed == null ) {
			_seed = createSeed();
		} else {
			_seed = seed;
		}
		
		// The separator is forced so the count never runs into the seed. For example, "abc"
		// becomes "abc-", then "abc-0".
		if ( !_seed.endsWith( "-" ) ) {
			_seed = new StringBuffer( _seed ).append( "-" ).toString();
		}
	}
	
	/**
	 * This constructor creates the initial seed for us user tab and initializes
	 * the state so that the ids generated here are unique.
	 */
	public UidProvider() {
		_seed = createSeed();
		if ( !_seed.endsWith( "-" ) ) {
			_seed = new StringBuffer( _seed ).append( "-" ).toString();
		}
	}
	
	/**
	 * This method will return the unique id created from this instance
	 * of the provider's seed and count.
	 *
	 * @return the unique id that is used to identify objects across all
	 *         of the users and instances of those users.
	 */
	public String nextId() {
		// This method is not synchronized, so an instance shared across threads can hand out
		// duplicate ids.
		return new StringBuffer( _seed ).append( _count++ ).toString();
	}
	

}
