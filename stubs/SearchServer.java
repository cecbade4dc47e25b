/*
 * Stand-in for the similarity search server that the GalraLor client library talks to; it is not
 * that server. It answers one request per connection by the rules of shared/stand-in-server.md:
 * documents come from a small tab-separated corpus, texts are cut into sentence blocks, and scores
 * and highlights come from blocks that match exactly. It has no index, no ranking model and serves
 * one connection at a time.
 *
 * Run: java stubs/SearchServer.java [port] [corpus]   (defaults 7000 and stubs/corpus.tsv)
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchServer
{
	static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");
	static final List<Doc> DOCS = new ArrayList<>();

	/** A document of the corpus, or a source or target given as text (with no fields). */
	record Doc(String text, Map<String, String> fields)
	{
		String field(String name)
		{
			return fields.getOrDefault(name, "");
		}
	}

	/** A request that the server answers with an error reply carrying this message. */
	static class Refusal extends Exception
	{
		Refusal(String message)
		{
			super(message);
		}
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7000;
		List<String> lines = Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/corpus.tsv"));
		String[] columns = lines.get(0).split("\t");
		for (String line : lines.subList(1, lines.size()))
		{
			if (line.isBlank()) continue;
			String[] values = line.split("\t", -1);
			Map<String, String> fields = new HashMap<>();
			for (int i = 0; i < columns.length; i++) fields.put(columns[i], i < values.length ? values[i] : "");
			DOCS.add(new Doc(fields.get("TEXT"), fields));
		}
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress()))
		{
			System.out.println("SearchServer ready on port " + server.getLocalPort());
			while (true)
			{
				try (Socket socket = server.accept())
				{
					new SearchServer().serve(socket);
				}
				catch (Exception e)
				{
					System.out.println("request failed: " + e);
				}
			}
		}
	}

	// the request as read so far
	DataInputStream in;
	Charset charset = Charset.forName("EUC-KR");
	int key;
	Doc source;
	List<Doc> targets = new ArrayList<>();
	String sort, prefix, filter, session, blockCollections;
	int[] scoreRange;
	String[] dateRange;
	List<String> collections = List.of(), fields = List.of();
	Set<Integer> uids;

	void serve(Socket socket) throws IOException
	{
		DataInputStream header = new DataInputStream(socket.getInputStream());
		int version = header.readInt(), type = header.readInt(), count = header.readInt();
		byte[] body = new byte[header.readInt()];
		header.readFully(body);
		in = new DataInputStream(new ByteArrayInputStream(body));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int resultType = type;
		try
		{
			for (int i = 0; i < count; i++) readEntry();
			switch (type)
			{
				case 1 -> query(out);
				case 2 -> highlight(out);
				case 3 -> summary(out);
				case 4 -> blockHighlight(out);
				default -> throw new Refusal("unknown request type " + type);
			}
		}
		catch (Refusal refusal)
		{
			bytes.reset();
			resultType = -1;
			write(out, refusal.getMessage());
		}
		System.out.println("request type " + type + (session == null ? "" : ", session " + session));
		DataOutputStream reply = new DataOutputStream(socket.getOutputStream());
		reply.writeInt(version);
		reply.writeInt(resultType);
		reply.writeInt(bytes.size());
		bytes.writeTo(reply);
		reply.flush();
	}

	void readEntry() throws IOException, Refusal
	{
		int code = in.readInt();
		switch (code)
		{
			case 1 ->
			{
				key = code;
				source = new Doc("", Map.of());
			}
			case 2, 3, 4 ->
			{
				key = code;
				source = read(code - 2);
			}
			case 5 -> charset = Charset.forName(string());
			case 6 -> session = string() + " " + string() + " " + string();
			case 7 -> sort = string();
			case 8 -> scoreRange = new int[] {in.readInt(), in.readInt()};
			case 9 -> collections = Arrays.asList(string().split(","));
			case 10 -> prefix = string();
			case 11 -> filter = string();
			case 12 -> dateRange = new String[] {string(), string()};
			case 13 -> fields = Arrays.asList(string().split(","));
			case 14 ->
			{
				uids = new HashSet<>();
				for (int n = in.readInt(); n > 0; n--) uids.add(in.readInt());
			}
			default ->
			{
				if (code >= 100 && code <= 108)
				{
					source = read((code - 100) / 3);
					targets.add(read((code - 100) % 3));
				}
				else if (code >= 200 && code <= 205)
				{
					source = read((code - 200) / 2);
					for (String target : string().split(",")) targets.add(find((code - 200) % 2 + 1, target.trim()));
				}
				else if (code >= 300 && code <= 302)
				{
					source = read(code - 300);
					blockCollections = string();
				}
				else
				{
					throw new Refusal("unknown request code " + code);
				}
			}
		}
	}

	// kind 0 is a text, 1 a uid, 2 a docid
	Doc read(int kind) throws IOException, Refusal
	{
		if (kind == 0) return new Doc(string(), Map.of());
		return find(kind, kind == 1 ? String.valueOf(in.readInt()) : string());
	}

	static Doc find(int kind, String id) throws Refusal
	{
		for (Doc doc : DOCS)
			if (doc.field(kind == 1 ? "UID" : "DOCID").equals(id)) return doc;
		throw new Refusal(kind == 1 ? "no document with uid " + id : "no document with docid " + id);
	}

	String string() throws IOException
	{
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		for (int b = in.readByte(); b != 0; b = in.readByte()) text.write(b);
		return text.toString(charset);
	}

	void write(DataOutputStream out, String text) throws IOException
	{
		out.write(text.getBytes(charset));
		out.write(0);
	}

	// --- blocks, scores and highlights ---

	static List<String> blocks(String text)
	{
		List<String> blocks = new ArrayList<>();
		for (String piece : text.split("(?<=[.!?])|\\R"))
			if (!piece.isBlank()) blocks.add(piece.trim());
		return blocks;
	}

	static String key(String block)
	{
		StringJoiner words = new StringJoiner(" ");
		Matcher matcher = WORD.matcher(block.toLowerCase());
		while (matcher.find()) words.add(matcher.group());
		return words.toString();
	}

	static Set<String> keys(List<Doc> docs)
	{
		Set<String> keys = new HashSet<>();
		for (Doc doc : docs)
			for (String block : blocks(doc.text())) keys.add(key(block));
		keys.remove("");
		return keys;
	}

	static double score(Doc source, Set<String> keys)
	{
		List<String> blocks = blocks(source.text());
		if (blocks.isEmpty()) return 0;
		return 100.0 * blocks.stream().filter(block -> keys.contains(key(block))).count() / blocks.size();
	}

	static String highlight(Doc doc, Set<String> keys)
	{
		StringJoiner text = new StringJoiner(" ");
		for (String block : blocks(doc.text())) text.add(keys.contains(key(block)) ? "<b>" + block + "</b>" : block);
		return text.toString();
	}

	static int wire(double score)
	{
		return (int) (score * 10000);
	}

	// field count, names, each row's values, then the source's values
	void writeFields(DataOutputStream out, List<Doc> rows) throws IOException
	{
		out.writeInt(fields.size());
		for (String name : fields) write(out, name);
		for (Doc row : rows)
			for (String name : fields) write(out, row.field(name));
		for (String name : fields) write(out, source.field(name));
	}

	// --- answers ---

	List<Doc> candidates(List<String> names)
	{
		List<Doc> found = new ArrayList<>();
		for (Doc doc : DOCS)
			if (names.contains(doc.field("COLLECTION")) && doc != source) found.add(doc);
		return found;
	}

	static boolean matches(String setting, Doc doc, boolean exact)
	{
		if (setting == null) return true;
		int colon = setting.indexOf(':');
		String value = doc.field(setting.substring(0, colon)), wanted = setting.substring(colon + 1);
		return exact ? value.equals(wanted) : value.startsWith(wanted);
	}

	void query(DataOutputStream out) throws IOException
	{
		List<Doc> results = new ArrayList<>();
		Map<Doc, Double> scores = new HashMap<>();
		for (Doc doc : candidates(collections))
		{
			String date = doc.field("DATE");
			if (uids != null && !uids.contains(Integer.valueOf(doc.field("UID")))) continue;
			if (!matches(prefix, doc, false) || !matches(filter, doc, true)) continue;
			if (dateRange != null && (date.compareTo(dateRange[0]) < 0 || date.compareTo(dateRange[1]) > 0)) continue;
			double score = score(source, keys(List.of(doc)));
			if (key != 1 && (score <= 0 || scoreRange != null && (wire(score) < scoreRange[0] || wire(score) > scoreRange[1]))) continue;
			results.add(doc);
			scores.put(doc, score);
		}
		if ("SCORE".equals(sort)) results.sort(Comparator.comparing(doc -> -scores.get(doc)));
		else if (sort != null) results.sort(Comparator.comparing(doc -> doc.field(sort)));
		out.writeInt(results.size());
		for (Doc doc : results)
		{
			out.writeInt(Integer.parseInt(doc.field("UID")));
			out.writeInt(wire(scores.get(doc)));
		}
		out.writeInt(wire(score(source, keys(results))));
		write(out, highlight(source, keys(results)));
		writeFields(out, results);
	}

	void highlight(DataOutputStream out) throws IOException
	{
		Doc target = targets.get(0);
		out.writeInt(wire(score(source, keys(targets))));
		write(out, highlight(source, keys(targets)));
		write(out, highlight(target, keys(List.of(source))));
		writeFields(out, targets);
	}

	void summary(DataOutputStream out) throws IOException
	{
		List<String> sourceBlocks = blocks(source.text());
		Set<String> sourceKeys = keys(List.of(source));
		List<String> targetKeys = new ArrayList<>();
		ByteArrayOutputStream targetBlocks = new ByteArrayOutputStream();
		DataOutputStream targetOut = new DataOutputStream(targetBlocks);
		for (int row = 0; row < targets.size(); row++)
		{
			List<String> blocks = blocks(targets.get(row).text());
			for (int i = 0; i < blocks.size(); i++)
			{
				if (!sourceKeys.contains(key(blocks.get(i)))) continue;
				targetKeys.add(key(blocks.get(i)));
				targetOut.writeInt(row);
				write(targetOut, blocks.get(i));
				write(targetOut, String.valueOf(i + 1));
			}
		}
		out.writeInt(targets.size());
		out.writeInt(sourceBlocks.size());
		for (int i = 0; i < sourceBlocks.size(); i++)
		{
			write(out, sourceBlocks.get(i));
			write(out, String.valueOf(i + 1));
		}
		out.writeInt(targetKeys.size());
		targetBlocks.writeTo(out);
		out.writeInt(sourceBlocks.size());
		for (String block : sourceBlocks)
		{
			List<Integer> mapped = new ArrayList<>();
			for (int i = 0; i < targetKeys.size(); i++)
				if (targetKeys.get(i).equals(key(block))) mapped.add(i);
			out.writeInt(mapped.size());
			for (int index : mapped) out.writeInt(index);
		}
		writeFields(out, targets);
	}

	void blockHighlight(DataOutputStream out) throws IOException
	{
		Set<String> sourceKeys = keys(List.of(source));
		List<Doc> matching = new ArrayList<>();
		for (Doc doc : candidates(Arrays.asList(blockCollections.split(","))))
			if (keys(List.of(doc)).stream().anyMatch(sourceKeys::contains)) matching.add(doc);
		out.writeInt(matching.size());
		write(out, highlight(source, keys(matching)));
		writeFields(out, List.of());
	}
}
