/*
 * Adapts native CHMP port calls to the Transport interface. The type fixed at construction chooses
 * which of three native opens open() uses. read() returns the array last stored by setData when
 * ReadCHMP reports success, else null.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.network;

public class CHMPSocket implements Transport
{
	public static final int TYPE_CONTROL = 0;
	public static final int TYPE_SCAN = 1;
	public static final int TYPE_MASTER = 2;

	private byte[] mReadBuffer;
	private long mWorkAddress;
	private int mType;

	// open control port
	public native boolean OpenCHMPControl(String UUID);

	// open scan port
	public native boolean OpenCHMPScan(String UUID);

	// open master port
	public native boolean OpenCHMPMaster(String UUID);

	// read data
	public native boolean ReadCHMP();

	// write data
	public native int WriteCHMP(byte[] Buffer, int Size);

	// close operation
	public native boolean CloseCHMP();

	/**
	 * Only TYPE_CONTROL, TYPE_SCAN or TYPE_MASTER are accepted; any other value throws before any
	 * native call is made.
	 */
	public CHMPSocket(int type)
	{
		if (type != TYPE_CONTROL && type != TYPE_SCAN && type != TYPE_MASTER)
		{
			throw new IllegalArgumentException("Invalid type " + type);
		}

		mType = type;
	}

	@Override
	public void close()
	{
		CloseCHMP();
	}

	@Override
	public int open(String addr)
	{
		// Returns 0 when the chosen native open succeeds and -4 when it fails.
		if (mType == TYPE_CONTROL)
		{
			if (OpenCHMPControl(addr))
			{
				return 0;
			}
		}
		else if (mType == TYPE_SCAN)
		{
			if (OpenCHMPScan(addr))
			{
				return 0;
			}
		}
		else
		{
			if (OpenCHMPMaster(addr))
			{
				return 0;
			}
		}

		return -4;
	}

	@Override
	public byte[] read()
	{
		if (ReadCHMP())
		{
			return mReadBuffer;
		}
		return null;
	}

	/**
	 * Copies the first Size bytes, so mReadBuffer does not share the caller's array; a Size larger
	 * than ReadBuffer throws.
	 */
	public void setData(byte[] ReadBuffer, int Size)
	{
		mReadBuffer = new byte[Size];
		System.arraycopy(ReadBuffer, 0, mReadBuffer, 0, Size);
	}

	@Override
	public int write(byte[] data, int offset, int length)
	{
		return WriteCHMP(data, length);
	}

}
