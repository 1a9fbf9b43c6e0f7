package jp.obririx.peerlink.btc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receiver class of switching setting of BluetoothClassic device.
 */
public class BluetoothSwitch extends Activity 
{
	/**
	 * This intent key is for putting of switching setting.
	 */
	public static final String BLUETOOTH_SWITCH = "BLUETOOTH_SWITCH";

	/**
	 * The value of this key means turning on switching of BluetoothClassic device.
	 */
	public static final int BLUETOOTH_DEVICE_ON = 0;

	/**
	 * The value of this key means turning off switching of BluetoothClassic device.
	 */
	public static final int BLUETOOTH_DEVICE_OFF = 1;

	/**
	 * The value of this key means turning on switching to be visible from remote devices of
	 * BluetoothClassic device.
	 */
	public static final int BLUETOOTH_DISCOVERABLE_MODE_ON = 2;

	/**
	 * The value of this key means turning off switching to be visible from remote devices of
	 * BluetoothClassic device.
	 */
	public static final int BLUETOOTH_DISCOVERABLE_MODE_OFF = 3;
	
	/**
	 * Returned when the extra is missing. It matches no request, so the activity just finishes.
	 */
	private static final int ERROR = -1;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) 
	{    	
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		// The request value is also used as the request code, which is how onActivityResult tells
		// the two system prompts apart.
		int request = i.getIntExtra(BLUETOOTH_SWITCH, ERROR);
		if (request == BLUETOOTH_DEVICE_ON)
		{
			Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBluetooth, request);
		}
		else if (request == BLUETOOTH_DEVICE_OFF)
		{
			// The OFF requests close the activity without changing Bluetooth state and without a
			// broadcast.
			finish();
		}
		else if (request == BLUETOOTH_DISCOVERABLE_MODE_ON)
		{
			Intent discoverableEnableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
	        // A duration of 0 asks for discoverability with no timeout.
	        discoverableEnableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
	        startActivityForResult(discoverableEnableIntent, request);
		}
		else if (request == BLUETOOTH_DISCOVERABLE_MODE_OFF)
		{
			finish();
		}
		else
		{
			finish();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
		if (requestCode == BLUETOOTH_DEVICE_ON)
		{
			String action;
			if (resultCode == Activity.RESULT_OK)
			{
				action = BluetoothClassic.BLUETOOTH_DEVICE_ENABLED;
			}
			else
			{
				action = BluetoothClassic.BLUETOOTH_DEVICE_DISABLED;
			}
			Intent i = new Intent(action);
			// Each handled result sends exactly one broadcast and then closes the activity.
			sendBroadcast(i);
	        finish();
		}
		else if (requestCode == BLUETOOTH_DISCOVERABLE_MODE_ON)
		{
			String action;
			// The discoverable prompt reports a duration, not RESULT_OK, when accepted, so only
			// RESULT_CANCELED counts as refusal.
			if (resultCode != Activity.RESULT_CANCELED)
			{
				action = BluetoothClassic.BLUETOOTH_DISCOVERABLE_MODE_ENABLED;
			}
			else
			{
				action = BluetoothClassic.BLUETOOTH_DISCOVERABLE_MODE_DISABLED;
			}
			Intent i = new Intent(action);
			sendBroadcast(i);
	        finish();
		}
    }
}
