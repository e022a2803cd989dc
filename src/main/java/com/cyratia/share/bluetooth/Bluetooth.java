/*
 * Manages one Bluetooth LE sensor connection for a type code ("hrt", "pwr", "cad", "tmp", "fit" or
 * "any"). It binds a BluetoothLeService, locates the wanted GATT characteristics by UUID prefix,
 * and turns the service's broadcast intents into calls on overridable hooks. The expected order is
 * registerReceiver, then connect (directly or through scan_and_connect); events then arrive in
 * sequence as CONNECTED, SERVICES_DISCOVERED and DATA_AVAILABLE. The characteristic fields are
 * shared state: scanCharacteristics fills them, and the receiver's thread, status, read and
 * writeControl later use them. Results leave the class only through handle_message, update_device,
 * update_data, writeLog and showToast, which are empty here.
 */
package com.cyratia.share.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cyratia.share.system.MyThread;

import java.util.List;

public class Bluetooth {
    final int UINT8 = BluetoothGattCharacteristic.FORMAT_UINT8;
    static String HEART_RATE_SERVICE = AllGattServices.HEART_RATE;
    static String CYCLING_POWER_SERVICE = AllGattServices.CYCLING_POWER;
    static String CYCLING_SPEED_AND_CADENCE = AllGattServices.CYCLING_SPEED_AND_CADENCE;
    static String ENVIRONMENTAL_SENSING = AllGattServices.ENVIRONMENTAL_SENSING;
    static String FITNESS_MACHINE = AllGattServices.FITNESS_MACHINE;
    Context context;
    String bt_type;
    BroadcastReceiver btReceiver = null;
    BluetoothLeService btLeService = null;
    /**
     * Each *_uuid field holds an 8-hex-digit lowercase prefix, compared with startsWith against
     * the characteristic's full UUID string; for example, "00002a37" matches
     * "00002a37-0000-1000-8000-00805f9b34fb". An empty prefix means that role is not searched for.
     */
    String bt_notify_uuid = "";
    String bt_notify_name = "";
    BluetoothGattCharacteristic bt_notify_characteristic = null;
    String bt_read_uuid = "";
    String bt_read_name = "";
    BluetoothGattCharacteristic bt_read_characteristic = null;
    String bt_battery_uuid = "";
    String bt_battery_name = "";
    BluetoothGattCharacteristic bt_battery_characteristic = null;
    String bt_control_uuid = "";
    String bt_control_name = "";
    BluetoothGattCharacteristic bt_control_characteristic = null;
    /**
     * When an init UUID is set, its characteristic is subscribed after each discovery. On the
     * first discovery after connect, bt_init_bytes are also written to it.
     */
    String bt_init_uuid = "";
    String bt_init_name = "";
    byte[] bt_init_bytes = null;
    BluetoothGattCharacteristic bt_init_characteristic = null;
    String bt_device_addr = "";
    String bt_device_name = "";
    String bt_connect_addr = "";
    String bt_connect_data = "";
    /**
     * Starts at the clock's milliseconds mod 1000 (0..999) and increases by one on each connect.
     * It is passed to the service's connect, and broadcasts carrying any other id are dropped, so
     * events from a replaced connection are ignored.
     */
    int bt_connect_id = 0;
    /**
     * Reset to 0 by connect and increased on each SERVICES_DISCOVERED that finds the notify
     * characteristic. The init write checks it so that it runs only on the first such discovery.
     */
    int bt_connect_count = 0;
    boolean bt_auto_connect = false;
    /**
     * While true, a successful discovery is followed by a "Zero Offset" write (0x0C) to the
     * control characteristic, if one was found.
     */
    boolean bt_auto_control = true;
    /**
     * ACTION_DATA_AVAILABLE broadcasts are logged only while this is true; all other actions are
     * always logged.
     */
    boolean bt_log_data = false;

    public
    void setNotifyCharacteristic(String uuid, String name) {
        bt_notify_uuid = uuid;
        bt_notify_name = name;
    }
    public
    void setControlCharacteristic(String uuid, String name) {
        bt_control_uuid = uuid;
        bt_control_name = name;
    }
    public
    void setBatteryCharacteristic(String uuid, String name) {
        bt_battery_uuid = uuid;
        bt_battery_name = name;
    }
    /**
     * Each type binds its own service class, so Android keeps a separate service instance per
     * sensor type, and objects of different types can be connected at the same time; connect picks
     * the class from bt_type.
     */
    public static class HrateLeService extends BluetoothLeService {}
    public static class PowerLeService extends BluetoothLeService {}
    public static class CadenceLeService extends BluetoothLeService {}
    public static class TemperatureLeService extends BluetoothLeService {}
    public static class FitnessLeService extends BluetoothLeService {}

    /**
     * Non-null from connect until a disconnect that reaches the unbind step; connect checks it to
     * tear down an earlier binding first.
     */
    ServiceConnection btServiceConnection;

    public void setAutoConnect(boolean autoconnect) {
        bt_auto_connect = autoconnect;
    }

    public void setAutoControl(boolean autocontrol) {
        bt_auto_control = autocontrol;
    }

    public void setLogData(boolean log_data) {
        bt_log_data = log_data;
    }

    public boolean getAutoConnect() { return bt_auto_connect; }

    public int getConnectCount() { return bt_connect_count; }

    public String getConnectAddress() { return bt_connect_addr; }

    public String getDeviceAddress() { return bt_device_addr; }

    public String getDeviceName() { return bt_device_name; }

    public String getType()  { return bt_type; }

    /**
     * For example, "pwr" gives "PWR".
     */
    public String getLabel() {
        return bt_type.toUpperCase();
    }


    /**
     * Sets the characteristic prefixes for the type. Battery Level is searched for every type. A
     * type with no branch below, such as "any", has an empty notify prefix, so discovery always
     * reports it as "unavailable". The receiver is only created here; registerReceiver must be
     * called before connecting.
     */
    public Bluetooth(Context context, String type)  {
        this.context = context;
        bt_type = type;

        bt_connect_id = (int)(System.currentTimeMillis()%1000);

        bt_battery_name = "Battery Level";
        bt_battery_uuid = "00002a19";

        if (bt_type.equals("hrt")) {
            bt_notify_name = "Heart Rate Measurement";
            bt_notify_uuid = "00002a37";
        }
        if (bt_type.equals("pwr")) {
            bt_notify_name = "Cycling Power Measurement";
            bt_notify_uuid = "00002a63";
            bt_control_name = "Cycling Power Control Point";
            bt_control_uuid = "00002a66";
        }
        if (bt_type.equals("cad")) {
            bt_notify_name = "CSC Measurement";
            bt_notify_uuid = "00002a5b";
        }
        if (bt_type.equals("tmp")) {
            bt_notify_name = "Temperature Measurement";
            bt_read_name   = "Real Time Data";
            bt_notify_uuid = "0000fff6";
            bt_read_uuid   = "0000fff2";
        }
        if (bt_type.equals("fit")) {
            bt_notify_name = "Indoor Bike Data";
            bt_notify_uuid = "00002ad2";
        }

        btReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // A missing EXTRA_ID reads as 0, which never matches an id after connect unless
                // the counter happened to land on it.
                final int    id     = intent.getIntExtra("EXTRA_ID", 0);
                final String type   = intent.getStringExtra("EXTRA_TYPE");
                final String name   = intent.getStringExtra("EXTRA_NAME");
                final String addr   = intent.getStringExtra("EXTRA_ADDR");
                final String data   = intent.getStringExtra("EXTRA_DATA");
                final String bytes  = intent.getStringExtra("EXTRA_BYTES");

                // Every registered Bluetooth object receives the broadcasts of all types, so the
                // type extra decides which object handles each one.
                if (!type.equals(bt_type)) {
                    return; // for other receivers
                }

                if (id != bt_connect_id) {
                    writeLog("WRONG ID: " + id + " != " + bt_connect_id);
                    return;
                }

                if (!action.equals("ACTION_DATA_AVAILABLE") ||  bt_log_data) {
                    writeLog("");
                    writeLog("BT Receiver (" + type + ")");
                    writeLog(action);
                    if (name != null) writeLog("name = " + name);
                    if (addr != null) writeLog("addr = " + addr);
                    if (data != null) writeLog("data = " + data);
                }

                if (action.equals("ACTION_ERROR")) {
                    handle_message("Error: " + data);
                    return;
                }

                // The connect data is kept so it can be reported again with the "available" status
                // after discovery.
                if (action.equals("ACTION_CONNECTED")) {

                    bt_device_addr = addr;
                    bt_device_name = name;
                    bt_connect_data = data;

                    update_device(name, addr, "connected", data);
                }

                if (action.equals("ACTION_DISCONNECTED")) {

                    // Reports with the stored name and address before clearing them, because the
                    // disconnect broadcast's own extras are not used here.
                    update_device(bt_device_name, bt_device_addr, "disconnected", "");
                    bt_device_addr = "";
                    bt_device_name = "";
                }

                // Discovery drives the rest of the setup: find the characteristics, report
                // availability, subscribe to the notify characteristic, then do the delayed reads
                // and writes on a separate thread.
                if (action.equals("ACTION_SERVICES_DISCOVERED")) {
                    scanCharacteristics(btLeService);

                    // Without the notify characteristic no measurements can arrive, so nothing is
                    // subscribed, read or written.
                    if (bt_notify_characteristic == null) {
                        update_device(bt_device_name, bt_device_addr, "unavailable", "");
                    } else {
                        update_device(bt_device_name, bt_device_addr, "available", bt_connect_data);
                        bt_connect_count++;
                        btLeService.startNotification(bt_notify_characteristic);
                        // Runs 500 ms later, off the receiver's thread. It reads the battery and
                        // the read characteristic, optionally zeroes the offset, then subscribes
                        // to and initialises the init characteristic, in that order.
                        new MyThread() {
                            public void run() {
                                sleep(500);

                                // The service may have been cleared during the delay by
                                // onServiceDisconnected or close.
                                if (btLeService == null) {
                                    writeLog(action + ": btLeService = null");
                                    handle_message(action + ": brLeService = null");
                                    return;
                                }

                                 if (bt_battery_characteristic != null) {
                                    btLeService.readCharacteristic(bt_battery_characteristic);
                                 }

                                 if (bt_read_characteristic != null) {
                                    btLeService.readCharacteristic(bt_read_characteristic);
                                 }
                                 if (bt_auto_control && (bt_control_characteristic != null)) {
                                    String cmd = "Zero Offset";
                                    // writeControl turns "0x0c" into the single byte 0x0C.
                                    String val = "0x0c";
                                    writeControl(cmd, val);
                                 }
                                if (bt_init_characteristic != null) {
                                    btLeService.startNotification(bt_init_characteristic);
                                    if ((bt_init_bytes != null) && (bt_connect_count <= 1)) {
                                        String bytestring = byteString(bt_init_bytes);
                                        writeLog("Init: " + bt_init_name);
                                        writeLog(bytestring);
                                        handle_message(bt_init_name + "  " + bytestring);
                                        // A second 500 ms pause separates subscribing to the init
                                        // characteristic from writing to it.
                                        sleep(500);
                                        btLeService.writeCharacteristic(bt_init_characteristic, bt_init_bytes);
                                   }
                                }
                            }
                        }.start();
                    }
                } else if (action.equals("ACTION_DATA_AVAILABLE")) {

                    if (data == null) return;
                    // The service sends measurements as space-separated tokens; for example, "72
                    // 800" reaches update_data as ["72", "800"].
                    String[] parts = data.split(" ");

                    if (parts.length > 0) {
                        update_data(parts);
                    }
                }
            }

        };
    }

    /**
     * Empty hook; the scanner in scan_and_connect forwards its messages here.
     */
    public void showToast(String message) {}

    /**
     * Appends two uppercase hex digits per byte after "0x"; negative bytes print as their unsigned
     * value, so {0x0C, (byte)0xFF} gives "0x0CFF", and an empty array gives "0x".
     */
    String byteString(byte[] bytes) {
        String result = "0x";
        for (int i = 0; i < bytes.length; i++) {
            result += String.format("%02X",bytes[i]);
        }
        return result;
    }

    public void registerReceiver() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_ERROR");
        intentFilter.addAction("ACTION_CONNECTED");
        intentFilter.addAction("ACTION_DISCONNECTED");
        intentFilter.addAction("ACTION_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; only this app's service
        // intents are delivered.
        context.registerReceiver(btReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    public void unregisterReceiver() {
        // Android throws IllegalArgumentException if the receiver is not currently registered.
        context.unregisterReceiver(btReceiver);
    }

    /**
     * Logs the first 8 characters of the UUID and one line per property flag set, or
     * "CHARACTERISTIC NOT FOUND" for null.
     */
    void logCharacteristic(String text, BluetoothGattCharacteristic characteristic) {
        writeLog("");
        writeLog(text);
        if (characteristic == null) {
            writeLog("CHARACTERISTIC NOT FOUND");
        } else {
            int prop = characteristic.getProperties();
            writeLog((characteristic.getUuid().toString()).substring(0,8));
            if ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) writeLog("PROPERTY_NOTIFY");
            if ((prop & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) writeLog("PROPERTY_INDICATE");
            if ((prop & BluetoothGattCharacteristic.PROPERTY_READ) != 0) writeLog("PROPERTY_READ");
            if ((prop & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) writeLog("PROPERTY_WRITE");
            if ((prop & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) writeLog("PROPERTY_WRITE_NO_RESPONSE");
            if ((prop & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0) writeLog("PROPERTY_SIGNED_WRITE");
            if ((prop & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0) writeLog("PROPERTY_EXTENDED_PROPS");
        }
    }

    /**
     * With a null puuid this only logs every service and characteristic and returns null.
     * Otherwise it returns the last characteristic whose UUID starts with puuid, or null. The
     * object's characteristic fields are left untouched.
     */
    BluetoothGattCharacteristic scanCharacteristics(BluetoothLeService service, String puuid, String text) {
        writeLog("");
        if (puuid == null) {
            writeLog("Scan GATT Characteristics");
        } else {
            writeLog("Find GATT Characteristic");
            writeLog(text);
            writeLog("uuid =  " + puuid);
        }

        BluetoothGattCharacteristic result = null;
        List<BluetoothGattService> gattServices = service.getSupportedGattServices();

        if (gattServices == null || gattServices.size() == 0) {
            writeLog("No GATT services found");
        } else {
            for (BluetoothGattService gattService : gattServices) {
                String serviceName = AllGattServices.lookup(gattService.getUuid().toString());
                if (puuid == null) {
                    writeLog("");
                    writeLog(serviceName);
                }
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                // Loop through available Characteristics.
                for (final BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                    final String uuid = characteristic.getUuid().toString();
                    final String name = AllGattCharacteristics.lookup(uuid);
                    if ((puuid != null) && (uuid.startsWith(puuid))) {
                        result = characteristic;
                    }
                    if (puuid == null) {
                        String props = "";
                        int prop = characteristic.getProperties();
                        if ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)              props += "notify ";
                        if ((prop & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)            props += "indicate ";
                        if ((prop & BluetoothGattCharacteristic.PROPERTY_READ) != 0)                props += "read ";
                        if ((prop & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)               props += "write ";
                        if ((prop & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)   props += "write_no_response ";
                        if ((prop & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0)        props += "signed_write ";
                        if ((prop & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0)      props += "extended_props ";
                        writeLog("  " + name);
                        writeLog("    uuid  = " + uuid.substring(0,8));
                        writeLog("    props = " + props);
                    }
                }
            }
            if (puuid != null) {
                logCharacteristic(text, result);
            }
        }
        return result;
    }

    /**
     * Fills the role fields from the discovered services; a later match overwrites an earlier one.
     * The notify, control and battery fields are reset first, but the read and init fields are
     * not, so earlier matches remain when a new scan finds none. If no services are returned, it
     * exits before any reset.
     */
    void scanCharacteristics(BluetoothLeService service) {
        writeLog("Scan GATT Characteristics");
        List<BluetoothGattService> gattServices = service.getSupportedGattServices();
        if (gattServices == null || gattServices.size() == 0) {
            writeLog("No GATT services found");
            return;
        }
        bt_notify_characteristic = null;
        bt_control_characteristic = null;
        bt_battery_characteristic = null;
        for (BluetoothGattService gattService : gattServices) {
            String serviceName = AllGattServices.lookup(gattService.getUuid().toString());
            writeLog("");
            writeLog(serviceName);
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            // Loop through available Characteristics.
            for (final BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                String uuid = characteristic.getUuid().toString();
                String name = AllGattCharacteristics.lookup(uuid);

                if ((!bt_notify_uuid.equals("")) && (uuid.startsWith(bt_notify_uuid))) {
                    bt_notify_characteristic = characteristic;
                }

                if ((!bt_read_uuid.equals("")) && (uuid.startsWith(bt_read_uuid))) {
                    bt_read_characteristic = characteristic;
                }

                if ((!bt_init_uuid.equals("")) && (uuid.startsWith(bt_init_uuid))) {
                    bt_init_characteristic = characteristic;
                }

                if ((!bt_control_uuid.equals("")) && (uuid.startsWith(bt_control_uuid))) {
                    bt_control_characteristic = characteristic;
                }

                if ((!bt_battery_uuid.equals("")) && (uuid.startsWith(bt_battery_uuid))) {
                    bt_battery_characteristic = characteristic;
                }

               String props = "";
                int prop = characteristic.getProperties();
                if ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)                  props += "notify ";
                if ((prop & BluetoothGattCharacteristic.PROPERTY_READ) != 0)                    props += "read ";
                if ((prop & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)                   props += "write ";
                if ((prop & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)                props += "indicate ";
                writeLog("  " + name);
                writeLog("    uuid  = " + uuid.substring(0,8));
                writeLog("    props = " + props);
            }
        }
        // Logs each role that has a name, including roles whose characteristic was not found.
        if (!bt_notify_name.equals(""))  logCharacteristic(bt_notify_name, bt_notify_characteristic);
        if (!bt_read_name.equals(""))    logCharacteristic(bt_read_name, bt_read_characteristic);
        if (!bt_init_name.equals(""))    logCharacteristic(bt_init_name, bt_init_characteristic);
        if (!bt_control_name.equals("")) logCharacteristic(bt_control_name, bt_control_characteristic);
        if (!bt_battery_name.equals("")) logCharacteristic(bt_battery_name, bt_battery_characteristic);
    }

    /**
     * Walks the advertising record as a series of structures: a length byte, then a type byte,
     * then length-1 data bytes. Each structure is logged, and the result is the UUID built from
     * the last 16-, 32- or 128-bit service structure; if none appears, the template with "xxxx" is
     * returned unchanged.
     */
    String parseAdvertisingData(byte[] scanRecord) {
        int  type;
        int  length;
        String uuid128 = "0000xxxx-0000-0000-0000-000000000000";

        int index = 0;
        while (index < scanRecord.length) {
            // Java bytes are signed, so a length byte of 0x80 or more reads as negative and also
            // ends the walk.
            length = scanRecord[index++];

            //Zero value indicates that we are done with the record now
            if (length <= 0) break;

            // Masking makes type 0xFF read as 255 rather than -1, so the Manufacturer Data label
            // can match.
            type = scanRecord[index] & 0xFF;

            // The payload as space-separated hex, logged for types that have no special
            // formatting.
            String data = "";
            for (int i = 1; i < length; i++) {
                data += String.format("%02X ", scanRecord[index + i]);
            }

            String name = "unknown";
            if ((type == 1)) name = "Flags";
            if ((type == 2)||(type == 3)) name = "16-bit Service UUID";
            if ((type == 4)||(type == 5)) name = "32-bit Service UUID";
            if ((type == 6)||(type == 7)) name = "128-bit Service UUID";
            if (type == 8) name = "Shortened Name";
            if (type == 9) name = "Device Name";
            if (type == 10) name = "Tx Power Level";
            if (type == 22) name = "Service Data";
            if (type == 33) name = "Service Data UUID";
            if (type == 25) name = "Apperance Data";
            if (type == 255) name = "Manufacturer Data";

            writeLog("");
            writeLog(String.format("type: %02x %s", type, name));

            if ((type >= 2) && (type <= 7)) {
                // The service number is read as a little-endian 16-bit value and printed high byte
                // first: a 16-bit UUID list's first entry, or the two bytes before the last two of
                // a 32- or 128-bit UUID. The last two bytes follow; e.g. record bytes 0D 18 0F 18
                // print as "180d" and "180f".
                int k = (type <= 3) ? index + 2 : index + length - 3;
                writeLog(String.format("%02x%02x", scanRecord[k], scanRecord[k - 1]));
                writeLog(String.format("%02x%02x", scanRecord[index + length - 1], scanRecord[index + length - 2]));
                // The UUID is built from the service number, e.g. 0D 18 gives
                // "0000180d-0000-0000-0000-000000000000".
                uuid128 = String.format("0000%02x%02x-0000-0000-0000-000000000000", scanRecord[k], scanRecord[k - 1]);
            } else if ((type == 8)||(type == 9)) {
                // The name bytes are decoded with the platform default charset.
                String str = new String(scanRecord, index + 1, length - 1);
                writeLog(str);
            } else {
                writeLog(data);
            }

            // Move the pointer to the beginning of the next record
            // And yes, this is a little strange that the 1 byte for
            // 'length' is not included in length but whatever

            index += length;
        }
        return uuid128;
    }

    /**
     * Only the "battery" command is recognised; any other command, or a missing service or
     * characteristic, does nothing.
     */
    public void status(String cmd) {
        if (btLeService == null) return;

        if (cmd.equals("battery")) {
            if (bt_battery_characteristic != null) {
                btLeService.readCharacteristic(bt_battery_characteristic);
            }
        }
    }

    public void read() {
        if (btLeService == null) return;

        if (bt_read_characteristic != null) {
            btLeService.readCharacteristic(bt_read_characteristic);
        }
    }

    /**
     * cmd must be "0x" followed by hex digits. The value is split least-significant byte first
     * into (length-2)/2 bytes: "0x0c" gives {0x0C}, and "0x0102" gives {0x02, 0x01}. With an odd
     * digit count the top digit is dropped ("0x123" gives {0x23}). Values above 0x7FFFFFFF make
     * parseInt throw NumberFormatException.
     */
    public void writeControl(String text, String cmd) {
        if (bt_control_characteristic == null) {
            handle_message(text + " failed.");
            return;
        }

        int value = Integer.parseInt(cmd.substring(2),16);
        int n     = (cmd.length() - 2)/2;
        byte[] bytes = new byte[n];
        for (int i = 0; i < n; i++) {
            bytes[i] = (byte)((value >> (8*i))&0xff);
        }

        // Subscribing before the write lets the control point's reply arrive as a notification or
        // indication.
        btLeService.startNotification(bt_control_characteristic);

        String bytestring = byteString(bytes);
        writeLog(text + "  " + bt_control_name);
        writeLog(bytestring);
        handle_message(text + " ...");

        btLeService.writeCharacteristic(bt_control_characteristic, bytes);
    }

    /**
     * Raising the id first makes the receiver drop any broadcasts still coming from the previous
     * connection.
     */
    public void connect(String addr) {
        bt_connect_id++;
        writeLog("");
        writeLog("connect " + bt_type);
        writeLog("connect id = " + bt_connect_id);
        writeLog("address = " + addr);
        writeLog("");

        // A binding left from an earlier connect, whether its connection is up, dropped or failed,
        // is torn down before binding again.
        if (btServiceConnection != null) disconnect();
        bt_device_addr = "";
        bt_connect_addr = addr;
        bt_connect_count = 0;
        // A null array tells the subclass to clear its data fields.
        update_data(null);

        btServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                writeLog("onServiceConnected: " + bt_type);
                // A null result stops the setup here, and no connect attempt is made.
                btLeService = BluetoothLeService.getService(iBinder);
                if (btLeService == null) {
                    writeLog("btLeService = null");
                    return;
                }
                // Type, auto-connect flag and log writer are passed to the service before its
                // connect call, so its broadcasts and log lines use them.
                btLeService.setType(bt_type);
                btLeService.setAutoConnect(bt_auto_connect);
                btLeService.setLogWriter(new BluetoothLeService.LogWriter() {
                    @Override
                    public void write(String text) {
                        writeLog(text);
                    }
                });

                new MyThread() {
                    public void run() {
                        sleep(100);
                        // addr and bt_connect_id are read here, in the thread, so a connect()
                        // call in the meantime would use its newer id.
                        if ((btLeService != null) && btLeService.connect(addr, bt_connect_id)) {
                            writeLog("btLeService.connect(" + bt_type + "): OK ");
                        } else {
                            writeLog("btLeService.connect(" + bt_type + "): FAILED ");
                            handle_message("BT: connect failed");
                        }
                    }
                }.start();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                writeLog("onServiceDisconnected");
                if (btLeService != null) btLeService.close();
                btLeService = null;
            }
        };

        writeLog("bind LE Services");
            // Any type without a branch here leaves the intent null.
            Intent gattServiceIntent = null;
            if (bt_type.equals("hrt")) gattServiceIntent = new Intent(context, HrateLeService.class);
            if (bt_type.equals("pwr")) gattServiceIntent = new Intent(context, PowerLeService.class);
            if (bt_type.equals("cad")) gattServiceIntent = new Intent(context, CadenceLeService.class);
            if (bt_type.equals("tmp")) gattServiceIntent = new Intent(context, TemperatureLeService.class);
            if (bt_type.equals("fit")) gattServiceIntent = new Intent(context, FitnessLeService.class);
            if (bt_type.equals("any")) gattServiceIntent = new Intent(context, BluetoothLeService.class);

        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected runs later on the
        // main thread, so bt_connect_id may already have changed by the time the connect thread
        // reads it.
        context.bindService(gattServiceIntent, btServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Scans for up to delay (as passed to setTimeout), filtered by name and address, and calls
     * connect for each reported device whose address equals addr exactly.
     */
    public void scan_and_connect(String name, String addr, int delay) {

        BluetoothScanner scanner = new BluetoothScanner(context) {
            @Override
            public void showToast(String text) {
                Bluetooth.this.showToast(text);
            }

            @Override
            public void handleDevice(String name, String address, int rssi, double dist) {
                writeLog("BT_Scan: device = " + name + " addr = " + address);
                if (address.equals(addr)) {
                    Bluetooth.this.connect(address);
                }
            };

            @Override
            public void handleStop(int code) {
                writeLog("BT Scan: Stop.");
            }

            @Override
            public void handleError(String error) {
                writeLog("BT Scan: " + error);
                Bluetooth.this.handle_message("BT Scan: " + error);
            }
        };
        scanner.setFilter(null, name, addr);
        scanner.setTimeout(delay);
        scanner.startScan();
    }

    public void disconnect() {
        writeLog("btLeService.disconnect " + bt_type);
        // With no service bound yet, returns here without unbinding, so btServiceConnection stays
        // set and the data fields are not cleared.
        if (btLeService == null) {
            writeLog("btLeService == null");
            return;
        }
        // Each step catches and logs its own exception so that a failed disconnect does not
        // prevent the unbind.
        try {
            btLeService.disconnect();
        } catch (Exception e) {
            writeLog(e.toString());
        }
        writeLog("unbind btServiceConnection");
        try {
            context.unbindService(btServiceConnection);
        } catch (Exception e) {
            writeLog(e.toString());
        }
        // Cleared so that the next connect does not try to unbind this connection again.
        btServiceConnection = null;
        update_data(null);      // delete data fields
    }

    /**
     * Closes the service and drops the reference but does not unbind or unregister the receiver;
     * those remain the job of disconnect and unregisterReceiver.
     */
    public void close() {
        writeLog("BLUETOOTH: CLOSE");
        if (btLeService != null) btLeService.close();
        btLeService = null;
    }

    // the following methods must be overwritten in the derived class

    public void handle_message(String message) {}

    /**
     * status is one of "connected", "disconnected", "available" or "unavailable"; data is the
     * connect data for "connected" and "available", and empty otherwise.
     */
    public void update_device(String name, String addr, String status, String data) {}

    /**
     * Called with null to clear fields (on connect and disconnect) and otherwise with the
     * space-split tokens of a data broadcast.
     */
    public void update_data(String[] data) {};

    /**
     * Receives every log line from this class, from the scanner and, through the LogWriter set in
     * connect, from the bound service.
     */
    public void writeLog(String message) {}
}
