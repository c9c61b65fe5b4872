package com.valvotor.edirne;

/**
 * The device orientation that ARActivity keeps in Util, derived from the display rotation.
 */
public class Orientation {
	public enum ORIENTATION {
		PORTRAIT,
		LANDSCAPE
	}
}
