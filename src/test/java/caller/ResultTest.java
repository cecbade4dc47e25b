/*
 * Feeds Result hand-built answers and checks that recvPacket or parseResult throws an
 * ExceptionHandler named for the flaw it finds.
 */
package caller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import GalraLor.ExceptionHandler;
import GalraLor.Result;
import org.junit.Test;

/** Result's checks on a received answer, fed as bytes: a header of version, type and body size, then the body. */
public class ResultTest
{
	/**
	 * DataOutputStream writes each int as four big-endian bytes, so the arguments map one to one
	 * onto the header fields and then the body ints.
	 */
	private static Result received(int... ints) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for(int value : ints)
			out.writeInt(value);
		Result result = new Result();
		result.setInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		return result;
	}

	@Test
	public void malformedAnswersAreRefused() throws Exception
	{
		// The four-byte body holds only the count 5, so the five results it promises run past the
		// body.
		Result countPastBody = received(2100, 1, 4, 5);
		countPastBody.recvPacket();
		assertEquals("GalraLor.Result.InvalidCountException",
			assertThrows(ExceptionHandler.class, countPastBody::parseResult).getName());

		Result undefinedType = received(2100, 7, 0);
		undefinedType.recvPacket();
		assertEquals("GalraLor.Result.UndefinedResultTypeException",
			assertThrows(ExceptionHandler.class, undefinedType::parseResult).getName());

		// A negative body size is refused before any body is read.
		assertEquals("GalraLor.Result.InvalidBodySizeException",
			assertThrows(ExceptionHandler.class, received(2100, 1, -4)::recvPacket).getName());

		// The header promises eight body bytes but only four follow, so the read fails.
		assertEquals("GalraLor.Result.FailedToRecvPacketException",
			assertThrows(ExceptionHandler.class, received(2100, 1, 8, 5)::recvPacket).getName());
	}
}
