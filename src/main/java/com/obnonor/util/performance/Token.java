/*
 * Single timing measurement: the constructor records the start time, and stop replaces it with the
 * elapsed milliseconds.
 */
package com.obnonor.util.performance;

public class Token {

	private String _name = null;
	private long _time = -1;
	private boolean _running = true;

	protected Token() {}
	
	public Token(String name){
		_time = System.currentTimeMillis();
		_name = name;
	}

	public String getName(){
		return _name;
	}

	public void setName(String name){
		_name = name;
	}

	public boolean isRunning(){
		return _running;
	}

	public long getElapsedTime(){
		// Zero while running. After stop, _time holds the elapsed duration instead of the start
		// time.
		return (_running ? 0 : _time);
	}

	public void stop(){
		if(_running){
			_running = false;
			_time = (System.currentTimeMillis() - _time);
		}
	}

}
