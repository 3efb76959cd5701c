/*
 * Contract for turning a raw string into a typed result, reporting failure as FaceException.
 */
package com.ixlafen.beian.app.util;

import com.ixlafen.beian.app.exception.FaceException;

public interface Parser<T>
{
	T parse(String input) throws FaceException;
}
