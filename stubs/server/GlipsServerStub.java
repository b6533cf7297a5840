/*
 * STAND-IN for the vendor's GLIPS analysis server. It is not the vendor's server and
 * holds none of its code or data: it answers the HTTP requests the plug-ins make
 * (src/main/java/fr/zallavel/glips/apis/PLCProgram.java), keeps programs in a data folder and runs
 * a small stand-in checker whose log lines are computed from the uploaded sources and the
 * program's rule set (.gqr).
 *
 * Start (Java 17 single-file source launch, JDK only, binds 127.0.0.1):
 *   java stubs/server/GlipsServerStub.java --port 8765 --data <dir> --user <u> --password <p> [--rights <file>]
 */
package glips.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the GLIPS analysis server: the JDK HTTP server on 127.0.0.1 with basic
 * authentication. A program is a folder {@code <data>/<key>/} holding {@code program.properties}
 * (customer, project, program, type, description, associated rights) and {@code files/} (its
 * files, rule set {@code rules.gqr}, the last run's uploads and {@code checker.log}). Rights start
 * empty; only {@code POST /stub/addright}, {@link #addRight} or a {@code --rights} file add one.
 */
public final class GlipsServerStub implements AutoCloseable
{
	/** The name of the single tool that owns the ten check actions (a right may name it or one exec). */
	public static final String TOOL = "qual";

	private static final String XML = "text/xml; charset=UTF-8";
	private static final String TEXT = "text/plain; charset=UTF-8";
	private static final Pattern KEY = Pattern.compile("[A-Za-z0-9]+");

	/** Exec name (run/<exec>), program type, description of the ten platforms. */
	private static final String[][] PLATFORMS = {
		{"codesysqual", "codesys", "CoDeSys"}, {"isagrafqual", "isagraf", "ISaGRAF"},
		{"pl7qual", "pl7", "PL7 Pro"}, {"plcopenqual", "plcopen", "PLCopen XML"},
		{"rockwellqual", "rockwell", "RSLogix 5000"}, {"smcqual", "smc", "SMC"},
		{"s5qual", "s5", "STEP 5"}, {"s7qual", "s7", "STEP 7"},
		{"tiaportalqual", "tiaportal", "TIA Portal"}, {"unityqual", "unity", "Unity Pro"}};

	private final HttpServer server;
	private final ExecutorService executor;
	private final Path data;
	private final String user;
	private final String credentials;
	/** Rights: {id, tool, name, type}. */
	private final List<String[]> rights = new CopyOnWriteArrayList<>();
	/** Runs by "key/log id": the log file grows until done. */
	private final Map<String, Path> runs = new ConcurrentHashMap<>();
	private final Set<Path> finished = ConcurrentHashMap.newKeySet();
	private final AtomicInteger runCount = new AtomicInteger();
	private final Random random = new SecureRandom();

	/** An error reply: its status and text. */
	private static final class Fail extends Exception
	{
		private static final long serialVersionUID = 1L;
		final int code;

		Fail(int code, String message)
		{
			super(message);
			this.code = code;
		}
	}

	private GlipsServerStub(int port, Path data, String user, String password) throws IOException
	{
		this.data = data;
		this.user = user;
		this.credentials = user + ":" + password;
		Files.createDirectories(data);
		executor = Executors.newCachedThreadPool(r ->
		{
			Thread t = new Thread(r, "glips-stand-in");
			t.setDaemon(true);
			return t;
		});
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
	}

	/**
	 * Starts a stand-in server on 127.0.0.1.
	 *
	 * @param port the port, 0 for any free port (see {@link #getPort()})
	 * @param data the data folder (created if absent)
	 * @param user the user name basic authentication expects
	 * @param password the password basic authentication expects
	 * @return the running server; {@link #close()} stops it
	 * @throws IOException when the port cannot be bound
	 */
	public static GlipsServerStub start(int port, Path data, String user, String password) throws IOException
	{
		GlipsServerStub stub = new GlipsServerStub(port, data, user, password);
		stub.server.start();
		return stub;
	}

	/**
	 * @return the port the server listens on
	 */
	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/**
	 * Adds (or replaces) a right, as {@code POST /stub/addright} does.
	 *
	 * @param id the right key
	 * @param tool the tool it serves: {@value #TOOL} (every check) or one exec name, e.g. s7qual
	 * @param name its label
	 * @param type its type, e.g. Renewable (a single Renewable right is chosen without asking)
	 */
	public void addRight(String id, String tool, String name, String type)
	{
		rights.removeIf(r -> r[0].equals(id));
		rights.add(new String[] {id, tool, name, type});
	}

	/**
	 * Stops the server.
	 */
	@Override
	public void close()
	{
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * Command line entry point.
	 *
	 * @param args --port N --data DIR --user U --password P [--rights FILE]
	 * @throws IOException when the server cannot start
	 */
	public static void main(String[] args) throws IOException
	{
		Map<String, String> o = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2)
			o.put(args[i], args[i + 1]);
		if (!o.containsKey("--data") || !o.containsKey("--user") || !o.containsKey("--password"))
		{
			System.err.println("usage: java GlipsServerStub.java --port 8765 --data DIR --user U --password P [--rights FILE]");
			System.exit(2);
		}
		GlipsServerStub stub = start(Integer.parseInt(o.getOrDefault("--port", "8765")), Paths.get(o.get("--data")),
				o.get("--user"), o.get("--password"));
		// a rights file: one right a line, id;tool;name;type
		for (String line : o.containsKey("--rights") ? Files.readAllLines(Paths.get(o.get("--rights"))) : List.<String>of())
		{
			String[] f = (line + ";;;").split(";");
			if (!line.isBlank() && !line.startsWith("#"))
				stub.addRight(f[0].trim(), f[1].isBlank() ? TOOL : f[1].trim(), f[2].isBlank() ? f[0].trim() : f[2].trim(),
						f[3].isBlank() ? "Renewable" : f[3].trim());
		}
		System.out.println("GLIPS stand-in server listening on http://127.0.0.1:" + stub.getPort() + "/");
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex)
	{
		try
		{
			byte[] body = ex.getRequestBody().readAllBytes();
			String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
			String given = "";
			try
			{
				given = new String(Base64.getDecoder().decode(auth.replaceFirst("(?i)^Basic\\s+", "").trim()), StandardCharsets.UTF_8);
			}
			catch (IllegalArgumentException e)
			{
				// not base64: refused below
			}
			if (!auth.regionMatches(true, 0, "Basic ", 0, 6) || !credentials.equals(given))
			{
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"GLIPS stand-in server\"");
				throw new Fail(401, "Authentication required");
			}
			route(ex, body, ex.getRequestURI().getPath().split("/", -1));
		}
		catch (Fail f)
		{
			reply(ex, f.code, TEXT, f.getMessage());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			reply(ex, 500, TEXT, "stand-in error: " + e);
		}
		finally
		{
			ex.close();
		}
	}

	private void route(HttpExchange ex, byte[] body, String[] s) throws Exception
	{
		String method = ex.getRequestMethod();
		String op = (s.length > 2 ? s[1] + "/" + s[2] : "") + " " + method;
		String a3 = s.length > 3 ? s[3] : "";
		String a4 = s.length > 4 ? s[4] : "";
		Map<String, String> query = form(String.valueOf(ex.getRequestURI().getRawQuery()).getBytes());
		switch (op)
		{
			case "stub/addright POST" ->
			{
				Map<String, String> f = form(body);
				f.putAll(query);
				if (f.getOrDefault("id", "").isBlank())
					throw new Fail(400, "id is required");
				addRight(f.get("id"), f.getOrDefault("tool", TOOL), f.getOrDefault("name", "Right " + f.get("id")), f.getOrDefault("type", "Renewable"));
				reply(ex, 200, TEXT, "right=" + f.get("id"));
			}
			case "apis/getprogramdata GET" -> programData(ex, a3);
			case "apis/getfile GET" -> getFile(ex, a3, String.join("/", Arrays.copyOfRange(s, Math.min(4, s.length), s.length)));
			case "apis/run POST" -> run(ex, a3, a4, body);
			case "apis/log GET" -> log(ex, query.getOrDefault("key", ""), query.getOrDefault("log_id", ""), query.getOrDefault("offset", ""));
			case "apis/getrights GET" -> rightsList(ex, a3);
			case "apis/associate POST" -> associate(ex, form(body));
			case "apis/getprogramkey POST" -> programKey(ex, a3, a4);
			case "apis/setprogram POST" -> setProgram(ex, a3, a4, s.length > 5 ? s[5] : "");
			case "apis/createprogram POST" -> createProgram(ex, form(body));
			case "apis/getsupportedfeatures GET" -> reply(ex, 200, XML, features());
			case "apis/getRulesSet GET" -> rulesSets(ex, a3);
			case "apis/setrulesset POST" -> setRulesSet(ex, form(body));
			case "apis/getlastcheckerresult GET" -> reply(ex, 200, TEXT, Files.readString(existing(files(program(a3), a3), "checker.log")));
			case "apis/justify POST" -> justify(ex, form(body));
			case "apis/getlocalrights POST" -> throw new Fail(403, "no local rights: this server grants none");
			case "apis/sendlog POST" -> sendLog(ex, multipart(ex, body));
			default -> throw new Fail(404, "not found: " + method + " " + ex.getRequestURI());
		}
	}

	private static void reply(HttpExchange ex, int code, String type, String text)
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
		try
		{
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
			ex.getResponseBody().write(bytes);
		}
		catch (IOException e)
		{
			System.out.println("  reply not sent: " + e);
		}
	}

	/** Parses an application/x-www-form-urlencoded body (the CakePHP-style data[..][..] fields). */
	private static Map<String, String> form(byte[] body)
	{
		Map<String, String> f = new LinkedHashMap<>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				f.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return f;
	}

	/** Parses a multipart/form-data body into its parts by field name. */
	private static Map<String, byte[]> multipart(HttpExchange ex, byte[] body)
	{
		Map<String, byte[]> parts = new HashMap<>();
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
		byte[] delimiter = ("--" + (b.find() ? b.group(1) : "\u0000")).getBytes(StandardCharsets.ISO_8859_1);
		for (int p = indexOf(body, delimiter, 0), next; p >= 0; p = next)
		{
			int start = p + delimiter.length;
			next = indexOf(body, delimiter, start);
			if (next < 0 || body[start] == '-')
				break;
			int end = next - (next >= 2 && body[next - 2] == '\r' ? 2 : 1);
			int headers = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int skip = 4;
			if (headers < 0 || headers > end)
			{
				headers = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
				skip = 2;
			}
			Matcher n = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(headers < 0 || headers > end ? "" : new String(body, start, headers - start, StandardCharsets.UTF_8));
			if (n.find())
				parts.put(n.group(1), Arrays.copyOfRange(body, headers + skip, Math.max(end, headers + skip)));
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] what, int from)
	{
		outer:
		for (int i = from; i <= data.length - what.length; i++)
		{
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Map<String, byte[]> unzip(byte[] zip) throws IOException
	{
		Map<String, byte[]> entries = new LinkedHashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)))
		{
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
				if (!e.isDirectory())
					entries.put(e.getName(), in.readAllBytes());
		}
		return entries;
	}

	// ---------------------------------------------------------------- programs

	/** Resolves rel under base, or null when it would leave base. */
	private static Path inside(Path base, String rel)
	{
		Path p = base.resolve(rel.replace('\\', '/').replaceAll("^/+", "")).normalize();
		return p.startsWith(base.normalize()) && !p.equals(base.normalize()) ? p : null;
	}

	/** An existing regular file rel under base, else a 404 failure. */
	private static Path existing(Path base, String rel) throws Fail
	{
		Path p = inside(base, rel);
		if (p == null || !Files.isRegularFile(p))
			throw new Fail(404, "no such file: " + rel);
		return p;
	}

	/** The files folder of a program whose properties were read (so its key is valid). */
	private Path files(Properties program, String key)
	{
		return data.resolve(key).resolve("files");
	}

	/** The properties of a program, else a 404 failure. */
	private Properties program(String key) throws IOException, Fail
	{
		Path file = KEY.matcher(key == null ? "" : key).matches() ? data.resolve(key).resolve("program.properties") : null;
		if (file == null || !Files.isRegularFile(file))
			throw new Fail(404, "unknown program " + key);
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8))
		{
			p.load(r);
		}
		return p;
	}

	private synchronized void save(String key, Properties p) throws IOException
	{
		Files.createDirectories(data.resolve(key).resolve("files"));
		try (Writer w = Files.newBufferedWriter(data.resolve(key).resolve("program.properties"), StandardCharsets.UTF_8))
		{
			p.store(w, "GLIPS stand-in server program");
		}
	}

	/**
	 * Returns the key of the program whose property name is value, creating that program with
	 * the given fields when none has it (name null: always a new program).
	 */
	private synchronized String program(String name, String value, String project, String program, String type, String description)
			throws IOException, Fail
	{
		try (Stream<Path> dirs = Files.list(data))
		{
			for (Path d : dirs.sorted().collect(Collectors.toList()))
				if (name != null && Files.isRegularFile(d.resolve("program.properties"))
						&& value.equals(program(d.getFileName().toString()).getProperty(name)))
					return d.getFileName().toString();
		}
		if (project.isEmpty() || program.isEmpty())
			throw new Fail(400, "project and program are required");
		String key;
		do
			key = String.format("P%08X", random.nextInt());
		while (Files.exists(data.resolve(key)));
		Properties p = new Properties();
		p.setProperty("customer", user);
		p.setProperty("project", project);
		p.setProperty("program", program);
		p.setProperty("type", type);
		p.setProperty("description", description);
		if (name != null)
			p.setProperty(name, value);
		save(key, p);
		return key;
	}

	private void programData(HttpExchange ex, String key) throws IOException
	{
		Properties p;
		try
		{
			p = program(key);
		}
		catch (Fail f)
		{
			// not XML: the client reports a bad program code
			reply(ex, 200, TEXT, "Unknown program code " + key);
			return;
		}
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<programdata>\n<key>" + key + "</key>\n");
		for (String n : new String[] {"customer", "project", "program", "type", "description"})
			x.append('<').append(n).append('>').append(esc(p.getProperty(n, ""))).append("</").append(n).append(">\n");
		x.append("<files>\n");
		Path f = files(p, key);
		try (Stream<Path> all = Files.isDirectory(f) ? Files.walk(f) : Stream.empty())
		{
			for (Path q : all.filter(Files::isRegularFile).sorted().collect(Collectors.toList()))
				x.append("<file>").append(esc(f.relativize(q).toString().replace('\\', '/'))).append("</file>\n");
		}
		reply(ex, 200, XML, x.append("</files>\n</programdata>\n").toString());
	}

	private void getFile(HttpExchange ex, String key, String path) throws IOException, Fail
	{
		Path f = existing(files(program(key), key), path);
		System.out.println("GET " + ex.getRequestURI() + " -> 200");
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, Files.size(f) == 0 ? -1 : Files.size(f));
		Files.copy(f, ex.getResponseBody());
	}

	private void programKey(HttpExchange ex, String guid, String localCode) throws IOException, Fail
	{
		if (!localCode.matches("L[0-9]+"))
			throw new Fail(400, "not a local program code: " + localCode);
		String key = program("localcode", guid + "/" + localCode, "local", localCode, "", "created from local code " + localCode);
		reply(ex, 200, TEXT, "programkey=\"" + key + "\"");
	}

	private void setProgram(HttpExchange ex, String project, String program, String type) throws IOException, Fail
	{
		String key = program("id", project + "/" + program + "/" + type, project, program, type, "");
		reply(ex, 200, TEXT, "programkey=\"" + key + "\"");
	}

	private void createProgram(HttpExchange ex, Map<String, String> f) throws IOException, Fail
	{
		String key = program(null, null, f.getOrDefault("data[Data][project]", ""), f.getOrDefault("data[Data][program]", ""),
				f.getOrDefault("data[Data][type]", ""), f.getOrDefault("data[Data][description]", ""));
		reply(ex, 200, TEXT, "programkey=\"" + key + "\"");
	}

	private void justify(HttpExchange ex, Map<String, String> f) throws IOException, Fail
	{
		String key = f.get("data[Checker][key]");
		program(key);
		StringBuilder line = new StringBuilder("rule_id=" + f.get("data[Checker][rule_id]") + "\tvariables=" + f.get("data[Checker][variables]")
				+ "\tmessage=" + f.get("data[Checker][message]"));
		for (int i = 0; f.containsKey("data[Checker][entities][" + i + "][name]"); i++)
		{
			String e = "data[Checker][entities][" + i + "]";
			line.append("\tentity=" + f.get(e + "[name]") + "|" + f.get(e + "[location]") + "|" + f.get(e + "[message]"));
		}
		append(data.resolve(key).resolve("justifications.txt"), (line.toString().replaceAll("[\r\n]", " ") + "\n").getBytes(StandardCharsets.UTF_8));
		reply(ex, 200, TEXT, "justified");
	}

	private void sendLog(HttpExchange ex, Map<String, byte[]> parts) throws IOException, Fail
	{
		String uuid = new String(parts.getOrDefault("data[Program][uuid]", new byte[0]), StandardCharsets.UTF_8).replaceAll("[^A-Za-z0-9-]", "");
		byte[] log = unzip(parts.getOrDefault("data[Program][myfile]", new byte[0])).get("log");
		if (log == null)
			throw new Fail(400, "no log entry in data[Program][myfile]");
		Files.createDirectories(data.resolve("usage"));
		append(data.resolve("usage").resolve((uuid.isEmpty() ? "unknown" : uuid) + ".log"), log);
		reply(ex, 200, TEXT, "log received");
	}

	private synchronized void append(Path file, byte[] bytes) throws IOException
	{
		Files.write(file, bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	// ---------------------------------------------------------------- features, rights, rule sets

	private static String features()
	{
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<features>\n<types>\n");
		for (int i = 0; i < PLATFORMS.length; i++)
			x.append("<type><id>" + (i + 1) + "</id><name>" + PLATFORMS[i][1] + "</name><description>" + PLATFORMS[i][2] + "</description></type>\n");
		x.append("</types>\n<tools>\n<tool><id>1</id><name>" + TOOL + "</name><function>" + TOOL
				+ "</function><description>PLC Checker</description></tool>\n</tools>\n<actions>\n");
		for (int i = 0; i < PLATFORMS.length; i++)
			x.append("<action><id>" + (i + 1) + "</id><name>" + PLATFORMS[i][0] + "</name><function>Check " + PLATFORMS[i][2]
					+ " programs</function><description>PLC Checker for " + PLATFORMS[i][2] + "</description><exec>" + PLATFORMS[i][0]
					+ "</exec><type_id>" + (i + 1) + "</type_id><tool_id>1</tool_id></action>\n");
		return x.append("</actions>\n</features>\n").toString();
	}

	/** A right serves an exec when it names that exec or the tool owning every check. */
	private static boolean serves(String[] right, String exec)
	{
		return right != null && (right[1].equals(exec) || right[1].equals(TOOL));
	}

	private String[] right(String id)
	{
		return rights.stream().filter(r -> r[0].equals(id)).findFirst().orElse(null);
	}

	private void rightsList(HttpExchange ex, String exec)
	{
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rights>\n");
		for (String[] r : rights)
			if (serves(r, exec))
				x.append("<right><id>" + esc(r[0]) + "</id><tool>" + esc(r[1]) + "</tool><name>" + esc(r[2]) + "</name><type>" + esc(r[3])
						+ "</type></right>\n");
		reply(ex, 200, XML, x.append("</rights>\n").toString());
	}

	private void associate(HttpExchange ex, Map<String, String> f) throws IOException, Fail
	{
		String key = f.get("data[Data][key]");
		String action = f.getOrDefault("data[Data][action]", "");
		Properties p = program(key);
		if (right(f.get("data[Data][rightkey]")) == null || action.isEmpty())
			throw new Fail(403, "unknown right key " + f.get("data[Data][rightkey]"));
		synchronized (this)
		{
			p.setProperty("right." + action, f.get("data[Data][rightkey]"));
			save(key, p);
		}
		reply(ex, 200, TEXT, "associated");
	}

	/** The rule set folder of a tool, given by exec name or by program type. */
	private Path rulesDir(String tool)
	{
		for (String[] pf : PLATFORMS)
			if (pf[1].equals(tool) && !Files.isDirectory(data.resolve("rulesets").resolve(tool)))
				tool = pf[0];
		return tool.isEmpty() ? null : inside(data.resolve("rulesets"), tool);
	}

	private void rulesSets(HttpExchange ex, String tool) throws IOException
	{
		Map<String, List<Path>> byCategory = new LinkedHashMap<>();
		Path dir = rulesDir(tool);
		try (Stream<Path> all = dir != null && Files.isDirectory(dir) ? Files.walk(dir, 2) : Stream.empty())
		{
			for (Path q : all.filter(q -> q.toString().endsWith(".gqr")).sorted().collect(Collectors.toList()))
				byCategory.computeIfAbsent(q.getParent().equals(dir) ? "default" : q.getParent().getFileName().toString(), c -> new ArrayList<>()).add(q);
		}
		// the client reads childNodes by position: no whitespace but the one line break
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rules>");
		for (Map.Entry<String, List<Path>> c : byCategory.entrySet())
		{
			x.append("<rule><type>" + esc(c.getKey()) + "</type>\n<files>");
			for (Path q : c.getValue())
				x.append("<file><path>" + esc(data.resolve("rulesets").relativize(q).toString().replace('\\', '/')) + "</path>\n<name>"
						+ esc(q.getFileName().toString()) + "</name></file>");
			x.append("</files></rule>");
		}
		reply(ex, 200, XML, x.append("</rules>\n").toString());
	}

	private void setRulesSet(HttpExchange ex, Map<String, String> f) throws IOException, Fail
	{
		String key = f.get("data[Data][key]");
		Properties p = program(key);
		Path rules = existing(data.resolve("rulesets"), f.getOrDefault("data[Data][rules]", ""));
		Files.copy(rules, files(p, key).resolve(rules.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(rules, files(p, key).resolve("rules.gqr"), StandardCopyOption.REPLACE_EXISTING);
		synchronized (this)
		{
			p.setProperty("rules", f.get("data[Data][rules]"));
			save(key, p);
		}
		reply(ex, 200, TEXT, "rule set associated");
	}

	// ---------------------------------------------------------------- runs

	private void run(HttpExchange ex, String exec, String key, byte[] body) throws IOException, Fail
	{
		Properties p = program(key);
		if (Arrays.stream(PLATFORMS).noneMatch(pf -> pf[0].equals(exec)))
			throw new Fail(404, "unknown tool " + exec);
		// a run needs an associated right that still exists and serves this exec
		if (!serves(right(p.getProperty("right." + exec, "")), exec) && !serves(right(p.getProperty("right." + TOOL, "")), exec))
			throw new Fail(402, "Payment Required: no right associated to program " + key + " for " + exec);
		Map<String, byte[]> parts = multipart(ex, body);
		if (!parts.containsKey("data[Program][myfile]") || !parts.containsKey("data[Program][commandline]"))
			throw new Fail(400, "data[Program][myfile] and data[Program][commandline] are required");
		String commandLine = new String(parts.get("data[Program][commandline]"), StandardCharsets.UTF_8);
		Path files = files(p, key);
		Map<String, byte[]> uploaded = new LinkedHashMap<>();
		for (Map.Entry<String, byte[]> e : unzip(parts.get("data[Program][myfile]")).entrySet())
		{
			Path target = inside(files, e.getKey());
			if (target == null)
				continue;
			Files.createDirectories(target.getParent());
			Files.write(target, e.getValue());
			uploaded.put(files.relativize(target).toString().replace('\\', '/'), e.getValue());
		}
		int id = runCount.incrementAndGet();
		Path log = Files.createDirectories(data.resolve(key).resolve("runs")).resolve(id + ".log");
		Files.write(log, new byte[0]);
		runs.put(key + "/" + id, log);
		synchronized (this)
		{
			p.setProperty("lastcommandline", commandLine);
			save(key, p);
		}
		executor.execute(() ->
		{
			try (PrintStream out = new PrintStream(Files.newOutputStream(log, StandardOpenOption.APPEND), true, StandardCharsets.UTF_8))
			{
				new Checker(exec, files, uploaded, commandLine, out).run();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					Files.copy(log, files.resolve("checker.log"), StandardCopyOption.REPLACE_EXISTING);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				finished.add(log);
			}
		});
		String url = "/apis/log?key=" + key + "&log_id=" + id;
		reply(ex, 200, "text/html; charset=UTF-8", "<html><head>\n<meta http-equiv=\"refresh\" content=\"0; url=" + url
				+ "\">\n</head><body>run " + id + " of " + exec + " started</body></html>\n");
	}

	/** Streams a run's log from offset, holding the connection until the run ends. */
	private void log(HttpExchange ex, String key, String id, String offset) throws IOException, InterruptedException, Fail
	{
		Path file = runs.get(key + "/" + id);
		if (file == null && KEY.matcher(key).matches() && id.matches("[0-9]+"))
			finished.add(file = existing(data.resolve(key).resolve("runs"), id + ".log"));
		if (file == null)
			throw new Fail(404, "no such log");
		long pos = offset.matches("[0-9]{1,18}") ? Long.parseLong(offset) : 0;
		System.out.println("GET " + ex.getRequestURI() + " -> 200 (streaming)");
		ex.getResponseHeaders().set("Content-Type", TEXT);
		ex.sendResponseHeaders(200, 0);
		try (OutputStream out = ex.getResponseBody(); RandomAccessFile f = new RandomAccessFile(file.toFile(), "r"))
		{
			byte[] buffer = new byte[8192];
			// the flag is read before the length: once the run is done, the file is complete
			for (boolean done = finished.contains(file); pos < f.length() || !done; done = finished.contains(file))
			{
				if (pos >= f.length())
				{
					Thread.sleep(100);
					continue;
				}
				f.seek(pos);
				int n = f.read(buffer, 0, (int) Math.min(buffer.length, f.length() - pos));
				out.write(buffer, 0, n);
				out.flush();
				pos += n;
			}
		}
	}

	// ---------------------------------------------------------------- the stand-in checker

	/**
	 * Stand-in checker (the vendor's checkers can't be had). From the uploaded sources it builds a
	 * small model per platform (blocks, routines, sections with their lines and declared
	 * variables), writes the {@code type=} element lines the rslogix5000, step5, step7 and
	 * tiaportal result builders read, then applies each enabled rule of the .gqr: an
	 * {@code expression} attribute is a regular expression searched in the code lines (or a filter
	 * part {@code +(re)}, ignoring case, or {@code +[re]}), a
	 * {@code minLength}/{@code maxLength} attribute bounds the declared variable names. Each
	 * finding is a {@code rule=<n>; errno=..; location=..} line, n being the rule's number in
	 * document order (the id the result builder gives it), and each rule ends with a counter line.
	 */
	static final class Checker
	{
		private static final Set<String> VALUED = Set.of("--rules", "--symbols", "--config", "--dif");
		private static final Pattern VAR_START = Pattern.compile("^\\s*(VAR\\w*|STRUCT)\\b", Pattern.CASE_INSENSITIVE);
		private static final Pattern VAR_END = Pattern.compile("^\\s*END_(VAR|STRUCT)\\b", Pattern.CASE_INSENSITIVE);
		private static final Pattern DECL = Pattern.compile("^\\s*\"?([A-Za-z_]\\w*)\"?\\s*(?::(?!=)|\\bOF\\b|\\bAT\\b)");
		private static final Pattern XML_VAR = Pattern.compile("<(?:variables?|Member)\\s[^>]*?\\bname=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
		private static final Pattern POU = Pattern.compile("^\\s*(?:PROGRAM|FUNCTION_BLOCK|FUNCTION)\\s+(\\w+)|<pou\\s+name=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
		private static final Pattern S7_HEADER = Pattern.compile(
				"^\\s*(?i:(FUNCTION_BLOCK|FUNCTION|ORGANIZATION_BLOCK|DATA_BLOCK|TYPE))\\s+(?:\"([^\"]+)\"|(FB|FC|OB|DB|UDT|SFB|SFC)\\s*(\\d+)\\b|(\\w+))");
		private static final Pattern TIA_BLOCK = Pattern.compile("<SW\\.Blocks\\.(FB|FC|OB|GlobalDB|InstanceDB|ArrayDB)\\b");
		private static final Pattern TIA_NAME = Pattern.compile("<Name>([^<]+)</Name>");
		private static final Pattern TIA_NUMBER = Pattern.compile("<Number>(\\d+)</Number>");
		private static final Pattern S5_HEADER = Pattern.compile("^\\s*(PB|FB|SB|OB|DB|FX|DX)\\s*(\\d+)\\s*$");
		private static final Pattern S5_NAME = Pattern.compile("^\\s*NAME\\s*:\\s*(\\S+)");
		private static final Pattern ASC = Pattern.compile("^\\s*\\d+,(.+?)\\s+(FB|FC|OB|DB|UDT|SFB|SFC|VAT)\\s+(\\d+)\\b");
		private static final Pattern SEQ = Pattern.compile("^\\s*(PB|FB|SB|OB|DB|FX|DX)\\s*(\\d+)\\s+(\\S+)");
		private static final Pattern NETWORK = Pattern.compile("^\\s*(NETWORK|SEGMENT)\\b", Pattern.CASE_INSENSITIVE);
		private static final Pattern L5K = Pattern.compile("^\\s*(CONTROLLER|DATATYPE|ADD_ON_INSTRUCTION_DEFINITION|PROGRAM|TASK|ROUTINE|ST_ROUTINE|FBD_ROUTINE"
				+ "|SFC_ROUTINE|TAG|PARAMETERS|LOCAL_TAGS|END_\\w+)\\b\\s*(\\w*)(.*)$");
		private static final Pattern ROUTINE_NAMES = Pattern.compile("(Main|Fault)RoutineName\\s*:=\\s*\"?(\\w+)");
		private static final Pattern XEF_PROGRAM = Pattern.compile("<identProgram\\b([^>]*)>");
		private static final Pattern XEF_FB = Pattern.compile("<FBSource\\b[^>]*\\bnameOfFBType=\"([^\"]+)\"");
		private static final Pattern XEF_APP = Pattern.compile("<contentHeader\\b[^>]*\\bname=\"([^\"]+)\"");

		private final String exec;
		private final Path files;
		private final Map<String, byte[]> uploaded;
		private final String commandLine;
		private final PrintStream log;
		private final List<Unit> units = new ArrayList<>();
		private final Set<String> elements = new LinkedHashSet<>();
		private final Map<String, String> symbols = new HashMap<>();
		private final StringBuilder report = new StringBuilder();

		Checker(String exec, Path files, Map<String, byte[]> uploaded, String commandLine, PrintStream log)
		{
			this.exec = exec;
			this.files = files;
			this.uploaded = uploaded;
			this.commandLine = commandLine;
			this.log = log;
		}

		/** One checked piece of source (block, routine, section, POU or file) of one platform family. */
		private static final class Unit
		{
			final String family;
			final String file;
			String type;
			String name;
			String address;
			/** The task (pl7, unity), or the program or add-on owning a routine (l5k). */
			String task;
			String owner;
			String app;
			int network;
			final List<String> code = new ArrayList<>();
			final List<int[]> at = new ArrayList<>();
			final List<String> vars = new ArrayList<>();
			final List<Integer> varAt = new ArrayList<>();

			Unit(String family, String file)
			{
				this.family = family;
				this.file = file;
			}

			void add(String line, int n)
			{
				code.add(line);
				at.add(new int[] {n, network});
			}

			/** The location tokens of a line, in the form the platform's LocationHelper resolves. */
			String where(int line, int net)
			{
				String here = file + ":" + line;
				return switch (family)
				{
					case "s5" -> "location=" + (name == null ? type == null ? here : type + address : type == null ? name : name + " (" + type + address + ")")
							+ "; network=" + net;
					case "s7" -> "location=" + (name == null ? here : address == null ? name : name + " (" + type + address + ")") + "; network=" + net;
					case "l5k" -> "type=routine; name=" + name + "; " + ("program".equals(owner) ? "program=" : "addon=") + task + "; location=" + task
							+ "." + name + " line " + line;
					case "pl7" -> "location=" + (name == null ? here : task + " - " + name + " - " + line);
					case "unity" -> "location=" + (name == null ? here : app + "-" + task + "-" + name + "-" + line);
					default -> "location=" + (name == null ? here : name + " (" + here + ")");
				};
			}

			/** The location tokens of a declared variable (for l5k, the tag's own tokens). */
			String varWhere(String v, int line)
			{
				return !"l5k".equals(family) ? where(line, 0) : switch (type)
				{
					case "program" -> "type=programtag; program=" + name + "; name=" + v + "; varlocation=TASK--" + name + "-" + v + "; location=" + name;
					case "add_on" -> "type=addontag; addon=" + name + "; name=" + v + "; varlocation=ADDON-" + name + "-" + v + "; location=" + name;
					default -> "type=controllertag; name=" + v + "; varlocation=VARIABLE-" + v + "; location=" + file + ":" + line;
				};
			}

			/** The element line of a STEP 5 / STEP 7 / TIA Portal block, or null. */
			String element()
			{
				if (type == null || "l5k".equals(family))
					return null;
				if ("s5".equals(family))
					return "type=" + type + ";address=" + address + (name != null ? ";name=" + name : "");
				return name == null ? null : "type=" + type + "; name=" + name + (address != null && !name.equals(type + address) ? "; address=" + address : "");
			}
		}

		void run() throws Exception
		{
			List<String> args = new ArrayList<>();
			for (Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(commandLine); m.find();)
				args.add(m.group(1) != null ? m.group(1) : m.group(2));
			// the checker's name, then its arguments: the deferred run reads the files to fetch from this line (TAB-separated)
			log.println("INFO:Command line = " + exec + "\t" + String.join("\t", args));
			log.println("Progress : 5 %");
			String rules = null;
			List<String> inputs = new ArrayList<>();
			for (int i = 0; i < args.size(); i++)
			{
				String a = args.get(i);
				if (VALUED.contains(a) && i + 1 < args.size())
				{
					String value = args.get(++i);
					if (a.equals("--rules"))
						rules = value;
					else if (a.equals("--symbols"))
						readSymbols(text(load(value)));
				}
				else if (!a.startsWith("-"))
					inputs.add(a);
			}
			for (String input : inputs)
			{
				byte[] bytes = load(input);
				if (bytes == null)
					log.println("ERROR:file not found: " + input);
				for (Map.Entry<String, byte[]> e : bytes == null ? Set.<Map.Entry<String, byte[]>>of() : expand(input, bytes).entrySet())
					parse(e.getKey(), text(e.getValue()).split("\r?\n|\r", -1));
			}
			log.println("Progress : 40 %");
			units.forEach(u -> elements.add(u.element()));
			elements.remove(null);
			elements.forEach(log::println);
			log.println("Progress : 50 %");
			byte[] gqr = rules == null ? null : load(rules);
			if (gqr == null)
				log.println("ERROR:rule set not found: " + rules);
			else
			{
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				f.setFeature("http://xml.org/sax/features/external-general-entities", false);
				check(f.newDocumentBuilder().parse(new ByteArrayInputStream(gqr)).getDocumentElement(), new int[] {0}, false);
			}
			log.println("Progress : 90 %");
			Files.writeString(files.resolve("glips-report.txt"), "GLIPS stand-in checker report (" + exec + ")\n" + report);
			log.println("filegenerated=glips-report.txt");
			log.println("Progress : 100 %");
		}

		/** An uploaded file, else a file the program already holds. */
		private byte[] load(String name) throws IOException
		{
			Path p = inside(files, name);
			return uploaded.containsKey(name) ? uploaded.get(name) : p != null && Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
		}

		/** A zip (isagraf .zip, unity .zef, tiaportal .zip) gives its entries, nested zips too. */
		private static Map<String, byte[]> expand(String name, byte[] bytes) throws IOException
		{
			Map<String, byte[]> out = new LinkedHashMap<>();
			if (bytes.length > 3 && bytes[0] == 'P' && bytes[1] == 'K' && bytes[2] == 3 && bytes[3] == 4)
				for (Map.Entry<String, byte[]> e : unzip(bytes).entrySet())
					out.putAll(expand(name + "/" + e.getKey(), e.getValue()));
			else
				out.put(name, bytes);
			return out;
		}

		private static String text(byte[] bytes)
		{
			String s;
			try
			{
				s = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes == null ? new byte[0] : bytes)).toString();
			}
			catch (CharacterCodingException e)
			{
				s = new String(bytes, StandardCharsets.ISO_8859_1);
			}
			return s.startsWith("\uFEFF") ? s.substring(1) : s;
		}

		/** STEP 7 .ASC and STEP 5 .SEQ symbol tables: block to symbol and back. */
		private void readSymbols(String text)
		{
			for (String line : text.split("\r?\n|\r"))
			{
				Matcher a = ASC.matcher(line);
				Matcher s = SEQ.matcher(line);
				String[] b = a.find() ? new String[] {a.group(2) + a.group(3), a.group(1).trim()} : s.find() ? new String[] {s.group(1) + s.group(2), s.group(3)} : null;
				if (b != null)
				{
					symbols.put(b[0], b[1]);
					symbols.put(b[1].toUpperCase(), b[0]);
				}
			}
		}

		private Unit unit(String family, String file)
		{
			Unit u = new Unit(family, file);
			units.add(u);
			return u;
		}

		private void parse(String file, String[] lines)
		{
			switch (exec)
			{
				case "rockwellqual" -> parseL5k(file, lines);
				case "pl7qual" -> parseFef(file, lines);
				case "unityqual" -> parseXef(file, lines);
				case "s5qual" -> parseBlocks("s5", file, lines);
				case "s7qual", "tiaportalqual" -> parseBlocks("s7", file, lines);
				default -> parseGeneric(file, lines);
			}
		}

		/** Records a declaration of line n in u; depth[0] counts the open VAR/STRUCT sections. */
		private static void declare(Unit u, String line, int n, int[] depth)
		{
			Matcher m = XML_VAR.matcher(line);
			boolean found = m.find();
			if (!found && VAR_START.matcher(line).find())
				depth[0]++;
			else if (!found && VAR_END.matcher(line).find())
				depth[0] = Math.max(0, depth[0] - 1);
			else if (found || depth[0] > 0 && (m = DECL.matcher(line)).find())
			{
				u.vars.add(m.group(1));
				u.varAt.add(n);
			}
		}

		/** codesys, isagraf, plcopen, smc: POUs of ST/IL text or PLCopen XML, else the file. */
		private void parseGeneric(String file, String[] lines)
		{
			Unit u = unit("generic", file);
			int[] depth = {0};
			for (int i = 0; i < lines.length; i++)
			{
				Matcher m = POU.matcher(lines[i]);
				if (m.find())
				{
					u = unit("generic", file);
					u.name = m.group(1) != null ? m.group(1) : m.group(2);
				}
				declare(u, lines[i], i + 1, depth);
				u.add(lines[i], i + 1);
			}
		}

		/** STEP 5 (text .s5d), STEP 7 (AWL, SCL, GR7, S7) and TIA Portal (SCL, Openness XML) blocks. */
		private void parseBlocks(String family, String file, String[] lines)
		{
			Unit u = unit(family, file);
			int[] depth = {0};
			for (int i = 0; i < lines.length; i++)
			{
				String line = lines[i];
				Matcher m;
				if ("s5".equals(family) && (m = S5_HEADER.matcher(line)).find())
				{
					u = unit(family, file);
					u.type = m.group(1);
					u.address = m.group(2);
					u.name = symbols.get(u.type + u.address);
				}
				else if ("s7".equals(family) && (m = S7_HEADER.matcher(line)).find())
				{
					u = unit(family, file);
					u.type = m.group(3) != null ? m.group(3) : switch (m.group(1).toUpperCase())
					{
						case "FUNCTION_BLOCK" -> "FB";
						case "FUNCTION" -> "FC";
						case "ORGANIZATION_BLOCK" -> "OB";
						case "DATA_BLOCK" -> "DB";
						default -> "UDT";
					};
					u.address = m.group(4);
					u.name = m.group(4) != null ? symbols.getOrDefault(u.type + u.address, u.type + u.address) : m.group(2) != null ? m.group(2) : m.group(5);
					String block = symbols.getOrDefault(u.name.toUpperCase(), "");
					u.address = u.address == null && block.startsWith(u.type) ? block.substring(u.type.length()) : u.address;
				}
				else if ("s7".equals(family) && (m = TIA_BLOCK.matcher(line)).find())
				{
					u = unit(family, file);
					u.type = m.group(1).endsWith("DB") ? "DB" : m.group(1);
				}
				if (u.type != null && u.name == null && (m = ("s5".equals(family) ? S5_NAME : TIA_NAME).matcher(line)).find())
					u.name = m.group(1).trim();
				if (u.type != null && u.address == null && (m = TIA_NUMBER.matcher(line)).find())
					u.address = m.group(1);
				if (NETWORK.matcher(line).find())
					u.network++;
				declare(u, line, i + 1, depth);
				u.add(line, i + 1);
			}
		}

		/** RSLogix 5000 .L5K: controller, data types, add-ons, tags, programs, routines, tasks. */
		private void parseL5k(String file, String[] lines)
		{
			Unit controller = unit("l5k", file);
			controller.type = "controller";
			Unit scope = controller;
			Unit routine = null;
			String block = null;
			String task = null;
			String main = "";
			String fault = "";
			for (int i = 0; i < lines.length; i++)
			{
				String line = lines[i];
				Matcher m = L5K.matcher(line);
				String keyword = m.find() ? m.group(1) : "";
				String name = keyword.isEmpty() ? "" : m.group(2);
				Matcher d = DECL.matcher(line);
				switch (keyword)
				{
					case "" ->
					{
						if ("TAG".equals(block) && d.find())
						{
							scope.vars.add(d.group(1));
							scope.varAt.add(i + 1);
							elements.add(scope.varWhere(d.group(1), i + 1).replaceAll("; varlocation=.*", ""));
						}
						else if ("TASK".equals(block) && line.trim().matches("\\w+\\s*;"))
							elements.add("type=attachprogram2task; task=" + task + "; program=" + line.trim().replaceAll("\\s*;", ""));
						else if (routine != null)
							routine.add(line, i + 1);
					}
					case "CONTROLLER" -> elements.add("type=controller; name=" + name);
					case "DATATYPE" -> elements.add("type=" + (m.group(3).contains("StringFamily") ? "string" : "userdefined") + "; name=" + name);
					case "ADD_ON_INSTRUCTION_DEFINITION", "PROGRAM" ->
					{
						scope = unit("l5k", file);
						scope.type = keyword.equals("PROGRAM") ? "program" : "add_on";
						scope.name = name;
						main = keyword.equals("PROGRAM") ? "" : "Logic";
						fault = "";
						elements.add("type=" + scope.type + "; name=" + name);
					}
					case "TASK" ->
					{
						task = name;
						block = "TASK";
						elements.add("type=task; name=" + name);
					}
					case "TAG", "PARAMETERS", "LOCAL_TAGS" -> block = "TAG";
					case "ROUTINE", "ST_ROUTINE", "FBD_ROUTINE", "SFC_ROUTINE" ->
					{
						routine = unit("l5k", file);
						routine.name = name;
						routine.owner = scope.type;
						routine.task = scope.name;
						String language = keyword.equals("ROUTINE") ? "ld" : keyword.substring(0, keyword.indexOf('_')).toLowerCase();
						elements.add("type=routine; name=" + name + "; " + ("program".equals(scope.type) ? "program=" : "addon=") + scope.name
								+ "; language=" + language + "; kind=" + (name.equals(main) ? "first" : name.equals(fault) ? "fault" : "others"));
					}
					case "END_PROGRAM", "END_ADD_ON_INSTRUCTION_DEFINITION" -> scope = controller;
					default ->
					{
						block = keyword.endsWith("ROUTINE") ? block : null;
						routine = keyword.endsWith("ROUTINE") ? null : routine;
					}
				}
				for (Matcher a = ROUTINE_NAMES.matcher(line); scope.type.equals("program") && a.find();)
				{
					main = a.group(1).equals("Main") ? a.group(2) : main;
					fault = a.group(1).equals("Fault") ? a.group(2) : fault;
				}
			}
		}

		/** PL7 Pro .FEF: [SOURCE_UNIT] sections (MAST/FAST sections, SRs, grafcet, DFBs, events). */
		private void parseFef(String file, String[] lines)
		{
			Unit u = unit("pl7", file);
			int[] depth = {0};
			for (int i = 0; i < lines.length; i++)
			{
				String t = lines[i].trim();
				String value = t.substring(t.indexOf('=') + 1).trim();
				if (t.startsWith("[") && t.endsWith("]"))
					u = unit("pl7", file);
				else if (t.startsWith("NAME =") && u.name == null)
				{
					u.name = value.replaceAll("^\\[(.*)\\]$", "$1");
					u.task = u.task == null ? "MAST" : u.task;
				}
				else if (t.startsWith("SU_TYPE =") && value.equals("F_B"))
					u.task = "DFB";
				else if (t.startsWith("FUNCTION_BLOCK "))
				{
					u.task = "DFB";
					u.name = t.substring(15).trim();
				}
				else if (t.startsWith("ADDRESS ="))
				{
					String a = value.toUpperCase();
					u.task = a.startsWith("FAST") ? "FAST" : a.startsWith("EVT") ? "DFB" : "MAST";
					for (String g : new String[] {"PRL", "CHART", "POST"})
						u.name = a.startsWith("MAST " + g) ? "GRAFCET_" + g : u.name;
					u.name = a.startsWith("MAST XM") ? "GRAFCET_XM" + value.substring(7) : u.name;
				}
				declare(u, lines[i], i + 1, depth);
				u.add(lines[i], i + 1);
			}
		}

		/** Unity Pro .XEF (or the unitpro.xef of a .ZEF): sections by task, DFB types, variables. */
		private void parseXef(String file, String[] lines)
		{
			Unit u = unit("unity", file);
			String app = "Station";
			int[] depth = {0};
			for (int i = 0; i < lines.length; i++)
			{
				String line = lines[i];
				Matcher m;
				if ((m = XEF_APP.matcher(line)).find())
					app = m.group(1).replace('-', '_');
				if ((m = XEF_PROGRAM.matcher(line)).find())
				{
					Map<String, String> a = new HashMap<>();
					for (Matcher kv = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(m.group(1)); kv.find();)
						a.put(kv.group(1), kv.group(2));
					u = unit("unity", file);
					u.name = a.getOrDefault("name", "?");
					String type = a.getOrDefault("type", "");
					u.task = !a.getOrDefault("task", "").isEmpty() ? a.get("task") : type.equals("Evt") ? "EVIO" : type.equals("Timer") ? "EVTIMER" : "MAST";
				}
				else if ((m = XEF_FB.matcher(line)).find())
				{
					u = unit("unity", file);
					u.name = m.group(1);
					u.task = "DFB";
				}
				else if (line.contains("<dataBlock"))
					u = unit("unity", file);
				u.app = app;
				declare(u, line, i + 1, depth);
				u.add(line, i + 1);
			}
		}

		/** Walks the rule set in document order, numbering the elements as the result builder does. */
		private void check(Element e, int[] number, boolean disabled)
		{
			int id = ++number[0];
			boolean off = disabled || "false".equals(e.getAttribute("enabled"));
			if (!off && (e.hasAttribute("expression") || e.hasAttribute("minLength") || e.hasAttribute("maxLength")))
				apply(e, id);
			for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
				if (c instanceof Element)
					check((Element) c, number, off);
		}

		private void apply(Element rule, int id)
		{
			int checked = 0;
			int failed = 0;
			String expression = rule.getAttribute("expression");
			Pattern p = null;
			try
			{
				// The rules editor writes a filter part: +(re) ignores case, +[re] does not
				Matcher f = Pattern.compile("^[+-]([(\\[])(.*)[)\\]]$").matcher(expression);
				p = expression.isEmpty() ? null : f.matches()
						? Pattern.compile(f.group(2), "(".equals(f.group(1)) ? Pattern.CASE_INSENSITIVE : 0)
						: Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
			}
			catch (PatternSyntaxException x)
			{
				log.println("Warning : rule " + id + " expression is not a regular expression: " + expression);
			}
			int min = number(rule.getAttribute("minLength"), Integer.MIN_VALUE);
			int max = number(rule.getAttribute("maxLength"), Integer.MAX_VALUE);
			boolean lengths = rule.hasAttribute("minLength") || rule.hasAttribute("maxLength");
			int mark = report.length();
			for (Unit u : units)
			{
				for (int k = 0; p != null && k < u.code.size(); k++, checked++)
				{
					Matcher m = p.matcher(u.code.get(k));
					if (!m.find())
						continue;
					failed++;
					String found = m.groupCount() > 0 && m.group(1) != null ? m.group(1) : m.group().matches("\\w+") ? m.group() : "";
					emit(rule, id, "EXPRESSION_MATCHED", u.where(u.at.get(k)[0], u.at.get(k)[1]), found, u.code.get(k).trim(),
							"'" + m.group().trim() + "' matches " + expression);
				}
				for (int k = 0; lengths && k < u.vars.size(); k++, checked++)
				{
					String v = u.vars.get(k);
					if (v.length() >= min && v.length() <= max)
						continue;
					failed++;
					emit(rule, id, v.length() < min ? "NAME_TOO_SHORT" : "NAME_TOO_LONG", u.varWhere(v, u.varAt.get(k)), v, "",
							"name '" + v + "' has " + v.length() + " characters, expected " + (v.length() < min ? "at least " + min : "at most " + max));
				}
			}
			log.println("rule=" + id + "; matchCount=" + checked + "; failCount=" + failed);
			report.insert(mark, "rule " + id + " (" + rule.getAttribute("id") + ") " + rule.getAttribute("name") + ": " + failed + " of " + checked + "\n");
		}

		private static int number(String s, int otherwise)
		{
			try
			{
				return Integer.parseInt(s.trim());
			}
			catch (NumberFormatException e)
			{
				return otherwise;
			}
		}

		/** Writes one finding; a rule with its own errorMessage gets no message token (the builder uses the rule's). */
		private void emit(Element rule, int id, String errno, String where, String variable, String str, String message)
		{
			StringBuilder line = new StringBuilder("rule=" + id + "; errno=" + errno + "; " + where + "; variable=" + clean(variable));
			if (!str.isEmpty())
				line.append("; str=" + clean(str.length() > 120 ? str.substring(0, 120) : str));
			if (rule.getAttribute("errorMessage").isEmpty())
				line.append("; message=" + clean((rule.getAttribute("name").isEmpty() ? "" : rule.getAttribute("name") + ": ") + message));
			if (!rule.getAttribute("severity").isEmpty())
				line.append("; severity=" + rule.getAttribute("severity"));
			log.println(line);
			report.append("  " + where.replaceAll(".*location=([^;]*).*", "$1") + ": " + message + "\n");
		}

		/** Keeps a value inside its token: no ';' (the token separator) and no line break. */
		private static String clean(String value)
		{
			return value.replace(';', ',').replaceAll("[\r\n]", " ").trim();
		}
	}
}
