package com.obnonor.server.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Helpers for converting objects to and from serialized byte arrays,
 * resolving classes through the <code>ObnonorClassLoader</code>.
 *
 */
public class ObjectUtils
{

    /**
     * Serializes every deserialization across threads, even though each call creates its own
     * streams.
     */
    private static final Object MUTEX = new Object();

    /**
     * One buffer shared by all serialization calls and guarded by locking on itself. It starts at
     * 65*1024 = 66560 bytes and grows when needed.
     */
    private static ByteArrayOutputStream s_outputStream = new ByteArrayOutputStream( 65*1024 );
    
    /**
     * Converts the byte array to the corresponding and compatible Java object.
     *
     * @param buffer the byte array buffer
     * @return compatible Java object
     * @throws IOException an I/O exception
     * @throws ClassNotFoundException cannot find a class when loaded
     */
     public static Object objectFromByteBuffer(byte[] buffer) throws IOException, ClassNotFoundException {
          // A null buffer yields null rather than an exception.
          synchronized(MUTEX) {
              
              if(buffer == null)
                    return null;                         

              ByteArrayInputStream  inStream          = null;
              ObjectInputStream     in                = null;
              Object                retval            = null;
              inStream        = new ByteArrayInputStream(buffer);
              in              = new ObnonorObjectInputStream(inStream);
              retval          = in.readObject();
              in.close();

              return retval;
        }
     }

     /**
      * Converts the java object to the corresponding and compatible byte array.
      * 
      * @param obj compatible Java object
      * @return byte array buffer
      * @throws IOException an I/O exception
      * @throws ClassNotFoundException cannot find a class when loaded
      */
     public static byte[] objectToByteBuffer(Object obj) throws IOException, ClassNotFoundException {
    	 
    	 byte[] result = null; 
    	
    	 synchronized(s_outputStream) {
    		 
    		 // Drops the bytes left from the previous call but keeps the grown capacity.
    		 s_outputStream.reset();

             // A new ObjectOutputStream writes a fresh stream header on every call, so each
             // returned array can be read on its own by objectFromByteBuffer.
             ObjectOutputStream out = new ObjectOutputStream(s_outputStream);
             out.writeObject(obj);
             
             result = s_outputStream.toByteArray();
             
             out.flush();
             out.close();
         }

         // toByteArray returns a copy, so the caller never shares the buffer once the lock is
         // released.
         return result;
      }

}
