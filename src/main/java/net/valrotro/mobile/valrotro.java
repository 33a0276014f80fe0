/*
 * Runs the whole client as one MIDlet: it opens push-registered SMS connections, shows a splash
 * canvas, merges descriptor properties into a SettingsStore, then drives every screen and server
 * call. Screens call public methods here that build HttpSender requests and pass them through
 * enqueueRequest to one RequestQueue. Replies return through onRequestComplete or onRequestFailed,
 * dispatched on the request's action string, and parser output arrives via openParser,
 * onParsedItem and onListParsed. Shared fields such as listMode, currentHub, ownHub, currentExp,
 * firstLoad and pendingImage tie each request to how its reply is handled, so they must be set
 * before queuing. initialize must run before everything else.
 */
package net.valrotro.mobile;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import unnamed.CameraScreen;
import unnamed.HttpSender;
import unnamed.SoundPlayer;
import unnamed.TicketEncoder;
import unnamed.RequestQueue;
import unnamed.FunstuffParser;
import unnamed.SettingsStore;
import unnamed.HubScreen;
import unnamed.NmlParser;
import unnamed.TextUtil;
import unnamed.LoginForm;
import unnamed.MessageList;
import unnamed.MessageEditForm;
import unnamed.ImageLoader;
import unnamed.GotoPostForm;
import unnamed.RecordStoreCache;
import unnamed.HubForm;
import unnamed.Base64;
import unnamed.HistoryParser;
import unnamed.ResultParser;
import unnamed.RefreshTimer;
import unnamed.ListParser;
import unnamed.SmsSender;
import unnamed.SplashCanvas;

public class valrotro extends MIDlet implements
	ItemStateListener, CommandListener, MessageListener, ItemCommandListener
{
	// http requests
	public int requestId=-1;
	/**
	 * requestId on the line above holds the queue id of the last request that is not an update
	 * check, and stays -1 until one is queued; this field holds that request's action string, and
	 * enqueueRequest always updates the two together.
	 */
	public String lastOperation="";
	/**
	 * When true, postMultipart appends assetUrl to the query and uploads no bytes, even if
	 * pendingImage is set; attachImage sets it true and onImageReceived sets it back to false.
	 */
	public boolean awaitingUpload=false;
	/**
	 * Full address of the server-side image chosen through attachImage, formed from the stored
	 * base URL plus the relative image path; read only while awaitingUpload is true.
	 */
	public String assetUrl=null;

	// screens and forms
	public HubScreen hubScreen;
	/**
	 * Created on first use by showMainMenu and reused afterwards; messageMenu, messageEditor and
	 * rangeScreen follow the same lazy pattern in their own show methods.
	 */
	private MessageList mainMenu;
	public LoginForm loginForm;
	/**
	 * Stays null until showCamera first runs, which is why pauseApp and destroyApp test for null
	 * before stopping its preview.
	 */
	public CameraScreen cameraScreen=null;
	private MessageList messageMenu;
	private MessageEditForm messageEditor;
	/**
	 * Replaced by a new HubForm on every showInviteScreen call, so an older reference goes stale;
	 * submitInvites, createHubWithInvites and refreshInviteScreen read the current one.
	 */
	public HubForm inviteScreen;
	private GotoPostForm rangeScreen;
	/**
	 * Built lazily the first time an SMS notification is sent after a post or template reply, on
	 * the Default-Port descriptor property or defaultPort when that is missing.
	 */
	private SmsSender messageSender;

	/**
	 * One name field and form serve two purposes; saveMyStuff tells them apart only by the form
	 * title that showNameForm sets.
	 */
	public TextField nameField;
	public Form nameForm;
	
	// parsers
	public ResultParser serverFetcher;
	/**
	 * serverFetcher on the line above parses list and invite replies. This parser handles nml
	 * documents and is shared by fetchNml, fetchVersion and fetchProfile, so showParsedNml relies
	 * on profileLoad and refreshCurrentHub to know which caller started the load.
	 */
	private ResultParser nmlFetcher;
	/**
	 * Created lazily by fetchFunStuff, unlike the other three parsers, which initialize creates.
	 */
	private ResultParser funStuffFetcher;
	private ResultParser historyFetcher;
	
	// objects
	public RequestQueue requestQueue;
	/**
	 * Set in startApp only while still null, so a resume after pauseApp keeps the same Display.
	 */
	public Display display;
	/**
	 * Holds only the most recent loader; every load in the image loops replaces it, so earlier
	 * loaders are no longer referenced from here once the loop moves on.
	 */
	private ImageLoader imageLoader;
	
	// general fields
	public byte[] portraitBytes;
	/**
	 * portraitBytes on the line above and this buffer hold raw image bytes; this one is the image
	 * attached to the next post, hub creation or my-stuff upload, filled by onImageReceived and
	 * reset to null in initialize.
	 */
	public byte[] pendingImage;
	private String portraitName;
	private String landscapeName;
	/**
	 * Name of the hub being viewed or posted to; it may or may not carry an owner prefix, which is
	 * why loadHubImages checks it for a slash. createHub, createHubWithInvites and the
	 * createInvite and joinInvite replies set it.
	 */
	public String currentHub;   // the selected hub
	public boolean inviteFlag;
	/**
	 * Marks unsaved editor changes: onImageReceived sets it, while a successful post, a hub
	 * creation or a draft save clears it.
	 */
	public boolean draftDirty;
	/**
	 * Set after replies that make cached lists stale, such as block, remove, join, reject and
	 * post; cleared when a hub list (list mode 0) is parsed.
	 */
	public boolean refreshNeeded=false;
	/**
	 * Destination that triggers the SMS notification after a successful post or template reply;
	 * reset to an empty string once sent so a later reply does not send it again.
	 */
	private String pendingMessage;
	private String attachmentName;
	
	// messaging
	private String messageText="";
	/**
	 * messageText on the line above is the post body sent as text_rsrc by postMultipart and the
	 * invite message in createHubWithInvites, filled by updateMessageText. pendingTitle keeps the
	 * mime string given to the camera screen when it is first built.
	 */
	private String pendingTitle;
	public boolean isFirstRun=true;
	/**
	 * Set when a lazy update reply is A or F; cleared once a friends list is processed.
	 */
	public boolean updatesAvailable=false;
	/**
	 * When it holds entries, every non-null one receives the SMS notification and pendingMessage
	 * only triggers the send; otherwise pendingMessage itself is the destination number.
	 */
	private Vector pendingRecipients;
	/**
	 * If present, its first element prefixes the notification text, so a first element X turns the
	 * message into X followed by ": " and the link.
	 */
	private String[] recipientList=null;
	
	// state
	private String portraitPath="";
	/**
	 * Key under which the last landscape image was stored in hubScreen; portraitPath on the line
	 * above plays the same role for portraits. Both are "/" plus the stored name.
	 */
	private String landscapePath="";
	/**
	 * Base address for a guest hub's images, set by fetchVersion only when ownHub is false and
	 * read by loadGuestHubImages; null until then.
	 */
	private String hubBaseUrl=null;

	/**
	 * Owner and hub of a hub owned by someone else, split at the first slash into owner and hub
	 * wherever it is used, so it must contain a slash whenever ownHub is false.
	 */
	public String currentExp="";
	
	/**
	 * Persistent key-value settings created in initialize; holds the URLs, credentials, ticket,
	 * ID, version and the three preference flags as strings.
	 */
	public SettingsStore settings;
	
	// alarm sound
	public final SoundPlayer alarmPlayer;
	
	// user preferences
	public boolean soundsEnabled=true;
	/**
	 * soundsEnabled on the line above and these two flags mirror the stored Sounds, Vibrate and
	 * Networking settings; itemStateChanged writes them back as "true" or "false".
	 */
	public boolean vibrateEnabled=true;
	public boolean networkingEnabled=true;
	private String storedVersion="";

	// misc
	private String port=null;
	/**
	 * port on the line above is filled lazily before the first SMS send. This list holds every
	 * opened push MessageConnection so destroyApp can detach their listeners and close them.
	 */
	private Vector connections;
	/**
	 * Keeps the splash and initialize from running again when the system calls startApp after a
	 * pause.
	 */
	private boolean started;
	public ChoiceGroup soundsChoice;
	public ChoiceGroup vibrateChoice;
	public ChoiceGroup networkingChoice;
	/**
	 * Created by the first startIdleTimer call; stopping only clears its active flag, and the
	 * underlying timer is cancelled only in destroyApp.
	 */
	private RefreshTimer idleTimer=null;
	/**
	 * Selection flags for the two-element on/off choice groups: trueFlags selects index 0 (on) and
	 * falseFlags selects index 1 (off).
	 */
	public boolean[] trueFlags;
	public boolean[] falseFlags;
	/**
	 * Chooses whether paths are built from userName and currentHub (true) or split out of
	 * currentExp (false).
	 */
	public boolean ownHub=true;
	/**
	 * When true at the end of a successful post, the status layer is shown; post, template and
	 * successful hub-creation replies reset it to false.
	 */
	public boolean reloadNeeded=false;
	/**
	 * True only when the stored Version setting equals MIDlet-Version; when false, initialize
	 * registers the push connection.
	 */
	private boolean versionMatches=false;
	/**
	 * Selects both the list request and the parse branch: 0 asks for allNetomatsList pages, 3
	 * collects invite results, 4 the buddy list, 6 feeds, and history parsing sets it to -1. It
	 * must be set before the request is queued, since onListParsed reads it when the reply
	 * arrives.
	 */
	public int listMode;

	/**
	 * Filled from each full update reply: keys are marker-prefixed folder names, values the text
	 * after index.nmv on the same line; cleared before every fill and handed to
	 * hubScreen.updateFolders.
	 */
	private Hashtable folderMap;
	/**
	 * Used when the descriptor has no Default-Port property or it is empty.
	 */
	private String defaultPort="16565";
	/**
	 * Used when MIDI-Audio-File or MIDI-Audio-File-2 is missing or empty.
	 */
	private String defaultAlarmSound="/alrm.mid";
	private String defaultAlarmSound2="/alrm.mid";
	private String splashImagePath="/splash.png";
	
	// user properties
	private int imageCounter;
	/**
	 * imageCounter on the line above counts the jpg or jpeg items queued in one image pass,
	 * starting from 1. userName is kept lower-cased after startup or login and goes into every
	 * server path and query.
	 */
	public String userName=null;
	/**
	 * These three stay null in the shown code, so a missing descriptor property falls back to null
	 * in initialize; appVersion comes from MIDlet-Version.
	 */
	private String userPassword=null;
	private String ticket=null;
	public String appVersion=null;
	
	// service location and property keys
	private String serverBaseUrl="http://m.hubmate.example";
	/**
	 * serverApiUrl and registerUrl are derived from serverBaseUrl when the object is built;
	 * serverApiUrl is the fallback when the descriptor lacks valrotro-server-URL.
	 */
	private String serverApiUrl=serverBaseUrl+"/account/NetoServlet";
	private String registerUrl=serverBaseUrl+"/account/wapreg_input.jsp?ref=66667";
	/**
	 * Descriptor property read as the initial user name.
	 */
	private String userKey="valrotro.user";
	/**
	 * Record store name handed to SettingsStore.
	 */
	private String settingsName="valrotro.settings";
	
	// push registry
	private String className;
	/**
	 * className on the line above is the class name the push registry needs to launch this MIDlet.
	 * pushUrl listens for SMS on that port and the "*" filter accepts any sender.
	 */
	private String pushUrl = "sms://:16565";
	private String pushSender = "*";
	
	/**
	 * Title shown on the hub screen at start and after login; built from the stored user name
	 * before it is lower-cased.
	 */
	public String welcomeText;
	/**
	 * Set by fetchProfile so the next showParsedNml loads profile images instead of hub images;
	 * cleared there.
	 */
	public boolean profileLoad=false;
	/**
	 * Set by fetchVersion; showParsedNml then updates the post title, loads images, restarts the
	 * idle timer and clears it.
	 */
	public boolean refreshCurrentHub=false;
	/**
	 * Limits alarms to one per burst: only the first incoming SMS after a clear plays sound or
	 * vibrates, and the getLastModified reply clears it.
	 */
	private boolean messageReceived=false;
	/**
	 * These invite fields carry state from acceptInvite or createHubWithInvites into the
	 * joinInvite reply; inviteFrom holds a Base64 value that the reply decodes.
	 */
	private String inviteSpace;
	private String inviteFrom;
	private String inviteCode;
	/**
	 * When non-null at showInviteScreen, the form's To field gets its default; always reset to
	 * null afterwards.
	 */
	public String pendingInviteText=null;
	
	/**
	 * True until the first full update reply or the first friends list after login has been
	 * processed; it chooses the full update query and the login-success path.
	 */
	private boolean firstLoad=true;
	public String platform;
	/**
	 * isJ2me is set for the generic platform string and also turns off useNativeAlert; isNokia is
	 * set when the platform string contains a vendor marker.
	 */
	public boolean isJ2me=false;
	public boolean isNokia=false;
	public boolean useNativeAlert=true;
	/**
	 * When false, friends list replies would no longer replace buddyList; nothing in the shown
	 * code changes it.
	 */
	public boolean fetchFriendsOnce=true;
	/**
	 * errorCount is compared with maxErrors: errorsExceeded is true only above 2, and showError
	 * queues connection-not-found messages only while the count is below 2.
	 */
	public int errorCount=0;
	public static int maxErrors=2;
	
	// other
	private Random random;
	/**
	 * First character of userName, used as the prefix of generated upload file names.
	 */
	private String initial;
	/**
	 * cancelCommand and okCommand are rebuilt for each exit confirmation, and commandAction
	 * matches by identity, so only the latest pair is recognised.
	 */
	private Command cancelCommand;
	private Command loginCommand;
	private Command registerCommand;
	private Command okCommand;
	private Command saveCommand;
	/**
	 * Hyperlink items appended to the login form; their default commands arrive through
	 * commandAction(Command, Item).
	 */
	public StringItem registerItem;
	public StringItem loginItem;
	private Command nameFormBack;
	public Command exitCommand;
	private Command backCommand;
	
	/**
	 * Length of a three-character marker, always 3.
	 */
	public static final int MARKER_LENGTH="[[[".length();

	private Alert nokiaAlert;
	/**
	 * Guards showNokiaAlert so only one such alert is up at a time; reset when the alert's dismiss
	 * command arrives.
	 */
	private boolean alertShown=false;

	/**
	 * Reads the platform property and two MIDI file names from the descriptor, then builds
	 * alarmPlayer; no screens exist yet, since initialize creates them from startApp.
	 */
	public valrotro()
	{
		random = new Random();
		connections = new Vector();
		
		className = getClass().getName();
		started = false;
		String platformTest = System.getProperty("microedition.platform");
		// A missing platform property becomes an empty string, so later indexOf calls on platform
		// never see null.
		platform=platformTest==null ? "" : platformTest;

		// Only an exact, trimmed, case-insensitive match sets isJ2me; a platform string that
		// merely contains the word does not.
		if (platformTest != null && platformTest.trim().toLowerCase().equals("j2me"))
		{
			isJ2me=true;
			useNativeAlert=false;
		}
		else if (platformTest != null && platformTest.indexOf("Nokia") != -1)
		{
			isNokia=true;
		}

		String audioFileKey = "MIDI-Audio-File";
		String audioFile = getAppProperty(audioFileKey);

		// Absent or empty descriptor values fall back to the bundled defaults, so SoundPlayer
		// always receives a path.
		if (audioFile == null || audioFile.length()==0)
		{
			audioFile = defaultAlarmSound;
		}

		String audioFileKey2 = "MIDI-Audio-File-2";
		String audioFile2 = getAppProperty(audioFileKey2);
		
		if (audioFile2 == null || audioFile2.length()==0)
		{
			audioFile2 = defaultAlarmSound2;
		}

		// Assigned last because the field is final and the constructor must set it exactly once.
		alarmPlayer = new SoundPlayer(this, audioFile, audioFile2);
	}
	
	/**
	 * Registers the SMS push entry so the system can launch this MIDlet when a message arrives;
	 * called from initialize only when the stored version differs, and each failure is only
	 * printed, leaving the app running without push.
	 */
	private void registerPush()
	{
		try 
		{
			PushRegistry.registerConnection(pushUrl, className, pushSender);
		} 
		catch (SecurityException se) 
		{
			se.printStackTrace();
		} 
		catch (ClassNotFoundException cnf) 
		{
			cnf.printStackTrace();
		}
		catch (IOException ioe) 
		{
			ioe.printStackTrace();
		}
	}
	
	/**
	 * Called by the system at launch and on every resume. Each call reopens all push connections
	 * that have input waiting, but the splash and initialize run only on the first call, guarded
	 * by started.
	 */
	public final void startApp() 
	{
		// create the display
		if (display==null)
		{
			display = Display.getDisplay(this);
		}

		// Passing true lists only connections that currently have input waiting, such as the
		// message that launched the app.
		String[] results = PushRegistry.listConnections(true);

		if (results != null && results.length > 0)
		{
			// Each connection gets this MIDlet as its listener, so notifyIncomingMessage receives
			// the message; a connection that fails to open is skipped without any report.
			for (int i=results.length-1;i>=0;i--)
			{
				try
				{
					MessageConnection server = (MessageConnection)Connector.open(results[i]);
					server.setMessageListener(this);
					connections.addElement(server);
				} 
				catch (SecurityException se) 
				{
				} 
				catch (IOException ioe) 
				{
				} 
				catch (Exception ioe) 
				{
				} 
			}
		}
		else
		{
			for (int i=results.length-1;i>=0;i--)
			{
				try
				{
					MessageConnection server = (MessageConnection)Connector.open(results[i]);
					server.setMessageListener(this);
					connections.addElement(server);
				} 
				catch (SecurityException se) 
				{
				} 
				catch (IOException ioe) 
				{
				} 
				catch (Exception ioe) 
				{
				} 
			}
		}
		
		// startApp blocks here, polling about once a second, until the splash thread reports
		// finished; if the splash image fails to load the wait is skipped, but initialize still
		// runs.
		if (!started)
		{
			try 
			{
				String imagePath = splashImagePath;
				SplashCanvas splash = new SplashCanvas(imagePath);
				display.setCurrent(splash);
				Thread t = new Thread(splash);
				t.start();

				// wait until the splash screen has finished
				while (!splash.finished)
				{
					try
					{
						Thread.sleep(999);
					} 
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			} 
			catch (IOException e2)
			{
				e2.printStackTrace();
			}
			// Runs after the splash so its screens replace it; it also sets started, so later
			// resumes skip this block.
			initialize();
		}
	}

	/**
	 * Stops the camera preview and the alarm before telling the system the app is paused; an
	 * out-of-memory error here releases hub images instead.
	 */
	public final void pauseApp() 
	{
		try
		{
			if (cameraScreen != null)
			{
				cameraScreen.stopPreview();
			}

			if (alarmPlayer != null)
			{
				alarmPlayer.stop();
			}

			notifyPaused();
		}
		catch (OutOfMemoryError e)
		{
			collectGarbage();
		}
	}

	/**
	 * Clears the queue's running flag and cancels the in-flight request; requestQueue must already
	 * exist, which initialize guarantees.
	 */
	private void stopRequests()
	{
		requestQueue.running=false;
		requestQueue.cancelCurrent();
	}

	/**
	 * Tears down in order: idle timer, request queue, alarm, camera, push listeners, hub screen
	 * resources, then notifyDestroyed; exceptions anywhere in the sequence are swallowed.
	 */
	public final void destroyApp(boolean unconditional) 
	throws MIDletStateChangeException 
	{
		try
		{
			if (idleTimer != null)
			{
				idleTimer.active=false;
				// Only here is the underlying timer cancelled rather than just marked inactive.
				idleTimer.timer.cancel();
			}
			
			stopRequests();
			
			if (alarmPlayer != null)
			{
				alarmPlayer.stop();
			}
			
			if (cameraScreen != null)
			{
				cameraScreen.stopPreview();
			}

			if (connections != null)
			{
				// Removes connections from the front until the list is empty; each listener is
				// detached before close so no callback arrives during shutdown, and close errors
				// are ignored.
				while (!connections.isEmpty())
				{
					MessageConnection server = (MessageConnection)connections.firstElement();
	
					if(server != null)
					{
						try
						{
							server.setMessageListener(null);
							server.close();
						}
						catch (Exception e)
						{
						}
					}
					connections.removeElementAt(0);
				}
			}
			
			if (hubScreen != null)
			{
				hubScreen.releaseResources();
			}
			notifyDestroyed();
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Reached from the OK command of the exit confirmation.
	 */
	public final void exitApp()
	{
		try 
		{
			// release allocations and exit
			destroyApp(true);
		} 
		catch (MIDletStateChangeException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a modal alert with fresh OK and Cancel commands and shows it over hubScreen;
	 * commandAction maps OK to exitApp and Cancel back to hubScreen.
	 */
	public final void showExitConfirm()
	{
		Alert exit = new Alert("Warning", "Are you sure you want to exit?", null, null);

		exit.setTimeout(Alert.FOREVER);
		okCommand = new Command("Ok", Command.OK, 0);
		cancelCommand = new Command("Cancel", Command.CANCEL, 0);
		exit.addCommand(okCommand);
		exit.addCommand(cancelCommand);
		exit.setCommandListener(this);
		display.setCurrent(exit, hubScreen);
	}

	/**
	 * One-time setup after the splash: builds commands and preference controls, merges descriptor
	 * properties into settings, reads the stored version and preferences, creates parsers and the
	 * request queue, then shows the hub screen and either the login form or a resumed session.
	 */
	private void initialize() 
	{
		folderMap = new Hashtable();
		
		// commands
		exitCommand=new Command("Exit",Command.EXIT,1);
		loginCommand = new Command("Login",Command.SCREEN,1);
		backCommand = new Command("Back",Command.BACK,1);
		registerCommand = new Command("Register",Command.SCREEN,1);
		
		// settings
		String[] values={"on","off"};
		// The choice groups list on before off, so index 0 selected means the preference is
		// enabled.
		trueFlags=new boolean[] {true,false};
		falseFlags=new boolean[] {false,true};
		soundsChoice = new ChoiceGroup("Hubmate hub sounds",ChoiceGroup.EXCLUSIVE,values,null);
		vibrateChoice = new ChoiceGroup("Hubmate hub vibrate",ChoiceGroup.EXCLUSIVE,values,null);
		networkingChoice = new ChoiceGroup("Networking",ChoiceGroup.EXCLUSIVE,values,null);
		registerItem = new StringItem(null, "Register",Item.HYPERLINK);
		registerItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
		loginItem= new StringItem(null, "Login",Item.HYPERLINK);
		loginItem.setDefaultCommand(loginCommand);
		loginItem.setItemCommandListener(this);
		
		registerItem.setDefaultCommand(registerCommand);
		registerItem.setItemCommandListener(this);
		
		// fetch or create the settings store
		settings=new SettingsStore(settingsName);
		
		// fetch the jad or manifest properties
		String storedUser=getAppProperty(userKey);
		// A descriptor value is used only when non-empty; otherwise the matching field, null in
		// the shown code, is used instead.
		if (storedUser==null || storedUser.length()==0)
			storedUser=userName;
		
		String storedPass=getAppProperty("valrotro.password");
		if (storedPass==null || storedPass.length()==0)
			storedPass=userPassword;
		
		String storedTicket=getAppProperty("valrotro.ticket");
		if (storedTicket==null || storedTicket.length()==0)
			storedTicket=ticket;

		String serverUrl=getAppProperty("valrotro-server-URL");
		if (serverUrl==null || serverUrl.length()==0)
			serverUrl=serverApiUrl;
		
		// replace the "http" scheme with "https"
		String secureUrl=serverUrl;
		// A server value starting "http:" keeps everything from index 4, the colon onward, so
		// "https" plus that is the same address with the secure scheme; any other scheme is copied
		// unchanged.
		if (serverUrl.startsWith("http:"))
			secureUrl="https"+serverUrl.substring(4,serverUrl.length());
		
		String valrotroUrl=getAppProperty("valrotro-URL");
		appVersion=getAppProperty("MIDlet-Version");
		
		if (valrotroUrl==null || valrotroUrl.length()==0)
			valrotroUrl=serverBaseUrl;

		// create an ID
		int id=Math.abs(random.nextInt());
		
		settings.putIfAbsent("valrotro URL",valrotroUrl);
		settings.putIfAbsent("valrotro Secure URL",secureUrl);
		settings.putIfAbsent("User name",storedUser);
		settings.putIfAbsent("Ticket",storedTicket);
		settings.putIfAbsent("valrotro Server",serverUrl);
		settings.putIfAbsent("User password",storedPass);
		// The ID comes from Math.abs of a random int, so it is non-negative except for
		// Integer.MIN_VALUE, which Math.abs leaves negative.
		settings.putIfAbsent("ID",String.valueOf(id));
		settings.putIfAbsent("platform", platform);
			
		// Comparing the stored Version with MIDlet-Version tells a fresh install or upgrade from a
		// normal launch; a missing or empty value counts as a mismatch.
		String version=settings.getValue("Version");
		storedVersion=version;

		// check whether this is a new version
		if (version==null || version.length()<1)
		{
			versionMatches=false;
		}
		else
		{
			if (version.equals(appVersion))
				versionMatches=true;
			else
				versionMatches=false;
		}

		String soundsValue=settings.getValue("Sounds");
		String vibrateValue=settings.getValue("Vibrate");
		String networkingValue=settings.getValue("Networking");
		
		// A missing or blank setting keeps the default true; any non-blank value other than
		// "true", ignoring case, turns the preference off. The same rule applies to vibrate and
		// networking below.
		if (soundsValue != null && soundsValue.trim().length()>0)
		{
			if (soundsValue.trim().toLowerCase().equals("true"))
				soundsEnabled=true;
			else
				soundsEnabled=false;
		}
		
		if (vibrateValue != null && vibrateValue.trim().length()>0)
		{
			if (vibrateValue.trim().toLowerCase().equals("true"))
				vibrateEnabled=true;
			else
				vibrateEnabled=false;
		}
		
		if (networkingValue != null && networkingValue.trim().length()>0)
		{
			if (networkingValue.trim().toLowerCase().equals("true"))
				networkingEnabled=true;
			else
				networkingEnabled=false;
		}
		
		// Each parser reports back to this MIDlet, which is how openParser, onParsedItem and
		// onListParsed receive results.
		historyFetcher=new HistoryParser();
		historyFetcher.addListener(this);
		
		serverFetcher = new ListParser();
		serverFetcher.addListener(this);

		nmlFetcher = new NmlParser();
		nmlFetcher.addListener(this);
	
		// start the request queue
		requestQueue = new RequestQueue();
		// The queue calls back into this MIDlet, so the handler must be set before any request is
		// enqueued.
		requestQueue.handler=this;
		
		pendingImage=null;
		portraitBytes=null;
		
		// welcomeText keeps the stored spelling, while userName is lower-cased for use in server
		// paths and queries.
		userName=settings.getValue("User name");
		if (userName != null)
		{
			welcomeText="Welcome, "+userName;
			userName=userName.toLowerCase();
		}
		else
			welcomeText="Welcome";

		// On the generic platform with saved credentials a lazy update request goes out before the
		// first screen appears.
		if (isJ2me && hasStoredCredentials())
		{
			sendDummyRequest();
		}
		
		// Mode 4 is the same mode the Back command uses to return to the hub screen.
		showHubScreen(welcomeText, 4);
	
		// Without both a user name and a password the login form replaces the hub screen;
		// otherwise the session resumes, the idle timer starts and the current version is stored
		// so the next launch counts as matching.
		if (!hasStoredCredentials())
		{
			showLogin();
		}
		else
		{
			hubScreen.resetState();
			startIdleTimer();
			settings.put("Version", appVersion);
			hubScreen.persist(settings);
		}
		
		started=true;
		
		// register at this point
		if (!versionMatches)
		{
			// Runs only on a fresh install or after a version change, since versionMatches was
			// computed before Version was saved above.
			registerPush();
		}
	}
	
	/**
	 * Builds the login form once from the settings store, the listed setting keys and the login
	 * item, adding the register link and the three preference groups; the groups are resynced from
	 * the current flags on every call so a reopened form shows current values.
	 */
	public final void showLoginForm()
	{
		if (loginForm==null)
		{
			String[] fields={"valrotro Server","Ticket","valrotro URL","valrotro Secure URL","ID","Version","platform"};
			loginForm=new LoginForm(settings, fields, loginItem);
			loginForm.addCommand(backCommand);
			loginForm.addCommand(exitCommand);
			loginForm.append(registerItem);
			loginForm.append(soundsChoice);
			loginForm.append(vibrateChoice);
			loginForm.append(networkingChoice);
			loginForm.setCommandListener(this);
			loginForm.setItemStateListener(this);
		}
		
		if (soundsEnabled)
			soundsChoice.setSelectedFlags(trueFlags);
		else
			soundsChoice.setSelectedFlags(falseFlags);

		if (vibrateEnabled)
			vibrateChoice.setSelectedFlags(trueFlags);
		else
			vibrateChoice.setSelectedFlags(falseFlags);

		if (networkingEnabled)
			networkingChoice.setSelectedFlags(trueFlags);
		else
			networkingChoice.setSelectedFlags(falseFlags);
	}

	public final void showLogin()
	{
		showLoginForm();
		display.setCurrent(loginForm);
	}
	
	/**
	 * Hands the URL to the platform via platformRequest; if the device cannot handle it the
	 * exception is only printed, so openRegisterPage's alert fires only for other exceptions.
	 */
	public final void attachAsset(String url)
	{
		try 
		{
			platformRequest(url);
		} 
		catch (ConnectionNotFoundException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Releases hub images, then turns the exception into a user message through showError.
	 */
	public final void onRequestError(HttpSender request, Exception e)
	{
		hubScreen.collectGarbage();
		showError(e);
	}
	
	// display errors and capture exceptions
	public final void showError(Exception e)
	{
		// The exception's text is matched by substring against fixed markers to pick one of four
		// user messages; a security failure also stops the idle timer.
		String exceptionMessage = null;
		String data = e.toString();
		
		if ((data.toLowerCase().indexOf("symbian") != -1) ||
			(data.toLowerCase().indexOf("ioexception") != -1) ||
			(data.indexOf("XmlPullParserException") != -1)
			)
		{
			exceptionMessage="Your network is currently unavailable";
		}
		else if (data.toLowerCase().indexOf("connectionnotfoundexception") != -1)
		{
			exceptionMessage="The connection is not currently available";			
		}
		else if (data.toLowerCase().indexOf("security") != -1)
		{
			exceptionMessage="Permission denied";			
			stopIdleTimer();
		}
		else
		{
			exceptionMessage="The service is temporarily unavailable";
		}

		// When the hub screen is idle with no layer visible, the message is queued, but a
		// connection-not-found message is queued only while errorCount is below maxErrors and
		// dropped after that. Otherwise the message goes straight to the status line.
		if (!hubScreen.busy && !hubScreen.layer.isVisible())
		{
			if (data.toLowerCase().indexOf("connectionnotfoundexception") != -1 && errorCount < maxErrors)
			{
				hubScreen.messages.addElement(exceptionMessage);
				return;
			}
				
			if (data.toLowerCase().indexOf("connectionnotfoundexception") == -1)
			{
				hubScreen.messages.addElement(exceptionMessage);
			}
		}
		else
		{
			hubScreen.setStatus(exceptionMessage);
		}
	}
	
	/**
	 * Redraws after a delete: mode 0 reloads from the hub store, mode 5 redraws menu and layout,
	 * and in any mode a null or empty entries table shows the empty view.
	 */
	private void afterNavigation(int layoutMode)
	{
		if (layoutMode==0)
		{
			hubScreen.showLoad(hubScreen.store);
		}
		else if (layoutMode==5)
		{
			hubScreen.showMenu();
			hubScreen.showLayout();
		}
		
		int rangeSize=0;
		if (hubScreen.entries != null)
			rangeSize=hubScreen.entries.size();
		
		if (rangeSize<1)
		{
			hubScreen.showEmpty();
		}
	}
	
	/**
	 * Removes the entry for the current list mode, redraws and refreshes; any exception's message
	 * goes into the hub screen's message queue instead of propagating.
	 */
	public final void deleteNml()
	{
		try
		{
			hubScreen.deleteRange(listMode);
			afterNavigation(listMode);
			hubScreen.showDetails();
			hubScreen.refreshRange(listMode);
		}
		catch (Exception e)
		{
			hubScreen.messages.addElement(e.getMessage());
		}
	}

	/**
	 * Central reply handler, dispatched on request.action; several branches read fields set when
	 * the request was built, such as listMode, ownHub, currentExp, pendingMessage and the invite
	 * fields. The getLastModified, full-update and post checks further down are separate if
	 * statements, so they are tested even after an earlier branch matched.
	 */
	public final void onRequestComplete(HttpSender request)
	{
		if (request instanceof HttpSender)
		{
			String response=request.response;
			
			// A successful list reply after earlier errors clears the view and sets nextMode to 1,
			// unless the screen is in mode 4.
			if (request.action.equals("getListFromServer"))
			{
				if (errorCount > 0 && hubScreen.mode != 4)
				{
					hubScreen.showEmpty();
					hubScreen.nextMode = 1;					
				}
			}
			else if (request.action.equals("blockUser"))
			{
				String message=null;
				
				// Success is judged by substring: any response containing "ok" counts, as in the
				// other branches below that check for it.
				if (response != null && response.indexOf("ok") != -1)
				{
					try
					{
						refreshNeeded=true;
						hubScreen.clearEntries();
						message = "Blocked user";
					}
					catch (Exception e)
					{
						hubScreen.messages.addElement(e.getMessage());
					}
				}
				else
				{
					message = "did not receive OK";
				}
	
				hubScreen.collectGarbage();
				hubScreen.setStatus(message);
				hubScreen.flushQueue();
			}
			else if (request.action.equals("memberList"))
			{
				String message=null;
				
				try
				{
					if (response != null && response.indexOf("Error ") == -1)
					{
						// Collects every loginid element plus the owner attribute, then shows them
						// as entries in mode 13 titled with the exp attribute.
						String ownerName=TextUtil.extractBetween("owner=\"","\"",response);
						Vector v=TextUtil.extractAll("<loginid>", "</loginid>", response);
						v.addElement(ownerName);

						if (v.size()>0)
						{
							String title=TextUtil.extractBetween("exp=\"","\"",response);
							// The current view is pushed onto the history stack and remembered in
							// savedMode unless the screen is already in mode 10.
							if (hubScreen.mode != 10)
							{
								hubScreen.pushHistory(hubScreen.mode,hubScreen.title,null,hubScreen.pendingTitle,hubScreen.emptyFlag);
								hubScreen.savedMode=hubScreen.mode;
							}
							hubScreen.title="Members for "+title;
							hubScreen.showEntries(v.size(),v.elements(), 13);
						}
						else
						{
							message="No members";
						}
					}
					else
					{
						message="Error from server, please try again";
					}	
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
	
				hubScreen.setStatus(message);
			}				
			else if (request.action.equals("deleteExperience"))
			{
				String message=null;
	
				// On success deleteNml removes the entry locally; either way the cached entries
				// are cleared and the queue flushed.
				if (response != null && response.indexOf("ok") != -1)
				{
					deleteNml();
					message="Hub deleted";
				}
				else
				{
					message="Unable to delete";
				}
				hubScreen.setStatus(message);
				hubScreen.collectGarbage();
				hubScreen.clearEntries();
				hubScreen.flushQueue();
			}
			else if (request.action.equals("removeBuddy"))
			{
				String message=null;
				
				// removeFriend already deleted the record from buddyList before sending, so the
				// friends refresh runs whether or not the server agreed.
				if (response != null && response.indexOf("ok") != -1)
				{
					message="Friend removed.";
				}
				else
				{
					message="Unable to remove";
				}
	
				// clear and refresh
				hubScreen.setStatus(message);
				hubScreen.collectGarbage();
				refreshNeeded=true;
				hubScreen.refreshFriends();
				hubScreen.flushQueue();
			}
			else if (request.action.equals("myStuffPost"))
			{
				if (response != null && response.indexOf("ok") != -1)
				{
					hubScreen.setStatus("Added to my stuff");
				}
				else
				{
					hubScreen.setStatus("Error adding to my stuff");
				}
			}
			else if (request.action.equals("rejectInvite"))
			{
				hubScreen.collectGarbage();
				hubScreen.setStatus("The invitation has been rejected");
				refreshNeeded=true;
				hubScreen.clearEntries();
			}
			else if (request.action.equals("joinInvite"))
			{
				if (response != null && response.indexOf("ok") != -1)
				{
					// The decoded sender and the owner/code pair are both stored as accepted hubs,
					// then the accepted hub's history is fetched and shown as a guest hub.
					if (inviteFrom != null)
					{
						hubScreen.addAcceptedHub(inviteSpace, Base64.decodeBase64(inviteFrom));
					}
					hubScreen.addAcceptedHub(inviteSpace,inviteSpace+"/"+inviteCode);
					inviteFrom=null;
					hubScreen.showStatusText("Loading accepted invitation. The invitation will be added to your hubs list");
					ownHub=false;
					currentHub=inviteSpace+"/"+inviteCode;
					hubScreen.hubLabel=inviteSpace+"/"+inviteCode;
					refreshNeeded=true;
					fetchHistoryPage(inviteSpace, inviteCode);
				}
				else
				{
					hubScreen.setStatus("Server error accepting this invite");
				}
			}
			else if (request.action.equals("createInvite"))
			{
				if (response != null && response.indexOf("ok") != -1)
				{
					// For a reply containing hubName="trip", the value starts nine characters
					// after spaceStart and ends at the next quote, giving trip as currentHub;
					// without the attribute currentHub keeps the title set in createHub.
					String spaceName="hubName=\"";
					String spaceEnd="\"";
					int spaceStart = response.indexOf(spaceName);
					
					hubScreen.clearMessages();

					if (spaceStart != -1)
					{
						int nameEnd=response.indexOf(spaceEnd, spaceStart+spaceName.length()+1);
						currentHub=response.substring(spaceStart+spaceName.length(), nameEnd);
					}
					hubScreen.hubLabel=userName+"/"+currentHub;

					hubScreen.hubName=null;
					hubScreen.showForm();

					clearMessageEditor();
					draftDirty=false;
					refreshNeeded=true;
					hubScreen.saveState();
					hubScreen.collectGarbage();

					hubScreen.title=currentHub;
					
					// A hub created with a feed URL starts that feed; otherwise the screen
					// switches to mode 1. feedUrl is cleared afterwards so the next creation
					// starts without one.
					if (hubScreen.feedUrl!=null && hubScreen.feedUrl.trim().length()>0)
					{
						hubScreen.feedEnabled=false;
						hubScreen.startFeed(currentHub);
						hubScreen.setStatus("Your RSS news feed has been created, you will be receiving updates shortly");
					}
					else
					{
						hubScreen.setMode(1);
						hubScreen.setStatus("Your hub has been created");
					}
					
					restoreLayout();
					hubScreen.flushQueue();
					startIdleTimer();
					hubScreen.feedUrl=null;

					if (inviteSpace != null && inviteSpace.indexOf(",") != -1)
					{
						String nextName = null;
						int size=0, nextComma = 0;

						size = inviteSpace.length();

						for (int i = 0; i < size; i++)
						{
							nextComma = inviteSpace.indexOf(",", i);

							if (nextComma == -1)
							{
								i = size;
							}
							else
							{
								nextName = inviteSpace.substring(i, nextComma);
								nextName.indexOf(userName);
								i = nextComma;
							}
						}
					}

					reloadNeeded = false;
				}
				else
				{
					// On failure the text between the internal-error marker and the closing Error
					// tag becomes the status line, and the idle timer restarts.
					String message=TextUtil.extractBetween("\"Internal error\">","</Error",response);
					hubScreen.setStatus(message);
					startIdleTimer();
				}
			}
			else if (request.action.equals("login"))
			{
				// The ticket is the text between <Ticket> and </Ticket>, passed through
				// TicketEncoder before it is stored; the friends list is then requested with
				// listMode 4 and firstLoad true, so onListParsed takes the login-success path.
				if (response != null && response.indexOf("Ticket") != -1)
				{
					String header="<Ticket>";
					int begin=response.indexOf("<Ticket>");
					int end=response.indexOf("</Ticket>");
					String newTicket=response.substring(begin+header.length(),end);

					newTicket=TicketEncoder.encode(newTicket);
					
					settings.put("Ticket",newTicket);
					
					// update the stored settings
					hubScreen.persist(settings);
					
					welcomeText="Welcome, "+settings.getValue("User name");
					userName=settings.getValue("User name").toLowerCase();
					
					hubScreen.resetState();
					hubScreen.showStatusText("Loading friends List");
					listMode=4;
					firstLoad=true;
					requestList("view");
				}
				else
				{
					hubScreen.setStatus("Login failed");
					Alert alert=new Alert("Error","Your login failed. Please make sure that your user name and password are correct and try again.",null,null);
					alert.setTimeout(Alert.FOREVER);
					// The failure alert is modal and returns to the login form when dismissed.
					display.setCurrent(alert,loginForm);
				}
			}
			else if (request.action.equals("nmlTemplate"))
			{
				// Template reply: sends any pending SMS notification first, then fetches the hub's
				// nml.
				hubScreen.clearMessages();
				
				if (pendingMessage != null && pendingMessage.length()>0)
				{
					if (messageSender==null)
					{
						port=getAppProperty("Default-Port");
						if (port==null || port.length()==0)
							port=defaultPort;
							
						messageSender=new SmsSender(port);
					}
	
					String message;
					String space;
					String user;
						
					if (ownHub)
					{
						space = currentHub;
						user = userName;
					}
					else
					{
						// For a guest hub currentExp is split at the first slash, so "ann/trip"
						// gives user ann and space trip.
						space = currentExp.substring(currentExp.indexOf("/") + 1, currentExp.length());
						user = currentExp.substring(0, currentExp.indexOf("/"));
					}
						
					// The notification links to the hub's index.nml.html page under the stored
					// base URL.
					message = "hubmate message: " + settings.getValue("valrotro URL")+"/"+user+"/"+space+"/index.nml.html";
	
					if (recipientList != null && recipientList.length>0)
					{
						message = recipientList[0] + ": " + message;
					}
					
					if (pendingRecipients != null && pendingRecipients.size()>0)
					{
						for (int i=0;i<pendingRecipients.size();i++)
						{
							if (pendingRecipients.elementAt(i) != null)
							{
								messageSender.send((String)pendingRecipients.elementAt(i), message);
							}
						}
					}
					else
					{
						// With no recipient list, pendingMessage itself is the SMS destination.
						messageSender.send(pendingMessage, message);
					}
					pendingMessage="";
				}
				
				fetchNml();
				reloadNeeded=false;
			}
			else if (request.action.equals("portrait"))
			{
				// Builds an Image from the uploaded portrait bytes and stores it in hubScreen
				// under "/" plus the file name.
				if (portraitName!=null && portraitBytes!=null)
				{
					portraitPath="/"+portraitName;
					Image image = Image.createImage(portraitBytes,0,portraitBytes.length);
					hubScreen.putImage(portraitPath,image);
				}
			}
			else if (request.action.equals("landscape") && landscapeName!=null && pendingImage!=null)
			{
				landscapePath="/"+landscapeName;
				Image image = Image.createImage(pendingImage,0,pendingImage.length);
				hubScreen.putImage(landscapePath,image);
			}

			// Lazy update replies are one-letter codes: Y, A or H trigger a full update request,
			// and A or F mark updates as available, so A does both.
			if (request.action.equals("getLastModified") && response!=null)
			{
				if (response.equals("Y") || response.equals("A") || response.equals("H"))
				{
					requestAllUpdates();
				}
				if (response.equals("A") || response.equals("F"))
				{
					updatesAvailable=true;
				}
				if (messageReceived)
				{
					messageReceived=false;
				}
			}

			// Full update reply: the text is split into blocks at blank lines, each block naming a
			// hub folder before index.nmv with an optional kind marker.
			if (response != null && request.action.equals("getLastModifiedNotLazy"))
			{
				String unmarked=response;
				Vector v = new Vector();
				String token="\n\n";
				StringBuffer list=new StringBuffer();
				int size=unmarked.length();
				int nextToken = 0;
				
				// split the response into blocks separated by blank lines
				for (int i = 0; i < size; i++)
				{
					// Because i is set to the separator start and the loop then adds one, every
					// block after the first begins with the separator's second newline, and text
					// after the last separator is never added. For "a\n\nb\n\n" the blocks are "a"
					// and "\nb".
					nextToken = response.indexOf(token, i);
					
					if (nextToken == -1)
					{
						i = size;
					}
					else
					{
						v.addElement(response.substring(i, nextToken));
						i = nextToken;
					}
				}
				
				int blockCount=v.size();
				String folderNameOnly=null;
				int currentCount=0;
				final String indexIndicator="index.nmv";
				int indicatorLength=indexIndicator.length();
				
				folderMap.clear();
				
				for (int i = 0; i < blockCount; i++)
				{
					String folder=v.elementAt(i).toString();
					int hubIndex=folder.indexOf(indexIndicator);
					
					if (hubIndex!=-1)
					{
						// The folder name runs from index 1 to index.nmv, index 0 being the
						// newline left over from splitting.
						folderNameOnly=folder.substring(1,hubIndex);
					}
					else
					{
						// a block without an index names no hub
						continue;
					}
					
					// (m), (f) and (i) mark the kind of hub that was updated
					int markerIndex=folderNameOnly.indexOf("m|");
					
					// A "m|" marker is replaced by a "(m)" prefix plus the text after it, so
					// "m|/ann/trip/" becomes "(m)/ann/trip/", the same key form the post handler
					// resets; each marker found adds one to currentCount, and f| and i| work the
					// same way below.
					if (markerIndex!=-1)
					{
						folderNameOnly="(m)"+folderNameOnly.substring(markerIndex+2,folderNameOnly.length());
						currentCount++;
					}
					
					markerIndex=folderNameOnly.indexOf("f|");
					
					if (markerIndex!=-1)
					{
						folderNameOnly="(f)"+folderNameOnly.substring(markerIndex+2,folderNameOnly.length());
						currentCount++;
					}
					
					markerIndex=folderNameOnly.indexOf("i|");
					
					if (markerIndex!=-1)
					{
						folderNameOnly="(i)"+folderNameOnly.substring(markerIndex+2,folderNameOnly.length());
						currentCount++;
					}
					
					String folderNameFinal=folderNameOnly;
					// The map value is the rest of the line after index.nmv and one separator
					// character; when no later newline exists the marker-prefixed name itself
					// becomes the value.
					int lineEnd=folder.indexOf("\n",hubIndex+indicatorLength+1);
					
					if (lineEnd!=-1)
					{
						folderNameOnly=folder.substring(hubIndex+indicatorLength+1,lineEnd);
					}
					
					folderMap.put(folderNameFinal,folderNameOnly);
					
					// When text follows that line and contains ":::", it is appended with a
					// trailing comma to the list passed to setUpdatedHubs.
					if (folder.indexOf("\n",lineEnd)!=-1
						&& (folderNameOnly=folder.substring(lineEnd+1,folder.length())).indexOf(":::")!=-1)
					{
						list.append(folderNameOnly);
						list.append(",");
					}
				}

				if (folderMap.size()>0)
				{
					hubScreen.updateFolders(folderMap);
				}

				// In mode 6 with no pages counted yet, the marked count becomes pageCount and the
				// empty view is redrawn; otherwise any positive count simply replaces pageCount.
				if (hubScreen.pageCount<1 && currentCount>0 && hubScreen.mode==6)
				{
					hubScreen.pageCount=currentCount;
					hubScreen.showEmpty();
				}
				else if (currentCount>0)
				{
					hubScreen.pageCount=currentCount;
				}
				
				hubScreen.refreshHubList();
				hubScreen.setUpdatedHubs(list.toString());
				
				// The connecting notice that checkForUpdates shows on first load is hidden once
				// the first full reply is processed.
				if (firstLoad)
				{
					hubScreen.hideNotice();
					firstLoad=false;
				}
			}
			
			// Template-load and post replies share this path; any response without an <Error
			// marker counts as success.
			if (request.action.equals("loadedNml") || request.action.equals("valrotroPost"))
			{
				String title;
				if (response != null && response.indexOf("<Error")==-1)
				{
					// user and space start as the own hub's names.
					String user=userName;
					String space=currentHub;
					
					clearMessageEditor();
					
					if (pendingMessage != null && pendingMessage.length()>0)
					{
						if (messageSender==null)
						{
							port=getAppProperty("Default-Port");
							if (port==null || port.length()==0)
								port=defaultPort;
								
							messageSender=new SmsSender(port);
						}
	
						String message;
	
						if (!ownHub)
						{
							space = currentExp.substring(currentExp.indexOf("/") + 1, currentExp.length());
							user = currentExp.substring(0, currentExp.indexOf("/"));
						}
						
						message = "hubmate message: " + settings.getValue("valrotro URL")+"/"+user+"/"+space+"/index.nml.html";
						
						if (recipientList != null && recipientList.length>0)
						{
							message = recipientList[0] + ": " + message;
						}
						
						if (pendingRecipients != null && pendingRecipients.size()>0)
						{
							for (int i=0;i<pendingRecipients.size();i++)
							{
								if (pendingRecipients.elementAt(i) != null)
								{
									messageSender.send((String)pendingRecipients.elementAt(i), message);
								}
							}
						}
						else
						{
							messageSender.send(pendingMessage, message);
						}
						pendingMessage="";
					}
	
					hubScreen.clearMessages();
					hubScreen.showForm();
					
					refreshNeeded=true;
					draftDirty=false;
					
					if (reloadNeeded)
					{
						hubScreen.showStatusLayer();
					}
					
					startIdleTimer();
					reloadNeeded=false;
				
					String name=null;
					
					// Counter keys take a kind prefix plus "/user/space/" for an own hub or
					// "/space/" otherwise; the first kind found is reset to "0" and the counters
					// are persisted.
					if (ownHub)
					{
						name="/"+user+"/"+space+"/";
					}
					else
					{
						name="/"+space+"/";
					}

					// reset the update counter of the posted hub
					if (hubScreen.counters.hasKey("(m)"+name))
					{
						hubScreen.counters.put("(m)"+name,"0");
					}
					else if (hubScreen.counters.hasKey("(f)"+name))
					{
						hubScreen.counters.put("(f)"+name,"0");
					}
					else if (hubScreen.counters.hasKey("(i)"+name))
					{
						hubScreen.counters.put("(i)"+name,"0");
					}
					
					// With a known post count the new post is counted and the title shows it as
					// the latest, so 4 posts give "label: post [5 of 5]".
					if (hubScreen.postCount>0)
					{
						hubScreen.postCount++;
						hubScreen.title=hubScreen.hubLabel+": post [" + hubScreen.postCount+" of "+hubScreen.postCount +"]";
					}
					else
					{
						hubScreen.title=space;
					}

					hubScreen.persist(hubScreen.counters);
					hubScreen.pendingDraft=true;
					title = "Your message has been sent ";
					hubScreen.title=currentHub;
					hubScreen.collectGarbage();
					hubScreen.setMode(1);
					restoreLayout();
				}
				else
				{
					title="There was an error processing the post";
				}
				
				hubScreen.collectGarbage();
				hubScreen.setStatus(title);
			}
		}
	}
	
	// handle the error
	public final void onRequestFailed(HttpSender request, Exception e)
	{
		// Failure handler, dispatched on the same action strings. A failed friends request still
		// shows the cached buddyList in mode 11 and sets emptyFlag when it holds nothing.
		if (request.action.equals("getBuddyList"))
		{
			hubScreen.showLoad(hubScreen.buddyList);
			hubScreen.entries=null;
			hubScreen.setMode(11);

			if (hubScreen.buddyList != null && hubScreen.buddyList.size()==0)
			{
				hubScreen.emptyFlag=1;
			}
		}
		else if (request.action.equals("getListFromServer"))
		{
			// In list mode 6 an empty view plus a connection message is shown; other modes use the
			// list error view.
			if (listMode==6)
			{
				hubScreen.showEmpty();
				hubScreen.messages.addElement("There was an error connecting to the server");
			}
			else
			{
				hubScreen.showListError();
			}
		}
		else if (request.action.equals("getLastModified") || request.action.equals("getLastModifiedNotLazy"))
		{
			if (firstLoad)
				hubScreen.hideNotice();

			// on first load fall back to the locally stored hubs
			if (firstLoad && hubScreen.pageCount<1)
			{
				// The hub count then comes from the local store named after the user, created here
				// when the screen has none yet.
				hubScreen.loadAttempt=0;
				if (hubScreen.store==null)
				{
					hubScreen.store=new SettingsStore("net.spaces."+userName);
				}

				int rangeLength=hubScreen.store.size();
				hubScreen.pageCount=rangeLength;
				hubScreen.refreshHubList();
			}
		}
		else if (request.action.equals("login"))
		{
			// A connection failure during login shows a modal alert returning to the login form
			// and writes null over the stored user name and password.
			Alert alert=new Alert("Sorry", "There was an error connecting to the server", null, null);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert, loginForm);
			settings.put("User name", null);
			settings.put("User password", null);
		}
	}	

	/**
	 * The file name keeps its leading slash, so a path ending in /pics/a.jpg yields "/a.jpg";
	 * index -1 is passed, unlike the list loaders, which pass the item position.
	 */
	public final void showDetails(String imageUrl)
	{
		String fileName=imageUrl.substring(imageUrl.lastIndexOf('/'),imageUrl.length());
		
		imageLoader=new ImageLoader(imageUrl, this, imageCounter, fileName);
		imageLoader.load(-1);
	}
	
	/**
	 * Queues one ImageLoader per jpg or jpeg item of the own hub, numbering them from 1 with
	 * imageCounter and passing the item index so each image is tied to its row.
	 */
	public final void loadHubImages()
	{
		if (hubScreen != null)
		{
			int layerSize=hubScreen.size();
			String imageUrl;
		
			imageCounter=0;
			hubScreen.collectGarbage();
			hubScreen.setStatus(null);
			String baseUrl=settings.getValue("valrotro URL");
			String dataUrl;
			
			for (int i=0;i<layerSize;i++)
			{
				imageUrl=hubScreen.urlAt(i);
				
				if (imageUrl == null)
					continue;
		
				if (imageUrl.toLowerCase().indexOf("jpg") != -1 || imageUrl.toLowerCase().indexOf("jpeg") != -1)
				{
					imageCounter++;
					
					if (!imageUrl.startsWith("/"))
					{
						imageUrl="/"+imageUrl;
					}
					
					// A currentHub with a slash already names owner and hub; otherwise the user
					// name is prepended, so hub trip, user ann and item pic.jpg give
					// /ann/trip/pic.jpg.
					if (currentHub.indexOf("/")!=-1)
					{
						dataUrl="/"+currentHub.trim()+imageUrl;
					}
					else
					{
						dataUrl="/"+userName.trim()+"/"+currentHub.trim()+imageUrl;
					}
					
					// load the image and store it with its list index
					imageLoader=new ImageLoader(baseUrl+dataUrl, this, imageCounter, imageUrl);
					imageLoader.load(i);
				}
			}
		}
	}

	/**
	 * Profile items already carry full image URLs and are loaded as they are; a profile with no
	 * items shows an error status instead.
	 */
	public final void loadProfileImages()
	{
		if (hubScreen != null)
		{
			int layerSize=hubScreen.size();
			String imageUrl;
		
			imageCounter=0;
			
			if (layerSize<1)
			{
				hubScreen.setStatus("Unable to load this profile");
				return;
			}
			
			for (int i=0;i<layerSize;i++)
			{
				imageUrl=hubScreen.urlAt(i);
				
				if (imageUrl == null)
					continue;
	
				String toSearch=imageUrl.toLowerCase();
	
				if (toSearch.indexOf("jpg") != -1 || toSearch.indexOf("jpeg") != -1)
				{
					imageCounter++;
					
					imageLoader=new ImageLoader(imageUrl, this, imageCounter, imageUrl);
					imageLoader.load(i);
				}
			}
		}
	}
	
	/**
	 * Guest hub images are relative to hubBaseUrl, which fetchVersion sets; numbering and row
	 * indexes work as in loadHubImages.
	 */
	public final void loadGuestHubImages()
	{
		if (hubScreen != null)
		{
			int layerSize=hubScreen.size();
			String imageUrl;
			String baseUrl;
		
			imageCounter=0;
			hubScreen.collectGarbage();
			hubScreen.setStatus(null);
			baseUrl=hubBaseUrl;

			for (int i=0;i<layerSize;i++)
			{
				imageUrl=hubScreen.urlAt(i);
				
				if (imageUrl == null)
					continue;
		
				if (imageUrl.toLowerCase().indexOf("jpg") != -1 || imageUrl.toLowerCase().indexOf("jpeg") != -1)
				{
					if (!imageUrl.startsWith("/"))
					{
						imageUrl="/"+imageUrl;
					}
					
					imageCounter++;
		
					imageLoader=new ImageLoader(baseUrl+imageUrl, this, imageCounter, imageUrl);
					imageLoader.load(i);
				}
			}
		}
	}

	/**
	 * Called when a parser starts: list, history and gallery parsers show a loading view, while
	 * the nml parser first makes sure hubScreen exists and, in mode 1, titles it with the hub
	 * being loaded.
	 */
	public final void openParser(String clsName)
	{
		if (clsName.equals("listparser") || clsName.equals("historyparser") || clsName.equals("funstuffparser"))
		{
			hubScreen.showLoading();
		}

		if (clsName.equals("nmlparser"))
		{
			String hubName=null;

			// Own hubs keep the screen's title as the name; guest hubs use currentExp.
			if (hubScreen != null && ownHub)
			{
				hubName=hubScreen.title;
			}
			else
			{
				hubName=currentExp;
			}
			
			if (hubScreen == null)
			{
				try
				{
					hubScreen = new HubScreen(hubName, this, 1);
					hubScreen.load();
				}
				catch (IOException s)
				{
					s.printStackTrace();
				}
			}
			else if (hubScreen.mode==1)
			{
				hubScreen.title=hubName;
			}
			
			hubScreen.showLoading();
		}
	}

	/**
	 * Per-item parser callback: list and gallery items report an item count and history items a
	 * version count after being added, nml items are added without progress, and other tokens add
	 * nothing.
	 */
	public final void onParsedItem(String name, String extra, String icon, String token)
	{
		if (!token.equals("listparser") && !token.equals("funstuffparser"))
		{
			if (token.equals("historyparser"))
			{
				hubScreen.addItem(name, icon, extra);
				hubScreen.setProgress("Downloading version "+hubScreen.size());
				return;
			}
			if (token.equals("nmlparser"))
			{
				if (name != null)
					TextUtil.unescapeXml(name);
				hubScreen.addItem(name, icon, extra);
			}
			return;
		}

		hubScreen.addItem(name, icon, extra);
		hubScreen.setProgress("Downloading list item "+hubScreen.size());
	}

	/**
	 * Clears a hub's updated mark once it has been viewed, lowering hubCount and rewriting the
	 * hubs label, so with pageCount 7 and three updated hubs, reading one gives "Hubs [7/2
	 * updated]".
	 */
	private void markUpdated(String hubKey)
	{
		if (hubScreen.hubsUpdated.hasKey(hubKey))
		{
			hubScreen.hubsUpdated.deleteMatchingRecords(hubKey);
			hubScreen.hubCount--;
			hubScreen.labels[HubScreen.HUB_LABEL_INDEX]="Hubs [" + hubScreen.pageCount + "/" + hubScreen.hubCount+ " updated" + "]";
		}
	}
	
	/**
	 * Turns parsed nml items into screen fields: the Previous link sets the previous-version path
	 * and post number, and every other item adds its icon, label and URL. Images are then loaded
	 * by priority: profileLoad first, then refreshCurrentHub, then own or guest hub.
	 */
	public final void showParsedNml()
	{
		int layerSize = hubScreen.size();
	
		for (int i = 0; i < layerSize; i++)
		{
			if (hubScreen.labelAt(i).indexOf("Previous")!=-1)
			{
				if (hubScreen.iconAt(i).indexOf("index.v")!=-1)
				{
					int nextS;
					int nextE;
					String version;
					
					// the link holds the path of the previous version
					nextS=hubScreen.iconAt(i).indexOf("src=/")+"src=/".length();
					// The path runs from after "src=/" to the first closing parenthesis, and the
					// post number is the text between index.v and the next dot, so a path ending
					// index.v12.nml gives currentPost 12.
					nextE=hubScreen.iconAt(i).indexOf(")");
					hubScreen.nextIndexPath=hubScreen.iconAt(i).substring(nextS,nextE);
					
					nextS=hubScreen.nextIndexPath.indexOf("index.v")+"index.v".length();
					nextE=hubScreen.nextIndexPath.indexOf(".",nextS);
					
					version=hubScreen.nextIndexPath.substring(nextS,nextE);
					hubScreen.currentPost=Integer.parseInt(version);
					
					if (refreshCurrentHub)
					{
						hubScreen.title=hubScreen.hubLabel+": post [" + hubScreen.currentPost+" of "+hubScreen.postCount +"]";
					}
				}
			}
			else
			{
				hubScreen.appendField(hubScreen.iconAt(i));
				hubScreen.appendField(hubScreen.labelAt(i));
				hubScreen.appendField(hubScreen.urlAt(i));
			}
		}
	
		hubScreen.refreshView();
		
		// The display is switched only when another screen is current, so a visible hub screen is
		// not reset to mode 1 here.
		if (display.getCurrent() != hubScreen)
		{
			hubScreen.setMode(1);
			display.setCurrent(hubScreen);
		}
		
		if (profileLoad)
		{
			profileLoad=false;
			loadProfileImages();
			return;
		}
		
		if (refreshCurrentHub)
		{
			refreshCurrentHub=false;
			hubScreen.setMode(1);
	
			if (ownHub)
			{
				loadHubImages();
			}
			else
			{
				loadGuestHubImages();
			}
			
			startIdleTimer();
			
			// For an invite, the title says so and the (i) updated mark is cleared.
			if (inviteFlag)
			{
				hubScreen.title="Invite for "+currentHub;
				markUpdated("(i)"+currentHub);
			}
	
			inviteFlag=false;
			return;
		}
	
		if (!ownHub)
		{
			loadGuestHubImages();
		}
		else
		{
			loadHubImages();
		}
		
		hubScreen.title=currentHub;
		hubScreen.setMode(1);
		startIdleTimer();	
	}
	
	/**
	 * Called when a parser finishes; clsName picks the branch. Gallery items fill mode 14, history
	 * fills mode 10, lists fill according to listMode, and nml goes to showParsedNml.
	 */
	public final void onListParsed(String clsName, Hashtable parsed)
	{
		if (clsName.equals("funstuffparser"))
		{
			String message=null;
			
			int size=hubScreen.size();
			hubScreen.initEntries(size);
			
			if (size<1)
			{
				message="My stuff is empty";
			}
			else
			{
				String entry;

				for (int i=0;i<size;i++)
				{
					entry=hubScreen.labelAt(i);
					if (hubScreen.iconAt(i) != null)
					{
						hubScreen.setMenuItem(i,entry,hubScreen.imageAt(i),null);
					}
					else
					{
						hubScreen.setMenuItem(i,entry,null,null);
					}
				}
				
				hubScreen.setMode(14);
				hubScreen.collectGarbage();
			}

			hubScreen.setStatus(message);
			return;
		}

		if (clsName.equals("historyparser"))
		{
			int historySize=hubScreen.size();
			String[] field=new String[2];
	
			// The first item's URL holds a bracket-pipe field whose second part is the hub's total
			// post count.
			TextUtil.parseBracketPipe(hubScreen.urlAt(0), field);
	
			hubScreen.postCount=Integer.parseInt(field[1]);
			listMode=-1;
	
			hubScreen.initEntries(historySize);
	
			for (int i=historySize-1;i>=0;i--)
			{
				if (hubScreen.iconAt(i)!=null)
				{
					hubScreen.setMenuItem(i, hubScreen.labelAt(i), hubScreen.imageAt(i), null);
				}
				else
				{
					hubScreen.setMenuItem(i, hubScreen.labelAt(i), null, null);
				}
			}
			
			// The current view is pushed onto history unless the screen is already in mode 10 or
			// 19 or the current URL is an invite marked (i).
			if (hubScreen.mode != 19 && 
					hubScreen.mode != 10 &&
					hubScreen.currentUrl != null &&
					hubScreen.currentUrl.indexOf("(i)") == -1
				)
			{
				hubScreen.pushHistory(hubScreen.mode,hubScreen.currentUrl,null,hubScreen.pendingTitle,hubScreen.emptyFlag);
			}
	
			hubScreen.setMode(10);
			hubScreen.collectGarbage();
	
			// A pending post is restored only when no draft was just posted; otherwise the
			// pendingDraft flag is consumed.
			if (hubScreen.pendingPost != null && !hubScreen.pendingDraft)
			{
				hubScreen.restorePost(hubScreen.pendingPost);
				hubScreen.pendingPost=null;
			}
			else if (hubScreen.pendingDraft)
			{
				hubScreen.pendingDraft=false;
			}
	
			hubScreen.setStatus(null);
			markUpdated(currentHub);
			return;
		}

		if (clsName.equals("listparser"))
		{
			int listSize=hubScreen.size();
			
			// Only invite results (list mode 3) keep the existing entries; every other mode
			// reinitializes them, mode 6 first reading totalCount.
			if (listMode != 0 && listMode != 6)
			{
				if (listMode==4 && !hubScreen.friendsMode)
				{
					hubScreen.initEntries(listSize);
				}
				else if (listMode != 3)
				{
					hubScreen.initEntries(listSize);
				}
			}
			else
			{
				if (listMode==6)
				{
					// A feed reply must carry a numeric totalCount, since parseInt rejects null or
					// non-numeric text.
					hubScreen.totalCount = Integer.parseInt((String)parsed.get("totalCount"));
				}
				
				hubScreen.initEntries(listSize);
			}
			
			String decodeXmlName = null;
			String field;
			String xmlField;
			String urlBase=settings.getValue("valrotro URL");
			int baseLen=urlBase.length();
			int loc;
			StringBuffer inviteStatus=null;
			StringBuffer inviteFailures=null;

			// && binds tighter than ||, so a fresh table is made for the first hub page (offset 0)
			// and for every friends list.
			if (listMode==0 && hubScreen.offset==0 || listMode==4)
			{
				hubScreen.entries=new Hashtable();
			}
	
			hubScreen.setProgress("Processing list");

			// Items are walked from last to first, and the mode tests below decide what each one
			// becomes.
			for (int i=listSize-1;i>=0;i--)
			{		
				field=hubScreen.labelAt(i);
	
				if (listMode==3)
				{
					// invitation results
					xmlField=hubScreen.iconAt(i);
					
					// Each invite result is classed by its icon value: success names join the
					// "Invited" text, failed names join the failure text, and self or owner report
					// existing membership.
					if (xmlField!=null && xmlField.equals("success"))
					{
						if (inviteStatus==null)
							inviteStatus=new StringBuffer("Invited ");
						else
							inviteStatus.append(",");
							
						inviteStatus.append(field);
					}
					else if (hubScreen.iconAt(i)!=null && hubScreen.iconAt(i).equals("failed"))
					{
						if (inviteFailures==null)
							inviteFailures=new StringBuffer("Failed to send an invite ");
						else
							inviteFailures.append(",");
							
						inviteFailures.append(hubScreen.labelAt(i));
					}
					else if (hubScreen.iconAt(i)!=null && (hubScreen.iconAt(i).equals("self") || hubScreen.iconAt(i).equals("owner")))
					{
						if (inviteFailures==null)
							inviteFailures=new StringBuffer(hubScreen.labelAt(i)+" is already a member");
						else
							inviteFailures.append(", "+hubScreen.labelAt(i)+" is already a member");
					}
				}
				else if (listMode==0 && field.indexOf("#")!=-1)
				{
					// Names containing # become link items. Only the first page (offset 0) is
					// written to storage in every mode 0 branch.
					hubScreen.setLinkItem(i,field,hubScreen.urlAt(i),hubScreen.iconAt(i));
					hubScreen.setProgress("Loading list");
					
					if (hubScreen.offset==0)
					{
						hubScreen.storeEntry(field,hubScreen.urlAt(i),hubScreen.iconAt(i));
					}
				}
				else if (listMode==0 && field.indexOf("/")!=-1)
				{
					// The base URL and the separator after it are stripped, so a name of
					// B/ann/trip with base B becomes ann/trip.
					if ((loc=field.indexOf(urlBase)) != -1)
					{
						field=field.substring(loc+baseLen+1,field.length());
					}

					if (hubScreen.offset==0)
					{
						hubScreen.storeEntry(field,hubScreen.urlAt(i),hubScreen.iconAt(i));
					}
	
					hubScreen.setProgress("Generating list");
					
					if (hubScreen.iconAt(i) != null)
					{
						hubScreen.setMenuItem(i, field, hubScreen.imageAt(i),null);
					}
					else
					{
						hubScreen.setMenuItem(i, field, null, null);
					}
				}
				else if (listMode==0)
				{
					// An out-of-memory error while storing is ignored so the menu row is still
					// built.
					try
					{
						if (hubScreen.offset==0)
						{
							hubScreen.storeEntry(hubScreen.labelAt(i),hubScreen.urlAt(i),hubScreen.iconAt(i));
						}
					}
					catch (OutOfMemoryError e)
					{
					}
	
					hubScreen.setProgress("Generating list");
					
					if (hubScreen.iconAt(i)!=null)
					{
						hubScreen.setMenuItem(i, field, hubScreen.imageAt(i), null);
					}
					else
					{
						hubScreen.setMenuItem(i, field, null, null);
					}
				}
				else if (listMode==4 && hubScreen.mode != 22) // buddy list
				{
					// Friends need both a name and a status icon; the icon is stored as the entry
					// value.
					if (hubScreen.labelAt(i)!=null && hubScreen.iconAt(i)!=null)
					{
						decodeXmlName=hubScreen.labelAt(i);
						
						hubScreen.storeEntry(decodeXmlName, hubScreen.iconAt(i), null);
						hubScreen.setProgress("Loading friends List");
					}
				}
				else if (listMode==6)
				{
					hubScreen.setFeedItem(i, field, hubScreen.iconAt(i), hubScreen.urlAt(i));
					hubScreen.setProgress("Loading list");
				}
			}
	
			// The collected entries replace the hub store (mode 0) or the buddyList (mode 4
			// outside mode 22), then the matching list is selected.
			if (listMode==0)
			{
				hubScreen.store.loadAll(hubScreen.entries, false);
				hubScreen.selectList(0);
			}
			else if (listMode==4 && hubScreen.mode != 22)
			{
				if (fetchFriendsOnce)
				{
					hubScreen.buddyList.loadAll(hubScreen.entries, false);
					hubScreen.selectList(4);
					hubScreen.showLoad(hubScreen.buddyList);
				}
				
				// The label shows the friend count and onlineText, e.g. "My friends [5] 2 online"
				// when onlineText is 2.
				hubScreen.friendCount=hubScreen.buddyList.size();
				
				if (hubScreen.friendCount>0)
				{
					hubScreen.labels[HubScreen.FRIENDS_LABEL_INDEX]="My friends ["+hubScreen.buddyList.size()+"] "+hubScreen.onlineText+" "+"online";
				}
					
				updatesAvailable=false;
			}
			
			// The screen mode follows listMode: 0 gives 6, 6 gives 19, and friends after the first
			// load give 11, or 22 when friendsMode was set. The first friends list after login
			// instead switches listMode to 0 and starts the idle timer.
			if (listMode==0)
			{
				hubScreen.setMode(6);
				refreshNeeded=false;
			}
			else if (listMode==6)
			{
				hubScreen.setMode(19);
			}
			else if (listMode==4 && !firstLoad && hubScreen.mode != 22)
			{
				if (!hubScreen.friendsMode)
					hubScreen.setMode(11);
				else
				{
					hubScreen.setMode(22);
					hubScreen.friendsMode=false;
				}
				
				if (display.getCurrent() != hubScreen)
					display.setCurrent(hubScreen);
					
				if (hubScreen.buddyList != null && hubScreen.buddyList.size()==0)
				{
					hubScreen.emptyFlag=1;
				}
			}
			else if (listMode==4 && firstLoad)
			{
				listMode=0;
				hubScreen.setStatus("Login successful ");
				startIdleTimer();
			}
			
			if (listMode==3)
			{
				String message=null;
	
				// Success and failure texts are joined with six dots, and the result is queued
				// before the draft is saved quietly.
				if (inviteStatus != null && inviteFailures != null)
					message=inviteStatus.toString()+"......"+inviteFailures.toString();
				else if (inviteStatus != null && inviteFailures == null)
					message=inviteStatus.toString();
				else if (inviteStatus == null && inviteFailures != null)
					message=inviteFailures.toString();
				
				hubScreen.messages.addElement(message);
				
				hubScreen.saveDraft(hubScreen.draftName(),true);
			}
			else if (listMode != 4)
			{
				hubScreen.collectGarbage();
			}	
			hubScreen.setStatus(null);
			return;
		}

		if (clsName.equals("nmlparser"))
		{
			showParsedNml();
		}
	}
	
	/**
	 * Receives captured or loaded image bytes: they become pendingImage for the next upload, the
	 * screen shows the image layout, and unless it is in mode 3 the screen moves to mode 16.
	 */
	public final void onImageReceived(byte[] imageData)
	{
		hubScreen.setImageData(imageData);
				
		pendingImage=imageData;
		
		hubScreen.collectGarbage();
		hubScreen.showImageLayout();
		
		awaitingUpload=false;
		draftDirty=true;
		
		if (hubScreen.mode != 3)
		{
			hubScreen.setMode(16);
		}

		if (display.getCurrent() != hubScreen)
		{
			display.setCurrent(hubScreen);
			hubScreen.flushQueue();
		}	
	}

	public final boolean hasStoredCredentials()
	{
		return hasValidCredentials(settings.values);
	}

	/**
	 * Valid only when name and password are both non-null and non-empty; whitespace-only values
	 * still pass.
	 */
	private boolean hasValidCredentials(Hashtable values)
	{
		boolean result=true;
		
		String name=(String)values.get("User name");
		String password=(String)values.get("User password");

		if (name == null || password == null || name.length() == 0 || password.length() == 0)
		{
			result=false;
		}
		
		return result;
	}
	
	/**
	 * A null, empty or single-space pendingTitle becomes an empty post body.
	 */
	public final void updateMessageText()
	{
		String title=hubScreen.pendingTitle;

		if (title==null || title.length()==0 || title.equals(" "))
		{
			title="";
		}

		messageText=title;
	}
	
	/**
	 * Creates hubScreen on the first call; later calls retitle it and set the mode, and both
	 * display branches do the same. The screen is always made current at the end.
	 */
	public final void showHubScreen(String title, int mode)
	{
		if (hubScreen == null)
		{
			try
			{
				hubScreen = new HubScreen(title,this,mode);
				hubScreen.title=title;
				hubScreen.setText("");
				hubScreen.initLayout();
				hubScreen.load();
			}
			catch (IOException s)
			{
				s.printStackTrace();
			}
		}
		else
		{
			if (display.getCurrent() != hubScreen)
			{
				hubScreen.title=title;
				hubScreen.setMode(mode);
			}
			else
			{
				hubScreen.title=title;
				hubScreen.setMode(mode);
			}	
		}

		display.setCurrent(hubScreen);
	}	
	
	/**
	 * Opens the new-hub screen in mode 3 and marks the next post as belonging to the own hub.
	 */
	public final void showNewHub()
	{
		if (hubScreen == null)
		{
			try
			{
				hubScreen = new HubScreen("New Hub",this,3);
				hubScreen.title="New Hub";
				hubScreen.setText("");
				hubScreen.initLayout();
				hubScreen.collectGarbage();
				display.setCurrent(hubScreen);
				hubScreen.load();
			}
			catch (IOException s)
			{
				s.printStackTrace();
			}
		}
		
		// When hubScreen is not current it is reinitialized and shown; otherwise only its title,
		// text and mode are reset. A freshly created screen is already current here.
		if (display.getCurrent() != hubScreen)
		{
			hubScreen.title="New Hub";
			hubScreen.setText("");
			hubScreen.initLayout();
			hubScreen.setMode(3);
			hubScreen.collectGarbage();
			ownHub=true;
			display.setCurrent(hubScreen);
			return;
		}

		hubScreen.title="New Hub";
		hubScreen.setText("");
		hubScreen.setMode(3);
		hubScreen.collectGarbage();
		ownHub=true;
	}
	
	/**
	 * The camera screen is built once with the first mime and width; later calls only restart its
	 * preview. A width of -1 leaves the current screen showing.
	 */
	public final void showCamera(String mime, int width)
	{
		if (cameraScreen == null)
		{
			pendingTitle=mime;
			cameraScreen = new CameraScreen(this, pendingTitle, width);
		}
		else
		{
			cameraScreen.startPreview();
			cameraScreen.snapping=false;
		}

		if (width!=-1)
		{
			display.setCurrent(cameraScreen);
		}
	}
	
	/**
	 * Sends the form's credentials as a form post to the secure URL, or to the plain server URL if
	 * none is stored, under action login so the login reply branch handles the answer.
	 */
	public final void login()
	{
		String url;
		String user;
		String pass;
		String type="post";
		String encType="form";
		String action="login";
		String data=null;

		// The idle timer pauses during login; the login-success path restarts it once the friends
		// list is parsed.
		if (hasIdleTimer())
		{
			stopIdleTimer();
		}
		
		Hashtable fields=loginForm.collectValues();
		url=settings.getValue("valrotro Secure URL");
		if (url==null || url.length()==0)
			url=settings.getValue("valrotro Server");
		
		user=(String)fields.get("User name");
		
		if (user != null)
		{
			user=user.toLowerCase();
		}
		
		pass=(String)fields.get("User password");

		// The user name goes in both the query and the body, the password only in the body, each
		// passed through TicketEncoder.
		String query="?hdlr=login&user="+TicketEncoder.encode(user)+"&first=true";

		data="password="+TicketEncoder.encode(pass)+"&user="+TicketEncoder.encode(user)+"&first=true"+"&restype=text%2Fxml";
		
		HttpSender request = new HttpSender(null, url, query, data, type, encType, action, null, false, null, null, this);
		enqueueRequest(request);
		
		hubScreen.showStatusText("Logging in");
		hubScreen.startProgress();
		display.setCurrent(hubScreen);
	}
	
	/**
	 * Cancels only if requestId is still the queue's current request.
	 */
	public final void cancelCurrentRequest()
	{
		requestQueue.cancelIfCurrent(requestId);
	}
	
	// skip the current request
	public final boolean skipCurrentRequest()
	{
		// Returns whatever the queue reports for skipping requestId.
		boolean cancel=requestQueue.requestSkip(requestId);
		return cancel;
	}
	
	public final void checkRequestTimeout()
	{
		requestQueue.isTimedOut();
	}
	
	/**
	 * listMode must be set first because requestList and onListParsed both read it.
	 */
	public final void fetchList(int mode)
	{
		listMode=mode;

		requestList("view");
	}

	/**
	 * Builds a list request from listMode: 0 asks for a page of ten from hubScreen.offset, so
	 * offset 10 asks for first 10 and last 19; 4 asks for the buddy list under action
	 * getBuddyList; 6 asks for feeds paged by feedOffset the same way.
	 */
	public final void requestList(String op)
	{
		String commands, data;
		String user=userName;

		String ticket=settings.getValue("Ticket");
		String action="getListFromServer";
		
		data=null;
		commands=null;
		
		if (hubScreen.entries == null)
		{
			hubScreen.entries = new Hashtable();
		}

		if (listMode==0)
		{
			String ticketParam="&ticket="+ticket;
			
			commands="?hdlr=allNetomatsList&owner="+user+"&imageSize=small"+ticketParam;
			commands+="&first="+hubScreen.offset+"&last="+(hubScreen.offset+9);

			// acceptedMode is one-shot: it adds mode=accepted once and is reset.
			if (hubScreen.acceptedMode)
			{
				commands+="&mode=accepted";
				hubScreen.acceptedMode=false;
			}
		}
		else if (listMode==4)
		{
			commands="?hdlr=buddyList&user="+userName+"&ticket="+ticket;
			action="getBuddyList";
		}
		else if (listMode==6)
		{
			String ticketParam="&ticket="+ticket;
			
			commands="?hdlr=feeds&imageSize=small&user="+userName+ticketParam;
			commands+="&first="+hubScreen.feedOffset+"&last="+(hubScreen.feedOffset+9);
		}
	
		data="user="+userName;
		
		HttpSender request = new HttpSender(serverFetcher, settings.getValue("valrotro Server"), commands, data, "post", "form", action, null, false, null, null,this);
		enqueueRequest(request);
	}

	/**
	 * Update checks are queued without touching requestId or lastOperation, so cancel and skip
	 * keep targeting the user's own request.
	 */
	public final void enqueueRequest(HttpSender request)
	{
		// update checks do not replace the tracked request
		if (request.action.equals("getLastModified") || request.action.equals("getLastModifiedNotLazy"))
		{
			requestQueue.enqueue(request);	
		}
		else
		{
			requestId=requestQueue.enqueue(request);
			lastOperation=request.action;
		}
	}
	
	// load the image with the given name
	public final void attachImage(String hashCode, String imageUrl)
	{
		// Loads an image already on the server by its relative path and sets awaitingUpload, so
		// the next post references assetUrl instead of uploading bytes.
		String urlBase=settings.getValue("valrotro URL");
		String finalValue=imageUrl;
		
		imageLoader=new ImageLoader(urlBase+finalValue, this, imageCounter, hashCode);
		imageLoader.reloading=true;
		imageLoader.load(0);
		awaitingUpload=true;
		assetUrl=urlBase+finalValue;
	}

	/**
	 * Requests a gallery list with small images, optionally for another user lower-cased; results
	 * flow through FunstuffParser into onListParsed.
	 */
	public final void fetchFunStuff(String experience)
	{
		String commands="?hdlr=galleryList&ticket="+settings.getValue("Ticket")+"&small=true";
		
		if (experience != null)
		{
			commands+="&user="+experience.toLowerCase();
		}
		
		if (funStuffFetcher==null)
		{
			funStuffFetcher=new FunstuffParser();
			funStuffFetcher.addListener(this);
		}
		
		sendRequest(funStuffFetcher,
				settings.getValue("valrotro Server"),
				commands,
				null,
				"get",
				"none",
				"getFunStuff",
				null,false,null,
				null	
		);
	}
	
	/**
	 * Sends the lazy update query with the stored ID under its own action name, which no reply
	 * branch matches.
	 */
	public final void sendDummyRequest()
	{
		String action="dummyRequest";
		String commands="/account/gettime2?nmv=/"+userName+"/lazy&id="+settings.getValue("ID")+"&user="+userName;
		
		sendRequest(null, settings.getValue("valrotro URL"), commands, null, "get", "none", action, null,false, null, null);
	}
	
	/**
	 * A nonzero buddy list checksum is sent as h, otherwise -1. The first load asks for the all,
	 * friends and invites folders under getLastModifiedNotLazy; later calls send the lazy query,
	 * whose one-letter reply may trigger requestAllUpdates.
	 */
	public final void checkForUpdates()
	{
		String action="getLastModified";
		long lastModified=-1;
		if (hubScreen.buddyList.computeChecksum()!=0)
			lastModified=hubScreen.buddyList.computeChecksum();

		String commands;
			
		// the first load fetches the full navigation
		if (firstLoad)
		{
			commands="/account/gettime2?nmv=/"+userName+"/all&firstTime=true&nmv=/"+userName+"/friends&nmv=/"+userName+"/invites&user="+userName+"&time=60";
			action="getLastModifiedNotLazy";
		}
		else
		{
			commands="/account/gettime2?nmv=/"+userName+"/lazy&id="+settings.getValue("ID")+"&user="+userName+"&h="+lastModified;
		}
		
		if (firstLoad)
			hubScreen.showNotice("Connecting to Server");
		
		sendRequest(null, settings.getValue("valrotro URL"), commands, null, "get", "none", action, null,false, null, null);
	}
	
	/**
	 * Common builder: wraps the arguments in an HttpSender that reports to this MIDlet and queues
	 * it.
	 */
	public final void sendRequest(ResultParser parser, String url, String commands, String data, String type, String encType, String action, byte[] bytes, boolean hasFile, String name, Hashtable params)
	{
		HttpSender request = new HttpSender(parser, url, commands, data, type, encType, action, bytes, hasFile, name, params, this);
		enqueueRequest(request);
	}
	
	/**
	 * Same full query as the first load but without firstTime; the full-update reply branch
	 * handles it.
	 */
	public final void requestAllUpdates()
	{
		String commands="/account/gettime2?nmv=/"+userName+"/all&nmv=/"+userName+"/friends&nmv=/"+userName+"/invites&user="+userName+"&time=60";
		
		sendRequest(null, settings.getValue("valrotro URL"), commands, null, "get", "none", "getLastModifiedNotLazy", null,false, null, null);
	}
	
	/**
	 * Uses action deleteExperience, shared with removeFriendsHub, so both get the same reply
	 * handling.
	 */
	public final void deleteHub(String name)
	{
		String commands="?hdlr=delexp&user="+userName+"&exp="+name+"&ticket="+settings.getValue("Ticket");
		String data="exp="+name+"&user="+userName;
		sendRequest(null, settings.getValue("valrotro Server"), commands, data, "post", "form", "deleteExperience", null,false, null, null);
	}
	
	/**
	 * The friend is removed from buddyList before the request is sent; when no record matched
	 * nothing is sent and a status message is shown.
	 */
	public final void removeFriend(String removeFriend)
	{
		if (hubScreen.buddyList.deleteMatchingRecords(removeFriend))
		{
			String commands="?hdlr=removeBuddy&user="+userName+"&exp="+currentHub+"&ticket="+settings.getValue("Ticket");
			
			sendRequest(null, settings.getValue("valrotro Server"), commands, "buddy="+removeFriend, "post", "form", "removeBuddy", null, false, null, null);
			return;
		}

		String message="Unable to remove friend named "+removeFriend;
		hubScreen.setStatus(message);
	}
	
	/**
	 * Uploads pendingImage, if any, to the personal gallery as multipart, titled by itemName;
	 * without itemName a random name is built from the initial, so user ann gives a_l_ plus a
	 * number plus .jpg.
	 */
	public final void postToMyStuff()
	{
		String ticket=settings.getValue("Ticket");
		String handler="mobileAddPersonalGalleryAsset";
		String port="";
		String serverUrl=settings.getValue("valrotro Server");
		String query="?hdlr="+handler+"&ticket="+ticket+port;
		String type="post";
		String encType="multipart";
		String action="myStuffPost";
		attachmentName=null;

		Hashtable params=new Hashtable();
		params.put("titleParam",hubScreen.itemName);
		params.put("thumbName",hubScreen.itemName);

		byte[] bytes=null;
		String fileName=null;
		
		if (pendingImage!=null)
		{
			initial = userName;
			
			if (initial != null && initial.length() > 0)
			{
				initial = initial.substring(0, 1);
			}
	
			if (hubScreen.itemName==null)
			{
				int id = Math.abs(random.nextInt());
				fileName=initial+"_l_"+id+".jpg";
			}
			else
			{
				fileName=hubScreen.itemName+".jpg";
			}
	
			bytes=pendingImage;
		}
		
		HttpSender request = new HttpSender(
			null,
			serverUrl,
			query,
			null,
			type,
			encType,
			action,
			bytes,
			true,
			fileName,
			params,
			this
		);
		enqueueRequest(request);
	}
	
	/**
	 * Posts text and an optional image to the current hub; the action passed in picks the reply
	 * branch. For a guest hub the owner and hub come from currentExp.
	 */
	public final void postMultipart(String action)
	{
		String ticket=settings.getValue("Ticket");
		String handler="mobileBuildVersionResource";
		String serverUrl=settings.getValue("valrotro Server");
		String query;
		String type;
		String encType;
		byte[] bytes;
		
		String space;
		String ownerParam;
		String userParam;
		
		if (ownHub)
		{
			space=currentHub;
			ownerParam="&owner="+userName;
		}
		else
		{
			String exp=currentExp;
			// Anything after a colon is dropped before the split, so "ann/trip:3" gives owner ann
			// and hub trip.
			if (exp.indexOf(":") != -1)
			{
				exp=exp.substring(0,exp.indexOf(":"));
			}
			
			space=exp.substring(exp.indexOf("/")+1,exp.length());
			ownerParam="&owner="+exp.substring(0,exp.indexOf("/"));
		}
		
		userParam="&user="+userName;
		query="?exp="+space+userParam+"&hdlr="+handler+"&ticket="+ticket+ownerParam;
		
		type="post";
		encType="multipart";

		attachmentName=null;
		
		Hashtable params=new Hashtable();
		String fullName=null;
		bytes=null;
		
		params.put("text_rsrc",messageText);
		
		// awaitingUpload takes priority, so no bytes are sent even when pendingImage is set.
		if (awaitingUpload)
		{
			// the image is already on the server
			query+="&asset="+assetUrl;
		}
		else if (pendingImage != null)
		{
			initial = userName;
			
			if (initial != null && initial.length() > 0)
			{
				initial = initial.substring(0, 1);
			}
			
			int id = Math.abs(random.nextInt());
			fullName=initial+"_l_"+id+".jpg";
			bytes=pendingImage;
		}

		HttpSender request = new HttpSender(
			null,
			serverUrl,
			query,
			attachmentName,
			type,
			encType,
			action,
			bytes,
			true,
			fullName,
			params,
			this
		);
		enqueueRequest(request);
	}

	/**
	 * Fetches index.nml of the user's own hub; setting ownHub true here makes later path building
	 * treat the hub as owned.
	 */
	public final void fetchNml()
	{
		ownHub=true;
		String baseUrl=settings.getValue("valrotro URL");
		String commands="/"+userName+"/"+currentHub+"/"+"index.nml";
		
		HttpSender request = new HttpSender
		(
			nmlFetcher,
			baseUrl,
			commands,
			null,
			"get",
			"none",
			"getNml",
			null,false,null,null,
			this
		);

		enqueueRequest(request);	
	}

	/**
	 * Fetches one version resource under the two path parts; sets refreshCurrentHub so
	 * showParsedNml updates the post title and images, and stores the guest base URL for
	 * loadGuestHubImages.
	 */
	public final void fetchVersion(String space, String resource, String owner)
	{
		String baseUrl=settings.getValue("valrotro URL");
		String commands="/"+space.trim()+"/"+owner.trim()+"/"+resource;

		if (!ownHub)
			hubBaseUrl=baseUrl+"/"+space.trim()+"/"+owner.trim();
		
		String op="get";
		String encType="none";
		String action="getVersion";
		refreshCurrentHub=true;

		HttpSender request = new HttpSender
		(
			nmlFetcher,
			baseUrl,
			commands,
			null,
			op,
			encType,
			action,
			null,false,null,null,
			this
		);
		
		enqueueRequest(request);	
	}

	/**
	 * Sends invites through the list parser with listMode 3, so onListParsed reports each name's
	 * outcome; empty contact lists are left out of the query.
	 */
	public final void sendInvites(String owner, String exp, String inviteNames, String inviteMobiles, String inviteEmails)
	{
		String action="invite";
		String base=settings.getValue("valrotro Server");
		String ticket=settings.getValue("Ticket");
		String query="?hdlr="+action+"&exp="+exp+"&owner="+owner+"&ticket="+ticket;

		if (inviteNames != null && inviteNames.length()>0)
		{
			query+="&usernames="+inviteNames;
		}

		if (inviteMobiles != null && inviteMobiles.length()>0)
		{
			query+="&mobiles="+inviteMobiles;
		}

		if (inviteEmails != null && inviteEmails.length()>0)
		{
			query+="&emails="+inviteEmails;
		}

		String op="get";
		String encType="none";
		listMode=3;

		HttpSender request = new HttpSender(
			serverFetcher,
			base,
			query,
			null,
			op,
			encType,
			action,
			null,false,null,null,
			this
		);

		enqueueRequest(request);
	}

	/**
	 * Validates the form in order: hub title, email format, then at least one non-blank contact;
	 * each failure shows a modal alert that returns to the form.
	 */
	public final void submitInvites()
	{
		if (!inviteScreen.hasTitle())
		{
			Alert alert=new Alert("Sorry", "There is no hub title", null, null);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert, inviteScreen);
			return;
		}

		if (!inviteScreen.isValidEmail())
		{
			Alert alert=new Alert("Sorry", "The email address is invalid.", null, null);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert, inviteScreen);
			return;
		}
		
		// at least one kind of contact is needed
		if ((inviteScreen.getEmail() != null && inviteScreen.getEmail().trim().length()>=1) ||
				(inviteScreen.getTo() != null && inviteScreen.getTo().trim().length()>=1) ||
				(inviteScreen.getPhone() != null && inviteScreen.getPhone().trim().length()>=1))
		{
			String name = inviteScreen.getName();
			String email = inviteScreen.getEmail();
			String mobile = inviteScreen.getPhone();
			String id = inviteScreen.getTo();

			String[] split = new String[2];
			// The form's hub name is split into owner and hub relative to userName before sending.
			TextUtil.splitOwnerHub(name, userName, split);
			display.setCurrent(hubScreen);
			hubScreen.showStatusText("Inviting friends");
			hubScreen.startProgress();
			
			sendInvites(split[0], split[1], id, mobile, email);
			return;
		}

		Alert alert=new Alert("Sorry", "Please specify contact information.", null, null);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, inviteScreen);
	}

	/**
	 * Creates a hub as multipart under action createInvite, so the createInvite reply branch
	 * finishes setup; a feed URL adds the feed parameters. ownHub and currentHub are set before
	 * the reply arrives.
	 */
	public final void createHub(String title)
	{
		Hashtable params=new Hashtable();
		String owner=userName;
		params.put("authorName",owner);
		params.put("exp",title);
		params.put("message","Your RSS Hub Has Been Started");

		String ticket=settings.getValue("Ticket");
		String serverUrl=settings.getValue("valrotro Server");
		String type="post";
		byte[] value=null;
		String encType="multipart";
		String action="createInvite";
		String query="?hdlr=newMobileSpace&nextPage=index_flash_frame.html&wizard=mobile&owner="+owner+"&ticket="+ticket;
		attachmentName=null;
		
		if (pendingImage != null)
		{
			value=pendingImage;
		}

		if (hubScreen.feedUrl != null && hubScreen.feedUrl.trim().length() > 0)
		{
			params.put("useFeed", "y");
			params.put("feedUrl", hubScreen.feedUrl);
		}
		
		ownHub=true;
		currentHub=title;

		HttpSender request = new HttpSender(null, serverUrl, query, attachmentName, type, encType, action, value, true, null, params, this);
		enqueueRequest(request);
	}
	
	/**
	 * Like createHub but sends the invite fields too and keeps the invited names and hub name in
	 * inviteSpace and inviteCode; useFeed is sent as n when there is no feed URL.
	 */
	public final void createHubWithInvites()
	{
		if (!inviteScreen.hasRequiredFields())
		{
			Alert alert = new Alert("Sorry", "You need to specify a name for your nub.", null, null);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert, inviteScreen);
			hubScreen.setStatus(null);
			return;
		}

		if (!inviteScreen.isValidEmail())
		{
			Alert alert = new Alert("Sorry", "The email address is invalid.", null, null);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert, inviteScreen);
			hubScreen.setStatus(null);
			return;
		}

		Hashtable params=new Hashtable();
		params.put("contactsArrayString", "");
		params.put("groupsArrayString", "");
		params.put("invitedNames", "");
		
		String name = userName.trim();
		params.put("authorName", name);
		// the hub name is sent as "exp"
		String exp = inviteScreen.getName().trim();
		params.put("exp", exp);
		inviteCode = exp;
		params.put("message", messageText);

		if (hubScreen.feedUrl != null && hubScreen.feedUrl.trim().length() > 0)
		{
			params.put("useFeed", "y");
			params.put("feedUrl", hubScreen.feedUrl);
		}
		else
		{
			params.put("useFeed", "n");
		}

		String valrotroNames = inviteScreen.getTo();
		params.put("valrotroNames", valrotroNames);
		inviteSpace = valrotroNames;
		params.put("emails", inviteScreen.getEmail());
		params.put("mobiles", inviteScreen.getPhone());

		String ticket=settings.getValue("Ticket");
		String serverUrl=settings.getValue("valrotro Server");
		String query;
		String type="post";
		String workingImageExtension=null;
		byte[] bytes=null;
		String encType="multipart";
		String action="createInvite";
		
		if (pendingImage!=null)
		{
			Random r = new Random();
			int start = Math.abs(r.nextInt());

			// The file name uses the whole user name, so ann gives ann_l_ plus a number plus .jpg,
			// unlike postMultipart, which uses only the initial.
			workingImageExtension=name+"_l_"+start+".jpg";
		}

		query="?hdlr=newMobileSpace&nextPage=index_flash_frame.html&wizard=mobile&owner="+name+"&ticket="+ticket;
		attachmentName=null;

		if (pendingImage!=null)
		{
			bytes=pendingImage;
		}

		ownHub=true;
		currentHub=exp;

		HttpSender request = new HttpSender
		(
			null,
			serverUrl,
			query,
			attachmentName,
			type,
			encType,
			action,
			bytes,
			true,
			workingImageExtension,
			params,
			this
		);

		enqueueRequest(request);
	}

	public final void postMessage()
	{
		postMultipart("valrotroPost");
	}

	/**
	 * True once the idle timer has been created, even while inactive.
	 */
	public final boolean isIdleTimerCreated()
	{
		boolean isRunning=true;

		if (idleTimer == null)
		{
			isRunning=false;
		}

		return isRunning;
	}

	/**
	 * Creates the refresh timer with 30000 once and marks it active; later calls only reactivate
	 * it.
	 */
	public final void startIdleTimer()
	{
		if (idleTimer == null)
		{
			idleTimer=new RefreshTimer(this, 30000);
		}

		idleTimer.active=true;
	}

	/**
	 * True only when the timer exists and is active.
	 */
	public final boolean isTimerRunning()
	{
		boolean result=false;

		if (idleTimer != null && idleTimer.active)
		{
			result=true;
		}

		return result;
	}
	
	public final boolean hasIdleTimer()
	{
		boolean result=false;

		if (idleTimer!=null)
		{
			result=true;
		}

		return result;
	}

	public final void stopIdleTimer()
	{
		if (hasIdleTimer())
		{
			idleTimer.active=false;
		}
	}

	/**
	 * Removes a friend's hub under action deleteExperience, so the reply runs the same handling as
	 * deleteHub.
	 */
	public final void removeFriendsHub(String exp, String owner)
	{
		String commands, server, data;
		String type;
		String encType;
		String action;

		server=settings.getValue("valrotro Server");
		String ticket=settings.getValue("Ticket");
		commands="?hdlr=removeFriendsValrotro&owner="+owner+"&exp="+exp+"&ticket="+ticket;

		type="post";
		encType="form";
		action="deleteExperience";
		data="exp="+exp+"&user="+userName;

		HttpSender request = new HttpSender
		(
			null,
			server,
			commands,
			data,
			type,
			encType,
			action,
			null,
			false,
			null,
			null,
			this
		);
		enqueueRequest(request);
	}

	public final void showMainMenu()
	{
		if (mainMenu==null)
		{
			mainMenu=new MessageList(this,"hubmate");
		}
		display.setCurrent(mainMenu);
	}

	public final void showMessageMenu()
	{
		if (messageMenu==null)
		{
			messageMenu=new MessageList(this,"Select message");
		}

		display.setCurrent(messageMenu);
	}

	public final void showMessageMenuWith(String title)
	{
		if (messageMenu==null)
		{
			messageMenu=new MessageList(this,"Select message");
		}
		
		messageMenu.addMessage(title);
		display.setCurrent(messageMenu);
	}
	
	/**
	 * A Send invite pushes the current view onto history first; a new HubForm is built on every
	 * call.
	 */
	public final void showInviteScreen(String title, String hubName, String message, String invitePhone)
	{
		if (title.equals("Send"))
		{
			hubScreen.pushHistory(hubScreen.mode,hubScreen.title,null,hubScreen.pendingTitle,hubScreen.emptyFlag);
		}
				
		inviteScreen=new HubForm(this,title,hubName,message,invitePhone);
		
		if (pendingInviteText != null)
		{
			inviteScreen.fillDefaultTo();
		}
	
		pendingInviteText=null;
		display.setCurrent(inviteScreen);
	}
	
	public final void showInviteError(String message)
	{
		Alert alert = new Alert("Sorry",message, null, null);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, inviteScreen);
	}
	
	public final void showMessageEditor(String message)
	{
		showMessageEditor();
		messageEditor.setText(message);
	}
	
	/**
	 * Each preference group writes its flag back to settings as "true" or "false" and persists at
	 * once; index 0 means on.
	 */
	public final void itemStateChanged(Item changed)
	{
	    if (changed == soundsChoice)
		{
	    	if (soundsChoice.isSelected(0))
	    		soundsEnabled=true;
	    	else
	    		soundsEnabled=false;
	    	
			settings.put("Sounds",new Boolean(soundsEnabled).toString());
			hubScreen.persist(settings);
	    }

	    if (changed == vibrateChoice)
		{
	    	if (vibrateChoice.isSelected(0))
	    		vibrateEnabled=true;
	    	else
	    		vibrateEnabled=false;
	    	
			settings.put("Vibrate",new Boolean(vibrateEnabled).toString());
			hubScreen.persist(settings);
	    }

	    if (changed == networkingChoice)
		{
	    	if (networkingChoice.isSelected(0))
	    		networkingEnabled=true;
	    	else
	    		networkingEnabled=false;
	    	
			settings.put("Networking",new Boolean(networkingEnabled).toString());
			hubScreen.persist(settings);
	    }
	}
	
	// handles the name form, either posting to my stuff or naming an item
	public final void saveMyStuff()
	{
		// The name form is reused: the my-stuff title posts a gallery upload, any other title
		// names the current item and rejects a name already present in entries.
		if (nameForm.getTitle().equals("Save to my web stuff"))
		{
			hubScreen.showStatusText("Posting to My stuff");
			hubScreen.startProgress();
			hubScreen.itemName=nameField.getString();
			hubScreen.showStatusLayer();
			display.setCurrent(hubScreen);
			postToMyStuff();
			return;
		}

		display.setCurrent(hubScreen);

		if (hubScreen.entries.get(nameField.getString()) != null)
		{
			hubScreen.messages.addElement("Name already exists");
			return;       
		}
		hubScreen.itemName=nameField.getString();
		hubScreen.applyItemName();
		hubScreen.emptyFlag=0;
		hubScreen.flushQueue();
		hubScreen.showStatusLayer();
	}
	
	/**
	 * With both bounds, post numbers become reverse history indexes: postCount 20, start 5 and end
	 * 8 ask for first 12 and last 15. With only a start, version start+1 opens directly; with no
	 * start a modal alert is shown.
	 */
	public final void applyRange()
	{
		String[] split=new String[2];
		
		TextUtil.splitOwnerHub(hubScreen.title,userName,split);

		if (rangeScreen.startVersion.getString() != null && 
				rangeScreen.startVersion.getString().length()>0 &&
				rangeScreen.endVersion.getString() != null && 
				rangeScreen.endVersion.getString().length()>0
		)
		{
			hubScreen.startProgress();
			hubScreen.showStatusText("Loading hub");
			// download all posts between the given bounds
			fetchXmlHistory(split[0],split[1],(hubScreen.postCount-Integer.parseInt(rangeScreen.endVersion.getString())+""),(hubScreen.postCount-Integer.parseInt(rangeScreen.startVersion.getString())+""));
		}
		else
		{
			if (rangeScreen.startVersion.getString() == null || rangeScreen.startVersion.getString().length()<=0)
			{
				Alert alert = new Alert("Sorry", "Please provide a start and/or end post number.", null, null);
				alert.setTimeout(Alert.FOREVER);
				display.setCurrent(alert, rangeScreen);
				return;
			}

			hubScreen.openVersion(hubScreen.title,"index.v"+(Integer.parseInt(rangeScreen.startVersion.getString())+1)+".nml");
		}
		
		display.setCurrent(hubScreen);
	}
	
	/**
	 * Item commands from hyperlink items: register, name form save, range OK and login.
	 */
	public final void commandAction(Command command, Item item)
	{
		try
		{
			if (command==registerCommand)
			{
				openRegisterPage();
			}
			else if (command==saveCommand)
			{
				saveMyStuff();
			}
			else if (rangeScreen != null && command==rangeScreen.okCommand)
			{
				applyRange();
			}
			else if (command==loginCommand)
			{
				loginFromForm();
			}
		}
		catch (OutOfMemoryError e)
		{
			collectGarbage();
		}
	}

	/**
	 * Name and password are checked before anything is stored, so a rejected form leaves settings
	 * unchanged.
	 */
	public final void loginFromForm()
	{
		Hashtable hash=loginForm.collectValues();
		
		if (!hasValidCredentials(hash))
		{
			Alert alert = new Alert("Sorry", "You need to provide a valid user name and password.", null, null);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert, loginForm);
			return;
		}

		// replace stored credentials with those from the form
		settings.loadAll(hash, true);
		login();
	}

	/**
	 * Opens registerUrl through attachAsset; the alert covers only exceptions that attachAsset
	 * does not catch itself.
	 */
	public final void openRegisterPage()
	{
		try
		{
			attachAsset(registerUrl);
		}
		catch (Exception e)
		{
			Alert alert = new Alert("Error", "Unable to access the browser for this phone", null, null);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert, loginForm);
		}
	}

	/**
	 * Screen commands are matched by identity; OK and Cancel match only the pair from the latest
	 * exit confirmation, and Back returns to the hub only when credentials are stored.
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		try
		{
			if (command==exitCommand)
			{
				showExitConfirm();
			}	
			else if (cancelCommand!=null && command==cancelCommand)
			{
				display.setCurrent(hubScreen);
			}
			else if (okCommand!=null && command==okCommand)
			{
				exitApp();
			}
			else if (command==loginCommand)
			{
				loginFromForm();
			}
			else if (command==registerCommand)
			{
				openRegisterPage();
			}
			else if (command==backCommand)
			{
				if (hasStoredCredentials())
				{
					showHubScreen(welcomeText, 4);
				}
			}
			else if (command == Alert.DISMISS_COMMAND)
			{
				display.setCurrent(hubScreen);
				alertShown=false;
			}
			else if (rangeScreen != null && command==rangeScreen.okCommand)
			{
				applyRange();
			}
			else if (rangeScreen != null && command==rangeScreen.backCommand)
			{
				display.setCurrent(hubScreen);
			}
			else if (command==saveCommand)
			{
				saveMyStuff();
			}
			else if (command==nameFormBack)
			{
				// Leaving the name form saves the current draft quietly first.
				hubScreen.saveDraft(hubScreen.draftName(),true);
				display.setCurrent(hubScreen);		
			}
		}
		catch (OutOfMemoryError e)
		{
			collectGarbage();
		}
	}
	
	/**
	 * Saves the draft under storeName, adding a dot and the version when it is above 0, so
	 * net.msg.trip with version 2 becomes net.msg.trip.2; the name shown is the text after
	 * net.msg. A full record store yields a memory-full message instead.
	 */
	public final void saveDraft(String storeName, boolean quiet)
	{
		int version=hubScreen.draftVersion(storeName);
		
		if (version > 0)
		{
			storeName=storeName+"."+version;
		}

		RecordStoreCache store=new RecordStoreCache(storeName);
		store.replaceAll(hubScreen.draftData());

		try
		{
			store.save();
			hubScreen.showForm();

			int prefixIndex=storeName.indexOf("net.msg.");
			String draftName=storeName.substring(prefixIndex+"net.msg.".length(),storeName.length());

			hubScreen.emptyFlag=0;
			display.setCurrent(hubScreen);
			draftDirty=false;
			
			if (!quiet)
			{
				hubScreen.messages.addElement(draftName+" has been saved to drafts ");
				hubScreen.showStatusLayer();
			}
		}
		catch (RecordStoreFullException rse)
		{
			display.setCurrent(hubScreen);
			hubScreen.messages.addElement("Memory full, please delete from drafts");
		}
		catch (RecordStoreException s)
		{
			s.printStackTrace();
		}
	}
	
	public final void showNokiaAlert(String title)
	{
		// Shown only on a matching platform string and only while alertShown is false; the dismiss
		// command resets the flag.
		if (platform.indexOf("Nokia") != -1 && !alertShown)
		{
			alertShown=true;

			nokiaAlert=new Alert("hubmate",title,null, null);
			nokiaAlert.setTimeout(Alert.FOREVER);
			nokiaAlert.setCommandListener(this);
			display.setCurrent(nokiaAlert, display.getCurrent());
		}
	}

	/**
	 * Shows a modal details alert over whatever is current and returns to it when dismissed.
	 */
	public final void showDetailsAlert(String name)
	{
		Alert alert;
		alert=new Alert("Details",name,null,null);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert,display.getCurrent());
	}
	
	public final void refreshInviteScreen()
	{
		inviteScreen.fillDefaultTo();
	}

	public final void showMessageEditor()
	{
		if (messageEditor==null)
		{
			messageEditor=new MessageEditForm(this);
		}

		display.setCurrent(messageEditor);
	}

	public final void showNameForm(String title)
	{
		if (nameForm==null)
		{
			nameForm=new Form(title);
			nameField=new TextField("Name",null,10,TextField.ANY);
			saveCommand=new Command("OK",Command.SCREEN,0);
			nameFormBack=new Command("Back",Command.BACK,1);
			StringItem okItem=new StringItem(null,"Ok",Item.HYPERLINK);
			okItem.setDefaultCommand(saveCommand);
			okItem.setItemCommandListener(this);
			nameForm.append(nameField);
			nameForm.append(okItem);
			nameForm.addCommand(saveCommand);
			nameForm.addCommand(nameFormBack);
			nameForm.setCommandListener(this);
		}
		
		nameForm.setTitle(title);
		display.setCurrent(nameForm);
	}

	public final void showRangeScreen()
	{
		if (rangeScreen==null)
		{
			rangeScreen=new GotoPostForm(this);
		}

		display.setCurrent(rangeScreen);
	}

	public final void clearMessageEditor()
	{
		if (messageEditor != null)
		{
			messageEditor.setText("");
		}
	}
	
	/**
	 * Looks the Display up again instead of returning the field; both refer to the one Display of
	 * this MIDlet.
	 */
	public final Display getDisplay()
	{
		return Display.getDisplay(this);
	}

	/**
	 * Push callback: the message is read and dropped to empty the connection; only the first
	 * message since messageReceived was cleared plays the alert sound, vibrates for 3000 ms and
	 * plays the MIDI tone, as the preferences allow.
	 */
	public final void notifyIncomingMessage(MessageConnection conn)
	{
		try
		{
			// receive the message, but discard it
			conn.receive();
	
			if (!messageReceived)
			{
				messageReceived=true;
		
				if (soundsEnabled)
				{
					AlertType.ALARM.playSound(display);
				}
		
				if (vibrateEnabled)
				{
					display.vibrate(3000);
				}
				
				if (soundsEnabled)
				{
					alarmPlayer.play(alarmPlayer.mediaName,"audio/midi");
				}
			}
		}
		catch (SecurityException se)
		{
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Keeps the owner, hub and sender for the joinInvite reply, which adds the accepted hub and
	 * fetches its history.
	 */
	public final void acceptInvite(int status, String code, String space, String owner)
	{
		inviteSpace=owner;
		inviteFrom=hubScreen.inviteSender;
		inviteCode=space;
		
		String server=settings.getValue("valrotro Server");
		String ticket=settings.getValue("Ticket");
		String commands="?hdlr=acceptInvite&inviteCode="+code+"&space="+space+"&user="+owner+"&ticket="+ticket;
		HttpSender request=new HttpSender(null, server, commands, null, "get", "none", "joinInvite", null,false, null, null,this);
		enqueueRequest(request);
	}

	/**
	 * Declining uses action rejectInvite, whose reply clears cached entries without checking the
	 * response.
	 */
	public final void declineInvite(String inviteCode, String exp, String assetName)
	{
		String server=settings.getValue("valrotro Server");
		String ticket=settings.getValue("Ticket");
		String commands="?hdlr=declineInvite&inviteCode="+inviteCode+"&space="+exp+"&user="+assetName+"&ticket="+ticket;
		HttpSender request=new HttpSender(null, server, commands, null, "get", "none", "rejectInvite", null,false, null, null,this);
		enqueueRequest(request);
	}

	/**
	 * Sends the block as a GET; the reply branch clears entries only when the response contains
	 * "ok".
	 */
	public final void blockUser(String user, String msisdn)
	{
		String server=settings.getValue("valrotro Server");
		String ticket=settings.getValue("Ticket");
		String commands="?hdlr=blockInvite&addBlockedUserId="+user+"&loginId="+userName+"&ticket="+ticket;
		HttpSender request=new HttpSender(null, server, commands, null, "get", "none", "blockUser", null,false, null, null,this);
		enqueueRequest(request);
	}
	
	/**
	 * The member list reply is handled by the memberList branch, which shows the login ids in mode
	 * 13.
	 */
	public final void fetchMemberList(String user, String exp)
	{
		String server=settings.getValue("valrotro Server");
		String ticket=settings.getValue("Ticket");
		String commands="?hdlr=memberList&exp="+exp.trim()+"&owner="+user.trim()+"&ticket="+ticket;
		HttpSender request=new HttpSender(null, server, commands, null, "get", "none", "memberList", null,false, null, null,this);
		enqueueRequest(request);
	}

	/**
	 * Loads a user's profile nml; profileLoad makes showParsedNml load profile images, and
	 * profileText is emptied first.
	 */
	public final void fetchProfile(String user)
	{
		String baseUrl=settings.getValue("valrotro URL");
		String commands="/"+user.trim()+"/profile/profile.nml";

		String op="get";
		String encType="none";
		String action="getProfile";
		profileLoad=true;
		
		hubScreen.profileText="";
		HttpSender request = new HttpSender
		(
			nmlFetcher,
			baseUrl,
			commands,
			null,
			op,
			encType,
			action,
			null,false,null,null,
			this
		);

		enqueueRequest(request);
	}

	/**
	 * Asks for a window of five posts from firstInt, so 10 gives first 10 and last 14.
	 */
	public final void fetchXmlHistory(String user, String exp, int firstInt)
	{
		String firstString;
		String lastString;
		
		firstString=firstInt+"";
		lastString=(firstInt+4)+"";
		fetchXmlHistory(user, exp, firstString, lastString);
	}
	
	public final void fetchXmlHistory(String user, String exp, String first, String last)
	{
		String ticket=settings.getValue("Ticket");
		String server=settings.getValue("valrotro Server");
		String commands="?hdlr=getXMLHistory&exp="+exp.trim()+"&owner="+user.trim()+"&first="+first+"&last="+last+"&ticket="+ticket;
	
		HttpSender request = new HttpSender(
			historyFetcher,
			server,
			commands,
			null,
			"get",
			"none",
			"getXmlHistory",
			null,false,null,null,
			this
		);
		
		enqueueRequest(request);
	}

	/**
	 * Fetches the first five history entries, indexes 0 to 4, of a hub.
	 */
	public final void fetchHistoryPage(String user, String exp)
	{
		String server=settings.getValue("valrotro Server");
		String ticket=settings.getValue("Ticket");
		String commands="?hdlr=getXMLHistory&exp="+exp.trim()+"&owner="+user.trim()+"&first=0&"+"last="+4+"&ticket="+ticket;
	
		HttpSender request = new HttpSender(
			historyFetcher,
			server,
			commands,
			null,
			"get",
			"none",
			"getXmlHistory",
			null,false,null,null,
			this
		);
		
		enqueueRequest(request);
	}

	/**
	 * True only when errorCount is above maxErrors, e.g. 3 with the default 2.
	 */
	public final boolean errorsExceeded()
	{
		boolean result=false;
		
		if (errorCount > maxErrors)
		{
			result=true;
		}
		
		return result;
	}

	/**
	 * Drops the hub screen's images, then asks the VM to collect garbage; used after out-of-memory
	 * errors and large replies.
	 */
	public final void collectGarbage()
	{
		hubScreen.releaseImages();
		System.gc();
	}

	/**
	 * Only the new-hub mode switches skin and style to the preview pair; restoreLayout switches
	 * back to the normal pair under the same mode test.
	 */
	public final void showPreviewLayout()
	{
		if (hubScreen.mode==3)
		{
			hubScreen.currentSkin=hubScreen.previewSkin;
			hubScreen.currentStyle=hubScreen.previewStyle;
		}
	}
	
	public final void restoreLayout()
	{
		if (hubScreen.mode==3)
		{
			hubScreen.currentSkin=hubScreen.normalSkin;
			hubScreen.currentStyle=hubScreen.normalStyle;
		}
	}
}
