/*
 * A single static check over java.net interfaces that needs no Context; the first interface that
 * is up and not loopback decides the answer.
 */
package com.elrizo.sushantsinghrajputsongs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device shows a network to download from.
 */
public class NetworkUtils
{
	/**
	 * True when a network interface is up and is not the loopback interface.
	 */
	public static boolean isAvailable()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// A null enumeration counts as no network.
			while (interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
			}
		}
		catch (SocketException ignored)
		{
			// No interface could be read: no network
		}
		return false;
	}
}
