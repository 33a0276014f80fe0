/*
 * Sends one HTTP request built from the constructor arguments. The reply is either passed as a
 * stream to a ResultParser or stored as text in the public response field. connect adds a random
 * query parameter, opens the connection and calls performRequest. That method sets the method and
 * headers and writes an optional multipart part header, then the body or payload, the form fields
 * and a closing delimiter, and then reads the reply. abort sets the aborted flag and closes the
 * connection. performRequest checks the flag between stages and returns early, and connect then
 * skips its own close.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import net.valrotro.mobile.valrotro;

public final class HttpSender {

    private final valrotro owner;
    private String baseUrl;
    private String path;
    private String body;
    private String encoding;
    private String method;
    public String action;
    private byte payload[];
    public String response = null;
    private ResultParser handler;
    private boolean hasFile;
    private String fileName;
    private Hashtable formFields;
    public int retryCount;
    /**
     * Set by abort and polled by performRequest and by the parser that receives this sender.
     */
    public boolean aborted = false;

    private HttpConnection connection = null;

    /**
     * Shared by all instances. Each connect call draws one value from it.
     */
    private static Random random = new Random();

    public HttpSender(ResultParser handler, String baseUrl, String path, String body,
            String method, String encoding, String action, byte payload[],
            boolean hasFile, String fileName, Hashtable formFields,
            valrotro owner) {
        this.owner = owner;
        this.handler = handler;
        this.baseUrl = baseUrl;
        this.path = path;
        this.encoding = encoding;
        this.method = method;
        this.action = action;
        this.body = body;
        this.payload = payload;
        this.hasFile = hasFile;
        this.fileName = fileName;
        this.formFields = formFields;
        if (this.formFields != null) {
            int numFormFields = this.formFields.size();
        }
    }

    /**
     * Sets the flag before closing, so performRequest sees it at its next check. Close failures
     * are only printed.
     */
    public final void abort(boolean abort) {
        aborted = abort;
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void connect() throws IOException, Exception {
        // The value lies in 0..2147483647. It is added with ? when the path has no query and with
        // & otherwise: a/b becomes a/b?randomInt=7 and a?x=1 becomes a?x=1&randomInt=7. The path
        // field itself grows, so each later connect call adds another parameter.
        int rand = Math.abs(random.nextInt() >>> 1);
        String randomParam = "&randomInt=" + rand;
        if (path.indexOf("?") == -1) {
            randomParam = "?randomInt=" + rand;
        }
        path += randomParam;
        // The false argument means no timeout exceptions are requested.
        connection = (HttpConnection) Connector.open(baseUrl + path, Connector.READ_WRITE, false);
        try {
            performRequest(handler, baseUrl, path, body, method, encoding, action, payload, hasFile, fileName, formFields, this, connection);
        } finally {
            // When the request was aborted, abort has already closed the connection. A close
            // failure is ignored, so any exception from performRequest still reaches the caller.
            try {
                if (connection != null && !aborted) {
                    connection.close();
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Uses only its parameters, which connect fills from this sender's fields. httpSender supplies
     * the aborted flag and receives the response text. abort is not synchronized, so it can run
     * while this method holds the lock.
     */
    public final synchronized void performRequest(ResultParser handler, String baseUrl,
            String path, String body, String method, String encoding,
            String action, byte payload[], boolean hasFile, String fileName,
            Hashtable formFields, HttpSender httpSender,
            HttpConnection connection) throws ConnectionNotFoundException, IOException, Exception {
        try {
            int fieldSize = 0;
            if (formFields != null) {
                fieldSize = formFields.size();
            }
            OutputStream os = null;
            InputStream is = null;
            PrintStream ps = null;
            InputStream bodyStream = null;
            try {
                if (httpSender.aborted) {
                    return;
                }
                // Method or encoding values other than these leave the connection's defaults in
                // place.
                if (method.equals("post")) {
                    connection.setRequestMethod(HttpConnection.POST);
                } else if (method.equals("get")) {
                    connection.setRequestMethod(HttpConnection.GET);
                }
                if (encoding.equals("multipart")) {
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=----------------143192166");
                } else if (encoding.equals("form")) {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }
                connection.setRequestProperty("User-Agent", "Snapora mobile client 1.0");
                os = connection.openOutputStream();
                // Only a multipart POST gets a PrintStream and a first part header. The part name,
                // file name and content type depend on action and fileName. The bytes written next
                // become that part's content.
                if (method.equals("post") && encoding.equals("multipart")) {
                    ps = new PrintStream(os);
                    ps.print("------------------143192166\r\n");
                    if (action.equals("valrotroPost")) {
                        if (hasFile && fileName != null) {
                            ps.print("Content-Disposition: form-data; name=\"rsrc\"; filename=\"" + fileName + "\"\r\n");
                            ps.print("Content-Type: image/jpeg\r\n\r\n");
                        } else {
                            ps.print("Content-Disposition: form-data; name=\"resource\"; filename=\"unused\"\r\n");
                            ps.print("Content-Type: valrotro/experience_resource\r\n\r\n");
                        }
                    } else if (action.equals("myStuffPost")) {
                        ps.print("Content-Disposition: form-data; name=\"imageName\"; fileName=\"" + fileName + "\"\r\n");
                        ps.print("Content-Type: image/jpeg\r\n\r\n");
                    } else if (hasFile && fileName != null) {
                        ps.print("Content-Disposition: form-data; name=\"imageName\"; filename=\"" + fileName + "\"\r\n");
                        ps.print("Content-Type: image/jpeg\r\n\r\n");
                    } else {
                        ps.print("Content-Disposition: form-data; name=\"resource\"; filename=\"unused\"\r\n");
                        ps.print("Content-Type: valrotro/experience_resource\r\n\r\n");
                    }
                }
                // body takes priority, so payload is sent only when body is null. Data is copied
                // in 1024-byte chunks, and copying stops once the request is aborted.
                if (body != null) {
                    byte byteBody[] = body.getBytes();
                    bodyStream = new ByteArrayInputStream(byteBody);

                    int bytesRead;
                    byte[] data = new byte[1024];
                    while (((bytesRead = bodyStream.read(data)) != -1) && (!httpSender.aborted)) {
                        os.write(data, 0, bytesRead);
                    }
                } else if (payload != null) {
                    bodyStream = new ByteArrayInputStream(payload);
                    int bytesRead;
                    byte[] data = new byte[1024];
                    while (((bytesRead = bodyStream.read(data)) != -1) && (!httpSender.aborted)) {
                        os.write(data, 0, bytesRead);
                    }
                }
                if (httpSender.aborted) {
                    return;
                }
                // Each formFields entry becomes its own part. Hashtable order is unspecified, so
                // the order of the fields on the wire can vary. With no fields, only the CRLF that
                // ends the first part is written.
                if (method.equals("post") && encoding.equals("multipart")) {
                    if (fieldSize > 0) {
                        ps.print("\r\n");
                        Enumeration keys = formFields.keys();
                        while (keys.hasMoreElements()) {
                            String key = (String) keys.nextElement();
                            String value = (String) formFields.get(key);
                            ps.print("------------------143192166\r\n");
                            ps.print("Content-Disposition: form-data; name=\"" + key + "\";\r\n\r\n");
                            ps.print(value + "\r\n");
                        }
                    } else {
                        ps.print("\r\n");
                    }
                    ps.println("------------------143192166--\r\n\r\n");
                }
                is = connection.openInputStream();
                // getLength returns -1 when the length is unknown, which leaves both owner fields
                // unchanged.
                if (connection.getLength() > 0) {
                    owner.fetchFriendsOnce = true;
                    owner.errorCount = 0;
                }
                if (httpSender.aborted) {
                    return;
                }
                // These actions give the open stream to the parser, which also receives this
                // sender so it can check aborted. Every other action reads the reply into
                // response.
                if (action.equals("getListFromServer")
                        || action.equals("getNml")
                        || action.equals("getIncomingNml")
                        || action.equals("getFunStuff")
                        || action.equals("getVersion")
                        || action.equals("getProfile")
                        || action.equals("invite")
                        || action.equals("getXmlHistory")
                        || action.equals("getBuddyList")) {
                    if (httpSender.aborted) {
                        return;
                    }
                    handler.parse(is, httpSender);
                    if (httpSender.aborted) {
                        return;
                    }
                } else {
                    // Each byte becomes one char without charset decoding. With a known length,
                    // at most that many bytes are read. Otherwise reading continues to the end of
                    // the stream.
                    int contentLength = (int) connection.getLength();
                    StringBuffer response = new StringBuffer();
                    if (contentLength == -1) {
                        int ch;
                        while ((ch = is.read()) != -1) {
                            response.append((char) ch);
                        }
                    } else {
                        int ch;
                        // For example, a length of 5 with only 3 bytes sent stops after 3, when
                        // read returns -1.
                        for (int i = 0; i < contentLength && (ch = is.read()) != -1; i++) {
                            response.append((char) ch);
                        }
                    }
                    httpSender.response = response.toString();
                }
            } catch (ConnectionNotFoundException cnfe) {
                owner.errorCount++;
                owner.fetchFriendsOnce = false;
                throw cnfe;
            } catch (IOException ioe) {
                owner.fetchFriendsOnce = false;
                throw ioe;
            } catch (Exception e) {
                owner.fetchFriendsOnce = false;
                throw e;
            } finally {
                // Returning here discards any exception rethrown above, so an aborted request ends
                // without an exception and its streams are left open.
                if (aborted) {
                    return;
                }
                try {
                    // Nothing is closed when the platform string names one vendor. On other
                    // platforms each close is tried separately, so one failure does not skip the
                    // rest.
                    if (ps != null && (owner.platform.indexOf("SonyEricsson") == -1)) {
                        ps.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (os != null && (owner.platform.indexOf("SonyEricsson") == -1)) {
                        os.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (is != null && (owner.platform.indexOf("SonyEricsson") == -1)) {
                        is.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (bodyStream != null && (owner.platform.indexOf("SonyEricsson") == -1)) {
                        bodyStream.close();
                    }
                } catch (Exception e) {
                }
            }
        } catch (OutOfMemoryError me) {
            owner.collectGarbage();
        }
    }

}
