package caller;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import GalraLor.Search;
import org.junit.Test;

public class ErrorMessageTest
{
	private static Search textQuery()
	{
		Search search = new Search();
		search.wSetTargetCollection("news");
		search.wSetSortField("SCORE");
		search.wQueryByText("The river floods every spring.");
		return search;
	}

	@Test
	public void requestWithoutCharsetIsRefusedWithItsMessage()
	{
		Search search = textQuery();
		assertEquals(-1, search.wSubmit("localhost", 1, 1000));
		assertEquals("Set a charset with wSetCharset before calling wSubmit<BR>", search.wGetErrorMessage());
	}

	@Test
	public void refusedConnectionGivesItsMessage() throws Exception
	{
		int port;
		try(ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
		Search search = textQuery();
		search.wSetCharset("UTF-8");
		assertEquals(-1, search.wSubmit("localhost", port, 2000));
		assertEquals("Cannot connect to the search server; check its host and port and that it is running<BR>",
			search.wGetErrorMessage());
	}
}
