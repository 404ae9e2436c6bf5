package com.obnonor.server.resourcepool.nio;

import com.obnonor.server.resourcepool.ResourceCreationException;
import com.obnonor.server.resourcepool.ResourcePool;
import com.obnonor.server.resourcepool.ResourcePoolConfig;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * <p>Pool of UTF-8 CharsetEncoder instances.</p>
 */
public class Utf8EncoderPool extends ResourcePool {

    /**
     * Shared by createResource and isValid, so every pooled encoder is checked against this same
     * charset instance.
     */
    public static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String MSG_NULL_RESOURCE = 
        ResourceDictionary.getMessage("nullResource", Utf8EncoderPool.utf8EncoderPoolClass == null ? (Utf8EncoderPool.utf8EncoderPoolClass = classForName("com.obnonor.server.resourcepool.nio.Utf8EncoderPool")) : Utf8EncoderPool.utf8EncoderPoolClass);
    

    

    /**
     * Returns null instead of throwing when the pool cannot create an encoder, or when s_instance
     * is null because the static initializer failed; callers must test for null.
     */
    public static final CharsetEncoder checkoutEncoder() {
        try { 
            return (CharsetEncoder) s_instance.checkout();

        } catch(ResourceCreationException rce) {
            s_log.exception(rce);
            return null;
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            return null;
        }
    }

    /**
     * Throws NullPointerException if the static pool failed to build, since s_instance is then
     * null.
     */
    public static final void checkinEncoder(CharsetEncoder encoder) {
        s_instance.checkin(encoder);
    }
    
    
    public Utf8EncoderPool(ResourcePoolConfig config)
    throws ResourceCreationException {
        super(config);
    }



    // Must override ResourcePool methods to instantiate correct resources and
    // do the sanity checks, etc. for a UTF-8 encoder:

    /**
     * Create a new Utf8Encoder instance.
     */
    protected Object createResource() {
        // Each call yields a fresh encoder; CharsetEncoder keeps per-use state, so one instance
        // must never be shared between threads.
        return UTF_8.newEncoder();
    }


    /**
     * Verify that the resource is a non-null Utf8Encoder object.
     */
    protected boolean isValid(Object resource) {
        // Rejects null and any encoder for another charset, so a foreign encoder checked in by
        // mistake is never handed out.
        return 
            (resource instanceof CharsetEncoder) &&
            (UTF_8.equals(((CharsetEncoder)resource).charset()));
    }


    /**
     * Provides information about the specific characteristics of this resource
     * pool.
     */
    protected String getResourceInfo(Object resource) {
        if (resource == null) {
            return MSG_NULL_RESOURCE;
        }
        if (!(resource instanceof CharsetEncoder)) {
            return ResourceDictionary.getMessage("wrongType", utf8EncoderPoolClass == null ? (utf8EncoderPoolClass = classForName("com.obnonor.server.resourcepool.nio.Utf8EncoderPool")) : utf8EncoderPoolClass, new String[] { resource.getClass().getName() });
        }
        
        // Used for the CharsetEncoder case only; the two checks above handle null and wrong types
        // first.
        return resource.toString();
    }

    
    /**
     * Hook that allows the pool to ensure that the Utf8Encoder has been returned to
     * its initial state before being checked back into the pool.
     */
    protected void onCheckin(Object resource) {
        if (resource instanceof CharsetEncoder) {
            CharsetEncoder encoder = (CharsetEncoder) resource;
            // Clears state left by a partial or failed encode, so the next borrower starts from a
            // fresh encoding operation.
            encoder.reset();
        }
    }



    // Static Data Members:
    static Class utf8EncoderPoolClass;
    /**
     * Must be declared before the static block, because initializers run in text order and the
     * catch below logs through s_log.
     */
    private static Log s_log = LogFactory.getLog("Utf8EncoderPool");
    /**
     * Stays null if construction throws below, and both static accessors depend on it.
     */
    private static Utf8EncoderPool s_instance = null;
    
    static {
        try {
            ResourcePoolConfig config = new ResourcePoolConfig("Utf8EncoderPool");
            s_instance = (new Utf8EncoderPool(config));
        } catch (Throwable t) {
            // Printed as well as logged, so the failure still shows if logging itself is not set
            // up.
            t.printStackTrace();
            s_log.exception(ResourceDictionary.getMessage("couldNotCreatePools", utf8EncoderPoolClass == null ? (utf8EncoderPoolClass = classForName("com.obnonor.server.resourcepool.nio.Utf8EncoderPool")) : utf8EncoderPoolClass), t);
        }
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an Error, so it can be used inside static field
            // initializers.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
