package com.dalrarel.dasi.student;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

/**
 * Starts the app as a launcher would and prints what it shows (not a test of the suite: its name does not end in
 * Test). Run from the project root:
 *
 *   mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 *
 * It uses the stand-in server already listening on 127.0.0.1:8765 (java stubs/server/src/stub/server/ApiServer.java),
 * or starts one in-process when none answers. The device is placed in Beijing (海淀区) for the location stand-in.
 * Then: the manifest's LAUNCHER activity (loginActivity, with the Application LocationApplication) is started and
 * its screen printed; the seeded student logs in through the form; the next screen (TabHostMain) and its first
 * tab (the home screen, DefaultWindow) are printed.
 */
@SuppressWarnings("deprecation")
public class AppStart extends AppTestBase {
	private PrintStream out;

	@Before
	@Override
	public void startServer() throws IOException, InterruptedException {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", PORT), 500);
			System.out.println("Using the stand-in server already running on 127.0.0.1:" + PORT);
			return;
		} catch (IOException notRunning) {
			// start one here
		}
		super.startServer();
		System.out.println("Started the stand-in server in-process on 127.0.0.1:" + PORT);
	}

	@Test
	public void start() throws IOException {
		PrintStream originalOut = System.out;
		PrintStream originalErr = System.err;
		// Robolectric's resource code prints "Invalid ID 0x00000000." for lookups of id 0; drop those lines.
		out = new PrintStream(new DroppingLines(originalOut, "Invalid ID 0x"), true, "UTF-8");
		System.setOut(out);
		System.setErr(new PrintStream(new DroppingLines(originalErr, "Invalid ID 0x"), true, "UTF-8"));
		try {
			run();
		} finally {
			System.setOut(originalOut);
			System.setErr(originalErr);
		}
	}

	private void run() throws IOException {
		setLocation(39.9834, 116.3162, "北京市", "北京市", "海淀区", "中关村大街");

		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertNotNull("the manifest has no LAUNCHER activity", launcher);
		head("App start: " + launcher.getComponent().getShortClassName() + " (the manifest's LAUNCHER), Application "
				+ app().getClass().getSimpleName());
		Activity login = launch(launcher);
		screen(login);

		String[] student = seededStudent();
		head("Log in as the seeded student: username " + student[0] + ", password " + student[1]);
		type(login, R.id.username, student[0]);
		type(login, R.id.pwd, student[1]);
		click(login, R.id.loginbt);
		if (lastToast() != null) {
			out.println("toast: " + lastToast());
		}
		Activity next = follow();
		head("Next screen: " + next.getClass().getSimpleName());
		if (next instanceof TabHostMain) {
			TabWidget tw = ((TabHostMain) next).getTabWidget();
			StringBuilder labels = new StringBuilder();
			for (int i = 0; i < tw.getTabCount(); i++) {
				labels.append(i == 0 ? "" : " | ").append(texts(tw.getChildTabViewAt(i)));
			}
			out.println("tabs: " + labels);
			Activity first = ((TabHostMain) next).getLocalActivityManager().getCurrentActivity();
			head("Its first tab (" + ((TabHostMain) next).getTabHost().getCurrentTab() + "): "
					+ (first == null ? "none" : first.getClass().getSimpleName()));
			if (first != null) {
				screen(first);
			}
		} else {
			screen(next);
		}
		if (lastToast() != null) {
			out.println("last toast: " + lastToast());
		}
		head("end");
	}

	private void head(String title) {
		out.println();
		out.println("==== " + title + " ====");
	}

	/** Every shown text, edit field, button and banner gallery of the activity's window, in layout order. */
	private void screen(Activity a) {
		walk(a.getWindow().getDecorView());
	}

	private void walk(View v) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof Gallery) {
			Adapter ad = ((Gallery) v).getAdapter();
			out.println("[gallery " + idName(v) + "] " + (ad == null ? 0 : ad.getCount()) + " images");
			return;
		}
		if (v instanceof EditText) {
			EditText e = (EditText) v;
			out.println("[edit " + idName(v) + "] text=\"" + e.getText() + "\" hint=\""
					+ (e.getHint() == null ? "" : e.getHint()) + "\"");
		} else if (v instanceof Button) {
			out.println("[button " + idName(v) + "] \"" + ((Button) v).getText() + "\"");
		} else if (v instanceof TextView) {
			TextView t = (TextView) v;
			boolean hasText = t.getText() != null && t.getText().length() > 0;
			boolean hasHint = t.getHint() != null && t.getHint().length() > 0;
			if (hasText || hasHint) {
				out.println("[text " + idName(v) + "] \"" + t.getText() + "\"" + (hasHint ? " hint=\"" + t.getHint() + "\"" : ""));
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				walk(g.getChildAt(i));
			}
		}
	}

	private static String texts(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	private String idName(View v) {
		if (v.getId() == View.NO_ID) {
			return "-";
		}
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return "0x" + Integer.toHexString(v.getId());
		}
	}

	/** Username and password of the seed's first student (level 1). */
	private static String[] seededStudent() throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/server/seed.txt"), StandardCharsets.UTF_8)) {
			if (!line.startsWith("user|")) {
				continue;
			}
			String username = null, password = null, level = null;
			for (String part : line.split("\\|")) {
				if (part.startsWith("username=")) username = part.substring(9);
				if (part.startsWith("password=")) password = part.substring(9);
				if (part.startsWith("level=")) level = part.substring(6);
			}
			if ("1".equals(level)) {
				return new String[] { username, password };
			}
		}
		throw new AssertionError("no student (level 1) in stubs/server/seed.txt");
	}

	/** Passes output on line by line, dropping lines that start with a given text. */
	private static final class DroppingLines extends OutputStream {
		private final OutputStream target;
		private final byte[] drop;
		private final ByteArrayOutputStream line = new ByteArrayOutputStream();

		DroppingLines(OutputStream target, String drop) {
			this.target = target;
			this.drop = drop.getBytes(StandardCharsets.UTF_8);
		}

		@Override
		public synchronized void write(int b) throws IOException {
			line.write(b);
			if (b == '\n') {
				flushLine();
			}
		}

		@Override
		public synchronized void flush() throws IOException {
			target.flush();
		}

		private void flushLine() throws IOException {
			byte[] bytes = line.toByteArray();
			line.reset();
			boolean dropIt = bytes.length >= drop.length;
			for (int i = 0; dropIt && i < drop.length; i++) {
				dropIt = bytes[i] == drop[i];
			}
			if (!dropIt) {
				target.write(bytes);
				target.flush();
			}
		}
	}
}
