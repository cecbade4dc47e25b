package caller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import GalraLor.Search;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every job of Search end to end against the stand-in server, which the class starts on a free
 * port. Expected values are worked out by hand from stubs/corpus.tsv.
 */
public class SearchServerTest
{
	private static final String RIVER = "The river floods every spring.";
	private static final String FARMERS = "Farmers plant rice near the water.";
	private static final String TRADERS = "Traders open their stalls at dawn.";

	private static Process server_;
	private static int port_;

	@BeforeClass
	public static void startServer() throws Exception
	{
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		server_ = new ProcessBuilder(java, "stubs/SearchServer.java", "0").redirectErrorStream(true).start();
		BufferedReader output = new BufferedReader(new InputStreamReader(server_.getInputStream()));
		String ready = output.readLine();
		port_ = Integer.parseInt(ready.substring(ready.lastIndexOf(' ') + 1));
		Thread drain = new Thread(() -> output.lines().forEach(System.out::println));
		drain.setDaemon(true);
		drain.start();
	}

	@AfterClass
	public static void stopServer()
	{
		server_.destroy();
	}

	private static Search prepared(String charset, String collections, String field)
	{
		Search search = new Search();
		search.wSetCharset(charset);
		search.wSetTargetCollection(collections);
		search.wSetResultField(field);
		return search;
	}

	private static Search submitted(Search search)
	{
		assertEquals(search.wGetErrorMessage(), 0, search.wSubmit("localhost", port_, 5000));
		return search;
	}

	private static int[] uids(Search search)
	{
		int[] uids = new int[search.wGetResultCount()];
		for(int i = 0; i < uids.length; i++)
			uids[i] = search.wGetUid(i);
		return uids;
	}

	@Test
	public void queryByTextRanksTheCollectionByScore()
	{
		Search search = prepared("UTF-8", "news", "TITLE");
		search.wSetSortField("SCORE");
		search.wQueryByText(RIVER + " " + FARMERS + " Nothing here matches. " + TRADERS);
		submitted(search);
		assertArrayEquals(new int[] {1, 4, 2, 3}, uids(search));
		assertEquals(50, search.wGetScore(0), 0.0001);
		assertEquals(25, search.wGetScore(3), 0.0001);
		assertEquals("Harvest", search.wGetField(1, "TITLE"));
		assertEquals("", search.wGetSourceField("TITLE"));
		assertEquals(75, search.wGetOneToNScore(), 0.0001);
		assertEquals("<b>" + RIVER + "</b> <b>" + FARMERS + "</b> Nothing here matches. <b>" + TRADERS + "</b>",
			search.wGetHighlight());
	}
}
