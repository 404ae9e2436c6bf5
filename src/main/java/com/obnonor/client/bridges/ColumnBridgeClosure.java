/*
 * Declares an empty package-private class with no members.
 */
package com.obnonor.client.bridges;

class ColumnBridgeClosure {}
