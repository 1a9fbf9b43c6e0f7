/*
 * Stand-in for the device's Bluetooth server socket under Robolectric: its shadow, where closing
 * the socket also ends an accept that is waiting on it, as it does on a device.
 */
package stubs.host;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

@Implements(BluetoothServerSocket.class)
public class ShadowSystemBluetoothServerSocket extends ShadowBluetoothServerSocket {
	private volatile Thread acceptor;

	@Override
	@Implementation
	protected BluetoothSocket accept(int timeout) throws IOException {
		acceptor = Thread.currentThread();
		try {
			return super.accept(timeout);
		} finally {
			acceptor = null;
		}
	}

	@Override
	@Implementation
	protected void close() throws IOException {
		super.close();
		Thread waiting = acceptor;
		if (waiting != null) {
			waiting.interrupt();
		}
	}
}
