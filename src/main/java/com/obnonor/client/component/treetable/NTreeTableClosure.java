/*
 * Declares a package-private class that has no fields, constructors or methods.
 */
package com.obnonor.client.component.treetable;

class NTreeTableClosure
{
}
