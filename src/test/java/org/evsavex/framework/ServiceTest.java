package org.evsavex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.evsavex.framework.scheduling.Scheduler;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * Scheduled jobs from the settings file. The scheduler is a singleton that lives as long as the JVM,
 * so the listener's test runs first: it is the one that starts it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * Writes a settings file (the class path one plus an import job run once at start-up) and
	 * points -Dimex.cfg.xml at it, runs start, waits for the job's rows, then restores the class
	 * path settings for the other tests in this JVM.
	 */
	private void runJob(String job, Runnable start) throws Exception {
		String url = "jdbc:sqlite:" + new File(tmp.getRoot(), "games.db").getAbsolutePath();
		try (Connection c = DriverManager.getConnection(url)) {
			c.createStatement().execute("create table games (white text)");
		}
		write("load.xml", "<imex><import id='load' verbose='false'>"
				+ "<property name='connectionPool'><component classtype='SQLiteConnectionPool'>"
				+ "<property name='url' value='" + url + "'/><property name='template' value='false'/>"
				+ "<property name='closeConnection' value='true'/></component></property>"
				+ "<property name='dataIterator'><component classtype='iterators.SequentialFile'>"
				+ "<property name='file' param='inputFile'/></component></property>"
				+ "<record id='game' dbtable='games'><field id='white' dbfield='white'/></record></import></imex>");
		String cfg;
		try (InputStream in = Imex.class.getResourceAsStream("/imex.cfg.xml")) {
			cfg = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		cfg = cfg.replace("</imex>", "<param name='scheduler.accuracy' value='1'/>"
				+ "<job name='" + job + "' xml='" + tmp.getRoot() + "/load' onStartup='true' frequency='1' unit='day'"
				+ " nextStartTime='01/01/2999 00:00'><param name='inputFile' value='"
				+ write("games.txt", "Kasparov\nCarlsen\n") + "'/></job></imex>");
		System.setProperty("imex.cfg.xml", write("imex.cfg.xml", cfg).getPath());
		try {
			start.run();
			int rows = 0;
			for (long end = System.currentTimeMillis() + 30000; rows < 2 && System.currentTimeMillis() < end; Thread.sleep(200)) {
				try (Connection c = DriverManager.getConnection(url);
						ResultSet rs = c.createStatement().executeQuery("select count(*) from games")) {
					rows = rs.getInt(1);
				}
			}
			assertEquals(2, rows);
		} finally {
			System.clearProperty("imex.cfg.xml");
			Imex.configTimestamp = 0;
			Imex.getImexConfig(true);
		}
	}

	/** F5: a servlet container starts the framework through WebAppListener, and its scheduler runs jobs. */
	@Test
	public void listenerStartsScheduler() throws Exception {
		ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ServletContext.class }, (proxy, method, args) -> null);
		ServletContextEvent event = new ServletContextEvent(context);
		WebAppListener listener = new WebAppListener();
		runJob("listenerJob", () -> listener.contextInitialized(event));
		listener.contextDestroyed(event);
	}

	/** F4: Scheduler.main runs a job of the settings file named by -Dimex.cfg.xml and keeps running. */
	@Test
	public void mainRunsJobAndKeepsRunning() throws Exception {
		Thread main = new Thread(() -> {
			try {
				Scheduler.main(new String[0]);
			} catch (InterruptedException e) {
			}
		});
		main.setDaemon(true);
		runJob("mainJob", main::start);
		assertTrue(main.isAlive());
	}
}
