package org.evsavex.framework;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.evsavex.framework.connection.ConnectionNotAvailableException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PoolDialectTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static String field(String id, int order, String attrs, String inner) {
		return "<field id='" + id + "' classtype='DelimitedField' dbfield='" + id + "' " + attrs + ">"
				+ "<property name='delimiter' value=';'/><property name='order' value='" + order + "'/>" + inner + "</field>";
	}

	/**
	 * A file of two imports through a DefaultConnectionPool of the given url and dialect: "create"
	 * makes table games with CreateTableStatement, "load" inserts a line with its values written
	 * into the SQL by the dialect (statement type "statement"), traced.
	 */
	private String games(String url, String dialect) throws Exception {
		String pool = "<property name='connectionPool'><component classtype='DefaultConnectionPool'>"
				+ "<property name='name' value=''/><property name='url' value='" + url + "'/>"
				+ "<property name='driver' value='org.sqlite.JDBC'/><property name='dialect' value='" + dialect + "'/>"
				+ "</component></property>";
		String fields = field("id", 1, "type='numeric' size='4' mandatory='true'", "<property name='key' value='true'/>")
				+ field("white", 2, "type='string' size='40'", "")
				+ field("played", 3, "type='date' format='yyyy-MM-dd HH:mm'", "");
		String data = "<property name='dataIterator'><component classtype='iterators.SequentialFile'><property name='file' value='"
				+ write("games.txt", "7;Kasparov;2024-01-02 10:30\n") + "'/></component></property>";
		return write("games.xml", "<imex><import id='create' verbose='false'>" + pool + data + "<record id='game'>" + fields
				+ "<statement classtype='CreateTableStatement' dbtable='games'/></record></import>"
				+ "<import id='load' verbose='false'>" + pool + data + "<property name='sqlTracing' value='true'/>"
				+ "<record id='game'>" + fields + "<statement dbtable='games'><property name='type' value='statement'/></statement>"
				+ "</record></import></imex>").getPath();
	}

	private static String query(String url, String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(url); ResultSet rs = c.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * F7: through a DefaultConnectionPool, the SQLite dialect defines the columns of a new table and
	 * writes a line's values into an insert.
	 */
	@Test
	public void sqliteDialectCreatesTableAndInsertsThroughPool() throws Exception {
		String url = "jdbc:sqlite:" + new File(tmp.getRoot(), "games.db");
		String xml = games(url, "SQLite");
		new Factory().createImport(xml, "create").execute();
		Import load = new Factory().createImport(xml, "load");
		load.execute();

		assertEquals("CREATE TABLE games( id numeric(4) not null primary key,white varchar(40) null,played datetime null )",
				query(url, "select sql from sqlite_master where name = 'games'"));
		assertEquals(asList("insert into games( id,white,played ) values (  7,  'Kasparov' ,  datetime('2024-01-02 10:30:00.000')  );", "commit;"),
				load.getSqlTrace());
		assertEquals("7|Kasparov|2024-01-02 10:30:00", query(url, "select id || '|' || white || '|' || played from games"));
	}

	/**
	 * Oracle and SQL Server have no server here: their column definitions run on SQLite, which takes
	 * any type name, and their inserts are compared as traced (SQLite knows neither to_date nor
	 * convert, so the load fails).
	 */
	@Test
	public void oracleAndSqlServerSql() throws Exception {
		String[][] cases = {
				{ "Oracle", "id number(4)  not null  primary key ,white varchar2(40)  null ,played TIMESTAMP null ",
						" to_date('2024-01-02 10:30:00','YYYY-MM-DD HH24:MI:SS') " },
				{ "SQLServer", "id numeric(4)  not null  primary key ,white varchar(40)  null ,played datetime null ",
						" convert(datetime,'2024-01-02 10:30:00.000') " } };
		for (String[] c : cases) {
			String url = "jdbc:sqlite:" + new File(tmp.getRoot(), c[0] + ".db");
			String xml = games(url, c[0]);
			new Factory().createImport(xml, "create").execute();
			Import load = new Factory().createImport(xml, "load");
			try {
				load.execute();
				fail(c[0]);
			} catch (ImexException e) {
			}
			assertEquals("CREATE TABLE games( " + c[1] + " )", query(url, "select sql from sqlite_master where name = 'games'"));
			assertEquals("insert into games( id,white,played ) values (  7,  'Kasparov' , " + c[2] + " );", load.getSqlTrace().get(0));
		}
	}

	/**
	 * DefaultConnectionPool over a url: at most maxConnections out at once; a freed connection is
	 * committed and handed out again, also to a caller waiting for it; one freed without commit is
	 * rolled back first; a commit that fails on freeing is thrown; one freed past its age is committed
	 * before it is closed.
	 */
	@Test
	public void defaultPoolLimitsCommitsAndReuses() throws Exception {
		String url = "jdbc:sqlite:" + new File(tmp.getRoot(), "pool.db") + "?busy_timeout=0";
		DefaultConnectionPool pool = new DefaultConnectionPool();
		pool.setName("");
		pool.setUrl(url);
		pool.setDriver("org.sqlite.JDBC");
		pool.setMaxConnections(1);
		pool.init();
		Connection c = pool.getConnection();
		c.createStatement().execute("create table t (x integer)");
		c.createStatement().execute("insert into t values (1)");
		try {
			pool.getConnection();
			fail();
		} catch (ConnectionNotAvailableException e) {
		}
		pool.freeConnection(c);

		assertEquals("1", query(url, "select x from t"));
		assertSame(c, pool.getConnection());

		c.createStatement().execute("insert into t values (2)");
		FutureTask<Connection> waiting = new FutureTask<Connection>(() -> pool.cp.getConnectionB());
		Thread waiter = new Thread(waiting);
		waiter.start();
		while (waiter.getState() != Thread.State.TIMED_WAITING && !waiting.isDone())
			Thread.sleep(10);
		pool.freeConnection(c, false);
		assertSame(c, waiting.get(10, TimeUnit.SECONDS));
		pool.freeConnection(c);
		assertEquals("1", query(url, "select count(*) from t"));

		c = pool.getConnection();
		c.createStatement().execute("insert into t values (3)");
		try (Connection reader = DriverManager.getConnection(url)) {
			reader.setAutoCommit(false);
			ResultSet rs = reader.createStatement().executeQuery("select x from t");
			rs.next();
			try {
				pool.freeConnection(c);
				fail();
			} catch (RuntimeException e) {
			}
		}
		assertEquals("1", query(url, "select count(*) from t"));

		DefaultConnectionPool aging = new DefaultConnectionPool();
		aging.setName("");
		aging.setUrl(url.replace("pool.db", "aging.db"));
		aging.setDriver("org.sqlite.JDBC");
		aging.setConnectionTime(100);
		aging.init();
		c = aging.getConnection();
		c.createStatement().execute("create table t (x integer)");
		c.createStatement().execute("insert into t values (4)");
		Thread.sleep(200);
		aging.freeConnection(c);
		assertEquals("4", query(url.replace("pool.db", "aging.db"), "select x from t"));
	}

	/**
	 * SQLiteConnectionPool by default writes into a copy of its database file, leaving the file
	 * itself as it was, and reports a database file it cannot copy; DummyConnectionPool gives an
	 * import no connection at all.
	 */
	@Test
	public void sqliteTemplateCopyAndDummyPool() throws Exception {
		String url = "jdbc:sqlite:" + new File(tmp.getRoot(), "games.db");
		try (Connection c = DriverManager.getConnection(url)) {
			c.createStatement().execute("create table games (white text)");
		}
		String data = "<property name='dataIterator'><component classtype='iterators.SequentialFile'><property name='file' value='"
				+ write("games.txt", "Kasparov\nCarlsen\n") + "'/></component></property>";
		File xml = write("load.xml", "<imex><import id='load' verbose='false'>"
				+ "<property name='connectionPool'><component classtype='SQLiteConnectionPool'><property name='url' value='" + url
				+ "'/><property name='fileName' value='copy.db'/></component></property>" + data
				+ "<record id='game' dbtable='games'><field id='white' dbfield='white'/></record></import>"
				+ "<import id='none' verbose='false'><property name='connectionPool'><component classtype='DummyConnectionPool'/></property>"
				+ data + "<record id='game'><property name='dataContainer' value='list'/><field id='white'/>"
				+ "<statement classtype='NoStatement'/></record></import></imex>");
		new Factory().createImport(xml.getPath(), "load").execute();

		assertEquals("0", query(url, "select count(*) from games"));
		assertEquals("2", query("jdbc:sqlite:" + new File(tmp.getRoot(), "copy.db"), "select count(*) from games"));
		SQLiteConnectionPool missing = new SQLiteConnectionPool();
		missing.setUrl("jdbc:sqlite:" + new File(tmp.getRoot(), "missing.db"));
		try {
			missing.init();
			fail();
		} catch (ImexException e) {
		}

		Import none = new Factory().createImport(xml.getPath(), "none");
		none.execute();
		assertEquals(Import.COMPLETED_STATUS, none.getCompletionStatus());
		assertEquals(asList(asList("Kasparov"), asList("Carlsen")), none.getRecord("game").getExportDataObject());
	}
}
