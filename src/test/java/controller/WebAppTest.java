/*
 * End-to-end tests that create fixture files under target/share and the database schema, start the
 * webapp in embedded Jetty on a free port, and check the HTML and downloads it returns. JUnit
 * makes a new instance per test, so each test gets its own cookie-keeping client and therefore its
 * own session. Several tests depend on that session: the folder and sort key chosen by one request
 * carry over to later requests in the same test. Link rows are also written and read straight
 * through DbQuery.
 */
package controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import dao.DB;
import dao.DbQuery;

/**
 * Runs the webapp from src/main/webapp as web.xml wires it, with sysBasePath "." (the project
 * root), and drives it over HTTP; the shared files live under target/share.
 */
public class WebAppTest {

	/**
	 * One hour in milliseconds (60 * 60 * 1000).
	 */
	static final long HOUR = 3600000;
	static Server server;
	static String url;
	/**
	 * Drops the millisecond part, e.g. 1234567 becomes 1234000, so file times and stored link
	 * times are whole seconds.
	 */
	static long now = System.currentTimeMillis() / 1000 * 1000;
	HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	@BeforeClass
	public static void start() throws Exception {
		// Sizes give 2, 4 and 0 KB after dividing by 1024, and ages run b oldest, then c, then a,
		// so size order and time order differ from name order.
		share("a.txt", 2100, now - HOUR);
		share("b.txt", 5000, now - 3 * HOUR);
		share("c.txt", 10, now - 2 * HOUR);
		share("sub/b.bin", 5000, now);

		try (Connection con = DriverManager.getConnection(DB.connectionURL)) {
			// The whole schema file is sent as one statement.
			con.createStatement().executeUpdate(new String(Files.readAllBytes(Paths.get("src/main/sql/schema.sql"))));
		}

		// Port 0 lets the system pick a free port; the real port is read back once the server has
		// started.
		server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		webapp.setExtraClasspath("target/classes");
		webapp.setConfigurations(new Configuration[] {
				new WebInfConfiguration(), new WebXmlConfiguration(), new AnnotationConfiguration() });
		// Prefers the test classpath, so the servlets and these tests use the same dao classes.
		webapp.setParentLoaderPriority(true);
		// Jars on the container classpath matching this pattern are scanned, so the JSTL and JSP
		// support are found.
		webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
				".*/jstl-[^/]*\\.jar$|.*/apache-jsp-[^/]*\\.jar$");
		server.setHandler(webapp);
		server.start();
		url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		try (Stream<Path> walk = Files.walk(Paths.get("target/share"))) {
			// Reverse order deletes children before their folders, since a folder must be empty to
			// be deleted.
			walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	static void share(String name, int size, long time) throws Exception {
		File file = new File("target/share/" + name);
		file.getParentFile().mkdirs();
		byte[] bytes = new byte[size];
		// Varying bytes make the download comparison sensitive to content, not only to length.
		for (int i = 0; i < size; i++)
			bytes[i] = (byte) i;
		Files.write(file.toPath(), bytes);
		// Set after writing, because the write itself updates the modification time.
		file.setLastModified(time);
	}

	HttpResponse<String> get(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(url + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Asserts that the names appear in this order in the page. */
	static void assertOrder(String page, String... names) {
		int last = -1;
		for (String name : names) {
			// A missing name gives -1, which fails against the initial -1 as well as against any
			// later position.
			int at = page.indexOf(">" + name + "</a>");
			assertTrue(name + " in order in " + page, at > last);
			last = at;
		}
	}

	/** Percent escapes may come in either case. */
	static void assertLink(String page, String text) {
		// Lowercasing both sides lets %2F match %2f.
		assertTrue(page, page.toLowerCase().contains(text.toLowerCase()));
	}

	static String link(String page) {
		// The key may be negative, hence the optional minus sign.
		Matcher m = Pattern.compile("/DownloadFile\\?link=(-?\\d+)").matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}

	static void store(long time, int hashcode, String filename) {
		DbQuery dq = new DbQuery();
		dq.addEntry(time, hashcode, filename);
		dq.close();
	}

	static String stored(int hashcode) {
		DbQuery dq = new DbQuery();
		String filename = dq.getFilePath(hashcode);
		dq.close();
		return filename;
	}

	/** Counts this process's open handles on the database file (Linux). */
	static int openDatabaseHandles() throws Exception {
		int count = 0;
		// Canonical paths resolve the descriptor symlinks to the files they point at.
		for (File fd : new File("/proc/self/fd").listFiles())
			if (fd.getCanonicalPath().endsWith("DownloadList.db"))
				count++;
		return count;
	}

	@Test
	public void listsTheSharedFolderWithFoldersFirst() throws Exception {
		String page = get("/Files").body();
		File pom = new File("pom.xml");
		// Without a path the base folder itself is listed, with folders ahead of files.
		assertOrder(page, "src", "target", "pom.xml");
		assertLink(page, "filePath=%2Fpom.xml");
		assertLink(page, "path=%2Ftarget");
		// Expects the size as whole kilobytes and the time as Date.toString.
		assertTrue(page, page.matches("(?s).*>pom.xml</a></td>\\s*<td>" + pom.length() / 1024 + "</td>\\s*<td>"
				+ new Date(pom.lastModified()) + "</td>.*"));
		assertFalse(page, page.contains(">Back</a>"));
	}

	@Test
	public void navigatesIntoFoldersAndBackButNotOutsideTheBase() throws Exception {
		String page = get("/Files?path=/target/share/sub").body();
		assertTrue(page, page.contains(">b.bin</a>"));
		assertLink(page, "filePath=%2Ftarget%2Fshare%2Fsub%2Fb.bin");
		assertLink(page, "path=%2Ftarget%2Fshare\">Back</a>");

		// A path above the base is refused and the session's previous folder, sub, is shown again.
		page = get("/Files?path=/..").body();
		assertTrue(page, page.contains(">b.bin</a>"));

		page = get("/Files?path=/target/share").body();
		assertOrder(page, "sub", "a.txt", "b.txt", "c.txt");
		assertLink(page, "path=%2Ftarget%2Fshare%2Fsub");
		assertLink(page, "path=%2Ftarget\">Back</a>");

		// Even for a folder that does not exist, Back points at the parent.
		assertLink(get("/Files?path=/target/share/none").body(), "path=%2Ftarget%2Fshare\">Back</a>");
	}

	@Test
	public void sortsBySizeAndTimeReversingOnTheSameKey() throws Exception {
		get("/Files?path=/target/share");
		assertOrder(get("/Files?sortBy=Size").body(), "sub", "c.txt", "a.txt", "b.txt");
		// Asking again for the same key reverses the order.
		assertOrder(get("/Files?sortBy=Size").body(), "sub", "b.txt", "a.txt", "c.txt");
		// With no sortBy the last order stays.
		assertOrder(get("/Files").body(), "sub", "b.txt", "a.txt", "c.txt");
		assertOrder(get("/Files?sortBy=LastModified").body(), "sub", "b.txt", "c.txt", "a.txt");
		assertOrder(get("/Files?sortBy=LastModified").body(), "sub", "a.txt", "c.txt", "b.txt");
		assertOrder(get("/Files?sortBy=Name").body(), "sub", "a.txt", "b.txt", "c.txt");
	}

	@Test
	public void makesALinkAndDropsLinksOlderThanThirtyMinutes() throws Exception {
		// An hour old, so past the thirty-minute limit.
		store(now - HOUR, 4242, "/target/share/a.txt");
		String page = get("/DownloadFile?filePath=/target/share/sub/b.bin").body();
		String link = link(page);
		assertTrue(page, page.contains("/target/share/sub/b.bin"));
		// The number in the link is the database key of the stored path.
		assertEquals("/target/share/sub/b.bin", stored(Integer.parseInt(link)));
		assertNull(stored(4242));
	}

	@Test
	public void downloadsTheFileThroughItsLink() throws Exception {
		// Counting before and after shows that serving a download leaves no database handle open.
		int handles = openDatabaseHandles();
		String link = link(get("/DownloadFile?filePath=/target/share/sub/b.bin").body());
		HttpResponse<byte[]> response = client.send(HttpRequest.newBuilder(URI.create(url + "/DownloadFile?link=" + link)).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, response.statusCode());
		assertArrayEquals(Files.readAllBytes(Paths.get("target/share/sub/b.bin")), response.body());
		assertEquals("application/octet-stream", response.headers().firstValue("Content-Type").get());
		assertEquals("5000", response.headers().firstValue("Content-Length").get());
		assertEquals("attachment; filename=\"b.bin\"", response.headers().firstValue("Content-Disposition").get());
		assertEquals(handles, openDatabaseHandles());
	}

	// Refused links: unknown, older than 30 minutes, outside sysBasePath
	@Test
	public void refusesMissingParametersAndBadLinks() throws Exception {
		store(now - HOUR, 4343, "/target/share/a.txt");
		// A link can be made for a path above the base; only its use is refused.
		String outside = link(get("/DownloadFile?filePath=/../x").body());
		for (String query : new String[] { "", "?link=1", "?link=4343", "?link=" + outside }) {
			HttpResponse<String> response = get("/DownloadFile" + query);
			// Refusals come back as a normal page, not an error status.
			assertEquals(query, 200, response.statusCode());
			assertTrue(query, response.body().contains("Sorry, Invalid Request"));
		}
	}
}
