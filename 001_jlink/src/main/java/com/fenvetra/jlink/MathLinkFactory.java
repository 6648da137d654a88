package com.fenvetra.jlink;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Creates links to the kernel.
 */
public class MathLinkFactory
{
/**
 * Launches the kernel and returns a link over its stdout and stdin (see StreamKernelLink for the
 * stream format). The argument is a link-open string such as
 * <CODE>-linkmode launch -linkname 'kernel -arg "two words"'</CODE>; the link name is the command,
 * split into words as a shell would. The kernel's stderr goes to this process's stderr.
 * @param cmdLine the link-open string
 * @throws MathLinkException if the string is not of this form or the command can't be started
 */
public static KernelLink createKernelLink(String cmdLine) throws MathLinkException {
	String[] args = splitCommandLine(cmdLine);
	String mode = null;
	String name = null;
	// Options come in pairs, name then value, so an odd count fails; names match without case and
	// a repeated option keeps its last value.
	for (int i = 0; i < args.length; i += 2) {
		if (i+1 >= args.length) {
			throw new MathLinkException(KernelLink.MLECONNECT, "no value for " + args[i]);
		}
		if (args[i].equalsIgnoreCase("-linkmode")) {
			mode = args[i+1];
		} else if (args[i].equalsIgnoreCase("-linkname")) {
			name = args[i+1];
		} else {
			throw new MathLinkException(KernelLink.MLECONNECT, "unknown link option " + args[i]);
		}
	}
	if (!"launch".equalsIgnoreCase(mode) || name == null) {
		throw new MathLinkException(KernelLink.MLECONNECT, "need -linkmode launch and a -linkname: " + cmdLine);
	}
	// The link name is split a second time, so 'kernel -arg "two words"' gives the words kernel,
	// -arg and two words.
	String[] command = splitCommandLine(name);
	if (command.length == 0) {
		throw new MathLinkException(KernelLink.MLECONNECT, "empty -linkname");
	}
	ProcessBuilder pb = new ProcessBuilder(command);
	// The kernel's stderr is not piped, so its output can't fill a pipe no one reads; stdout and
	// stdin carry only the link.
	pb.redirectError(ProcessBuilder.Redirect.INHERIT);
	try {
		Process p = pb.start();
		StreamKernelLink link = new StreamKernelLink(p.getInputStream(), p.getOutputStream());
		link.process = p;
		return link;
	} catch (IOException e) {
		throw new MathLinkException(KernelLink.MLECONNECT, "cannot start " + name + ": " + e.getMessage(), e);
	}
}
/**
 * Splits a command line into words as a shell does: blanks separate words, '...' quotes
 * literally, "..." quotes with \" and \\ escapes, and a backslash elsewhere quotes the next
 * character.
 */
static String[] splitCommandLine(String s) throws MathLinkException {
	ArrayList<String> words = new ArrayList<String>();
	StringBuilder w = null;
	for (int i = 0; i < s.length(); i++) {
		char c = s.charAt(i);
		if (Character.isWhitespace(c)) {
			if (w != null) {
				words.add(w.toString());
				w = null;
			}
			continue;
		}
		// A word starts at its first non-blank character, so '' alone gives an empty word.
		if (w == null) {
			w = new StringBuilder();
		}
		if (c == '\'') {
			int end = s.indexOf('\'', i+1);
			if (end < 0) {
				throw new MathLinkException(KernelLink.MLECONNECT, "unbalanced ' in " + s);
			}
			w.append(s, i+1, end);
			i = end;
		} else if (c == '"') {
			for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
				// Inside "..." only \" and \\ are escapes; a backslash before any other character
				// is kept, as in "a\b".
				if (s.charAt(i) == '\\' && i+1 < s.length() && (s.charAt(i+1) == '"' || s.charAt(i+1) == '\\')) {
					i++;
				}
				w.append(s.charAt(i));
			}
			if (i >= s.length()) {
				throw new MathLinkException(KernelLink.MLECONNECT, "unbalanced \" in " + s);
			}
		} else if (c == '\\' && i+1 < s.length()) {
			w.append(s.charAt(++i));
		} else {
			w.append(c);
		}
	}
	if (w != null) {
		words.add(w.toString());
	}
	return words.toArray(new String[0]);
}
}
