package in.melterex.nativ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The remote jobs against stubs/server.py, started for each test on a free port. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	Process server;
	String url;
	List<ORMDatastore> stores = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = new ProcessBuilder("python3", "stubs/server.py", "--port", "0", "--user", "alice:secret").start();
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		url = "http://127.0.0.1:" + line.substring("listening on ".length()) + "/";
	}

	@After
	public void stopServer() {
		server.destroy();
		for (ORMDatastore s : stores) s.release();
	}

	ORMDatastore open(String name) {
		ORMDatastore store = ORMDatastore.create(new File(folder.getRoot(), name).getPath());
		stores.add(store);
		store.setNetworkHandler(new HttpClientNetwork(store, url));
		return store;
	}

	ORMDatastore signedIn(String name) throws Exception {
		ORMDatastore store = open(name);
		Waiter w = new Waiter();
		store.authenticate("alice", "secret", w);
		assertEquals(-1, w.await().failedCode);
		return store;
	}

	static Waiter upload(ORMDatastore store) throws Exception {
		Waiter w = new Waiter();
		store.uploadMutations(w);
		return w.await();
	}

	static long count(ORMDatastore store, String model) throws Exception {
		Waiter w = new Waiter();
		store.sendCustomOperation("count", new JSONObject().put("model", model), w);
		return new JSONObject(w.await().data).getLong("count");
	}

	@Test
	public void authenticateRightAndWrong() throws Exception {
		ORMDatastore store = signedIn("right.db");
		assertTrue(store.hasAuthenticationToken());
		assertEquals(32, store.getAuthenticationToken().length());

		ORMDatastore other = open("wrong.db");
		Waiter w = new Waiter();
		other.authenticate("alice", "guess", w);
		assertEquals(INetworkHandler.NETWORK_ERROR_API_MISUSE, w.await().failedCode);
		assertFalse(other.hasAuthenticationToken());
	}

	@Test
	public void uploadedChangesReachAnotherDatastore() throws Exception {
		ORMDatastore a = signedIn("a.db");
		Image png = a.createImage(), gif = a.createImage();
		png.setMime("image/png");
		gif.setMime("image/gif");
		a.insert(png);
		a.insert(gif);
		Comment[] comments = {a.createComment(), a.createComment()};
		for (Comment c : comments) {
			png.addComments(c);
			a.insert(c);
		}
		assertEquals(-1, upload(a).failedCode);

		ORMDatastore b = signedIn("b.db");
		Waiter w = new Waiter();
		b.executeQuery(new ImageQuery.Builder().externalSearch("png").destination(AbstractQuery.Destination.REMOTE)
				.networkCallback(w).build(), new Subquery("Comment", Image.COMMENTS, "comments"));
		assertEquals(-1, w.await().failedCode);
		assertEquals(1, w.getAllImages().size());
		assertEquals(png.getPid(), w.getAllImages().get(0).getPid());
		assertEquals(2, w.getCommentsCount("comments"));
		assertEquals(png.getPid(), w.getComments("comments")[0].getParent_id());

		Waiter local = new Waiter(), net = new Waiter();
		b.hybridQuery(KeyPredicate.defaultPredicate(), "Image", local, net);
		assertEquals(1, local.await().getAllImagesCount());
		assertEquals(2, net.await().getAllImagesCount());
		Comment[] stored = b.selectComment(KeyPredicate.defaultPredicate());
		assertEquals(2, stored.length);

		// What a query stored is not uploaded again; a removal is, and the rows a successful
		// upload sent are not sent a second time.
		b.remove(stored[0]);
		assertEquals(-1, upload(b).failedCode);
		assertEquals(-1, upload(a).failedCode);
		assertEquals(1, count(a, "Comment"));
	}

	@Test
	public void removalTheServerDoesNotHoldIsDenied() throws Exception {
		ORMDatastore store = signedIn("denied.db");
		Tag kept = store.createTag(), never = store.createTag();
		store.insert(kept);
		store.remove(never);
		for (int attempt = 0; attempt < 2; attempt++) {
			Waiter w = upload(store);
			assertEquals(INetworkHandler.NETWORK_ERROR_API_MISUSE, w.failedCode);
			assertEquals(1, w.errors.deniedObjects.length);
			assertEquals(never.getPid(), w.errors.deniedObjects[0].guid);
			assertEquals("Tag", w.errors.deniedObjects[0].model);
			assertNotNull(w.errors.deniedObjects[0].reason);
		}
		assertEquals(1, count(store, "Tag"));
	}

	@Test
	public void uploadAndDownloadFiles() throws Exception {
		ORMDatastore store = signedIn("files.db");
		File file = folder.newFile("photo.jpg");
		byte[] bytes = "not really a photo \u0000\u00ff".getBytes("ISO-8859-1");
		Files.write(file.toPath(), bytes);
		Static s = store.createStaticFromFile(file);
		Waiter w = new Waiter();
		store.uploadFile(file.getPath(), s.getPath(), w);
		assertEquals(-1, w.await().failedCode);
		assertEquals(-1, upload(store).failedCode);

		store.setDownloadPathPrefix(folder.newFolder("downloads").getPath());
		w = new Waiter();
		store.downloadFile(s, ORMDownloadParameters.Thumbnail, w);
		assertEquals(-1, w.await().failedCode);
		assertArrayEquals(bytes, Files.readAllBytes(new File(store.pathForStatic(s, ORMDownloadParameters.Thumbnail)).toPath()));

		w = new Waiter();
		store.downloadFile(s.getPid(), Static.PATH, "by-guid.jpg", ORMDownloadParameters.Original, w);
		assertEquals(-1, w.await().failedCode);
		assertArrayEquals(bytes, Files.readAllBytes(new File(store.getDownloadPathPrefix(), "by-guid.jpg").toPath()));

		assertTrue(file.delete());
		w = new Waiter();
		store.downloadFileLiteralPath(s.getPid(), "Static", Static.PATH, ORMDownloadParameters.Original, w);
		assertEquals(-1, w.await().failedCode);
		assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));

		w = new Waiter();
		store.downloadFile(new ORMGuid(1, 2), Static.PATH, "missing.jpg", ORMDownloadParameters.Original, w);
		assertEquals(INetworkHandler.NETWORK_ERROR_INTERNAL, w.await().failedCode);
		w = new Waiter();
		store.downloadFileLiteralPath(new ORMGuid(1, 2), "Static", Static.PATH, ORMDownloadParameters.Original, w);
		assertEquals(INetworkHandler.NETWORK_ERROR_API_MISUSE, w.await().failedCode);
		w = new Waiter();
		store.uploadFile(new File(folder.getRoot(), "none").getPath(), "/none", w);
		assertEquals(INetworkHandler.NETWORK_ERROR_API_MISUSE, w.await().failedCode);
		assertTrue(w.failure.startsWith("cannot read"));
	}

	@Test
	public void customOperations() throws Exception {
		ORMDatastore store = signedIn("custom.db");
		store.insert(store.createRating());
		store.insert(store.createRating());
		assertEquals(-1, upload(store).failedCode);
		assertEquals(2, count(store, "Rating"));
		Waiter w = new Waiter();
		store.sendCustomOperation("nosuch", new JSONObject(), w);
		assertEquals(INetworkHandler.NETWORK_ERROR_API_MISUSE, w.await().failedCode);
		assertEquals("unknown operation", w.failure);
	}

	@Test
	public void httpClientNetworkOnItsOwn() throws Exception {
		ORMDatastore store = open("http.db");
		HttpServer redirect = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		redirect.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Location", url);
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		redirect.start();
		try {
			HttpClientNetwork network = new HttpClientNetwork(store, "http://127.0.0.1:" + redirect.getAddress().getPort() + "/");
			Waiter w = new Waiter();
			network.sendJSONData("{\"operation\":\"authenticate\",\"username\":\"alice\",\"password\":\"secret\"}", "authenticate", null, w);
			assertEquals(-1, w.await().failedCode);
			assertTrue(w.data, new JSONObject(w.data).has("token"));
		} finally {
			redirect.stop(0);
		}

		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Waiter w = new Waiter();
		new HttpClientNetwork(store, "http://127.0.0.1:" + port + "/").sendJSONData("{}", "query", null, w);
		assertEquals(INetworkHandler.NETWORK_ERROR_INTERNAL, w.await().failedCode);

		File abc = folder.newFile("abc");
		Files.write(abc.toPath(), "abc".getBytes("UTF-8"));
		HttpClientNetwork network = new HttpClientNetwork(store, url);
		assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", network.computeSHA1HashOfFile(abc.getPath()));
		assertEquals("", network.computeSHA1HashOfFile(new File(folder.getRoot(), "none").getPath()));

		// JSON that is not ASCII reaches the server as written.
		ORMDatastore signed = signedIn("utf8.db");
		Tag tag = signed.createTag();
		tag.setName("\u0416uk");
		signed.insert(tag);
		assertEquals(-1, upload(signed).failedCode);
		w = new Waiter();
		network.sendJSONData(new JSONObject().put("operation", "query").put("token", signed.getAuthenticationToken()).put("selects",
				new JSONArray().put(new JSONObject().put("name", "n").put("model", "Tag").put("where", "name = '\u0416uk'"))).toString(), "query", null, w);
		assertEquals(1, new JSONObject(w.await().data).getJSONObject("n").getLong("count"));
	}

	@Test
	public void remoteCallWithoutAHandlerFails() throws Exception {
		ORMDatastore store = ORMDatastore.create(new File(folder.getRoot(), "alone.db").getPath());
		stores.add(store);
		Waiter w = new Waiter();
		store.uploadMutations(w);
		assertEquals(INetworkHandler.NETWORK_ERROR_FAILED_INIT, w.await().failedCode);
	}
}
