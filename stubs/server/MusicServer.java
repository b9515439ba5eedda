/*
 * Stands in for the Torraria music service's server, which is gone: the XML API the app's NetworkController calls
 * (routes of the AppConstants URL templates), its images and track audio. Answers come from the catalogue in
 * stubs/server/catalogue.txt and from the state kept here (users, sessions, favourites, saved playlists, plays).
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MusicServer {

	static final String CATALOGUE = "stubs/server/catalogue.txt";
	static final List<String> TRACK_CHARTS = Arrays.asList("2", "3", "5", "6", "13", "15", "17", "19");

	static HttpServer server;
	static String base;

	static class Artist { String id, name, genre, bio; List<String> related; }
	static class Album { String id, title, artist, released; boolean explicit; }
	static class Track { String id, title, album, duration; boolean explicit, stream; }
	static class Playlist { String id, name, desc, owner; List<String> genres, categories, tracks; boolean featured; }
	static class Station { String id, name, desc, fullDesc, genre; List<String> artists; }
	static class User {
		String id, name, password, country;
		boolean explicitOK, subscriber;
		LinkedHashSet<String> favourites = new LinkedHashSet<String>();
		Map<String, Integer> plays = new HashMap<String, Integer>();
	}
	static class Fail extends RuntimeException {
		String code;
		Fail(String code, String message) { super(message); this.code = code; }
	}
	// one request: the path's wildcard segments, the query, the body and the session's user
	static class Req { List<String> a; Map<String, String> q; String body; User user; boolean explicitOK; }

	static Map<String, String> genres = new LinkedHashMap<String, String>();
	static Map<String, Artist> artists = new LinkedHashMap<String, Artist>();
	static Map<String, Album> albums = new LinkedHashMap<String, Album>();
	static Map<String, Track> tracks = new LinkedHashMap<String, Track>();
	static Map<String, String> categories = new LinkedHashMap<String, String>();
	static Map<String, Playlist> playlists = new LinkedHashMap<String, Playlist>();
	static Map<String, String> radioGenres = new LinkedHashMap<String, String>();
	static Map<String, Station> stations = new LinkedHashMap<String, Station>();
	static Map<String, List<String>> charts = new HashMap<String, List<String>>();
	static Map<String, User> users = new LinkedHashMap<String, User>();
	static Map<String, String> sessions = new HashMap<String, String>(); // key -> user id, "" when anonymous
	static int freePlays, nextUserId = 1002, nextPlaylistId = 710002;
	static final Map<String, Function<Req, Object>> routes = new LinkedHashMap<String, Function<Req, Object>>();

	/** Starts the server once, on a free local port; sets and returns the bishop.server address. */
	public static synchronized String start() {
		if (server == null) {
			try {
				load();
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
				base = "http://127.0.0.1:" + server.getAddress().getPort();
				server.createContext("/", MusicServer::handle);
				server.setExecutor(Executors.newCachedThreadPool());
				server.start();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			System.setProperty("bishop.server", base);
		}
		return base;
	}

	/** A test's own call: the catalogue as shipped again, without the users, sessions, plays and changes of earlier tests. */
	public static synchronized void reset() {
		start();
		for (Map<?, ?> m : Arrays.asList(genres, artists, albums, tracks, categories, playlists, radioGenres, stations, charts, users, sessions)) {
			m.clear();
		}
		try {
			load();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A test's own call: the server goes off the network (connections to it are refused) or back on at its address. */
	public static synchronized void setOnline(boolean online) throws Exception {
		start();
		int port = Integer.parseInt(base.substring(base.lastIndexOf(':') + 1));
		server.stop(0);
		if (online) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", MusicServer::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
	}

	/** A test's own call: the user (name or id) becomes a paying subscriber. */
	public static synchronized void makeSubscriber(String user) {
		start();
		for (User u : users.values()) {
			if (u.name.equals(user) || u.id.equals(user)) {
				u.subscriber = true;
			}
		}
	}

	/** A test's own call: the user's (name or id) sessions time out, as after a long time without use. */
	public static synchronized void timeOut(String user) {
		start();
		for (User u : users.values()) {
			if (u.name.equals(user) || u.id.equals(user)) {
				sessions.values().removeIf(u.id::equals);
			}
		}
	}

	/** Stands in for the web registration page: adds a user and returns the session key it hands back to the app. */
	public static synchronized String register(String name, String password) {
		start();
		User u = new User();
		u.id = "" + nextUserId++;
		u.name = name;
		u.password = password;
		u.country = "US";
		u.explicitOK = true;
		users.put(u.id, u);
		return newSession(u.id);
	}

	public static void main(String[] args) throws Exception {
		System.out.println("Torraria stand-in server at " + start());
		Thread.currentThread().join();
	}

	/** A test's own call: records in the catalogue's form join the catalogue (a bigger one than the shipped file). */
	public static synchronized void add(String... records) {
		start();
		load(Arrays.asList(records));
	}

	/** A test's own call: the albums leave the catalogue again. */
	public static synchronized void removeAlbums(String... ids) {
		albums.keySet().removeAll(Arrays.asList(ids));
	}

	static void load() throws Exception {
		load(Files.readAllLines(Paths.get(CATALOGUE), StandardCharsets.UTF_8));
	}

	static void load(List<String> lines) {
		for (String line : lines) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "genre": genres.put(f[1], f[2]); break;
			case "category": categories.put(f[1], f[2]); break;
			case "radiogenre": radioGenres.put(f[1], f[2]); break;
			case "freeplays": freePlays = Integer.parseInt(f[1]); break;
			case "chart": charts.put(f[1] + "/" + f[2] + "/" + f[3], list(f[4])); break;
			case "favourite": users.get(f[1]).favourites.add(f[2]); break;
			case "played": users.get(f[1]).plays.put(f[2], Integer.parseInt(f[3])); break;
			case "artist":
				Artist ar = new Artist();
				ar.id = f[1]; ar.name = f[2]; ar.genre = f[3]; ar.related = list(f[4]); ar.bio = f[5];
				artists.put(ar.id, ar);
				break;
			case "album":
				Album al = new Album();
				al.id = f[1]; al.title = f[2]; al.artist = f[3]; al.released = f[4]; al.explicit = f[5].equals("Y");
				albums.put(al.id, al);
				break;
			case "track":
				Track t = new Track();
				t.id = f[1]; t.title = f[2]; t.album = f[3]; t.duration = f[4]; t.explicit = f[5].equals("Y"); t.stream = f[6].equals("Y");
				tracks.put(t.id, t);
				break;
			case "playlist":
			case "userplaylist":
				Playlist p = new Playlist();
				boolean mine = f[0].equals("userplaylist");
				p.owner = mine ? f[1] : null;
				p.id = f[mine ? 2 : 1]; p.name = f[mine ? 3 : 2]; p.desc = mine ? "" : f[3];
				p.genres = mine ? list("") : list(f[4]);
				p.categories = mine ? list("") : list(f[5]);
				p.featured = !mine && f[6].equals("Y");
				p.tracks = list(f[mine ? 4 : 7]);
				playlists.put(p.id, p);
				break;
			case "station":
				Station s = new Station();
				s.id = f[1]; s.name = f[2]; s.desc = f[3]; s.fullDesc = f[4]; s.genre = f[5]; s.artists = list(f[6]);
				stations.put(s.id, s);
				break;
			case "user":
				User u = new User();
				u.id = f[1]; u.name = f[2]; u.password = f[3]; u.country = f[4]; u.explicitOK = f[5].equals("Y");
				users.put(u.id, u);
				break;
			}
		}
	}

	static List<String> list(String s) {
		return new ArrayList<String>(s.isEmpty() ? Arrays.<String>asList() : Arrays.asList(s.split(",")));
	}

	static String newSession(String userId) {
		String key = UUID.randomUUID().toString().replace("-", "");
		sessions.put(key, userId);
		return key;
	}

	static void handle(HttpExchange ex) {
		String path = ex.getRequestURI().getRawPath();
		byte[] out;
		String type = "text/xml; charset=UTF-8";
		int status = 200;
		try {
			Req r = new Req();
			r.q = query(ex.getRequestURI().getRawQuery());
			r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			r.explicitOK = !"N".equals(r.q.get("explicitOK"));
			Object res = null;
			synchronized (MusicServer.class) {
				String[] segs = path.replaceFirst("^/api/", "").split("/");
				for (Map.Entry<String, Function<Req, Object>> route : routes.entrySet()) {
					r.a = match(route.getKey(), ex.getRequestMethod() + " " + path, segs);
					if (r.a != null) {
						r.user = users.get(sessions.get(r.q.get("sessionKey")));
						// a user's own data needs that user's session
						if (route.getKey().contains(" users/") && (r.user == null || !r.user.id.equals(r.a.get(0)))) {
							throw new Fail("401 UNAUTHORIZED", "Your session has expired. Please sign in again.");
						}
						res = route.getValue().apply(r);
						break;
					}
				}
			}
			if (res == null) {
				throw new Fail("404 NOT FOUND", "No such resource.");
			}
			if (res instanceof byte[]) {
				out = (byte[]) res;
				type = path.endsWith(".wav") ? "audio/wav" : "image/png";
			} else {
				out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + res).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			// errors go in the body, as the app reads them: <Message> before <Code>
			if (!(e instanceof Fail)) {
				e.printStackTrace();
			}
			Fail f = e instanceof Fail ? (Fail) e : new Fail("500 INTERNAL SERVER ERROR", "" + e);
			status = Integer.parseInt(f.code.substring(0, 3));
			out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error>" + el("Message", f.getMessage()) + el("Code", f.code) + "</Error>")
					.getBytes(StandardCharsets.UTF_8);
		}
		try (OutputStream os = ex.getResponseBody()) {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, out.length);
			os.write(out);
		} catch (Exception e) {
			// the client went away
		}
	}

	// "GET artists/*/tracks" against the request's method and path segments: the wildcard values, or null
	static List<String> match(String route, String request, String[] segs) {
		String[] r = route.split(" ");
		String[] p = r[1].split("/");
		if (!request.startsWith(r[0] + " /api/") || p.length != segs.length) {
			return null;
		}
		List<String> args = new ArrayList<String>();
		for (int i = 0; i < p.length; i++) {
			if (p[i].equals("*")) {
				args.add(URLDecoder.decode(segs[i], StandardCharsets.UTF_8));
			} else if (!p[i].equals(segs[i])) {
				return null;
			}
		}
		return args;
	}

	// form-decoded query values; the login's user name and password arrive unencoded, so their '+' stays
	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String kv : raw.split("[&?]")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					String k = kv.substring(0, i), v = kv.substring(i + 1);
					if (k.equals("username") || k.equals("password")) {
						v = v.replace("+", "%2B");
					}
					q.put(k, URLDecoder.decode(v, StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String el(String name, Object v) {
		return "<" + name + ">" + esc("" + v) + "</" + name + ">";
	}

	static String wrap(String root, Stream<String> items) {
		return "<" + root + ">" + items.collect(Collectors.joining()) + "</" + root + ">";
	}

	static String api() {
		return base + "/api";
	}

	static String artistXml(Artist a) {
		return "<artist>" + el("id", a.id) + el("name", a.name) + el("artistPhotoURL", api() + "/images/artists/" + a.id) + "</artist>";
	}

	static String albumXml(Album a) {
		Artist ar = artists.get(a.artist);
		return "<album>" + el("id", a.id) + el("name", a.title) + el("artistName", ar.name) + el("releaseDate", a.released + "T00:00:00")
				+ el("genre", genres.get(ar.genre)) + el("explicit", a.explicit) + el("albumArtURL", api() + "/images/albums/" + a.id + "/small")
				+ "</album>";
	}

	// a track's fields, <id> first (a billboard item takes <id> as artist id too, <artistId> then mends it)
	static String trackXml(String tag, Track t) {
		Album al = albums.get(t.album);
		Artist ar = artists.get(al.artist);
		return "<" + tag + ">" + el("id", t.id) + el("trackName", t.title) + el("artistId", ar.id) + el("artistName", ar.name)
				+ el("albumId", al.id) + el("albumName", al.title) + el("duration", t.duration) + el("explicit", t.explicit)
				+ el("stream", t.stream) + el("genre", genres.get(ar.genre)) + el("releaseDate", al.released + "T00:00:00")
				+ el("playTrackURL", api() + "/tracks/" + t.id + "/play") + el("albumArtURL", api() + "/images/albums/" + al.id + "/small")
				+ "</" + tag + ">";
	}

	static String playlistXml(Playlist p) {
		String tracksUrl = p.owner == null ? "/playlists/" + p.id + "/tracks" : "/users/" + p.owner + "/playlists/" + p.id + "/tracks";
		return "<playlist>" + el("id", p.id) + el("name", p.name) + el("desc", p.desc) + el("playlistTracksUrl", api() + tracksUrl)
				+ el("featureImageUrl", api() + "/images/playlists/" + p.id) + "</playlist>";
	}

	static String artistList(Stream<Artist> s) {
		return wrap("artists", s.map(MusicServer::artistXml));
	}

	static String albumList(Req r, Stream<Album> s) {
		return wrap("albums", s.filter(a -> r.explicitOK || !a.explicit).map(MusicServer::albumXml));
	}

	static String trackList(Req r, String root, String tag, Stream<Track> s) {
		return wrap(root, s.filter(t -> r.explicitOK || !t.explicit).map(t -> trackXml(tag, t)));
	}

	static String trackList(Req r, Stream<Track> s) {
		return trackList(r, "tracks", "track", s);
	}

	static Stream<Track> ids(List<String> trackIds) {
		return trackIds.stream().map(tracks::get).filter(t -> t != null);
	}

	static Artist artist(String id) {
		Artist a = artists.get(id);
		if (a == null) {
			throw new Fail("404 NOT FOUND", "No such artist.");
		}
		return a;
	}

	static Stream<Album> albumsOf(String artistId) {
		return albums.values().stream().filter(a -> a.artist.equals(artistId));
	}

	static Stream<Track> tracksOf(String artistId) {
		return tracks.values().stream().filter(t -> albums.get(t.album).artist.equals(artistId));
	}

	static String artistOf(Track t) {
		return albums.get(t.album).artist;
	}

	// plays of a track by one user, or by everyone when user is null
	static int plays(User user, Track t) {
		int n = 0;
		for (User u : users.values()) {
			if (user == null || u == user) {
				n += u.plays.getOrDefault(t.id, 0);
			}
		}
		return n;
	}

	static int plays(User user, Stream<Track> s) {
		return s.mapToInt(t -> plays(user, t)).sum();
	}

	static <T> Stream<T> top(Stream<T> s, Function<T, Integer> plays, int limit, boolean playedOnly) {
		return s.filter(x -> !playedOnly || plays.apply(x) > 0)
				.sorted(Comparator.comparing(plays).reversed()).limit(limit);
	}

	static Stream<Artist> topArtists(User u, String genre, int limit) {
		return top(artists.values().stream().filter(a -> genre == null || a.genre.equals(genre)),
				a -> plays(u, tracksOf(a.id)), limit, u != null);
	}

	static Stream<Album> topAlbums(User u, String genre, int limit) {
		return top(albums.values().stream().filter(a -> genre == null || artists.get(a.artist).genre.equals(genre)),
				a -> plays(u, tracks.values().stream().filter(t -> t.album.equals(a.id))), limit, u != null);
	}

	static Stream<Track> topTracks(User u, String genre, int limit) {
		return top(tracks.values().stream().filter(t -> genre == null || artists.get(artistOf(t)).genre.equals(genre)),
				t -> plays(u, t), limit, u != null);
	}

	static Stream<Album> newest(Stream<Album> s) {
		return s.sorted(Comparator.comparing((Album a) -> a.released).reversed());
	}

	static String session(User u, String key) {
		return "<session>" + el("sessionKey", key) + el("userId", u.id) + el("isAuthenticated", true) + el("countryCode", u.country)
				+ el("isExplicitOK", u.explicitOK) + el("freePlays", freePlays(u)) + "</session>";
	}

	static int freePlays(User u) {
		return u == null ? freePlays : u.subscriber ? 0 : Math.max(0, freePlays - plays(u, tracks.values().stream()));
	}

	static String ok() {
		return "<result><status>OK</status></result>";
	}

	static Playlist myPlaylist(Req r, String id) {
		Playlist p = playlists.get(id);
		if (p == null || !r.user.id.equals(p.owner)) {
			throw new Fail("404 NOT FOUND", "No such playlist.");
		}
		return p;
	}

	static Element xml(String body) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(body))).getDocumentElement();
	}

	static String text(Element e, String tag) {
		NodeList l = e.getElementsByTagName(tag);
		return l.getLength() == 0 ? "" : l.item(0).getTextContent();
	}

	static Object savePlaylist(Req r, Playlist p) {
		try {
			Element doc = xml(r.body);
			String name = text(doc, "name");
			if (p == null) {
				p = new Playlist();
				p.id = "" + nextPlaylistId++;
				p.owner = r.user.id;
				p.desc = "";
				p.genres = p.categories = list("");
				playlists.put(p.id, p);
			}
			if (!name.isEmpty() || p.name == null) {
				p.name = name;
			}
			p.tracks = new ArrayList<String>();
			NodeList items = doc.getElementsByTagName("tracks");
			for (int i = 0; i < items.getLength(); i++) {
				p.tracks.add(text((Element) items.item(i), "id"));
			}
			return ok();
		} catch (Exception e) {
			throw new Fail("400 BAD REQUEST", "The playlist could not be read.");
		}
	}

	static Object playEvents(Req r) {
		try {
			NodeList events = xml(r.body).getElementsByTagName("userEvent");
			for (int i = 0; i < events.getLength(); i++) {
				String id = text((Element) events.item(i), "trackId");
				if (tracks.containsKey(id)) {
					r.user.plays.merge(id, 1, Integer::sum);
				}
			}
			return ok();
		} catch (Exception e) {
			throw new Fail("400 BAD REQUEST", "The play events could not be read.");
		}
	}

	static Object share(Req r) {
		String id = r.q.get("contentId"), type = r.q.get("contentType"), what, link;
		Track t = tracks.get(id);
		Album al = albums.get(id);
		Playlist p = playlists.get(id);
		if (type.equals("track") && t != null) {
			what = t.title + " by " + artists.get(artistOf(t)).name;
			link = "op=playTrack&album=" + t.album + "&track=" + t.id;
		} else if (type.equals("album") && al != null) {
			what = al.title + " by " + artists.get(al.artist).name;
			link = "op=playAlbum&album=" + al.id;
		} else if (type.endsWith("playlist") && p != null) {
			what = "the playlist " + p.name;
			link = "op=" + type + "&playlistId=" + p.id;
		} else {
			throw new Fail("404 NOT FOUND", "Nothing to share.");
		}
		return "<share>" + el("message", "Check out " + what + " on Torraria") + el("link", base + "/share?" + link + "&countryCode="
				+ r.q.get("countryCode")) + "</share>";
	}

	// a small PNG in a colour of its own for each picture
	static Object image(String id, boolean known, int size) {
		if (!known) {
			throw new Fail("404 NOT FOUND", "No such image.");
		}
		try {
			BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			Color c = Color.getHSBColor((id.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
			g.setColor(c);
			g.fillRect(0, 0, size, size);
			g.setColor(c.brighter());
			g.fillOval(size / 4, size / 4, size / 2, size / 2);
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			return png.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// the track's audio: WAV, PCM 8000 Hz, 8-bit, mono, silence, as long as the track
	static Object audio(String name) {
		Track t = tracks.get(name.replaceFirst("\\.wav$", ""));
		if (t == null) {
			throw new Fail("404 NOT FOUND", "No such track.");
		}
		String[] ms = t.duration.split(":");
		int n = (Integer.parseInt(ms[0]) * 60 + Integer.parseInt(ms[1])) * 8000;
		byte[] wav = new byte[44 + n];
		Arrays.fill(wav, 44, wav.length, (byte) 0x80);
		int[] header = { 0x46464952, 36 + n, 0x45564157, 0x20746d66, 16, 0x00010001, 8000, 8000, 0x00080001, 0x61746164, n };
		for (int i = 0; i < header.length; i++) {
			for (int b = 0; b < 4; b++) {
				wav[i * 4 + b] = (byte) (header[i] >> (8 * b));
			}
		}
		return wav;
	}

	static {
		// sessions and sign-in
		routes.put("GET session/anonymous", r -> "<session>" + el("sessionKey", newSession("")) + el("freePlays", freePlays) + "</session>");
		routes.put("GET session/login", r -> {
			for (User u : users.values()) {
				if (u.name.equals(r.q.get("username")) && u.password.equals(r.q.get("password"))) {
					return session(u, newSession(u.id));
				}
			}
			throw new Fail("403 FORBIDDEN", "The member name or password is not correct.");
		});
		routes.put("GET session/update", r -> {
			if (r.user == null) {
				throw new Fail("403 FORBIDDEN", "This registration is not known. Please sign in.");
			}
			return session(r.user, r.q.get("sessionKey"));
		});
		routes.put("GET users/*/privileges", r -> "<privileges>" + el("currentTimeInMilliseconds", System.currentTimeMillis())
				+ el("canStream", r.user.subscriber) + el("canCache", r.user.subscriber) + el("exceededAllowedDevices", false)
				+ el("graceTime", 0) + el("expires", r.user.subscriber ? System.currentTimeMillis() + 365L * 24 * 3600 * 1000 : 0)
				+ "</privileges>");
		// search: every word given must be in the item's names
		routes.put("GET search/*", r -> {
			String[] words = r.q.getOrDefault("q", "").toLowerCase().trim().split("\\s+");
			Function<String, Boolean> hit = s -> Arrays.stream(words).allMatch(w -> s.toLowerCase().contains(w));
			switch (r.a.get(0)) {
			case "artists": return artistList(artists.values().stream().filter(a -> hit.apply(a.name)));
			case "albums": return albumList(r, albums.values().stream().filter(a -> hit.apply(a.title + " " + artists.get(a.artist).name)));
			case "tracks": return trackList(r, tracks.values().stream()
					.filter(t -> hit.apply(t.title + " " + artists.get(artistOf(t)).name + " " + albums.get(t.album).title)));
			}
			return null;
		});
		routes.put("GET share", MusicServer::share);
		// images and audio
		routes.put("GET images/artists/*", r -> image(r.a.get(0), artists.containsKey(r.a.get(0)), 120));
		routes.put("GET images/playlists/*", r -> image(r.a.get(0), playlists.containsKey(r.a.get(0)), 120));
		routes.put("GET images/albums/*/large", r -> image(r.a.get(0), albums.containsKey(r.a.get(0)), 200));
		routes.put("GET images/albums/*/small", r -> image(r.a.get(0), albums.containsKey(r.a.get(0)), 60));
		routes.put("GET images/stations/*", r -> image(r.a.get(0), stations.containsKey(r.a.get(0)), 60));
		routes.put("GET tracks/*/play", r -> {
			Track t = tracks.get(r.a.get(0));
			if (t == null) {
				throw new Fail("404 NOT FOUND", "No such track.");
			}
			return "<tracks><track>" + el("id", t.id) + el("playTrackURL", api() + "/media/" + t.id + ".wav") + "</track></tracks>";
		});
		routes.put("GET media/*", r -> audio(r.a.get(0)));
		// albums and artists; an album's tracks come in an <album> root, whose close repeats the last track as the app expects
		routes.put("GET albums/*/tracks", r -> trackList(r, "album", "track", tracks.values().stream().filter(t -> t.album.equals(r.a.get(0)))));
		routes.put("GET albums/*", r -> albumList(r, newest(albums.values().stream()
				.filter(a -> r.a.get(0).equals("newreleases") || artists.get(a.artist).genre.equals(r.a.get(0))))));
		routes.put("GET artists/*/tracks", r -> trackList(r, tracksOf(artist(r.a.get(0)).id)));
		routes.put("GET artists/*/tracks/top10", r -> trackList(r, top(tracksOf(artist(r.a.get(0)).id), t -> plays(null, t), 10, false)));
		routes.put("GET artists/*/albums", r -> albumList(r, newest(albumsOf(artist(r.a.get(0)).id))));
		routes.put("GET artists/*/albums/latest", r -> albumList(r, newest(albumsOf(artist(r.a.get(0)).id)).limit(1)));
		routes.put("GET artists/*/automix", r -> {
			Artist a = artist(r.a.get(0));
			return trackList(r, Stream.concat(Stream.of(a.id), a.related.stream()).flatMap(MusicServer::tracksOf));
		});
		routes.put("GET artists/*/related", r -> wrap("relatedArtistsList", artist(r.a.get(0)).related.stream().map(artists::get)
				.map(a -> "<relatedArtists>" + el("id", a.id) + el("name", a.name) + "</relatedArtists>")));
		routes.put("GET artists/*/bio", r -> {
			Artist a = artist(r.a.get(0));
			return a.bio.isEmpty() ? "<artistbios/>" : "<artistbio>" + el("bio", a.bio) + "</artistbio>";
		});
		// radio
		routes.put("GET radio/genres", r -> wrap("genres", radioGenres.entrySet().stream().map(g -> "<genre>" + el("genreId", g.getKey())
				+ el("genreName", g.getValue()) + el("radioStationsURL", api() + "/radio/genres/" + g.getKey() + "/stations") + "</genre>")));
		routes.put("GET radio/genres/*/stations", r -> wrap("stations", stations.values().stream().filter(s -> s.genre.equals(r.a.get(0)))
				.map(s -> "<station>" + el("stationId", s.id) + el("stationName", s.name) + el("stationDesc", s.desc)
						+ el("stationFullDesc", s.fullDesc) + el("stationTracksURL", api() + "/radio/stations/" + s.id + "/tracks")
						+ el("stationImageURL", api() + "/images/stations/%s?sessionKey=%s&countryCode=%s") + "</station>")));
		routes.put("GET radio/stations/*/tracks", r -> {
			Station s = stations.get(r.a.get(0));
			if (s == null) {
				throw new Fail("404 NOT FOUND", "No such station.");
			}
			return trackList(r, s.artists.stream().flatMap(MusicServer::tracksOf));
		});
		// the user's own: favourites, playlists, plays and what they feed
		routes.put("POST users/*/favorites/artists/*/add", r -> {
			r.user.favourites.add(artist(r.a.get(1)).id);
			return ok();
		});
		routes.put("POST users/*/favorites/artists/*/delete", r -> {
			r.user.favourites.remove(r.a.get(1));
			return ok();
		});
		routes.put("GET users/*/favorites/artists", r -> artistList(r.user.favourites.stream().map(artists::get)));
		routes.put("GET users/*/playlists", r -> wrap("playlists", playlists.values().stream().filter(p -> r.user.id.equals(p.owner))
				.map(MusicServer::playlistXml)));
		routes.put("GET users/*/playlists/*/tracks", r -> trackList(r, "playlist", "tracks", ids(myPlaylist(r, r.a.get(1)).tracks)));
		routes.put("POST users/*/playlists/save", r -> savePlaylist(r, null));
		routes.put("POST users/*/playlists/*/save", r -> savePlaylist(r, myPlaylist(r, r.a.get(1))));
		routes.put("POST users/*/playlists/*/delete", r -> {
			playlists.remove(myPlaylist(r, r.a.get(1)).id);
			return ok();
		});
		routes.put("POST users/*/events", MusicServer::playEvents);
		routes.put("GET users/*/top/artists", r -> artistList(topArtists(r.user, null, 10)));
		routes.put("GET users/*/top/albums", r -> albumList(r, topAlbums(r.user, null, 10)));
		routes.put("GET users/*/top/tracks", r -> trackList(r, topTracks(r.user, null, 10)));
		// new arrivals: the newest albums of the artists the user favours or plays
		routes.put("GET users/*/newarrivals", r -> albumList(r, newest(albums.values().stream().filter(a -> r.user.favourites.contains(a.artist)
				|| plays(r.user, tracksOf(a.artist)) > 0)).limit(10)));
		// editorial playlists
		routes.put("GET playlists/categories", r -> wrap("categories", categories.entrySet().stream()
				.map(c -> "<category>" + el("categoryId", c.getKey()) + el("categoryName", c.getValue()) + "</category>")));
		routes.put("GET playlists/browse/*/*", r -> wrap("playlists", playlists.values().stream().filter(p -> p.owner == null
				&& (r.a.get(0).equals("featured") ? p.featured : (r.a.get(0).equals("genres") ? p.genres : p.categories).contains(r.a.get(1))))
				.map(MusicServer::playlistXml)));
		routes.put("GET playlists/*/tracks", r -> {
			Playlist p = playlists.get(r.a.get(0));
			if (p == null || p.owner != null) {
				throw new Fail("404 NOT FOUND", "No such playlist.");
			}
			return trackList(r, ids(p.tracks));
		});
		// top 100s by everyone's plays, overall and by genre; charts
		routes.put("GET top/artists", r -> artistList(topArtists(null, null, 100)));
		routes.put("GET top/albums", r -> albumList(r, topAlbums(null, null, 100)));
		routes.put("GET top/tracks", r -> trackList(r, topTracks(null, null, 100)));
		routes.put("GET genres/*/top/artists", r -> artistList(topArtists(null, r.a.get(0), 100)));
		routes.put("GET genres/*/top/albums", r -> albumList(r, topAlbums(null, r.a.get(0), 100)));
		routes.put("GET genres/*/top/tracks", r -> trackList(r, topTracks(null, r.a.get(0), 100)));
		routes.put("GET charts/*/*/*", r -> {
			String year = r.a.get(1).equals("" + Year.now().getValue()) ? "now" : r.a.get(1);
			List<String> entries = charts.getOrDefault(r.a.get(0) + "/" + year + "/" + r.a.get(2), list(""));
			return TRACK_CHARTS.contains(r.a.get(0)) ? trackList(r, ids(entries))
					: albumList(r, entries.stream().map(albums::get).filter(a -> a != null));
		});
	}
}
