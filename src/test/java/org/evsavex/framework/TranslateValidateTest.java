/*
 * Runs imports whose fields carry Translate and validation actions. One test turns player codes
 * from a text file into names through four translators. The other feeds lines through every
 * validation and collects, through an ImexListener, the error reported for each line.
 */
package org.evsavex.framework;

import static java.util.Arrays.asList;
import static org.evsavex.framework.ImexFixture.component;
import static org.evsavex.framework.ImexFixture.field;
import static org.evsavex.framework.ImexFixture.prop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** F9: translators and validations on the fields of an import. */
public class TranslateValidateTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ImexFixture f;

	@Before
	public void setUp() {
		f = new ImexFixture(tmp.getRoot());
	}

	/**
	 * Wraps a translator component and its inner properties in an action of the given class type.
	 */
	private static String translate(String classtype, String translator, String inner) {
		return "<action classtype='" + classtype + "'>" + component("translator", translator, inner) + "</action>";
	}

	/**
	 * Points a translator at the players table through the component with id db. With field code
	 * and key name, a code read from the file comes out as a name, so K gives Kasparov. A non-null
	 * condition adds the filter that the lookup uses.
	 */
	private static String lookup(String condition) {
		return "<property name='connectionPool'><component id='db'/></property>" + prop("tableName", "players")
				+ prop("field", "code") + prop("key", "name") + (condition == null ? "" : prop("condition", condition));
	}

	/**
	 * Each translator turns the codes read into names: from a cached table, a query per value, a code
	 * list and an export. A query per value that fails fails the import.
	 */
	@Test
	public void translatorsReplaceCodesDuringImport() throws Exception {
		f.sql("create table players (code text, name text, active int)",
				"insert into players values ('K', 'Kasparov', 1), ('C', 'Carlsen', 1), ('X', 'Retired', 0)",
				"create table games (white text, black text, result text, arbiter text)");
		// The processor for ExportDataTranslator is this export file's path without its last four
		// characters, followed by the export and record ids.
		String players = f.writeExport("players", "<record id='row'>" + prop("dataContainer", "map")
				+ "<field id='code' classtype='ResultSet' dbfield='code'/><field id='name' classtype='ResultSet' dbfield='name'/>"
				+ "<statement><script>select code, name from players</script></statement></record>").getAbsolutePath();
		f.write("games.txt", "K;C;W;C\nX;X;B;K\nC;K;?;Z\n");
		Import imp = f.createImport("load", component("dataIterator", "iterators.SequentialFile",
				prop("file", f.dir + "/games.txt")) + "<record id='game' dbtable='games'>"
				+ field("white", 1, translate("Translate", "CachedDataTranslator", lookup("where active = 1")))
				+ field("black", 2, translate("Translate", "DataBaseDataTranslator", lookup("where active = 1")))
				+ field("result", 3, translate("Translate", "SimpleTranslator", prop("code", "W") + prop("message", "1-0")
						+ prop("code", "B") + prop("message", "0-1") + prop("default", "*")))
				+ field("arbiter", 4, translate("Translate", "ExportDataTranslator", prop("field", "code") + prop("key", "name")
						+ component("dataIterator", "iterators.ExportData", prop("processor",
								players.substring(0, players.length() - 4) + ".players.row"))))
				+ "</record>");
		imp.execute();

		assertEquals(asList("Kasparov|Carlsen|1-0|Carlsen", "null|null|0-1|Kasparov", "Carlsen|Kasparov|*|null"),
				f.rows("select * from games"));

		// The table name becomes retired_players, a table never created, so the first lookup query
		// fails and execute has to throw.
		Import broken = f.createImport("broken", component("dataIterator", "iterators.SequentialFile", prop("file", f.dir
				+ "/games.txt")) + "<record id='game' dbtable='games'>" + field("white", 1, translate("Translate",
				"DataBaseDataTranslator", lookup(null).replace("players", "retired_players"))) + "</record>");
		try {
			broken.execute();
			fail();
		} catch (ImexException e) {
		}
	}

	/** Runs the import on the lines given and returns the error reported for each line ("" for none). */
	private List<String> errors(String fields, String lines) throws Exception {
		Import imp = f.createImport("check", component("dataIterator", "iterators.SequentialFile", "") + "<record id='row' dbtable='v'>" + fields + "</record>");
		imp.setDataSource(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)));
		final List<String> errors = new ArrayList<String>();
		// Adds one entry per line read, in order, so each index matches a line.
		imp.addImexListener(new ImexListenerAdapter() {
			public void onProgress(ImexEvent e) {
				errors.add(e.getErrorMessage() == null ? "" : e.getErrorMessage());
			}
		});
		// An error that fails the import ends the run with an ImexException. The exception is
		// caught so that the messages gathered up to then still come back.
		try {
			imp.execute();
		} catch (ImexException e) {
		}
		return errors;
	}

	/**
	 * The validation text supplies the rest of the class attribute, its closing quote and '>',
	 * then any properties, as in Blank'>.
	 */
	private static String check(String id, int order, String validation) {
		return field(id, order, "<action classtype='validation." + validation + "</action>");
	}

	/** Every validation runs on its field, and a line that breaks one is reported with its message, or the one configured. */
	@Test
	public void validationsReportTheLineThatBreaksThem() throws Exception {
		f.sql("create table v (name, neg, pos, zero, time, result, code, note)",
				"create table players (code text, name text, active int)", "insert into players values ('K', 'Kasparov', 1)");
		String fields = check("name", 1, "Blank'>") + check("neg", 2, "Negative'>") + check("pos", 3, "Positive'>")
				+ check("zero", 4, "Zero'>" + prop("message", "zero is negative")) + check("time", 5, "TimeHH24MM'>")
				+ check("result", 6, "ValueList'>" + prop("list", "1-0,0-1,1/2-1/2")) + check("code", 7, "Translate'>"
				+ component("translator", "CachedDataTranslator", lookup(null))) + check("note", 8, "Blank' canFailImport='false'>");
		assertEquals(asList("", "name is Blank", "neg must be < than 0.", "pos must be > than 0.", "zero is negative",
				"Error parsing time (2460) as HH24MM", "result 2-0 not in ( 1-0,0-1,1/2-1/2 )",
				"Field code has values that do not exist in the DataBase.", ""),
				errors(fields, "a;-1;1;0;0930;1-0;K;\n ;-1;1;0;0930;1-0;K;\na;0;1;0;0930;1-0;K;\na;-1;0;0;0930;1-0;K;\n"
						+ "a;-1;1;-2;0930;1-0;K;\na;-1;1;0;2460;1-0;K;\na;-1;1;0;0930;2-0;K;\na;-1;1;0;0930;1-0;Q;\n"
						+ "a;-0.5;0.5;0;;;K;\n"));
	}
}
