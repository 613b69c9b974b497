package org.evsavex.framework;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Shared by the framework tests: files in a temporary folder, an SQLite database there and config snippets. */
class ImexFixture {
	final File dir;
	final String url;

	ImexFixture(File dir) {
		this.dir = dir;
		url = "jdbc:sqlite:" + new File(dir, "t.db").getAbsolutePath();
	}

	File write(String name, String text) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	void sql(String... statements) throws SQLException {
		try (Connection c = DriverManager.getConnection(url)) {
			for (String s : statements)
				c.createStatement().execute(s);
		}
	}

	/** Each row as its columns joined by '|'. */
	List<String> rows(String query) throws SQLException {
		List<String> rows = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection(url); ResultSet rs = c.createStatement().executeQuery(query)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.append(i > 1 ? "|" : "").append(rs.getString(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/** How many of this process's open file descriptors refer to the given file or to files in the given folder. */
	static int openFilesIn(File dir) throws IOException {
		int open = 0;
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(fd.toPath()).startsWith(dir.toPath()))
					open++;
			} catch (IOException e) {
				// closed meanwhile
			}
		}
		return open;
	}

	/** The process's pool on the test database, shared by id with the components that name "db". */
	String pool() {
		return "<property name='connectionPool'><component id='db' classtype='SQLiteConnectionPool'>"
				+ prop("url", url) + prop("template", "false") + "</component></property>";
	}

	static String prop(String name, String value) {
		return "<property name='" + name + "' value='" + value + "'/>";
	}

	static String component(String property, String classtype, String inner) {
		return "<property name='" + property + "'><component classtype='" + classtype + "'>" + inner + "</component></property>";
	}

	/** A ';'-delimited field stored in the column of the same name, with its inner config. */
	static String field(String id, int order, String inner) {
		return "<field id='" + id + "' classtype='DelimitedField' dbfield='" + id + "'>" + prop("delimiter", ";")
				+ prop("order", "" + order) + inner + "</field>";
	}

	Import createImport(String name, String body) throws IOException {
		File xml = write(name + ".xml", "<imex><import id='" + name + "' verbose='false'>" + pool() + body + "</import></imex>");
		return new Factory().createImport(xml.getAbsolutePath());
	}

	Export createExport(String name, String body) throws IOException {
		return new Factory().createExport(writeExport(name, body).getAbsolutePath());
	}

	File writeExport(String name, String body) throws IOException {
		return write(name + ".xml", "<imex><export id='" + name + "' verbose='false'>" + pool() + body + "</export></imex>");
	}
}
