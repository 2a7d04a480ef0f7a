/*
 * Reads little-endian binary values from the wrapped stream: one byte, 2-byte and 4-byte unsigned
 * integers, and 8-byte longs, with the low byte arriving first. It pairs with OutputCdataStream,
 * which writes the same layout.
 */
package QuadeFen;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputCdataStream
	extends FilterInputStream {
	public InputCdataStream(InputStream in) {
		super(in);
	}
	
	public int readCChar()throws IOException
	{
		// Returns the raw byte as 0..255, or -1 at end of stream.
		return in.read();		
	}
		
	/**
	 * Returns 0..65535; for example the bytes 0x34 0x12 give 0x1234 = 4660.
	 */
	public int readCInt()throws IOException
	{                         
		int n=0;
		byte[] b = new byte[2];
		// readFully throws EOFException if fewer than two bytes remain, so a short read is never
		// returned as a partial value.
		new DataInputStream(in).readFully(b);
		n = (b[1]&0xFF);
		n <<= 8;
		n |= (b[0]&0xFF);
		return n;		
	}
	
	public int readCLong()throws IOException
	{
		// Values above 2147483647 wrap to negative; the bytes 0xFF 0xFF 0xFF 0xFF give -1 here but
		// 4294967295 from readCLongL.
		return (int)readCLongL();
	}	
	public long readCLongL()throws IOException
	{
		int i=0;
		long n=0;
		byte[] b = new byte[4];
		new DataInputStream(in).readFully(b);
		// Walking from the last byte down shifts the first byte into the lowest position.
		for(i=3;i>=0;i--)
		{
			n <<= 8;
			n |= (b[i]&0xFF);
		}
		return n;
	}
	public long readJLong()throws IOException
	{
		int i=0;
		long n=0;
		byte[] b = new byte[8];
		new DataInputStream(in).readFully(b);
		for(i=7;i>=0;i--)
		{
			n <<= 8;
			n |= (b[i]&0xFF);
		}
		return n;
	}

	
	
	
}
