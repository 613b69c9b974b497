/*
 * Builds a single import from the FIELDS table and checks what it stores: one delimited input
 * line, one database column and one action chain per row of the table. The import reads one line,
 * runs each field's actions in turn and inserts one row into table t. That row is then compared,
 * column by column in declared order, with the expected values. Several chains read column c1 as
 * their operand, so their expected values rely on c1 storing 3.
 */
package org.evsavex.framework;

import static java.util.Arrays.asList;
import static org.evsavex.framework.ImexFixture.component;
import static org.evsavex.framework.ImexFixture.field;
import static org.evsavex.framework.ImexFixture.prop;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** F13: the field actions, chained on the fields of one import. */
public class FieldActionsTest {
	/**
	 * JUnit creates a new temporary folder for each test and deletes it afterwards, so every run
	 * starts with an empty database file.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Places the property snippets inside the action element in the order given, so repeated
	 * properties, such as the two date.Parse formats, appear in that order in the config.
	 */
	private static String act(String classtype, String... props) {
		return "<action classtype='" + classtype + "'>" + String.join("", props) + "</action>";
	}

	/**
	 * Returns an action nested as a property rather than as an action element, because Case takes
	 * the value to set for each of its case properties this way.
	 */
	private static String setValue(String value) {
		return component("action", "action.SetValue", prop("strValue", value));
	}

	/** Input, actions and the value stored, one field each; c1 is the operand the numeric and copy actions name. */
	private static final String[][] FIELDS = {
			{ "3", act("numeric.toInt"), "3" },
			{ "17/12/2026 09:05", act("date.Parse", prop("format", "yyyy-MM-dd"), prop("format", "dd/MM/yyyy HH:mm"))
					+ act("date.Offset", prop("offset", "2"), prop("unit", "day")) + act("date.Format", prop("format", "yyyy-MM-dd HH:mm")),
					"2026-12-15 09:05" },
			{ "2026-01-31 14:35", act("date.Parse", prop("format", "yyyy-MM-dd HH:mm")) + act("date.Offset", prop("offset", "90"),
					prop("unit", "min"), prop("direction", "forward")) + act("date.DateToSQLDate")
					+ act("date.Format", prop("format", "yyyy-MM-dd HH:mm:ss")), "2026-01-31 00:00:00" },
			{ "1700000000000", act("date.LongToDate") + act("date.DateToSQLDatetime") + act("date.DateToUTCString"),
					"2023-11-14T22:13:20.000" },
			{ "1970-01-02 00:00 +0000", act("date.Parse", prop("format", "yyyy-MM-dd HH:mm Z")) + act("date.DateToLong"), "86400000" },
			{ "0042", act("string.LTrimZeros") + act("string.LPad", prop("size", "6"), prop("character", "*")), "****42" },
			{ "ab", act("string.RPad", prop("size", "4"), prop("character", ".")), "ab.." },
			{ "12", act("numeric.toDouble") + act("numeric.Multiply", prop("field", "c1")) + act("numeric.Format", prop("format", "0000")),
					"0036" },
			{ "4", act("numeric.toLong") + act("numeric.Add", prop("field", "c1")) + act("numeric.Format", prop("format", "0")), "7" },
			{ "10", act("numeric.toInt") + act("numeric.Diff", prop("field", "c1"), prop("orientation", "post"))
					+ act("numeric.Format", prop("format", "00")), "07" },
			{ "9:30", act("MinuteConvertAction"), "00570" },
			{ "  carlsen ", act("string.Trim") + act("string.toUpper") + act("string.Concatenate", prop("constant", "GM ")), "GM CARLSEN" },
			{ "Nf", act("string.Concatenate", prop("field", "c1"), prop("orientation", "post")) + act("string.toLower"), "nf3" },
			{ "abcdef", act("string.SubString", prop("beginIndex", "1"), prop("endIndex", "-2")), "bcd" },
			{ "e4-e5", act("string.CharacterReplacing", prop("oldChar", "-"), prop("newChar", "_"))
					+ act("string.Filter", prop("regex", "[0-9]"), prop("replaceWith", "#")), "e#_e#" },
			{ "e4 e5 Nf3", act("SplitAction", prop("delimiter", " "), prop("index", "2")), "Nf3" },
			{ "0-1", act("Case", prop("case", "1-0"), setValue("white"), prop("case", "0-1"), setValue("black")), "black" },
			{ "", act("string.EmptyStringToNull") + act("IsNotNull", prop("strValue", "+")) + act("IsNull", prop("strValue", "-")), "-" },
			{ "x", act("IsNotNull", prop("field", "c1")) + act("string.ToString"), "3" },
			{ "y", act("YNIndConvertAction"), "1" },
			{ "abc", act("string.hashCode"), "96354" },
			{ "", act("string.EmptyStringToNull") + act("CacheAction", prop("fieldName", "c22")) + act("string.ToString"), "[null]" },
			{ "2026-01-31 00:00", act("date.Parse", prop("format", "yyyy-MM-dd HH:mm")) + act("date.Offset", prop("offset", "2592000000"),
					prop("direction", "forward")) + act("date.Format", prop("format", "yyyy-MM-dd HH:mm")), "2026-03-02 00:00" },
			{ "0042b", act("string.LTrimZeros"), "0042b" },
			{ "ab", act("string.SubString", prop("beginIndex", "1"), prop("endIndex", "-2")), "ab" } };

	/**
	 * Every field is checked within one import and one row, so a chain that fails or stores
	 * something unexpected makes the single assertion fail without naming which field caused it.
	 */
	@Test
	public void actionsConvertEachFieldInTurn() throws Exception {
		ImexFixture f = new ImexFixture(tmp.getRoot());
		// The four builders grow together in a single pass, so position i in each refers to the
		// same field.
		StringBuilder fields = new StringBuilder(), line = new StringBuilder(), columns = new StringBuilder(), stored = new StringBuilder();
		for (int i = 0; i < FIELDS.length; i++) {
			// Field c(i+1) reads delimited value i+1 and is stored in the column of the same name.
			// For example, the third table row becomes field c3 with order 3.
			fields.append(field("c" + (i + 1), i + 1, FIELDS[i][1]));
			// For the first two rows the line reads "3;17/12/2026 09:05"; an empty input gives two
			// semicolons next to each other.
			line.append(i > 0 ? ";" : "").append(FIELDS[i][0]);
			// Gives "c1, c2, ..., cN" with N equal to FIELDS.length, so the table has exactly one
			// column per field.
			columns.append(i > 0 ? ", c" : "c").append(i + 1);
			// Joined with '|' because ImexFixture.rows joins a row's columns the same way.
			stored.append(i > 0 ? "|" : "").append(FIELDS[i][2]);
		}
		// The columns have no declared type, so each one keeps whatever the last action in its
		// chain produced.
		f.sql("create table t (" + columns + ")");
		// The iterator is given no file; the input comes from the data source set on the next
		// line.
		Import imp = f.createImport("actions", component("dataIterator", "iterators.SequentialFile", "")
				+ "<record id='row' dbtable='t'>" + fields + "</record>");
		// A single line ending in a newline, so the import handles exactly one record.
		imp.setDataSource(new ByteArrayInputStream((line + "\n").getBytes(StandardCharsets.UTF_8)));
		imp.execute();
		// Exactly one row is expected, and its joined columns must equal the expected values in
		// table order.
		assertEquals(asList(stored.toString()), f.rows("select * from t"));
	}
}
