/*
 * Runs on the receive thread. Each round polls the owner's sockets in turn, reading each one until
 * a receive times out. It keeps packets that start with the response tag and come from an IP not
 * yet recorded, decodes them at the owner's offsets into a DeviceInfo, and appends the IP and the
 * info. The loop ends when recvRunning clears or when recvTimeoutSec has passed since startTime.
 * Every exit clears both run flags, so SendTask stops as well.
 */
package com.norvazo.csjposlib.discovery;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

final class ReceiveTask implements Runnable {
    private DiscoveryManager owner;

    private ReceiveTask(DiscoveryManager parent) {
        owner = parent;
    }

    ReceiveTask(DiscoveryManager parent, byte marker) {
        this(parent);
    }

    @Override
    public final void run() {
        // Stays 1 until at least one socket has been polled.
        owner.statusCode = 1;
        owner.recvActive = true;

        // One buffer is reused for every packet; each decoded field is copied into a new String
        // before the next receive overwrites it.
        byte[] recvBuf = new byte[1024];

        // Wait until receiving is enabled or the receive timeout has elapsed
        while (!owner.recvRunning && (owner.startTime == 0L || System.currentTimeMillis() < owner.startTime + owner.recvTimeoutSec * 1000));



        try {
            while (owner.recvRunning) {
                for (MulticastSocket recvSocket : owner.sockets) {

                    // Starting at -1 forces at least one receive on every socket.
                    int recvCnt = -1;

                    while (recvSocket != null) {
                        // A timeout, or a zero-length datagram, leaves recvCnt at 0 and moves the
                        // loop on to the next socket.
                        if (recvCnt == 0) {
                            break;
                        }
                        DatagramPacket datagramPacket = new DatagramPacket(recvBuf, recvBuf.length);
                        recvCnt = 0;
                        try {
                            recvSocket.receive(datagramPacket);
                            recvCnt = datagramPacket.getLength();
                        } catch (SocketTimeoutException ex) {
                        }

                        // This is recvBuf itself, so buf.length is always 1024.
                        byte[] buf = datagramPacket.getData();

                        // The minimum of 173 bytes keeps every offset read, all of which end by
                        // byte 125, inside the received data.
                        boolean isReply = recvCnt >= 173;
                        if ((isReply) && (buf.length >= 173)) {
                            for (int i = 0; (isReply) && (i < DiscoveryManager.responseTagLength); i++) {
                                if (DiscoveryManager.responseTag[i] != buf[i]) {
                                    isReply = false;
                                }
                            }


                            if (isReply) {
                                String remoteIpAddress = datagramPacket.getAddress().getHostAddress();

                                // Duplicates are detected by source IP, so a device that answers
                                // every query round is recorded once per start().
                                boolean isFound = !owner.foundIps.isEmpty() && owner.foundIps.contains(remoteIpAddress);

                                if (!isFound) {
                                    owner.foundIps.add(remoteIpAddress);

                                    DeviceInfo di = new DeviceInfo();
                                    di.ipAddress = remoteIpAddress;

                                    // trim removes the padding, including any NUL bytes, because
                                    // it strips every character at or below a space.
                                    di.deviceName = new String(buf, DiscoveryManager.nameOffset, 20).trim();

                                    // Seventeen bytes; each MAC byte overwrites two positions and
                                    // pos steps by 3, so every third position keeps its initial
                                    // value.
                                    byte[] macAddressString = {63, 63, 58, 63, 63, 58, 63, 63, 58, 63, 63, 58, 63, 63, 58, 63, 63};

                                    int pos = 0;

                                    int index = DiscoveryManager.macOffset;
                                    while (index < DiscoveryManager.macOffset+6) {
                                        byte b = buf[index];
                                        // The shift sign-extends negative bytes, and masking with
                                        // 15 keeps only the nibble; for 0xA5 the high nibble is 10
                                        // and the low is 5, which give a and 5.
                                        byte high = (byte) ((b >> 4) & 15);
                                        byte low = (byte) (b & 15);
                                        byte[] hexNumber = {DiscoveryManager.toHexDigit(high), DiscoveryManager.toHexDigit(low)};
                                        macAddressString[pos] = hexNumber[0];
                                        macAddressString[pos+1] = hexNumber[1];
                                        pos = pos+3;
                                        index = index+1;
                                    }
                                    di.macString = new String(macAddressString);


                                    di.productName = new String(buf, DiscoveryManager.productOffset, 16).trim();
                                    di.description = new String(buf, DiscoveryManager.descriptionOffset, 32).trim();
                                    di.version = new String(buf, DiscoveryManager.versionOffset, 8).trim();
                                    di.revision = new String(buf, DiscoveryManager.revisionOffset, 4).trim();
                                    di.serialNumber = new String(buf, DiscoveryManager.serialOffset, 6).trim();
                                    di.flags = DiscoveryManager.readIntLE(buf, DiscoveryManager.flagsOffset);
                                    di.state = DiscoveryManager.readIntLE(buf, DiscoveryManager.stateOffset);
                                    di.time = DiscoveryManager.readIntLE(buf, DiscoveryManager.timeOffset);
                                    di.value = DiscoveryManager.readIntLE(buf, DiscoveryManager.valueOffset);
                                    di.extra = DiscoveryManager.readIntLE(buf, DiscoveryManager.extraOffset);


                                    // Records the first local IPv4 address of the interface this
                                    // socket was set to, which shows which network the device
                                    // answered on.
                                    String[] interfaceIps = DiscoveryManager.getInterfaceIpv4Addresses(recvSocket.getNetworkInterface());
                                    if (interfaceIps != null && !interfaceIps[0].isEmpty())
                                    {
                                        di.localInterfaceIp = interfaceIps[0];
                                    }
                                    owner.foundDevices.add(di);
                                }
                            }
                        }
                    }
                    if (recvSocket != null) {
                        // Set after every pass over a non-null socket, even when nothing arrived.
                        owner.statusCode = 0;
                    }
                }
                // The deadline is checked only once per full round, and a quiet round takes about
                // 200 ms per socket, so the run can overshoot recvTimeoutSec by up to one round.
                if (owner.startTime != 0L)
                    if (System.currentTimeMillis() >= owner.startTime + owner.recvTimeoutSec * 1000)
                        break;
            }
        } catch (SocketException ex) {
            Log.e("IF1_WF01", "recvUDP SocketException:" + ex.getMessage());

            // A socket closed by closeSockets while in use raises a SocketException here.
            owner.statusCode = 2003;
        } catch (IOException ex) {
            Log.e("IF1_WF01", "recvUDP IOException:" + ex.getMessage());

            owner.statusCode = 2003;
        } finally {
            // Clearing sendRunning here makes SendTask stop after its current sleep.
            owner.recvRunning = false;
            owner.sendRunning = false;
        }

        owner.recvActive = false;
    }
}
