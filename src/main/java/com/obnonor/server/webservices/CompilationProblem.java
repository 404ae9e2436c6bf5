/*
 * Holds one compiler diagnostic: the source file name, line number and message. All three are set
 * once in the constructor and only read through getters afterwards.
 */
package com.obnonor.server.webservices;

public class CompilationProblem
{
    private String _sourceFileName                  = null;
    private int    _lineNumber                      = -1;
    private String _message                         = null;

    public CompilationProblem(String sourceFileName, int lineNum, String msg)
    {
        _sourceFileName                             = sourceFileName;
        _lineNumber                                 = lineNum;
        _message                                    = msg;
    }

    public String getSourceFileName()
    { return _sourceFileName; }

    public int getLineNumber()
    { return _lineNumber; }

    public String getMessage()
    { return _message; }
}
