package uy.com.dormelin.prewebapp.print.impl.btutils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Keeps one RFCOMM (serial port profile) connection to a Bluetooth printer. The connection is made
 * on its own thread; state changes and events go to the handler as messages: 1 state change (arg1
 * the new state), 4 connected, 5 toast (text under "toast"), 6 connection lost, 7 unable to
 * connect.
 */
public class BluetoothService {

    // Serial port profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // States
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    // Messages sent to the handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_CONNECTED = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_CONNECTION_LOST = 6;
    public static final int MESSAGE_UNABLE_CONNECT = 7;

    private final Handler mHandler;
    private ConnectThread mConnectThread;
    private BluetoothSocket mSocket;
    private OutputStream mOutStream;
    private int mState;

    public BluetoothService(Context context, Handler handler) {
        mHandler = handler;
        mState = STATE_NONE;
    }

    /**
     * 0 none, 1 listening, 2 connecting, 3 connected.
     */
    public synchronized int getState() {
        return mState;
    }

    private synchronized void setState(int state) {
        // Sent under the lock, so the handler receives state messages in the order the states
        // changed.
        mState = state;
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Drops any current connection and starts connecting to the device; the state is connecting
     * until the thread ends.
     */
    public synchronized void connect(BluetoothDevice device) {
        // The old thread is cancelled first, so a late success from it fails the ownership check
        // in run() and closes its own socket.
        cancelConnect();
        closeSocket();
        setState(STATE_CONNECTING);
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
    }

    /**
     * Synchronized, so write() sees the stream and the connected state change together.
     * getOutputStream runs first, so a throw leaves no half-set fields.
     */
    private synchronized void connected(BluetoothSocket socket) throws IOException {
        mOutStream = socket.getOutputStream();
        mSocket = socket;
        mConnectThread = null;
        setState(STATE_CONNECTED);
        mHandler.obtainMessage(MESSAGE_CONNECTED).sendToTarget();
    }

    /**
     * Writes to the printer when connected; a failed write ends the connection.
     */
    public void write(byte[] out) {
        OutputStream os;
        synchronized (this) {
            // The stream is taken under the lock and written outside it, so a slow printer does
            // not keep connect() or stop() waiting.
            if (mState != STATE_CONNECTED) return;
            os = mOutStream;
        }
        try {
            os.write(out);
            os.flush();
        } catch (IOException e) {
            closeSocket();
            setState(STATE_NONE);
            mHandler.obtainMessage(MESSAGE_CONNECTION_LOST).sendToTarget();
        }
    }

    /**
     * Stops connecting and closes the connection.
     */
    public synchronized void stop() {
        cancelConnect();
        closeSocket();
        setState(STATE_NONE);
    }

    private synchronized void cancelConnect() {
        // cancel() only closes the socket. If it doesn't exist yet, the thread still connects,
        // then finds it is no longer current and closes it.
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
    }

    private synchronized void closeSocket() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
        }
        // Cleared even when close() throws.
        mSocket = null;
        mOutStream = null;
    }

    private synchronized void connectionFailed(ConnectThread thread, String reason) {
        if (mConnectThread != thread) return; // cancelled: a newer connect or stop owns the state
        mConnectThread = null;
        setState(STATE_NONE);
        // A null reason marks an I/O failure: then there is no toast, only MESSAGE_UNABLE_CONNECT.
        if (reason != null) {
            Message msg = mHandler.obtainMessage(MESSAGE_TOAST);
            Bundle bundle = new Bundle();
            bundle.putString("toast", reason);
            msg.setData(bundle);
            msg.sendToTarget();
        }
        mHandler.obtainMessage(MESSAGE_UNABLE_CONNECT).sendToTarget();
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mDevice;
        /**
         * volatile because cancel() runs on another thread while run() assigns the socket.
         */
        private volatile BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device) {
            mDevice = device;
        }

        @Override
        public void run() {
            try {
                // connect() blocks, so it runs without the service lock. Closing mmSocket from
                // cancel() is what unblocks it.
                mmSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                mmSocket.connect();
            } catch (SecurityException e) {
                // no Bluetooth permission: tell the user why
                connectionFailed(this, e.getMessage());
                return;
            } catch (IOException e) {
                // The half-open socket is closed before reporting. If this thread was cancelled
                // meanwhile, connectionFailed ignores it.
                cancel();
                connectionFailed(this, null);
                return;
            }
            // Ownership is checked again under the lock: a connect() or stop() during the blocking
            // call makes this socket stale.
            synchronized (BluetoothService.this) {
                if (mConnectThread != this) {
                    cancel();
                    return;
                }
                try {
                    connected(mmSocket);
                } catch (IOException e) {
                    // getOutputStream failed, so this is closed and reported like a failed
                    // connect.
                    cancel();
                    connectionFailed(this, null);
                }
            }
        }

        void cancel() {
            try {
                if (mmSocket != null) mmSocket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
