/*
 * Runs UDP broadcast discovery and owns the state that its two worker threads share. start() opens
 * one broadcast socket per non-loopback local IPv4 address and launches ReceiveTask, then
 * SendTask. It then blocks until the sender finishes its first send or fails, and returns the
 * sender's status. The receiver fills foundIps and foundDevices until recvRunning clears or
 * recvTimeoutSec has passed since startTime; getFoundIps and getDevices read those lists. stop()
 * clears the run flags, waits for each thread, and closes the sockets, so the next start() opens
 * fresh ones.
 */
package com.norvazo.csjposlib.discovery;

import android.content.Context;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

public final class DiscoveryManager {
    /**
     * Every accepted reply must begin with these bytes; the array's length (13) also sets
     * macOffset.
     */
    static final byte[] responseTag = {84, 72, 73, 83, 32, 73, 83, 32, 75, 67, 51, 48, 48};
    static final int responseTagLength = responseTag.length;
    static final int nameOffset;
    static final int descriptionOffset;
    static final int extraOffset;
    static final int flagsOffset;
    static final int macOffset;
    static final int productOffset;
    static final int revisionOffset;
    static final int serialOffset;
    static final int stateOffset;
    static final int valueOffset;
    static final int versionOffset;
    /**
     * Filled by SendTask from the Wi-Fi MAC and copied into each query; it keeps its previous
     * contents (zeros at first) when the MAC string does not split into six parts.
     */
    byte[] macAddress = new byte[6];
    /**
     * Destination UDP port for both the one-byte packet in start() and every query.
     */
    int port;
    /**
     * Leading bytes of every query packet built by SendTask.
     */
    static final byte[] queryTag = {87, 72, 69, 82, 69, 32, 65, 82, 69, 32, 89, 79, 85, 32, 75, 67, 51, 48, 48};
    /**
     * Parallel to foundIps: one DeviceInfo is appended for each newly seen IP, and start() clears
     * both lists.
     */
    ArrayList<DeviceInfo> foundDevices;
    ArrayList<String> foundIps;
    /**
     * Receive deadline, counted from startTime; setOption changes it, and the receiver rereads it
     * on every round.
     */
    int recvTimeoutSec = 10;
    /**
     * True while ReceiveTask.run is executing; SendTask keeps sending only while this holds.
     */
    volatile boolean recvActive;
    private Thread recvThread;
    // Indicates whether receive thread should continue or not
    volatile boolean recvRunning;
    int sendIntervalMs = 1200;
    volatile boolean sendActive;
    // Indicates whether send thread should continue or not
    volatile boolean sendRunning;
    /**
     * Set by SendTask: 0 when a send succeeds, 2002 on failure; it starts at 2000 and start()
     * returns it.
     */
    int sendStatus;
    /**
     * start() polls this flag; SendTask sets it after the first successful send and again in its
     * finally block.
     */
    volatile boolean sendDone;
    private Thread sendThread;
    static final int timeOffset;
    /**
     * Zero means no run has started yet, and the receiver skips its deadline checks while it is
     * zero.
     */
    long startTime = 0;
    /**
     * Set by ReceiveTask: 1 while it runs, 0 after it has polled any socket, and 2003 on a socket
     * error; stop() returns it.
     */
    int statusCode;
    /**
     * One socket per address from getLocalIpv4Addresses, in the same order; it stays open across
     * start() calls until closeSockets sets it to null.
     */
    MulticastSocket[] sockets = null;
    Context context;
    /**
     * The per-receive timeout that lets the receiver move on from a quiet socket and recheck its
     * flags.
     */
    private int socketTimeoutMs = 200;
    /**
     * This array and the six after it are four-byte little-endian fields that SendTask fills
     * before packing the query.
     */
    byte[] yearBytes = new byte[4];
    byte[] monthBytes = new byte[4];
    byte[] dayBytes = new byte[4];
    byte[] hourBytes = new byte[4];
    byte[] minuteBytes = new byte[4];
    byte[] secondBytes = new byte[4];
    byte[] checksumBytes = new byte[4];

    // Field offsets inside a discovery response packet
    static {
        // With a 13-byte tag, macOffset is 13 and productOffset is 19. The fields then lie back to
        // back: product 19–34, name 35–54, description 55–86, version 87–94, revision 95–98,
        // serial 99–104, and the ints at 105, 109, 113, 117 and 121. Every read therefore ends by
        // byte 125.
        macOffset = responseTagLength;
        productOffset = macOffset + 6;
        nameOffset = productOffset + 16;
        descriptionOffset = productOffset + 36;
        versionOffset = productOffset + 68;
        revisionOffset = productOffset + 76;
        serialOffset = productOffset + 80;
        flagsOffset = productOffset + 86;
        stateOffset = productOffset + 90;
        timeOffset = productOffset + 94;
        valueOffset = productOffset + 98;
        extraOffset = productOffset + 102;
    }

    /**
     * Both status codes start at 2000, so getFoundIps reports 2000 before any run has finished.
     */
    public DiscoveryManager(Context context) {
        this.context = context;
        recvRunning = false;
        recvActive = false;
        sendRunning = false;
        sendActive = false;
        sendDone = false;
        this.startTime = 0L;
        sendStatus = 2000;
        statusCode = 2000;
        port = 7303;
        foundIps = new ArrayList();
        foundDevices = new ArrayList();
    }

    /**
     * Called only with getHostAddress strings, so parsing needs no name lookup; any exception
     * yields false.
     */
    private static boolean isIpv4Address(String s) {
        try {
            InetAddress inetAddr = InetAddress.getByName(s);
            if (Inet4Address.class.isInstance(inetAddr)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Collects the non-loopback IPv4 literals of every interface in enumeration order. A
     * SocketException is logged and whatever was gathered so far is returned; with no matches the
     * array is empty.
     */
    static String[] getLocalIpv4Addresses() {
        ArrayList<String> ipAddresses = new ArrayList<String>();
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()
                            && isIpv4Address(inetAddress.getHostAddress())) {
                        ipAddresses.add(inetAddress.getHostAddress());

                        StringBuilder sb = new StringBuilder("getLocalIpv4Address:[");
                        sb.append(inetAddress.getHostAddress());
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("getLocalIpv4Address", ex.getMessage());
        }
        return ipAddresses.toArray(new String[0]);
    }

    /**
     * Maps 0–9 and 10–15 to the ASCII codes of the lowercase hex digits; for example 11 returns
     * 98. Values of 16 or more return 63, but negative values take the first branch.
     */
    static byte toHexDigit(byte b) {
        if (b < 10) {
            return (byte) (b + 48);
        } else if (b < 16) {
            return (byte) (b + 87);
        }
        return 63;
    }

    /**
     * Little-endian, and the top byte is left unmasked so it supplies the sign: 01 02 00 00 gives
     * 513, and FF FF FF FF gives -1. It returns -1 when fewer than four bytes remain after index.
     */
    static int readIntLE(byte[] array, int index) {
        if (array.length < index + 4) {
            return -1;
        }
        return (array[index] & 0xFF) + ((array[index + 1] & 0xFF) << 8) + ((array[index + 2] & 0xFF) << 16) + (array[index + 3] << 24);
    }

    /**
     * start() uses only element 0, while SendTask sends to every element.
     */
    static String[] getBroadcastAddresses() {
        return new String[]{"255.255.255.255"};
    }

    /**
     * Applies the same filter as getLocalIpv4Addresses but to one interface; any exception,
     * including a null interface, is logged and the partial list is returned.
     */
    public static String[] getInterfaceIpv4Addresses(NetworkInterface ni) {
        ArrayList<String> ipAddresses = new ArrayList<String>();

        try {
            Enumeration<InetAddress> allInetAddress = ni.getInetAddresses();
            while (allInetAddress.hasMoreElements()) {
                InetAddress inetAddress = allInetAddress.nextElement();
                if (!inetAddress.isLoopbackAddress()) {
                    if (isIpv4Address(inetAddress.getHostAddress())) {
                        ipAddresses.add(inetAddress.getHostAddress());

                        StringBuilder sb = new StringBuilder("getLocalIpv4Address:[");
                        sb.append(inetAddress.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
            Log.e("getLocalIpv4Address", e.getMessage());
        }
        return ipAddresses.toArray(new String[0]);
    }
    /**
     * Setting the field to null is what makes the next start() reopen sockets instead of reusing
     * closed ones.
     */
    private void closeSockets() {

        if (this.sockets != null) {
            MulticastSocket[] mulsockets = this.sockets;
            for (MulticastSocket s : mulsockets) {
                if (s != null) {
                    s.close();
                }
            }
            this.sockets = null;
        }
    }

    /**
     * Takes seconds; a running receiver picks up the new value at its next deadline check.
     */
    public final void setOption(int newTimeoutSec) {
        recvTimeoutSec = newTimeoutSec;
    }

    public final int start() {

        // Results of a previous run are discarded even when the sockets are reused.
        foundIps.clear();
        foundDevices.clear();

        try {
            // Only element 0 is checked when deciding whether to reuse the existing sockets.
            if (this.sockets == null || this.sockets[0] == null) {

                String[] localIps = getLocalIpv4Addresses();
                int index = 0;
                // With no local IPv4 address, it returns before creating sockets or threads.
                if (localIps.length == 0) {
                    return 0;
                }

                this.sockets = new MulticastSocket[localIps.length];

                for (String localIf : localIps) {
                    // The socket is created unbound so that address reuse can be set before it
                    // binds; the send below binds it to an ephemeral port.
                    this.sockets[index] = new MulticastSocket(null);
                    this.sockets[index].setReuseAddress(true);
                    this.sockets[index].setBroadcast(true);
                    this.sockets[index].setSoTimeout(this.socketTimeoutMs);
                    this.sockets[index].setInterface(InetAddress.getByName(localIf));


                    String[] broadcastAddresses = getBroadcastAddresses();
                    // Sends a single byte to the broadcast port on each new socket before any
                    // thread uses it.
                    DatagramPacket dp = new DatagramPacket(new byte[1], 1, new InetSocketAddress(broadcastAddresses[0], port));
                    this.sockets[index].send(dp);

                    index++;

                }
            }
        } catch (Exception ex) {
            // Any failure while opening sockets closes those already created and returns 0 without
            // starting threads.
            Log.e("IF1_WF01", "Socket:" + ex.getMessage());
            closeSockets();
            return 0;
        }

        // Start receive
        recvRunning = false;
        recvThread = new Thread(new ReceiveTask(this,(byte) 0));
        // Setting recvRunning before start() lets ReceiveTask skip its wait loop.
        recvRunning = true;
        recvThread.start();

        try {
            // This gives the receiver time to set recvActive; if SendTask sees it still false, its
            // loop never sends.
            Thread.sleep(10L);
        } catch (InterruptedException ex) {
            Log.e("IF1_WF01", ex.getMessage());
        }

        // Start send
        sendRunning = false;
        sendDone = false;
        sendThread = new Thread(new SendTask(this, (byte)0));
        sendRunning = true;
        sendThread.start();

        // Both the receive deadline and the wait below count from here.
        startTime = System.currentTimeMillis();
        // Returns only after SendTask sets sendDone, either after the first send or in its finally
        // block.
        while (!sendDone) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
                Log.e("IF1_WF01", ex.getMessage());
            }
        }

        if (this.sendStatus != 0) {
            // A failed send also ends the receiver, which SendTask's finally block has already
            // requested.
            recvRunning = false;

        }
        return sendStatus;
    }

    public final boolean isRunning() {
        return recvActive || sendActive;
    }

    /**
     * The status is read before the joins, so a receiver still running can change statusCode
     * afterwards. Each join waits at most 2000 ms, and both active flags are forced false whether
     * or not the thread has ended.
     */
    public final int stop() {
        int status = statusCode;
        if (sendThread != null) {
            try {
                sendRunning = false;
                sendThread.join(2000L);
            } catch (InterruptedException ex) {
                Log.e("IF1_WF01", "m_sendThred.join()" + ex.getMessage());
            } finally {
                sendActive = false;
            }

        }

        if (recvThread != null) {
            try {
                recvRunning = false;
                recvThread.join(2000L);
            } catch (InterruptedException ex) {
                Log.e("IF1_WF01", "m_recvThred.join():" + ex.getMessage());

            } finally {
                recvActive = false;
            }
        }
        closeSockets();
        return status;
    }

    /**
     * result must have at least one element. result[0] is 0 when IPs were found. When none were
     * found, it is 2000 if either status is non-zero and 1500 if both are 0, for example after a
     * clean run that got no replies.
     */
    public final String[] getFoundIps(int[] result) {
        result[0] = 0;
        if (foundIps == null || foundIps.size() == 0) {
            if (sendStatus != 0 || statusCode != 0) {
                result[0] = 2000;
            } else {
                result[0] =1500;
            }
            return new String[0];
        }
        return foundIps.toArray(new String[0]);
    }

    /**
     * Returns an empty array rather than null when nothing was found.
     */
    public final DeviceInfo[] getDevices() {
        if (this.foundDevices == null || this.foundDevices.size() == 0)
        {
            return new DeviceInfo[0];
        }
        else
        {
            return foundDevices.toArray(new DeviceInfo[0]);
        }
    }
}
