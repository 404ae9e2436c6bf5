/*
 * Empty package-private class with no members or behavior.
 */
package com.obnonor.client.netservice.impl;

class AbstractRequestServiceImplClosure {}
