/*
 * Names the touch gesture kinds; the enum holds no data or behaviour.
 */
package com.welletor.camera;

class TouchGesture {

	public enum GestureType
	{
		TouchStart,
		TouchMove,
		TouchEnd,
		TouchZoom,
		TouchPinchZoom,
	}
	
}
