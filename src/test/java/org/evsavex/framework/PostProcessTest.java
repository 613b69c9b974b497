/*
 * Checks the post-processing of fetched rows in two ways. The first runs an export whose record
 * removes duplicate rows and whose later actions sort them, write them to a CSV file and turn them
 * into JSON, and it asserts each result. The second runs QuickSort directly over maps and Dates,
 * with sort keys taken in priority order.
 */
package org.evsavex.framework;

import static java.util.Arrays.asList;
import static org.evsavex.framework.ImexFixture.prop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evsavex.framework.util.QuickSort;
import org.evsavex.framework.util.SortKey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** F12: an export's rows made distinct, sorted, dumped to CSV and turned into JSON. */
public class PostProcessTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void rowsAreMadeDistinctSortedDumpedAndTurnedIntoJson() throws Exception {
		ImexFixture f = new ImexFixture(tmp.getRoot());
		f.sql("create table games (white, moves)",
				"insert into games values ('Tal', 30), ('Karpov', 41), ('Tal', 30), ('Fischer', 20), ('Carlsen', 50)");
		File csv = new File(f.dir, "games.csv");
		Export exp = f.createExport("post", "<record id='row'>" + prop("dataContainer", "list")
				+ "<field id='white' classtype='ResultSet' dbfield='white'>" + prop("key", "true") + "</field>"
				+ "<field id='moves' classtype='ResultSet' dbfield='moves'>" + prop("orderby", "desc") + "</field>"
				+ "<statement><script>select white, moves from games order by moves</script></statement>"
				+ "<action classtype='data.Distinct'/></record><action classtype='data.Sort'/>"
				+ "<action classtype='data.DumpToCSV'>" + prop("outFile", csv.getPath()) + "</action>"
				+ "<action classtype='data.FetchedDataToJson'/>");
		exp.execute(null);

		// The query returns the rows by ascending moves and includes the Tal 30 row twice.
		// Distinct drops the copy and leaves four rows. Sort then orders them by the moves field's
		// orderby of desc, which puts Carlsen 50 first.
		assertEquals(asList(asList("Carlsen", 50), asList("Karpov", 41), asList("Tal", 30), asList("Fischer", 20)), exp.getFetchedData());
		// Each CSV line ends with a comma after its last value, as in Carlsen,50,.
		assertEquals(asList("Carlsen,50,", "Karpov,41,", "Tal,30,", "Fischer,20,"), Files.readAllLines(csv.toPath()));
		String json = (String) exp.getFetchedDataObject();
		assertTrue(json.startsWith("[\n    [\n        \"Carlsen\",\n"));
		// Stripping all whitespace compares only the JSON structure. The startsWith check above
		// pins the line breaks and the four-space indent.
		assertEquals("[[\"Carlsen\",50],[\"Karpov\",41],[\"Tal\",30],[\"Fischer\",20]]", json.replaceAll("\\s", ""));
	}

	/**
	 * QuickSort orders maps and beans by several keys, the first unequal key deciding, nulls first;
	 * one instance sorts both.
	 */
	@Test
	public void quickSortOrdersByKeysInPriority() {
		QuickSort qs = new QuickSort();
		List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
		// Sorting white ascending with null first, then moves descending among equal names, gives
		// null5, then a2 a1, then b3 b2 b1.
		for (Object[] r : new Object[][] { { "b", 1 }, { "a", 2 }, { "b", 3 }, { null, 5 }, { "a", 1 }, { "b", 2 } }) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("white", r[0]);
			m.put("moves", r[1]);
			maps.add(m);
		}
		qs.sort(maps, new SortKey[] { new SortKey("white", "asc"), new SortKey("moves", "desc") });
		StringBuilder order = new StringBuilder();
		for (Map<String, Object> m : maps)
			order.append(m.get("white")).append(m.get("moves")).append(' ');
		assertEquals("null5 a2 a1 b3 b2 b1 ", order.toString());

		List<Date> dates = new ArrayList<Date>(asList(new Date(3), new Date(1), new Date(4), new Date(2)));
		// The key time is the bean property of Date given by getTime, so the dates sort by their
		// milliseconds, largest first.
		qs.sort(dates, new SortKey[] { new SortKey("time", "desc") });
		assertEquals(asList(new Date(4), new Date(3), new Date(2), new Date(1)), dates);
	}
}
