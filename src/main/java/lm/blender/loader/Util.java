package lm.blender.loader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Util contain convenient function using a small mount of code
 *
 */
public class Util
{
	/**
	 * this method read a byte buffer to construct a string
	 * 
	 * @param _buffer byte[] buffer to analyse
	 * @param _start index of the buffer
	 * @param _max is the max length for the string
	 * @return an new String instance
	 */
	public static String readStringFromBuffer(byte[] _buffer, int _start, int _max)
	{
		int i = 0;

		// Stops at the first zero or after _max bytes, whichever comes first.
		while (i < _max && _buffer[i + _start] != 0)
			i++;

		return new String(_buffer, _start, i);
	}

	/**
	 * This method read a stream until 0 is encoutered this 0 is skipped
	 * by the use of a Vector we set no limit to the string length read.
	 * 
	 * @param _dis
	 * @return a newly string instance
	 */
	public static String readStringFromStream(DataInputStream _dis)
	{
		byte[] buffer = new byte[1];
		Vector<Byte> array = new Vector<Byte>();
		int i = 0;

		buffer[0] = 1;
		try
		{
			// End of stream counts as the terminator. The terminating zero is stored and then
			// dropped by the length - 1 below: bytes 'a','b',0 give "ab".
			while (buffer[0] != 0)
			{
				if (_dis.read(buffer, 0, 1) < 0)
					buffer[0] = 0;
				array.add(buffer[0]);
			}
		}
		catch (Exception e)
		{
			//do nothing
		}

		buffer = new byte[array.size()];
		for (i = 0; i < array.size(); i++)
		{
			buffer[i] = array.get(i);
		}

		return new String(buffer, 0, array.size() - 1);
	}

	/**
	 * <p>
	 * 	This method lead a stream to create a string 
	 * 	a maximum a _max character is set.
	 * </p>
	 * @param _dis DataInputStream
	 * @param _max limit the size of the string
	 * @return an new String instance
	 */
	public static String readStringFromStream(DataInputStream _dis, int _max)
	{
		byte[] buffer = new byte[1];
		Vector<Byte> array = new Vector<Byte>();
		int i = 0;

		buffer[0] = 1;
		try
		{
			for (i = 0; i < _max; i++)
			{
				_dis.read(buffer, 0, 1);
				array.add(buffer[0]);
			}
		}
		catch (Exception e)
		{
			//do nothing
		}

		buffer = new byte[array.size()];
		for (i = 0; i < array.size(); i++)
		{
			buffer[i] = array.get(i);
		}

		// Up to _max bytes are read from the stream, then the text is cut at the first zero.
		return readStringFromBuffer(buffer, 0, _max);
	}

	/**
	 * Create a float from buffer
	 * @param _buffer byte buffer
	 * @param _start index
	 * @param _littleEndian indicate if the buffered is little or big endian
	 * @return a new float val
	 */
	public static float readFloatFromBuffer(byte[] _buffer, int _start, boolean _littleEndian)
	{
		byte[] buffer = new byte[Float.SIZE / Byte.SIZE];
		// This value is returned if the read fails.
		float val = Float.MAX_VALUE;

		if (_littleEndian)
		{
			for (int i = 0; i < (Float.SIZE / Byte.SIZE); i++)
			{
				// Little-endian bytes are reversed into the big-endian order that readFloat
				// expects.
				buffer[(Float.SIZE / Byte.SIZE) - 1 - i] = _buffer[_start + i];
			}
		}
		else
		{
			for (int i = 0; i < (Float.SIZE / Byte.SIZE); i++)
			{
				buffer[i] = _buffer[_start + i];
			}
		}

		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));

		try
		{
			val = dis.readFloat();
		}
		catch (Exception ex)
		{
			//do nothing
		}

		return val;
	}

	/**
	 * Create a double from buffer
	 * @param _buffer byte buffer
	 * @param _start index
	 * @param _littleEndian indicate if the buffered is little or big endian
	 * @return a new double val
	 */
	public static double readDoubleFromBuffer(byte[] _buffer, int _start, boolean _littleEndian)
	{
		byte[] buffer = new byte[Double.SIZE / Byte.SIZE];
		// This value is returned if the read fails.
		double val = Double.MAX_VALUE;

		if (_littleEndian)
		{
			for (int i = 0; i < (Double.SIZE / Byte.SIZE); i++)
			{
				// Little-endian bytes are reversed into the big-endian order that readDouble
				// expects.
				buffer[(Double.SIZE / Byte.SIZE) - 1 - i] = _buffer[_start + i];
			}
		}
		else
		{
			for (int i = 0; i < (Double.SIZE / Byte.SIZE); i++)
			{
				buffer[i] = _buffer[_start + i];
			}
		}

		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));

		try
		{
			val = dis.readDouble();
		}
		catch (Exception ex)
		{
			//do nothing
		}

		return val;
	}

	/**
	 * read a float from a stream, take care of the reading ordering (big / little)
	 * 
	 * @param _dis DataInputStream
	 * @param _littleEndian boolean indicate endian
	 * @return a new float val
	 */
	public static float readFloatFromStream(DataInputStream _dis, boolean _littleEndian)
	{
		byte[] buffer = readBytesFromStream(_dis, Float.SIZE / Byte.SIZE);

		return readFloatFromBuffer(buffer, 0, _littleEndian);
	}

	/**
	 * read a double from a stream, take care of the reading ordering (big / little)
	 * 
	 * @param _dis DataInputStream
	 * @param _littleEndian boolean indicate endian
	 * @return a new double val
	 */
	public static double readDoubleFromStream(DataInputStream _dis, boolean _littleEndian)
	{
		byte[] buffer = readBytesFromStream(_dis, Double.SIZE / Byte.SIZE);

		return readDoubleFromBuffer(buffer, 0, _littleEndian);
	}

	/**
	 * read the necessary bytes to create a long
	 * 
	 * @param _dis DataInputStream 
	 * @param _size should be 1,2,4 or 8
	 * @param _littleEndian boolean indicate endian
	 * @return a new long val
	 */
	public static long readFromStream(DataInputStream _dis, int _size, boolean _littleEndian)
	{
		long returnValue = 0;

		byte[] buffer = new byte[_size];
		int[] ibuffer = new int[_size];

		int pos = 0;

		try
		{
			_dis.read(buffer, 0, _size);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		for (pos = 0; pos < _size; pos++)
		{
			// Signed bytes are mapped to 0..255, so 0xFF counts as 255, not -1.
			if (buffer[pos] < 0)
				ibuffer[pos] = 256 + buffer[pos];
			else
				ibuffer[pos] = buffer[pos];
		}

		if (_littleEndian)
		{
			for (pos = _size - 1; pos >= 0; pos--)
			{
				// Byte at pos weighs 256^pos: bytes 01 02 give 513. The result is unsigned, so
				// four 0xFF bytes give 4294967295.
				returnValue += ibuffer[pos] * Math.pow(256, pos);
			}

			return returnValue;
		}
		else
		{
			// big endian: first byte is the most significant
			for (pos = 0; pos < _size; pos++)
			{
				// First byte is most significant: bytes 01 02 give 258.
				returnValue += ibuffer[pos] * Math.pow(256, _size - 1 - pos);
			}

			return returnValue;
		}

	}
	
	/**
	 * Skips zero bytes, then returns the first non-zero byte plus the next _length - 1 bytes:
	 * "\0\0TYPE" with length 4 gives "TYPE".
	 */
	public static String skipZerosBeforeReadStringFromStream(DataInputStream _dis, int _length)
	{
		byte[] buffer = new byte[_length];
		String firstCharacter = "\0";
		int b = 0;

		try
		{
			do
			{
				b = _dis.read();
			}
			while (b == 0);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		buffer[0] = (byte) b;

		firstCharacter = new String(buffer, 0, 1);

		buffer = readBytesFromStream(_dis, _length - 1);

		return firstCharacter + new String(buffer, 0, _length - 1);
	}
	
	/**
	 * <p>
	 * 	read the necessary bytes from a stream to be analyzed
	 * </p>
	 * 
	 * @param _dis DataInputStream
	 * @param _len 
	 * @return a new byte[] buffer
	 */
	public static byte[] readBytesFromStream(DataInputStream _dis, int _len)
	{
		// The buffer is one byte longer than requested, and that last byte is always zero.
		byte[] buffer = new byte[_len + 1];

		try
		{
			_dis.read(buffer, 0, _len);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return buffer;
	}
	
	/**
	 * Gives a placeholder value for a type name. "void" gives Integer -1, and any unknown name
	 * gives a plain Object.
	 */
	public static Object getPrimitive( String _type )
	{
		if( _type.equals("char") )
		{
			return new Character('\0');
		}
		else if( _type.equals("short") )
		{
			return new Short((short)0);
		}
		else if( _type.equals("int") )
		{
			return new Integer(0);
		}
		else if( _type.equals("float") )
		{
			return new Float(0f);
		}
		else if( _type.equals("double") )
		{
			return new Double(0D);
		}
		else if( _type.equals("void") )
		{
			return -1;
		}
		else 
		{
			return new Object();
		}		
	}
}
