package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import net.valrotro.mobile.valrotro;

/**
 * Data entry form used to prepare and edit hub content.
 */
public final class HubForm extends Form implements CommandListener,
		ItemCommandListener {
	/**
	 * Valid characters accepted by the hub naming sanitizer.
	 */
	public static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_"
			.toCharArray();

	/**
	 * Controller that owns the form and provides shared state.
	 */
	private final valrotro client;

	/**
	 * Form heading used for title rendering and branching logic.
	 */
	private String heading;

	/**
	 * Dispatch mode associated with the form.
	 */
	public String action;

	/**
	 * Submission mode such as RSS or normal messaging.
	 */
	private String kind;

	/**
	 * Draft hub name.
	 */
	private String hubName;

	/**
	 * Current user name used to prefill the sender field.
	 */
	private String subscriber;

	/**
	 * Last value read from the sender field.
	 */
	private String from;

	/**
	 * Hub name input field.
	 */
	private TextField nameField;

	/**
	 * Sender input field.
	 */
	private TextField fromField;

	/**
	 * Email destination input field.
	 */
	private TextField emailField;

	/**
	 * Mobile destination input field.
	 */
	private TextField phoneField;

	/**
	 * Username destination input field.
	 */
	private TextField toField;

	/**
	 * Informational subscriber banner for RSS mode.
	 */
	private StringItem subscriberInfo;

	/**
	 * Back navigation command.
	 */
	private Command backCommand;

	/**
	 * Draft save command.
	 */
	private Command saveCommand;

	/**
	 * Immediate send command.
	 */
	private Command sendCommand;

	/**
	 * Friends-list navigation command.
	 */
	private Command addFriendCommand;

	/**
	 * Invite submission command.
	 */
	private Command inviteCommand;

	/**
	 * Intermediate workflow advance command.
	 */
	private Command nextCommand;

	/**
	 * Indicates whether the caller is in immediate send mode.
	 */
	private boolean sendMode;

	/**
	 * Explicit item-based shortcut for immediate send.
	 */
	private StringItem sendItem;

	/**
	 * Explicit item-based shortcut for RSS subscription.
	 */
	private StringItem subscribeItem;

	/**
	 * Explicit item-based shortcut for friends-list navigation.
	 */
	private StringItem addFriendItem;

	/**
	 * Explicit item-based shortcut for save.
	 */
	private StringItem saveItem;

	/**
	 * Explicit item-based shortcut for invites.
	 */
	private StringItem inviteItem;

	/**
	 * Explicit item-based shortcut for workflow advancement.
	 */
	private StringItem nextItem;

	/**
	 * Creates and optionally registers the add-friend action.
	 */
	private void createAddFriendCommand() {
		// Create the friends-list navigation command.
		addFriendCommand = new Command("Add a friend", Command.SCREEN, 0);
		// Register it as a form-level command when the isNokia flag is set.
		if (client.isNokia) {
			// Without the flag the command still exists. It is the default command of the
			// add-friend hyperlink item, so activating that item still reaches
			// commandAction(Command, Item).
			this.addCommand(addFriendCommand);
		}
	}

	/**
	 * Creates and optionally registers the immediate send action.
	 */
	private void createSendCommand() {
		// Create the immediate send command.
		sendCommand = new Command("Send", Command.SCREEN, 0);
		// Register it as a form-level command when the isNokia flag is set.
		if (client.isNokia) {
			// The same sendCommand also backs the subscribe item, so Send and Subscribe share one
			// handler branch.
			this.addCommand(sendCommand);
		}
	}

	/**
	 * Creates and optionally registers the save action.
	 */
	private void createSaveCommand() {
		// Create the save command.
		saveCommand = new Command("Save", Command.SCREEN, 0);
		// Register it as a form-level command when the isNokia flag is set.
		if (client.isNokia) {
			// On devices without the flag, saving is reachable only through the save hyperlink
			// item.
			this.addCommand(saveCommand);
		}
	}

	/**
	 * Builds the subscribe item used in RSS mode.
	 */
	private void createSubscribeItem() {
		// Create the subscribe item.
		subscribeItem = new StringItem(null, "Subscribe", StringItem.HYPERLINK);
		// Attach the send command as the default item action.
		subscribeItem.setDefaultCommand(sendCommand);
		// Attach the item command listener for click handling.
		subscribeItem.setItemCommandListener(this);
	}

	/**
	 * Builds the add-friend item and its supporting command.
	 */
	private void createAddFriendItem() {
		// Create the underlying friends-list command.
		createAddFriendCommand();
		// Create the clickable add-friend item.
		addFriendItem = new StringItem(null, "Add a friend", StringItem.HYPERLINK);
		// Attach the friends-list command as the default action.
		addFriendItem.setDefaultCommand(addFriendCommand);
		// Attach the item command listener for click handling.
		addFriendItem.setItemCommandListener(this);
	}

	/**
	 * Builds the send item and its supporting command.
	 */
	private void createSendItem() {
		// Create the underlying send command.
		createSendCommand();
		// Create the clickable send item.
		sendItem = new StringItem(null, "Send", StringItem.HYPERLINK);
		// Attach the send command as the default action.
		sendItem.setDefaultCommand(sendCommand);
		// Attach the item command listener for click handling.
		sendItem.setItemCommandListener(this);
	}

	/**
	 * Builds the save item and its supporting command.
	 */
	private void createSaveItem() {
		// Create the underlying save command.
		createSaveCommand();
		// Create the clickable save item.
		saveItem = new StringItem(null, "Save", StringItem.HYPERLINK);
		// Attach the save command as the default action.
		saveItem.setDefaultCommand(saveCommand);
		// Attach the item command listener for click handling.
		saveItem.setItemCommandListener(this);
	}

	/**
	 * Creates and optionally registers the invite action.
	 */
	private void createInviteCommand() {
		// Create the invite command.
		inviteCommand = new Command("Invite", Command.SCREEN, 0);
		// Register it as a form-level command only on non-Nokia devices.
		if (client.platform.indexOf("Nokia") == -1) {
			// This test reads client.platform rather than client.isNokia, and its sense is
			// inverted. Any platform string containing "Nokia" anywhere skips the form-level
			// command.
			this.addCommand(inviteCommand);
		}
	}

	/**
	 * Builds the invite item and its supporting command.
	 */
	private void createInviteItem() {
		// Create the underlying invite command.
		createInviteCommand();
		// Create the clickable invite item.
		inviteItem = new StringItem(null, "Invite", StringItem.HYPERLINK);
		// Attach the invite command as the default action.
		inviteItem.setDefaultCommand(inviteCommand);
		// Attach the item command listener for click handling.
		inviteItem.setItemCommandListener(this);
	}

	/**
	 * Creates and optionally registers the next action.
	 */
	private void createNextCommand() {
		// Create the next command.
		nextCommand = new Command("Next", Command.SCREEN, 0);
		// Register it as a form-level command only on non-Nokia devices.
		if (client.platform.indexOf("Nokia") == -1) {
			this.addCommand(nextCommand);
		}
	}

	/**
	 * Builds the next item and its supporting command.
	 */
	private void createNextItem() {
		// Create the underlying next command.
		createNextCommand();
		// Create the clickable next item.
		nextItem = new StringItem(null, "Next", StringItem.HYPERLINK);
		// Attach the next command as the default action.
		nextItem.setDefaultCommand(nextCommand);
		// Attach the item command listener for click handling.
		nextItem.setItemCommandListener(this);
	}

	/**
	 * Creates a hub form configured for the supplied action and context.
	 * 
	 * @param client controller that owns the form
	 * @param action dispatch mode for the form
	 * @param kind submission mode such as RSS or messaging
	 * @param hubName starting hub name
	 * @param heading heading used to drive form layout
	 */
	public HubForm(valrotro client, String action, String kind, String hubName,
			String heading) {
		// Initialize the form with the supplied action title.
		super(action);
		// Store the owning controller.
		this.client = client;
		// Store the dispatch mode.
		this.action = action;
		// action, kind and heading must be non-null. The constructor and buildForm call equals on
		// each of them without a null check.
		this.kind = kind;
		// Store the initial hub name.
		this.hubName = hubName;
		this.heading = heading;
		// Determine whether the form should send immediately.
		if (this.action.equals("Send")) {
			// Only the exact action "Send" sets this. "SendNotify" shows the same send items, but
			// saveDraft receives false.
			this.sendMode = true;
		} else {
			this.sendMode = false;
		}
		// Add the appropriate calls-to-action based on the action mode.
		if (this.action.equals("Send") || this.action.equals("SendNotify")) {
			createSendItem();
			createAddFriendItem();

			if (kind.equals("RSS")) {
				// Must come after createSendItem, which creates sendCommand; the subscribe item
				// reuses that command as its default.
				createSubscribeItem();
			}
		} else if (this.action.equals("Invite")) {
			// Invite mode builds no send or save item, so sendItem and saveItem stay null.
			createAddFriendItem();
			createInviteItem();
		} else if (this.action.equals("InviteNewValrotro")) {
			// No send item exists yet. The item-level next handler builds it later and swaps it
			// into position 4.
			createNextItem();
		} else {
			// Every remaining action, including "Forward", builds only the save item. buildForm
			// appends it only when the action is exactly "Save".
			createSaveItem();
		}

		// Add the back command for returning to the hub screen.
		backCommand = new Command("Back", Command.BACK, 0);
		// Back is registered on every device, unlike the action commands above.
		this.addCommand(backCommand);
		// Add the global exit command.
		this.addCommand(client.exitCommand);
		// Register this instance as the form command listener.
		this.setCommandListener(this);
		// Build the initial form layout.
		buildForm();
	}

	/**
	 * Adds the hub name field either at a specific position or at the end of
	 * the form.
	 *
	 * @param index insertion index or -1 to append at the end
	 */
	public final void addNameField(int index) {
		// Create the hub name input field with the supplied initial value.
		nameField = new TextField("Hub name", this.hubName, 32, TextField.URL);
		// Append the field when no explicit index is supplied.
		if (index == -1)
			this.append(nameField);
		else
			this.insert(index, nameField);
	}

	/**
	 * Builds the input fields and title according to the form mode.
	 */
	public final void buildForm() {
		// Add an editable name field for draft-oriented modes.
		if (this.heading.equals("New Hub") || this.heading.equals("View/Edit")
				|| kind.equals("templateForm") || kind.equals("RSS")
				|| kind.equals("My friends")) {
			// These headings keep the action string as the title and show the name in an editable
			// field instead. Only this path creates nameField during construction.
			addNameField(-1);
		} else if (this.heading.indexOf("Invite") != -1
				|| this.heading.indexOf("Add a friend") != -1) {
			// Use the leading segment of invite headings as the title.
			int colonPos = this.heading.indexOf(':');
			if (colonPos != -1) {
				// For example, a heading "Invite: My hub" gives the title "Invite". getName later
				// refuses to treat such titles as hub names.
				this.setTitle(this.heading.substring(0, colonPos));
			} else {
				this.setTitle(this.heading);
			}
		} else {
			// Otherwise, use the hub name as the form title.
			this.setTitle(hubName);
		}

		// Add explicit action guidance for send and invite modes.
		if (this.action.equals("Send") || this.action.equals("SendNotify")
				|| this.action.equals("Forward") || this.action.equals("Invite")
				|| this.action.equals("InviteNewValrotro")) {
			// Split RSS behavior onto its own rendering path.
			if (kind.equals("RSS")) {
				// This item is created but never added to the form.
				new StringItem(null, "You may invite other users to this hub");
				// Add an informational subscriber banner.
				subscriberInfo = new StringItem(null, "Subscriber: "
						+ client.userName + "\n\n"
						+ "You may optionally invite other users to this RSS Hub");
				this.append(subscriberInfo);
				this.append("\n");
			} else {
				// Add an inviter-specific friend-list workflow.
				if (this.action.equals("Send") || this.action.equals("Invite")) {
					// addFriendItem was built for "Send", "SendNotify" and "Invite", but only
					// "Send" and "Invite" show it here.
					this.append(addFriendItem);
					this.append("\n");
				}
			}

			// Add the direct username target as the primary recipient field.
			toField = new TextField("To: (user name)", null, 256,
					TextField.SENSITIVE);
			// The three recipient fields exist only for the actions in this block. fillFields
			// dereferences them without a check, while the getters return null when they are
			// absent.
			this.append(toField);
			// Add the email recipient input.
			emailField = new TextField("and/or: (email)", null, 256,
					TextField.EMAILADDR);
			this.append(emailField);
			// Add the mobile recipient input.
			phoneField = new TextField("and/or: (phone)", null, 256,
					TextField.PHONENUMBER);
			this.append(phoneField);

			// Show the subscribe shortcut for RSS mode; only the send actions build it.
			if (kind.equals("RSS") && subscribeItem != null) {
				this.append(subscribeItem);
			} else {
				// Otherwise, show the send shortcut for normal sending modes.
				if (this.action.equals("Send")
						|| this.action.equals("SendNotify")
						|| this.action.equals("InviteNewValrotroSave")) {
					this.append(sendItem);
				}
			}

			// Add the invite shortcut for explicit invite mode.
			if (this.action.equals("Invite"))
				this.append(inviteItem);

			// Add the next shortcut for intermediate workflow mode.
			if (this.action.equals("InviteNewValrotro"))
				this.append(nextItem);

			// Prefill the sender field with the current user's name.
			subscriber = client.userName;
			// Create the sender field; it is not appended to the form.
			this.fromField = new TextField("From:", subscriber, 32,
					TextField.ANY);

			// Add the next shortcut when the kind asks for it and the action has not.
			if (kind.equals("InviteNewValrotro") && nextItem == null) {
				createNextItem();
				this.append(nextItem);
			}
		}

		// Add the save shortcut for draft-saving modes.
		if (this.action.equals("Save")) {
			// The constructor creates saveItem only for actions outside the send and invite
			// groups.
			this.append(saveItem);
		}
	}

	/**
	 * Checks whether a string contains non-empty content.
	 *
	 * @param s candidate string
	 * @return {@code true} when the string is neither null nor empty
	 */
	public final boolean isNonEmpty(String s) {
		boolean result = true;

		if (s == null) {
			result = false;
		} else if (s.length() == 0) {
			result = false;
		}

		return result;
	}

	/**
	 * Populates the recipient fields with the supplied values.
	 *
	 * @param email email recipient value
	 * @param phone mobile recipient value
	 * @param to username recipient value
	 */
	public final void fillFields(String email, String phone, String to) {
		// Populate the email field.
		this.emailField.setString(email);
		// Populate the phone field.
		this.phoneField.setString(phone);
		// Populate the destination username field.
		this.toField.setString(to);
	}

	/**
	 * Validates the hub name, updates local state, and saves the draft.
	 */
	private void saveHub() {
		// Store the currently resolved hub name.
		String hub;

		// Read the hub name from the explicit field when present.
		if (this.nameField != null) {
			hub = this.nameField.getString();
			// The raw, unsanitized name reaches hubScreen before validation, so it stays there
			// even when the empty check below returns early.
			client.hubScreen.hubName = hub;
		} else {
			// Fall back to the form title otherwise.
			hub = this.getTitle();
		}

		// An empty name stops the save, and no draft is written.
		if (!isNonEmpty(hub)) {
			client.showInviteError("You need to specify a name for your nub.");
			return;
		}

		// Normalize names for creation-oriented modes.
		if (this.heading.equals("New Hub") || this.heading.equals("View/Edit")) {
			// Those two headings always made buildForm add nameField, so nameField is non-null
			// here.
			hub = sanitizeName(hub);
			this.nameField.setString(hub);
		}

		// Persist the current hub name into the shared controller state.
		client.hubScreen.hubName = hub;
		// Build the record key for the draft.
		String hubKey = "net.msg." + hub;
		// Save the draft using the active send mode.
		client.saveDraft(hubKey, this.sendMode);
	}

	/**
	 * Normalizes the hub name so it contains only storage-friendly
	 * characters.
	 *
	 * @param hub candidate hub name
	 * @return sanitized hub name
	 */
	private String sanitizeName(String hub) {
		// Start from the original name and replace invalid characters.
		String modString = hub;
		// Stays set while the current character matches no allowed character.
		boolean notAllowed = true;

		// Inspect the original input one character at a time.
		char[] chars = hub.toCharArray();
		// String.replace swaps every occurrence of a character at once, and the length is
		// preserved. For example, "my hub!" becomes "my_hub_".
		for (int n = 0; n < chars.length; n++) {
			// Read the current character under inspection.
			char c = chars[n];
			// Compare against the allowed alphabet.
			for (int i = 0; i < ALPHABET.length; i++) {
				// A match clears the flag, marking the character as allowed.
				if (c == ALPHABET[i]) {
					notAllowed = false;
					break;
				}
			}

			// Replace disallowed characters with underscores.
			if (notAllowed) {
				modString = modString.replace(c, '_');
			}
			// Reset the flag for the next character.
			notAllowed = true;
		}

		// Return the sanitized name.
		return modString;
	}

	/**
	 * Saves the hub if needed, returns to the hub screen, and starts send.
	 */
	public final void send() {
		// Save the current form state unless a reload is already pending.
		if (!client.reloadNeeded)
			saveHub();
		// Return to the main hub screen.
		client.display.setCurrent(client.hubScreen);
		// Reset loading state before the send starts.
		client.hubScreen.loadingFlag = 0;
		// Show the transitional sending status.
		client.hubScreen.setStatus("Sending...");
		// Kick off the actual send workflow.
		client.hubScreen.startSending();

		// Build a new hub after the send workflow begins.
		client.createHubWithInvites();
	}

	/**
	 * Returns the sender field value.
	 *
	 * @return sender text
	 */
	public final String getFrom() {
		// Read the current sender field value.
		this.from = fromField.getString();
		return this.from;
	}

	/**
	 * Returns the resolved hub name for the form.
	 *
	 * @return hub name
	 */
	public final String getName() {
		// Store the chosen hub name.
		String hub = null;

		// Read the name from the explicit field when present.
		if (this.nameField != null) {
			// An empty field leaves the previous hubName in place.
			hub = this.nameField.getString();
			// Ignore empty values.
			if (hub.length() > 0)
				hubName = hub;
		} else if (this.getTitle().indexOf("Invite") == -1
				&& this.getTitle().indexOf("Add a friend") == -1) {
			// Fall back to the title for task-specific headings.
			hubName = getTitle();
		}

		// Return the resolved hub name.
		return hubName;
	}

	/**
	 * Checks whether the required sender and hub-name fields are populated.
	 *
	 * @return {@code true} when both required fields contain values
	 */
	public final boolean hasRequiredFields() {
		// Read the sender field value.
		String sender = fromField.getString();
		// Read the hub name value.
		String hub = nameField.getString();
		// Assume validity until proven otherwise.
		boolean result = true;

		// Treat null or empty required fields as invalid.
		if (sender == null || hub == null) {
			// Both fields were dereferenced above. fromField exists only after the send/invite
			// branch of buildForm, and nameField only for the draft headings or after the next
			// step.
			result = false;
		} else if (sender.length() == 0 || hub.length() == 0) {
			result = false;
		}

		return result;
	}

	/**
	 * Checks whether the form title contains at least one character.
	 *
	 * @return {@code true} when the title is non-empty
	 */
	public final boolean hasTitle() {
		// Read the current form title.
		String title = getTitle();
		// Assume the title is valid until proven otherwise.
		boolean result = true;

		// Reject null and empty titles.
		if (title == null) {
			// Form.getTitle returns null when no title is set.
			result = false;
		} else if (title.length() < 1) {
			result = false;
		}

		// Return the validation result.
		return result;
	}

	/**
	 * Performs a lightweight syntactic email validation check.
	 *
	 * @return {@code true} when the field is empty or contains a plausible
	 *         address
	 */
	public final boolean isValidEmail() {
		// Read the current email field value when it exists.
		String email = null;

		// A form without an email field passes validation.
		if (emailField != null) {
			email = emailField.getString();
		}

		// Track the email validation result.
		boolean result = true;

		// Leave empty values alone and only validate when content is present.
		if (email == null) {
			result = true;
		} else if (email.length() > 0) {
			int atPos;

			// Require an @ separator.
			if ((atPos = email.indexOf('@')) > 0) {
				// Reject addresses with no content after the separator.
				if (atPos >= email.length() - 1) {
					// Requires a character before the first '@' and at least one after it: "a@b"
					// passes, while "@b" and "a@" fail.
					result = false;
				}
			} else {
				result = false;
			}
		}

		// Return whether the address passed the lightweight check.
		return result;
	}

	/**
	 * Returns the email recipient field value.
	 *
	 * @return email recipient value, or {@code null}
	 */
	public final String getEmail() {
		// Read the email field value when present.
		String email = null;
		if (emailField != null) {
			email = emailField.getString();
		}

		// Return the email recipient value.
		return email;
	}

	// Return the phone recipient field value.
	public final String getPhone() {
		// Returns null, not an empty string, when the form has no phone field.
		String phone = null;
		if (phoneField != null)
			phone = phoneField.getString();

		return phone;
	}

	// Return the destination username field value.
	public final String getTo() {
		String to = null;
		if (toField != null)
			to = toField.getString();

		return to;
	}

	/**
	 * Prefills the recipient field from the pending invite value.
	 */
	public final void fillDefaultTo() {
		// Copy the stored invite value into the recipient field.
		if (toField != null) {
			// Forms without recipient fields ignore the pending invite text.
			toField.setString(client.pendingInviteText);
		}
	}

	/**
	 * Prepares controller state and launches the send workflow.
	 */
	public final void submitSend() {
		// Stop any running timer before sending.
		if (client.hasIdleTimer()) {
			client.stopIdleTimer();
		}

		// Let the controller refresh its invite state.
		client.updateMessageText();

		// Treat slash-containing hub names as expressions.
		if (hubName != null && hubName.indexOf("/") != -1) {
			// A slash marks a name that is not one of the user's own hubs; that name becomes
			// currentExp.
			client.ownHub = false;
			client.currentExp = hubName;
		} else if (hubName != null && hubName.indexOf("/") == -1) {
			// A null hubName leaves ownHub and currentExp as they were.
			client.ownHub = true;
		}

		// Save and send the current form content.
		send();
	}

	/**
	 * Restores the active view and selection to their defaults when the hub
	 * screen is in mode 3.
	 */
	private void applyPendingSettings() {
		if (client.hubScreen.mode == 3) {
			client.hubScreen.currentSkin = client.hubScreen.normalSkin;
			client.hubScreen.currentStyle = client.hubScreen.normalStyle;
		}
	}

	/**
	 * Opens the friends list picker from the hub form when contacts exist.
	 */
	private void openFriendsList() {
		// Require a non-empty friends cache before opening the picker.
		if (client.hubScreen.friendCount < 1) {
			// With no cached friends the picker is not opened, and previousMode is left unchanged.
			client.showInviteError("Friends List Empty");
			return;
		}

		// Record the current screen mode so the picker can return correctly.
		client.hubScreen.savedMode = client.hubScreen.mode;
		// Open the friends list on the hub screen.
		client.hubScreen.openFriends(client.hubScreen.mode,
				client.hubScreen.title, null, null,
				client.hubScreen.loadingFlag);
		// Repaint the hub screen with the opened friends list.
		client.hubScreen.refresh();
	}

	/**
	 * Handles item-based commands such as inline send and save actions.
	 *
	 * @param c command that was activated
	 * @param item item on which the command was invoked
	 */
	public final void commandAction(Command c, Item item) {
		// An OutOfMemoryError aborts the remaining steps of whichever branch was running; state
		// already changed is not rolled back.
		try {
			// Execute inline send.
			if (c == sendCommand) {
				// The item and form handlers run the same send and save sequences, so change them
				// together.
				submitSend();
				applyPendingSettings();
				client.hubScreen.flushQueue();
			}
			// Execute inline save.
			else if (c == saveCommand) {
				saveHub();
				applyPendingSettings();
				client.hubScreen.flushQueue();
			}
			// Execute inline friend picker.
			else if (c == addFriendCommand) {
				openFriendsList();
			}
			// Execute invite submission.
			else if (c == inviteCommand) {
				client.submitInvites();
			}
			// Execute the next workflow step.
			else if (c == nextCommand) {
				client.display.setCurrent(client.hubScreen);
				// For a non-RSS kind, buildForm left to, email, phone and next at positions 0 to
				// 3. Inserting the name field at 0 shifts next to 4, which set then replaces with
				// the new send item. createSendItem also makes a fresh sendCommand, which the
				// handlers compare against from then on.
				addNameField(0);
				createSendItem();
				this.set(4, sendItem);
			}
		} catch (OutOfMemoryError oom) {
			// Attempt cleanup when inline command handling runs out of memory.
			client.collectGarbage();
		}
	}

	/**
	 * Handles form-level commands and navigation actions.
	 *
	 * @param c command that was activated
	 * @param s displayable on which the command was invoked
	 */
	public final void commandAction(Command c, Displayable s) {
		try {
			// Save the current form content.
			if (c == saveCommand) {
				saveHub();
				applyPendingSettings();
				client.hubScreen.flushQueue();
			}
			// Open the friends list picker.
			else if (c == addFriendCommand) {
				openFriendsList();
			}
			// Send the current form content.
			else if (c == sendCommand) {
				submitSend();
				applyPendingSettings();
				client.hubScreen.flushQueue();
			}
			// Navigate back according to the active creation flow.
			else if (c == backCommand) {
				// Restore the hub screen state, then return to it.
				if (action.equals("InviteNewValrotro")) {
					// Inspect which item sits at the send shortcut position.
					if (this.size() > 4) {
						// Position 4 holds sendItem only after the item-level next step has run,
						// which tells the two stages apart.
						Item sendButton = this.get(4);

						// Reopen mode 13 when the send shortcut has not been
						// placed there yet.
						if (sendButton != sendItem
								&& client.hubScreen.savedMode == 13) {
							// Before that step, and only when previousMode is 13, Back reopens
							// mode 13 with a cleared selection.
							client.hubScreen.clearSelection();
							client.hubScreen.loadingFlag = 1;
							client.hubScreen.setMode(13);

						}
					} else if (client.hubScreen.savedMode == 13) {

						client.hubScreen.navigate(
								client.hubScreen.getCurrentMode(), true);
					} else {

						client.hubScreen.navigate(
								client.hubScreen.getCurrentMode(), true);
					}
				} else if (action.equals("Send")) {

					client.hubScreen.navigate(client.hubScreen.getCurrentMode(),
							true);
				} else if (action.equals("Invite")) {

					client.hubScreen.navigate(client.hubScreen.getCurrentMode(),
							true);
				}
				// Pending entries are discarded on every Back, whatever the action.
				if (client.hubScreen.pendingList != null) {
					client.hubScreen.pendingList.clear();
				}

				// Every Back path ends on the hub screen, including actions with no navigation
				// branch above.
				client.display.setCurrent(client.hubScreen);
			}
			// Execute invite submission.
			else if (c == inviteCommand) {
				client.submitInvites();
			}
			// Execute the next workflow step.
			else if (c == nextCommand) {
				// Unlike the item handler, this only switches screens; the name field and send
				// item are not added.
				client.hubScreen.loadingFlag = 1;
				client.display.setCurrent(client.hubScreen);
			}
			// Launch the exit confirmation workflow.
			else if (c == client.exitCommand) {
				client.showExitConfirm();
			}
		} catch (OutOfMemoryError oom) {
			// Attempt cleanup when form-level command handling runs out of
			// memory.
			client.collectGarbage();
		}
	}
}
