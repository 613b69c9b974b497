/*
 * Tests the GenerateKey action, which fills a null id from the counter row in ctl_sys_next_id, on
 * an SQLite database each test recreates with the counter at 100. Helper load writes a two-field
 * data file and an import configuration and returns the built but unrun Import. column reads one
 * result column back over a separate connection, so only committed rows are visible.
 */
package org.evsavex.framework;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeyTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String url;

	@Before
	public void tables() throws Exception {
		url = "jdbc:sqlite:" + new File(tmp.getRoot(), "games.db").getAbsolutePath();
		try (Connection c = DriverManager.getConnection(url)) {
			c.createStatement().execute("create table games (id integer, white text)");
			c.createStatement().execute("create table ctl_sys_next_id (Next_Id integer)");
			c.createStatement().execute("insert into ctl_sys_next_id values (100)");
		}
	}

	/**
	 * Values come from getObject, so the assertions compare them with lists of Integer.
	 */
	private List<Object> column(String query) throws Exception {
		List<Object> values = new ArrayList<Object>();
		try (Connection c = DriverManager.getConnection(url); ResultSet rs = c.createStatement().executeQuery(query)) {
			while (rs.next())
				values.add(rs.getObject(1));
		}
		return values;
	}

	/**
	 * An import of ';'-delimited lines whose id field, when empty (made null by EmptyStringToNull),
	 * takes a key from the given GenerateKey action; white is mandatory.
	 */
	private Import load(String lines, String importAttrs, String generateKey) throws Exception {
		// Both files keep the same names, so each call overwrites the previous data and
		// configuration.
		File data = new File(tmp.getRoot(), "games.txt");
		Files.write(data.toPath(), lines.getBytes(StandardCharsets.UTF_8));
		File xml = new File(tmp.getRoot(), "load.xml");
		Files.write(xml.toPath(), ("<imex><import id='load' verbose='false' " + importAttrs + ">"
				+ "<property name='connectionPool'><component classtype='SQLiteConnectionPool'>"
				+ "<property name='url' value='" + url + "'/><property name='template' value='false'/>"
				+ "<property name='closeConnection' value='true'/></component></property>"
				+ "<property name='dataIterator'><component classtype='iterators.SequentialFile'>"
				+ "<property name='file' value='" + data + "'/></component></property>"
				+ "<record id='game' dbtable='games'>"
				+ "<field id='id' classtype='DelimitedField' dbfield='id' sqlType='4'><property name='delimiter' value=';'/>"
				+ "<property name='order' value='1'/><action classtype='string.EmptyStringToNull'/>"
				+ "<action classtype='GenerateKey'>" + generateKey + "</action></field>"
				+ "<field id='white' classtype='DelimitedField' dbfield='white' mandatory='true'><property name='delimiter' value=';'/>"
				+ "<property name='order' value='2'/></field></record></import></imex>").getBytes(StandardCharsets.UTF_8));
		return new Factory().createImport(xml.getPath());
	}

	/**
	 * F8: GenerateKey gives each empty id the next key of ctl_sys_next_id, through a
	 * DefaultKeyGenerator that reserves a block of 10 keys at a time on its own pool; a given id is kept.
	 */
	@Test
	public void generatesKeysForEmptyIds() throws Exception {
		// Keys come from reserved blocks: with Next_Id at 100 and range 10 the counter moves to
		// 110, and keys 101 to 103 go to the three empty ids while 42 is kept; the unused 104 to
		// 110 are not written back.
		load(";Kasparov\n;Karpov\n42;Tal\n;Carlsen\n", "", "<property name='keyGenerator'><component classtype='DefaultKeyGenerator'>"
				+ "<property name='range' value='10'/><property name='connectionPool'><component classtype='DefaultConnectionPool'>"
				+ "<property name='name' value=''/><property name='url' value='" + url + "'/>"
				+ "<property name='driver' value='org.sqlite.JDBC'/></component></property></component></property>").execute();

		assertEquals(asList(101, 102, 42, 103), column("select id from games order by rowid"));
		assertEquals(asList(110), column("select Next_Id from ctl_sys_next_id"));
	}

	/** With a shared connection the key is taken in the import's transaction: kept if it commits, given back if it fails. */
	@Test
	public void sharedConnectionKeyFollowsImportTransaction() throws Exception {
		String shared = "<property name='shareConnection' value='true'/>";
		load(";Kasparov\n", "", shared).execute();
		// batchSize 10 puts both lines in one batch; the second line's empty white fails it, so
		// Karpov's row and his key 102 are expected to be undone together.
		Import failing = load(";Karpov\n;\n", "batchSize='10'", shared);
		try {
			failing.execute();
			fail();
		} catch (ImexException e) {
		}

		// Only the first run's row and key survive, with the counter still at 101.
		assertEquals(asList(101), column("select id from games"));
		assertEquals(asList(101), column("select Next_Id from ctl_sys_next_id"));
	}
}
