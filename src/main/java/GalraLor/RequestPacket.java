/*
 * Accumulates request bytes in memory. Ints are written as 4 big-endian bytes via
 * Conversion.intToBytes, and strings are encoded in charset_ with a trailing zero byte, some with
 * a 4-byte length prefix.
 */
package GalraLor;

import java.io.ByteArrayOutputStream;

public class RequestPacket
{
	public ByteArrayOutputStream buffer_ = new ByteArrayOutputStream();
	private byte[] readBuffer_;
	/**
	 * Used by every string append until setCharset changes it.
	 */
	private String charset_ = "EUC-KR";

	public RequestPacket()
	{
	}

    public void setCharset(String charset)
    {
        charset_ = charset;
    }

    public void appendString(String value)
        throws ExceptionHandler
    {
		try 
		{
			// A null value or an unknown charset name raises an exception that is rewrapped as
			// ExceptionHandler, and nothing is written in either case.
			byte[] b = value.getBytes(charset_);
			byte[] eos = new byte[1];
			eos[0] = (byte)'\0';
			buffer_.write(b, 0, b.length);
			buffer_.write(eos, 0, 1);
		} 
		catch (Exception e) 
		{
			throw new ExceptionHandler(e);
		}
    }

    public void appendStringWithLength(String string)
        throws ExceptionHandler
    {
		try 
		{
			byte[] byteString  = string.getBytes(charset_);
			// The prefix counts the terminator, so "ab" in a single-byte charset goes out as 00 00
			// 00 03 61 62 00.
			int stringLength = byteString.length + 1;
			byte[] eos = new byte[1];
			eos[0] = 0;

			byte[] stringLengthBytes = Conversion.intToBytes(stringLength);
			
			buffer_.write(stringLengthBytes, 0, 4);
			buffer_.write(byteString, 0, byteString.length);
			buffer_.write(eos, 0, 1);
		} 
		catch (Exception e) 
		{
			throw new ExceptionHandler(e);
		}
    }

    public void appendInt(int value)
        throws ExceptionHandler
    {
		try 
		{
			byte[] b = Conversion.intToBytes(value);
			buffer_.write(b, 0, 4);
		} 
		catch (Exception e) 
		{
			throw new ExceptionHandler(e);
		}
    }

    public void appendLength(String string) 
        throws ExceptionHandler
    {
		try 
		{
			// Writes only the length prefix, by the same rule as appendStringWithLength, with no
			// string bytes after it.
			byte[] byteString = string.getBytes(charset_);
			int stringLength = byteString.length + 1;
			byte[] stringLengthBytes = Conversion.intToBytes(stringLength);
			buffer_.write(stringLengthBytes, 0, 4);
		} 
		catch (Exception e) 
		{
			throw new ExceptionHandler(e);
		}
    }

    public int size()
    {
        return buffer_.size();
    }

    public byte[] toByteArray()
    {
        return buffer_.toByteArray();
    }
}
