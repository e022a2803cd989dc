/*
 * Wraps one GATT connection as a bound service: a client gets it through getService on the binder
 * from onBind, sets type, auto-connect and log writer, then calls connect. The GATT callback
 * drives the rest: a connection triggers service discovery, and the client can then start
 * notifications or read and write characteristics, with incoming values passing through data(),
 * which decodes the bytes and broadcasts them. The gatt field is the single connection; connect
 * and close replace and clear it, and onDestroy closes it.
 */
package com.cyratia.share.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Connects to one Bluetooth LE device over GATT and broadcasts, to this package only, what
 * happens: ACTION_CONNECTED, ACTION_SERVICES_DISCOVERED, ACTION_DATA_AVAILABLE, ACTION_DISCONNECTED
 * and ACTION_ERROR, each with EXTRA_ID (the connect id) and EXTRA_TYPE (the type set). For data,
 * EXTRA_DATA holds the characteristic's first 8 uuid characters and its decoded values, space
 * separated, and EXTRA_BYTES the raw bytes in hex.
 */
@SuppressWarnings({"deprecation", "MissingPermission"})
public class BluetoothLeService extends Service
{
    // Receives every log line, including those written from inside the GATT callbacks.
    public interface LogWriter { void write(String text); }

    // The Client Characteristic Configuration descriptor; writing it tells the device to send
    // notifications or indications.
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // type and connect_id are copied into every broadcast so receivers can tell which connection
    // sent it.
    String type = "any";
    boolean auto_connect = false;
    LogWriter log_writer = null;
    int connect_id = 0;
    BluetoothGatt gatt = null;

    class LocalBinder extends Binder
    {
        BluetoothLeService getService() { return BluetoothLeService.this; }
    }

    final IBinder binder = new LocalBinder();

    /** The service behind a binder from onBind, or null for another binder. */
    public static BluetoothLeService getService(IBinder binder)
    {
        // Only a LocalBinder made by this class gives the service back.
        return (binder instanceof LocalBinder) ? ((LocalBinder) binder).getService() : null;
    }

    @Override public IBinder onBind(Intent intent) { return binder; }

    @Override public void onDestroy()
    {
        close();
        super.onDestroy();
    }

    public void setType(String type) { this.type = type; }

    public void setAutoConnect(boolean auto_connect) { this.auto_connect = auto_connect; }

    public void setLogWriter(LogWriter writer) { log_writer = writer; }

    void log(String text)
    {
        if (log_writer != null) log_writer.write(text);
    }

    void broadcast(String action, String name, String addr, String data, String bytes)
    {
        Intent intent = new Intent(action);
        // Setting the package keeps the broadcast inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra("EXTRA_ID", connect_id);
        intent.putExtra("EXTRA_TYPE", type);
        if (name != null) intent.putExtra("EXTRA_NAME", name);
        if (addr != null) intent.putExtra("EXTRA_ADDR", addr);
        if (data != null) intent.putExtra("EXTRA_DATA", data);
        if (bytes != null) intent.putExtra("EXTRA_BYTES", bytes);
        sendBroadcast(intent);
    }

    void error(String text)
    {
        log(text);
        broadcast("ACTION_ERROR", null, null, text, null);
    }

    public boolean connect(String address, int id)
    {
        // The id is stored before any check, so even a failed connect changes the id that later
        // broadcasts carry.
        connect_id = id;
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = (manager == null) ? null : manager.getAdapter();
        if (adapter == null || address == null)
        {
            log("Bluetooth adapter not available");
            return false;
        }
        // Closing first keeps at most one connection; if connectGatt then throws, gatt stays null
        // and false is returned.
        close();
        try {
            gatt = adapter.getRemoteDevice(address).connectGatt(this, auto_connect, callback);
        } catch (Exception e) {
            log(e.toString());
        }
        log("connect " + address + ((gatt == null) ? ": failed" : ""));
        return gatt != null;
    }

    public void disconnect()
    {
        if (gatt != null) gatt.disconnect();
    }

    public void close()
    {
        if (gatt != null) gatt.close();
        gatt = null;
    }

    public List<BluetoothGattService> getSupportedGattServices()
    {
        return (gatt == null) ? null : gatt.getServices();
    }

    /** Enables notification, or indication where the characteristic only indicates. */
    public void startNotification(BluetoothGattCharacteristic c)
    {
        if (gatt == null) return;
        if (!gatt.setCharacteristicNotification(c, true))
            log("setCharacteristicNotification failed: " + c.getUuid());
        BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null) return;
        // Notification is used whenever the characteristic offers it; indication only when the
        // notify bit is clear.
        boolean indicate = (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0;
        descriptor.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                                     : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // The descriptor is written even when setCharacteristicNotification failed, since that
        // failure is only logged.
        gatt.writeDescriptor(descriptor);
    }

    public void readCharacteristic(BluetoothGattCharacteristic c)
    {
        if (gatt != null) gatt.readCharacteristic(c);
    }

    public void writeCharacteristic(BluetoothGattCharacteristic c, byte[] bytes)
    {
        if (gatt == null) return;
        c.setValue(bytes);
        if (!gatt.writeCharacteristic(c))
            log("writeCharacteristic failed: " + c.getUuid());
    }

    // Little-endian unsigned 16 bits from v[i] and v[i+1]: {0x34, 0x12} gives 0x1234 = 4660.
    static int uint16(byte[] v, int i) { return (v[i] & 0xff) | (v[i + 1] & 0xff) << 8; }

    /** The characteristic's first 8 uuid characters and its values, as the class comment says. */
    static String decode(String uuid, byte[] v)
    {
        String data = uuid.substring(0, 8);
        // An empty array gives flags 0, but the branches below still index into it and then throw,
        // which data() reports.
        int flags = (v.length > 0) ? v[0] & 0xff : 0;
        // Example: bytes 0x16 0x48 have flag bit 0 clear, so the value is the single byte 0x48 and
        // the result is "00002a37 72".
        if (uuid.startsWith("00002a37"))        // heart rate: bpm, 16 bits with flag bit 0
            return data + " " + (((flags & 1) != 0) ? uint16(v, 1) : v[1] & 0xff);
        if (uuid.startsWith("00002a19"))        // battery level: %
            return data + " " + (v[0] & 0xff);
        // The short cast makes the 16 bits at offset 2 signed: 0xFF 0xFF gives -1.
        if (uuid.startsWith("00002a63"))        // cycling power: W
            return data + " " + (short) uint16(v, 2);
        if (uuid.startsWith("00002a5b"))        // CSC: wheel revolutions and time, crank revolutions and time
        {
            int i = 1;
            if ((flags & 1) != 0) {
                // The wheel count is 32 bits from two uint16 halves; the long casts keep a high
                // half of 0x8000 or more from turning the sum negative.
                data += " " + ((long) uint16(v, i) | (long) uint16(v, i + 2) << 16) + " " + uint16(v, i + 4);
                i += 6;
            }
            if ((flags & 2) != 0)
                data += " " + uint16(v, i) + " " + uint16(v, i + 2);
            return data;
        }
        if (uuid.startsWith("00002ad2"))        // indoor bike: speed km/h, cadence rpm, power W
        {
            // These flags are 16 bits; bit 0 clear means speed is present, while bits 1, 3, 4 and
            // 5 only skip 2, 2, 3 and 2 bytes. Example: bytes 44 00 E8 03 B4 00 C8 00 give speed
            // 1000 × 0.01 = "10.00", cadence 180 × 0.5 = "90.0" and power 200, so "00002ad2 10.00
            // 90.0 200".
            flags = uint16(v, 0);
            int i = 2;
            if ((flags & 1) == 0) { data += String.format(Locale.US, " %.2f", uint16(v, i) * 0.01); i += 2; }
            if ((flags & 2) != 0) i += 2;
            if ((flags & 4) != 0) { data += String.format(Locale.US, " %.1f", uint16(v, i) * 0.5); i += 2; }
            if ((flags & 8) != 0) i += 2;
            if ((flags & 16) != 0) i += 3;
            if ((flags & 32) != 0) i += 2;
            if ((flags & 64) != 0) data += " " + (short) uint16(v, i);
            return data;
        }
        // Any other characteristic lists each byte as an unsigned decimal: 0x01 0xFF gives " 1
        // 255".
        for (byte b : v)
            data += " " + (b & 0xff);
        return data;
    }

    void data(BluetoothGattCharacteristic c, byte[] value)
    {
        // Hex of the raw bytes, two upper-case digits each: {0x0A, 0xFF} gives "0x0AFF".
        String bytes = "0x";
        for (byte b : value)
            bytes += String.format("%02X", b);
        String data;
        try {
            data = decode(c.getUuid().toString(), value);
        } catch (IndexOutOfBoundsException e) {
            error("short data " + bytes + " from " + c.getUuid());
            return;
        }
        broadcast("ACTION_DATA_AVAILABLE", null, null, data, bytes);
    }

    final BluetoothGattCallback callback = new BluetoothGattCallback()
    {
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state)
        {
            // A failed status is reported but the state is still handled below, so a disconnect
            // after an error also broadcasts ACTION_DISCONNECTED.
            if (status != BluetoothGatt.GATT_SUCCESS)
                error("GATT status " + status);
            if (state == BluetoothProfile.STATE_CONNECTED)
            {
                log("GATT connected");
                broadcast("ACTION_CONNECTED", g.getDevice().getName(), g.getDevice().getAddress(), null, null);
                // Discovery reports back in onServicesDiscovered, which broadcasts
                // ACTION_SERVICES_DISCOVERED.
                g.discoverServices();
            }
            else if (state == BluetoothProfile.STATE_DISCONNECTED)
            {
                log("GATT disconnected");
                broadcast("ACTION_DISCONNECTED", null, g.getDevice().getAddress(), null, null);
            }
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
                broadcast("ACTION_SERVICES_DISCOVERED", null, null, null, null);
            else
                error("service discovery: status " + status);
        }

        // The platform calls either this overload with the value or the older one below; both end
        // in data().
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value)
        {
            data(c, value);
        }

        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c)
        {
            data(c, c.getValue());
        }

        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS) data(c, value);
            else error("read " + c.getUuid() + ": status " + status);
        }

        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status)
        {
            // Forwards to the overload with the value so both read paths share the status check.
            onCharacteristicRead(g, c, c.getValue(), status);
        }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status)
        {
            // Write results are only logged, never broadcast.
            log("write " + c.getUuid().toString().substring(0, 8) + ": status " + status);
        }
    };
}
