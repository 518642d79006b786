/*
 * Stand-in support: a Robolectric shadow of BluetoothDevice whose RFCOMM sockets are served by the
 * key stand-in (KeyStandIn) that carries the device's name. A key out of reach fails to connect.
 * Given to Robolectric with @Config(shadows = ShadowKeyDevice.class).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class ShadowKeyDevice extends ShadowBluetoothDevice {

	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
		ShadowBluetoothSocket link = shadowOf(socket);
		KeyStandIn key = KeyStandIn.BY_NAME.get(String.valueOf(getName()));
		if (key == null || key.outOfReach)
			link.setConnectException(new IOException("device is out of reach"));
		else
			key.serve(link.getOutputStreamSink(), link.getInputStreamFeeder());
		return socket;
	}
}
