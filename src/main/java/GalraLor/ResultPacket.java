/*
 * Holds one received byte array and reads it front to back through readOffset_, which every detach
 * call shares and advances, so values must be detached in the order they were written.
 */
package GalraLor;

public class ResultPacket 
{
	public byte[] buffer_=null;
	public int readOffset_=0;
	
	/**
	 * Used until setCharset is called, and only when decoding strings.
	 */
	private String charset_="EUC-KR";
	
	public void setPacket(byte[] packet)
	{
		buffer_=packet;
	}
	
	public void setCharset(String charset)
	{
		charset_=charset;
	}
	
	public int detachAsInt() throws ExceptionHandler
	{
		try
		{
			byte[] intBytes=new byte[4];
			// Running past the end of buffer_ throws an index error, which is wrapped as
			// ExceptionHandler.
			for(int i=0; i<4; i++)
				intBytes[i]=buffer_[readOffset_++];
			return Conversion.bytesToInt(intBytes);
		}
		catch(Exception e)
		{
			throw new ExceptionHandler(e);
		}
	}
	
	// reads a NUL-terminated string and moves past the terminator
	public String detachAsString() throws ExceptionHandler
	{
		try
		{
			int size=0;
			
			int start=readOffset_;		
			
			// If no NUL byte comes before the end of buffer_, the scan runs out of bounds and the
			// error is wrapped.
			while(buffer_[readOffset_]!=0)
				readOffset_++;
			readOffset_++;
			
			// For example, start 10 with the NUL at 13 leaves readOffset_ at 14 and size at 3.
			size=readOffset_-start-1;
				
			return new String(buffer_, start, size, charset_);
		}
		catch(Exception e)
		{
			throw new ExceptionHandler(e);
		}
	}
	
	public byte[] detachAsByteArray()
	{
		readOffset_+=buffer_.length;
		return buffer_;
	}
}
