/*
 * Defines how the source files of one package are compiled under a class working directory into
 * CompiledClass results. One overload also takes an array of class loaders, and both report
 * failure as WebServiceException.
 */
package com.obnonor.server.webservices;

import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.webservices.WebServiceException;

import java.io.File;

public interface JavaCompiler
{
    CompiledClass[] compile(String packageName, SourceFile files[], File classWorkingRoot, PerformanceMeter pm) throws WebServiceException;
    CompiledClass[] compile(String packageName, SourceFile files[], File classWorkingRoot, ClassLoader[] cls, PerformanceMeter pm) throws WebServiceException;
}
