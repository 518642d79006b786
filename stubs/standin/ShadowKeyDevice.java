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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class ShadowKeyDevice extends ShadowBluetoothDevice {

	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		// a new socket for each connection (the shadow that this extends hands out one for all)
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket link = shadowOf(socket);
		// Picks the key by device name (a null name becomes "null"), whereas Android ties the
		// socket to the device's address.
		KeyStandIn key = KeyStandIn.BY_NAME.get(String.valueOf(getName()));
		if (key == null || key.outOfReach)
			socket.close(); // so that connect() fails
		else
			key.serve(link.getOutputStreamSink(), link.getInputStreamFeeder());
		return socket;
	}
}
