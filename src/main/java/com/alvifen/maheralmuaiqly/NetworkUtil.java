package com.alvifen.maheralmuaiqly;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtil
{
	/**
	 * True when a network interface other than loopback is up.
	 */
	static public boolean isNetworkAvailable()
	{
		try
		{
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				if (networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
			}
		}
		catch (SocketException e)
		{
			// The interfaces cannot be read: no network is reported.
		}
		return false;
	}
}
