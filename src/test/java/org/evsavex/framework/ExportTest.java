package org.evsavex.framework;

import static java.util.Arrays.asList;
import static org.evsavex.framework.ImexFixture.prop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * F2: an export selects rows by a parameter given to Export.execute and its action dumps them;
	 * a parameter written into the SQL (the default type "statement") keeps a ? of its value, as PGN
	 * writes an unknown name. Run again with another parameter it takes a connection from the pool
	 * again and indexes only the new rows, and once finalized it does not give the pool back a
	 * connection it already gave back. Its factory reports a process it does not find.
	 */
	@Test
	public void exportsRowsMatchingParameter() throws Exception {
		String url = "jdbc:sqlite:" + new File(tmp.getRoot(), "games.db").getAbsolutePath();
		try (Connection c = DriverManager.getConnection(url)) {
			c.createStatement().execute("create table games (white text, result text, moves integer)");
			c.createStatement().execute("insert into games values ('Carlsen', '1-0', 50), ('Kasparov', '1-0', 41), ('Tal', '0-1', 30), ('?', '*', 20)");
		}
		File csv = new File(tmp.getRoot(), "out.csv");
		File xml = new File(tmp.getRoot(), "list_games.xml");
		String pool = "<property name='connectionPool'><component classtype='SQLiteConnectionPool'>"
				+ "<property name='url' value='" + url + "'/><property name='template' value='false'/>"
				+ "<property name='closeConnection' value='true'/></component></property>";
		Files.write(xml.toPath(), ("<imex><export id='listGames' verbose='false'>" + pool
				+ "<record id='game'><property name='dataContainer' value='list'/>"
				+ "<field id='result' classtype='MapBound'><property name='mapkey' value='result'/></field>"
				+ "<field id='white' classtype='ResultSet' dbfield='white'><property name='createIndex' value='byWhite'/></field>"
				+ "<field id='moves' classtype='ResultSet' dbfield='moves'/>"
				+ "<statement><property name='type' value='prepared'/><script>"
				+ "select white, moves from games where result = ?[result] order by moves</script></statement>"
				+ "</record>"
				+ "<action classtype='data.DumpToCSV'><property name='outFile' value='" + csv.getAbsolutePath() + "'/></action>"
				+ "</export><export id='byWhite' verbose='false'>" + pool
				+ "<record id='game'><property name='dataContainer' value='list'/>"
				+ "<field id='white' classtype='MapBound'><property name='mapkey' value='white'/></field>"
				+ "<field id='moves' classtype='ResultSet' dbfield='moves'/>"
				+ "<statement><script>select moves from games where white = ?[white]</script></statement></record>"
				+ "</export></imex>").getBytes(StandardCharsets.UTF_8));

		Factory factory = new Factory();
		Export exp = factory.createExport(xml.getAbsolutePath());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("result", "1-0");
		exp.execute(params);

		assertEquals(asList(asList("Kasparov", 41), asList("Carlsen", 50)), exp.getFetchedData());
		assertEquals(asList("Kasparov,41,", "Carlsen,50,"), Files.readAllLines(csv.toPath()));

		Export unknown = new Factory().createExport(xml.getAbsolutePath(), "byWhite");
		params.put("white", "?");
		unknown.execute(params);
		assertEquals(asList(asList(20)), unknown.getFetchedData());

		params.put("result", "0-1");
		exp.execute(params);
		assertEquals(asList(asList("Tal", 30)), exp.getFetchedData());
		Map<String, List> tal = new HashMap<String, List>();
		tal.put("Tal", asList(asList("Tal", 30)));
		assertEquals(tal, exp.getRecord("game").getFetchedDataIndex("byWhite"));
		DefaultConnectionPool defaultPool = new DefaultConnectionPool();
		defaultPool.setName("");
		defaultPool.setUrl(url);
		defaultPool.setDriver("org.sqlite.JDBC");
		defaultPool.init();
		exp.setConnectionPool(defaultPool);
		exp.execute(params);
		Connection other = defaultPool.getConnection();
		exp.finalizeComponent();
		assertNotSame(other, defaultPool.getConnection());

		try {
			factory.createExport(xml.getAbsolutePath(), "noSuchExport");
			fail();
		} catch (RuntimeException e) {
		}
	}

	/**
	 * An export extending another runs the inherited records first, a new detail record right after
	 * its master and a new record without a master after the one added before it. The new records
	 * take their bound parameters, and one without a data container counts the rows it reads; the
	 * components the export names by id are its own.
	 */
	@Test
	public void extendingExportAddsRecordsAfterTheirMaster() throws Exception {
		ImexFixture f = new ImexFixture(tmp.getRoot());
		f.sql("create table games (white text, result text)",
				"insert into games values ('Kasparov', '1-0'), ('Tal', '0-1'), ('Carlsen', '1-0')");
		String white = "<field id='white' classtype='ResultSet' dbfield='white'/>";
		String base = f.writeExport("base", "<record id='winners'>" + prop("dataContainer", "list") + white
				+ "<statement><script>select white from games where result = '1-0' order by white</script></statement></record>"
				+ "<record id='results'>" + prop("dataContainer", "map")
				+ "<field id='result' classtype='ResultSet' dbfield='result'>" + prop("key", "true") + "</field>"
				+ "<statement><script>select distinct result from games order by result</script></statement></record>").getPath();
		Export exp = f.createExport("child", prop("extend", base.substring(0, base.length() - 4) + ".base")
				+ "<record id='games' masterRecord='results'>" + prop("dataContainer", "map") + prop("masterRelation", "games")
				+ "<field id='who' classtype='ValueField'><property name='value' param='who'/>"
				+ prop("includeInResultSet", "false") + "</field>" + white
				+ "<field id='result' classtype='ResultSet' dbfield='result'>" + prop("foreignkey", "true") + "</field>"
				+ "<statement><property name='type' value='prepared'/><script>"
				+ "select white, result from games where white != ?[who] order by white</script></statement></record>"
				+ "<record id='count'>" + white + "<statement><script>select white from games</script></statement></record>");
		exp.setParameter("who", "Carlsen");
		exp.execute(null);

		List<String> ids = new ArrayList<String>();
		for (Object r : exp.getElements())
			ids.add(((Record) r).getId());
		assertEquals(asList("winners", "results", "games", "count"), ids);
		assertEquals(asList(asList("Carlsen"), asList("Kasparov")), exp.getFetchedData());
		List<Object> games = new ArrayList<Object>();
		for (Object row : exp.getRecord("results").getFetchedData())
			games.add(((Map) row).get("result") + " " + ((Map) row).get("games"));
		assertEquals(asList("0-1 [{result=0-1, white=Tal}]", "1-0 [{result=1-0, white=Kasparov}]"), games);
		assertEquals(3, exp.getRecord("count").getRetrievedRecords());
		assertSame(exp.getConnectionPool(), exp.getComponentById("db"));
	}
}
