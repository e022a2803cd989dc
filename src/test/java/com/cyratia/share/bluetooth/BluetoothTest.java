/*
 * Robolectric tests of Bluetooth, its Le services, BluetoothLeService.decode and BluetoothScanner,
 * with shadow GATT, devices and LE scanner in place of a radio. Anonymous subclasses turn each
 * callback into a line in events, so the tests assert on the order and text of what was reported.
 * bind registers a set-up service for its intent, and connect drives the GATT through connection
 * and discovery. The tests then feed characteristic changes, broadcasts and scan results by hand.
 */
package com.cyratia.share.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest
{
    static final String ADDR = "00:11:22:33:44:55";

    /**
     * Field initialisers run for each test instance, so events starts empty in every test.
     */
    Application app = RuntimeEnvironment.getApplication();
    List<String> events = new ArrayList<>();

    static void waitFor(BooleanSupplier condition) throws Exception
    {
        // Polls up to 200 rounds of 10 ms, two seconds in all, idling the main looper so
        // broadcasts and posted callbacks are delivered. The last assert fails if the condition is
        // still false.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A Bluetooth of the type that writes down what it reports. */
    Bluetooth bluetooth(String type)
    {
        return new Bluetooth(app, type) {
            @Override public void update_device(String name, String addr, String status, String data) { events.add(status + " " + name + " " + addr); }
            // Null data is recorded as "clear", which a connect reports first.
            @Override public void update_data(String[] data) { events.add(data == null ? "clear" : String.join(" ", data)); }
            @Override public void handle_message(String message) { events.add(message); }
        };
    }

    /** Binds the type's service as Android would. */
    BluetoothLeService bind(Class<? extends BluetoothLeService> service_class)
    {
        BluetoothLeService service = Robolectric.setupService(service_class);
        Intent intent = new Intent(app, service_class);
        // Maps the intent to this service's binder, so a bindService for that intent reaches this
        // very instance and the test can read its gatt.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service_class), service.onBind(intent));
        return service;
    }

    static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int properties)
    {
        // Expands the eight-hex-digit prefix into a full 128-bit UUID on the base shown. It also
        // adds the client configuration descriptor that enabling notifications writes to.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid + "-0000-1000-8000-00805f9b34fb"), properties, 0);
        c.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CLIENT_CONFIG, 0));
        service.addCharacteristic(c);
        return c;
    }

    /** Connects bluetooth to a device that offers the services, as far as the discovery. */
    BluetoothGatt connect(Bluetooth bluetooth, BluetoothLeService service, BluetoothGattService... services) throws Exception
    {
        ShadowBluetoothDevice device = shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(ADDR));
        device.setName("Sensor");
        bluetooth.registerReceiver();
        bluetooth.connect(ADDR);
        // Waits until the service has opened its GATT before services are added to it.
        waitFor(() -> service.gatt != null);
        // Services are added before notifyConnection below, so they are present for discovery.
        for (BluetoothGattService s : services) {
            shadowOf(service.gatt).addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics())
                shadowOf(service.gatt).allowCharacteristicNotification(c);
        }
        shadowOf(service.gatt).notifyConnection(ADDR);
        shadowOf(Looper.getMainLooper()).idle();
        return service.gatt;
    }

    @Test public void heartRateSensor() throws Exception
    {
        BluetoothLeService service = bind(Bluetooth.HrateLeService.class);
        Bluetooth bluetooth = bluetooth("hrt");
        BluetoothGattService hrs = new BluetoothGattService(UUID.fromString(AllGattServices.HEART_RATE), 0);
        BluetoothGattCharacteristic hr = characteristic(hrs, "00002a37", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattService bas = new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), 0);
        BluetoothGattCharacteristic battery = characteristic(bas, "00002a19", BluetoothGattCharacteristic.PROPERTY_READ);
        battery.setValue(new byte[] { 85 });

        BluetoothGatt gatt = connect(bluetooth, service, hrs, bas);
        // Expects the exact order: the data clear, then connected, then available once discovery
        // has finished.
        assertEquals("[clear, connected Sensor " + ADDR + ", available Sensor " + ADDR + "]", events.toString());
        // Proves that notifications on the heart rate characteristic were switched on through its
        // client configuration descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, hr.getDescriptor(BluetoothLeService.CLIENT_CONFIG).getValue());

        // The battery characteristic is read after connecting and reported as its id and value,
        // 85.
        waitFor(() -> events.contains("00002a19 85"));
        // Feeds a notification straight into the GATT callback, as a device would send it.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, hr, new byte[] { 0, 72 });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00002a37 72", events.get(events.size() - 1));

        // a broadcast of an earlier connect is dropped
        int count = events.size();
        // bt_connect_id - 1 makes only the id stale, while type and data are those of a valid
        // report.
        app.sendBroadcast(new Intent("ACTION_DATA_AVAILABLE").putExtra("EXTRA_ID", bluetooth.bt_connect_id - 1)
                .putExtra("EXTRA_TYPE", "hrt").putExtra("EXTRA_DATA", "00002a37 99"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, events.size());

        // the link drops; connecting again unbinds the old service before it binds anew
        shadowOf(gatt).notifyDisconnection(ADDR);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.toString(), events.contains("disconnected Sensor " + ADDR));
        // The device name is empty after the disconnect.
        assertEquals("", bluetooth.getDeviceName());
        bluetooth.connect(ADDR);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        bluetooth.disconnect();
        // disconnect unbinds, leaving no connection.
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());

        // The bytes 0x0d, 0x18 after the leading 3, 3 reappear in reverse order as 180d in the
        // UUID's first group.
        assertEquals("0000180d-0000-0000-0000-000000000000", bluetooth.parseAdvertisingData(new byte[] { 3, 3, 0x0d, 0x18, 0 }));
    }

    @Test public void powerMeterControl() throws Exception
    {
        BluetoothLeService service = bind(Bluetooth.PowerLeService.class);
        Bluetooth bluetooth = bluetooth("pwr");
        // With no connection the write cannot go out, and the failure reaches handle_message with
        // the control's name.
        bluetooth.writeControl("Zero Offset", "0x0c");
        assertEquals("Zero Offset failed.", events.get(0));

        BluetoothGattService cps = new BluetoothGattService(UUID.fromString(AllGattServices.CYCLING_POWER), 0);
        characteristic(cps, "00002a63", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(cps, "00002a66", BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE);
        // Turned off before connecting, so the latest bytes written can only come from
        // writeControl below.
        bluetooth.setAutoControl(false);
        BluetoothGatt gatt = connect(bluetooth, service, cps);
        assertTrue(events.toString(), events.contains("available Sensor " + ADDR));
        bluetooth.writeControl("Zero Offset", "0x0c");
        // The hex text "0x0c" goes out as the single byte 0x0c.
        assertArrayEquals(new byte[] { 0x0c }, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test public void measurementsAreDecodedAsTheirFlagsGive()
    {
        String base = "-0000-1000-8000-00805f9b34fb";
        // The expected values read as little-endian fields chosen by the first byte: 0x2c + 1 ×
        // 256 = 300, and 0xfffb read as signed gives -5.
        assertEquals("00002a37 300", BluetoothLeService.decode("00002a37" + base, new byte[] { 1, 0x2c, 1 }));
        assertEquals("00002a63 -5", BluetoothLeService.decode("00002a63" + base, new byte[] { 0, 0, (byte) 0xfb, (byte) 0xff }));
        assertEquals("00002a5b 70000 1024 200 2048", BluetoothLeService.decode("00002a5b" + base,
                new byte[] { 3, 0x70, 0x11, 1, 0, 0, 4, (byte) 200, 0, 0, 8 }));
        // With 2 instead of 3 as the first byte, the first two values are absent and only the last
        // two remain.
        assertEquals("00002a5b 200 2048", BluetoothLeService.decode("00002a5b" + base, new byte[] { 2, (byte) 200, 0, 0, 8 }));
        assertEquals("00002ad2 25.50 90.0 200", BluetoothLeService.decode("00002ad2" + base,
                new byte[] { 0x44, 0, (byte) 0xf6, 9, (byte) 180, 0, (byte) 200, 0 }));
        assertEquals("00002ad2 250", BluetoothLeService.decode("00002ad2" + base,
                new byte[] { 0x71, 0, 1, 2, 3, 4, 5, (byte) 250, 0 }));
        assertEquals("0000fff6 1 255", BluetoothLeService.decode("0000fff6" + base, new byte[] { 1, (byte) 255 }));
    }

    static ScanResult result(String name, String addr, byte[] record)
    {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(addr);
        shadowOf(device).setName(name);
        // Builds a scan result with rssi -79 and the raw bytes parsed into a ScanRecord; the other
        // arguments stay fixed.
        return new ScanResult(device, 0, 1, 0, 255, 127, -79, 0, ScanRecord.parseFromBytes(record), 0);
    }

    ShadowBluetoothLeScanner leScanner()
    {
        return shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner());
    }

    @Test public void scannerReportsFilteredDevicesAndStops() throws Exception
    {
        List<String> log = new ArrayList<>();
        BluetoothScanner scanner = new BluetoothScanner(app) {
            @Override public void handleDevice(String name, String addr, int rssi, double dist) { events.add(String.format("%s %s %d %.2f", name, addr, rssi, dist)); }
            @Override public void handleStop(int count) { events.add("stop " + count); }
            @Override public void handleError(String msg) { events.add(msg); }
            @Override public void writeLog(String msg) { log.add(msg); }
        };
        // Sets a name filter; the later result whose name lacks it is not reported.
        scanner.setFilter(null, "Thermo", null);
        // Sets a 1200 ms timeout, after which handleStop reports the count, one here.
        scanner.setTimeout(1200);
        byte[] beacon = new byte[18];
        beacon[11] = 1; beacon[12] = (byte) 0x90; beacon[13] = 2; beacon[14] = 0; beacon[10] = 68;
        byte[] record = new byte[40];
        // The first 22 bytes are fixed elements, and the beacon array is copied in after them at
        // offset 22.
        System.arraycopy(new byte[] { 3, 3, 0x1a, 0x18, 13, 9, 'T', 'h', 'e', 'r', 'm', 'o', 'B', 'e', 'a', 'c', 'o', 'n', 21, (byte) 0xff, 0x10, 0 }, 0, record, 0, 22);
        System.arraycopy(beacon, 0, record, 22, 18);
        scanner.startScan();
        // with no scan filter the shadow scanner reports nothing: the results come as from the host
        scanner.scanCallback.onScanResult(1, result("ThermoBeacon", "AA:BB:CC:DD:EE:01", record));
        scanner.scanCallback.onScanResult(1, result("HRM", "AA:BB:CC:DD:EE:02", new byte[] { 4, 9, 'H', 'R', 'M' }));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the matching device is reported, with rssi -79 and the distance 3.16 that the
        // scanner derives from it.
        assertEquals("[ThermoBeacon AA:BB:CC:DD:EE:01 -79 3.16]", events.toString());
        assertTrue(log.toString(), log.contains("tmp: 25.0  hum: 32.0  bat: 2 %"));
        assertTrue(log.toString(), log.contains("UUID = 0000181a-0000-0000-0000-000000000000"));

        waitFor(() -> events.contains("stop 1"));

        scanner.startScan();
        // A failure code reaches handleError, with the code in the message.
        scanner.scanCallback.onScanFailed(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("BT-Scan failed: err = 2", events.get(events.size() - 1));
    }

    @Test public void scanAndConnectConnectsToTheAddress() throws Exception
    {
        Bluetooth bluetooth = bluetooth("hrt");
        // Two results share the name, and only the one with ADDR must be chosen.
        leScanner().addScanResult(result("HRM", "AA:BB:CC:DD:EE:02", new byte[] { 4, 9, 'H', 'R', 'M' }));
        leScanner().addScanResult(result("HRM", ADDR, new byte[] { 4, 9, 'H', 'R', 'M' }));
        bluetooth.scan_and_connect("HRM", ADDR, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ADDR, bluetooth.getConnectAddress());
        // A single service connection is bound, for the result whose address matched.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }
}
