/*
 * Measures one interval in milliseconds. _time holds the start timestamp while running and the
 * duration after stop.
 */
package com.obnonor.server.util;

public class Token
{
    private String _name = null;
    private long _time = -1;
    private boolean _running = true;

    public Token(String name)
    {
        _time = System.currentTimeMillis();
        _name = name;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public boolean isRunning()
    {
        return _running;
    }

    public long getElapsedTime()
    {
        // Returns 0 until stop runs. For example, a token started at 1000 and stopped at 1250
        // gives 250.
        return _running ? 0 : _time;
    }
    
    public void stop()
    {
        // The guard keeps the first duration if stop is called twice.
        if (_running)
        {
            _running = false;
            _time = System.currentTimeMillis() - _time;
        }
    }

}
