/*
 * Reads big-endian values from a byte array by moving a cursor forward, or, when built by create,
 * writes values to an in-memory DataOutputStream. Writes swallow an IOException by setting closed,
 * and from then on every write is ignored. Reads throw EOFException once the bytes run out.
 * toByteArray returns the written bytes for a writer and the array passed in for a reader.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public final class DataReader
{
	DataOutputStream stream;
	boolean closed;
	private ByteArrayOutputStream output;
	private byte[] data;
	private int position;

	public DataReader(byte[] data)
	{
		this.data = data;
	}

	public static DataReader create()
	{
		// A writer has no input array, so its reads throw EOFException and readCount reports 0.
		DataReader writer = new DataReader(null);
		writer.output = new ByteArrayOutputStream();
		writer.stream = new DataOutputStream(writer.output);
		return writer;
	}

	public final byte[] toByteArray()
	{
		return output != null ? output.toByteArray() : data;
	}

	public final void writeByte(int value)
	{
		try
		{
			if (!closed)
			{
				stream.writeByte(value);
			}
		}
		catch (IOException e)
		{
			closed = true;
		}
	}

	public final void writeInt(int value)
	{
		try
		{
			if (!closed)
			{
				stream.writeInt(value);
			}
		}
		catch (IOException e)
		{
			closed = true;
		}
	}

	public final void writeBoolean(boolean value)
	{
		writeByte(value ? 1 : 0);
	}

	public final int readCount()
	{
		return data == null ? 0 : data.length - position;
	}

	private int next() throws EOFException
	{
		if (data == null || position >= data.length)
		{
			throw new EOFException();
		}
		// Returns the signed byte, so readByte gives -128 to 127; TextLabel masks with 0xff where
		// it needs an unsigned value.
		return data[position++];
	}

	public final int readByte() throws EOFException
	{
		return next();
	}

	public final int readShort() throws EOFException
	{
		int high = next();
		// Sign-extends the result: bytes 0x01 0x02 give 258, and bytes 0xFF 0xFE give -2.
		return (short) ((high << 8) | (next() & 0xff));
	}

	public final int readInt() throws EOFException
	{
		int value = 0;
		for (int i = 0; i < 4; i++)
		{
			// Big-endian: bytes 0x00 0x00 0x01 0x00 give 256.
			value = (value << 8) | (next() & 0xff);
		}
		return value;
	}

	public final boolean readBoolean() throws EOFException
	{
		return next() != 0;
	}

	public final String readUTF() throws EOFException
	{
		// The length prefix is unsigned, from 0 to 65535. If the bounds check throws, the cursor
		// has already moved past these two bytes.
		int length = readShort() & 0xffff;
		if (data == null || position + length > data.length)
		{
			throw new EOFException();
		}
		String text;
		try
		{
			text = new String(data, position, length, "UTF-8");
		}
		catch (IOException e)
		{
			// Used only if the platform reports that UTF-8 is unsupported; it decodes with the
			// default encoding instead.
			text = new String(data, position, length);
		}
		position += length;
		return text;
	}
}
