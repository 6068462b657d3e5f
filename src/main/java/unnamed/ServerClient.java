/*
 * Acts as the midlet's client for a file server over HTTP, and also sends SMS text messages. Each
 * HTTP action method puts the server URL and its action into the shared requestBuffer, builds any
 * form parameters, and calls sendRequest. sendRequest adds digest authentication, sends GET or
 * POST, and leaves the outcome in responseCode, responseText or responseImage. Between requests it
 * keeps the session cookie, the latest nonce, a serverUrl that redirects may replace, and two
 * fallback flags that failures set. setCredentials must run before any request that carries a
 * digest. File lists become MenuEntry chains in the midlet's item tables.
 */
package unnamed;

import PhoneClient.PhoneMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.MD5Digest;

public class ServerClient {
    /**
     * Shared by every HTTP action method; sendRequest empties it in its finally block, so the next
     * request starts from an empty buffer.
     */
    private StringBuffer requestBuffer = new StringBuffer(256);
    /**
     * Chunk size for block reads of a 200 body while byteMode is off.
     */
    private byte[] readChunk = new byte[128];
    private boolean locationChanged = false;
    private HttpConnection connection = null;
    private Connection smsConnection = null;
    /**
     * Set by closeConnection; when true, an IOException during a request is reported as code 50.
     */
    private boolean closing;
    private String serverUrl;
    private String userAgent;
    private String cookie = null;
    private String account;
    /**
     * Latest nonce from a WWW-Authenticate or Authentication-Info header; while it is null,
     * requests carry no authentication parameters.
     */
    private String nonce;
    private String secret;
    /**
     * MD5 of account and password from setCredentials; it prefixes every digest and is the
     * decryption key.
     */
    private byte[] credentials;
    private int responseCode;
    private String responseMessage;
    private PhoneMIDlet midlet;
    public String responseText = null;
    public Image responseImage = null;
    private boolean loggedIn = false;
    /**
     * Once switched on by a failure it stays on, and every later 200 body is read one byte at a
     * time.
     */
    private boolean byteMode = false;
    /**
     * Set after a 400, 405 or 411 to a POST, or after a failed body send; it never clears, so
     * every later request sends its parameters in the URL as a GET.
     */
    private boolean retryWithoutBody = false;

    public ServerClient(PhoneMIDlet midlet) {
        
        this.midlet = midlet;
        /*
         * Construct user-agent string.
         */
        StringBuffer uaBuffer = new StringBuffer(64);
        String version = midlet.getAppProperty("MIDlet-Version");
        uaBuffer.append("PhoneClient");
        uaBuffer.append("+wma").append('/').append(version);

        uaBuffer.append(" (").append(midlet.profiles).append(';').append(midlet.configuration);
        if (midlet.platform != null)
            uaBuffer.append(';').append(midlet.platform);
        uaBuffer.append(")");
        // Example: version 1.2 with profiles MIDP-2.0, configuration CLDC-1.1 and no platform
        // gives PhoneClient+wma/1.2 (MIDP-2.0;CLDC-1.1).
        userAgent = uaBuffer.toString();
        /*
         * Get server URL.
         */
        serverUrl = midlet.getAppProperty("FoneFolio-Server-URL");
    }

    /**
     * Returns true only for a 200 whose body was read. Otherwise responseCode holds the HTTP
     * status or a local code: 10 means no connection or no response, 20 out of memory, 30 other
     * failures, 40 permission refused or no connection object, and 50 closed by
     * closeConnection(true).
     */
    public boolean sendRequest(StringBuffer headerBuffer, String postData) {

        DataInputStream dataIn = null;
        InputStream in = null;
        OutputStream out = null;
        ByteArrayOutputStream bytesOut = null;
        boolean result = false;
        responseText = null;
        responseImage = null;
        System.gc();
        responseCode = -1;
        /*
         * After the server rejected a POST body, send the parameters
         * as part of the URL instead.
         */
        if (retryWithoutBody && postData != null) {
            // Example: a list URL followed by &dir=docs becomes one GET URL, and postData is
            // cleared so no body is sent.
            headerBuffer.append(postData);
            postData = null;
        }
        /*
         * Append the authentication parameters.
         */
        if (nonce != null) {
            StringBuffer parambuffer = null;
            // In URL mode the auth parameters go straight onto the URL. Otherwise they are
            // appended to a copy of the body, or form a body on their own, which turns a bodiless
            // request such as login into a POST.
            if (retryWithoutBody) {
                parambuffer = headerBuffer;
            } else if (postData != null) {
                parambuffer = new StringBuffer(postData);
            } else {
                parambuffer = new StringBuffer(128);
            }
            parambuffer.append("&account=").append(urlEncode(account));
            parambuffer.append("&nonce=").append(urlEncode(nonce));
            // The response parameter is the digest over the stored credentials and this nonce, so
            // credentials must already be set.
            parambuffer.append("&response=").append(computeDigest(nonce));
            if (!retryWithoutBody)
                postData = parambuffer.toString();
        }
        try {
            // The third argument asks for timeouts to be reported as exceptions; a null connection
            // is reported as a refused permission, code 40.
            connection = (HttpConnection) Connector.open(headerBuffer.toString(), Connector.READ_WRITE, true);
            if (connection == null) {
                throw new SecurityException();
            }
            /*
             * Send the request and process the response.
             */
            connection.setRequestProperty("Accept-Language", midlet.locale);
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Connection", "Keep-Alive");
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            // Offers gzip and twofish, so a 200 body may arrive compressed and encrypted; the body
            // is decrypted first and then decompressed below.
            connection.setRequestProperty("Accept-Encoding", "gzip, twofish");
            /*
             * Strip any leading & from the post data.
             */
            if (postData != null) {
                // Parameter fragments each start with &, so a body such as &dir=a&filename=b is
                // sent as dir=a&filename=b.
                if (postData.charAt(0) == '&')
                    postData = postData.substring(1);
                byte[] bytes = postData.getBytes();
                connection.setRequestMethod("POST");
                /*
                 * Set content type to standard POST content type and the
                 * content length to the size of the data.
                 */
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
                /*
                 * Send the POST data to the server.
                 */
                try {
                    out = connection.openOutputStream();
                    out.write(bytes);
                    out.close();
                    // Clearing out marks the body as sent; an IOException while out is still set
                    // is treated below as a rejected body.
                    out = null;
                } catch (Exception e) {
                    // Any write failure becomes an IOException, so the outer handler sees it with
                    // out still set.
                    throw new IOException();
                }
            } else {
                connection.setRequestMethod("GET");
            }
            responseCode = connection.getResponseCode();
            // Only the name=value part before the first ; is kept and sent back on later requests.
            String value = connection.getHeaderField("Set-cookie");
            if (value != null) {
                int end = value.indexOf(';');
                cookie = (end == -1) ? value : value.substring(0, end);
            }
            value = connection.getHeaderField("Content-Location");
            if (value != null) {
                // The server may move the base URL; the query is stripped so later actions can
                // append their own ?action=.
                int queryIndex = value.indexOf('?');
                if (queryIndex != -1)
                    value = value.substring(0, queryIndex);
                serverUrl = value;
                locationChanged = true;
            }
            value = connection.getHeaderField("WWW-Authenticate");
            if (value == null)
                value = connection.getHeaderField("Authentication-Info");
            // A fresh nonce replaces the stored one before the body is handled, so decryption
            // below uses this response's nonce.
            String newNonce = parseNonce(value);
            if (newNonce != null)
                nonce = newNonce;
            // With no Content-Type header the body is treated as text.
            boolean textContent = true;
            boolean imageContent = false;
            String contentType = connection.getHeaderField("Content-Type");
            if (contentType != null) {
                textContent = contentType.startsWith("text");
                imageContent = contentType.startsWith("image");
            }
            switch(responseCode) {
            case 200:
                in = connection.openInputStream();
                bytesOut = new ByteArrayOutputStream(1024);
                int size;
                // Single-byte reads are the fallback that byteMode selects after earlier failures.
                if (!byteMode) {
                    while ((size = in.read(readChunk)) != -1)
                        bytesOut.write(readChunk, 0, size);
                } else {
                    while ((size = in.read()) != -1)
                        bytesOut.write(size);
                }
                byte[] data = bytesOut.toByteArray();
                bytesOut.close();
                bytesOut = null;
                in.close();
                in = null;
                value = connection.getHeaderField("Content-Encoding");
                // Decryption runs in place on the whole body, using credentials as key and the
                // current nonce, decoded by HexCodec, as IV.
                if (value != null && value.indexOf("twofish") != -1)
                    decryptResponse(data, credentials, HexCodec.decodeString(nonce));
                if (imageContent) {
                    if (data != null)
                        responseImage = Image.createImage(data, 0, data.length);
                } else {
                    in = new ByteArrayInputStream(data);
                    // value still holds Content-Encoding, so a body marked both twofish and gzip
                    // is decrypted above and inflated here.
                    if (value != null && value.indexOf("gzip") != -1)
                        in = new GZIPInputStream(in);
                    dataIn = new DataInputStream(in);
                    if (textContent) {
                        bytesOut = new ByteArrayOutputStream(1024);
                        while ((size = dataIn.read()) != -1)
                            bytesOut.write(size);
                        data = bytesOut.toByteArray();
                        bytesOut.close();
                        bytesOut = null;
                        try {
                            responseText = new String(data, "UTF-8");
                        } catch (UnsupportedEncodingException ue) {
                            responseText = new String(data);
                        }
                    } else {
                        // Bodies that are neither text nor image are read with readUTF, which
                        // expects a two-byte length before modified UTF-8 data.
                        responseText = dataIn.readUTF();
                    }
                }
                result = true;
                break;
            case 303:
            case 302:
            case 307:
                // We got redirected.
            case 301:
                // Codes 301, 302, 303 and 307 all take the new serverUrl from Location and return
                // false, so the caller must send again; with no Location header serverUrl becomes
                // null.
                serverUrl = connection.getHeaderField("Location");
                /*
                 * A location that holds only a path beginning with /* is
                 * completed with the scheme, host and port number of the
                 * current connection.
                 */
                if (serverUrl != null) {
                    if (serverUrl.startsWith("/*")) {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append(connection.getProtocol()).append("://");
                        buffer.append(connection.getHost());
                        buffer.append(':');
                        buffer.append(connection.getPort());
                        buffer.append(serverUrl);
                        serverUrl = buffer.toString();
                    }
                }
                break;
            case 400:
            case 405:
            case 411:
                // The POST body was rejected; send the parameters in the URL next time.
                if (postData != null)
                    retryWithoutBody = true;
                break;
            case 401:
                // A 401 without a fresh nonce drops the stored one, so the next request goes out
                // without digest parameters, as on a first login.
                if (newNonce == null)
                    nonce = null;
                loggedIn = false;
                break;
            case 409:
                in = connection.openInputStream();
                InputStreamReader reader;
                try {
                    reader = new InputStreamReader(in, "UTF-8");
                } catch (UnsupportedEncodingException uc) {
                    reader = new InputStreamReader(in);
                }
                StringBuffer buffer = new StringBuffer(128);
                int ch;
                while ((ch = reader.read()) != -1)
                    buffer.append((char) ch);
                reader.close();
                responseText = buffer.toString();
                break;
            default:
                // Other statuses keep only the status text, for getResponseMessage.
                responseMessage = connection.getResponseMessage();
                break;
            }
        } catch (SecurityException se) {
            responseCode = 40;
        } catch (IllegalArgumentException ia) {
            // Switches to byte-by-byte reading for later calls and reports 30.
            if (!byteMode) {
                byteMode = true;
            }
            responseCode = 30;
        } catch (OutOfMemoryError oe) {
            // Gives 20 only if byteMode was already on. Otherwise it switches to byteMode and
            // reports 30, leaving a retry to the caller.
            responseCode = 20;
            if (!byteMode) {
                byteMode = true;
                responseCode = 30;
            }
        } catch (ConnectionNotFoundException cnf) {
            // Caught before IOException, of which it is a subclass.
            responseCode = 10;
        } catch (IOException io) {
            try {
                responseCode = 30;
                // A failure while out was still set means the body send failed, so later requests
                // put their parameters in the URL instead.
                if (closing) {
                    responseCode = 50;
                } else if (out != null) {
                    retryWithoutBody = true;
                } else if (connection == null || connection.getHeaderField(0) == null) {
                    responseCode = 10;
                } else {
                    if (!byteMode) {
                        byteMode = true;
                    }
                }
            } catch (IOException ioe) {
                // No header can be read either: the server was not reached.
                responseCode = 10;
            }
        } catch (Exception e) {
            responseCode = 30;
        } finally {
            /*
             * Reset the buffers.
             */
            headerBuffer.delete(0, headerBuffer.length());
            
            /*
             * Close streams.
             */
            try {
                if (out != null)
                    out.close();
            } catch (IOException i) {
            }
            try {
                if (bytesOut != null)
                    bytesOut.close();
            } catch (IOException i) {
            }
            try {
                if (in != null)
                    in.close();
            } catch (IOException i) {
            }
            try {
                if (dataIn != null)
                    dataIn.close();
            } catch (IOException i) {
            }
            // Passing false also clears the closing flag before the next request.
            closeConnection(false);
            connection = null;
        }
        return result;
    }

    public boolean login() {

        if (credentials == null && secret == null)
            return false;
        requestBuffer.append(serverUrl).append("?action=login");
        // Success needs a 200 with a non-empty body. While nonce is null the login carries no
        // digest, and the 401 that comes back can supply the nonce for the next try.
        loggedIn = (sendRequest(requestBuffer, null) && responseText != null && responseText.length() > 0);
        // A 200 with an empty body is reported as 401, so callers see a failed login.
        if (!loggedIn && responseCode == 200)
            responseCode = 401;
        return loggedIn;
    }

    public boolean listFiles(String dir) {

        boolean result = false;
        requestBuffer.append(serverUrl).append("?action=list");
        if (dir != null)
            requestBuffer.append("&dir=").append(urlEncode(dir));
        if (sendRequest(requestBuffer, null)) {
            // A null dir means the root list, stored in table 0; any other directory goes to table
            // 1.
            storeFileList(dir == null, TextWrapper.split(responseText));
            result = true;
        }
        return result;
    }

    public boolean fetchFile(int index, String targetName, String dir) {

        MenuEntry file;
        StringBuffer buffer = new StringBuffer(64);
        int tableIndex = (dir == null) ? 0 : 1;
        file = midlet.items[tableIndex][index];
        // Follow the chain of entries until the title matches.
        while (targetName != null && !targetName.equals(file.title)) {
            file = file.next;
            if (file == null)
                break;
        }
        if (file == null)
            return false;
        requestBuffer.append(serverUrl).append("?action=fetch");
        if (dir != null)
            buffer.append("&dir=").append(urlEncode(dir));
        // Sends fileName, which keeps any part number, whereas shareFile sends remoteName.
        buffer.append("&filename=").append(urlEncode(file.fileName));
        if (midlet.demoMode) {
            buffer.append("&screenWidth=").append(midlet.screenWidth);
            buffer.append("&screenHeight=").append(midlet.screenHeight);
        }
        return sendRequest(requestBuffer, buffer.toString());
    }

    public boolean updateProfile(String[] nameValuePairs) {

        requestBuffer.append(serverUrl).append("?action=profile&change=true");
        StringBuffer buffer = new StringBuffer();
        // Each non-null pair is appended as given, without urlEncode, so callers must pass encoded
        // name=value text; sendRequest removes the leading &.
        for (int i = 0; i < nameValuePairs.length; i++) {
            if (nameValuePairs[i] != null)
                buffer.append('&').append(nameValuePairs[i]);
        }
        return sendRequest(requestBuffer, buffer.toString());
    }

    public boolean logout() {

        boolean result = false;
        // Without a login no request is sent and false is returned; the cookie is dropped only
        // after a successful logout.
        if (loggedIn) {
            requestBuffer.append(serverUrl).append("?action=logout");
            if (sendRequest(requestBuffer, null)) {
                loggedIn = false;
                cookie = null;
                result = true;
            }
        }
        return result;
    }

    /*
     * Each line holds a file name and a title separated by ESC. Numbered
     * parts of the same file are chained behind the first part.
     */
    private void storeFileList(boolean root, String[] fileList) {
        if (fileList == null)
            return;
        Vector entries = new Vector(fileList.length);
        for (int i = 0; i < fileList.length; ++i) {
            String line = fileList[i];
            int sep = line.indexOf("\033");
            
            
            // Lines with no ESC are skipped; if nothing follows the ESC, the title stays null.
            if (sep == -1)
                continue;
            MenuEntry entry = new MenuEntry();
            entry.order = 0;
            String fileName = line.substring(0, sep);
            entry.fileName = fileName;
            
            if (sep + 1 < line.length())
                entry.title = line.substring(sep + 1);
            
            int kind = MenuEntry.kindOf(fileName);
            
            // For kinds 0, 1 and 3, a numeric part before the extension is moved into order and
            // dropped from remoteName; other kinds keep the whole file name.
            if (kind == 0 ||
                kind == 1 ||
                kind == 3) {
                if (entry.title == null)
                    entry.title = "No sheet name";
                // Example: report.2.xls gives extension .xls, base report.2, order 2 and
                // remoteName report.xls, while my.file.xls keeps order 0 and remoteName
                // my.file.xls.
                int lastDot = fileName.lastIndexOf('.');
                String extension = fileName.substring(lastDot);
                String base = fileName.substring(0, lastDot);
                int dot = base.lastIndexOf('.');
                if (dot > -1) {
                    try {
                        entry.order = (short) Integer.parseInt(base.substring(dot + 1));
                        entry.remoteName = base.substring(0, dot) + extension;
                    } catch (NumberFormatException nfe) {
                        // A dotted part that is no number belongs to the name.
                        entry.remoteName = base + extension;
                    }
                } else {
                    entry.remoteName = base + extension;
                }
            } else {
                entry.remoteName = fileName;
            }
            entries.addElement(entry);
        }
        
        MenuEntry lastEntry = null;
        for (int i = 0; i < entries.size(); ++i) {
            MenuEntry entry = (MenuEntry) entries.elementAt(i);
            // Only numbered entries start chains. Each later entry with the same remoteName is
            // linked behind the current tail and removed from entries, so the table holds just the
            // first part of each file, and links follow list order, not part numbers.
            if (entry.order == 0)
                continue;
            String base = entry.remoteName;
            // j is not advanced after a removal, because the next element shifts into position j.
            for (int j = i + 1; j < entries.size(); ) {
                lastEntry = (MenuEntry) entries.elementAt(j);
                if (base.equals(lastEntry.remoteName)) {
                    entry.next = lastEntry;
                    entries.removeElement(lastEntry);
                    entry = lastEntry;
                } else {
                    ++j;
                }
            }
        }
        int tableIndex = (root) ? 0 : 1;
        // The new array replaces the whole table, and refreshList(root) redraws it.
        midlet.items[tableIndex] = new MenuEntry[entries.size()];
        entries.copyInto(midlet.items[tableIndex]);
        midlet.refreshList(root);
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean setCredentials(String name, String realm, String password) {

        boolean result = true;
        // If realm or password is null nothing changes, yet true is returned. Example: name user,
        // realm home, password pw give account user+home and credentials equal to the MD5 of
        // user+home:pw in UTF-8.
        if (realm != null && password != null) {
            StringBuffer buffer = new StringBuffer(32);
            buffer.append(name).append('+').append(realm);
            account = buffer.toString();
            buffer.append(':').append(password);
            byte[] data = toBytes(buffer.toString());
            MD5Digest digest = new MD5Digest();
            digest.update(data, 0, data.length);
            byte[] mdigest = new byte[digest.getDigestSize()];
            digest.doFinal(mdigest, 0);
            credentials = mdigest;
        }
        return result;
    }

    private byte[] toBytes(String string) {

        byte[] data;
        try {
            // Falls back to the platform default encoding where UTF-8 is unsupported.
            data = string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            data = string.getBytes();
        }
        return data;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    private String urlEncode(String string) {

        byte[] s = toBytes(string);
        StringBuffer result = new StringBuffer(64);
        for (int i = 0; i < s.length; ++i) {
            // Bytes at or above 0x80 or below '0' become % plus upper-case hex, and all others are
            // kept. Examples: a space becomes %20, & becomes %26 and é (bytes C3 A9) becomes
            // %C3%A9, while = and letters pass unchanged.
            if ((s[i] & 0x80) >> 7 == 1 || s[i] < '0') {
                result.append("%" + (Integer.toHexString(s[i] & 0xFF)).toUpperCase());
            } else {
                result.append((char) s[i]);
            }
        }
        return result.toString();
    }

    public String parseNonce(String header) {

        String nonce = null;
        if (header != null) {
            String param = "nonce=";
            int i = header.indexOf(param);
            if (i != -1) {
                // Takes the text between the first two double quotes after nonce=. Example: Digest
                // realm="r", nonce="abc" gives abc, and a header without nonce= gives null.
                i = header.indexOf('"', i) + 1;
                nonce = header.substring(i, header.indexOf('"', i));
            }
        }
        return nonce;
    }

    // Decrypts the data in place with the given key and IV.
    private void decryptResponse(byte[] data, byte[] password, byte[] iv) {
        // The key comes from password and the IV is attached to it. The engine is wrapped with a
        // feedback size of one full block in bits and then a padding layer, and init(false, ...)
        // prepares it for decryption.
        ByteBlock keyParams = new ByteBlock(password);
        LinkedChunk params = new LinkedChunk(keyParams, iv);
        BlockCipherEngine engine = new BlockCipherEngine();
        OfbCipher outputFeedback = new OfbCipher(engine, engine.getBlockSize() * 8);
        PaddedCipher cipher = new PaddedCipher(outputFeedback);
        cipher.init(false, params);
        // Output overwrites data from offset 0, and doFinal writes its remaining bytes after
        // those. A cipher-text exception from doFinal is ignored, and the array keeps its original
        // length.
        int length = cipher.processBytes(data, 0, data.length, data, 0);
        try {
            cipher.doFinal(data, length);
        } catch (InvalidCipherTextException ce) {
        }
    }

    public boolean closeConnection(boolean closing) {
        boolean result = true;
        // Recording the flag before closing lets a sendRequest still in progress report 50 rather
        // than a network failure; returns false when no connection is open.
        this.closing = closing;
        if (connection != null)
            try {
                connection.close();
            } catch (IOException e) {
            }
        else
            result = false;
        return result;
    }

    public boolean shareFile(String shareTo, boolean useHTTPS, int index, String dir) {

        MenuEntry file;
        StringBuffer buffer = new StringBuffer(64);
        requestBuffer.append(serverUrl).append("?action=share");
        int tableIndex = (dir == null) ? 0 : 1;
        file = midlet.items[tableIndex][index];
        buffer.append("&shareTo=").append(urlEncode(shareTo));
        if (dir != null)
            buffer.append("&dir=").append(urlEncode(dir));
        buffer.append("&filename=").append(urlEncode(file.remoteName));
        // useHTTPS is written as the text true or false.
        buffer.append("&useHTTPS=").append(useHTTPS);
        return sendRequest(requestBuffer, buffer.toString());
    }

    public boolean openSms(String address) {
        boolean result = false;
        try {
            closeSms();
            // Any earlier SMS connection is closed first; a bad address or a missing SMS
            // connection gives 60.
            smsConnection = Connector.open("sms://" + address, Connector.WRITE, true);
            result = true;
        } catch (SecurityException se) {
            responseCode = 40;
        } catch (IllegalArgumentException ia) {
            responseCode = 60;
        } catch (ConnectionNotFoundException cnf) {
            responseCode = 60;
        } catch (IOException io) {
            responseCode = 30;
        }
        return result;
    }

    public boolean sendSms(String destAddress, String text) {
        boolean result = false;
        try {
            // A null destAddress sends over the connection already opened by openSms; otherwise a
            // new one is opened. In both cases the connection is closed after a successful send.
            if (destAddress == null || openSms(destAddress)) {
                Message message = ((MessageConnection) smsConnection).newMessage(MessageConnection.TEXT_MESSAGE);
                ((TextMessage) message).setPayloadText(text);
                ((MessageConnection) smsConnection).send(message);
                closeSms();
                result = true;
            }
        } catch (SecurityException se) {
            responseCode = 40;
        } catch (IOException io) {
            responseCode = 30;
        } catch (Exception e) {
            responseCode = 30;
        }
        return result;
    }

    public void closeSms() {
        try {
            if (smsConnection != null) {
                smsConnection.close();
                smsConnection = null;
            }
        } catch (IOException e) {
        }
    }

    public String computeDigest(String nonce) {
        MD5Digest digest = new MD5Digest();
        byte[] data = toBytes(":" + nonce);
        byte[] mdigest = new byte[digest.getDigestSize()];
        // credentials must be set first. The MD5 runs over the 16 raw credential bytes followed by
        // : and the nonce in UTF-8, and is returned as the text HexCodec.encode gives.
        digest.update(credentials, 0, credentials.length);
        digest.update(data, 0, data.length);
        digest.doFinal(mdigest, 0);
        return new String(HexCodec.encode(mdigest));
    }
}
