/*
 * Exercises the file tools through their main methods, the file and archive actions from export
 * and import configs, the trace tool in a separate JVM and URL downloads from an in-process HTTP
 * server. Each test gets a new ImexFixture rooted in its own temporary folder. Results are checked
 * by reading files back, querying the fixture's SQLite database or counting the descriptors this
 * process holds open on an archive. Unzipping is also checked against an entry whose path points
 * above the target folder.
 */
package org.evsavex.framework;

import static java.util.Arrays.asList;
import static org.evsavex.framework.ImexFixture.component;
import static org.evsavex.framework.ImexFixture.field;
import static org.evsavex.framework.ImexFixture.prop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.evsavex.framework.util.FileSearcher;
import org.evsavex.framework.util.FilesProcessor;
import org.evsavex.framework.util.UnZip;
import org.evsavex.framework.util.Zip;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** F10: the command-line file tools and the zip, file and URL actions. */
public class FileToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set again in setUp for every test, because each test gets a different temporary root.
	 */
	private ImexFixture f;

	@Before
	public void setUp() {
		f = new ImexFixture(tmp.getRoot());
	}

	/**
	 * Resolves the name against the fixture folder and decodes the file as UTF-8, which is how
	 * ImexFixture.write encodes it.
	 */
	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(f.dir, name).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Zip stores a folder, UnZip and Zip extract it elsewhere (Zip letting go of the archive) and
	 * FileSearcher replaces a token in the files of a folder, changing nothing else.
	 */
	@Test
	public void zipUnzipAndSearchFromTheirMains() throws Exception {
		f.write("src/a.txt", "d4 d5\nc4");
		// The .pgn extension keeps this file out of the ".txt" search below, so it shows that the
		// filter is applied.
		f.write("src/b.pgn", "d4");
		f.write("src/sub/c.txt", "d4");
		// Only the folder is passed; the following line expects the archive to appear as src.zip
		// beside it.
		Zip.main(new String[] { f.dir + "/src" });
		// The entries are relative to src, so a.txt ends up directly under out.
		UnZip.main(new String[] { f.dir + "/src.zip", f.dir + "/out" });
		assertEquals("d4 d5\nc4", read("out/a.txt"));
		assertEquals("d4", read("out/sub/c.txt"));
		// The copy is extracted through the instance method, so the handle check below looks only
		// at that archive.
		File copy = Files.copy(new File(f.dir, "src.zip").toPath(), new File(f.dir, "copy.zip").toPath()).toFile();
		new Zip().extract(copy, f.dir + "/again");
		assertEquals("d4 d5\nc4", read("again/a.txt"));
		// Reads /proc/self/fd, so this check depends on a Linux-style proc filesystem. A count of
		// zero means extract closed the archive.
		assertEquals(0, ImexFixture.openFilesIn(copy));

		// The arguments are the folder, the file suffix, the token and its replacement.
		FileSearcher.main(new String[] { f.dir + "/out", ".txt", "d4", "Nf3" });
		assertEquals("Nf3 d5\nc4", read("out/a.txt"));
		assertEquals("d4", read("out/b.pgn"));
		// Unchanged even though it is a .txt file containing the token, because files in
		// subfolders are not searched.
		assertEquals("d4", read("out/sub/c.txt"));
	}

	/** FilesProcessor imports each file found and prints those whose import failed with the given text. */
	@Test
	public void filesProcessorListsTheFilesThatFail() throws Exception {
		f.sql("create table games (white text, moves integer)");
		f.write("in/good.csv", "Tal;30\n");
		// The second line has a non-numeric moves value, which makes the moves field fail to
		// parse.
		f.write("in/bad.csv", "Tal;30\nKarpov;many\n");
		// Excluded by the ".csv" suffix, so its bad value never causes an error.
		f.write("in/skip.txt", "Tal;x\n");
		File xml = f.write("each.xml", "<imex><import id='each' verbose='false' batchSize='10'>" + f.pool()
				+ component("dataIterator", "iterators.SequentialFile", "") + "<record id='game' dbtable='games'>"
				+ field("white", 1, "") + "<field id='moves' classtype='DelimitedField' dbfield='moves' type='numeric'>"
				+ prop("delimiter", ";") + prop("order", "2") + "</field></record></import></imex>");
		// The original stream is saved so the finally block can restore it even when main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush is turned on so everything printed has reached the buffer before it is
		// checked.
		System.setOut(new PrintStream(printed, true));
		try {
			FilesProcessor.main(new String[] { f.dir + "/in", ".csv", xml.getAbsolutePath(), "Error Parsing moves" });
		} finally {
			System.setOut(out);
		}
		// Only bad.csv is expected after the separator, because good.csv imports without error.
		assertTrue(printed.toString().endsWith("\n\r\n" + f.dir + "/in/bad.csv" + System.lineSeparator()));
		// A single row means none of bad.csv's rows remain in the table, not even its valid first
		// line.
		assertEquals(asList("Tal|30"), f.rows("select * from games"));
	}

	/** TraceManager copies its standard input into the day's first free trace file. */
	@Test
	public void traceManagerWritesStandardInputToATraceFile() throws Exception {
		File traces = new File(f.dir, "imextrace");
		traces.mkdir();
		// The same ddMMyy pattern as the trace file names, so the expected file names match
		// today's date.
		String day = new SimpleDateFormat("ddMMyy").format(new Date());
		// Because suffix _1 is already taken for today, the tool has to write to _2.
		f.write("imextrace/trace" + day + "_1.txt", "earlier run");
		// Starts the same Java installation with the test classpath, working in the fixture
		// folder, with stdout and stderr merged into console.txt.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "org.evsavex.framework.util.TraceManager").directory(f.dir)
				.redirectErrorStream(true).redirectOutput(new File(f.dir, "console.txt")).start();
		// Closing the stream at the end of try sends end-of-input, which lets the tool finish.
		try (OutputStream in = p.getOutputStream()) {
			in.write("first line\nsecond line\n".getBytes(StandardCharsets.UTF_8));
		}
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		// Checked with endsWith because the tool may write text before the copied input.
		assertTrue(read("imextrace/trace" + day + "_2.txt").endsWith("first line\nsecond line\n"));
	}

	/** An export zips the files it lists and unzips the archive elsewhere; an import validates export configs, and one over the unzipped files deletes them. */
	@Test
	public void zipUnzipAndDeleteFileActions() throws Exception {
		f.write("src/a.txt", "e4");
		f.write("src/sub/b.txt", "d4");
		// The record lists every .txt file under src, including subfolders. The Zip action runs
		// first and the UnZip action second, reading the archive Zip wrote.
		f.createExport("pack", "<record id='row'>" + prop("dataContainer", "map")
				+ "<field id='file'>" + prop("output", "true") + "</field>"
				+ "<statement classtype='AllPurposeSelectStatement'>" + component("dataIterator", "iterators.Files",
						prop("root", f.dir + "/src") + prop("filter", ".txt") + prop("includeSubFolders", "true"))
				+ "</statement></record><action classtype='Zip'>" + prop("root", f.dir + "/src")
				+ prop("zipName", f.dir + "/pack.zip") + "</action><action classtype='UnZip'>" + prop("zipName", f.dir + "/pack.zip")
				+ prop("dir", f.dir + "/out") + "</action>").execute(null);
		// The extracted paths keep the src folder name, so entries are stored relative to the
		// parent of the given root.
		assertEquals("e4", read("out/src/a.txt"));
		assertEquals("d4", read("out/src/sub/b.txt"));
		assertEquals(0, ImexFixture.openFilesIn(new File(f.dir, "pack.zip")));

		// Copies the export config generated above into conf, so the validation import has a
		// well-formed config to check.
		f.write("conf/pack.xml", read("pack.xml"));
		// NoStatement means nothing is written to a table; each .xml file is only passed through
		// ExportConfigValidation.
		String check = component("dataIterator", "iterators.Files", prop("root", f.dir + "/conf") + prop("filter", ".xml"))
				+ "<record id='row'><field id='file'><action classtype='ExportConfigValidation'/></field><statement classtype='NoStatement'/></record>";
		f.createImport("check", check).execute();
		// An unclosed document, so validating it fails.
		f.write("conf/broken.xml", "<imex><export id='broken'>");
		try {
			f.createImport("check", check).execute();
			fail();
		} catch (ImexException e) {
			// The error message must end with the path of the file that failed.
			assertTrue(e.getMessage().endsWith("conf/broken.xml"));
		}

		// An empty filter together with includeSubFolders matches every file under out/src.
		f.createImport("clean", component("dataIterator", "iterators.Files", prop("root", f.dir + "/out/src")
				+ prop("filter", "") + prop("includeSubFolders", "true")) + "<record id='row'><field id='file'>"
				+ "<action classtype='DeleteFile'/></field><statement classtype='NoStatement'/></record>").execute();
		assertFalse(new File(f.dir, "out/src/a.txt").exists());
		assertFalse(new File(f.dir, "out/src/sub/b.txt").exists());
		// The source tree is untouched, because only the files under the extracted copy were
		// listed.
		assertTrue(new File(f.dir, "src/sub/b.txt").exists());
	}

	/** An import of games.txt that URLReadAction first fetches from the path of the server, waiting at most half a second. */
	private Import fetch(HttpServer server, String path) throws IOException {
		// The URL is built from the address and ephemeral port the server was actually bound to.
		// With a timeout of 500 ms, a handler that holds back its reply makes the action fail.
		return f.createImport("fetch", component("dataIterator", "iterators.SequentialFile", prop("file", f.dir + "/games.txt"))
				+ "<record id='game' dbtable='games'>" + field("white", 1, "") + field("moves", 2, "") + "</record>"
				+ "<action classtype='URLReadAction'>" + prop("target", new URL("http", server.getAddress().getAddress()
						.getHostAddress(), server.getAddress().getPort(), path).toString()) + prop("filePath", f.dir + "/games.txt")
				+ prop("timeout", "500") + "</action>");
	}

	/** URLReadAction saves what a URL serves before the import reads that file, and gives up on a server slower than its timeout. */
	@Test
	public void urlReadActionDownloadsTheFileTheImportLoads() throws Exception {
		// Port 0 lets the operating system pick a free port; fetch reads it back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Holds back the /slow reply until the test releases it, or for at most 10 s.
		CountDownLatch answer = new CountDownLatch(1);
		server.createContext("/", exchange -> {
			byte[] body = "Tal;30\nKarpov;41\n".getBytes(StandardCharsets.UTF_8);
			try {
				// Only /slow waits; an interruption is ignored and the reply is sent anyway.
				if (exchange.getRequestURI().getPath().equals("/slow"))
					answer.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// The exact body length is sent as the content length before the body is written.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			f.sql("create table games (white text, moves integer)");
			try {
				// Expected to fail with ImexException because the reply does not arrive within the
				// 500 ms timeout.
				fetch(server, "/slow").execute();
				fail();
			} catch (ImexException e) {
			}
			// Releases the held handler so that the first exchange finishes instead of waiting out
			// its 10 s.
			answer.countDown();
			fetch(server, "/games").execute();
		} finally {
			// Zero means stop returns without waiting for exchanges still in progress.
			server.stop(0);
		}
		// Only the rows from /games are present, so the timed-out attempt stored nothing.
		assertEquals(asList("Tal|30", "Karpov|41"), f.rows("select * from games"));
	}

	/** Neither unzip writes an entry whose path leads out of the target folder. */
	@Test
	public void unzipRejectsEntriesOutsideTheTarget() throws Exception {
		File zip = new File(f.dir, "evil.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// An entry name that starts with a parent-folder segment, so it would resolve outside
			// out.
			out.putNextEntry(new ZipEntry("../escaped.txt"));
			out.write('x');
		}
		// Fully qualified because the imported UnZip is the command-line tool in util.
		org.evsavex.framework.action.UnZip action = new org.evsavex.framework.action.UnZip();
		action.setZipName(zip.getPath());
		action.setDir(f.dir + "/out");
		try {
			// The cast picks the overload that takes an ImexComponent.
			action.execute((ImexComponent) null);
			fail();
		} catch (ImexException e) {
		}
		// The archive must be closed even though extraction failed.
		assertEquals(0, ImexFixture.openFilesIn(zip));
		try {
			// The command-line tool rejects the same entry, but by throwing IOException.
			UnZip.main(new String[] { zip.getPath(), f.dir + "/out" });
			fail();
		} catch (IOException e) {
		}
		// escaped.txt would land in the fixture folder, one level above out, if either unzip had
		// written it.
		assertFalse(new File(f.dir, "escaped.txt").exists());
	}
}
