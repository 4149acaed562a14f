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

    volatile boolean running;
    volatile boolean eventRunning;
    volatile boolean watchRunning;

    private Thread statusThread;
    private Thread dataThread;
    private Thread watchThread;

    DataListener2 dataListener;
    StatusListener statusListener;

    public EventDevice() {
        portNumber = 0;

        running = false;
        dataListener = null;
        statusListener = null;

        new DeviceLog("CSJPOSLibS");
    }

    final boolean queryStatus() throws PrinterException {
        CommandBuffer 命令 = new CommandBuffer();

        命令.append(ProtocolConstants.prefix);
        byte[] data = new byte[4];
        data[2] = 71;
        data[3] = 85;
        命令.append(data);

        try {
            connection.write(命令.getBytes());
        }
        catch (Exception localException) {
            throw new PrinterException(108);
        }

        // Gives the device time to answer before polling starts.
        sleep(60L);

        byte[] arrayOfByte1 = new byte[512];
        long l = System.currentTimeMillis() + 500L;
        int i = 0;

        // Replies are polled for up to 500 ms; the first 'GU' reply found decides the result.
        while (System.currentTimeMillis() < l) {
            int j = 0;
            try {
                j = connection.read(arrayOfByte1, 512);
            } catch (Exception localException2) {
            }

            if (j > 0) {
                for (int m = 0; m < j - 3; m++) {
                    if ((arrayOfByte1[(m + 0)] == 127)
                            && (arrayOfByte1[(m + 1)] == 71)
                            && (arrayOfByte1[(m + 2)] == 85)) {
                        // The status byte is the sixth byte of the packet; its low two bits being
                        // set reports true.
                        m += 5;
                        if (m < j)
                            return (arrayOfByte1[m] & 0x3) != 0;
                    }
                }
                i = 1;
            }
            sleep(60L);
        }

        // Data that arrived without a status reply returns false, and complete silence raises an
        // error.
        if (i == 0) {
            throw new PrinterException(108);
        }

        return false;
    }

    static void sleepWhileRunning(EventDevice device) {
        try {
            if (device.running)
                Thread.sleep(200L);
        } catch (Exception localException) {
        }
    }

    static boolean checkOnline(EventDevice device) throws PrinterException {
        String str = device.connection.address;
        int i1 = device.portNumber;
        PortWaiter waiter = new PortWaiter();
        long l = System.currentTimeMillis() + 1000L;
        int k = -1;
        int m = 0;
        while (true) {
            // The total budget is one second; each poll gets whatever time is left, capped as
            // below.
            long l1 = l - System.currentTimeMillis();
            if (0L >= l1) {
                break;
            }
            // the first tries are capped at 200 ms, 500 ms and 1000 ms
            if (m == 0) {
                if (l1 > 200L)
                    l1 = 200L;
            } else if (m == 1) {
                if (l1 > 500L)
                    l1 = 500L;
            } else if (m == 2 && l1 > 1000L) {
                l1 = 1000L;
            }
            k = waiter.poll(i1, str, "public", (int) l1);
            if (k != -1) {
                break;
            }
            m++;
        }

        // 2 means online, 0 offline, and any other result, including a timeout, raises an error.
        if (k != 0) {
            if (k != 2) {
                throw new PrinterException(108);
            }
            return true;
        }
        return false;
    }

    protected final void startThreads() {
        running = true;
        // Packet connections query their status through packets; others are polled over a port.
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

    public final void setDataListener(DataListener2 paramDataListener2) {
        dataListener = paramDataListener2;
    }

    public final void setStatusListener(StatusListener paramStatusListener) {
        statusListener = paramStatusListener;
    }

    public final void setExtraData(byte[] paramArrayOfByte) {
        connection.extraData = paramArrayOfByte;
    }

    protected final void disconnect2() {
        try {
            // Each thread's flag is cleared before it is joined, and a thread still running after
            // 1000 ms is left behind.
            running = false;
            statusThread.join(1000L);
            eventRunning = false;
            dataThread.join(1000L);
            watchRunning = false;
            watchThread.join(1000L);
        } catch (Exception localException) {
        }
        if (connection != null) {
            try {
                if (connection.isAlive())
                    connection.shutdown((byte) 16);
            } catch (Exception localException) {
            }
            if (!connection.isAlive())
                connection = null;
        }
    }
}
