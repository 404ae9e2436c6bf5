/*
 * Token that is never running, reports zero elapsed time and ignores stop and renaming.
 */
package com.obnonor.util.performance;

public class DisabledToken extends Token {

	public String getName() {
		return "PERFORMANCE METER DISABLED";
	}

	public void setName(String _name) {
		// nothing
	}
	
	public boolean isRunning(){
		return false;
	}

	public long getElapsedTime(){
		return 0;
	}
	
	public void stop(){
		// nothing
	}

}
