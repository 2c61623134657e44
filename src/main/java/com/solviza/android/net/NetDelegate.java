/*
 * Single-method callback through which the network tasks deliver their results.
 */
package com.solviza.android.net;

public interface NetDelegate<T>{

	public void execute(T param);
	
}
