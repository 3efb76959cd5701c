package com.ixlafen.beian.app.util;

import com.ixlafen.beian.app.exception.FaceException;

/**
 * Turns an input string into T, or throws FaceException.
 */
public abstract interface Parser<T>
{
	public abstract T parse(String input) throws FaceException;
}
