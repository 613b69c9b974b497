package org.evsavex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static String field(String id, int order, String attrs, String inner) {
		return "<field id='" + id + "' classtype='DelimitedField' dbfield='" + id + "' " + attrs + ">"
				+ "<property name='delimiter' value=';'/><property name='order' value='" + order + "'/>"
				+ inner + "</field>";
	}

	/**
	 * F1: a ';'-delimited text file goes into an SQLite table through Factory and Import.execute; a
	 * script writing the values into the SQL (type "statement") keeps a ? of a value, as PGN writes an
	 * unknown name.
	 */
	@Test
	public void importsDelimitedFileIntoTable() throws Exception {
		String url = "jdbc:sqlite:" + new File(tmp.getRoot(), "games.db").getAbsolutePath();
		try (Connection c = DriverManager.getConnection(url)) {
			c.createStatement().execute("create table games (white text, black text, result text, moves integer, played timestamp)");
			c.createStatement().execute("insert into games (white) values ('old row')");
		}
		File data = write("games.txt", ";Karpov; 1-0 ;41;2024-01-02\nCarlsen;Caruana;1/2-1/2;60;2024-03-04\nAnand;Gelfand;0-1;77\n");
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

		Import imp = new Factory().createImport(xml.getAbsolutePath());
		imp.execute();

		assertEquals(3, imp.getNumberOfRecords());
		assertEquals(Import.COMPLETED_STATUS, imp.getCompletionStatus());
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		try (Connection c = DriverManager.getConnection(url);
				ResultSet rs = c.createStatement().executeQuery("select * from games order by moves")) {
			rs.next();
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

		new Factory().createImport(xml.getAbsolutePath(), "unknown").execute();
		try (Connection c = DriverManager.getConnection(url);
				ResultSet rs = c.createStatement().executeQuery("select white from games where black = 'Tal'")) {
			assertEquals("?", rs.next() ? rs.getString(1) : null);
		}
	}
}
