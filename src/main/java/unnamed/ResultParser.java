package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import net.valrotro.mobile.valrotro;

/**
 * Base parser responsible for dispatching parsed markup events to listeners.
 */
public abstract class ResultParser {
	/**
	 * Registered listeners that receive parser notifications.
	 */
	public Vector listeners = new Vector();

	/**
	 * Parses one response stream for a specific request mode.
	 *
	 * @param in response stream
	 * @param sender owning sender used for abort awareness
	 * @throws IOException when the stream cannot be read
	 * @throws ParserException when response content is invalid
	 */
	public abstract void parse(InputStream in, HttpSender sender)
			throws IOException, ParserException;

	/**
	 * Registers a listener for parser callbacks.
	 *
	 * @param client listener to add
	 */
	public final void addListener(valrotro client) {
		// Register the listener.
		listeners.addElement(client);
	}

	/**
	 * Broadcasts the start of a parser session.
	 *
	 * @param parserStr parser identifier
	 */
	public final void notifyStatus(String parserStr) {
		// Listeners run synchronously on the calling thread in registration order. A listener
		// added twice is notified twice.
		for (int i = 0; i < listeners.size(); i++) {
			// The cast requires every element to be a valrotro. The vector is public and accepts
			// anything, so other objects added to it directly fail here.
			valrotro c = (valrotro) listeners.elementAt(i);
			// Notify the client that parsing has started.
			c.openParser(parserStr);
		}
	}

	/**
	 * Broadcasts one parsed item.
	 *
	 * @param data parsed item data
	 * @param statusData secondary item data
	 * @param imgData parsed image data
	 * @param parserStr parser identifier
	 */
	public final void notifyItem(String data, String statusData,
			String imgData, String parserStr) {
		for (int i = 0; i < listeners.size(); i++) {
			valrotro c = (valrotro) listeners.elementAt(i);
			// Notify the client that a parsed item is available.
			c.onParsedItem(data, statusData, imgData, parserStr);
		}
	}

	/**
	 * Broadcasts a completed parsed list.
	 *
	 * @param parserStr parser identifier
	 * @param parsedTable parsed hashtable
	 */
	public final void notifyTable(String parserStr, Hashtable parsedTable) {
		for (int i = 0; i < listeners.size(); i++) {
			valrotro c = (valrotro) listeners.elementAt(i);
			// Notify the client that the parser result table is ready.
			c.onListParsed(parserStr, parsedTable);
		}
	}
}
