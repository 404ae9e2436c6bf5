package com.obnonor.webservices;

import java.io.Serializable;

/**
 * Is same as a void java return type, but can be used where an Object is needed. 
 */
public class Null implements Serializable 
{
}
