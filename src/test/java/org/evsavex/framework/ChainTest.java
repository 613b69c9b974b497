/*
 * Runs chains of the framework's processors against SQLite files in a temporary folder. Each test
 * writes XML configs with write, points their connection pools at url through pool, builds the
 * import or export with Factory, executes it, and reads the tables back with rows. The configs
 * name each other by path, so one processor can run another: chained imports, exports run per
 * field or record, an import run per exported row, exports used as iterators or statements, and a
 * recursive walk over a folder tree. url is read each time pool is called, so a config points at
 * whatever database url held when it was written.
 */
package org.evsavex.framework;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JDBC address of the SQLite file; changing it between write calls lets one test aim configs
	 * at two databases.
	 */
	private String url;

	/** The path of a config in the temporary folder, in the "file.process.record" form processors use. */
	private String dir;

	@Before
	public void games() throws Exception {
		// A new database file for each test, since the temporary folder is new each time.
		url = "jdbc:sqlite:" + new File(tmp.getRoot(), "games.db").getAbsolutePath();
		dir = tmp.getRoot().getAbsolutePath() + "/";
		// Three games, two of them won by White, and an empty winners table for the imports to
		// fill.
		sql("create table games (white text, black text, result text, moves integer)",
				"insert into games values ('Kasparov', 'Karpov', '1-0', 41), ('Tal', 'Botvinnik', '0-1', 30),"
						+ " ('Carlsen', 'Anand', '1-0', 50)",
				"create table winners (name text, moves integer)");
	}

	private void sql(String... statements) throws Exception {
		// One connection runs the statements in order and is closed when they are done.
		try (Connection c = DriverManager.getConnection(url)) {
			for (String s : statements)
				c.createStatement().execute(s);
		}
	}

	private List<List<Object>> rows(String query) throws Exception {
		List<List<Object>> rows = new ArrayList<List<Object>>();
		try (Connection c = DriverManager.getConnection(url); ResultSet rs = c.createStatement().executeQuery(query)) {
			while (rs.next()) {
				List<Object> row = new ArrayList<Object>();
				// JDBC columns count from 1; every column of the row is kept, in table order.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.add(rs.getObject(i));
				rows.add(row);
			}
		}
		return rows;
	}

	private File write(String name, String text) throws Exception {
		// A name without a dot gets ".xml", and only XML files are wrapped in the imex root;
		// names.txt is written as given.
		File f = new File(tmp.getRoot(), name.contains(".") ? name : name + ".xml");
		Files.write(f.toPath(), (f.getName().endsWith(".xml") ? "<imex>" + text + "</imex>" : text).getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private String pool() {
		return "<property name='connectionPool'><component classtype='SQLiteConnectionPool'>"
				+ "<property name='url' value='" + url + "'/><property name='template' value='false'/>"
				+ "<property name='closeConnection' value='true'/></component></property>";
	}

	private static String mapField(String id, String attrs) {
		// A field whose value is read from the row's map under its own id; attrs go onto the field
		// element, for example a dbfield naming the column to write.
		return "<field id='" + id + "' classtype='MapBound' " + attrs + "><property name='mapkey' value='" + id + "'/></field>";
	}

	/** The export listing the games with a given result, one map per row. */
	private void listGames() throws Exception {
		// The prepared statement binds ?[result] from the record's result field, so the export
		// returns White's name and the move count of each game with that result, fewest moves
		// first.
		write("list", "<export id='listGames' verbose='false'>" + pool()
				+ "<record id='game'><property name='dataContainer' value='map'/>" + mapField("result", "")
				+ "<field id='white' classtype='ResultSet' dbfield='white'/>"
				+ "<field id='moves' classtype='ResultSet' dbfield='moves'/>"
				+ "<statement><property name='type' value='prepared'/><script>"
				+ "select white, moves from games where result = ?[result] order by moves</script></statement>"
				+ "</record></export>");
	}

	/**
	 * F3: an import chains another import (ImportChain) with a parameter; that import reads the rows
	 * of an export (iterator ExportData) and writes them into a table.
	 */
	@Test
	public void importChainsImportReadingExport() throws Exception {
		listGames();
		// copyWinners iterates over the rows of listGames' game record and writes each one into
		// winners, taking the name from white and the moves from moves.
		write("copy", "<import id='copyWinners' verbose='false'>" + pool()
				+ "<property name='dataIterator'><component classtype='iterators.ExportData'>"
				+ "<property name='processor' value='" + dir + "list.listGames.game'/></component></property>"
				+ "<record id='winner' dbtable='winners'>" + mapField("white", "dbfield='name'")
				+ mapField("moves", "dbfield='moves'") + "</record></import>");
		// main makes no rows of its own: it has a Loop iterator and a NoStatement record, plus an
		// ImportChain action that runs copyWinners with result set to 1-0.
		write("main", "<import id='main' verbose='false'>" + pool()
				+ "<property name='dataIterator'><component classtype='iterators.Loop'/></property>"
				+ "<record id='none'><statement classtype='NoStatement'/></record>"
				+ "<action classtype='ImportChain'><property name='processor' value='" + dir + "copy.copyWinners'/>"
				+ "<property name='paramKey' value='result'/><property name='paramValue' value='1-0'/></action>"
				+ "</import>");

		Import imp = new Factory().createImport(dir + "main");
		imp.execute();

		assertEquals(Import.COMPLETED_STATUS, imp.getCompletionStatus());
		// Only the two 1-0 games arrive, with 41 and 50 moves.
		assertEquals(asList(asList("Kasparov", 41), asList("Carlsen", 50)), rows("select * from winners order by moves"));
	}

	/**
	 * ExportProcess on a field runs an export with the value of another field and keeps one column
	 * of the first row; on a record it only runs the export (here one that dumps its rows).
	 */
	@Test
	public void exportProcessOnFieldAndRecord() throws Exception {
		File csv = new File(tmp.getRoot(), "out.csv");
		// movesOf selects moves and black for a White player's name, and its action dumps the
		// fetched rows to out.csv.
		write("moves", "<export id='movesOf' verbose='false'>" + pool()
				+ "<record id='game'><property name='dataContainer' value='list'/>" + mapField("white", "")
				+ "<field id='moves' classtype='ResultSet' dbfield='moves'/><field id='black' classtype='ResultSet' dbfield='black'/>"
				+ "<statement><property name='type' value='prepared'/><script>"
				+ "select moves, black from games where white = ?[white]</script></statement></record>"
				+ "<action classtype='data.DumpToCSV'><property name='outFile' value='" + csv + "'/></action></export>");
		// Shared by both ExportProcess actions: movesOf gets the value of the white field as its
		// white parameter.
		String call = "<property name='processor' value='" + dir + "moves.movesOf.game'/>"
				+ "<property name='param' value='white'/><property name='mapto' value='white'/>";
		// Each line of names.txt is one source row, and the white field writes it to name. On the
		// moves field, resultfield 0 keeps the first column of movesOf's first row, the move
		// count. On the record, ExportProcess only runs movesOf, which writes out.csv.
		write("fill", "<import id='fill' verbose='false'>" + pool()
				+ "<property name='dataIterator'><component classtype='iterators.SequentialFile'>"
				+ "<property name='file' value='" + write("names.txt", "Kasparov\nTal\n") + "'/></component></property>"
				+ "<record id='winner' dbtable='winners'><field id='white' dbfield='name'/>"
				+ "<field id='moves' classtype='Constant' dbfield='moves'><action classtype='ExportProcess'>" + call
				+ "<property name='resultfield' value='0'/></action></field>"
				+ "<action classtype='ExportProcess'>" + call + "</action></record></import>");

		Import imp = new Factory().createImport(dir + "fill");
		imp.execute();

		// Each name got its own game's move count: 30 and 41.
		assertEquals(asList(asList("Tal", 30), asList("Kasparov", 41)), rows("select * from winners order by moves"));
		// The file holds only the row for the last name read, with each value followed by a comma.
		assertEquals(asList("30,Botvinnik,"), Files.readAllLines(csv.toPath()));
	}

	/**
	 * ImportProcess on an export's record starts an import on the export's data for each row fetched
	 * (into another database: SQLite cannot commit on the export's connection while its rows are read).
	 */
	@Test
	public void importProcessRunsForEachExportedRow() throws Exception {
		String games = url;
		// From here pool() puts the notes database into the note config; url is set back before
		// wins is written.
		url = "jdbc:sqlite:" + new File(tmp.getRoot(), "notes.db").getAbsolutePath();
		sql("create table notes (result text)");
		write("note", "<import id='noteResult' verbose='false'>" + pool()
				+ "<record id='n' dbtable='notes'>" + mapField("result", "dbfield='result'") + "</record></import>");
		String notes = url;
		url = games;
		// shareConnection false makes noteResult use its own pool on notes.db rather than the
		// export's connection.
		write("wins", "<export id='wins' verbose='false'>" + pool()
				+ "<record id='game'><property name='dataContainer' value='map'/>" + mapField("result", "")
				+ "<field id='white' classtype='ResultSet' dbfield='white'/>"
				+ "<statement><property name='type' value='prepared'/><script>"
				+ "select white from games where result = ?[result]</script></statement>"
				+ "<action classtype='ImportProcess'><property name='processor' value='" + dir + "note.noteResult'/>"
				+ "<property name='shareConnection' value='false'/></action></record></export>");

		Export exp = new Factory().createExport(dir + "wins");
		// The parameter map supplies the result bound in the export's query.
		exp.execute(Collections.singletonMap("result", "1-0"));

		assertEquals(2, exp.getFetchedData().size());
		url = notes;
		// One import runs per exported row: two 1-0 rows give two notes, each holding the result
		// from the export's data.
		assertEquals(asList(asList("1-0"), asList("1-0")), rows("select * from notes"));
	}

	/** ExportData as a record's iterator runs the export on the record's data and yields its rows. */
	@Test
	public void exportDataIteratesRecord() throws Exception {
		listGames();
		// Here the iterator sits on the record, and the export runs on the data given through
		// setDataSource.
		write("copy", "<import id='copy' verbose='false'>" + pool()
				+ "<record id='winner' dbtable='winners'><property name='dataIterator'><component classtype='iterators.ExportData'>"
				+ "<property name='processor' value='" + dir + "list.listGames.game'/></component></property>"
				+ mapField("white", "dbfield='name'") + mapField("moves", "dbfield='moves'") + "</record></import>");

		Import imp = new Factory().createImport(dir + "copy");
		imp.setDataSource(Collections.singletonMap("result", "0-1"));
		imp.execute();

		// With result 0-1, only one game, of 30 moves, is copied.
		assertEquals(asList(asList("Tal", 30)), rows("select * from winners"));
	}

	/** ChainedSelectStatement takes a record's rows from another export run on the record's data. */
	@Test
	public void chainedSelectReadsAnotherExport() throws Exception {
		listGames();
		// The replace adds output true to the moves field, so each list row holds that one value;
		// the statement names only the file "list", with no process or record.
		write("chained", "<export id='chained' verbose='false'>" + pool()
				+ "<record id='r'><property name='dataContainer' value='list'/>"
				+ mapField("moves", "").replace("><property", "><property name='output' value='true'/><property")
				+ "<statement classtype='ChainedSelectStatement'><property name='processor' value='" + dir + "list'/></statement>"
				+ "</record></export>");

		Export exp = new Factory().createExport(dir + "chained");
		exp.execute(Collections.singletonMap("result", "1-0"));

		// The rows of the two 1-0 games, ordered by moves as listGames sorts them.
		assertEquals(asList(asList(41), asList(50)), exp.getFetchedData());
	}

	/** RecursiveExport gives a start value and all its descendants, running an export per node. */
	@Test
	public void recursiveExportCollectsDescendants() throws Exception {
		// Folder 1 has children 2 and 3, and 2 has child 4; folder 5 hangs from 0, outside 1's
		// tree.
		sql("create table folders (id integer, parent integer)",
				"insert into folders values (1, 0), (2, 1), (3, 1), (4, 2), (5, 0)");
		// The parent field reads the map key id, so each run looks up the children of the node
		// being expanded.
		write("children", "<export id='children' verbose='false'>" + pool()
				+ "<record id='f'><property name='dataContainer' value='map'/>"
				+ "<field id='parent' classtype='MapBound'><property name='mapkey' value='id'/></field>"
				+ "<field id='id' classtype='ResultSet' dbfield='id'/>"
				+ "<statement><property name='type' value='prepared'/><script>"
				+ "select id from folders where parent = ?[parent] order by id</script></statement></record></export>");
		// The walk's values are written to the moves column of winners, leaving name null.
		write("tree", "<import id='tree' verbose='false'>" + pool()
				+ "<record id='node' dbtable='winners'>"
				+ "<property name='dataAdaptor'><component classtype='adaptors.RecursiveExport'>"
				+ "<property name='processor' value='" + dir + "children.children'/></component></property>"
				+ "<property name='dataIterator'><component classtype='iterators.ListData'/></property>"
				+ mapField("id", "dbfield='moves'") + "</record></import>");

		Import imp = new Factory().createImport(dir + "tree");
		imp.setDataSource(Collections.singletonMap("id", 1));
		imp.execute();

		// The start value 1 and its descendants 2, 3 and 4 arrive; 5 is never reached.
		assertEquals(asList(asList(null, 1), asList(null, 2), asList(null, 3), asList(null, 4)), rows("select * from winners"));
	}
}
