/*
 * Static helpers for network and byte work: finding the IPv4 broadcast address of the Wi-Fi
 * network, reading name:value entries from a ';'-separated string, and searching, joining and
 * encoding byte arrays. getBroadcastAddress relies on broadcastOf to turn a matched interface
 * address into a broadcast address. containsListValue builds on getParamValue, and sleepQuietly
 * passes interrupts to Log2.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.error;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import jp.co.fenrovex.bsd.ad.sdk.core.charset.Charsets;

public final class NetworkUtils
{
	/**
	 * Masking to 0..255 stops negative bytes from sign-extending, and short results are padded to
	 * two digits: (byte) -1 gives "FF" and 10 gives "0A".
	 */
	public static String byteToHex(byte b)
	{
		int intValue = (b & 255);
		String result = Integer.toHexString(intValue)
				.toUpperCase(Locale.getDefault());

		if (result.length() < 2)
		{
			result = "0" + result;
		}
		return result;
	}

	@NonNull
	public static String getBroadcastAddress(@NonNull Context context)
	{
		Context appContext = context.getApplicationContext();
		if (appContext == null)
		{
			throw new IllegalArgumentException();
		}

		WifiManager wifiManager = ((WifiManager) appContext
				.getSystemService("wifi"));
		WifiInfo connectionInfo = wifiManager.getConnectionInfo();

		String ipAddress = null;

		if (connectionInfo != null)
		{
			int ip = connectionInfo.getIpAddress();

			if (ip != 0)
			{
				ipAddress = String.format(Locale.ENGLISH, "%d.%d.%d.%d",
						ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff,
						ip >> 24 & 0xff);
			}
		}

		if (ipAddress == null)
		{
			return "255.255.255.255";
		}

		try
		{
			InetAddress addr = InetAddress.getByName(ipAddress);
			NetworkInterface nif = NetworkInterface.getByInetAddress(addr);

			if (nif != null)
			{
				List<InterfaceAddress> ifAddrList = nif.getInterfaceAddresses();

				for (InterfaceAddress ifAddr : ifAddrList)
				{
					String tempAddr = null;

					tempAddr = ifAddr.getAddress().getHostAddress();
					if (tempAddr.equals(ipAddress))
					{
						tempAddr = broadcastOf(ifAddr);

						if (tempAddr != null)
						{
							return tempAddr;
						}
						else
						{
							return "255.255.255.255";
						}
					}
				}
			}
		}
		catch (SocketException | UnknownHostException e)
		{

		}

		// This second pass runs when the direct lookup found no matching address or threw.
		try
		{
			Enumeration<?> ifIter = NetworkInterface.getNetworkInterfaces();

			if (ifIter != null)
			{
				while (ifIter.hasMoreElements())
				{
					NetworkInterface nif = (NetworkInterface) ifIter
							.nextElement();

					List<InterfaceAddress> ifAddrList = nif
							.getInterfaceAddresses();

					for (InterfaceAddress ifAddr : ifAddrList)
					{
						if (ifAddr.getAddress() == null)
						{
							continue;
						}
						if (ifAddr.getAddress().getHostAddress() == null)
						{
							continue;
						}

						String tempAddr = null;

						tempAddr = ifAddr.getAddress().getHostAddress();
						if (tempAddr.equals(ipAddress))
						{
							tempAddr = broadcastOf(ifAddr);

							if (tempAddr != null)
							{
								return tempAddr;
							}
							else
							{
								return "255.255.255.255";
							}
						}
					}
				}
			}
		}
		catch (SocketException e)
		{

		}

		return "255.255.255.255";
	}

	/**
	 * The broadcast address of an interface address. An IPv4 interface that reports none, such as
	 * loopback, gets the one its prefix length gives; anything else gives null.
	 */
	private static String broadcastOf(InterfaceAddress ifAddr)
	{
		InetAddress broadcast = ifAddr.getBroadcast();
		if (broadcast != null)
		{
			return broadcast.getHostAddress();
		}
		byte[] addr = ifAddr.getAddress().getAddress();
		int prefix = ifAddr.getNetworkPrefixLength();
		if (addr.length != 4 || prefix <= 0 || prefix > 32)
		{
			return null;
		}
		int ip = ((addr[0] & 255) << 24) | ((addr[1] & 255) << 16) | ((addr[2] & 255) << 8) | (addr[3] & 255);
		// Sets the host bits: prefix 24 ORs in -1 >>> 24 = 0xFF, giving 192.168.1.255. Prefix 32
		// needs its own case because Java masks a shift of 32 to 0, so -1 >>> 32 would set every
		// bit.
		ip |= prefix == 32 ? 0 : -1 >>> prefix;
		return String.format(Locale.ENGLISH, "%d.%d.%d.%d", ip >>> 24, ip >> 16 & 0xff, ip >> 8 & 0xff, ip & 0xff);
	}

	/**
	 * deviceId holds ';'-separated "name:value" entries. Returns the value of the first entry whose
	 * name matches, else null. "MDL:X;CMD:A,B" with "CMD" gives "A,B".
	 */
	public static String getParamValue(String deviceId, String paramName)
	{
		String val = null;
		if (deviceId != null && paramName != null)
		{
			// An entry must start with the name plus ':', so "CMD" matches neither "XCMD:1" nor
			// "CMD2:1".
			String[] params = deviceId.split(";");
			String mark = paramName + ":";
			for (int i = 0; i < params.length; i++)
			{
				if (params[i].startsWith(mark))
				{
					val = params[i].substring(mark.length());
					break;
				}
			}
		}
		return val;
	}

	public static void sleepQuietly(int timeMs)
	{
		try
		{
			Thread.sleep(timeMs);
		}
		catch (InterruptedException e)
		{
			Log2.log(e.toString());
		}
	}

	/**
	 * True only when the named entry exists and one of its ','-separated items equals listItem
	 * exactly. With "MDL:X;CMD:A,B" and "CMD", "B" gives true and "A,B" gives false.
	 */
	public static boolean containsListValue(String deviceId, String paramName,
			String listItem)
	{
		boolean res = false;
		if (deviceId == null)
		{
			return false;
		}
		String value = getParamValue(deviceId, paramName);
		if (value == null)
		{
			return false;
		}

		String[] params = value.split(",");
		for (int i = 0; i < params.length; i++)
		{
			if ((res = params[i].equals(listItem)) == true)
			{
				break;
			}
		}
		return res;
	}

	public static byte[] stringToBytes(String data)
	{
		byte[] result = null;
		if (data != null)
		{
			result = data.getBytes(Charsets.UTF8);
		}
		return result;
	}

	/**
	 * Finds where the first length bytes of pattern first appear in data and returns data from
	 * there to the end. It returns null when there is no match, or when an array is null or
	 * shorter than length. Pattern {1,2}, data {9,1,2,7} and length 2 give {1,2,7}.
	 */
	public static byte[] findPatternSuffix(byte[] pattern, byte[] data,
			int length)
	{
		if (pattern == null || data == null || pattern.length < length
				|| data.length < length)
		{
			return null;
		}

		int position = 0;
		int matchStart = 0;

		for (int i = 0; i < data.length; ++i)
		{
			if (data[i] - pattern[position] == 0)
			{
				if (position == 0)
				{
					matchStart = i;
				}
				++position;
				if (position == length)
				{
					break;
				}
			}
			else
			{
				if (position != 0)
				{
					// retry from the byte after the failed start
					i = matchStart;
					position = 0;
				}
			}
		}

		if (position < length)
		{
			return null;
		}

		// A match at index 0 returns data itself rather than a copy.
		if (matchStart == 0)
		{
			return data;
		}

		return Arrays.copyOfRange(data, matchStart, data.length);
	}

	/**
	 * Returns a new array holding out followed by the first length bytes of in. The 1..2048 bound
	 * applies only when out is null. Any exception, such as in being null or shorter than length,
	 * yields null.
	 */
	public static byte[] appendBytes(byte[] out, byte[] in, int length)
	{
		try
		{
			int writeStart = 0;

			if (out != null)
			{
				writeStart = out.length;
			}
			else
			{
				if (length <= 0 || 2048 < length)
				{
					return null;
				}
			}
			byte b[] = new byte[writeStart + length];

			if (out == null)
			{
				System.arraycopy(in, 0, b, 0, length);
			}
			else
			{
				System.arraycopy(out, 0, b, 0, writeStart);
				System.arraycopy(in, 0, b, writeStart, length);
			}

			return b;
		}
		catch (Exception e)
		{
			return null;
		}
	}

}
