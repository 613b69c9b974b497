package com.garlalia.chessstudio.imex;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import com.garlalia.chessstudio.vo.GameVO;
import com.garlalia.chessstudio.vo.OpeningVO;

import org.evsavex.framework.Export;
import org.evsavex.framework.Factory;
import org.evsavex.framework.Imex;
import org.evsavex.framework.Import;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The PGN editor's configs, run as EditPGNActivity runs them: the opening lookup, the check, the store. */
public class EditConfigTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String db;

	@Before
	public void schema() {
		db = new File(tmp.getRoot(), "games.db3").getPath();
		Imex.setParam("games.db.url", "jdbc:sqlite:" + db);
		new Factory().createImport("/ddl.xml").execute();
	}

	@After
	public void forgetDb() {
		Imex.runtimeConfig.remove("games.db.url");
	}

	private List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next()) rows.add(rs.getString(1));
		}
		return rows;
	}

	/** EditPGNActivity's Done: the strict check, then the store; the stored game comes back. */
	private GameVO save(String pgn, String id) {
		Import check = new Factory().createImport("/game_parse.xml");
		check.setParameter("id", id);
		check.setParameter("folder_id", "1");
		check.setParameter("ignoreBadVariations", "no");
		check.setDataSource(new ByteArrayInputStream(pgn.getBytes(StandardCharsets.UTF_8)));
		check.execute();
		Import store = new Factory().createImport("/game_add_update.xml");
		store.setDataSource(new ByteArrayInputStream(pgn.getBytes(StandardCharsets.UTF_8)));
		store.setParameter("id", id);
		store.setParameter("folder_id", "1");
		store.execute();
		return (GameVO) store.getRecord("game").getExportDataObject().get(0);
	}

	@Test
	public void aNewGameGetsTheNextIdAndAStoredOneKeepsItsCodeAndOtherColumns() throws Exception {
		GameVO first = save("[Date \"2024.01.02\"]\n[Time \"10:30:00\"]\n[White \"Anna\"]\n[Black \"Ben\"]\n\n1. e4 e5 *\n", null);
		GameVO second = save("[White \"Carl\"]\n[Black \"Dora\"]\n\n1. d4 *\n", null);
		String code = "Anna-Ben-" + new SimpleDateFormat("yyyy.MM.dd HH:mm").parse("2024.01.02 10:30").getTime();
		assertEquals(asList("1", code, "2", "2"), asList(first.getId(), first.getCode(), second.getId(), second.getCode()));
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
			c.createStatement().execute("update game set comment = 'annotated', purchased = 'yes' where id = 1");
		}
		GameVO renamed = save("[Date \"2024.01.02\"]\n[White \"Anna K\"]\n[Black \"Ben\"]\n[Result \"1-0\"]\n\n1. e4 e5 2. Nf3 1-0\n", "1");
		assertEquals(code, renamed.getCode());
		assertEquals(asList("1|1|Anna K|1-0|2024.01.02 00:00:00|.e4 e5.Nf3|" + code + "|annotated|yes", "2|1|Carl|||.d4|2|null|no"),
				rows("select id || '|' || folder_id || '|' || white || '|' || result || '|' || datetime || '|' || legal_moves || '|' || code"
						+ " || '|' || ifnull(comment, 'null') || '|' || purchased from game order by id"));
	}

	@Test
	public void anIllegalMoveOrVariationIsRefusedAndNothingStored() throws Exception {
		for (String movetext : new String[] {"1. e4 e5 2. Ke3 *", "1. e4 e5 (1... Ke3) 2. Nf3 *"}) {
			try {
				save("[White \"Anna\"]\n\n" + movetext + "\n", null);
				fail(movetext);
			} catch (RuntimeException e) {
				assertEquals(movetext.contains("(") ? "Invalid PGN; Invalid variation" : "Invalid PGN; Illegal Move:Ke3", e.getMessage());
			}
		}
		assertEquals(asList("0"), rows("select count(*) from game"));
	}

	/** The editor's rule: the last opening whose moves start the game's. */
	private String opening(String legalMoves) {
		Export export = new Factory().createExport("/select_openings.xml");
		export.execute(null);
		String name = "";
		for (Object row : export.getRecord("opening").getFetchedData()) {
			OpeningVO opening = (OpeningVO) row;
			if (legalMoves.startsWith(opening.getLegalMoves())) name = opening.getEco() + " " + opening.getOpening();
		}
		return name;
	}

	@Test
	public void theLongestOpeningThatStartsTheGameIsNamed() throws Exception {
		new Factory().createImport("/ddl.xml").execute();
		assertEquals(asList("43"), rows("select count(*) from opening"));
		assertEquals("C70 Ruy Lopez", opening(".e4 e5.Nf3 Nc6.Bb5 a6.Ba4 Nf6.O-O"));
		assertEquals("E20 Nimzo-Indian Defence", opening(".d4 Nf6.c4 e6.Nc3 Bb4.e3"));
		assertEquals("B20 Sicilian Defence", opening(".e4 c5.Nc3"));
		assertEquals("", opening(".g4 d5"));
	}
}
