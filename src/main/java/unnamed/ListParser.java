package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parser for list-style XML responses such as friend lists and feed entries.
 */
public final class ListParser extends ResultParser {
	/**
	 * Parses list XML and emits each top-level item through the listener
	 * notifications.
	 *
	 * @param in response stream containing list markup
	 * @param sender owning sender used to observe abort requests
	 * @throws IOException when the stream cannot be read
	 * @throws ParserException when XML parsing fails
	 */
	public final void parse(InputStream in, HttpSender sender)
			throws IOException, ParserException {
		// Create a markup parser over the response stream.
		MarkupParser mp = new MarkupParser();
		// Holds only the root's paging attributes totalCount, first and last; item rows go through
		// notifyItem instead.
		Hashtable parsedTable = new Hashtable();
		mp.parse(new InputStreamReader(in));

		// Advance to the first root element.
		mp.next();

		// Remember the root tag so the loop can detect the closing event.
		String rootTag = mp.name;

		// Track whether parsing should continue.
		boolean parsing = true;
		// Announce only the first parsed status to the listeners.
		boolean firstTime = true;
		// Result category attached to username, mobile and email rows.
		String origin = null;

		if (mp.getAttribute(null, "totalCount") != null) {
			parsedTable.put("totalCount",mp.getAttribute(null, "totalCount"));
		}
		if (mp.getAttribute(null, "first") != null) {
			parsedTable.put("first",mp.getAttribute(null, "first"));
		}
		if (mp.getAttribute(null, "last") != null) {
			parsedTable.put("last" , mp.getAttribute(null, "last"));
		}

		// Walk the XML document until the matching end tag is reached.
		while (parsing && !sender.aborted) {
			// Record the result category for the entries that follow.
			if (mp.name.equals("successful")
					|| mp.name.equals("blocked")
					|| mp.name.equals("duplicates")) {
				// origin persists. Every later username, mobile or email row carries it until
				// another category tag appears, and rows before any category carry null.
				origin = "success";
			} else if (mp.name.equals("invalid")) {
				origin = "failed";
			} else if (mp.name.equals("owner")) {
				origin = "owner";
			} else if (mp.name.equals("self")) {
				origin = "self";
			}
			// Emit simple username, mobile, and email entries.
			else if (mp.name.equals("username")
					|| mp.name.equals("mobile")
					|| mp.name.equals("email")) {
				// Keep the entry text produced by the parser.
				String data = mp.getText();

				// origin is passed in the image-data argument of notifyItem.
				if (firstTime) {
					// Announce the parser state to listeners.
					notifyStatus("listparser");
					firstTime = false;
				}

				// Publish the current row to the observing client.
				notifyItem(data, null, origin, "listparser");
			}
			// Emit feed entries with image, permalink, and embedded message
			// data.
			else if (mp.name.equals("Feed")) {
				String imgData = mp.getAttribute(null, "img64");
				String name = mp.getAttribute(null, "name");
				// Missing attributes appear as "null". For example, imgurl "p.png", message "hi"
				// and url "page" give "[p.png]hi#page".
				String data = "["
						+ mp.getAttribute(null, "imgurl")
						+ "]"
						+ mp.getAttribute(null, "message") + "#"
						+ mp.getAttribute(null, "url");
				// Activate the next markup event.
				mp.next();

				if (firstTime) {
					notifyStatus("listparser");
					firstTime = false;
				}

				// Publish the current row to the observing client.
				notifyItem(data, name, imgData, "listparser");
			}
			// Emit experience descriptor rows with encoded metadata for the
			// client.
			else if (mp.name.equals("Experience")) {
				String data = null;
				String profData = null;
				String imgData = null;
				if (mp.getAttribute(null, "img64") != null) {
					imgData = mp.getAttribute(null, "img64");
				}
				// Use the URL for account holders, otherwise the name.
				if (mp.getAttribute(null, "acc") != null
						&& mp.getAttribute(null, "acc").toLowerCase()
								.equals("y")) {
					if (mp.getAttribute(null, "url") != null) {
						data = mp.getAttribute(null, "url");
					}
				} else {
					if (mp.getAttribute(null, "name") != null) {
						data = mp.getAttribute(null, "name");
					}
				}
				// For acc "n" the markers are appended in order: name "Bob", message "hi", owner
				// "ann" and invitecode "7" give "Bob[[[hi]]]ann###7". Any other acc value,
				// including none, moves message into profData. It then appends "[[[" when a feed
				// attribute exists, otherwise "```", and then "syndicated" if syndicated is
				// "true".
				if (mp.getAttribute(null, "acc") != null
						&& mp.getAttribute(null, "acc").toLowerCase()
								.equals("n")) {

					profData = mp.getAttribute(null, "prof64");
					if (mp.getAttribute(null, "message") != null) {
						data = data + "[[[" + mp.getAttribute(null, "message");
					}
					if (mp.getAttribute(null, "owner") != null) {
						data = data + "]]]" + mp.getAttribute(null, "owner");
					}
					if (mp.getAttribute(null, "invitecode") != null) {
						data = data + "###"
								+ mp.getAttribute(null, "invitecode");
					}
				} else {
					if (mp.getAttribute(null, "message") != null) {
						profData = mp.getAttribute(null, "message");
						if (mp.getAttribute(null, "feed") != null) {
							data = data + "[[[";
						} else {
							data = data + "```";
						}
						if (mp.getAttribute(null, "syndicated") != null
								&& mp.getAttribute(null, "syndicated").equals(
										"true")) {
							data = data + "syndicated";
						}
					}
				}
				// Activate the next markup event.
				mp.next();

				if (firstTime) {
					notifyStatus("listparser");
					firstTime = false;
				}

				// Publish the current row to the observing client.
				notifyItem(data, profData, imgData, "listparser");
			}
			// Emit friend rows with the bracketed part of the "in" attribute.
			else if (mp.name.equals("friend")) {

				String statusData = null;
				if (mp.getAttribute(null, "in") != null) {
					statusData = mp.getAttribute(null, "in");
					// Keeps the text between the first '[' and the first ']', so "home[work]"
					// gives "work". A value without ']', such as "online", is kept whole.
					if (statusData.indexOf("]") != -1) {
						statusData = statusData.substring(statusData.indexOf("[") + 1, statusData.indexOf("]"));
					}
				}
				String data = mp.getText();
				if (firstTime) {
					notifyStatus("listparser");
					firstTime = false;
				}
				notifyItem(data, null, statusData, "listparser");

			} else if (mp.name.equals("ok")) {
				// Any ok element triggers the status notification, but only one carrying hashcode
				// emits a row.
				if (firstTime) {
					notifyStatus("listparser");
					firstTime = false;
				}
				if (mp.getAttribute(null, "hashcode") != null) {
					notifyItem("synched", null, null, "listparser");
				}
			}

			// Stop parsing when the root element closes.
			if (mp.next() == XmlPullParser.END_TAG && mp.name.equals(rootTag)) {
				parsing = false;
			}
		}

		// Aborted parses skip the final table notification.
		if (!sender.aborted) {
			notifyTable("listparser",parsedTable);
		}
	}
}
