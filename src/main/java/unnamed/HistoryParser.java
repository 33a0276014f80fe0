package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parser for hub history XML responses.
 */
public final class HistoryParser extends ResultParser {
	/**
	 * Parses history XML and emits each history entry through the listener
	 * notifications.
	 *
	 * @param in response stream containing history markup
	 * @param sender owning sender used to observe abort requests
	 * @throws IOException when the stream cannot be read
	 * @throws ParserException when XML parsing fails
	 */
	public final void parse(InputStream in, HttpSender sender)
			throws IOException, ParserException {
		// Create a markup parser over the response stream.
		MarkupParser mp = new MarkupParser();

		mp.parse(new InputStreamReader(in));

		// Advance to the first root element.
		mp.next();

		// Remember the root tag so the loop can detect the closing event.
		String rootTag = mp.name;
		// Keep a running total count for history navigation.
		String totalCount = null;

		// totalCount is read from the root element only, and it is appended to every entry's
		// status data.
		if (mp.getAttribute(null, "totalCount") != null) {
			totalCount = mp.getAttribute(null, "totalCount");
		}

		// Track whether parsing should continue.
		boolean parsing = true;
		// Announce only the first parsed status to the listeners.
		boolean firstTime = true;

		// Nothing is stored in this table, so the completion notification always carries it empty.
		Hashtable allParsedTable = new Hashtable();

		// Walk the XML document until the matching end tag is reached.
		while (parsing && !sender.aborted) {
			// Handle history entries.
			if (mp.name.equals("historyEntry")) {
				// Clear history values for the current entry.
				String historyValue = "";
				String statusData = "";
				// Track any avatar payload associated with the entry.
				String avatarData = null;
				if (mp.getAttribute(null, "img64") != null) {
					avatarData = mp.getAttribute(null, "img64");
				}
				if (mp.getAttribute(null, "comment") != null) {
					historyValue = mp.getAttribute(null, "comment");
				}
				// Prefix the comment with the username if it is not already
				// present.
				if (mp.getAttribute(null, "username") != null
						&& historyValue.indexOf(mp.getAttribute(null,
								"username")) == -1) {
					// The prefix is skipped when the username already appears anywhere in the
					// comment. For example, user "bob" and comment "hi" give "bob: hi".
					historyValue = mp.getAttribute(null, "username") + ": "
							+ historyValue;
				}
				// Append the modified date when present.
				if (mp.getAttribute(null, "modifiedDate") != null) {
					historyValue = historyValue + " ["
							+ mp.getAttribute(null, "modifiedDate") + "] ";
				}
				// Build the statusData string with version information.
				if (mp.getAttribute(null, "version") != null) {
					statusData = " [" + mp.getAttribute(null, "version") + "] ";
				}
				// Append the filename and the running total count.
				if (mp.getAttribute(null, "filename") != null) {
					// With version "3", filename "a.txt" and totalCount "12", statusData becomes "
					// [3] a.txt|12".
					statusData = statusData
							+ mp.getAttribute(null, "filename") + "|"
							+ totalCount;
				}

				// Activate the next markup event.
				mp.next();

				// An empty history sends no status notification, only the final table.
				if (firstTime) {
					// Announce the parser state to listeners.
					notifyStatus("historyparser");

					firstTime = false;
				}

				// Publish the current row to the observing client.
				notifyItem(historyValue, statusData, avatarData, "historyparser");
			}

			// Stop parsing when the root element closes.
			if (mp.next() == XmlPullParser.END_TAG && mp.name.equals(rootTag)) {
				parsing = false;
			}
		}

		// An aborted parse sends no completion notification.
		if (!sender.aborted) {
			// Notify the listeners that the history parse has finished.
			notifyTable("historyparser", allParsedTable);
		}
	}
}
