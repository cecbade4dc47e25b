/*
 * Example: one 1:N query by text through GalraLor.Search.
 * Run, after "mvn -B -q compile": java -cp target/classes examples/SearchExample.java localhost 7000
 */
import GalraLor.Search;

public class SearchExample
{
	public static void main(String[] args)
	{
		Search search = new Search();
		// The chain stops at the first call that returns a negative value, so the printed message
		// is that call's. Host and port come from the two arguments.
		if(search.wSetCharset("UTF-8") < 0 || search.wSetTargetCollection("news,blog") < 0
			|| search.wSetSortField("SCORE") < 0 || search.wSetResultField("TITLE") < 0
			|| search.wQueryByText("The river floods every spring. Snow covers the peaks in winter. Traders open their stalls at dawn.") < 0
			|| search.wSubmit(args[0], Integer.parseInt(args[1]), 5000) < 0)
		{
			System.out.println(search.wGetErrorMessage());
			return;
		}
		for(int i = 0; i < search.wGetResultCount(); i++)
			System.out.println("uid " + search.wGetUid(i) + "\tscore " + search.wGetScore(i) + "\t" + search.wGetField(i, "TITLE"));
		System.out.println("1:N score: " + search.wGetOneToNScore());
		System.out.println("highlight: " + search.wGetHighlight());
	}
}
