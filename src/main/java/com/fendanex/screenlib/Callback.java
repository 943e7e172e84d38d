/*
 * Generic one-method hook through which a result of type T is handed on.
 */
package com.fendanex.screenlib;

public interface Callback<T>
{
	public void execute(T result);
}
