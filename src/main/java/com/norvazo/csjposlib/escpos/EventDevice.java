/*
 * Base for devices that watch the printer from background threads. startThreads launches a status
 * thread (StatusThread in packet mode, PollThread otherwise), a DataEventThread and a WatchThread,
 * each looping while its own volatile flag stays set. The threads call back into queryStatus and
 * the static helpers here and read the listeners stored on this object. closeConnection clears the
 * flags one at a time, waiting up to a second for each thread, before shutting the connection
 * down.
 */
package com.norvazo.csjposlib.escpos;

import com.norvazo.csjposlib.log.DeviceLog;
import com.norvazo.csjposlib.common.PortWaiter;
import com.norvazo.csjposlib.core.error.PrinterException;
import com.norvazo.csjposlib.core.port.ProtocolConstants;

/**
 * データイベント対応デバイス
 *
 * <p>ホストで受信したデータを扱う場合は派生クラスでこのクラスを継承します。
 *
 */
public abstract class EventDevice extends BaseDevice {
    protected int portNumber;

    /**
     * Each flag keeps one background loop alive; volatile so a change made by closeConnection is
     * seen by the thread that checks it.
     */
    volatile boolean running;
    volatile boolean eventRunning;
    volatile boolean watchRunning;

    private Thread statusThread;
    private Thread dataThread;
    private Thread watchThread;

    DataEventListener dataListener;
    StatusListener statusListener;

    public EventDevice() {
        portNumber = 0;

        running = false;
        dataListener = null;
        statusListener = null;

        new DeviceLog("CSJPOSLibS");
    }

    /**
     * Sends the prefix with bytes 0, 0, 71, 85, then polls reads for up to 500 ms for a reply
     * holding 127, 71, 85. The status byte sits five bytes after the start of that match, and the
     * result is true when either of its low two bits is set. Read errors are ignored. If data came
     * back but no status byte was found the answer is false; if nothing came back at all it throws
     * 108.
     */
    final boolean queryStatus() throws PrinterException {
        CommandBuffer command = new CommandBuffer();

        command.append(ProtocolConstants.prefix);
        byte[] data = new byte[4];
        data[2] = 71;
        data[3] = 85;
        command.append(data);

        try {
            connection.write(command.getBytes());
        }
        catch (Exception e) {
            throw new PrinterException(108);
        }

        sleep(60L);

        byte[] reply = new byte[512];
        long deadline = System.currentTimeMillis() + 500L;
        int received = 0;

        while (System.currentTimeMillis() < deadline) {
            int count = 0;
            try {
                count = connection.read(reply, 512);
            } catch (Exception e) {
            }

            if (count > 0) {
                for (int pos = 0; pos < count - 3; pos++) {
                    if ((reply[pos] == 127)
                            && (reply[pos + 1] == 71)
                            && (reply[pos + 2] == 85)) {
                        // If the status byte lies past what was read, scanning goes on from here.
                        pos += 5;
                        if (pos < count)
                            return (reply[pos] & 0x3) != 0;
                    }
                }
                received = 1;
            }
            sleep(60L);
        }

        if (received == 0) {
            throw new PrinterException(108);
        }

        return false;
    }

    /**
     * Sleeps 200 ms only while running is set, so a loop that is stopping is not held up;
     * interruptions are swallowed.
     */
    static void sleepWhileRunning(EventDevice device) {
        try {
            if (device.running)
                Thread.sleep(200L);
        } catch (Exception e) {
        }
    }

    /**
     * Polls the port through PortWaiter within one second in all, retrying while the poll returns
     * -1. Result 2 gives true, 0 gives false, and anything else, including -1 when time runs out,
     * throws 108.
     */
    static boolean checkOnline(EventDevice device) throws PrinterException {
        String address = device.connection.address;
        int port = device.portNumber;
        PortWaiter waiter = new PortWaiter();
        long deadline = System.currentTimeMillis() + 1000L;
        int result = -1;
        int attempt = 0;
        while (true) {
            long remaining = deadline - System.currentTimeMillis();
            if (0L >= remaining) {
                break;
            }
            // the first tries are capped at 200 ms, 500 ms and 1000 ms
            if (attempt == 0) {
                if (remaining > 200L)
                    remaining = 200L;
            } else if (attempt == 1) {
                if (remaining > 500L)
                    remaining = 500L;
            } else if (attempt == 2 && remaining > 1000L) {
                remaining = 1000L;
            }
            result = waiter.poll(port, address, "public", (int) remaining);
            if (result != -1) {
                break;
            }
            attempt++;
        }

        if (result != 0) {
            if (result != 2) {
                throw new PrinterException(108);
            }
            return true;
        }
        return false;
    }

    /**
     * Each flag is set before its thread starts, since each loop exits as soon as it sees its flag
     * cleared.
     */
    protected final void startThreads() {
        running = true;
        if (connection.packetMode)
            statusThread = new StatusThread(this);
        else
            statusThread = new PollThread(this);
        statusThread.start();
        eventRunning = true;
        dataThread = new DataEventThread(this);
        dataThread.start();
        watchRunning = true;
        watchThread = new WatchThread(this);
        watchThread.start();
    }

    public final void setDataListener(DataEventListener listener) {
        dataListener = listener;
    }

    public final void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    public final void setExtraData(byte[] data) {
        connection.extraData = data;
    }

    /**
     * An exception while stopping, such as an interrupt during a join, is ignored and the
     * connection is still shut down; here shutdown is given 16 where DeviceBase gives 8.
     */
    protected final void closeConnection() {
        try {
            running = false;
            statusThread.join(1000L);
            eventRunning = false;
            dataThread.join(1000L);
            watchRunning = false;
            watchThread.join(1000L);
        } catch (Exception e) {
        }
        if (connection != null) {
            try {
                if (connection.isAlive())
                    connection.shutdown((byte) 16);
            } catch (Exception e) {
            }
            if (!connection.isAlive())
                connection = null;
        }
    }
}
