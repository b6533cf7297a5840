/*
 * STAND-IN for the GLIPS checker executable (the G2G converter run by the launcher plug-in
 * fr.zallavel.glips.launcher.glips_glips). The real program can't be had. This one takes the same
 * command line as LaunchConfigurationDelegate builds:
 *     g2g --key <hex> --no-output [-L "dir"]... "file.glips"
 * refuses to run without a well-formed --key (it does not decode it), and checks the file with a
 * few plain rules of its own: unbalanced begin/is/declare/if/loop/case/record ... end, missing ';'
 * after an assignment, assignment to an undeclared name, "with" of a package found neither beside
 * the file nor in a -L folder, lines over 120 characters, trailing blanks.
 * Output (read by ActionThread): "Task=", "Subtask=", "Progress : N %" lines, then one line per
 * finding: error=<id> level=<fatal|error|warning|information> file=<path> line <n> column <c>
 * location=<n> : <c>. A refused run prints "error=<id> level=fatal". "quit" on stdin stops it.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GlipsChecker
{
	private static final int MAX_LENGTH = 120;
	private static final Pattern WORD = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*|[;()]");
	private static final Pattern DECLARATION = Pattern.compile("([A-Za-z_]\\w*(?:\\s*,\\s*[A-Za-z_]\\w*)*)\\s*:(?!=)");
	private static final Pattern ASSIGNMENT = Pattern.compile("\\s*:=");
	private static final Pattern WITH = Pattern.compile("^\\s*with\\s+([^;]*)", Pattern.CASE_INSENSITIVE);
	private static final Set<String> UNITS = Set.of("package", "procedure", "function", "task", "protected");
	private static final Set<String> CLOSED_BY_NAME = Set.of("if", "loop", "case", "record", "select");

	private final String path;
	private final List<File> folders = new ArrayList<>();
	private final List<String> code = new ArrayList<>();
	private int findings = 0;

	private GlipsChecker(String path)
	{
		this.path = path;
	}

	public static void main(String[] args) throws Exception
	{
		String key = null, file = null;
		List<String> libraries = new ArrayList<>();
		for (int i = 0; i < args.length; i++)
		{
			// Runtime.exec(String) passes the quotes of "-L \"dir\"" and "\"file\"" through.
			String arg = unquote(args[i]);
			if (arg.equals("--key") && i + 1 < args.length) key = args[++i];
			else if (arg.equals("-L") && i + 1 < args.length) libraries.add(unquote(args[++i]));
			else if (!arg.startsWith("--")) file = arg;
		}
		if (key == null || !key.matches("[0-9a-f]{52}"))
		{
			System.out.println("error=missing_or_malformed_key level=fatal");
			System.exit(2);
		}
		if (file == null || !new File(file).isFile())
		{
			System.out.println("error=no_source_file level=fatal");
			System.exit(2);
		}
		Thread quit = new Thread(GlipsChecker::watchQuit);
		quit.setDaemon(true);
		quit.start();

		GlipsChecker checker = new GlipsChecker(new File(file).getAbsolutePath());
		checker.folders.add(new File(checker.path).getParentFile());
		for (String library : libraries) checker.folders.add(new File(library));
		System.exit(checker.check() ? 1 : 0);
	}

	private static String unquote(String s)
	{
		return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
	}

	/** Stops at once when the launcher sends "quit" (cancel, or too many errors). */
	private static void watchQuit()
	{
		try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in)))
		{
			for (String line = in.readLine(); line != null; line = in.readLine())
			{
				if (line.trim().equals("quit"))
				{
					System.out.println("Aborted");
					System.exit(3);
				}
			}
		}
		catch (Exception e)
		{
			// stdin closed: keep checking
		}
	}

	/** @return true when an error was reported */
	private boolean check() throws Exception
	{
		List<String> lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.ISO_8859_1);
		System.out.println("Task=GLIPS check");
		System.out.println("Subtask=" + new File(path).getName());
		stripComments(lines);

		Set<String> declared = new HashSet<>();
		for (String text : code)
		{
			Matcher m = DECLARATION.matcher(text);
			while (m.find()) for (String name : m.group(1).split(",")) declared.add(name.trim().toLowerCase());
		}
		Deque<Open> open = new ArrayDeque<>();
		String first = null, previous = null;
		int errors = 0, depth = 0;
		for (int n = 0; n < lines.size(); n++)
		{
			String raw = lines.get(n), text = code.get(n);
			if (raw.length() > MAX_LENGTH) report("line_too_long", "warning", n, MAX_LENGTH);
			if (!raw.isEmpty() && Character.isWhitespace(raw.charAt(raw.length() - 1)))
				report("trailing_blank", "information", n, raw.replaceAll("\\s+$", "").length());

			Matcher with = WITH.matcher(text);
			if (with.find()) for (String unit : with.group(1).split(","))
			{
				if (unit.trim().matches("[A-Za-z_][\\w.]*") && !packageExists(unit.trim()))
					errors += report("unknown_package", "error", n, text.indexOf(unit.trim()));
			}
			String trimmed = text.trim();
			if (trimmed.contains(":=") && !trimmed.endsWith(";") && startsStatement(n + 1))
				errors += report("missing_semicolon", "error", n, text.replaceAll("\\s+$", "").length());

			Matcher words = WORD.matcher(text);
			while (words.find())
			{
				String word = words.group().toLowerCase(), next = nextWord(n, words.end());
				int column = words.start();
				if (word.equals("(")) depth++;
				if (word.equals(")")) depth--;
				if (first == null && Character.isLetter(word.charAt(0)))
				{
					// a statement "name := ..." assigns a name that must be declared ("name : type")
					first = word;
					if (ASSIGNMENT.matcher(text).region(words.end(), text.length()).lookingAt() && !declared.contains(word))
						errors += report("unknown_identifier", "error", n, column);
				}
				if (word.equals("end"))
				{
					String kind = CLOSED_BY_NAME.contains(next) ? next : "block";
					// an "if", "loop"... left open inside the block being closed is reported where it starts
					while (kind.equals("block") && !open.isEmpty() && !open.peek().kind.equals("block"))
					{
						Open unclosed = open.pop();
						errors += report("missing_end", "error", unclosed.line, unclosed.column);
					}
					if (open.isEmpty() || !open.peek().kind.equals(kind)) errors += report("unexpected_end", "error", n, column);
					else open.pop();
				}
				else if (CLOSED_BY_NAME.contains(word) && !"end".equals(previous))
				{
					open.push(new Open(word, n, column, true));
				}
				else if (word.equals("declare") || (word.equals("is") && UNITS.contains(first)
						&& !Set.of("new", "separate", "abstract", "null").contains(next)))
				{
					open.push(new Open("block", n, column, false));
				}
				else if (word.equals("begin"))
				{
					// "begin" goes with the "is" or "declare" before it, or opens a block of its own
					if (!open.isEmpty() && open.peek().kind.equals("block") && !open.peek().begun) open.peek().begun = true;
					else open.push(new Open("block", n, column, true));
				}
				if ((word.equals(";") && depth == 0) || Set.of("is", "begin", "then", "else", "loop", "declare", "do", "record").contains(word)) first = null;
				previous = word;
			}
			if (lines.size() > 9 && n % (lines.size() / 10) == 0) System.out.println("Progress : " + (100 * n / lines.size()) + " %");
		}
		for (Open unclosed : open) errors += report("missing_end", "fatal", unclosed.line, unclosed.column);
		System.out.println("Progress : 100 %");
		System.out.println(findings + " finding(s), " + errors + " error(s)");
		return errors > 0;
	}

	/** A construct waiting for its "end": "block" (is/declare/begin), "if", "loop", "case"... */
	private static final class Open
	{
		final String kind;
		final int line, column;
		boolean begun;

		Open(String kind, int line, int column, boolean begun)
		{
			this.kind = kind;
			this.line = line;
			this.column = column;
			this.begun = begun;
		}
	}

	/** Replaces comments (-- and (* *)) and string literals by blanks, keeping the columns. */
	private void stripComments(List<String> lines)
	{
		boolean inComment = false;
		for (String line : lines)
		{
			StringBuilder text = new StringBuilder(line);
			boolean inString = false;
			for (int i = 0; i < text.length(); i++)
			{
				char c = text.charAt(i);
				if (inComment)
				{
					if (c == '*' && i + 1 < text.length() && text.charAt(i + 1) == ')')
					{
						inComment = false;
						text.setCharAt(i + 1, ' ');
					}
					text.setCharAt(i, ' ');
				}
				else if (inString)
				{
					inString = c != '"';
					text.setCharAt(i, ' ');
				}
				else if (c == '"') inString = true;
				else if (line.startsWith("--", i))
				{
					text.setLength(i);
				}
				else if (line.startsWith("(*", i))
				{
					inComment = true;
					text.setCharAt(i, ' ');
				}
			}
			code.add(text.toString());
		}
	}

	private String nextWord(int line, int from)
	{
		for (int n = line; n < code.size(); n++, from = 0)
		{
			Matcher m = WORD.matcher(code.get(n));
			if (m.find(from)) return m.group().toLowerCase();
		}
		return "";
	}

	/** True when the next code line opens a new statement (an assignment or "end"). */
	private boolean startsStatement(int line)
	{
		for (int n = line; n < code.size(); n++)
		{
			String text = code.get(n).trim().toLowerCase();
			if (!text.isEmpty()) return text.matches("(end\\b|[a-z_]\\w*\\s*:=).*");
		}
		return true;
	}

	private boolean packageExists(String unit)
	{
		for (File folder : folders)
		{
			String[] names = folder.list();
			for (int i = 0; names != null && i < names.length; i++)
			{
				if (names[i].equalsIgnoreCase(unit + ".glips")) return true;
			}
		}
		return false;
	}

	/** Writes one finding; lines and columns are reported from 1. @return 1 for an error level */
	private int report(String id, String level, int line, int column)
	{
		findings++;
		System.out.println("error=" + id + " level=" + level + " file=" + path + " line " + (line + 1)
				+ " column " + (column + 1) + " location=" + (line + 1) + " : " + (column + 1));
		return level.equals("warning") || level.equals("information") ? 0 : 1;
	}
}
