package GalraLor;

public class Conversion
{			
	/**
	 *	<p><i>Convert int to byte array.</i></p> 
	 *	<p><b>[Requisition]</b><br> 
	 *		 ㆍit is need byte array for length of 4.</p> 
	 */ 
	static byte[] intToBytes(int Value)
	{
		byte[] bytes;
		bytes = new byte[4];
		
		// most significant data is arranged ahead.
		bytes[0] = (byte) ((Value >>> 24) & 0xFF);
		bytes[1] = (byte) ((Value >>> 16) & 0xFF);
		bytes[2] = (byte) ((Value >>> 8) & 0xFF);
		bytes[3] = (byte) (Value & 0xFF);
		
		return bytes;
	}

	/**
	 *	<p><i>Convert short int to byte array.</i></p> 
	 *	<p><b>[Requisition]</b><br> 
	 *		 ㆍit is need byte array for length of 2.</p> 
	 */ 
	static byte[] shortToBytes( short Value )
	{
		byte[] bytes;
		bytes = new byte[2];

		// most significant data is arranged ahead.
		bytes[0] = (byte)((Value >>> 8) & 0xFF);
		bytes[1] = (byte)( Value & 0xFF);
		
		return bytes;
	}
		
	/**
	 *	<p><i>Convert byte to int.</i></p> 
	 *	<p><b>[Requisition]</b><br>
	 *		 ㆍthe order of byte, needs Big Endian which is higher bit is
	 ahead each of byte.</p> 
	 */
	static int bytesToInt(byte[] value)
	{
		int i;
		int addValue;
		int result = 0;
		
		for(i=0; i < 4; i++)
		{
			addValue = ((value[i]&0xFF)<<((3-i)*8));
			result = result | addValue;
		}
		
		return result;
	}

	/**
	 *	<p><i>Convert byte[2] to short.</i></p> 
	 *	<p><b>[Requisition]</b><br>
	 *		 ㆍthe order of byte, needs Big Endian which is higher bit is
	 ahead each of byte.
	</p> 
	 */
	static short BytesToShort(byte[] value)
	{
		int result = 0;
		result = ((value[0]&0xFF)<<8) | (value[1]&0xFF);
		
		return (short)result;
	}
}
