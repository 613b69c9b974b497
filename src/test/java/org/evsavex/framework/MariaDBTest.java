package org.evsavex.framework;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The MySQL dialect on a real server: MariaDB on this machine, database imex, user imex (password
 * imex), as .ci/run sets it up. The table is named after the process, so runs at the same time
 * do not meet; the pool closes each connection it gets back (connectionTime 0), which ends the
 * session and its table lock.
 */
public class MariaDBTest {
	private static final String URL = "jdbc:mariadb://localhost/imex";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String field(String id, int order, String attrs, String inner) {
		return "<field id='" + id + "' classtype='DelimitedField' dbfield='" + id + "' " + attrs + ">"
				+ "<property name='delimiter' value=';'/><property name='order' value='" + order + "'/>" + inner + "</field>";
	}

	private static void sql(String statement) throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "imex", "imex")) {
			c.createStatement().execute(statement);
		}
	}

	/** An iterator over the lines of a new file. */
	private String lines(String name, String text) throws Exception {
		File data = new File(tmp.getRoot(), name);
		Files.write(data.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return "<property name='dataIterator'><component classtype='iterators.SequentialFile'><property name='file' value='"
				+ data + "'/></component></property>";
	}

	/**
	 * Through a DefaultConnectionPool: CreateTableStatement makes the table from the MySQL column
	 * definitions, an insert carries the dialect's literals, and an export locks the table and
	 * selects by a date written into its SQL.
	 */
	@Test
	public void mysqlDialectCreatesInsertsLocksAndSelects() throws Exception {
		String games = "games_" + ProcessHandle.current().pid();
		sql("drop table if exists " + games);
		String pool = "<property name='connectionPool'><component classtype='DefaultConnectionPool'>"
				+ "<property name='name' value=''/><property name='url' value='" + URL + "'/>"
				+ "<property name='driver' value='org.mariadb.jdbc.Driver'/><property name='dialect' value='MySQL'/>"
				+ "<property name='user' value='imex'/><property name='password' value='imex'/>"
				+ "<property name='connectionTime' value='0'/></component></property>";
		String lines = lines("games.txt", "7;Kasparov;2024-01-02 10:30\n8;O'Kelly;2024-01-03 00:00\n");
		String record = "<record id='game'>"
				+ field("id", 1, "type='numeric' size='4' mandatory='true'", "<property name='key' value='true'/>")
				+ field("white", 2, "type='string' size='40'", "") + field("played", 3, "type='date' format='yyyy-MM-dd HH:mm'", "");
		File xml = new File(tmp.getRoot(), "games.xml");
		Files.write(xml.toPath(), ("<imex><import id='create' verbose='false'>" + pool
				+ lines("first.txt", "7;Kasparov;2024-01-02 10:30\n") + record
				+ "<statement classtype='CreateTableStatement' dbtable='" + games + "'/></record></import>"
				+ "<import id='load' verbose='false'>" + pool + lines + record
				+ "<statement dbtable='" + games + "'><property name='type' value='statement'/></statement></record></import>"
				+ "<export id='list' verbose='false'>" + pool + "<record id='game'><property name='dataContainer' value='list'/>"
				+ "<field id='played' classtype='MapBound'><property name='mapkey' value='played'/></field>"
				+ "<field id='white' classtype='ResultSet' dbfield='white'/>"
				+ "<statement><action classtype='database.ExclusiveTableLock'><property name='tableName' value='" + games + "'/></action>"
				+ "<script>select white from " + games + " where played &gt;= ?[played]</script></statement>"
				+ "</record></export></imex>").getBytes(StandardCharsets.UTF_8));

		try {
			new Factory().createImport(xml.getPath(), "create").execute();
			new Factory().createImport(xml.getPath(), "load").execute();
			Export list = new Factory().createExport(xml.getPath(), "list");
			list.execute(Collections.singletonMap("played", new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-03")));

			assertEquals(asList(asList("O'Kelly")), list.getFetchedData());
		} finally {
			sql("drop table if exists " + games);
		}
	}
}
