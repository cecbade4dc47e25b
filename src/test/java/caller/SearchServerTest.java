/*
 * Runs Search against the server in stubs/SearchServer.java, which is started once for the class
 * as a child Java process and destroyed afterwards. Each test builds a request with prepared,
 * sends it with submitted, and reads the answer through the getters that match the request type.
 * The expected scores follow that server's rule: a score is the percent of the source's sentence
 * blocks that also occur in the compared documents, so two of four blocks give 50.
 */
package caller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import GalraLor.ExceptionHandler;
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
	/**
	 * These sentences are blocks of the corpus documents, and the expected highlights wrap the
	 * ones that match in <b> tags.
	 */
	private static final String RIVER = "The river floods every spring.";
	private static final String FARMERS = "Farmers plant rice near the water.";
	private static final String TRADERS = "Traders open their stalls at dawn.";
	private static final String SNOW = "Snow covers the peaks in winter.";
	private static final String CLIMBERS = "Climbers start early in the morning.";
	private static final String BOATS = "Boats carry goods to the market.";
	private static final String HARVEST = FARMERS + " " + TRADERS;
	private static final String PAST_RESULTS = "The index is past the results received<BR>";

	private static Process server_;
	private static int port_;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Starting the server with the test's own java binary and port 0 lets the server pick a
		// free port.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		server_ = new ProcessBuilder(java, "stubs/SearchServer.java", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		BufferedReader output = new BufferedReader(new InputStreamReader(server_.getInputStream()));
		// The server's first printed line ends with the port it bound, so the text after the last
		// space is parsed.
		String ready = output.readLine();
		port_ = Integer.parseInt(ready.substring(ready.lastIndexOf(' ') + 1));
		// The server prints a line for each request. This daemon thread keeps reading that output
		// so the pipe never fills and stalls the server, and it does not keep the test JVM alive.
		Thread drain = new Thread(() -> output.lines().forEach(System.out::println));
		drain.setDaemon(true);
		drain.start();
	}

	@AfterClass
	public static void stopServer()
	{
		server_.destroy();
	}

	/**
	 * No sort field is set here, because highlight, summary and block requests are sent without
	 * one; query tests add it themselves.
	 */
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
		// The error message is passed as the assertion message, so a failed submit shows its
		// reason.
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
	public void queriesByTextUidAndDocidRankTheirResults()
	{
		Search byText = prepared("UTF-8", "news", "TITLE");
		byText.wSetSortField("SCORE");
		byText.wQueryByText(RIVER + " " + FARMERS + " Nothing here matches. " + TRADERS);
		submitted(byText);
		// In score order, uids 1 and 4 each hold two of the four text blocks (50), and uids 2 and
		// 3 hold one each (25).
		assertArrayEquals(new int[] {1, 4, 2, 3}, uids(byText));
		assertEquals(50, byText.wGetScore(0), 0.0001);
		assertEquals(25, byText.wGetScore(3), 0.0001);
		assertEquals("Harvest", byText.wGetField(1, "TITLE"));
		// A source given as text carries no fields, so its source field is empty.
		assertEquals("", byText.wGetSourceField("TITLE"));
		// Three of the four blocks occur in some result, which gives 75. "Nothing here matches."
		// is the one block left unmarked in the highlight.
		assertEquals(75, byText.wGetOneToNScore(), 0.0001);
		assertEquals("<b>" + RIVER + "</b> <b>" + FARMERS + "</b> Nothing here matches. <b>" + TRADERS + "</b>",
			byText.wGetHighlight());

		Search byUid = prepared("EUC-KR", "news,blog", "TITLE");
		byUid.wSetSortField("SCORE");
		byUid.wQueryByUid(4);
		submitted(byUid);
		// Uids 1, 2 and 7 each share one of Harvest's two blocks, so all three score 50; uid 4 is
		// left out because it is the source.
		assertArrayEquals(new int[] {1, 2, 7}, uids(byUid));
		assertEquals(50, byUid.wGetScore(2), 0.0001);
		assertEquals("Kitchen", byUid.wGetField(2, "TITLE"));
		assertEquals("Harvest", byUid.wGetSourceField("TITLE"));
		// Together the results hold both source blocks, which gives 100.
		assertEquals(100, byUid.wGetOneToNScore(), 0.0001);
		assertEquals("<b>" + FARMERS + "</b> <b>" + TRADERS + "</b>", byUid.wGetHighlight());

		Search byDocid = prepared("UTF-8", "news,blog", "TITLE");
		byDocid.wSetSortField("SCORE");
		byDocid.wQueryByDocid("N-003");
		submitted(byDocid);
		assertArrayEquals(new int[] {6, 1}, uids(byDocid));
		// Coast holds two of the three Mountains blocks. The server sends the score times 10000
		// cut to an int, so 66.666... arrives as 66.6666, within the tolerance.
		assertEquals(66.6666, byDocid.wGetScore(0), 0.0001);
		assertEquals(33.3333, byDocid.wGetScore(1), 0.0001);
		assertEquals("Coast", byDocid.wGetField(0, "TITLE"));
		assertEquals("Mountains", byDocid.wGetSourceField("TITLE"));
		assertEquals(66.6666, byDocid.wGetOneToNScore(), 0.0001);
		// The Climbers sentence occurs in neither result, so it stays unmarked and the 1:N score
		// stays at two of three.
		assertEquals("<b>" + SNOW + "</b> " + CLIMBERS + " <b>" + RIVER + "</b>", byDocid.wGetHighlight());
	}

	private static Search browsing(String sortField)
	{
		Search search = prepared("UTF-8", "news,blog", "TITLE");
		search.wSetSortField(sortField);
		search.wBrowsingQuery();
		return search;
	}

	@Test
	public void browsingSettingsNarrowAndOrderTheResults()
	{
		Search all = submitted(browsing("TITLE"));
		// A browsing query has no source text, so no result is dropped for its score, and the
		// order follows the titles: Coast, Harvest, Kitchen, Markets, Mountains, Rivers, then the
		// Hangul title 서울.
		assertArrayEquals(new int[] {6, 4, 7, 2, 3, 1, 5}, uids(all));
		// With no source blocks the server's score is 0, so every score and the 1:N score are 0
		// and the highlight is empty.
		assertEquals(0, all.wGetScore(0), 0);
		assertEquals(0, all.wGetOneToNScore(), 0);
		assertEquals("", all.wGetHighlight());

		Search uidList = browsing("TITLE");
		// The count 4 keeps only the first four uids, so uid 2 is not returned; the others come
		// back in title order.
		uidList.wSetUidList(new int[] {1, 3, 5, 7, 2}, 4);
		assertArrayEquals(new int[] {7, 3, 1, 5}, uids(submitted(uidList)));

		Search prefix = browsing("TITLE");
		// The prefix is a starts-with match on the named field, which here matches the titles
		// Markets and Mountains.
		prefix.wSetPrefixQuery("TITLE:M");
		assertArrayEquals(new int[] {2, 3}, uids(submitted(prefix)));

		Search filter = browsing("TITLE");
		// The filter needs the field to equal the value exactly.
		filter.wSetFilterQuery("COLLECTION:blog");
		assertArrayEquals(new int[] {6, 7, 5}, uids(submitted(filter)));

		Search dates = browsing("TITLE");
		// Both bounds are inclusive, and the server compares the date strings as text.
		dates.wSetDateRange("2024-02-15", "2024-04-25");
		assertArrayEquals(new int[] {4, 2, 3}, uids(submitted(dates)));

		Search scores = prepared("UTF-8", "news", "TITLE");
		scores.wSetSortField("SCORE");
		scores.wSetScoreRange(30, 100);
		scores.wQueryByText(RIVER + " " + FARMERS + " Nothing here matches. " + TRADERS);
		// The range drops the two results scored 25 and keeps the two scored 50.
		assertArrayEquals(new int[] {1, 4}, uids(submitted(scores)));
	}

	@Test
	public void highlightsEveryKindOfSourceAgainstEveryKindOfTarget()
	{
		String rivers = RIVER + " " + FARMERS + " " + BOATS;
		// source and target each run over text (0), uid (1) and docid (2), and source * 3 + target
		// picks one of the nine highlight calls. All nine name the same two documents.
		for(int source = 0; source < 3; source++)
		{
			for(int target = 0; target < 3; target++)
			{
				Search search = prepared("UTF-8", "news", "TITLE");
				switch(source * 3 + target)
				{
					case 0: search.wHighlightTextToText(HARVEST, rivers); break;
					case 1: search.wHighlightTextToUid(HARVEST, 1); break;
					case 2: search.wHighlightTextToDocid(HARVEST, "N-001"); break;
					case 3: search.wHighlightUidToText(4, rivers); break;
					case 4: search.wHighlightUidToUid(4, 1); break;
					case 5: search.wHighlightUidToDocid(4, "N-001"); break;
					case 6: search.wHighlightDocidToText("N-004", rivers); break;
					case 7: search.wHighlightDocidToUid("N-004", 1); break;
					default: search.wHighlightDocidToDocid("N-004", "N-001"); break;
				}
				submitted(search);
				// Farmers is the one Harvest block that the Rivers document holds, so one of two
				// blocks gives 50.
				assertEquals(50, search.wGetOneToOneScore(), 0.0001);
				assertEquals("<b>" + FARMERS + "</b> " + TRADERS, search.wGetSourceHighlight());
				assertEquals(RIVER + " <b>" + FARMERS + "</b> " + BOATS, search.wGetTargetHighlight());
				// A source or target given as text carries no fields, so those fields come back
				// empty.
				assertEquals(target == 0 ? "" : "Rivers", search.wGetTargetFieldInHighlight("TITLE"));
				assertEquals(source == 0 ? "" : "Harvest", search.wGetSourceField("TITLE"));
			}
		}
	}

	@Test
	public void summariesMapSourceBlocksToTargetBlocks()
	{
		Search toUids = prepared("UTF-8", "news", "TITLE");
		toUids.wSummarizeTextToUidList(HARVEST, "1,2,3");
		submitted(toUids);
		// Harvest splits at its sentence ends into two blocks.
		assertEquals(2, toUids.wGetSourceBlockCount());
		assertEquals(TRADERS, toUids.wGetSourceBlock(1));
		// Block info is the block's one-based position in its own document. Traders is Harvest's
		// second sentence, and it is also the second block of the Markets document.
		assertEquals("2", toUids.wGetSourceBlockInfo(1));
		assertEquals(1, toUids.wGetTargetBlockCount(1));
		assertEquals(TRADERS, toUids.wGetTargetBlock(1, 0));
		assertEquals("2", toUids.wGetTargetBlockInfo(1, 0));
		assertEquals("Markets", toUids.wGetTargetFieldInSummary(1, 0, "TITLE"));
		// Source block 0, the Farmers sentence, maps to the Rivers document.
		assertEquals("Rivers", toUids.wGetTargetFieldInSummary(0, 0, "TITLE"));
		assertEquals("", toUids.wGetSourceField("TITLE"));

		Search toDocids = prepared("UTF-8", "news", "TITLE");
		toDocids.wSummarizeDocidToDocidList("N-003", "N-001,B-002");
		submitted(toDocids);
		// The Mountains document splits into three blocks: the Snow, Climbers and River sentences.
		assertEquals(3, toDocids.wGetSourceBlockCount());
		assertEquals(CLIMBERS, toDocids.wGetSourceBlock(1));
		assertEquals(1, toDocids.wGetTargetBlockCount(0));
		// No target holds the Climbers block.
		assertEquals(0, toDocids.wGetTargetBlockCount(1));
		assertEquals(2, toDocids.wGetTargetBlockCount(2));
		// Blocks match on their lower-cased words alone, so this sentence ending in a question
		// mark still matches the Snow block; it is the third block of its document.
		assertEquals("Snow covers the peaks in winter?", toDocids.wGetTargetBlock(0, 0));
		assertEquals("3", toDocids.wGetTargetBlockInfo(0, 0));
		// The target blocks of one source block keep the order of the targets: first Rivers
		// (N-001), where the River sentence is block 1, then Coast.
		assertEquals(RIVER, toDocids.wGetTargetBlock(2, 1));
		assertEquals("1", toDocids.wGetTargetBlockInfo(2, 0));
		assertEquals("Rivers", toDocids.wGetTargetFieldInSummary(2, 0, "TITLE"));
		assertEquals("Coast", toDocids.wGetTargetFieldInSummary(2, 1, "TITLE"));
		assertEquals("Mountains", toDocids.wGetSourceField("TITLE"));
	}

	@Test
	public void blockHighlightsCountTheDocumentsThatShareABlock()
	{
		Search byText = prepared("UTF-8", "news", "TITLE");
		byText.wHighlightBlocksByText("Nothing here matches. " + BOATS, "news");
		submitted(byText);
		// Two news documents hold the Boats sentence, and the unmatched block stays plain.
		assertEquals(2, byText.wGetResultCount());
		assertEquals("Nothing here matches. <b>" + BOATS + "</b>", byText.wGetHighlight());
		assertEquals("", byText.wGetSourceField("TITLE"));

		Search byUid = prepared("UTF-8", "news", "TITLE");
		byUid.wHighlightBlocksByUid(4, "news,blog");
		submitted(byUid);
		// These are the same three documents that the uid 4 query found, each sharing a Harvest
		// block.
		assertEquals(3, byUid.wGetResultCount());
		assertEquals("<b>" + FARMERS + "</b> <b>" + TRADERS + "</b>", byUid.wGetHighlight());
		assertEquals("Harvest", byUid.wGetSourceField("TITLE"));

		Search byDocid = prepared("UTF-8", "news", "TITLE");
		byDocid.wHighlightBlocksByDocid("N-003", "blog");
		submitted(byDocid);
		// Only one blog document shares a block with Mountains, and the Climbers sentence stays
		// unmarked.
		assertEquals(1, byDocid.wGetResultCount());
		assertEquals("<b>" + SNOW + "</b> " + CLIMBERS + " <b>" + RIVER + "</b>", byDocid.wGetHighlight());
		assertEquals("Mountains", byDocid.wGetSourceField("TITLE"));
	}

	@Test
	public void compositeCheckComparesTheBestResultWithTheOneToNScore()
	{
		Search composite = prepared("UTF-8", "news,blog", "TITLE");
		composite.wSetSortField("SCORE");
		composite.wQueryByUid(4);
		// With 0.8, uid 4's best result scores 50 against a 1:N score of 100 and is reported
		// composite. N-003's best result equals its 1:N score of 66.6666 and is not.
		assertEquals(1, submitted(composite).wIsComposite(0.8f));

		Search single = prepared("UTF-8", "news,blog", "TITLE");
		single.wSetSortField("SCORE");
		single.wQueryByDocid("N-003");
		assertEquals(0, submitted(single).wIsComposite(0.8f));

		// A threshold above 1 is refused with -1 and a message.
		assertEquals(-1, single.wIsComposite(1.5f));
		assertEquals("The composite threshold must be between 0 and 1<BR>", single.wGetErrorMessage());
	}

	@Test
	public void koreanTextTravelsInEucKrAndUtf8()
	{
		// The server decodes strings in the charset the request names, so the same Korean sentence
		// must reach uid 5 under both encodings.
		for(String charset : new String[] {"EUC-KR", "UTF-8"})
		{
			Search search = prepared(charset, "news,blog", "TITLE");
			search.wSetSortField("SCORE");
			search.wQueryByText("한강에서 자전거를 탄다.");
			submitted(search);
			assertArrayEquals(new int[] {5}, uids(search));
			assertEquals("서울", search.wGetField(0, "TITLE"));
			assertEquals("<b>한강에서 자전거를 탄다.</b>", search.wGetHighlight());
		}
		Search unsupported = new Search();
		assertEquals(-1, unsupported.wSetCharset("KLINGON"));
		assertEquals("This charset is not supported; use CP949, EUC-KR, UTF-8, UTF8, SHIFT-JIS, EUC-JP, GB2312, BIG5 or ISO8859-15<BR>",
			unsupported.wGetErrorMessage());
	}

	@Test
	public void serverErrorsAndBadIndexesGiveMessagesInsteadOfThrowing()
	{
		Search unknown = prepared("UTF-8", "news", "TITLE");
		unknown.wSetSortField("SCORE");
		unknown.wQueryByUid(99);
		// The server's own refusal text arrives without the "<BR>" that the client adds to its own
		// messages.
		assertEquals(-1, unknown.wSubmit("localhost", port_, 5000));
		assertEquals("no document with uid 99", unknown.wGetErrorMessage());

		Search search = submitted(browsing("TITLE"));
		// The seven browsing results have indexes 0 to 6. Index 7 gives -1, or null, plus a
		// message, and nothing is thrown.
		assertEquals(-1, search.wGetUid(7));
		assertEquals(PAST_RESULTS, search.wGetErrorMessage());
		assertNull(search.wGetField(7, "TITLE"));
		assertEquals(PAST_RESULTS, search.wGetErrorMessage());
		// Source blocks belong to summary answers, so this getter refuses an answer to a query.
		assertNull(search.wGetSourceBlock(0));
		assertEquals("The received result does not hold this part; use the getters of the request that was sent<BR>",
			search.wGetErrorMessage());
	}

	@Test
	public void mendedSlipsStayMended()
	{
		// From "a: b: c" only the middle part "b" is kept as the message.
		assertEquals("b", new ExceptionHandler("a: b: c").getMessage());

		Search unsupported = new Search();
		unsupported.wSetCharset("KLINGON");
		unsupported.wSetTargetCollection("news");
		unsupported.wSetSortField("SCORE");
		unsupported.wQueryByUid(1);
		assertEquals(-1, unsupported.wSubmit("localhost", port_, 5000));
		// A refused charset leaves no charset set, so wSubmit fails the charset rule and sends
		// nothing.
		assertEquals("Set a charset with wSetCharset before calling wSubmit<BR>", unsupported.wGetErrorMessage());

		Search summary = prepared("UTF-8", "news", "TITLE");
		summary.wSummarizeUidToDocidList(4, "N-001");
		submitted(summary);
		// Source block 0 maps to a single target block, so target index 5 is past it.
		assertNull(summary.wGetTargetFieldInSummary(0, 5, "TITLE"));
		assertEquals(PAST_RESULTS, summary.wGetErrorMessage());
	}
}
