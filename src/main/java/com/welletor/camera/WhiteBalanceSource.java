/*
 * Common lookup contract shared by the word-named and number-named white balance option sets.
 */
package com.welletor.camera;

public interface WhiteBalanceSource 
{
	public WhiteBalanceOption getLocked();
	public WhiteBalanceOption findByName(String name);
	public String getNameByValue(int value);
}
