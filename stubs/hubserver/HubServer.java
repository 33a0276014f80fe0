/*
 * Stand-in of the hub server that the app talks to, which can't be had: in memory, served over
 * HTTPS on this machine with a certificate made here by the JDK's keytool, answering only the
 * requests the client sends, each from its own state (accounts seeded from accounts.txt beside
 * this file, tickets, hubs with their posts and pictures, invitations, friends, blocked users,
 * gallery items and profiles).
 */
package hubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class HubServer implements HttpHandler
{
    public static final class User
    {
        public String name, password;
        public TreeSet<String> friends = new TreeSet<String>();
        public TreeSet<String> blocked = new TreeSet<String>();
        public Map<String, byte[]> gallery = new LinkedHashMap<String, byte[]>();
        public Map<String, String> galleryTitles = new HashMap<String, String>();
        public byte[] photo;
        public long lastPoll;
        public Map<String, Integer> lastSeen = new HashMap<String, Integer>();
        public int hubSeq, friendSeq;
        public Map<String, int[]> reported = new HashMap<String, int[]>();
    }

    public static final class Hub
    {
        public String owner, name, feed;
        public TreeSet<String> members = new TreeSet<String>();
        public Map<String, byte[]> images = new HashMap<String, byte[]>();
        public List<Post> posts = new ArrayList<Post>();

        public String path()
        {
            return owner + "/" + name;
        }

        Post last()
        {
            return posts.get(posts.size() - 1);
        }
    }

    public static final class Post
    {
        public String author, text, image;
        public long time;
    }

    public static final class Invite
    {
        public String code, inviter, invitee, message, status = "pending";
        public Hub hub;
    }

    private static final String SECRET = "hub stand-in";
    private static final String BOUNDARY = "------------------143192166";

    public final Map<String, User> users = new TreeMap<String, User>();
    public final Map<String, Hub> hubs = new LinkedHashMap<String, Hub>();
    public final List<Invite> invites = new ArrayList<Invite>();
    /** Each request as "hdlr or path", for the tests. */
    public final List<String> log = new ArrayList<String>();
    private final String web;
    private final String api;
    private HttpsServer server;
    private int counter;

    public HubServer(String web, String api, File accounts) throws IOException
    {
        this.web = web;
        this.api = api;
        for (String line : new String(readAll(new FileInputStream(accounts)), "UTF-8").split("\n"))
        {
            String[] words = line.trim().split("\\s+");
            if (words.length < 2 || words[0].startsWith("#"))
            {
                continue;
            }
            User user = new User();
            user.name = words[0].toLowerCase();
            user.password = words[1];
            if (words.length > 2 && words[2].equals("photo"))
            {
                user.photo = picture(new Color(0x87D300), 96);
            }
            users.put(user.name, user);
        }
    }

    /**
     * Serves HTTPS on the port of the web URL; the JVM's trust store is pointed at the certificate.
     */
    public void start(File keys) throws Exception
    {
        char[] pass = "changeit".toCharArray();
        File store = new File(keys, "server.p12");
        File trust = new File(keys, "trust.p12");
        if (!trust.exists())
        {
            keys.mkdirs();
            String tool = System.getProperty("java.home") + "/bin/keytool";
            run(tool, "-genkeypair", "-alias", "hub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit");
            File cert = new File(keys, "hub.cer");
            run(tool, "-exportcert", "-alias", "hub", "-keystore", store.getPath(), "-storepass", "changeit", "-file", cert.getPath());
            run(tool, "-importcert", "-noprompt", "-alias", "hub", "-file", cert.getPath(), "-keystore", trust.getPath(), "-storetype", "PKCS12", "-storepass", "changeit");
        }
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(store), pass);
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, pass);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", new java.net.URL(web).getPort()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this);
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    private static void run(String... command) throws Exception
    {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        readAll(process.getInputStream());
        if (process.waitFor() != 0)
        {
            throw new IOException("keytool failed");
        }
    }

    static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** A plain JPEG picture of one colour. */
    public static byte[] picture(Color color, int size) throws IOException
    {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- requests

    public void handle(HttpExchange exchange) throws IOException
    {
        byte[] body = readAll(exchange.getRequestBody());
        String target = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, List<String>> params = new HashMap<String, List<String>>();
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        parseParams(query, params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart"))
        {
            parseMultipart(body, params, files);
        }
        else if (type != null && type.startsWith("application/x-www-form-urlencoded"))
        {
            parseParams(new String(body, "ISO-8859-1"), params);
        }
        byte[] answer;
        int status = 200;
        String contentType = "text/xml";
        synchronized (this)
        {
            String hdlr = first(params, "hdlr");
            log.add(hdlr != null ? hdlr : target);
            try
            {
                if (target.equals(new java.net.URL(api).getPath()))
                {
                    answer = api(hdlr, params, files).getBytes("ISO-8859-1");
                }
                else if (target.equals("/account/gettime2"))
                {
                    answer = poll(params).getBytes("ISO-8859-1");
                    contentType = "text/plain";
                }
                else
                {
                    answer = content(target);
                    if (answer == null)
                    {
                        status = 404;
                    }
                    else if (!target.endsWith(".nml"))
                    {
                        contentType = "image/jpeg";
                    }
                }
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
                answer = error(500, "Server failure").getBytes();
            }
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Connection", "close");
        if (answer == null)
        {
            exchange.sendResponseHeaders(status, -1);
        }
        else
        {
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
        }
        exchange.close();
    }

    /** Splits on '&' and the first '='; decodes only %XX, never '+'. */
    static void parseParams(String text, Map<String, List<String>> params)
    {
        if (text == null)
        {
            return;
        }
        for (String pair : text.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                add(params, decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
    }

    static String decode(String text)
    {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '%' && i + 2 < text.length() && isHex(text.charAt(i + 1)) && isHex(text.charAt(i + 2)))
            {
                out.append((char) Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            }
            else
            {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static boolean isHex(char c)
    {
        return Character.digit(c, 16) != -1;
    }

    private static void add(Map<String, List<String>> params, String key, String value)
    {
        List<String> values = params.get(key);
        if (values == null)
        {
            params.put(key, values = new ArrayList<String>());
        }
        values.add(value);
    }

    static String first(Map<String, List<String>> params, String key)
    {
        List<String> values = params.get(key);
        return values == null ? null : values.get(0);
    }

    /** The client's multipart body: parts split at the boundary, a part with content is a file. */
    static void parseMultipart(byte[] body, Map<String, List<String>> params, Map<String, byte[]> files) throws IOException
    {
        String text = new String(body, "ISO-8859-1");
        int start = text.indexOf(BOUNDARY);
        while (start != -1)
        {
            int next = text.indexOf(BOUNDARY, start + BOUNDARY.length());
            String part = text.substring(start + BOUNDARY.length(), next == -1 ? text.length() : next);
            start = next;
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd == -1)
            {
                continue;
            }
            String headers = part.substring(0, headersEnd);
            String content = part.substring(headersEnd + 4);
            if (content.endsWith("\r\n"))
            {
                content = content.substring(0, content.length() - 2);
            }
            int name = headers.indexOf("name=\"");
            if (name == -1)
            {
                continue;
            }
            String key = headers.substring(name + 6, headers.indexOf('"', name + 6));
            if (headers.toLowerCase().indexOf("filename=\"") != -1)
            {
                if (content.length() > 0)
                {
                    files.put(key, content.getBytes("ISO-8859-1"));
                }
            }
            else
            {
                add(params, key, new String(content.getBytes("ISO-8859-1"), "UTF-8"));
            }
        }
    }

    private static String esc(String text)
    {
        StringBuilder out = new StringBuilder();
        for (char c : (text == null ? "" : text).toCharArray())
        {
            if (c == '&') out.append("&amp;");
            else if (c == '<') out.append("&lt;");
            else if (c == '>') out.append("&gt;");
            else if (c == '"') out.append("&quot;");
            else if (c == '\'') out.append("&apos;");
            else if (c > 126) out.append("&#").append((int) c).append(';');
            else out.append(c);
        }
        return out.toString();
    }

    private static String error(int code, String message)
    {
        return "<Error code=\"" + code + "\" type=\"Internal error\">" + message + "</Error>";
    }

    /** The Error root of the list and history answers: empty, with an empty paging. */
    private static String listError(int code)
    {
        return "<Error code=\"" + code + "\" type=\"Internal error\" totalCount=\"0\" first=\"0\" last=\"-1\"/>";
    }

    public static String ticket(String user)
    {
        try
        {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest((user + ":" + SECRET).getBytes("UTF-8"));
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < 8; i++)
            {
                out.append(String.format("%02x", hash[i]));
            }
            return out.toString();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    private User caller(Map<String, List<String>> params)
    {
        String ticket = first(params, "ticket");
        for (User user : users.values())
        {
            if (ticket(user.name).equals(ticket) || (ticket != null && ticket(user.name).equals(decode(ticket))))
            {
                return user;
            }
        }
        return null;
    }

    private String date(long time)
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
    }

    private static String thumb64(byte[] image)
    {
        if (image == null)
        {
            return null;
        }
        try
        {
            BufferedImage source = ImageIO.read(new java.io.ByteArrayInputStream(image));
            BufferedImage small = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = small.createGraphics();
            g.drawImage(source, 0, 0, 32, 32, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(small, "jpg", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static String attr(String name, String value)
    {
        return value == null ? "" : " " + name + "=\"" + esc(value) + "\"";
    }

    private boolean mayRead(User user, Hub hub)
    {
        if (hub.owner.equals(user.name) || hub.members.contains(user.name))
        {
            return true;
        }
        for (Invite invite : invites)
        {
            if (invite.hub == hub && invite.invitee.equals(user.name) && invite.status.equals("pending"))
            {
                return true;
            }
        }
        return false;
    }

    /** Someone other than the actor can see the change: bump their hub sequence. */
    private void touch(Hub hub, String actor)
    {
        for (User user : users.values())
        {
            if (!user.name.equals(actor) && (hub.owner.equals(user.name) || hub.members.contains(user.name)))
            {
                user.hubSeq++;
            }
        }
    }

    private Post addPost(Hub hub, String author, String text, byte[] image)
    {
        Post post = new Post();
        post.author = author;
        post.text = text == null ? "" : text;
        post.time = System.currentTimeMillis();
        if (image != null)
        {
            post.image = author.charAt(0) + "_l_" + (++counter) + ".jpg";
            hub.images.put(post.image, image);
        }
        hub.posts.add(post);
        users.get(author).lastSeen.put(hub.path(), hub.posts.size() - 1);
        touch(hub, author);
        return post;
    }

    private static String sanitize(String name)
    {
        return name.trim().replaceAll("[^A-Za-z0-9_]", "_");
    }

    private Hub hub(String owner, String name)
    {
        if (owner == null || name == null)
        {
            return null;
        }
        if (name.indexOf('/') != -1)
        {
            owner = name.substring(0, name.indexOf('/'));
            name = name.substring(name.indexOf('/') + 1);
        }
        return hubs.get(owner.toLowerCase() + "/" + name);
    }

    private String api(String hdlr, Map<String, List<String>> params, Map<String, byte[]> files) throws IOException
    {
        if ("login".equals(hdlr))
        {
            User user = users.get(String.valueOf(first(params, "user")).toLowerCase());
            if (user == null || !user.password.equals(first(params, "password")))
            {
                return error(401, "Wrong user name or password");
            }
            return "<Login><Ticket>" + ticket(user.name) + "</Ticket></Login>";
        }
        User me = caller(params);
        if (me == null)
        {
            return "getXMLHistory".equals(hdlr) || "buddyList".equals(hdlr) || "allNetomatsList".equals(hdlr) || "feeds".equals(hdlr) || "invite".equals(hdlr)
                    ? listError(403) : error(403, "Unknown ticket");
        }
        if ("buddyList".equals(hdlr))
        {
            StringBuilder out = new StringBuilder("<friends>");
            for (String name : me.friends)
            {
                boolean online = System.currentTimeMillis() - users.get(name).lastPoll < 90000;
                out.append("<friend in=\"[").append(online ? "online" : "offline").append("]\">").append(esc(name)).append("</friend>");
            }
            return out.append("</friends>").toString();
        }
        if ("allNetomatsList".equals(hdlr))
        {
            List<String> rows = new ArrayList<String>();
            boolean accepted = "accepted".equals(first(params, "mode"));
            for (Invite invite : invites)
            {
                if (!accepted && invite.invitee.equals(me.name) && invite.status.equals("pending"))
                {
                    User inviter = users.get(invite.inviter);
                    rows.add("<Experience acc=\"n\"" + attr("name", invite.hub.name) + attr("message", invite.message) + attr("owner", invite.hub.owner)
                            + attr("invitecode", invite.code) + attr("img64", thumb64(invite.hub.images.get(invite.hub.last().image)))
                            + attr("prof64", thumb64(inviter == null ? null : inviter.photo)) + "/>");
                }
            }
            for (Hub hub : hubs.values())
            {
                if ((!accepted && hub.owner.equals(me.name)) || hub.members.contains(me.name))
                {
                    rows.add("<Experience acc=\"y\"" + attr("url", web + "/" + hub.path()) + attr("name", hub.name) + attr("message", hub.last().text)
                            + attr("feed", hub.feed) + attr("img64", thumb64(hub.images.get(hub.last().image))) + "/>");
                }
            }
            return page("experiences", rows, params);
        }
        if ("feeds".equals(hdlr))
        {
            List<Object[]> found = new ArrayList<Object[]>();
            for (Hub hub : hubs.values())
            {
                if (hub.owner.equals(me.name) || hub.members.contains(me.name))
                {
                    for (Post post : hub.posts)
                    {
                        found.add(new Object[] { hub, post });
                    }
                }
            }
            found.sort((a, b) -> Long.compare(((Post) b[1]).time, ((Post) a[1]).time));
            List<String> rows = new ArrayList<String>();
            for (Object[] entry : found)
            {
                Hub hub = (Hub) entry[0];
                Post post = (Post) entry[1];
                rows.add("<Feed" + attr("name", hub.path()) + attr("imgurl", post.image == null ? "" : web + "/" + hub.path() + "/" + post.image)
                        + attr("message", post.text) + attr("url", web + "/" + hub.path() + "/index.nml") + attr("img64", thumb64(hub.images.get(post.image))) + "/>");
            }
            return page("feeds", rows, params);
        }
        if ("galleryList".equals(hdlr))
        {
            String name = first(params, "user");
            User user = name == null ? me : users.get(name.indexOf('/') != -1 ? name.substring(0, name.indexOf('/')) : name);
            if (user == null || (user != me && !user.friends.contains(me.name)))
            {
                return error(403, "Not allowed");
            }
            StringBuilder out = new StringBuilder("<gallery" + attr("user", user.name) + "><folder name=\"mystuff\">");
            for (Map.Entry<String, byte[]> item : user.gallery.entrySet())
            {
                out.append("<treenode").append(attr("name", user.galleryTitles.get(item.getKey()))).append(attr("content", "/" + user.name + "/gallery/" + item.getKey()))
                        .append(attr("small64", thumb64(item.getValue()))).append("/>");
            }
            return out.append("</folder></gallery>").toString();
        }
        if ("mobileAddPersonalGalleryAsset".equals(hdlr))
        {
            byte[] image = files.isEmpty() ? null : files.values().iterator().next();
            if (image == null)
            {
                return error(400, "No picture");
            }
            String title = first(params, "titleParam");
            String file = sanitize(title == null || title.length() == 0 ? "item" : title);
            while (me.gallery.containsKey(file + ".jpg"))
            {
                file += "_";
            }
            me.gallery.put(file + ".jpg", image);
            me.galleryTitles.put(file + ".jpg", title == null ? file : title);
            return "<ok path=\"/" + me.name + "/gallery/" + file + ".jpg\"/>";
        }
        if ("mobileBuildVersionResource".equals(hdlr))
        {
            Hub hub = hub(first(params, "owner"), first(params, "exp"));
            if (hub == null || !(hub.owner.equals(me.name) || hub.members.contains(me.name)))
            {
                return error(403, "Not allowed");
            }
            byte[] image = files.isEmpty() ? null : files.values().iterator().next();
            String asset = first(params, "asset");
            if (image == null && asset != null)
            {
                image = content(asset.startsWith(web) ? asset.substring(web.length()) : asset);
            }
            addPost(hub, me.name, first(params, "text_rsrc"), image);
            return "<ok hubName=\"" + esc(hub.name) + "\" version=\"" + (hub.posts.size() - 1) + "\"/>";
        }
        if ("newMobileSpace".equals(hdlr))
        {
            String name = sanitize(String.valueOf(first(params, "exp")));
            if (name.length() == 0 || name.equals("profile") || name.equals("gallery") || hubs.containsKey(me.name + "/" + name))
            {
                return error(409, "A hub with this name exists already");
            }
            Hub hub = new Hub();
            hub.owner = me.name;
            hub.name = name;
            hub.feed = first(params, "feedUrl");
            hubs.put(hub.path(), hub);
            addPost(hub, me.name, first(params, "message"), files.isEmpty() ? null : files.values().iterator().next());
            me.hubSeq++;
            StringBuilder ignored = new StringBuilder();
            invite(me, hub, first(params, "valrotroNames"), ignored);
            return "<ok hubName=\"" + esc(name) + "\" owner=\"" + esc(me.name) + "\"/>";
        }
        if ("invite".equals(hdlr))
        {
            Hub hub = hub(first(params, "owner"), first(params, "exp"));
            if (hub == null || !mayRead(me, hub))
            {
                return listError(403);
            }
            StringBuilder out = new StringBuilder("<inviteResult>");
            invite(me, hub, first(params, "usernames"), out);
            for (String key : new String[] { "emails", "mobiles" })
            {
                String list = first(params, key);
                for (String contact : list == null ? new String[0] : list.split("[,;\\s]+"))
                {
                    boolean valid = key.equals("mobiles") ? contact.matches("\\+?[0-9]+") : contact.matches("[^@]+@[^@]+");
                    String tag = key.equals("emails") ? "email" : "mobile";
                    if (contact.length() > 0)
                    {
                        out.append(valid ? "<successful>" : "<invalid>").append("<").append(tag).append(">").append(esc(contact)).append("</").append(tag).append(">")
                                .append(valid ? "</successful>" : "</invalid>");
                    }
                }
            }
            return out.append("</inviteResult>").toString();
        }
        if ("acceptInvite".equals(hdlr) || "declineInvite".equals(hdlr))
        {
            for (Invite invite : invites)
            {
                if (invite.code.equals(first(params, "inviteCode")) && invite.invitee.equals(me.name) && invite.status.equals("pending"))
                {
                    me.hubSeq++;
                    if ("declineInvite".equals(hdlr))
                    {
                        invite.status = "declined";
                        return "<ok/>";
                    }
                    invite.status = "accepted";
                    invite.hub.members.add(me.name);
                    me.lastSeen.put(invite.hub.path(), invite.hub.posts.size() - 1);
                    touch(invite.hub, me.name);
                    User inviter = users.get(invite.inviter);
                    if (inviter.friends.add(me.name) | me.friends.add(inviter.name))
                    {
                        inviter.friendSeq++;
                        me.friendSeq++;
                    }
                    return "<ok/>";
                }
            }
            return error(404, "No such invitation");
        }
        if ("blockInvite".equals(hdlr))
        {
            String blocked = String.valueOf(first(params, "addBlockedUserId")).toLowerCase();
            me.blocked.add(blocked);
            for (Invite invite : invites)
            {
                if (invite.inviter.equals(blocked) && invite.invitee.equals(me.name) && invite.status.equals("pending"))
                {
                    invite.status = "declined";
                }
            }
            me.hubSeq++;
            return "<ok/>";
        }
        if ("memberList".equals(hdlr))
        {
            Hub hub = hub(first(params, "owner"), first(params, "exp"));
            if (hub == null || !mayRead(me, hub))
            {
                return error(403, "Not allowed");
            }
            StringBuilder out = new StringBuilder("<memberList exp=\"" + esc(hub.name) + "\" owner=\"" + esc(hub.owner) + "\">");
            for (String member : hub.members)
            {
                out.append("<member><loginid>").append(esc(member)).append("</loginid></member>");
            }
            return out.append("</memberList>").toString();
        }
        if ("delexp".equals(hdlr) || "removeFriendsValrotro".equals(hdlr))
        {
            String exp = first(params, "exp");
            Hub hub = hub("delexp".equals(hdlr) ? me.name : first(params, "owner"), exp);
            if (hub != null && hub.owner.equals(me.name))
            {
                touch(hub, me.name);
                hubs.remove(hub.path());
                invites.removeIf(invite -> invite.hub == hub);
                return "<ok/>";
            }
            if (hub != null && hub.members.remove(me.name))
            {
                touch(hub, me.name);
                return "<ok/>";
            }
            return error(404, "No such hub");
        }
        if ("removeBuddy".equals(hdlr))
        {
            User friend = users.get(String.valueOf(first(params, "buddy")).toLowerCase());
            if (friend == null || !me.friends.remove(friend.name))
            {
                return error(404, "Not a friend");
            }
            friend.friends.remove(me.name);
            me.friendSeq++;
            friend.friendSeq++;
            return "<ok/>";
        }
        if ("getXMLHistory".equals(hdlr))
        {
            Hub hub = hub(first(params, "owner"), first(params, "exp"));
            if (hub == null || !mayRead(me, hub))
            {
                return listError(403);
            }
            int newest = hub.posts.size() - 1;
            int from = Math.max(0, Math.min(newest, Integer.parseInt(first(params, "first"))));
            int to = Math.max(0, Math.min(newest, Integer.parseInt(first(params, "last"))));
            StringBuilder out = new StringBuilder("<history totalCount=\"" + newest + "\">");
            for (int i = from; i <= to; i++)
            {
                int version = newest - i;
                Post post = hub.posts.get(version);
                out.append("<historyEntry version=\"").append(version).append("\" filename=\"index.v").append(version + 1).append(".nml\"").append(attr("username", post.author))
                        .append(attr("comment", post.text)).append(attr("modifiedDate", date(post.time))).append(attr("img64", thumb64(hub.images.get(post.image)))).append("/>");
            }
            me.lastSeen.put(hub.path(), newest);
            return out.append("</history>").toString();
        }
        return error(404, "Unknown request");
    }

    /** Invites the user names of a list; results go to out as the invite answer's rows. */
    private void invite(User me, Hub hub, String names, StringBuilder out)
    {
        for (String name : names == null ? new String[0] : names.toLowerCase().split("[,;\\s]+"))
        {
            if (name.length() == 0)
            {
                continue;
            }
            User user = users.get(name);
            String category = "successful";
            if (name.equals(me.name))
            {
                category = "self";
            }
            else if (name.equals(hub.owner))
            {
                category = "owner";
            }
            else if (user == null)
            {
                category = "invalid";
            }
            else if (user.blocked.contains(me.name))
            {
                category = "blocked";
            }
            else if (hub.members.contains(name) || pending(hub, name))
            {
                category = "duplicates";
            }
            else
            {
                Invite invite = new Invite();
                invite.code = "k" + (++counter);
                invite.hub = hub;
                invite.inviter = me.name;
                invite.invitee = name;
                invite.message = me.name + " invites you to " + hub.name;
                invites.add(invite);
                user.hubSeq++;
            }
            out.append("<").append(category).append("><username>").append(esc(name)).append("</username></").append(category).append(">");
        }
    }

    private boolean pending(Hub hub, String name)
    {
        for (Invite invite : invites)
        {
            if (invite.hub == hub && invite.invitee.equals(name) && invite.status.equals("pending"))
            {
                return true;
            }
        }
        return false;
    }

    private static String page(String root, List<String> rows, Map<String, List<String>> params)
    {
        int first = Integer.parseInt(first(params, "first"));
        int last = Math.min(rows.size() - 1, Integer.parseInt(first(params, "last")));
        StringBuilder out = new StringBuilder("<" + root + " totalCount=\"" + rows.size() + "\" first=\"" + first + "\" last=\"" + last + "\">");
        for (int i = first; i <= last; i++)
        {
            out.append(rows.get(i));
        }
        return out.append("</").append(root).append(">").toString();
    }

    // ---------------------------------------------------------------- polling

    private String poll(Map<String, List<String>> params)
    {
        User user = users.get(String.valueOf(first(params, "user")).toLowerCase());
        if (user == null)
        {
            return "N";
        }
        List<String> nmv = params.get("nmv");
        if (nmv != null && nmv.get(0).endsWith("/lazy"))
        {
            user.lastPoll = System.currentTimeMillis();
            String id = first(params, "id");
            if (id == null || first(params, "h") == null)
            {
                return "N";
            }
            int[] seen = user.reported.get(id);
            if (seen == null)
            {
                seen = new int[2];
                user.reported.put(id, seen);
            }
            boolean hubsChanged = user.hubSeq > seen[0];
            boolean friendsChanged = user.friendSeq > seen[1];
            seen[0] = user.hubSeq;
            seen[1] = user.friendSeq;
            return hubsChanged && friendsChanged ? "A" : hubsChanged ? "Y" : friendsChanged ? "F" : "N";
        }
        StringBuilder out = new StringBuilder("\n");
        for (Hub hub : hubs.values())
        {
            if (hub.owner.equals(user.name) || hub.members.contains(user.name))
            {
                Integer seen = user.lastSeen.get(hub.path());
                int count = hub.posts.size() - 1 - (seen == null ? -1 : seen.intValue());
                String key = hub.owner.equals(user.name) ? hub.name : hub.path();
                block(out, hub.owner.equals(user.name) ? "m|" : "f|", hub, count, key);
            }
        }
        for (Invite invite : invites)
        {
            if (invite.invitee.equals(user.name) && invite.status.equals("pending"))
            {
                block(out, "i|", invite.hub, 1, "(i)" + invite.hub.path());
            }
        }
        return out.toString();
    }

    private static void block(StringBuilder out, String marker, Hub hub, int count, String key)
    {
        out.append(marker).append('/').append(hub.path()).append("/index.nmv ").append(count).append('\n');
        out.append(count > 0 ? key + ":::" + count : "0").append("\n\n");
    }

    // ---------------------------------------------------------------- content

    private byte[] content(String path) throws IOException
    {
        String[] parts = path.substring(1).split("/");
        if (parts.length == 3 && parts[1].equals("profile"))
        {
            User user = users.get(parts[0]);
            if (user == null)
            {
                return null;
            }
            if (parts[2].startsWith("photo"))
            {
                return user.photo;
            }
            int count = 0;
            for (Hub hub : hubs.values())
            {
                count += hub.owner.equals(user.name) ? 1 : 0;
            }
            String photo = user.photo == null ? "" : "<image src=\"" + web + "/" + user.name + "/profile/photo_largethumb.jpg\" id=\"photo\"><text>" + user.name + "</text></image>";
            return ("<nml>" + photo + "<text id=\"name\">" + user.name + "</text><text id=\"hubs\">Hubs: " + count + "</text><text id=\"friends\">Friends: "
                    + user.friends.size() + "</text></nml>").getBytes("ISO-8859-1");
        }
        if (parts.length == 3 && parts[1].equals("gallery"))
        {
            User user = users.get(parts[0]);
            return user == null ? null : user.gallery.get(parts[2]);
        }
        Hub hub = parts.length == 3 ? hubs.get(parts[0] + "/" + parts[1]) : null;
        if (hub == null)
        {
            return null;
        }
        if (parts[2].equals("index.nml"))
        {
            return nml(hub, hub.posts.size() - 1);
        }
        if (parts[2].matches("index\\.v[0-9]+\\.nml"))
        {
            int version = Integer.parseInt(parts[2].substring(7, parts[2].length() - 4)) - 1;
            return version < 0 || version >= hub.posts.size() ? null : nml(hub, version);
        }
        return hub.images.get(parts[2]);
    }

    /** The page of one post; it links the post before as index.v<version>.nml. */
    private byte[] nml(Hub hub, int version) throws IOException
    {
        Post post = hub.posts.get(version);
        StringBuilder out = new StringBuilder("<nml><text id=\"hub\">" + esc(hub.path()) + "</text>");
        if (post.image != null)
        {
            out.append("<image src=\"").append(post.image).append("\" id=\"").append(post.image).append("\"><text>").append(esc(post.text.length() == 0 ? " " : post.text))
                    .append("</text></image>");
        }
        else if (post.text.length() > 0)
        {
            out.append("<text id=\"post\">").append(esc(post.text)).append("</text>");
        }
        out.append("<text id=\"by\">").append(esc(post.author)).append(" [").append(date(post.time)).append("]</text>");
        if (version >= 1)
        {
            out.append("<text onClick=\"load(src=/").append(hub.path()).append("/index.v").append(version).append(".nml)\">Previous</text>");
        }
        return out.append("</nml>").toString().getBytes("ISO-8859-1");
    }
}
