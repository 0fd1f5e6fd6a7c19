/*
 * Checked exception with an optional message and no added state.
 */
package com.welletor.panoraman.error;

public class PanoramaException extends Exception {
	public PanoramaException() {
	}
	
	public PanoramaException(String message) {
		super(message);
	}
}
