/*
 * Runs the cane link on two threads. connect starts a ConnectThread that opens the socket away
 * from the caller's thread. On success, connected replaces it with a ConnectedThread that reads
 * until the socket ends. Each state change and each chunk read is posted through the handler, so
 * the receiver handles them on the handler's thread. connect calls stop first, so any earlier
 * attempt or link is closed before a new one starts.
 */
package pt.aldalor.utad_innovation.bengala;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

import pt.aldalor.utad_innovation.MainActivity;
import pt.aldalor.utad_innovation.R;

/**
 * Serial (RFCOMM) connection to the electronic cane. It reports to the handler with MainActivity's
 * MESSAGE_* codes: the state, each message read, the device name once connected, and a toast when
 * the connection fails (NoCon) or is lost.
 */
@SuppressLint("MissingPermission")
public class BluetoothConnection {

    /**
     * The serial port profile UUID, used to open an RFCOMM socket to the cane's serial service.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Sent as arg1 of MESSAGE_STATE_CHANGE.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    private final Context context;
    private final Handler handler;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;

    public BluetoothConnection(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public synchronized void connect(BluetoothDevice device) {
        stop();
        connectThread = new ConnectThread(device);
        connectThread.start();
        setState(STATE_CONNECTING);
    }

    public synchronized void stop() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        // Posts STATE_NONE even when neither thread was running.
        setState(STATE_NONE);
    }

    private void setState(int state) {
        handler.obtainMessage(MainActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Called from the ConnectThread. It is synchronized with connect and stop, so the thread
     * fields change under one lock. connectThread is dropped without cancel because cancel would
     * close the socket that the ConnectedThread now reads.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        connectThread = null;
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();

        Message msg = handler.obtainMessage(MainActivity.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(MainActivity.DEVICE_NAME, device.getName());
        msg.setData(bundle);
        handler.sendMessage(msg);
        // The device name is posted before STATE_CONNECTED.
        setState(STATE_CONNECTED);
    }

    private void toast(int text) {
        Message msg = handler.obtainMessage(MainActivity.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(MainActivity.TOAST, context.getString(text));
        msg.setData(bundle);
        handler.sendMessage(msg);
        // Both callers report a dead link, so each toast is followed by STATE_NONE.
        setState(STATE_NONE);
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private BluetoothSocket socket;

        ConnectThread(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        public void run() {
            // A running device scan slows an RFCOMM connect, so discovery is stopped first.
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            try {
                socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                socket.connect();
            } catch (IOException e) {
                // Closes the half-opened socket before reporting the failure.
                cancel();
                // An attempt that did not follow enabling Bluetooth (flag 1) is said as NoConnection
                if (MainActivity.Companion.getFlag() != 1) {
                    MainActivity.Companion.setFlag(0);
                }
                toast(R.string.NoCon);
                return;
            }
            connected(socket, device);
        }

        void cancel() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        /**
         * Volatile because cancel sets it from another thread while run reads it.
         */
        private volatile boolean cancelled;

        ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            try {
                InputStream in = socket.getInputStream();
                int read;
                while ((read = in.read(buffer)) >= 0) {
                    // Each read is copied to its exact length, so the handler gets its own array
                    // while the buffer is reused. For example, reading the 4 bytes of UP gives a
                    // 4-byte array with arg1 set to 4.
                    handler.obtainMessage(MainActivity.MESSAGE_READ, read, -1, Arrays.copyOf(buffer, read)).sendToTarget();
                }
            } catch (IOException e) {
                // the socket closed or failed
            }
            // Tells a socket closed by stop apart from a lost link, so only an unexpected end
            // shows ConnectionLost.
            if (!cancelled) {
                toast(R.string.ConnectionLost);
            }
        }

        void cancel() {
            // Set before closing, so the read loop that the close ends already sees it.
            cancelled = true;
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
