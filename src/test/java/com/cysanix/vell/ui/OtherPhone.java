package com.cysanix.vell.ui;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vellstub.VellServer;

/** A second phone speaking the protocol to the stub server: registers itself, then lists numbers as its contacts. */
class OtherPhone {
	static String post(VellServer server, String request) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.xmlUrl()).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("<message><request " + request + "</request></message>").getBytes(StandardCharsets.UTF_8));
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The requests from the app (its messages carry a namespace; the other phone's do not) that contain the text. */
	static long fromApp(VellServer server, String text) {
		return server.requests().stream().filter(r -> r.contains("xmlns") && r.contains(text)).count();
	}

	/** Registers mdn with the name and lists the contacts with the command (add, invite...); returns the user id. */
	static String register(VellServer server, String mdn, String name, String command, String... contacts) throws Exception {
		Matcher m = Pattern.compile("<userid>(.*)</userid>").matcher(post(server,
				"type=\"register\"><registerinfo><mdn>" + mdn + "</mdn><name>" + name + "</name></registerinfo>"));
		m.find();
		StringBuilder list = new StringBuilder();
		for (String c : contacts) {
			list.append("<contact command=\"" + command + "\"><mdn>").append(c).append("</mdn></contact>");
		}
		post(server, "type=\"initcontact\"><userid>" + m.group(1) + "</userid><contactlist>" + list + "</contactlist>");
		return m.group(1);
	}
}
