package com.garlalia.chessstudio.imex;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import com.garlalia.chessstudio.vo.GameVO;

import org.evsavex.framework.Factory;
import org.evsavex.framework.Imex;
import org.evsavex.framework.ImexEvent;
import org.evsavex.framework.ImexListenerAdapter;
import org.evsavex.framework.Import;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The app's configs on an SQLite file, run the way SplashScreen, FolderActivity and ImportService run them. */
public class LibraryConfigTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File db;

	@Before
	public void pointConfigsAtTempDb() {
		db = new File(tmp.getRoot(), "games.db3");
		Imex.setParam("games.db.url", "jdbc:sqlite:" + db.getAbsolutePath());
	}

	@After
	public void forgetTempDb() {
		Imex.runtimeConfig.remove("games.db.url");
	}

	private List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
				ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next()) rows.add(rs.getString(1));
		}
		return rows;
	}

	private boolean dbAvailable() {
		Import imp = new Factory().createImport("/check_db_availability.xml");
		imp.setDataSource(new Object());
		try {
			imp.execute();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void schemaRunsOnEveryStartAndTheCheckRejectsOtherFiles() throws Exception {
		assertFalse(dbAvailable());
		new Factory().createImport("/ddl.xml").execute();
		new Factory().createImport("/ddl.xml").execute();
		assertEquals(asList("1 My Games"), rows("select id || ' ' || name from folder"));
		assertTrue(dbAvailable());

		Files.write(db.toPath(), "[Event \"not a database\"]".getBytes(StandardCharsets.UTF_8));
		assertFalse(dbAvailable());
	}

	@Test
	public void migrationLoopEndsWhenAPassFindsNothing() throws Exception {
		new Factory().createImport("/ddl.xml").execute();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath())) {
			c.createStatement().execute("with recursive n(i) as (select 1 union all select i + 1 from n where i < 120) "
					+ "insert into game (moves) select '1. e4 e5' from n");
			c.createStatement().execute("update game set moves = '1. e4 Ke7' where id = 7");
		}
		List<Integer> passes = new ArrayList<Integer>();
		Import imp;
		do {
			imp = new Factory().createImport("/data_migration.xml");
			imp.execute();
			passes.add(imp.getNumberOfRecords());
		} while (imp.getNumberOfRecords() > 0 && passes.size() < 5);

		assertEquals(asList(100, 20, 0), passes);
		assertEquals(asList(".e4 e5:119", ":1"), rows("select legal_moves || ':' || count(*) from game group by legal_moves order by 1"));
	}

	private final List<String> logLines = new ArrayList<String>();

	/** As ImportService: a stream, folder_id, errors logged per game, the count read back. */
	private Import load(String pgn) {
		Import imp = new Factory().createImport("/game_loader.xml");
		imp.setDataSource(new ByteArrayInputStream(pgn.getBytes(StandardCharsets.UTF_8)));
		imp.setParameter("folder_id", "1");
		imp.addImexListener(new ImexListenerAdapter() {
			@Override
			public void onProgress(ImexEvent pe) {
				if (pe.getErrorMessage() != null) logLines.add("line " + pe.getRecordNumber() + " : " + pe.getErrorMessage());
			}
		});
		imp.execute();
		return imp;
	}

	@Test
	public void pgnFileIsSplitIntoGamesAndAnIllegalMoveFailsTheImport() throws Exception {
		new Factory().createImport("/ddl.xml").execute();
		String two = "\uFEFF[Event \"Club\"]\n[Date \"2024.01.02\"]\n[White \"Alpha\"]\n[Black \"Beta\"]\n[Result \"1-0\"]\n\n"
				+ "1. e4 e5 2. Qh5? Nc6\n3. Bc4 Nf6?? 4. Qxf7# 1-0\n\n"
				+ "[White \"Gamma\"]\n[Black \"Alpha\"]\n1. d4 d5 *\n";
		Import imp = load(two);
		assertEquals(3, imp.getNumberOfRecords());
		GameVO first = (GameVO) imp.getRecord("game").getExportDataObject().get(0);
		assertEquals("1", first.getId());
		assertEquals("Alpha-Beta-" + new java.text.SimpleDateFormat("yyyy.MM.dd").parse("2024.01.02").getTime(), first.getCode());
		assertEquals(asList("1|Club|Alpha|Beta|1-0|2024.01.02 00:00:00|.e4 e5.Qh5 Nc6.Bc4 Nf6.Qxf7#", "1||Gamma|Alpha|||.d4 d5"),
				rows("select folder_id || '|' || event || '|' || white || '|' || black || '|' || result || '|' || datetime"
						+ " || '|' || legal_moves from game order by id"));

		try {
			load(two.replace("d5 *", "d5 2. Ke3 *") + "\n[White \"Delta\"]\n\n1. c4 *\n");
			fail();
		} catch (RuntimeException e) {
			assertEquals("Invalid PGN; Illegal Move:Ke3", e.getMessage());
		}
		try {
			load("Dear friend,\nhere are my notes.\n");
			fail();
		} catch (RuntimeException e) {
		}
		assertEquals(asList("line 2 : Invalid PGN; Illegal Move:Ke3", "line 1 : Invalid PGN; Illegal Move:Dear"), logLines);
		assertEquals(asList("Alpha", "Gamma", "Alpha"), rows("select white from game order by id"));
	}
}
