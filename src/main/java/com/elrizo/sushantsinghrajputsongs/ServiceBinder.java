/*
 * Carries one service reference inside a Binder, so a client in the same process can call the
 * service directly once bound.
 */
package com.elrizo.sushantsinghrajputsongs;

import android.os.Binder;

/**
 * Hands a bound client the service it bound to.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return this.service;
	}
}
