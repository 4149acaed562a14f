package com.norvazo.csjposlib.discovery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.Calendar;

/**
 * Runs on the send thread. It reads the Wi-Fi MAC and the local date and time once, then packs
 * them behind the query tag into one fixed packet. It broadcasts that packet on every owner socket
 * each sendIntervalMs while sendRunning, sockets and recvActive all hold. The first successful
 * send sets sendDone, which releases start(). A failure sets sendStatus to 2002, and any exit
 * clears both run flags.
 */
final class SendTask implements Runnable {
    private  DiscoveryManager owner;

    private SendTask(DiscoveryManager parent) {
        owner = parent;
    }

    SendTask(DiscoveryManager parent, byte marker) {
        this(parent);
    }

    @Override
    public final void run() {
        // Reset to 0 at the beginning of the run, so a loop that never sends still leaves start()
        // returning 0.
        owner.sendStatus = 0;
        owner.sendActive = true;
        owner.sendDone = false;
        int port = owner.port;

        WifiManager wifimanager = (WifiManager) owner.context.getSystemService(Context.WIFI_SERVICE);
        @SuppressLint("MissingPermission")
        WifiInfo info = wifimanager.getConnectionInfo();
        @SuppressLint("MissingPermission")
        String mac = info.getMacAddress();
        // split drops trailing empty parts; each part is parsed as hex and cast to a byte, so "a5"
        // becomes -91.
        String[] hexValues = mac.split(":", 0);
        if (hexValues.length == 6) {
            for (int i = 0; i < 6; i++)
                owner.macAddress[i] = (byte) Integer.decode("0x" + hexValues[i]).intValue();
        }

        // Read once per run in the device's default time zone, so every query round carries the
        // same timestamp.
        Calendar calendar = Calendar.getInstance();
        // MONTH counts from 0, hence the +1.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        // The year goes in as a low byte followed by the next byte, in the same little-endian
        // order that readIntLE decodes.
        owner.yearBytes[0] = ((byte) year);
        owner.yearBytes[1] = ((byte) (year >> 8));
        owner.yearBytes[2] = 0;
        owner.yearBytes[3] = 0;

        // Each of the remaining date and time values fits in one byte, so their upper three bytes
        // stay zero.
        owner.monthBytes[0] = ((byte) month);
        owner.monthBytes[1] = 0;
        owner.monthBytes[2] = 0;
        owner.monthBytes[3] = 0;

        owner.dayBytes[0] = ((byte) day);
        owner.dayBytes[1] = 0;
        owner.dayBytes[2] = 0;
        owner.dayBytes[3] = 0;

        owner.hourBytes[0] = ((byte) hour);
        owner.hourBytes[1] = 0;
        owner.hourBytes[2] = 0;
        owner.hourBytes[3] = 0;

        owner.minuteBytes[0] = ((byte) minute);
        owner.minuteBytes[1] = 0;
        owner.minuteBytes[2] = 0;
        owner.minuteBytes[3] = 0;

        owner.secondBytes[0] = ((byte) second);
        owner.secondBytes[1] = 0;
        owner.secondBytes[2] = 0;
        owner.secondBytes[3] = 0;

        // The plain sum of the six values, stored in four little-endian bytes; a sum of 2150
        // (0x866) becomes 66 08 00 00.
        int checksum = year + month + day + hour + minute + second;
        owner.checksumBytes[0] = ((byte) checksum);
        owner.checksumBytes[1] = ((byte) (checksum >> 8));
        owner.checksumBytes[2] = ((byte) (checksum >> 16));
        owner.checksumBytes[3] = ((byte) (checksum >> 24));

        // 19 tag bytes, 6 MAC bytes and seven 4-byte fields make 53 bytes in total.
        byte[] query = new byte[DiscoveryManager.queryTag.length + owner.macAddress.length +
                owner.yearBytes.length + owner.monthBytes.length +
                owner.dayBytes.length + owner.hourBytes.length +
                owner.minuteBytes.length + owner.secondBytes.length +
                owner.checksumBytes.length];

        int count = 0;

        // count tracks the write position and ends equal to query.length, so the order of these
        // copies fixes the layout of the packet.
        System.arraycopy(DiscoveryManager.queryTag, 0, query, count, DiscoveryManager.queryTag.length);
        count += DiscoveryManager.queryTag.length;

        System.arraycopy(owner.macAddress, 0, query, count, owner.macAddress.length);
        count += owner.macAddress.length;

        System.arraycopy(owner.yearBytes, 0, query, count, owner.yearBytes.length);
        count += owner.yearBytes.length;

        System.arraycopy(owner.monthBytes, 0, query, count, owner.monthBytes.length);
        count += owner.monthBytes.length;

        System.arraycopy(owner.dayBytes, 0, query, count, owner.dayBytes.length);
        count += owner.dayBytes.length;

        System.arraycopy(owner.hourBytes, 0, query, count, owner.hourBytes.length);
        count += owner.hourBytes.length;

        System.arraycopy(owner.minuteBytes, 0, query, count, owner.minuteBytes.length);
        count += owner.minuteBytes.length;

        System.arraycopy(owner.secondBytes, 0, query, count, owner.secondBytes.length);
        count += owner.secondBytes.length;

        System.arraycopy(owner.checksumBytes, 0, query, count, owner.checksumBytes.length);
        count += owner.checksumBytes.length;
        try {
            // Requiring recvActive stops the sending once the receiver has ended, including when
            // its deadline has passed.
            while (owner.sendRunning && owner.sockets != null && owner.recvActive) {
                for (MulticastSocket socket : owner.sockets) {
                    if (socket != null) {

                        String[] broadcastAddresses = DiscoveryManager.getBroadcastAddresses();
                        for (String address : broadcastAddresses) {
                            InetSocketAddress target = new InetSocketAddress(address, port);

                            DatagramPacket dp = new DatagramPacket(query, query.length, target);

                            socket.send(dp);
                            owner.sendStatus = 0;
                            // start() stops waiting on the first successful send while this thread
                            // keeps repeating the query.
                            owner.sendDone = true;

                        }
                    }
                }

                // stop() clearing sendRunning takes effect only after this sleep, which at 1200 ms
                // fits within stop's 2000 ms join.
                Thread.sleep(owner.sendIntervalMs);
            }
        } catch (InterruptedException ex) {
            Log.e("IF1_WF01", "sendUDP InterruptedException:" + ex.getMessage());

            // Each of these three failures sets 2002; if start() has already returned, the new
            // value is seen only by getFoundIps.
            owner.sendStatus = 2002;
        } catch (SocketException ex) {
            Log.e("IF1_WF01", "sendUDP SocketException:" + ex.getMessage());

            owner.sendStatus = 2002;
        } catch (IOException ex) {
            Log.e("IF1_WF01", "sendUDP IOException:" + ex.getMessage());

            owner.sendStatus = 2002;
        } finally {
            // Setting sendDone here releases start() even when nothing was sent, and clearing
            // recvRunning ends the receiver too.
            owner.sendDone = true;
            owner.recvRunning = false;
            owner.sendRunning = false;
        }

        owner.sendActive = false;
    }
}
