package org.evsavex.framework;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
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
	 * writes an unknown name.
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
				+ "<field id='white' classtype='ResultSet' dbfield='white'/>"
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

		Export exp = new Factory().createExport(xml.getAbsolutePath());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("result", "1-0");
		exp.execute(params);

		assertEquals(asList(asList("Kasparov", 41), asList("Carlsen", 50)), exp.getFetchedData());
		assertEquals(asList("Kasparov,41,", "Carlsen,50,"), Files.readAllLines(csv.toPath()));

		Export unknown = new Factory().createExport(xml.getAbsolutePath(), "byWhite");
		params.put("white", "?");
		unknown.execute(params);
		assertEquals(asList(asList(20)), unknown.getFetchedData());
	}
}
