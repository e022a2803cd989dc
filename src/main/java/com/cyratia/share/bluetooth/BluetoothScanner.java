package com.cyratia.share.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothScanner {

	static String HEART_RATE_SERVICE = AllGattServices.HEART_RATE;
	static String CYCLING_POWER_SERVICE = AllGattServices.CYCLING_POWER;
	static String CYCLING_SPEED_AND_CADENCE = AllGattServices.CYCLING_SPEED_AND_CADENCE;
	static String ENVIRONMENTAL_SENSING = AllGattServices.ENVIRONMENTAL_SENSING;
	static String FITNESS_MACHINE = AllGattServices.FITNESS_MACHINE;

	Context context;
	Handler handler;

	BluetoothManager btManager;
	BluetoothAdapter btAdapter;
	BluetoothLeScanner btLeScanner;
	ScanCallback scanCallback;
	ArrayList<BluetoothDevice> btDeviceList;

	String filterType;
	String filterName = null;
	String filterAddress;
	int timeout;
	boolean scanning;
	Timer scanTimer = null;



	/**
	 * Two uppercase hex digits per byte after "0x"; an empty array gives just "0x".
	 */
	String byteString(byte[] data) {
		String s = "0x";
		for (int j = 0; j < data.length; j++)
			s += String.format("%02X", data[j]);
		return s;
	}

	/**
	 * Also clears any name and address filter set earlier.
	 */
	public void setFilter(String type) { // ble type
		filterType = type;
		filterAddress = null;
		filterName = null;
	}

	public void setFilter(String type, String name, String address) { // ble type
		filterType = type;
		filterName = name;
		filterAddress = address;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	// we return a list of detected devices
	ArrayList<BluetoothDevice> getDeviceList() {
		return btDeviceList;
	}

	// parse advertising data and return service UUID (or a placeholder UUID)
	String parseAdvertisingData(byte[] record) {

		// Returned unchanged when the record is null or holds no service UUID structure.
		String serviceUuid = "0000xxxx-0000-0000-0000-000000000000";

		if (record == null)
			return serviceUuid;

		int pos = 0;
		while (pos < record.length) {
			byte rln = record[pos];
			// A zero length byte marks the padding after the last structure and ends parsing.
			if (rln <= 0)
				break;

			// record must fit into the advertising data
			if (pos + rln >= record.length)
				break;

			int type = record[pos + 1] & 0xFF;

			String msg = "";
			for (int i = 1; i < rln; i++)
				msg += String.format("%02X ", record[pos + 1 + i]);

			String s = "unknown";
			if ((type == 0x01)) s = "Flags";
			if ((type == 0x02) || (type == 0x03)) s = "16-bit Service UUID";
			if ((type == 0x04) || (type == 0x05)) s = "32-bit Service UUID";
			if ((type == 0x06) || (type == 0x07)) s = "128-bit Service UUID";
			if (type == 0x08) s = "Shortened Name";
			if (type == 0x09) s = "Device Name";
			if (type == 0x0A) s = "Tx Power Level";
			if (type == 0x16) s = "Service Data";
			if (type == 0x21) s = "Service Data UUID";
			if (type == 0x19) s = "Apperance Data";
			if (type == 0xFF) s = "Manufacturer Data";

			writeLog("");
			writeLog(String.format("type: %02x %s", type, s));

			if ((type >= 0x02) && (type <= 0x07) && (rln >= 3)) {
				// A 16-bit UUID list starts right after the type byte; in a 32- or 128-bit UUID the
				// 16-bit service number stands in the two bytes before its last two.
				int k = (type <= 0x03) ? pos + 3 : pos + rln - 2;
				writeLog(String.format("%02x%02x", record[k], record[k - 1]));
				writeLog(String.format("%02x%02x", record[pos + rln], record[pos + rln - 1]));
				serviceUuid = String.format("0000%02x%02x-0000-0000-0000-000000000000", record[k], record[k - 1]);
			} else if ((type == 0x08) || (type == 0x09)) {
				// Name bytes are decoded with the platform default charset.
				String deviceName = new String(record, pos + 2, rln - 1);
				writeLog(deviceName);
			} else {
				writeLog(msg);
			}

			// skip length byte and record
			pos = pos + rln + 1;
		}

		return serviceUuid;
	}

	// start scanning
	public void startScan() {

		// A scan still running is stopped before its callback is replaced.
		if (scanning)
			btLeScanner.stopScan(scanCallback);
		scanning = true;
		// The list is cleared for each scan so handleStop reports only the devices found by this
		// scan.
		btDeviceList.clear();

		// the scan callback is performed in a background thread
		scanCallback = new ScanCallback() {

			@Override
			public void onScanResult(int callbackType, ScanResult result) {

				BluetoothDevice device = result.getDevice();
				final String addr = device.getAddress();
				final String name = device.getName();

				// record without name? => skip device
				if (name == null)
					return;

				// apply filter
				if ((filterName != null) && (!(name.startsWith(filterName))))
					return;

				// known device? => skip it
				if (btDeviceList.contains(device))
					return;

				// new device found => add it to device list
				btDeviceList.add(device);


				// show device name and address in log
				writeLog("");
				writeLog("Scan Result");
				writeLog(name);
				writeLog(addr);

				// get advertising data
				ScanRecord rec = result.getScanRecord();
				byte[] rawData = rec.getBytes();
				String recData = "";
				if (rawData != null) {
					for (byte b : rawData)
						recData += String.format("%02X ", b);
				}
				writeLog(recData);

				// get RSSI, Tx Power, Mfg-Data
				final int rssi = result.getRssi();
				String uuid = parseAdvertisingData(rawData);
				writeLog("UUID = " + uuid);
				writeLog("RSSI = " + rssi + " dBm");
				int txPower = result.getTxPower();

				// compute distance
				if (txPower == 127)
					txPower = -69;
				writeLog("txPower = " + txPower);
				// Path-loss estimate with exponent 2, in meters. For example txPower -69 and rssi
				// -79 give 10^(10/20), about 3.16 m; when rssi equals txPower the result is 1 m.
				final double dist = Math.pow(10, (((double) txPower) - rssi) / (10 * 2));
				writeLog("DIST = " + dist + " m");

				writeLog("Manufacturer Data");
				SparseArray<byte[]> md = rec.getManufacturerSpecificData();
				int s = md.size();
				for (int i=0; i<s; i++) {
					int mdKey = md.keyAt(i);
					writeLog("manuId = " + mdKey);

					byte[] mfgData = rec.getManufacturerSpecificData(mdKey);
					if (mfgData != null) {
						String mfgString = "";
						for (byte b : mfgData)
							mfgString += String.format("%02X ", b);
						writeLog(mfgString);

						// get beacon data
						if (name.equals("ThermoBeacon") && mfgData.length == 18) {
							// Each value is two unsigned bytes, high byte first. For example bytes
							// 11 and 12 of 1 and 100 give (256 + 100) / 16, about 22.3.
							float bat = (float) (256 * (mfgData[9] & 0xFF) + (mfgData[10] & 0xFF)) / 34;
							float temp = (float) (256 * (mfgData[11] & 0xFF) + (mfgData[12] & 0xFF)) / 16;
							float hum = (float) (256 * (mfgData[13] & 0xFF) + (mfgData[14] & 0xFF)) / 16;
							String msg = String.format("tmp: %.1f  hum: %.1f  bat: %.0f %%", temp, hum, bat);
							writeLog(msg);
							writeLog("");
						}
					}
				}

				// delegate to Activity thread
				handler.post(new Runnable() {
					@Override
					public void run() {
						// switch to Activity thread
						handleDevice(name, addr, rssi, dist);
					}
				});
			}

			@Override
			public void onBatchScanResults(List<ScanResult> results) {
				writeLog("onBatchScanResults: " + results.size());
			}

			@Override
			public void onScanFailed(int errorCode) {
				final String msg = "BT-Scan failed: err = " + errorCode;
				writeLog(msg);

				// delegate to Activity thread
				handler.post(new Runnable() {
					@Override
					public void run() {
						// switch to Activity thread
						handleError(msg);
					}
				});
			}
		};

		// Scan Filter
		List<ScanFilter> filters;
		filters = new ArrayList<ScanFilter>();

		ScanFilter.Builder builder = new ScanFilter.Builder();
		ParcelUuid serviceUuid = null;
		if (filterType != null) {
			if (filterType.equals("hrt"))
				serviceUuid = ParcelUuid.fromString(HEART_RATE_SERVICE);
			else if (filterType.equals("pwr"))
				serviceUuid = ParcelUuid.fromString(CYCLING_POWER_SERVICE);
			else if (filterType.equals("cad"))
				serviceUuid = ParcelUuid.fromString(CYCLING_SPEED_AND_CADENCE);
			else if (filterType.equals("tmp"))
				serviceUuid = ParcelUuid.fromString(ENVIRONMENTAL_SENSING);
			else if (filterType.equals("fit"))
				serviceUuid = ParcelUuid.fromString(FITNESS_MACHINE);
		}
		if (serviceUuid != null) {
			// The mask makes the filter compare only the 16-bit field of the UUID (the xxxx in
			// 0000xxxx-...), so any base UUID carrying the same 16-bit service number matches.
			ParcelUuid mask = ParcelUuid.fromString("0000ffff-0000-0000-0000-000000000000");
			builder.setServiceUuid(serviceUuid, mask);
		}
		if (filterAddress != null) {
			builder.setDeviceAddress(filterAddress);
		}
		// An empty filter list makes the scanner report every advertising device, so a filter is
		// added only when a service type or an address was set.
		if ((serviceUuid != null) || (filterAddress != null))
			filters.add(builder.build());

		// Scan Settings
		ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
		settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
		ScanSettings scanSettings = settingsBuilder.build();

		// start scanning
		btLeScanner.startScan(filters, scanSettings, scanCallback);

		// run scanner only for a given amount of time
		if (timeout > 1000) {

			// Cancels a timer left from an earlier startScan so it cannot stop this newer scan
			// early.
			if (scanTimer != null)
				scanTimer.cancel();

			scanTimer = new Timer();
			scanTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer thread, not the main thread; handleStop still reaches the
					// main thread through handler.
					stopScan();
				}
			}, timeout);
		}
	}

	// stop BT scanning; synchronized as the timer thread and the main thread may both call it
	synchronized void stopScan() {

		if (scanTimer != null) {
			scanTimer.cancel();
			scanTimer = null;
		}

		// The timer is cancelled first, so a call to stopScan while idle still clears any pending
		// timer. A second call returns here without posting handleStop again.
		if (!scanning)
			return;

		btLeScanner.stopScan(scanCallback);

		// delegate to Activity thread
		handler.post(new Runnable() {
			@Override
			public void run() {
				// switch to Activity thread
				handleStop(btDeviceList.size());
			}
		});

		scanning = false;
	}


	public BluetoothScanner(Context context) {

		this.context = context;
		filterType = null;
		filterAddress = null;
		timeout = 0;
		scanning = false;

		// the scanner returns results in a background thread
		// use a Handler to delegate call to main thread
		handler = new Handler(this.context.getMainLooper());

		// BT adapter
		btManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
		btAdapter = btManager.getAdapter();

		// BT scanner
		btLeScanner = btAdapter.getBluetoothLeScanner();
		// BT scan results
		btDeviceList = new ArrayList<BluetoothDevice>();
	}

	/**
	 * Empty hooks meant to be overridden; all except handleTimeout are called only on the main
	 * thread.
	 */
	public void handleDevice(String name, String addr, int rssi, double dist) {}
	public void handleTimeout(int devCount) {}
	public void handleStop(int devCount) {}
	public void handleError(String msg) {}

	public void writeLog(String msg) {}


	public void showToast(String msg) {}


}
