/*
 * Checks the messages that wGetErrorMessage returns, each ending in "<BR>", when Search refuses a
 * request. The first test builds requests that each break one rule and sends them to port 1, so
 * the expected message appears only if the rule is checked before any connection is tried. The
 * second test sends a complete request to a port with no listener. The third loads a second copy
 * of the library beside a message file of its own.
 */
package caller;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import GalraLor.Search;
import org.junit.Test;

public class ErrorMessageTest
{
	/**
	 * Sets the collection, the sort field and one text query but no charset, so on its own this
	 * request fails the charset rule; callers add a charset when another rule is meant to fail.
	 */
	private static Search textQuery()
	{
		Search search = new Search();
		search.wSetTargetCollection("news");
		search.wSetSortField("SCORE");
		search.wQueryByText("The river floods every spring.");
		return search;
	}

	private static void assertRefused(Search search, String message)
	{
		// Port 1 and the short timeout are never reached when the rule check refuses the request
		// first.
		assertEquals(-1, search.wSubmit("localhost", 1, 1000));
		assertEquals(message + "<BR>", search.wGetErrorMessage());
	}

	@Test
	public void requestRulesAreCheckedBeforeConnecting()
	{
		assertRefused(textQuery(), "Set a charset with wSetCharset before calling wSubmit");

		Search noCollection = new Search();
		noCollection.wSetCharset("UTF-8");
		noCollection.wSetSortField("SCORE");
		noCollection.wQueryByUid(1);
		assertRefused(noCollection, "Set a target collection with wSetTargetCollection before calling wSubmit");

		Search noSortField = new Search();
		noSortField.wSetCharset("UTF-8");
		noSortField.wSetTargetCollection("news");
		noSortField.wQueryByUid(1);
		assertRefused(noSortField, "Set a sort field with wSetSortField before submitting a query");

		Search noKeyCall = new Search();
		noKeyCall.wSetCharset("UTF-8");
		noKeyCall.wSetTargetCollection("news");
		noKeyCall.wSetSortField("SCORE");
		assertRefused(noKeyCall, "Call one query, highlight, summary or block highlight method before calling wSubmit");

		// textQuery has already made one key call, so the highlight call is a second.
		Search twoKeyCalls = textQuery();
		twoKeyCalls.wSetCharset("UTF-8");
		twoKeyCalls.wHighlightUidToUid(1, 2);
		assertRefused(twoKeyCalls, "A request takes only one query, highlight, summary or block highlight call");

		Search scoreRange = textQuery();
		// The setter refuses a minimum above the maximum itself and gives -1 at once, before any
		// wSubmit.
		assertEquals(-1, scoreRange.wSetScoreRange(60, 40));
		assertEquals("The score range must keep 0 <= minimum <= maximum <= 100<BR>", scoreRange.wGetErrorMessage());
	}

	@Test
	public void refusedConnectionGivesItsMessage() throws Exception
	{
		int port;
		// Binding to port 0 takes a free port, and closing the probe most likely leaves nothing
		// listening there, so the connect is refused.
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

	@Test
	public void eachMessageGroupIsMatchedFromTheOutermostFrame() throws Exception
	{
		// A second copy of the library's classes reads a message file of its own, in which the
		// wSubmit group is read first and the validate group must then start again at wSubmit.
		Path dir = Files.createTempDirectory("messages");
		Files.createDirectories(dir.resolve("GalraLor"));
		Files.writeString(dir.resolve("GalraLor/ErrorMessage.pl"), String.join("\n",
			"@name GalraLor.RequestStatus.DoSetCharsetBeforeQueryException",
			"@msg \"validate called by the caller itself\"",
			"GalraLor.RequestStatus::validate",
			"@msg \"Set a charset before calling wSubmit\"",
			"GalraLor.Search::wSubmit"));
		// The temporary folder comes ahead of the library's classes, so the new loader finds its
		// ErrorMessage.pl first. The platform parent stops the loader from handing back the Search
		// class the test has already loaded.
		URL classes = Search.class.getProtectionDomain().getCodeSource().getLocation();
		try(URLClassLoader loader = new URLClassLoader(new URL[]{dir.toUri().toURL(), classes}, ClassLoader.getPlatformClassLoader()))
		{
			// Reflection is needed because a class from the new loader is a different type from
			// the imported Search.
			Class<?> searchClass = loader.loadClass("GalraLor.Search");
			Object search = searchClass.getConstructor().newInstance();
			// A fresh Search with nothing set is refused for its missing charset, so the message
			// comes from the DoSetCharsetBeforeQueryException entry of the written file.
			assertEquals(-1, searchClass.getMethod("wSubmit", String.class, int.class, int.class).invoke(search, "localhost", 1, 1000));
			assertEquals("Set a charset before calling wSubmit<BR>", searchClass.getMethod("wGetErrorMessage").invoke(search));
		}
	}
}
