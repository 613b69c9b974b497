/*
 * Tests DefaultLock on imports: a test holds an entity through the process-wide LockManager and
 * checks whether an import locking the same entity waits, times out or shares it. Each test uses
 * its own entity name and frees it before ending, since the manager outlives single tests. Helper
 * load writes a two-name data file and an import configuration, and rows counts what reached
 * games.
 */
package org.evsavex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.evsavex.framework.locking.LockLease;
import org.evsavex.framework.locking.LockManager;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LockTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String url;

	@Before
	public void games() throws Exception {
		url = "jdbc:sqlite:" + new File(tmp.getRoot(), "games.db").getAbsolutePath();
		try (Connection c = DriverManager.getConnection(url)) {
			c.createStatement().execute("create table games (white text)");
		}
	}

	private int rows() throws Exception {
		try (Connection c = DriverManager.getConnection(url);
				ResultSet rs = c.createStatement().executeQuery("select count(*) from games")) {
			return rs.getInt(1);
		}
	}

	/** Writes an import of two names into games, locking entity (if not null), plus extra XML. */
	private String load(String name, String entity, String extra) throws Exception {
		// Every call writes the same two names to the same file, so parent and child imports read
		// identical data.
		File data = new File(tmp.getRoot(), "names.txt");
		Files.write(data.toPath(), "Kasparov\nCarlsen\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(tmp.getRoot(), name + ".xml").toPath(), ("<imex><import id='" + name + "' verbose='false'>"
				+ "<property name='connectionPool'><component classtype='SQLiteConnectionPool'>"
				+ "<property name='url' value='" + url + "'/><property name='template' value='false'/>"
				+ "<property name='closeConnection' value='true'/></component></property>"
				+ (entity == null ? "" : "<property name='lock'><component classtype='DefaultLock'>"
						+ "<property name='entity' value='" + entity + "'/><property name='timeout' value='30'/></component></property>")
				+ "<property name='dataIterator'><component classtype='iterators.SequentialFile'>"
				+ "<property name='file' value='" + data + "'/></component></property>"
				+ "<record id='game' dbtable='games'><field id='white' dbfield='white'/></record>" + extra
				+ "</import></imex>").getBytes(StandardCharsets.UTF_8));
		// Returns the folder path plus the import name without extension, the form passed to
		// createImport and, with the id appended, to ImportChain: for name child that gives
		// .../child, then .../child.child.
		return tmp.getRoot() + "/" + name;
	}

	/** F6: an import locking an entity held elsewhere waits until the holder releases it. */
	@Test
	public void importWaitsForLockHeldElsewhere() throws Exception {
		Import imp = new Factory().createImport(load("load", "lockTest.wait", ""));
		LockLease lease = LockManager.getInstance().lock("lockTest.wait", 1, 30);
		Thread run = new Thread(imp::execute);
		run.start();
		// Gives the run time to reach the lock; alive with no rows means it is waiting, not
		// finished.
		Thread.sleep(1500);
		assertTrue(run.isAlive());
		assertEquals(0, rows());

		lease.release();
		// Bounded so a run that never wakes leaves the test failing instead of hanging.
		run.join(20000);
		assertEquals(Import.COMPLETED_STATUS, imp.getCompletionStatus());
		assertEquals(2, rows());
	}

	/**
	 * A lock still held after its timeout fails the run without writing, and holds nothing
	 * afterwards: once released elsewhere, the next run goes through.
	 */
	@Test
	public void timedOutRunFailsAndHoldsNothing() throws Exception {
		String load = load("load", "lockTest.timeout", "");
		Import imp = new Factory().createImport(load);
		LockLease lease = LockManager.getInstance().lock("lockTest.timeout", 1, 0);
		try {
			imp.execute();
			fail();
		} catch (ImexException e) {
			// The failure's message is the entity name.
			assertEquals("lockTest.timeout", e.getMessage());
		}
		assertEquals(0, rows());

		lease.release();
		new Factory().createImport(load).execute();
		assertEquals(2, rows());
		// Taking and freeing the entity once more checks that the runs left it free, and leaves it
		// free for other tests.
		LockManager.getInstance().lock("lockTest.timeout", 1, 0).release();
	}

	/** An import chained from a locked one shares the parent's lock instead of waiting on it. */
	@Test
	public void chainedImportSharesParentsLock() throws Exception {
		String child = load("child", null, "");
		Import imp = new Factory().createImport(load("parent", "lockTest.chain",
				"<action classtype='ImportChain'><property name='processor' value='" + child + ".child'/></action>"));
		imp.execute();

		// Two rows from the parent and two from the chained child, both reading the same two-line
		// file.
		assertEquals(4, rows());
		LockManager.getInstance().lock("lockTest.chain", 1, 0).release();
	}
}
