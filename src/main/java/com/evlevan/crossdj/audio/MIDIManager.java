/*
 * Connects the app to a USB MIDI device and relays MIDI between it and the audio engine reached
 * through CrossDJApplication.cross. The constructor can copy mapping files from the APK assets and
 * installs a USB broadcast handler; chooseMidiDevice selects the first listed device and asks for
 * permission, and onPermissionGranted opens it, routes input 0 of interface 0 into midiReceiver
 * and, if output 0 exists, stores its receiver and registers midiMessageForOutput with the engine.
 * Known vendor and product pairs are then reported by name. midiDevice and midiOut are shared by
 * these callbacks and cleared by closeMidiDevice on detach or exit.
 */
package com.evlevan.crossdj.audio;

import android.app.FragmentManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossInstanceAbstraction;
import com.evlevan.crossdj.utils.MemoryUtils;
import com.noisepages.nettoyeur.common.RawByteReceiver;
import com.noisepages.nettoyeur.midi.util.SystemMessageDecoder;
import com.noisepages.nettoyeur.midi.util.SystemMessageReceiver;
import com.noisepages.nettoyeur.usb.ConnectionFailedException;
import com.noisepages.nettoyeur.usb.DeviceNotConnectedException;
import com.noisepages.nettoyeur.usb.InterfaceNotAvailableException;
import com.noisepages.nettoyeur.usb.UsbBroadcastHandler;
import com.noisepages.nettoyeur.usb.midi.UsbMidiDevice;
import com.noisepages.nettoyeur.usb.util.AsyncDeviceInfoLookup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class MIDIManager {

	private Context context=null;

	public MIDIManager(String mappingsDirPath, boolean updateMappings, Context appContext) {

		context=appContext;
		// mappingsDir must be set before updateMappingsFromApk, which writes into it.
		mappingsDir=new File(mappingsDirPath);

		if(updateMappings)
			updateMappingsFromApk(context);

		// Each callback acts only on the device stored in midiDevice by chooseMidiDevice; events
		// for other devices are ignored apart from the detach log line.
		UsbMidiDevice.installBroadcastHandler(context, new UsbBroadcastHandler() {
			// Once the permission has been granted, connect to the device.
			@Override
			public void onPermissionGranted(UsbDevice device) {
				// Becomes true only when the device opened, interface 0 has an input, and output
				// 0's receiver was obtained and registered; only then does manageDevice identify
				// the device.
				boolean connected = false;
				if (midiDevice != null && midiDevice.matches(device)) {
					try {
						midiDevice.open(context);
					} catch (ConnectionFailedException e) {
						Log.i("Cross MidiManager", "Connection failed.");
						// Dropping the selection means chooseMidiDevice has to run again.
						midiDevice = null;
						return;
					}

					if (midiDevice.getInterfaces().size() > 0) {
						UsbMidiDevice.UsbMidiInterface intf = midiDevice.getInterfaces().get(0);
						if (intf.getInputs().size() > 0) {
							UsbMidiDevice.UsbMidiInput in = intf.getInputs().get(0);
							// Start failures below are only logged, and output setup still goes
							// ahead.
							in.setRawReceiver(midiReceiver);
							try {
								in.start();
							} catch (DeviceNotConnectedException e) {
								Log.i("Cross MidiManager", "MIDI device has been disconnected.");
							} catch (InterfaceNotAvailableException e) {
								Log.i("Cross MidiManager", "MIDI interface is unavailable.");
							}

						if (midiDevice.getInterfaces().size() > 0) {
							UsbMidiDevice.UsbMidiInterface intfout = midiDevice.getInterfaces().get(0);
							if (intfout.getOutputs().size() > 0) {
								UsbMidiDevice.UsbMidiOutput out = intfout.getOutputs().get(0);
								try {
									midiOut = out.getMidiOutRawReceiver();
									// Registers midiMessageForOutput by name and descriptor
									// ([BI)V, a byte array and an int as in its Java signature, as
									// the MIDI target for msg_to_send.
									CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.MIDI, "msg_to_send", "audio/MIDIManager", "midiMessageForOutput", "([BI)V", MIDIManager.this);
                                    connected = true;
								} catch (DeviceNotConnectedException e) {
									Log.i("Cross MidiManager", "MIDI device has been disconnected");
									connected = false;
								} catch (InterfaceNotAvailableException e) {
									Log.i("Cross MidiManager", "MIDI interface is unavailable");
									connected = false;
								}
							}
                         else {
                            connected = false;}
						}
						} else {
							connected = false;
						}
					}  else {
						connected = false;
					}
					if (connected) {
						manageDevice(device);
					}
				}
			}

			// Forget the device when permission is denied.
			@Override
			public void onPermissionDenied(UsbDevice device) {
				if (midiDevice != null && midiDevice.matches(device)) {
					Log.i("Cross MidiManager", "Permission denied for device " + midiDevice.getCurrentDeviceInfo() + ".");
					midiDevice = null;
				}
			}

			@Override
			public void onDeviceDetached(UsbDevice usbDevice) {
				Log.i("Cross MidiManager", "USB MIDI device detached.");
				if (midiDevice != null && midiDevice.matches(usbDevice)) {
					closeMidiDevice();
				}
			}
		});
	}

	/**
	 * Closes any open device, which also unregisters the engine listener, before removing the
	 * broadcast handler installed by the constructor.
	 */
	public void exit() {
		closeMidiDevice();
		UsbMidiDevice.uninstallBroadcastHandler(context);
	}

	// --------------------------------------------------------------------------------------
	// MIDI DEVICE

	private UsbMidiDevice midiDevice = null;
	/**
	 * Raw receiver of the open device's first output; set in onPermissionGranted and cleared
	 * together with the device.
	 */
	private RawByteReceiver midiOut = null;

	// Passes incoming MIDI messages to the audio engine; system messages go to the sysex decoder.
	private final RawByteReceiver midiReceiver = new RawByteReceiver() {
		private SystemMessageDecoder sysexDecoder = new SystemMessageDecoder(new SystemMessageReceiver.DummyReceiver());
		@Override
		public void onBytesReceived(int nBytes, byte[] data) {
			// When decodeByte returns true for the first byte, the remaining bytes go to
			// sysexDecoder too, their results ignored, and the engine never sees the message;
			// otherwise the whole buffer goes to the engine.
			if (sysexDecoder.decodeByte(data[0])) {
				for (int k = 1; k < nBytes; ++k) {
					sysexDecoder.decodeByte(data[k]);
				}
			} else {
				CrossDJApplication.cross.midiMessageReceived(nBytes, data);
			}
		}

		// Block handling is not used.
		@Override
		public boolean beginBlock() {
			return false;
		}

		@Override
		public void endBlock() {
		}
	};

	// ---------------------------------------------------------------------
	// MIDI Device management

	private void closeMidiDevice() {
		// Does nothing when no device is selected.
		if (midiDevice != null) {
			CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.MIDI, this);
			midiDevice.close();
			midiDevice = null;
			midiOut = null;
			Log.i("Cross MidiManager", "USB MIDI connection closed.");
		}
	}

	/**
	 * Runs only when the main activity's FragmentManager is available. The device list is read at
	 * once, and only when the lookup completes is the first device selected and permission
	 * requested; the answer arrives in the broadcast handler.
	 */
	public void chooseMidiDevice() {
		FragmentManager fm = CrossDJApplication.mainActivity.getFragmentManager();
		if (fm != null) {
			final List<UsbMidiDevice> devices = UsbMidiDevice.getMidiDevices(context);
			new AsyncDeviceInfoLookup() {
				@Override
				protected void onLookupComplete() {
					if (devices.size() > 0) {
						midiDevice = devices.get(0);
						Log.i("Cross MidiManager", "Selected device: " + midiDevice.getCurrentDeviceInfo());
						midiDevice.requestPermission(context);
					} else {
						if (CrossDJApplication.mainActivity != null) {
							CrossDJActivity.showMessage("USB Connection Failure", "No device detected.", CrossDJApplication.mainActivity);
						}
					}
				}
			}.execute(devices.toArray(new UsbMidiDevice[devices.size()]));
		}
	}


	// --------------------------------------------------------------------------------------
	// MISC

	private File mappingsDir = null;

	/**
	 * Copies every file in the mappings asset folder into mappingsDir, truncating files of the
	 * same name; the first IOException returns false and leaves earlier copies in place.
	 */
	public boolean updateMappingsFromApk(Context c) {
		AssetManager assetManager = c.getAssets();
		try {
			String mappingsPath = "mappings";
			String[] mappingFiles = assetManager.list(mappingsPath);

			for (String file : mappingFiles) {
				File newFile = new File(mappingsDir, file);
				InputStream assetInputStream = assetManager.open(new File(mappingsPath, file).getPath());
				FileOutputStream newFileOutputStream = new FileOutputStream(newFile);
				MemoryUtils.copyFile(assetInputStream,newFileOutputStream);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;

	}

	/**
	 * Needs midiOut, which is set only while a device with an output is connected.
	 */
	public void midiMessageForOutput(byte[] data,int len){
		midiOut.onBytesReceived(len,data);
	}


    /**
     * Maps the vendor and product IDs to a display name; only the listed pairs are known, and
     * vendor 17478 with product 1 or 12800 gives the same name as vendor 32903 with product 32768.
     * A known name goes to the engine's midiDeviceDetected and a success message; otherwise an
     * unknown-device message is shown, in both cases only while mainActivity is set.
     */
    private void manageDevice(UsbDevice device) {

        String deviceName = null;

        switch (device.getVendorId()) {
            // No product IDs are listed for this vendor, so it always ends as unknown.
            case 2276:
                switch (device.getProductId()) {

                }
                break;

            case 8204: // EvleVan
                switch (device.getProductId()) {
                    case 13:
                        deviceName = new String("EvleVan U-MIX CONTROL");
                        break;
                }

				break;

			case 17478: // EvleVan
				switch (device.getProductId()) {
					case 0:
						deviceName = new String("EvleVan U-MIX CONTROL 2");
						break;
					case 1:
					case 12800:
						deviceName = new String("EvleVan U-MIX CONTROL PRO 2");
						break;
				}
				break;

			case 32903:
				switch (device.getProductId()) {
					case 32768:
						deviceName = new String("EvleVan U-MIX CONTROL PRO 2");
						break;
				}
				break;
		}

		if(deviceName != null){
			CrossDJApplication.cross.midiDeviceDetected(deviceName);
			if (CrossDJApplication.mainActivity != null) {
				CrossDJActivity.showMessage("USB Device", "Connection to " + deviceName + " succeed !", CrossDJApplication.mainActivity);
			}
		}
		else {
			if (CrossDJApplication.mainActivity != null) {
				CrossDJActivity.showMessage("USB Connection Failure", "The connected device is unknown.", CrossDJApplication.mainActivity);
			}
		}
	}
}
