/*
 * Finds peers over Bluetooth Classic, swaps a short advertisement holding an id and optional
 * attributes, then carries length-prefixed messages over one RFCOMM data connection at a time.
 * Discovery runs in two phases. First, adapter discovery collects devices through Receiver. Then
 * ScanThread asks each device for its SDP UUIDs, keeps those that offer both configured UUIDs, and
 * reads their advertisement over the control UUID into mFoundNodes. In discoverable mode
 * AdvertiseThread answers control connections with this node's advertisement, while ListenThread
 * queues incoming data connections for accept(). connect() and accept() both end by building a
 * ConnectionThreadController, whose threads back send() and recv(); state fields are changed both
 * by public calls and by broadcasts, so a start call's outcome can settle later.
 */
package jp.obririx.peerlink.btc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a Bluetooth Classic connection.
 */
public class BluetoothClassic {
	/**
	 * Custom intent actions that Receiver registers for; onReceive turns them into device and
	 * discoverable state changes.
	 */
	static final String BLUETOOTH_DEVICE_ENABLED = "JP_KONAMI_PEERLINK_BTC_BLUETOOTHCLASSIC_BLUETOOTH_DEVICE_ENABLED";
	static final String BLUETOOTH_DEVICE_DISABLED = "JP_KONAMI_PEERLINK_BTC_BLUETOOTHCLASSIC_BLUETOOTH_DEVICE_DISABLED";
	static final String BLUETOOTH_DISCOVERABLE_MODE_ENABLED = "JP_KONAMI_PEERLINK_BTC_BLUETOOTHCLASSIC_BLUETOOTH_DISCOVERABLE_MODE_ENABLED";
	static final String BLUETOOTH_DISCOVERABLE_MODE_DISABLED = "JP_KONAMI_PEERLINK_BTC_BLUETOOTHCLASSIC_BLUETOOTH_DISCOVERABLE_MODE_DISABLED";

	/**
	 * Largest payload send() queues; with the two-byte length prefix a frame is at most 1502
	 * bytes.
	 */
	private static final int MAX_DATA_LENGTH = 1500;
	/**
	 * Size of the buffer sendAdvertise fills; an id plus attribute JSON that would pass it raises
	 * BufferOverflowException and no advertisement is sent.
	 */
	private static final int MAX_ADVERTISE_DATA_LENGTH = 1500;
	/**
	 * Milliseconds ScanThread lets a control-socket connect run before a scheduled task closes the
	 * socket.
	 */
	private static final int CONNECTION_TIMEOUT_MS = 3000;
	/**
	 * Capacity of both the send queue and the receive queue of a connection.
	 */
	private static final int MAX_QUEUE_SIZE = 100;
	/**
	 * Receive buffer size in DatagramBluetoothSocket; it holds one full 1502-byte frame with room
	 * for part of the next.
	 */
	private static final int BUFFER_LENGTH = 2048;
	
	private Config mConfig;
	
	private Activity mActivity;
	
	private BluetoothAdapter mBluetoothAdapter;
	
	private DeviceState mDeviceState;
	
	private DiscoveryState mDiscoveryState;
	
	private DiscoverableState mDiscoverableState;
	
	/**
	 * Advertisements read by ScanThread; written from the scan thread and read from caller
	 * threads, so every access locks on the set itself.
	 */
	private final Set<DeviceInfo> mFoundNodes;
	
	/**
	 * Created on ACTION_DISCOVERY_STARTED and started on ACTION_DISCOVERY_FINISHED, so it collects
	 * found devices between those two broadcasts.
	 */
	private ScanThread mScanThread;
	
	/**
	 * Outgoing data connection attempt; while non-null, connect() refuses another attempt.
	 */
	private ConnectThread mConnectThread;
	
	/**
	 * The single established data connection; connect() and accept() both refuse while it exists.
	 */
	private ConnectionThreadController mConnectionThreadController;
	
	/**
	 * Runs together with mListenThread while in discoverable mode.
	 */
	private AdvertiseThread mAdvertiseThread;
	
	private ListenThread mListenThread;
	
	private Receiver mReceiver;

	/**
	 * Construct a BluetoothClassic object in advance
	 * 
	 * @param config Configuration
	 * @param activity Activity
	 * @throws IllegalArgumentException Illegal argument exception
	 */
	public BluetoothClassic(Config config, Activity activity)  throws IllegalArgumentException {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		mDeviceState = DeviceState.UNSUPPORTED;
		mDiscoveryState = DiscoveryState.INACTIVATED;
		mDiscoverableState = DiscoverableState.INACTIVATED;
		
		mFoundNodes = new HashSet<DeviceInfo>();
		
		mConfig = config;
		mActivity = activity;
		
		// Validation runs after the fields are set, so a failed check throws before any receiver
		// is registered or Bluetooth is requested.
		if (!mConfig.isValid() || mActivity == null) {
			throw new IllegalArgumentException("Invalid argument.");
		}
		
		if (mBluetoothAdapter == null) {
			// Bluetooth is not supported on this device
			mDeviceState = DeviceState.UNSUPPORTED;
		} else {

   			// Registering here makes the Activity hold this receiver until destruct() unregisters
   			// it.
   			mReceiver = new Receiver();
			
			if (!mBluetoothAdapter.isEnabled()) {
			    // Bluetooth is not enable
				mDeviceState = DeviceState.INACTIVATED;
				// enableBluetooth() only acts in INACTIVATED, so the state is set just before the
				// call; it moves to ACTIVATING, and Receiver sets it on a BLUETOOTH_DEVICE_ENABLED
				// or BLUETOOTH_DEVICE_DISABLED broadcast.
				enableBluetooth();
			} else {
				mDeviceState = DeviceState.ACTIVATED;
			}
		}
	}
	
	/**
	 * Terminate a BluetoothClassic object in advance
	 */
	public void destruct() {
		// The receiver goes first so that no broadcast arriving during teardown can start
		// discoverable or scan threads again.
		if (mReceiver != null) {
   			mReceiver.destruct();
   			mReceiver = null;
		}
		
		// stopDiscoverableMode() returns false when the state is already INACTIVATED, so in that
		// case any remaining threads are cancelled directly.
		if (!stopDiscoverableMode()) {
			if (mAdvertiseThread != null) {
				mAdvertiseThread.cancel();
				mAdvertiseThread = null;
			}
			
			if (mListenThread != null) {
				mListenThread.cancel();
				mListenThread = null;
			}
		}

		// Likewise stopDiscovery() returns false when discovery is already INACTIVATED or
		// cancelling adapter discovery fails, so the scan thread is cancelled here.
		if (!stopDiscovery()) {
			if (mScanThread != null) {
				mScanThread.cancel();
				mScanThread = null;
			}
		}
		
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		
		if (mConnectionThreadController != null) {
			mConnectionThreadController.cancel();
			mConnectionThreadController = null;
		}
		
		// Clearing the adapter makes every later start or stop call return false.
		if (mBluetoothAdapter != null) {
			if (mBluetoothAdapter.isDiscovering()) {
				mBluetoothAdapter.cancelDiscovery();
			}
			mBluetoothAdapter = null;
		}
		
		synchronized (mFoundNodes) {
			mFoundNodes.clear();
		}
		
		mDeviceState = DeviceState.UNSUPPORTED;
		mDiscoveryState = DiscoveryState.INACTIVATED;
		mDiscoverableState = DiscoverableState.INACTIVATED;
	}
	
	/**
	 * Bluetooth device state
	 */
	public static enum DeviceState {
		UNSUPPORTED,
		ACTIVATING,
		ACTIVATED,
		INACTIVATING,
		INACTIVATED
	}

	/**
	 * Acquire Bluetooth device state
	 * 
	 * @return Device state
	 */
	public DeviceState getDeviceState() {
		return mDeviceState;
	}

	/**
	 * Bluetooth Discovery state
	 */
	public static enum DiscoveryState {
		ACTIVATING,
		ACTIVATED,
		INACTIVATING,
		INACTIVATED
	}

	/**
	 * Commence scanning Bluetooth devices
	 * 
	 * @return Starting result(true: Scanning started、false: Failed)
	 */
	public boolean startDiscovery() {
		boolean bRet = false;

		// Needs an enabled adapter and discovery fully INACTIVATED; a call while ACTIVATING,
		// ACTIVATED or INACTIVATING returns false.
		if (mDiscoveryState != DiscoveryState.INACTIVATED ||
		    mBluetoothAdapter == null ||
		    mDeviceState != DeviceState.ACTIVATED) {
			return bRet;
		}

		stopDiscovery();

		// Discovery already running on the adapter is cancelled first; if that fails, nothing is
		// started.
		if (mBluetoothAdapter.isDiscovering()) {
			if (!mBluetoothAdapter.cancelDiscovery()) {
				return bRet;
			}
		}
        
		// Old results are cleared only once the adapter accepts the request; ACTIVATING becomes
		// ACTIVATED when Receiver sees ACTION_DISCOVERY_STARTED.
		if (mBluetoothAdapter.startDiscovery()) {
			synchronized (mFoundNodes) {
				mFoundNodes.clear();
			}
			mDiscoveryState = DiscoveryState.ACTIVATING;
			bRet = true;
		}

		return bRet;
	}
	
	/**
	 * Finish scanning Bluetooth devices
	 * 
	 * @return Termination result(true: Scanning stopped、false: Failed)
	 */
	public boolean stopDiscovery() {
		boolean bRet = false;
		
		if (mDiscoveryState == DiscoveryState.INACTIVATED) {
			return bRet; 
		}
		
		// Moving to INACTIVATING first means a failure below leaves the state INACTIVATING, so
		// startDiscovery() refuses until a later stopDiscovery() succeeds.
		mDiscoveryState = DiscoveryState.INACTIVATING;
		
		if (mBluetoothAdapter == null) {
			return bRet;
		}
		
		// The scan thread is cancelled and joined before adapter discovery is cancelled.
		if (mScanThread != null) {
			mScanThread.cancel();
			mScanThread = null;
		}

		if (mBluetoothAdapter.isDiscovering()) {
			if (!mBluetoothAdapter.cancelDiscovery()) {
				return bRet;
			}
		}
		
		// Clearing here drops every DeviceInfo found so far, so getDetectedDeviceInfoList()
		// returns null afterwards.
		synchronized (mFoundNodes) {
			mFoundNodes.clear();
		}
		
		mDiscoveryState = DiscoveryState.INACTIVATED;
		
		bRet = true;
        
		return bRet;
	}
	
	/**
	 * Acquire Bluetooth Discovery state
	 * 
	 * @return Discovery state
	 */
	public DiscoveryState getDiscoveryState() {
		return mDiscoveryState;
	}
	
	
	
	/**
	 * Bluetooth Discoverable state
	 */
	public static enum DiscoverableState {
		ACTIVATING,
		ACTIVATED,
		INACTIVATING,
		INACTIVATED
	}
	
	/**
	 * Commence waiting for connection requests
	 * 
	 * @return Starting result(true:Waiting for connection requests、false: Unable to start Waiting for connection requests)
	 */
	public boolean startDiscoverableMode() {
		boolean bRet = false;

		// Same preconditions as startDiscovery(), checked against the discoverable state.
		if (mDiscoverableState != DiscoverableState.INACTIVATED ||
		    mBluetoothAdapter == null ||
		    mDeviceState != DeviceState.ACTIVATED) {
			return bRet;
		}
		
		// If the adapter is already connectable and discoverable, the listening threads start now
		// and the state goes straight to ACTIVATED.
		if (mBluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			if (startDiscoverableThread()) {
				mDiscoverableState = DiscoverableState.ACTIVATED;
				bRet = true;
			}
		} else {
			// Ask the user to make the device discoverable
			Intent intent = new Intent(mActivity, BluetoothSwitch.class);
			intent.putExtra(BluetoothSwitch.BLUETOOTH_SWITCH, BluetoothSwitch.BLUETOOTH_DISCOVERABLE_MODE_ON);
			mActivity.startActivity(intent);
			// Returns true although nothing listens yet; a BLUETOOTH_DISCOVERABLE_MODE_ENABLED
			// broadcast later starts the threads, and BLUETOOTH_DISCOVERABLE_MODE_DISABLED returns
			// the state to INACTIVATED.
			mDiscoverableState = DiscoverableState.ACTIVATING;
			bRet = true;
		}

		return bRet;
	}
	
	
	
	/**
	 * Terminate waiting for connection requests
	 * 
	 * @return Termination result(true: Termiante scanning succesful、false: Failed)
	 */
	public boolean stopDiscoverableMode() {
		boolean bRet = false;

		if (mDiscoverableState == DiscoverableState.INACTIVATED ||
		    mBluetoothAdapter == null) {
			return bRet;
		}

		// stopDiscoverableThread() returns false when neither thread exists, as while still
		// ACTIVATING, and the state is then left as it is.
		if (stopDiscoverableThread()) {
			mDiscoverableState = DiscoverableState.INACTIVATED;
			bRet = true;
		}
		
		return bRet;
	}
	
	/**
	 * Acquire Bluetooth Discoverable state
	 * 
	 * @return Discoverable state
	 */
	public DiscoverableState getDiscoverableState() {
		return mDiscoverableState;
	}

	/**
	 * Acquire the list of detected devices
	 * 
	 * @return Detected devices, or null if none have been detected
	 */
	public List<DeviceInfo> getDetectedDeviceInfoList() {
		// addAll returns false only when it adds nothing, so an empty set yields null rather than
		// an empty list; two found nodes yield a two-element copy taken under the lock.
		List<DeviceInfo> list = new ArrayList<DeviceInfo>();
		
		synchronized (mFoundNodes) {
			if (!list.addAll(mFoundNodes)) {
				list = null;
			}
			return list;
		}
	}
	
	/**
	 * Attempt to connect
	 * 
	 * @param deviceInfo Bluetooth device info
	 * @return Result(true: Connection attempt started、false: Failed)
	 */
	public boolean connect(DeviceInfo deviceInfo) {
		boolean bRet = false;
		
		// Only one data connection, outgoing or accepted, is allowed at a time; a new attempt
		// needs both fields null, which close() or destruct() restore.
		if (mConnectThread == null &&
		    mConnectionThreadController == null) {
			try {
				// The socket is created on the caller's thread; the blocking connect and the
				// advertisement run later in ConnectThread.run(). A null DeviceInfo throws
				// NullPointerException and a null device throws IllegalArgumentException, neither
				// caught here.
				mConnectThread = new ConnectThread(deviceInfo.getDevice());
				mConnectThread.start();
				bRet = true;
			}catch (IOException e) {
			}
		}
		
		return bRet;
	}

	/**
	 * Accept a pending connection request
	 * 
	 * @return Device info of the connected device, or null
	 */
	public DeviceInfo accept() {
		// Blocks the caller for up to the configured advertise timeout per queued socket while the
		// peer's advertisement is read.
		if (mListenThread == null) {
			return null;
		}
		
		return mListenThread.accept();
	}

	/**
	 * Disconnect from the device
	 * 
	 * @param deviceInfo Bluetooth device info
	 * @return Disconnected result(true: Disconnect successful、false: Disconnect failed)
	 */
	public boolean close(DeviceInfo deviceInfo) {
		boolean bRet = false;
		
		if (deviceInfo == null) {
			return bRet;
		}
		
		// The pending attempt and the established connection are each cancelled if their remote
		// device matches; both checks run, so one call can end both.
		if (mConnectThread != null) {
			if (deviceInfo.getDevice().equals(mConnectThread.mSocket.getRemoteDevice())) {
				mConnectThread.cancel();
				mConnectThread = null;
				bRet = true;
			}
		}
		
		if (mConnectionThreadController != null) {
			if (deviceInfo.getDevice().equals(mConnectionThreadController.mSocket.getRemoteDevice())) {
				mConnectionThreadController.cancel();
				mConnectionThreadController = null;
				bRet = true;
			}
		}
		
		return bRet;
	}

	/**
	 * Acquire Connection state of specified device
	 * 
	 * @param deviceInfo Bluetooth device info
	 * @return Device connection state
	 */
	public ConnectionState getConnectionState(DeviceInfo deviceInfo) {
		// Checked from the strongest state down: a live connection, then a live connect attempt,
		// then membership of the scan results, where a DeviceInfo matches only if device, id and
		// attributes are all equal.
		ConnectionState stateRet;
		
		if (deviceInfo == null) {
			stateRet = ConnectionState.CLOSED;
		} else if (mConnectionThreadController != null &&
		           mConnectionThreadController.isAlive() &&
		           deviceInfo.getDevice().equals(mConnectionThreadController.mSocket.getRemoteDevice())) {
			stateRet = ConnectionState.ESTABLISHED;
		} else if (mConnectThread != null &&
		           mConnectThread.isAlive() &&
		           deviceInfo.getDevice().equals(mConnectThread.mSocket.getRemoteDevice())) {
			stateRet = ConnectionState.CONNECTING;
		} else {
			synchronized (mFoundNodes) {
				if (mFoundNodes.contains(deviceInfo)) {
					stateRet = ConnectionState.OPEN;
				} else {
					stateRet = ConnectionState.CLOSED;
				}
			}
		}
		
		return stateRet;
	}

	/**
	 * Send data
	 * 
	 * @param deviceInfo Bluetooth device info
	 * @param data Bluetooth Send data
	 * @return Sending result(true: Sending successful、false: Sending failed)
	 */
	public boolean send(DeviceInfo deviceInfo, byte[] data) {
		boolean bRet = false;
		
		// Refuses unless the connection is live and belongs to this device; payloads of 1 to 1500
		// bytes are accepted.
		if ((mConnectionThreadController == null) ||
		    (!mConnectionThreadController.isAlive()) ||
		    (deviceInfo == null) ||
		    (!deviceInfo.getDevice().equals(mConnectionThreadController.mSocket.getRemoteDevice())) ||
		    (data == null) ||
		    (data.length == 0) ||
		    (data.length > MAX_DATA_LENGTH)) {
			return bRet;
		}
		
		// offer() does not block: with 100 messages already waiting it returns false and the data
		// is not queued.
		bRet = mConnectionThreadController.mSendQueue.offer(data);
		
		return bRet;
	}

	
	/**
	 * Receive data
	 * 
	 * @param deviceInfo Bluetooth device info
	 * @return Received data, or null if none
	 */
	public byte[] recv(DeviceInfo deviceInfo) {
		byte[] recvData = null;

		if ((mConnectionThreadController == null) ||
		    (!mConnectionThreadController.isAlive()) ||
		    (deviceInfo == null) ||
		    (!deviceInfo.getDevice().equals(mConnectionThreadController.mSocket.getRemoteDevice())) ) {
			return recvData;
		}
		
		// The lock matches RecvThread's, which adds to the same ArrayDeque; poll() returns null
		// when nothing has arrived.
		synchronized (mConnectionThreadController.mRecvQueue) {
			recvData = mConnectionThreadController.mRecvQueue.poll();
		}
		
		return recvData;
	}

	
	private void enableBluetooth() {
		// Launches BluetoothSwitch with the device-on extra; Receiver later changes the state when
		// a BLUETOOTH_DEVICE_ENABLED or BLUETOOTH_DEVICE_DISABLED broadcast arrives.
		if (mDeviceState == DeviceState.INACTIVATED) {
			// Ask the user to enable Bluetooth
			Intent intent = new Intent(mActivity, BluetoothSwitch.class);
			intent.putExtra(BluetoothSwitch.BLUETOOTH_SWITCH, BluetoothSwitch.BLUETOOTH_DEVICE_ON);
			mActivity.startActivity(intent);
			mDeviceState = DeviceState.ACTIVATING;
		}
	}

	private boolean startDiscoverableThread() {
		boolean bRet = false;
		
		// Returns false only when both threads are already alive; otherwise a new pair is created.
		if ((mAdvertiseThread != null) &&
		    (mAdvertiseThread.isAlive()) &&
		    (mListenThread != null) &&
		    (mListenThread.isAlive())) {
			return bRet;
		}

		AdvertiseThread advertiseThread = null;
		ListenThread listenThread = null;
		try {
			// Each thread opens its server socket in its constructor, so an IOException from the
			// second arrives after the first thread is already running, which is why it is
			// cancelled.
			advertiseThread = new AdvertiseThread();
			advertiseThread.start();
			listenThread = new ListenThread();
			listenThread.start();
		} 
		catch (IOException e) {
			// Nothing listens without both sockets
			if (advertiseThread != null) {
				advertiseThread.cancel();
			}
			return bRet;
		}
		// The fields are set only after both threads started, so a failure leaves the previous
		// references in place.
		mAdvertiseThread = advertiseThread;
		mListenThread = listenThread;
		bRet = true;

		return bRet;
	}

	private boolean stopDiscoverableThread() {
		boolean bRet = false;

		// Returns true when at least one thread existed and was cancelled.
		if ((mAdvertiseThread == null) &&
		    (mListenThread == null)) {
			return bRet;
		}

		if (mAdvertiseThread != null) {
    		mAdvertiseThread.cancel();
    		mAdvertiseThread = null;
		}
		
		if (mListenThread != null) {
    		mListenThread.cancel();
    		mListenThread = null;
		}
		
		bRet = true;

		return bRet;
	}
		
    /**
     * Owns one connected DatagramBluetoothSocket shared by a send thread and a receive thread;
     * closing that socket is what ends both.
     */
    private class ConnectionThreadController {
		private SendThread mSendThread;
		
		private RecvThread mRecvThread;
		
		private DatagramBluetoothSocket mSocket;
		
		/**
		 * Filled by RecvThread and drained by recv(), both under a lock on the queue itself, since
		 * ArrayDeque is not thread-safe.
		 */
		private Queue<byte[]> mRecvQueue = new ArrayDeque<byte[]>();
		
		/**
		 * Bounded at 100 entries; send() offers into it and SendThread takes from it.
		 */
		private BlockingQueue<byte[]> mSendQueue = new ArrayBlockingQueue<byte[]>(MAX_QUEUE_SIZE);

		/**
		 * Both thread constructors throw IllegalArgumentException unless the socket is connected,
		 * so a controller only exists for a live socket.
		 */
		public ConnectionThreadController(DatagramBluetoothSocket socket) throws IllegalArgumentException {
			this.mSocket = socket;
			mSendThread = new SendThread(this.mSocket, mSendQueue);
			mRecvThread = new RecvThread(this.mSocket, mRecvQueue);
		}
		
		public void start() {
			mSendThread.start();
			mRecvThread.start();
		}
		
		/**
		 * Closing the socket makes isConnected() false for both loops; SendThread also needs the
		 * interrupt because it can be blocked in take(). The joins then wait for both threads to
		 * end.
		 */
		public void cancel() {
			try {
				if (mSocket != null) {
					mSocket.close();
				}
				
				mSendThread.interrupt();
				mSendThread.join();
				mRecvThread.join();
				
			} catch (InterruptedException e) {
				mSocket = null;
			}
		}
		
		/**
		 * True only while both threads run; when either ends it closes the socket, so the other
		 * follows.
		 */
		public boolean isAlive() {
			return (mSendThread.isAlive() && mRecvThread.isAlive());
		}
		
		@Override
		protected void finalize() {
			cancel();
		}
		
		private class SendThread extends Thread {
			private DatagramBluetoothSocket mSocket;
			private BlockingQueue<byte[]> mSendQueue;
			
			public SendThread(DatagramBluetoothSocket socket, BlockingQueue<byte[]> sendQueue) throws IllegalArgumentException{
				
				if ( (socket == null) || (!socket.isConnected()) ) {
					throw new IllegalArgumentException("Invalid argument.");
				}
				
				try {
					setPriority(MAX_PRIORITY);
				} catch (SecurityException e) {
					// Nothing to do.
					
				}
				mSocket = socket;
				mSendQueue = sendQueue;
				// Clearing at construction drops anything left in the shared queue before the
				// thread starts.
				mSendQueue.clear();
			}
			

			/**
			 * Sends each queued message as one frame; a failed send is ignored and the loop goes
			 * on while the socket stays connected.
			 */
			@Override
			public void run() {
				try {
					byte[] data;

					while(mSocket.isConnected()){
						data = mSendQueue.take();
						if (!mSocket.send(data)) {
						}
					}
				}catch (InterruptedException e1) {
					e1.printStackTrace();
				}finally {
					// Closing here also ends RecvThread, whose loop checks isConnected().
					mSocket.close();
					mSendQueue.clear();
				}
			}
		}
		
		private class RecvThread extends Thread {
			private DatagramBluetoothSocket mSocket;
			private Queue<byte[]> mRecvQueue;
			
			public RecvThread(DatagramBluetoothSocket socket, Queue<byte[]> recvQueue) throws IllegalArgumentException {
				if ( (socket == null) || (!socket.isConnected()) ) {
					throw new IllegalArgumentException("Invalid argument.");
				}
				
				try {
					setPriority(MAX_PRIORITY);
				} catch (SecurityException e) {
					// Nothing to do.
					
				}
				mSocket = socket;
				mRecvQueue = recvQueue;
			}
			
			/**
			 * Polls the socket for complete frames and queues them until the socket disconnects.
			 */
			@Override
			public void run() {
				try {
					byte[] recv;
					
					synchronized (mRecvQueue) {
						mRecvQueue.clear();
					}
					
					while(mSocket.isConnected()){
						synchronized (mRecvQueue) {
							// Reading happens only while the queue has room, so with 100 unread
							// messages incoming bytes stay in the socket until recv() drains some.
							if (mRecvQueue.size() < MAX_QUEUE_SIZE) {
								recv = mSocket.recv();
								if (recv != null && recv.length != 0) {
									mRecvQueue.add(recv);
									// After a message the loop retries at once, since the buffer
									// may already hold further complete frames.
									continue;
								}
							}
						}
						// Reached when no frame was ready or the queue was full; the 1 ms sleep
						// keeps the loop from spinning.
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} finally {
					mSocket.close();
					synchronized (mRecvQueue) {
							mRecvQueue.clear();
					}
				}
			}
		}
	}

	/**
	 * Frames a payload as a two-byte big-endian length followed by the bytes, and parses such
	 * frames back out of a buffer.
	 */
	private class ProtocolHeader {
		
		/**
		 * Largest length an unsigned 16-bit prefix can hold.
		 */
		private static final int MAX_DATA_LENGTH = 65535;
		private byte[] mData = null;

		public boolean setData(byte[] data) {
			boolean bRet = false;

			// Rejects empty payloads, so a zero length prefix never appears in a valid frame; a
			// null array throws NullPointerException.
			if ((data.length == 0) ||
			    (data.length > MAX_DATA_LENGTH)) {
				return bRet;
			}
		    	
			mData = new byte[data.length];
			System.arraycopy(data, 0, mData, 0, mData.length);
			bRet = true;

			return bRet;
		}
		
		public byte[] getData() {
			return mData;
		}
		
		public byte[] Serialize() {
			byte[] bRet = null;
			
			if (mData == null ||
			    mData.length > MAX_DATA_LENGTH) {
				return bRet;
			}
			
			// Example: a 5-byte payload gives a 7-byte array, 0x00 0x05 then the five bytes;
			// ByteBuffer writes the short big-endian by default.
			ByteBuffer buffer = ByteBuffer.allocate(mData.length + 2);
			
			// The cast keeps the low 16 bits; lengths 32768 to 65535 become negative shorts with
			// the same bit pattern, which Deserialize undoes with & 0xFFFF.
			buffer.putShort((short)mData.length);
			buffer.put(mData);
			bRet = buffer.array();

			return bRet;
		}
		
		public int Deserialize(byte[] data) {
			return ((data == null) ? 0 : Deserialize(data, data.length));
		}

		/**
		 * Returns the number of bytes one frame consumed, or 0 when the first length bytes do not
		 * yet hold a complete, valid frame.
		 */
		public int Deserialize(byte[] data, int length) {
			int iRet = 0;

			if ((data      == null) ||
			    (length     < 2) ||
			    (data.length < length)) {
				return iRet;
			}

			ByteBuffer buffer = ByteBuffer.wrap(data);
			
			// Reads the prefix from offset 0 as unsigned; bytes 0xFF 0xFF give 65535 rather than
			// -1.
			int dataLength = buffer.getShort() & 0xFFFF;

			// A frame is incomplete until length - 2 covers the payload: with prefix 10 and length
			// 8, 10 > 6 and 0 is returned so the caller waits for more bytes.
			if ((dataLength == 0) || (dataLength > (length - 2)) || (dataLength > MAX_DATA_LENGTH)) {
				return iRet;
			}

			byte rData[] = buffer.array();
			if ((rData.length < dataLength) || !setData(Arrays.copyOfRange(rData, 2, (2 + dataLength)))) {
				return iRet;
			}

			// The count includes the prefix: a 10-byte payload consumes 12 bytes.
			iRet = (2 + dataLength);

			return iRet;
		}
	}

	/**
	 * Wraps a BluetoothSocket as a message socket: send() writes one frame per call, recv()
	 * buffers raw stream bytes and returns one whole payload at a time.
	 */
	private class DatagramBluetoothSocket {
		private BluetoothSocket mSocket;
		private final byte[] mRecvBuffer = new byte[BUFFER_LENGTH];
		/**
		 * Count of valid bytes in mRecvBuffer; unparsed bytes always start at index 0 because
		 * parsed frames are shifted out.
		 */
		private int mRecvBufferUseLength = 0;

		public DatagramBluetoothSocket(BluetoothSocket socket) {
			mSocket = socket;
		}

		@Override
		protected void finalize() {
			close();
		}

		public void close() {

  			if (mSocket != null) {
				try {
					mSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
  			}

		}

		public boolean isConnected() {
			return (mSocket == null ? false : mSocket.isConnected());
		}

		public BluetoothDevice getRemoteDevice() {
			// Returns null once disconnected, so equals checks against it fail for closed
			// connections.
			return (isConnected() ? mSocket.getRemoteDevice() : null);
		}

		public boolean send(byte[] data) { 
			boolean bRet = false;

			if (!isConnected()) {
				return bRet;
			}

			// setData() copies and validates the payload, so an empty or over-65535-byte message
			// is refused here.
			ProtocolHeader message = new ProtocolHeader();
			if (!message.setData(data)) {
				return bRet;
			}

			byte[] sendMessage = message.Serialize();
			if (sendMessage == null || sendMessage.length == 0) {
				return bRet;
			}

			try {
				// The whole frame goes out in one write followed by a flush; an IOException is
				// reported as false.
				mSocket.getOutputStream().write(sendMessage);
				mSocket.getOutputStream().flush();
				bRet = true;
			} catch (IOException e) {
				e.printStackTrace();
			}

			return bRet;
		}

		/**
		 * Does not wait for data: it reads only bytes already available, then tries to parse one
		 * frame from the buffer.
		 */
		public byte[] recv() {
			byte[] recvData = null;

			if (mRecvBufferUseLength < 0) {
				return recvData;
			}

			// After disconnection, bytes already buffered can still be parsed and returned; with
			// an empty buffer it returns null at once.
			if (!isConnected()) {
				if (mRecvBufferUseLength == 0) {
					return recvData;
				}
			} else {
				// Reads only while the buffer has free space, and at most that much, so the buffer
				// cannot overflow.
				if ( mRecvBuffer.length > mRecvBufferUseLength) {
					try {
						InputStream is = mSocket.getInputStream();

						if (is.available() != 0) {
							int readLength = is.read(
									mRecvBuffer,
									mRecvBufferUseLength,
									(mRecvBuffer.length - mRecvBufferUseLength));
							// A negative read means end of stream, so the socket is closed.
							if ( 0 > readLength ) {
								close();
							} else {
								mRecvBufferUseLength += readLength;
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			ProtocolHeader message = new ProtocolHeader();
			int iRet = message.Deserialize(mRecvBuffer, mRecvBufferUseLength);
			if (iRet <= 0) {
				// A full buffer with no parsable frame can never progress, so the connection is
				// closed, e.g. 2048 bytes whose prefix claims 3000.
				if (mRecvBuffer.length <= mRecvBufferUseLength) {
					close();
				}
			} else {
				// Example: with 20 bytes buffered and a 7-byte frame parsed, bytes 7 to 19 move to
				// 0 to 12 and the count becomes 13.
				System.arraycopy(mRecvBuffer, iRet, mRecvBuffer, 0, (mRecvBufferUseLength - iRet));
				mRecvBufferUseLength -= iRet;
				recvData = message.getData();
			}

			return recvData;
		}
	}

	/**
	 * Builds this node's advertisement as one byte of id length, the id bytes, then the attribute
	 * map as JSON text if any attributes are set, and sends it as one frame.
	 */
	private boolean sendAdvertise(DatagramBluetoothSocket socket) {
		boolean bRet = false;
		
		try {
			ByteBuffer buffer = ByteBuffer.allocate(MAX_ADVERTISE_DATA_LENGTH);
			int id_len = mConfig.getId().getBytes().length;
			
			// The length must fit the single length byte; for id "ab" with no attributes the
			// payload is 0x02 'a' 'b', 3 bytes.
			if (id_len > 255) {
				return bRet;
			}
			buffer.put((byte)id_len);
			buffer.put(mConfig.getId().getBytes());
			if (mConfig.getAttribute() != null) {
				buffer.put(new JSONObject(mConfig.getAttribute()).toString().getBytes());
			}

			// position() is the number of bytes written; the copy sends just that prefix of the
			// 1500-byte buffer.
			if (!buffer.hasArray() || buffer.position() > MAX_ADVERTISE_DATA_LENGTH) {
				return bRet;
			}
			if (!socket.send(Arrays.copyOfRange(buffer.array(), 0, buffer.position()))) {
				return bRet;
			}
			
			bRet = true;
		} catch (NullPointerException | BufferOverflowException e) {
			e.printStackTrace();
		}
		
		return bRet;
	}
	
	/**
	 * Waits for one advertisement frame from the peer and parses it into a DeviceInfo; returns
	 * null on disconnect, timeout, interruption or bad JSON.
	 */
	private DeviceInfo recvAdvertise(DatagramBluetoothSocket socket) {
		long baseTime = System.currentTimeMillis();
		
		try{
			while(true) {
				byte[] advertise = socket.recv();
	
				if (advertise == null || advertise.length == 0) {
					if (!socket.isConnected()) {
						return null;
					}
					// The timeout runs from the start of the call, not from the last byte
					// received.
					if ((System.currentTimeMillis() - baseTime) >= mConfig.getAdvertiseTimeoutMs()) {
						return null;
					}
					// Sleeps at most 100 ms per poll, less when the configured timeout is shorter,
					// e.g. 50 ms for a 50 ms timeout.
					Thread.sleep((mConfig.getAdvertiseTimeoutMs() < 100 ? mConfig.getAdvertiseTimeoutMs() : 100L));
					
				} else {
					try{
						ByteBuffer buffer = ByteBuffer.wrap(advertise);
						// The length byte is read unsigned, so 0xC8 gives 200; a length longer
						// than the remaining bytes makes get(id) throw BufferUnderflowException,
						// which propagates to the caller.
						int id_len = buffer.get() & 0xFF;
						byte[] id = new byte[id_len];
						Map<String, String> attribute = null;
	
						buffer.get(id);
						if (!buffer.hasArray()) {
							return null;
						}
						// Any bytes after the id are taken as attribute JSON; with none left the
						// attributes stay null.
						if (buffer.hasRemaining()) {
							attribute = new HashMap<String, String>();
						}
						if (attribute != null) {
							// Each value is fetched with getString and stored in a string map.
							JSONObject json = new JSONObject(new String(buffer.array(), buffer.position(), (buffer.limit() - buffer.position())));
							Iterator<String> iter = json.keys();
							while (iter.hasNext()) {
								String key = iter.next();
								attribute.put(key, json.getString(key));
							}
						}
	
						// The remote device comes from the socket, so a socket that disconnected
						// meanwhile gives a DeviceInfo with a null device.
						return new DeviceInfo(socket.getRemoteDevice(), new String(id), attribute);
						
					} catch (JSONException e) {
						e.printStackTrace();
						return null;
					}
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Connection state
	 */
	public static enum ConnectionState {
		OPEN,
		CONNECTING,
		ESTABLISHED,
		CLOSED
	}

	/**
	 * Serves control connections in discoverable mode: each accepted peer gets this node's
	 * advertisement, then the socket is held open for up to the advertise timeout.
	 */
	private class AdvertiseThread extends Thread {
		private BluetoothServerSocket mSocket;
		
		public AdvertiseThread() throws IOException {
			// Listens on the control UUID, which ScanThread connects to after its SDP check.
			mSocket = mBluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(mConfig.getServiceId(), UUID.fromString(mConfig.getControlConnectionUuid()));
		}
		
		@Override
		protected void finalize() {
			cancel();
		}

		/**
		 * Closing the server socket makes the blocked accept() throw, which ends run(), so join()
		 * can return.
		 */
		public void cancel() {
			try {
				mSocket.close();
				join();
			} catch (IOException | InterruptedException e) {
				mSocket = null;
			}
		}
		
		@Override
		public void run() {
			while (true) {
				BluetoothSocket acceptedSocket = null;
				
				try {
					acceptedSocket = mSocket.accept();
					if (acceptedSocket == null) {
					    break;
					}
					
					DatagramBluetoothSocket advertiseSocket = new DatagramBluetoothSocket(acceptedSocket);
					// The hold gives the peer's recvAdvertise time to read the frame before this
					// side closes; it ends early once the peer disconnects.
					if (sendAdvertise(advertiseSocket)) {
						long baseTime = System.currentTimeMillis();
						while (advertiseSocket.isConnected() &&
							    ((System.currentTimeMillis() - baseTime) < mConfig.getAdvertiseTimeoutMs())) {
							Thread.sleep((mConfig.getAdvertiseTimeoutMs() < 100 ? mConfig.getAdvertiseTimeoutMs() : 100L));
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					break;
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// Each accepted socket is closed after its advertisement, so peers are served
					// one after another.
					if (acceptedSocket != null) {
						try {
							acceptedSocket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Accepts data connections in discoverable mode and passes each socket to accept(), which
	 * reads the advertisement on the caller's thread.
	 */
	private class ListenThread extends Thread {
		private BluetoothServerSocket mSocket;
		/**
		 * Capacity 1 makes put() block, so at most one accepted socket waits and run() pauses
		 * until accept() takes it.
		 */
		private final BlockingQueue<BluetoothSocket> mAcceptedQueue = new ArrayBlockingQueue<BluetoothSocket>(1);
		
		public ListenThread() throws IOException {
			mSocket = mBluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(mConfig.getServiceId(), UUID.fromString(mConfig.getDataConnectionUuid()));
        }
		
		@Override
		protected void finalize() {
			cancel();
		}

		/**
		 * The interrupt frees run() when blocked in put(); the next accept() on the closed server
		 * socket then throws and ends the loop.
		 */
		public void cancel() {
			try {
				mSocket.close();
				interrupt();
				join();
			} catch (IOException | InterruptedException e) {
				mSocket = null;
			}
		}
		
		public DeviceInfo accept() {
			// Returns null at once if a connection already exists, leaving any queued socket for a
			// later call.
			if (mConnectionThreadController != null) {
				return null;
			}
			
			// Loops over queued sockets until one sends a valid advertisement; a socket whose peer
			// sends none is closed and the next is tried.
			for (;;) {
				BluetoothSocket acceptedSocket = mAcceptedQueue.poll();
				if (acceptedSocket == null) {
					break;
				}
	
				DatagramBluetoothSocket receiveSocket = new DatagramBluetoothSocket(acceptedSocket);
				DeviceInfo deviceInfo = recvAdvertise(receiveSocket);
				if (deviceInfo != null) {
					// The accepted socket becomes the data connection; the peer's advertisement
					// read above becomes the DeviceInfo returned.
					mConnectionThreadController = new ConnectionThreadController(receiveSocket);
					mConnectionThreadController.start();
					return deviceInfo;
				}
				receiveSocket.close();
			}
			
			return null;
		}
		
		@Override
		public void run() {
			while (true) {
				BluetoothSocket acceptedSocket = null;
				
				try {
					// Blocks until a peer connects on the data UUID or the server socket is
					// closed.
					acceptedSocket = mSocket.accept();
					if (acceptedSocket != null) {
						// Hand the socket over to accept()
						mAcceptedQueue.put(acceptedSocket);
					} else {
						break;
					}
				} catch (IOException e) {
					e.printStackTrace();
					if (acceptedSocket != null) {
						try {
							acceptedSocket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					break;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
    }

	/**
	 * Makes one outgoing data connection: connect, send this node's advertisement, then hand the
	 * socket to a new ConnectionThreadController.
	 */
	private class ConnectThread extends Thread {
		private BluetoothSocket mSocket;
		
		public ConnectThread(BluetoothDevice device) throws IllegalArgumentException, IOException {

			if (device == null) {
				throw new IllegalArgumentException("Invalid argument.");
			}
			
			// Uses the data UUID, the one a peer's ListenThread listens on.
			mSocket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(mConfig.getDataConnectionUuid()));
		}
		
		@Override
		protected void finalize() {
            cancel();
		}
		
		public void cancel() {
			try {
				if (mSocket != null) {
					mSocket.close();
				}
				
				join();
			} catch (IOException | InterruptedException e) {
				mSocket = null;
			}
		}
		
		@Override
		public void run() {
			// While adapter discovery runs the thread ends without connecting; mConnectThread
			// stays set, so connect() refuses until close() clears it.
			if (mBluetoothAdapter.isDiscovering()) {
				return;
			}
			try {
				mSocket.connect();
				
				DatagramBluetoothSocket connectSocket = new DatagramBluetoothSocket(mSocket);
				// The peer's accept() reads this advertisement through recvAdvertise and closes
				// the link when none arrives.
				if (!sendAdvertise(connectSocket)) {
					connectSocket.close();
				} else {
					mConnectionThreadController = new ConnectionThreadController(connectSocket);
					mConnectionThreadController.start();
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					mSocket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Turns system and custom broadcasts into state changes and feeds the scan thread; registered
	 * without a handler, so onReceive runs on the main thread.
	 */
	private class Receiver extends BroadcastReceiver {
		
		/**
		 * Aliases of the platform action names, used both in the filter and in onReceive.
		 */
		public static final String ACTION_DISCOVERY_STARTED							= BluetoothAdapter.ACTION_DISCOVERY_STARTED;
		public static final String ACTION_DISCOVERY_FINISHED						= BluetoothAdapter.ACTION_DISCOVERY_FINISHED;
		public static final String ACTION_STATE_CHANGED								= BluetoothAdapter.ACTION_STATE_CHANGED;
		public static final String ACTION_LOCAL_NAME_CHANGED						= BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED;
		public static final String ACTION_FOUND										= BluetoothDevice.ACTION_FOUND;
		public static final String ACTION_NAME_CHANGED								= BluetoothDevice.ACTION_NAME_CHANGED;
		public static final String ACTION_UUID										= BluetoothDevice.ACTION_UUID;
		
		/**
		 * Guards destruct() so unregisterReceiver runs at most once, though destruct() and
		 * finalize() can both call it.
		 */
		private boolean mRegistered = false;
		
		public Receiver(){
			IntentFilter filter = new IntentFilter();
			filter.addAction(BLUETOOTH_DEVICE_ENABLED);
			filter.addAction(BLUETOOTH_DEVICE_DISABLED);
			filter.addAction(BLUETOOTH_DISCOVERABLE_MODE_ENABLED);
			filter.addAction(BLUETOOTH_DISCOVERABLE_MODE_DISABLED);
			filter.addAction(ACTION_DISCOVERY_STARTED);
			filter.addAction(ACTION_DISCOVERY_FINISHED);
			filter.addAction(ACTION_STATE_CHANGED);
			filter.addAction(ACTION_LOCAL_NAME_CHANGED);
			filter.addAction(ACTION_FOUND);
			filter.addAction(ACTION_NAME_CHANGED);
			filter.addAction(ACTION_UUID);
			mActivity.registerReceiver(this, filter);
			mRegistered = true;
		}
	
		public void destruct() {
			if (mRegistered) {
				mRegistered = false;
				mActivity.unregisterReceiver(this);
			}
		}
		
		@Override
		protected void finalize() {
			destruct();
		}
		
	    @Override
	    public void onReceive(Context context, Intent intent) {
			// Each action is matched by equals in turn; ACTION_STATE_CHANGED and
			// ACTION_LOCAL_NAME_CHANGED are received but change no state.
			String action = intent.getAction();
			
			if (action.equals(BLUETOOTH_DEVICE_ENABLED)) {
				mDeviceState = DeviceState.ACTIVATED;
			} else if (action.equals(BLUETOOTH_DEVICE_DISABLED)) {
				mDeviceState = DeviceState.INACTIVATED;
			} else if (action.equals(BLUETOOTH_DISCOVERABLE_MODE_ENABLED)) {
				// Starting the threads fails when a server socket cannot be opened, and the state
				// then returns to INACTIVATED.
				if (!startDiscoverableThread()) {
					mDiscoverableState = DiscoverableState.INACTIVATED;
				} else {
					mDiscoverableState = DiscoverableState.ACTIVATED;
				}
			} else if (action.equals(BLUETOOTH_DISCOVERABLE_MODE_DISABLED)) {
				stopDiscoverableThread();
				mDiscoverableState = DiscoverableState.INACTIVATED;
			} else if (action.equals(ACTION_DISCOVERY_STARTED)) {
				// The scan thread is created but not started, so ACTION_FOUND broadcasts can fill
				// its device set during adapter discovery.
				if (mDiscoveryState == DiscoveryState.ACTIVATING) {
					mScanThread = new ScanThread();
					mDiscoveryState = DiscoveryState.ACTIVATED;
				}
			} else if (action.equals(ACTION_DISCOVERY_FINISHED)) {
				// No scan thread means discovery never reached ACTIVATED, so the half-started
				// discovery is torn down.
				if (mScanThread == null) {
					if (getDiscoveryState() != DiscoveryState.INACTIVATED) {
						stopDiscovery();
					}
				} else {
					try {
						// The scan starts only after adapter discovery finishes; starting a thread
						// twice throws IllegalThreadStateException, which is ignored, so a
						// repeated broadcast does nothing.
						mScanThread.start();
					} catch (IllegalThreadStateException e) {
					} catch (Throwable t) {
						stopDiscovery();
					}
				}
			} else if (action.equals(ACTION_STATE_CHANGED)) {
				int oldState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
				int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			} else if (action.equals(ACTION_LOCAL_NAME_CHANGED)) {
			} else if (action.equals(ACTION_FOUND)) {
				// A found device is queued only while the scan thread is not RUNNABLE.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (mScanThread != null) {
					mScanThread.pushFoundDevice(device);
				}
			} else if (action.equals(ACTION_NAME_CHANGED)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (mScanThread != null) {
					if (!mScanThread.pushFoundDevice(device)) {

					}
				}

			} else if (action.equals(ACTION_UUID)) {
				
				// UUIDs arriving with no scan thread tear down discovery the same way
				// ACTION_DISCOVERY_FINISHED does.
				if (mScanThread == null) {
					if (getDiscoveryState() != DiscoveryState.INACTIVATED) {
						stopDiscovery();
					}
				} else {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// The extra may be null; the scan thread then receives a null array, which
					// isMatch() treats as not matching.
					Parcelable[] uuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
					UUID[] uuid = (uuids == null ? null : new UUID[uuids.length]);
					if (uuid != null) {
						for(int i = 0; i < uuids.length; i++){
							uuid[i] = ((ParcelUuid)uuids[i]).getUuid();
						}
					}
					if (!mScanThread.pushUuid(device, uuid)) {
					    
					}
				}
			}
	    }
	}
	
	/**
	 * Runs the second discovery phase: one device at a time it requests SDP UUIDs, waits on its
	 * own monitor for pushUuid(), and for a matching device connects on the control UUID to read
	 * its advertisement into mFoundNodes.
	 */
	private class ScanThread extends Thread {
		/**
		 * Set by cancel() and checked between devices.
		 */
		private final AtomicBoolean mExit = new AtomicBoolean(false);
		/**
		 * Devices queued by Receiver; guarded by this thread object's monitor.
		 */
		private final Set<BluetoothDevice> mFoundDevices = new HashSet<BluetoothDevice>();
		/**
		 * The device whose SDP result is awaited; null when none is.
		 */
		private BluetoothDevice mFetchingDevice = null;
		/**
		 * Result handed over by pushUuid(); reset to null when a new fetch starts.
		 */
		private UuidInfo mFetchedUuidInfo = null;
		/**
		 * Runs the timeout task that closes a slow control socket; shut down when the scan ends.
		 */
		private final ScheduledExecutorService mService = Executors.newSingleThreadScheduledExecutor();
		private ScheduledFuture<?> mFuture = null;
		
		public ScanThread(){
		}
		
		public boolean pushFoundDevice(BluetoothDevice device) {
			boolean bRet = false;

			// Rejected while the thread is RUNNABLE; while it waits for UUIDs it is TIMED_WAITING,
			// so devices can still be added then.
			if (device == null ||
			    getState() == State.RUNNABLE) {
				return bRet;
			}
			
			synchronized (this) {
				bRet = mFoundDevices.add(device);
			}
			return bRet;
		}
		
		/**
		 * Returns true whenever a fetch is pending, even for another device; only the awaited
		 * device's UUIDs are stored and wake the waiting scan.
		 */
		public boolean pushUuid(BluetoothDevice device, UUID[] uuid) {
			boolean bRet = false;
			
			synchronized (this) {
				if (mFetchingDevice == null || device == null) {
					return bRet;
				}
				bRet = true;
				if (!mFetchingDevice.equals(device)) {
					return bRet;
				}
				
				// Clearing mFetchingDevice makes further ACTION_UUID broadcasts return false until
				// the next fetch starts.
				mFetchingDevice = null;
				mFetchedUuidInfo = new UuidInfo(device, uuid);
				notifyAll();
			}
			
			return bRet;
		}

		/**
		 * Copy of one SDP result; a null or empty UUID list is stored as null, which isMatch()
		 * rejects.
		 */
		private class UuidInfo{
			private BluetoothDevice mDevice;
			private UUID[] mUuid;
			
			UuidInfo(BluetoothDevice device, UUID[] uuid) {
				mDevice = device;
				if (uuid == null || uuid.length == 0) {
					mUuid = null;
				} else {
					mUuid = new UUID[uuid.length];
					System.arraycopy(uuid, 0, mUuid, 0, uuid.length);
				}
			}
		}

		@Override
		protected void finalize() {
			cancel();
		}
		
		/**
		 * The flag ends the loop between devices and the interrupt wakes a wait() for UUIDs;
		 * join() waits for the scan to finish before the executor stops.
		 */
		public void cancel() {
			mExit.set(true);
			interrupt();
			try {
				join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mService.shutdownNow();
		}
		
		/**
		 * Whatever ended the scan, discovery is marked INACTIVATED; mFoundNodes is kept for
		 * getDetectedDeviceInfoList().
		 */
		@Override
		public void run() {
			if (!scan()) {
			}
			mService.shutdownNow();
			mDiscoveryState = DiscoveryState.INACTIVATED;
        }
		
		private boolean scan() {
			boolean bRet = false;
			
			// If adapter discovery is still running, nothing is scanned and false is returned.
			if (mBluetoothAdapter.isDiscovering()) {
				return bRet;
			}
			bRet = true;
			
			// Ends on cancel() or when popScanDevice() returns null; failures of single devices
			// are ignored.
			while (!mExit.get()){
				BluetoothDevice device = popScanDevice();
				if (device == null) {
					break;
				}
				if (!scan(device)) {
			    }
			}
			
			return bRet;
		}
		
		/**
		 * Returns the next device offering both configured UUIDs, or null when no fetch can start,
		 * a UUID wait times out, or the thread is interrupted.
		 */
		private BluetoothDevice popScanDevice() {
			BluetoothDevice returnDevice = null;
			
			for(;;) {
				boolean isFetch = false;
				
				synchronized (this) {
					Terminal:
					{	
						// The first device whose SDP fetch starts is taken; devices whose
						// fetchUuidsWithSdp() returns false stay in the set and are tried again on
						// the next pass.
						for (BluetoothDevice device: mFoundDevices) {
							if (!device.fetchUuidsWithSdp()) { 
							    continue;
							}
							
							mFetchingDevice = device;
							mFetchedUuidInfo = null;
							// Removing inside the for-each is followed at once by leaving the
							// loop, so the iterator is never advanced after the change.
							mFoundDevices.remove(device);
							isFetch = true;
							break Terminal;
						}
						isFetch = false;
					}
					if (!isFetch) {
						break;
					}

					// wait() releases the monitor so pushUuid() can store the result and
					// notifyAll(); if the timeout passes with no result, mFetchedUuidInfo stays
					// null and null is returned.
					try {
						// Wait for the UUIDs fetched by SDP
						wait(mConfig.mScanWaitTimeoutMs);
					} catch (InterruptedException e) {
						return returnDevice;
					}
					
					// A non-matching result moves on to the next device via continue; a matching
					// one is returned.
					if (mFetchedUuidInfo != null) {
						if (isMatch(mFetchedUuidInfo)) {
							if (mFetchedUuidInfo.mDevice != null) {
					    		returnDevice = mFetchedUuidInfo.mDevice;
							}
					    } else{
					    	continue;
					    }
					}
				}
				return returnDevice;	
			}
			
			return returnDevice;		
		}
		
		/**
		 * Skips devices already in mFoundNodes, then connects on the control UUID, reads the
		 * advertisement and records it; the socket is closed in finally.
		 */
		private boolean scan(BluetoothDevice device) {
			boolean bRet = false;
			
			if (device == null) {
				return bRet;
			}
	
			synchronized (mFoundNodes) {
				for (DeviceInfo deviceInfo: mFoundNodes) {
					if (deviceInfo.getDevice() == null) {
						continue;
					}
					if (deviceInfo.getDevice().equals(device)){
						return bRet;
					}
				}
			}
			
			BluetoothSocket connectSocket = null;
			try {
				connectSocket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(mConfig.getControlConnectionUuid()));
				
				// Closes the socket to abort a connection attempt that takes too long
				class Task implements Runnable {
					private BluetoothSocket mSocket;

					Task(BluetoothSocket socket) {
						mSocket = socket;
					}

					@Override
					public void run() {
						try {
							mSocket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				
				// If connect() still blocks after 3000 ms the task closes the socket, which aborts
				// the connect with an exception.
				mFuture = mService.schedule(new Task(connectSocket), CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS);

		        connectSocket.connect();

		        // cancel(false) succeeds only if the timeout task has not started, so only a
		        // connection that beat the timeout goes on to read the advertisement.
		        if (mFuture.cancel(false)) {
		        	DatagramBluetoothSocket advertiseSocket = new DatagramBluetoothSocket(connectSocket);
		        	DeviceInfo deviceInfo = recvAdvertise(advertiseSocket);
		        	
					if (deviceInfo != null) {
						synchronized (mFoundNodes) {
							mFoundNodes.add(deviceInfo);
						}
						bRet = true;
					}
		        }
	        } catch (Throwable t) {
	        	t.printStackTrace();
	        } finally {
	        	if (connectSocket != null) {
		        	try {
						connectSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
	        	}
	        }
			
			return bRet;
		}
	
		/**
		 * A device matches only if its SDP list holds both the control and the data UUID, each
		 * compared through isEqual().
		 */
		private boolean isMatch(UuidInfo uuidInfo) {
			boolean bRet = false;
			
			if (uuidInfo == null || uuidInfo.mDevice == null || uuidInfo.mUuid == null) {
				return bRet;
			}
			bRet = true;
			
			boolean matchControl = false;
			boolean matchData = false;
			// Stops as soon as both are found; remaining UUIDs are not examined.
			for (UUID uuid: uuidInfo.mUuid) {
				if (!matchControl &&  isEqual(uuid, UUID.fromString(mConfig.getControlConnectionUuid()))) {
					matchControl = true;
					if (matchData) {
						break;
					}
				}
				
				if (!matchData &&  isEqual(uuid, UUID.fromString(mConfig.getDataConnectionUuid()))) {
					matchData = true;
					if (matchControl) {
						break;
					}
				}
			}
			
			if (matchControl && matchData) {
				bRet = true;
			} else {
				bRet = false;
			}
			
			return bRet;
		}
	}

	// Compares UUIDs, also accepting the byte-reversed form of lhs
	private boolean isEqual(UUID lhs, UUID rhs) {
		// Equal UUIDs return true at once; otherwise the 16 bytes of lhs are reversed and compared
		// again.
		if (!lhs.equals(rhs)) {
		    ByteBuffer bbuf = ByteBuffer.allocate(16);

		    // Most significant half first, so arr[0] is the top byte of the UUID.
		    bbuf.putLong(lhs.getMostSignificantBits());
		    bbuf.putLong(lhs.getLeastSignificantBits());
 		        
		    byte[] arr = bbuf.array();
		    
		    // Swaps arr[i] and arr[15 - i] with three XORs for i from 0 to 7; bytes 00 01 ... 0F
		    // become 0F 0E ... 00.
		    for (int i=0; i < arr.length/2; i++) {
		    	arr[i] ^= arr[arr.length-i-1];
		    	arr[arr.length-i-1] ^= arr[i];
		    	arr[i] ^= arr[arr.length-i-1];
		    }

		    // rewind() returns to position 0 so the two getLong() calls read the reversed bytes,
		    // most significant half first.
		    bbuf.rewind();
		    UUID rlhs = new UUID(bbuf.getLong(), bbuf.getLong());
		    		    
		    if (!rlhs.equals(rhs)) {
		    	return false;
		    }
		}
		
		return true;
	}
	
	/**
	 * This class is designed for matching devices.
	 */
	public static class DeviceInfo {
		/**
		 * The remote device; connection lookups and equality compare on it.
		 */
		private BluetoothDevice mDevice;
		private String mId;
		/**
		 * Raw map parsed from the advertisement JSON; null when the peer sent no attributes.
		 */
		private Map mAttribute;
		
		private DeviceInfo(BluetoothDevice device, String id, Map attribute) {
			mDevice = device;
			mId = id;
			mAttribute = attribute;
		}
		
		/**
		 * Get ID of the device which match.
		 * 
		 * @return ID of the device
		 */
		public String getId() {
			return mId;
		}

		/**
		 * Get attribute of the device which match.
		 * 
		 * @return Attributes of the device
		 */
		public Map<String, String> getAttribute() {
			return mAttribute;
		}
		
		private BluetoothDevice getDevice() {
			return mDevice;
		}

		/**
		 * Two DeviceInfo objects are equal when device, id and attributes are each equal or both
		 * null; a non-DeviceInfo argument falls back to Object identity.
		 */
		@Override
		public boolean equals(Object o) {
			boolean equal = true;
			
			if (o == null) {
				return false;
			}
			
			if (!(o instanceof DeviceInfo)) {
				equal = super.equals(o);
			} else {
				DeviceInfo compareInfo = (DeviceInfo)o;
				
				if (mDevice == null) {
					if (compareInfo.mDevice != null) {
						equal = false;
					}
				} else if (!mDevice.equals(compareInfo.mDevice)) {
					equal = false;
				}
				
				if (mId == null) {
					if (compareInfo.mId != null) {
						equal = false;
					}
				} else if (!mId.equals(compareInfo.mId)) {
					equal = false;
				}
				
				if (mAttribute == null) {
					if (compareInfo.mAttribute != null) {
						equal = false;
					}
				} else if (!mAttribute.equals(compareInfo.mAttribute)) {
					equal = false;
				}
			}
			
			return equal;
		}

		/**
		 * Sum of the three field hashes, with 0 for null, so equal objects hash alike as the
		 * HashSet of found nodes needs.
		 */
		@Override
		public int hashCode() {
			return ((mDevice == null ? 0 : mDevice.hashCode()) +
					(mId == null ? 0 : mId.hashCode()) +
					(mAttribute == null ? 0 : mAttribute.hashCode()));
		}
	}
	
	/**
	 * This class is used to specify parameters designated in order to link creation.
	 */
	public static class Config {
		private String mServiceId;
		private String mId;
		private Map mAttribute;
		private String mControlConnectionUuid;
		private String mDataConnectionUuid;
		
		/**
		 * Milliseconds recvAdvertise() waits for a frame and AdvertiseThread holds a control
		 * socket open.
		 */
		private int mAdvertiseTimeoutMs = 1000;
		/**
		 * Milliseconds popScanDevice() waits for one device's SDP result.
		 */
		private int mScanWaitTimeoutMs = 10000;
		
		public void setServiceId(String serviceId) {
			mServiceId = serviceId;
		}

		public String getServiceId() {
			return mServiceId;
		}

		public void setId(String id) {
			mId = id;
		}
		
		public String getId() {
			return mId;
		}

		/**
		 * Attributes are sent as JSON by sendAdvertise(), so a peer reads them back as a string
		 * map.
		 */
		public void setAttribute(String key, String value) {
			if (mAttribute == null) {
				mAttribute = new HashMap<String, String>();
			}
			
			((Map<String, String>)mAttribute).put(key, value);
		}
		
		public Map<String, String> getAttribute() {
			return mAttribute;
		}
		
		public void setControlConnectionUuid(String uuid) {
			mControlConnectionUuid = uuid;
		}

		public String getControlConnectionUuid() {
			return mControlConnectionUuid;
		}
		
		public void setDataConnectionUuid(String uuid) {
			mDataConnectionUuid = uuid;
		}

		public String getDataConnectionUuid() {
			return mDataConnectionUuid;
		}
		
		public void setAdvertiseTimeoutMs(int timeout) {
			mAdvertiseTimeoutMs = timeout;
		}

		public int getAdvertiseTimeoutMs() {
			return mAdvertiseTimeoutMs;
		}
		
		/**
		 * Only presence is checked: the four strings must be non-empty; the UUID strings are
		 * parsed later by UUID.fromString, which throws IllegalArgumentException on malformed
		 * text.
		 */
		private boolean isValid() {
			if ((mServiceId           == null) || mServiceId.isEmpty() 			||
				(mId                  == null) || mId.isEmpty() 					||
				(mControlConnectionUuid == null) || mControlConnectionUuid.isEmpty()	||
				(mDataConnectionUuid      == null) || mDataConnectionUuid.isEmpty()			) {
				return false;
			}
			
			return true;
		}
	}
}
