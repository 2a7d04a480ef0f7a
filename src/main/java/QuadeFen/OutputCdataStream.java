/*
 * Writes values to the wrapped stream in little-endian order, low byte first, as 1-, 2- and 4-byte
 * fields, and can emit a run of repeated bytes. Values wider than the field are cut to their low
 * bytes, and InputCdataStream reads the same layout back.
 */
package QuadeFen;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class OutputCdataStream
	extends FilterOutputStream {
	public OutputCdataStream(OutputStream out) {                         
		super(out);
	}
	
	/**
	 * Builds the 8-byte little-endian form of v without writing it; for example 0x0102 gives 02 01
	 * 00 00 00 00 00 00.
	 */
	public static byte[] longToByteArray(long v)
	{
		int i=0;
		byte[] b = new byte[8];
		for(i=0;i<8;i++)
		{
			b[i] = (byte)(v&0xFFL);
			v>>=8;
		}
		return b;
	}
	
	/**
	 * Writes len copies of the low byte of v, so write(0, 16) emits sixteen zero bytes; len 0
	 * writes nothing.
	 */
	public void write(int v, int len)throws IOException
	{
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++) {
			b[i] = (byte)v;
		}
		out.write(b);
	}
	
	public void writeCChar(byte v)throws IOException
	{
		out.write(v);		
	}
	
	public void writeCChar(int v)throws IOException
	{
		out.write(v);
	}
	
	/**
	 * Only the low 16 bits are kept: 0x12345 is written as 0x45 0x23.
	 */
	public void writeCInt(int v)throws IOException
	{                         
		byte[] b = new byte[2];
		
		b[0] = (byte)(v&0xFF);                
		b[1] = (byte)((v>>8)&0xFF);
		out.write(b);		
	}
	
	public void writeCLong(long v)throws IOException
	{
		int i=0;
		byte[] b = new byte[4];
		
		for(i=0;i<4;i++)
		{
			b[i] = (byte)(v&0xFFL);
			v>>=8;
		}
		out.write(b);
	}	

	/**
	 * The widened value has the same low four bytes as the int, so a negative int such as -1 is
	 * written as FF FF FF FF.
	 */
	public void writeCLong(int v)throws IOException
	{
		writeCLong((long)v);
	}

	

	
	
	
}
