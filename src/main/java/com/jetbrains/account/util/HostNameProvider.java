package com.jetbrains.account.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostNameProvider {
	/**
	 * This machine's name; "localhost" when it cannot be found.
	 */
	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e) {
			return "localhost";
		}
	}
}
