/*
 * Tests that Factory builds Import objects from XML written into a temporary folder, and that
 * running them fills SQLite tables as configured. Each test writes its data and configuration
 * first, then builds and runs the import. It then reads the database back over plain JDBC to check
 * rows, counts, status and listener events. The last test drives SimpleIntrospection directly on
 * the small Limits bean.
 */
package org.evsavex.framework;

import static java.util.Arrays.asList;
import static org.evsavex.framework.ImexFixture.prop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Overwrites any file of the same name with the text in UTF-8 and returns it, so callers can
	 * put its absolute path into the configuration.
	 */
	private File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * Builds a DelimitedField element whose id and dbfield match; attrs go raw into the opening
	 * tag and inner after the delimiter and order properties. For example, field("moves", 4,
	 * "type='numeric' sqlType='4'", "") maps the fourth ';' column to moves.
	 */
	private static String field(String id, int order, String attrs, String inner) {
		return "<field id='" + id + "' classtype='DelimitedField' dbfield='" + id + "' " + attrs + ">"
				+ "<property name='delimiter' value=';'/><property name='order' value='" + order + "'/>"
				+ inner + "</field>";
	}

	/**
	 * F1: a ';'-delimited text file goes into an SQLite table through Factory and Import.execute; the
	 * import is running while it reads, and runs again on a new connection from its pool. Its factory
	 * reports a process it does not find. A script writing the values into the SQL (type "statement")
	 * keeps a ? of a value, as PGN writes an unknown name.
	 */
	@Test
	public void importsDelimitedFileIntoTable() throws Exception {
		String url = "jdbc:sqlite:" + new File(tmp.getRoot(), "games.db").getAbsolutePath();
		try (Connection c = DriverManager.getConnection(url)) {
			c.createStatement().execute("create table games (white text, black text, result text, moves integer, played timestamp)");
			// This row has a null moves, which SQLite sorts first under order by moves, so the
			// checks below fail if the import leaves it in place after either run.
			c.createStatement().execute("insert into games (white) values ('old row')");
		}
		// Line one has an empty first field and a padded result for the Trim action; line three
		// stops after four fields, so its played is expected to stay null.
		File data = write("games.txt", ";Karpov; 1-0 ;41;2024-01-02\nCarlsen;Caruana;1/2-1/2;60;2024-03-04\nAnand;Gelfand;0-1;77\n");
		// Shared by both imports; the queries below read the file at url itself, so writes have to
		// land there and not in a copy.
		String pool = "<property name='connectionPool'><component classtype='SQLiteConnectionPool'>"
				+ "<property name='url' value='" + url + "'/><property name='template' value='false'/>"
				+ "<property name='closeConnection' value='true'/></component></property>";
		File unknown = write("unknown.txt", "?;Tal\n");
		File xml = write("load_games.xml", "<imex><import id='loadGames' batchSize='1' verbose='false'>" + pool
				+ "<property name='dataIterator'><component classtype='iterators.SequentialFile'>"
				+ "<property name='file' value='" + data.getAbsolutePath() + "'/></component></property>"
				+ "<record id='game' dbtable='games'>"
				+ field("white", 1, "", "") + field("black", 2, "", "")
				+ field("result", 3, "", "<action classtype='string.Trim'/>")
				+ field("moves", 4, "type='numeric' sqlType='4'", "")
				+ field("played", 5, "type='date' format='yyyy-MM-dd'", "")
				+ "</record>"
				+ "<action classtype='database.DeleteAll'><property name='tableName' value='games'/></action>"
				+ "</import><import id='unknown' verbose='false'>" + pool
				+ "<property name='dataIterator'><component classtype='iterators.SequentialFile'>"
				+ "<property name='file' value='" + unknown.getAbsolutePath() + "'/></component></property>"
				+ "<record id='game'>" + field("white", 1, "", "") + field("black", 2, "", "")
				+ "<statement><property name='type' value='statement'/><script>"
				+ "insert into games (white, black, moves) values (?[white], ?[black], 0)</script></statement></record>"
				+ "</import></imex>");

		// Given no import id, the checks below expect loadGames and its three records.
		Factory factory = new Factory();
		final Import imp = factory.createImport(xml.getAbsolutePath());
		// Filled by the listener, one entry per progress event, each recording whether the import
		// reported itself running at that moment.
		final List<Boolean> running = new ArrayList<Boolean>();
		imp.addImexListener(new ImexListenerAdapter() {
			public void onProgress(ImexEvent e) {
				running.add(imp.isRunning());
			}
		});
		imp.execute();

		assertEquals(3, imp.getNumberOfRecords());
		assertEquals(Import.COMPLETED_STATUS, imp.getCompletionStatus());
		assertEquals(asList(true, true, true), running);
		assertFalse(imp.isRunning());
		// A second run of the same Import must again count three records, not six, and end
		// completed.
		imp.execute();
		assertEquals(3, imp.getNumberOfRecords());
		assertEquals(Import.COMPLETED_STATUS, imp.getCompletionStatus());
		try {
			factory.createImport(xml.getAbsolutePath(), "noSuchImport");
			fail();
		} catch (RuntimeException e) {
		}
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		try (Connection c = DriverManager.getConnection(url);
				ResultSet rs = c.createStatement().executeQuery("select * from games order by moves")) {
			rs.next();
			// The empty first field is stored as an empty string, not null, since no action
			// converts it.
			assertEquals("", rs.getString("white"));
			assertEquals("Karpov", rs.getString("black"));
			assertEquals("1-0", rs.getString("result"));
			assertEquals(41, rs.getInt("moves"));
			assertEquals(day.parse("2024-01-02").getTime(), rs.getTimestamp("played").getTime());
			rs.next();
			assertEquals("Carlsen", rs.getString("white"));
			assertEquals(60, rs.getInt("moves"));
			rs.next();
			assertEquals("Anand", rs.getString("white"));
			assertEquals(null, rs.getTimestamp("played"));
			assertFalse(rs.next());
		}

		// A fresh Factory builds the second import by id; its record has no dbtable and inserts
		// through the script, with moves fixed at 0.
		new Factory().createImport(xml.getAbsolutePath(), "unknown").execute();
		try (Connection c = DriverManager.getConnection(url);
				ResultSet rs = c.createStatement().executeQuery("select white from games where black = 'Tal'")) {
			assertEquals("?", rs.next() ? rs.getString(1) : null);
		}
	}

	/**
	 * An import extending another takes over its records; a record of its own takes its bound
	 * parameter, and the components it names by id are its own.
	 */
	@Test
	public void extendingImportBindsItsOwnRecords() throws Exception {
		ImexFixture f = new ImexFixture(tmp.getRoot());
		f.sql("create table games (white text)", "create table notes (who text)");
		String lines = ImexFixture.component("dataIterator", "iterators.SequentialFile",
				prop("file", f.write("games.txt", "Tal\nKarpov\n").getPath()));
		String base = f.write("base.xml", "<imex><import id='base' verbose='false'>" + f.pool() + lines
				+ "<record id='game' dbtable='games' occurs='2'><field id='white' dbfield='white'/></record></import></imex>").getPath();
		// The extend value is the base file's path minus its four-character .xml suffix, plus
		// .base, the id of the import to extend: .../base.xml gives .../base.base.
		Import imp = f.createImport("child", prop("extend", base.substring(0, base.length() - 4) + ".base") + lines
				+ "<record id='note' dbtable='notes' occurs='endofrecords'><field id='who' classtype='ValueField' dbfield='who'>"
				+ "<property name='value' param='who'/></field></record>");
		// Set before execute, so the ValueField bound to param who yields Botvinnik for the one
		// note row.
		imp.setParameter("who", "Botvinnik");
		imp.execute();

		assertEquals(asList("Tal", "Karpov"), f.rows("select white from games"));
		assertEquals(asList("Botvinnik"), f.rows("select who from notes"));
		assertSame(imp.getConnectionPool(), imp.getComponentById("db"));
	}

	/** A config value reaches a component's setter that takes a boxed Integer or Double. */
	@Test
	public void configValuesReachBoxedNumberSetters() {
		Limits limits = new Limits();
		// Arguments are the bean, the text value and the property name; the text is turned into
		// the setter's type, Integer for rows and Double for ratio, so 2 becomes 2.0.
		new SimpleIntrospection().setValue(limits, "42", "rows");
		new SimpleIntrospection().setValue(limits, "2", "ratio");
		assertEquals(Integer.valueOf(42), limits.rows);
		assertEquals(Double.valueOf(2), limits.ratio);
	}

	/**
	 * Public, with public setters named after the properties; the fields are package-visible so
	 * the assertions read them directly.
	 */
	public static class Limits {
		Integer rows;
		Double ratio;

		public void setRows(Integer rows) {
			this.rows = rows;
		}

		public void setRatio(Double ratio) {
			this.ratio = ratio;
		}
	}
}
