package jp.obririx.peerlink.btc;

import static jp.obririx.TestSupport.field;
import static jp.obririx.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Collections;
import java.util.concurrent.Callable;

import jp.obririx.NativeLibLoader;
import jp.obririx.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** J9: a Bluetooth peer link between this app and a remote peer, which the test plays. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothClassicTest {
	private BluetoothAdapter adapter;
	private NativeLibLoader activity;
	private BluetoothClassic.Config config;

	@Before
	public void setUp() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		activity = TestSupport.launch();
		config = new BluetoothClassic.Config();
		config.setServiceId("pesam");
		config.setId("peerA");
		config.setAttribute("team", "blue");
		config.setControlConnectionUuid("00001101-0000-1000-8000-00805f9b34fb");
		config.setDataConnectionUuid("00001102-0000-1000-8000-00805f9b34fb");
	}

	/** Answers the request that BluetoothSwitch makes of the system, and returns the switch. */
	private Activity answerSwitch(int resultCode) {
		Intent switchIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(BluetoothSwitch.class.getName(), switchIntent.getComponent().getClassName());
		Activity bluetoothSwitch = Robolectric.buildActivity(BluetoothSwitch.class, switchIntent).create().get();
		Intent request = shadowOf(bluetoothSwitch).getNextStartedActivityForResult().intent;
		shadowOf(bluetoothSwitch).receiveResult(request, resultCode, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(bluetoothSwitch.isFinishing());
		return bluetoothSwitch;
	}

	private static ShadowBluetoothSocket peerConnects(Object thread, String address) {
		BluetoothServerSocket server = (BluetoothServerSocket) field(thread, "mSocket");
		BluetoothSocket socket = shadowOf(server).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
		return shadowOf(socket);
	}

	private static byte[] readFrame(ShadowBluetoothSocket socket) throws Exception {
		final DataInputStream in = new DataInputStream(socket.getOutputStreamSink());
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return in.available() >= 2;
			}
		});
		byte[] data = new byte[in.readUnsignedShort()];
		in.readFully(data);
		return data;
	}

	private static void writeFrame(ShadowBluetoothSocket socket, byte[] data) throws Exception {
		DataOutputStream out = new DataOutputStream(socket.getInputStreamFeeder());
		out.writeShort(data.length);
		out.write(data);
		out.flush();
	}

	/** A link that Bluetooth already lets others find, listening for peers. */
	private BluetoothClassic discoverableLink() {
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		BluetoothClassic link = new BluetoothClassic(config, activity);
		assertTrue(link.startDiscoverableMode());
		return link;
	}

	/** The peer sends its record, and the game polls accept() each frame until it takes the peer. */
	private static BluetoothClassic.DeviceInfo acceptPeer(final BluetoothClassic link, ShadowBluetoothSocket peer, String record) throws Exception {
		writeFrame(peer, record.getBytes());
		final BluetoothClassic.DeviceInfo[] accepted = new BluetoothClassic.DeviceInfo[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return (accepted[0] = link.accept()) != null;
			}
		});
		return accepted[0];
	}

	@Test
	public void theSwitchEnablesBluetoothAndDiscoverability() {
		shadowOf(adapter).setEnabled(false);
		BluetoothClassic link = new BluetoothClassic(config, activity);
		assertEquals(BluetoothClassic.DeviceState.ACTIVATING, link.getDeviceState());
		answerSwitch(Activity.RESULT_OK);
		assertEquals(BluetoothClassic.DeviceState.ACTIVATED, link.getDeviceState());

		assertTrue(link.startDiscoverableMode());
		assertEquals(BluetoothClassic.DiscoverableState.ACTIVATING, link.getDiscoverableState());
		answerSwitch(300);
		assertEquals(BluetoothClassic.DiscoverableState.ACTIVATED, link.getDiscoverableState());
		link.destruct();
		assertEquals(BluetoothClassic.DeviceState.UNSUPPORTED, link.getDeviceState());
	}

	@Test
	public void peersExchangeAdvertisesAndFramedData() throws Exception {
		final BluetoothClassic link = discoverableLink();
		assertEquals(BluetoothClassic.DiscoverableState.ACTIVATED, link.getDiscoverableState());

		// A scanning peer reads this side's advertise record.
		ShadowBluetoothSocket scanner = peerConnects(field(link, "mAdvertiseThread"), "00:11:22:33:44:66");
		assertEquals("\u0005peerA{\"team\":\"blue\"}", new String(readFrame(scanner)));

		// The peer connects for data and sends its own record first.
		ShadowBluetoothSocket peer = peerConnects(field(link, "mListenThread"), "00:11:22:33:44:55");
		final BluetoothClassic.DeviceInfo info = acceptPeer(link, peer, "\u0005peerB{\"team\":\"red\"}");
		assertEquals("peerB", info.getId());
		assertEquals(Collections.singletonMap("team", "red"), info.getAttribute());
		assertEquals(BluetoothClassic.ConnectionState.ESTABLISHED, link.getConnectionState(info));

		assertTrue(link.send(info, "hello".getBytes()));
		assertArrayEquals("hello".getBytes(), readFrame(peer));
		writeFrame(peer, "abc".getBytes());
		final byte[][] received = new byte[1][];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return (received[0] = link.recv(info)) != null;
			}
		});
		assertArrayEquals("abc".getBytes(), received[0]);

		assertFalse(link.send(info, new byte[0]));
		assertFalse(link.send(info, new byte[1501]));
		assertTrue(link.send(info, new byte[1500]));
		assertFalse(link.send(null, "x".getBytes()));
		assertTrue(link.close(info));
		assertFalse(link.send(info, "x".getBytes()));
		assertEquals(BluetoothClassic.ConnectionState.CLOSED, link.getConnectionState(info));
		link.destruct();
	}

	@Test
	public void eachPeerGetsTheFirstMessageAndACloseDuringASendCrashesNothing() throws Exception {
		final BluetoothClassic link = discoverableLink();
		ShadowBluetoothSocket peer = null;
		BluetoothClassic.DeviceInfo info = null;
		for (int i = 0; i < 20; i++) {
			if (info != null) {
				// The game ends the last link with one more message, and a frame (16 ms) passes.
				assertTrue(link.send(info, "last".getBytes()));
				assertTrue(link.close(info));
				Thread.sleep(16);
			}
			peer = peerConnects(field(link, "mListenThread"), String.format("00:11:22:33:45:%02d", i));
			info = acceptPeer(link, peer, "\u0005peerB{}");
			// The game sends as soon as the peer is accepted.
			assertTrue(link.send(info, "first".getBytes()));
			assertArrayEquals("first".getBytes(), readFrame(peer));
		}
		final BluetoothClassic.DeviceInfo last = info;

		// A send waits on the peer's full pipe while a frame too large to receive makes the link close itself.
		final Thread sendThread = (Thread) field(field(link, "mConnectionThreadController"), "mSendThread");
		final Throwable[] crash = new Throwable[1];
		sendThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable e) {
				crash[0] = e;
			}
		});
		assertTrue(link.send(last, new byte[1500]));
		writeFrame(peer, new byte[2048]);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return link.getConnectionState(last) == BluetoothClassic.ConnectionState.CLOSED;
			}
		});
		assertEquals(1500, readFrame(peer).length);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !sendThread.isAlive();
			}
		});
		assertEquals(null, crash[0]);
		link.destruct();
	}

	@Test
	public void anAdvertiseCountsTheIdInBytesAndOneTooLargeIsNotSent() throws Exception {
		config.setId("\u9078\u624b");
		BluetoothClassic link = discoverableLink();
		Object advertiser = field(link, "mAdvertiseThread");
		assertEquals("\u0006\u9078\u624b{\"team\":\"blue\"}", new String(readFrame(peerConnects(advertiser, "00:11:22:33:44:66")), "UTF-8"));

		config.setAttribute("bio", new String(new char[1500]).replace('\0', 'x'));
		final ShadowBluetoothSocket refused = peerConnects(advertiser, "00:11:22:33:44:77");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "CLOSED".equals(String.valueOf(field(refused, "state")));
			}
		});
		// The advertiser still serves the next scanner.
		config.getAttribute().remove("bio");
		final ShadowBluetoothSocket next = peerConnects(advertiser, "00:11:22:33:44:88");
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return next.getOutputStreamSink().available() > 0;
			}
		});
		link.destruct();
	}

	@Test
	public void aDeviceFoundInAScanIsProbed() throws Exception {
		shadowOf(adapter).setEnabled(true);
		BluetoothClassic link = new BluetoothClassic(config, activity);
		assertTrue(link.startDiscovery());
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		shadowOf(Looper.getMainLooper()).idle();
		final BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:99");
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		adapter.cancelDiscovery();
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(device).getFetchUuidsWithSdpCount() == 1;
			}
		});
		link.destruct();
	}
}
