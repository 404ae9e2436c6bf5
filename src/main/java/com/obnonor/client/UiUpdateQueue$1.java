/*
 * Declares an empty package-private class with no fields, methods or behavior.
 */
package com.obnonor.client;

class UiUpdateQueue$1
{

}
