/*
 * Feeds the same two games, Tal with 30 moves and Karpov with 41, into a new table from each kind
 * of source: a file tree, a string array, a JDBC result set, bound XML, JSON, HTTP request
 * parameters, a loop and an HTTP URL. load creates the table, builds the import from an iterator
 * fragment and two field fragments, and runs it. It then reads the table back ordered by moves,
 * each row as its values joined by '|'. The import is kept in imp so that loadAgain can run it
 * again on the same table, which shows the iterator starting over.
 */
package org.evsavex.framework;

import static java.util.Arrays.asList;
import static org.evsavex.framework.ImexFixture.component;
import static org.evsavex.framework.ImexFixture.prop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** F11: imports from each of the other data sources and iterators. */
public class SourcesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ImexFixture f;
	/** The import load ran last, to be run again. */
	private Import imp;

	/** The JAXB classes of the XML source (listed in jaxb.index beside this class). */
	@XmlRootElement(name = "games")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Games {
		/**
		 * With field access, JAXB fills this list from the <game> child elements by the field's
		 * name. getGame is the method that the iterator's BindMethod adaptor names to reach the
		 * rows.
		 */
		List<Game> game = new ArrayList<Game>();

		public List<Game> getGame() {
			return game;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Game {
		/**
		 * Both values are read from the attributes of <game>. getWhite and getMoves are the
		 * methods that the two field adaptors name.
		 */
		@XmlAttribute
		String white;
		@XmlAttribute
		int moves;

		public String getWhite() {
			return white;
		}

		public int getMoves() {
			return moves;
		}
	}

	@Before
	public void setUp() {
		f = new ImexFixture(tmp.getRoot());
	}

	/** Imports into a new table of that name what the iterator yields, read by the fields white and moves. */
	private List<String> load(String table, String iterator, String white, String moves, Object source) throws Exception {
		f.sql("create table " + table + " (white, moves)");
		// The white and moves arguments finish each field's opening tag after the space. Each
		// therefore begins with an attribute and ends with '>' followed by the field's inner
		// elements, as delimited(1) or adaptor(...) give.
		imp = f.createImport(table, iterator + "<record id='game' dbtable='" + table + "'><field id='white' dbfield='white' "
				+ white + "</field><field id='moves' dbfield='moves' " + moves + "</field></record>");
		// A null source leaves the iterator to read the file or URL named in its own properties.
		imp.setDataSource(source);
		imp.execute();
		// Ordering by moves keeps the expected lists stable: Tal 30 comes before Karpov 41,
		// whatever order the source gave.
		return f.rows("select * from " + table + " order by moves");
	}

	/** Runs the last import again: its iterator starts over, so each row is there twice. */
	private List<String> loadAgain(String table) throws Exception {
		imp.execute();
		return f.rows("select * from " + table + " order by moves");
	}

	/**
	 * Yields '>' followed by a dataAdaptor component, so the field keeps its default class type
	 * and takes its value through the adaptor.
	 */
	private static String adaptor(String classtype, String property, String value) {
		return ">" + component("dataAdaptor", "adaptors." + classtype, prop(property, value));
	}

	/**
	 * A semicolon-delimited column chosen by position: on Tal;30, order 1 gives Tal and order 2
	 * gives 30.
	 */
	private static String delimited(int order) {
		return "classtype='DelimitedField'>" + prop("delimiter", ";") + prop("order", "" + order);
	}

	@Test
	public void eachSourceFeedsTheImport() throws Exception {
		List<String> games = asList("Tal|30", "Karpov|41");
		f.write("in/a.txt", "Tal;30\n");
		f.write("in/b.txt", "Karpov;41\n");
		f.write("in/c.csv", "Fischer;20\n");
		// The .txt filter leaves c.csv out, so the Fischer row never arrives. a.txt and b.txt each
		// give one line through the SequentialFile content iterator.
		assertEquals(games, load("files", component("dataIterator", "iterators.Files", prop("root", f.dir + "/in")
				+ prop("filter", ".txt") + component("contentIterator", "iterators.SequentialFile", "")), delimited(1), delimited(2), null));
		// The fixture counts the files still open under in. Zero shows the iterator closed every
		// file it read.
		assertEquals(0, ImexFixture.openFilesIn(new File(f.dir, "in")));
		// The table is not emptied between runs, so the second run adds both rows again.
		assertEquals(asList("Tal|30", "Tal|30", "Karpov|41", "Karpov|41"), loadAgain("files"));

		assertEquals(games, load("array", component("dataIterator", "iterators.ArrayData", ""), delimited(1), delimited(2),
				new String[] { "Tal;30", "Karpov;41" }));

		// A second database is opened by swapping the file name in the fixture's URL. Its result
		// set is the import's source, and each field's ResultSetData adaptor names the source
		// column to read, name or n.
		try (Connection c = DriverManager.getConnection(f.url.replace("t.db", "source.db"))) {
			c.createStatement().execute("create table src (name, n)");
			c.createStatement().execute("insert into src values ('Tal', 30), ('Karpov', 41)");
			assertEquals(games, load("result", component("dataIterator", "iterators.DBResultSet", ""), adaptor("ResultSetData",
					"mapto", "name"), adaptor("ResultSetData", "mapto", "n"), c.createStatement().executeQuery("select * from src")));
		}

		f.write("games.xml", "<games><game white='Tal' moves='30'/><game white='Karpov' moves='41'/></games>");
		// The XML iterator unmarshals the file fetched by URLDataSource through the JAXB classes
		// of bindPackage. Its own BindMethod adaptor then calls getGame to get the Game list that
		// it walks.
		assertEquals(games, load("xml", component("dataIterator", "iterators.XML", prop("bindPackage", "org.evsavex.framework")
				+ component("dataSource", "URLDataSource", prop("target", "file:" + f.dir + "/games.xml"))
				+ component("dataAdaptor", "adaptors.BindMethod", prop("bindMethod", "getGame"))),
				adaptor("BindMethod", "bindMethod", "getWhite"), adaptor("BindMethod", "bindMethod", "getMoves"), null));

		// Each JSON object becomes one row, and MapBound's mapkey picks the value out of it.
		assertEquals(games, load("json", component("dataIterator", "iterators.json", ""), "classtype='MapBound'>"
				+ prop("mapkey", "white"), "classtype='MapBound'>" + prop("mapkey", "moves"), new ByteArrayInputStream(
						"[{\"white\": \"Tal\", \"moves\": 30}, {\"white\": \"Karpov\", \"moves\": 41}]".getBytes(StandardCharsets.UTF_8))));

		Map<String, String[]> request = new HashMap<String, String[]>();
		request.put("white", new String[] { "Tal", "Karpov" });
		request.put("moves", new String[] { "30", "41" });
		// The iterator walks the two values of the white parameter. Each field reads its own
		// parameter at the same position, which pairs Tal with 30 and Karpov with 41.
		assertEquals(games, load("request", component("dataIterator", "iterators.HTTPRequestParameters", prop("parameterName",
				"white")), "classtype='HTTPRequestParametersField'>" + prop("parameterName", "white"),
				"classtype='HTTPRequestParametersField'>" + prop("parameterName", "moves"), request));
		assertEquals(asList("Tal|30", "Tal|30", "Karpov|41", "Karpov|41"), loadAgain("request"));

		// Loop with loop=2 gives two rows without any source. Constant puts Tal in white each
		// time, and RecordNumber puts 1 and then 2 in moves.
		assertEquals(asList("Tal|1", "Tal|2"), load("loop", component("dataIterator", "iterators.Loop", prop("loop", "2")),
				"classtype='Constant'>" + prop("constantValue", "Tal"), "classtype='RecordNumber'>", null));
		assertEquals(4, loadAgain("loop").size());
	}

	/** Text that does not parse as JSON or as the bound XML fails the import before any row is written. */
	@Test
	public void malformedJsonOrXmlFailsTheImport() throws Exception {
		// The two cases are a JSON object cut off after its first key and XML whose game element
		// is never closed.
		String[][] cases = { { "iterators.json", "", "{\"white\": " }, { "iterators.XML",
				prop("bindPackage", "org.evsavex.framework"), "<games><game white='Tal'></games>" } };
		for (String[] c : cases) {
			String table = c[0].replace("iterators.", "bad");
			try {
				load(table, component("dataIterator", c[0], c[1]), "classtype='MapBound'>" + prop("mapkey", "white"),
						"classtype='MapBound'>" + prop("mapkey", "moves"), new ByteArrayInputStream(c[2].getBytes(StandardCharsets.UTF_8)));
				fail(c[0]);
			} catch (ImexException e) {
				// load created the table before the import ran, so the table exists and the failed
				// run left it empty.
				assertEquals(asList(), f.rows("select * from " + table));
			}
		}
	}

	/** The files iterator reads only the files modified since a time given as text, or as a Date in a parameter. */
	@Test
	public void filesModifiedSinceATime() throws Exception {
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The two files get modification times of 09:00 and 18:00 on the same day, so the 12:00
		// cut-off selects only the evening file.
		f.write("in/morning.txt", "Tal;30\n").setLastModified(time.parse("2024-01-02 09:00:00").getTime());
		f.write("in/evening.txt", "Karpov;41\n").setLastModified(time.parse("2024-01-02 18:00:00").getTime());
		// Left open so that each case can add its own modifiedSince property before closing the
		// component and property tags.
		String files = "<property name='dataIterator'><component classtype='iterators.Files'>" + prop("root", f.dir + "/in")
				+ prop("filter", ".txt") + component("contentIterator", "iterators.SequentialFile", "");
		assertEquals(asList("Karpov|41"), load("since", files + prop("modifiedSince", "2024-01-02 12:00:00")
				+ "</component></property>", delimited(1), delimited(2), null));

		f.sql("create table sinceParam (white, moves)");
		Import imp = f.createImport("sinceParam", files + "<property name='modifiedSince' param='since'/></component></property>"
				+ "<record id='game' dbtable='sinceParam'><field id='white' dbfield='white' " + delimited(1)
				+ "</field><field id='moves' dbfield='moves' " + delimited(2) + "</field></record>");
		// A Date given as a parameter takes the place of the text, and the same 12:00 cut-off
		// gives the same single row.
		imp.setParameter("since", time.parse("2024-01-02 12:00:00"));
		imp.execute();
		assertEquals(asList("Karpov|41"), f.rows("select * from sinceParam"));
	}

	/**
	 * URLDataSource posts the import's source as the request body, and gives up on a server that
	 * takes the connection but does not answer within its timeout.
	 */
	@Test(timeout = 30000)
	public void urlDataSourcePostsTheSourceAndTimesOut() throws Exception {
		// Port 0 lets the system pick a free loopback port. The handler sends the request body
		// back unchanged, so with post=true the JSON given as the source returns as the input that
		// the json iterator parses.
		HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		echo.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				byte[] body = x.getRequestBody().readAllBytes();
				x.sendResponseHeaders(200, body.length);
				x.getResponseBody().write(body);
				x.close();
			}
		});
		echo.start();
		// This socket listens but never accepts, so the client's connection is queued and no
		// answer ever comes. The 500 ms timeout has to end the read with an ImexException.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String white = "classtype='MapBound'>" + prop("mapkey", "white"), moves = "classtype='MapBound'>" + prop("mapkey", "moves");
		String games = "[{\"white\": \"Tal\", \"moves\": 30}, {\"white\": \"Karpov\", \"moves\": 41}]";
		try {
			assertEquals(asList("Tal|30", "Karpov|41"), load("posted", component("dataIterator", "iterators.json", component(
					"dataSource", "URLDataSource", prop("target", "http://127.0.0.1:" + echo.getAddress().getPort() + "/")
							+ prop("post", "true"))), white, moves, games));
			try {
				load("silent", component("dataIterator", "iterators.json", component("dataSource", "URLDataSource",
						prop("target", "http://127.0.0.1:" + silent.getLocalPort() + "/") + prop("timeout", "500"))), white, moves, games);
				fail();
			} catch (ImexException e) {
			}
		} finally {
			// Runs whether or not an assertion failed, so neither socket outlives the test.
			echo.stop(0);
			silent.close();
		}
	}
}
