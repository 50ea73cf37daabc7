/*
 * Moves game traffic between the client and a server in one of two ways. When settingLevel is at
 * least 2 and serverAddress is not "first", the role-0 thread opens a socket to one of the
 * socketHosts. It then hands the output stream to a role-1 thread that drains GameCanvas.commands
 * and the input stream to a role-2 thread that reads length-prefixed frames. Otherwise the role-0
 * thread itself polls one of the httpHosts with POST requests that carry the queued commands and
 * return a frame. Every loop runs only while GameCanvas.networkThread equals the thread's parent,
 * and received frames are decoded with their key byte and split by parseMessages into text lines,
 * byte commands, maps, images and keyed byte entries.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

/**
 * Each instance takes one role from the role field, which must be set before start(): 0 connects
 * and, in HTTP mode, also polls; 1 sends; 2 receives. An instance left at the default role 0 runs
 * the connecting logic.
 */
public final class RelayThread extends Thread
{
    /**
     * Socket opened by connect in socket mode; the child threads only receive its streams.
     */
    private StreamConnection connection;
    /**
     * Set per request in HTTP mode; in socket mode the receive thread gets the socket's input
     * stream here.
     */
    private InputStream inputStream;
    /**
     * Set per request in HTTP mode; in socket mode the send thread gets the socket's output stream
     * here.
     */
    private OutputStream outputStream;
    /**
     * The role-0 thread whose identity is compared with GameCanvas.networkThread; the role-0
     * thread points this at itself.
     */
    private RelayThread parent;
    private int role;
    /**
     * Body of the frame being assembled; null between frames, which the receive loop uses to know
     * a new header must be read.
     */
    private byte[] readBuffer;
    private int readOffset = 0;
    /**
     * Two-byte frame header in the receive loop; header[0] is also the decode key for the frame
     * body.
     */
    private byte[] header = null;
    /**
     * First host index tried, so socket failover can tell when it has gone all the way round.
     */
    private int startIndex;
    private int hostIndex;
    /**
     * GameCanvas.frameCount at the last poll; polls are spaced at least 13 frames apart unless
     * something forces one.
     */
    private int lastPollTime;
    /**
     * Counts failures since the last successful HTTP cycle and also carries end codes (11, 13,
     * 100, 204); any value of 10 or more ends the HTTP session.
     */
    private int errorCount;
    /**
     * Request body of the last poll, kept so a failed poll can be resent with the same commands.
     */
    private byte[] pendingData;
    /**
     * Query such as "?pos=200" while a response is only partly read; null when no resume is
     * needed.
     */
    private String pendingQuery;
    /**
     * Byte count the current HTTP response body must reach; equal to readBuffer's length once a
     * poll allocates it.
     */
    private int expectedLength;

    /** Main thread run loop - dispatches to sub-roles */
    public final void run()
    {
        // Socket mode needs settingLevel 2 or 3 and a serverAddress other than "first"; every
        // other case, including "first" at any level, uses HTTP polling.
        if (this.role == 0)
        {
            if (GameCanvas.settingLevel >= 2 && !"first".equals(GameCanvas.serverAddress))
            {
                // -- Socket mode: separate send and receive threads
                hostIndex = (int) (System.currentTimeMillis() % GameCanvas.socketHosts.length);
                // The clock modulo the host count picks a starting host that varies with the time;
                // startIndex records it for the failover check below.
                this.startIndex = hostIndex;
                // The connecting thread is its own parent, so onDisconnect and both child loops
                // compare GameCanvas.networkThread against this one instance.
                this.parent = this;
                while (true)
                {
                    if (this.connect())
                    {
                        // The sender gets only the output stream and the receiver only the input
                        // stream; this role-0 thread ends once both are started.
                        RelayThread sender = new RelayThread();
                        sender.role = 1;
                        sender.parent = this;
                        sender.outputStream = this.outputStream;

                        RelayThread receiver = new RelayThread();
                        receiver.role = 2;
                        receiver.parent = this;
                        receiver.inputStream = this.inputStream;

                        sender.start();
                        receiver.start();
                        return;
                    }
                    // On a failed connect the index advances with wrap-around; with three hosts
                    // and a start of 1 the order is 1, 2, 0, and reaching 1 again means all
                    // failed, so the session is dropped.
                    hostIndex++;
                    if (hostIndex > GameCanvas.socketHosts.length - 1)
                    {
                        hostIndex = 0;
                    }
                    if (hostIndex == this.startIndex)
                    {
                        this.onDisconnect();
                        return;
                    }
                }
            }
            else
            {
                HttpConnection httpConn;
                byte xorKey;

                // -- HTTP polling mode with failover
                hostIndex = (int) (System.currentTimeMillis() % GameCanvas.httpHosts.length);
                this.startIndex = hostIndex;
                this.parent = this;

                while (true)
                {
                    // Two bases are built per host: serverUrl reaches the host directly, while
                    // proxyUrl goes to the gateway proxy and names the host in X-Online-Host
                    // instead; even settingLevel values use the proxy, odd ones the direct URL.
                    String serverUrl = new StringBuffer("http://")
                            .append(GameCanvas.httpHosts[this.hostIndex])
                            .append("/")
                            .append(GameCanvas.serverAddress)
                            .toString();
                    String hostName = GameCanvas.httpHosts[this.hostIndex];
                    String proxyUrl = new StringBuffer("http://10.0.0.172:80/")
                            .append(GameCanvas.serverAddress)
                            .toString();

                    // Reset for each host; xorKey holds the key byte of the last response header
                    // read on this host and is what the decode step uses, also for a response
                    // completed through a resume.
                    httpConn = null;
                    xorKey = 0;

                    try
                    {
                        while (true)
                        {
                            // Checked before each request, so replacing or clearing
                            // GameCanvas.networkThread stops polling within one cycle; the test
                            // after the loop tells this break apart from the 204 and 65535 breaks.
                            if (GameCanvas.networkThread != this)
                            {
                                break;
                            }
                            if (this.pendingQuery != null)
                            {
                                // -- Resume a partly received response from the recorded position
                                if (GameCanvas.settingLevel % 2 == 0)
                                {
                                    // -- Through the gateway proxy
                                    httpConn = (HttpConnection) Connector.open(
                                            new StringBuffer(proxyUrl)
                                                    .append(this.pendingQuery)
                                                    .toString(), Connector.READ_WRITE, true);
                                    httpConn.setRequestProperty("X-Online-Host", hostName);
                                }
                                else
                                {
                                    // -- Straight to the host
                                    httpConn = (HttpConnection) Connector.open(
                                            new StringBuffer(serverUrl)
                                                    .append(this.pendingQuery)
                                                    .toString(), Connector.READ_WRITE, true);
                                }
                                RelayThread.setupRequest(httpConn);
                                this.outputStream = httpConn.openOutputStream();
                                // The resume body is only the session key plus a newline (byte
                                // 10), passed through decodeBytes like a poll body; queued
                                // commands stay queued until the next poll.
                                byte[] keyBytes = GameCanvas.sessionKey.getBytes("UTF-8");
                                byte[] requestData = new byte[keyBytes.length + 1];
                                System.arraycopy(keyBytes, 0, requestData, 0, keyBytes.length);
                                requestData[requestData.length - 1] = 10;
                                GameCanvas.decodeBytes(requestData);
                                this.outputStream.write(requestData);
                                this.outputStream.close();
                                // A status of 300 or more leaves pendingQuery set, so the next
                                // pass asks for the same position again; 204 ends the session
                                // through the errorCount check after the loop.
                                int statusCode = httpConn.getResponseCode();
                                if (statusCode < 300)
                                {
                                    if (statusCode == 204)
                                    {
                                        this.errorCount = 204;
                                        break;
                                    }
                                    this.inputStream = httpConn.openInputStream();
                                    // readChunk continues into the existing readBuffer at
                                    // readOffset against the same expectedLength and clears
                                    // pendingQuery once the buffer is full.
                                    this.readChunk(this.inputStream);
                                }
                            }
                            // -- A failed request is sent again at once, so that failures count up in a row
                            else if (GameCanvas.frameCount - this.lastPollTime >= 13 || GameCanvas.commands.size() > 0
                                    || this.errorCount > 0)
                            {
                                // A poll runs when 13 or more frames have passed since the last
                                // one, when commands are waiting, or after any failure.
                                this.lastPollTime = GameCanvas.frameCount;
                                if (GameCanvas.settingLevel % 2 == 0)
                                {
                                    httpConn = (HttpConnection) Connector.open(
                                            new StringBuffer(proxyUrl)
                                                    .append("?sn=")
                                                    .append(GameCanvas.tickId)
                                                    .toString(), Connector.READ_WRITE, true);
                                    httpConn.setRequestProperty("X-Online-Host", hostName);
                                }
                                else
                                {
                                    httpConn = (HttpConnection) Connector.open(
                                            new StringBuffer(serverUrl)
                                                    .append("?sn=")
                                                    .append(GameCanvas.tickId)
                                                    .toString(), Connector.READ_WRITE, true);
                                }
                                RelayThread.setupRequest(httpConn);
                                // A new body is built only after a success; after a failure
                                // pendingData goes out again unchanged, because its commands were
                                // already removed from GameCanvas.commands and would otherwise be
                                // lost. decodeBytes runs only when the body is built, not on a
                                // resend.
                                if (this.errorCount == 0 || this.pendingData == null)
                                {
                                    ByteArrayOutputStream outStream;
                                    (outStream = new ByteArrayOutputStream())
                                            .write(GameCanvas.sessionKey.getBytes("UTF-8"));
                                    outStream.write(10);
                                    // The first line of the body is the session key; the queue is
                                    // then drained oldest first, each command as UTF-8 followed by
                                    // a newline.
                                    while (GameCanvas.commands.size() > 0)
                                    {
                                        String command = (String) GameCanvas.commands.elementAt(0);
                                        System.out.println(new StringBuffer("send: ").append(command).toString());
                                        outStream.write(command.getBytes("UTF-8"));
                                        outStream.write(10);
                                        GameCanvas.commands.removeElementAt(0);
                                    }
                                    this.pendingData = outStream.toByteArray();
                                    outStream.close();
                                    GameCanvas.decodeBytes(this.pendingData);
                                }
                                httpConn.setRequestProperty("Content-Length",
                                        new StringBuffer().append(this.pendingData.length).toString());
                                this.outputStream = httpConn.openOutputStream();
                                this.outputStream.write(this.pendingData);
                                this.outputStream.close();
                                int statusCode = httpConn.getResponseCode();
                                if (statusCode == 204)
                                {
                                    this.errorCount = 204;
                                    break;
                                }
                                // Error statuses skip reading and loop back on the same host
                                // without changing errorCount, so the next poll comes at once only
                                // if a failure was already counted.
                                if (statusCode >= 300)
                                {
                                    continue;
                                }
                                this.inputStream = httpConn.openInputStream();
                                // -- The first byte is both the key and the low byte of the length
                                xorKey = (byte) this.inputStream.read();
                                // With sessionCounter 0, header bytes 44 and 1 give 44 + 256 = 300
                                // body bytes; a nonzero sessionCounter is XORed over this 16-bit
                                // value.
                                int totalLength = (xorKey & 255)
                                        + ((this.inputStream.read() & 255) << 8);
                                totalLength ^= GameCanvas.sessionCounter;
                                // With sessionCounter 0 the XOR leaves the raw value, so this
                                // tests the two header bytes directly; lastPollTime -100 and
                                // errorCount 1 make the next pass poll at once and resend the same
                                // pendingData.
                                if (GameCanvas.sessionCounter == 0 && xorKey == 60 && totalLength == 16188)
                                {
                                    // -- Response starts with "<?" markup instead of game data: poll again
                                    this.lastPollTime = -100;
                                    this.errorCount = 1;
                                    continue;
                                }
                                // errorCount 11 exceeds the limit of 10 tested after the loop, so
                                // this marker ends the session.
                                if (totalLength == 65535)
                                {
                                    // -- Terminating length marker
                                    this.errorCount = 11;
                                    break;
                                }
                                // readOffset restarts at zero; if the stream ends early, readChunk
                                // leaves pendingQuery set and the next pass resumes from where it
                                // stopped.
                                this.expectedLength = totalLength;
                                this.readBuffer = new byte[totalLength];
                                this.readOffset = 0;
                                this.readChunk(this.inputStream);
                            }
                            // A body is decoded and parsed only when complete: a set pendingQuery
                            // means bytes are still missing, and the buffer is kept for the resume
                            // request.
                            if (this.readBuffer != null && this.pendingQuery == null)
                            {
                                GameCanvas.decodeWithKey(this.readBuffer, xorKey);
                                this.parseMessages(this.readBuffer);
                                this.readBuffer = null;
                                this.readOffset = 0;
                            }
                            if (this.outputStream != null)
                            {
                                this.outputStream.close();
                            }
                            if (this.inputStream != null)
                            {
                                this.inputStream.close();
                            }
                            if (httpConn != null)
                            {
                                httpConn.close();
                            }
                            // Reaching this point means a whole cycle succeeded, so the failure
                            // count restarts at zero; the 150 ms sleep paces the loop.
                            this.errorCount = 0;
                            Thread.sleep(150L);
                        }
                        // -- This thread is no longer the active network thread
                        if (GameCanvas.networkThread != this)
                        {
                            // networkThread no longer equals this instance, so onDisconnect
                            // changes nothing here and the thread ends without touching whichever
                            // thread replaced it.
                            this.errorCount = 100;
                            this.onDisconnect();
                            return;
                        }
                    }
                    catch (IOException ioException)
                    {
                        // Each IOException adds one and moves to the next host; ten in a row
                        // without a successful cycle end the session, e.g. counts 1 through 9
                        // retry and the tenth stops.
                        ioException.printStackTrace();
                        this.errorCount++;
                    }
                    catch (SecurityException securityException)
                    {
                        securityException.printStackTrace();
                        // Adding 12 passes the limit of 10 at once, so a SecurityException ends
                        // the session.
                        this.errorCount += 12;
                    }
                    catch (Exception otherException)
                    {
                        otherException.printStackTrace();
                        this.errorCount = 13;
                    }
                    finally
                    {
                        // Each close is tried on its own and its errors ignored, so one failing
                        // close does not keep the others from running; streams already closed on
                        // the normal path are closed again here.
                        try
                        {
                            if (this.inputStream != null)
                            {
                                this.inputStream.close();
                            }
                        }
                        catch (Exception e)
                        {
                        }
                        try
                        {
                            if (this.outputStream != null)
                            {
                                this.outputStream.close();
                            }
                        }
                        catch (Exception e)
                        {
                        }
                        try
                        {
                            if (httpConn != null)
                            {
                                httpConn.close();
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }

                    // Every exit from the inner loop moves to the next host before the limit test;
                    // counts below 10 retry straight away there, because a positive errorCount
                    // forces a poll.
                    this.hostIndex++;
                    if (this.hostIndex == GameCanvas.httpHosts.length)
                    {
                        // -- Wrap around to the first host
                        this.hostIndex = 0;
                    }
                    if (this.errorCount >= 10)
                    {
                        this.onDisconnect();
                        return;
                    }
                }
            }
        }
        else if (this.role == 1)
        {
            // -- Send thread
            this.sendLoop();
        }
        else if (this.role == 2)
        {
            // -- Receive thread
            this.receiveLoop();
        }
    }

    /** Set up common HTTP request headers */
    private static void setupRequest(HttpConnection connection) throws IOException
    {
        // Requests are POST with Connection: close, so each poll or resume opens a new connection;
        // the JSESSIONID cookie is added only when serverAddress is "first", which always runs in
        // HTTP mode.
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("Pragma", "no-cache");
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestProperty("accept", "text/plain");
        if ("first".equals(GameCanvas.serverAddress))
        {
            connection.setRequestProperty("Cookie",
                    new StringBuffer("JSESSIONID=").append(GameCanvas.sessionKey).toString());
        }
    }

    /** Read data in 128-byte chunks, returns the offset reached */
    private int readChunk(InputStream inputStream) throws IOException
    {
        // Asks for at most 128 bytes per read until expectedLength is reached; for 300 bytes with
        // full reads the requests are 128, 128 and 44. A short read just loops again.
        while (this.readOffset < this.expectedLength)
        {
            int chunkSize = this.expectedLength - this.readOffset > 128 ? 128 : this.expectedLength - this.readOffset;
            int bytesRead;
            if ((bytesRead = inputStream.read(this.readBuffer, this.readOffset, chunkSize)) < 0)
            {
                // -- Stream ended early, remember where to resume
                this.pendingQuery = new StringBuffer("?pos=").append(this.readOffset).toString();
                break;
            }
            this.readOffset += bytesRead;
        }
        // Compared with the buffer length, which equals expectedLength after a poll; an empty body
        // skips the loop and also clears pendingQuery.
        if (this.readOffset >= this.readBuffer.length)
        {
            this.pendingQuery = null;
        }
        return this.readOffset;
    }

    /** Connect to game server via socket or proxy */
    private boolean connect()
    {
        try
        {
            // Level 3 tunnels through the gateway proxy with an HTTP CONNECT; level 2, the only
            // other level reaching here, connects directly.
            if (GameCanvas.settingLevel == 3)
            {
                // -- Tunnel through the gateway proxy
                this.connection = (StreamConnection) Connector.open(
                        "socket://10.0.0.172:80");
                this.outputStream = this.connection.openOutputStream();
                this.inputStream = this.connection.openInputStream();
                String connectCmd = new StringBuffer("CONNECT ")
                        .append(GameCanvas.socketHosts[this.hostIndex])
                        .append(" HTTP/1.1\r\n\r\n").toString();
                this.outputStream.write(connectCmd.getBytes());
                this.outputStream.flush();
                // Waits, checking every 50 ms with no time limit, until the proxy sends anything,
                // then reads what is available and discards it without checking the status.
                while (true)
                {
                    int available;
                    if ((available = this.inputStream.available()) > 0)
                    {
                        byte[] discardBuffer = new byte[available];
                        this.inputStream.read(discardBuffer);
                        break;
                    }
                    Thread.sleep(50L);
                }
            }
            else
            {
                // -- Direct socket to the host
                System.out.println(new StringBuffer("proxy ")
                        .append(GameCanvas.socketHosts[this.hostIndex]).toString());
                this.connection = (StreamConnection) Connector.open(
                        new StringBuffer("socket://")
                                .append(GameCanvas.socketHosts[this.hostIndex]).toString());
                this.outputStream = this.connection.openOutputStream();
                this.inputStream = this.connection.openInputStream();
            }
            // Both paths then send the same greeting: a CONNECT line naming serverAddress, a fixed
            // byte sequence and a tag ended by a newline. Any exception makes connect return
            // false, so run tries the next host.
            String serverCmd = new StringBuffer("CONNECT ")
                    .append(GameCanvas.serverAddress).append("\n").toString();
            this.outputStream.write(serverCmd.getBytes());
            this.outputStream.flush();
            this.outputStream.write(-128);
            this.outputStream.write(94);
            this.outputStream.write(117);
            this.outputStream.write(94);
            this.outputStream.write(-128);
            this.outputStream.write("kawa".getBytes());
            this.outputStream.write(10);
            this.outputStream.flush();
            return true;
        }
        catch (Exception connectionException)
        {
            connectionException.printStackTrace();
            return false;
        }
    }

    /** Send loop - continuously sends queued commands */
    private void sendLoop()
    {
        try
        {
            // Polls the shared GameCanvas.commands every 50 ms; each command is removed only after
            // being written, and the stream is flushed once per batch. An exception goes to
            // onDisconnect, whose clearing of networkThread ends the receive loop at its next
            // check.
            while (GameCanvas.networkThread == this.parent)
            {
                if (GameCanvas.commands.size() > 0)
                {
                    while (GameCanvas.commands.size() > 0)
                    {
                        String command = (String) GameCanvas.commands.elementAt(0);
                        this.outputStream.write(command.getBytes("UTF-8"));
                        this.outputStream.write(10);
                        System.out.println(new StringBuffer("send: ").append(command).toString());
                        GameCanvas.commands.removeElementAt(0);
                    }
                    this.outputStream.flush();
                }
                Thread.sleep(50L);
            }
        }
        catch (Exception sendException)
        {
            sendException.printStackTrace();
            this.onDisconnect();
        }
    }

    /** Receive loop - reads messages and parses them */
    private void receiveLoop()
    {
        try
        {
            while (GameCanvas.networkThread == this.parent)
            {
                // A null readBuffer means a new frame starts, so its two-byte header is read
                // first.
                if (this.readBuffer == null)
                {
                    // -- Read 2-byte header (XOR key + length)
                    this.header = new byte[2];
                    int headerRead;
                    if ((headerRead = this.inputStream.read(this.header)) == 1)
                    {
                        // -- Only the first byte came: the second follows in the next read
                        headerRead += this.inputStream.read(this.header, 1, 1);
                    }
                    // A read of -1 means the stream ended and ends the loop without calling
                    // onDisconnect; any other short count waits 50 ms and tries again.
                    if (headerRead != 2)
                    {
                        if (headerRead == -1)
                        {
                            break;
                        }
                        Thread.sleep(50L);
                        continue;
                    }
                    else
                    {
                        // Little-endian length XORed with 42405; header bytes 175 and 165 give 175
                        // + 165*256 = 42415, and 42415 XOR 42405 = 10, so a 10-byte buffer is
                        // allocated.
                        int dataLength = (this.header[0] & 255) + ((this.header[1] & 255) << 8);
                        dataLength ^= 42405;
                        this.readBuffer = new byte[dataLength];
                        this.readOffset = 0;
                    }
                }
                // Reads until the frame is full or the stream ends, pausing 10 ms between partial
                // reads.
                if (this.readOffset < this.readBuffer.length)
                {
                    int bytesRead;
                    while ((bytesRead = this.inputStream.read(this.readBuffer,
                            this.readOffset, this.readBuffer.length - this.readOffset)) != -1)
                    {
                        this.readOffset += bytesRead;
                        if (this.readOffset >= this.readBuffer.length)
                        {
                            break;
                        }
                        Thread.sleep(10L);
                    }
                }
                // A full frame is decoded with header[0] as its key and parsed; a zero-length
                // frame counts as full and parses as empty. A frame cut short by end of stream is
                // dropped.
                if (this.readOffset >= this.readBuffer.length)
                {
                    GameCanvas.decodeWithKey(this.readBuffer, this.header[0]);
                    this.parseMessages(this.readBuffer);
                    this.readBuffer = null;
                    Thread.sleep(10L);
                }
                else
                {
                    this.readBuffer = null;
                }
            }
        }
        catch (Exception receiveException)
        {
            receiveException.printStackTrace();
            this.onDisconnect();
        }
    }

    /** Handle disconnect - show error and reset */
    private void onDisconnect()
    {
        // Acts only while this thread's parent is the active network thread, so once networkThread
        // has been cleared or replaced, later calls from the sibling threads change nothing. It
        // sets loadingState to -1, clears networkThread, which stops the other loops, and queues a
        // markup message.
        if (GameCanvas.networkThread == this.parent)
        {
            GameCanvas.loadingState = -1;
            GameCanvas.networkThread = null;
            GameCanvas.messages.addElement(
                    "<pmg(c:[\u001b<quitgame]\u786e\u5b9a|)>\u8fde\u63a5\u4e2d\u65ad\uff0c\u9000\u51fa\u7a0b\u5e8f\u3002");
        }
    }

    /** Parse received message buffer into typed commands */
    private void parseMessages(byte[] data)
    {
        // Records are walked in order, and each branch must leave pos on the next record's first
        // byte; records starting within the last two bytes are not examined, since the loop needs
        // pos < length - 2.
        int pos = 0;
        while (pos < data.length - 2)
        {
            // A first byte from 0 to 8 marks a binary record whose third byte picks its type; any
            // other first byte starts a newline-ended text line.
            if (data[pos] >= 0 && data[pos] <= 8)
            {
                // -- Binary protocol message
                if (data[pos + 2] == 127)
                {
                    // -- Map definition
                    int nameEnd = pos + 3;
                    // For a name "ab" at pos+3 and pos+4, the zero terminator sits at nameEnd =
                    // pos+5, the little-endian length at nameEnd+1 and nameEnd+2, and the map
                    // bytes start at nameEnd+3.
                    while (data[nameEnd] != 0 && nameEnd < data.length)
                    {
                        nameEnd++;
                    }
                    byte[] nameBytes = new byte[nameEnd - (pos + 3)];
                    System.arraycopy(data, pos + 3, nameBytes, 0, nameBytes.length);
                    // Only one pending map is held, so a later map record in the same buffer
                    // replaces this key and data.
                    GameCanvas.pendingMapKey = new String(nameBytes);
                    int mapDataLength = (data[nameEnd + 1] & 255)
                            + ((data[nameEnd + 2] & 255) << 8);
                    byte[] mapData = new byte[mapDataLength];
                    System.arraycopy(data, nameEnd + 3, mapData, 0, mapData.length);
                    GameCanvas.pendingMapData = mapData;
                    pos = nameEnd + 3 + mapDataLength;
                    System.out.println(new StringBuffer("pushed map ")
                            .append(GameCanvas.pendingMapKey)
                            .append("(").append(mapDataLength).append(")").toString());
                }
                else if (data[pos + 2] == 126)
                {
                    // -- Image, or clearing of the image cache
                    pos = parseImageCommand(data, pos + 3);
                }
                else if (data[pos + 2] == 125)
                {
                    // -- Batch of keyed byte entries
                    pos = parseChannelCommand(data, pos + 3);
                }
                else if (data[pos + 2] == 124)
                {
                    // -- Pilot mode map
                    pos = parsePilotCommand(data, pos + 3);
                }
                else
                {
                    // Big-endian length from the first two bytes plus 2 for those bytes; bytes 0
                    // and 5 give a 7-byte record. Since the first byte is at most 8, a record is
                    // at most 8*256 + 255 + 2 = 2305 bytes.
                    int messageLength = (data[pos] << 8) + (data[pos + 1] & 255) + 2;
                    System.out.println(new StringBuffer("received:byte cmd ")
                            .append(data[pos + 2]).toString());
                    // A record running past the end stops parsing, and the rest of the buffer is
                    // dropped.
                    if (pos + messageLength > this.readBuffer.length)
                    {
                        break;
                    }
                    byte[] messageData = new byte[messageLength];
                    System.arraycopy(data, pos, messageData, 0, messageLength);
                    // The whole record, length bytes included, is queued as a byte array; text
                    // lines go into the same list as Strings.
                    GameCanvas.messages.addElement(messageData);
                    pos += messageLength;
                }
            }
            else
            {
                // -- Text message
                int lineEnd = pos;
                while (lineEnd < data.length)
                {
                    if (data[lineEnd] == 10)
                    {
                        // A line is kept only if its first byte is above 8 or from -64 to -17, the
                        // signed range of UTF-8 lead bytes 0xC0 to 0xEF; other lines are skipped,
                        // though pos still moves past their newline.
                        boolean isValidLine = data[pos] <= -17 && data[pos] >= -64 || data[pos] > 8;
                        if (isValidLine)
                        {
                            byte[] lineBytes = new byte[lineEnd - pos];
                            System.arraycopy(data, pos, lineBytes, 0, lineBytes.length);
                            String lineText;
                            try
                            {
                                // Decoded as UTF-8 with the platform default as fallback; trim
                                // then removes surrounding whitespace such as a carriage return.
                                lineText = new String(lineBytes, "UTF-8");
                            }
                            catch (Exception ex)
                            {
                                lineText = new String(lineBytes);
                            }
                            System.out.println(new StringBuffer("received:").append(lineText).toString());
                            GameCanvas.messages.addElement(lineText.trim());
                        }
                        pos = lineEnd + 1;
                        break;
                    }
                    lineEnd++;
                }
                // No newline before the end of the buffer: the unfinished line and anything after
                // it are dropped.
                if (lineEnd >= data.length)
                {
                    break;
                }
            }
        }
        // Runs once per parsed buffer in both modes; the next HTTP poll sends the new value as its
        // sn parameter.
        GameCanvas.tickId++;
    }

    /** Parse image command */
    private static int parseImageCommand(byte[] data, int offset)
    {
        int position = offset;
        // The image name is zero-terminated and starts at offset.
        while (data[position] != 0 && position < data.length)
        {
            position++;
        }
        // A name of exactly one byte clears the whole cache and returns the terminator's index
        // without reading a length.
        if (position == offset + 1)
        {
            // -- Clear all images
            GameCanvas.imageCache.clear();
            return position;
        }
        byte[] nameBytes = new byte[position - offset];
        System.arraycopy(data, offset, nameBytes, 0, nameBytes.length);
        String imageName = new String(nameBytes);
        // After the terminator come a two-byte little-endian length and then the encoded image
        // bytes.
        int imageDataLength = (data[position + 1] & 255)
                + ((data[position + 2] & 255) << 8);
        // Image.createImage throws IllegalArgumentException for data it cannot decode; that leaves
        // parseMessages and reaches the catch in run or receiveLoop, which ends the session.
        GameCanvas.imageCache.put(imageName,
                Image.createImage(data, position + 3, imageDataLength));
        return position + 3 + imageDataLength;
    }

    /** Parse a batch of keyed byte entries */
    private static int parseChannelCommand(byte[] data, int offset)
    {
        int position = offset + 1;
        // The count is a signed byte, so 0 or any value of 128 or more, negative here, stores
        // nothing.
        int channelCount = data[offset];
        for (int i = 0; i < channelCount; i++)
        {
            // Each entry is a little-endian length, a little-endian id, then the data; header
            // bytes 3, 0, 7, 1 mean 3 bytes for id 7 + 256 = 263, stored under the key "263", with
            // the next entry 7 bytes further on.
            int channelDataLength = (data[position] & 255) + ((data[position + 1] & 255) << 8);
            int channelId = (data[position + 2] & 255) + ((data[position + 3] & 255) << 8);
            String channelKey = new StringBuffer().append(channelId).toString();
            byte[] channelData = new byte[channelDataLength];
            System.arraycopy(data, position + 4, channelData, 0, channelDataLength);
            position += channelDataLength + 4;
            MapCharacter.cacheBytes(channelKey, channelData);
            System.out.println(new StringBuffer("pushed ch ").append(channelKey).toString());
        }
        // Cleared once after the whole batch, even when the count stored nothing.
        MapCharacter.missingName = null;
        return position;
    }

    /** Parse pilot mode map command */
    private static int parsePilotCommand(byte[] data, int offset)
    {
        MapScreen mapScreen = new MapScreen();
        int position = offset;
        while (data[position] != 0 && position < data.length)
        {
            position++;
        }
        byte[] nameBytes = new byte[position - offset];
        System.arraycopy(data, offset, nameBytes, 0, nameBytes.length);
        mapScreen.mapName = new String(nameBytes);
        // After the name's terminator come exitId and specialId (two little-endian bytes each),
        // two raw bytes kept in rawData, a two-byte map length, and the map bytes starting at
        // position+9.
        int exitId = (data[position + 1] & 255)
                + ((data[position + 2] & 255) << 8);
        int specialId = (data[position + 3] & 255)
                + ((data[position + 4] & 255) << 8);
        mapScreen.rawData = new byte[2];
        mapScreen.rawData[0] = data[position + 5];
        mapScreen.rawData[1] = data[position + 6];
        int mapDataLength = (data[position + 7] & 255)
                + ((data[position + 8] & 255) << 8);
        byte[] mapData = new byte[mapDataLength];
        System.arraycopy(data, position + 9, mapData, 0, mapData.length);
        // A map that parseMap rejects is discarded, but position still advances past it, so
        // parsing continues with the next record.
        if (!mapScreen.parseMap(mapData, exitId, specialId))
        {
            mapScreen = null;
        }
        position += 9 + mapDataLength;
        if (mapScreen != null)
        {
            System.out.println(new StringBuffer("got pilot map ")
                    .append(mapScreen.mapName).append("(").append(mapDataLength).append(")").toString());
        }
        return position;
    }
}
