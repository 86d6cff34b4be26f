/*
 * Stand-in for the USB MIDI library's USB MIDI device. The devices are those the host's
 * UsbManager lists with a MIDI streaming interface (USB audio class 1, subclass 3); each such
 * interface has one input per IN endpoint and one output per OUT endpoint. Opening goes through
 * UsbManager.openDevice, but no USB transfer happens: raw bytes pass between the receivers, and
 * the device side below lets the host (a test) play the device.
 */
package com.noisepages.nettoyeur.usb.midi;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.noisepages.nettoyeur.common.RawByteReceiver;
import com.noisepages.nettoyeur.usb.ConnectionFailedException;
import com.noisepages.nettoyeur.usb.DeviceNotConnectedException;
import com.noisepages.nettoyeur.usb.InterfaceNotAvailableException;
import com.noisepages.nettoyeur.usb.UsbDeviceWithInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsbMidiDevice extends UsbDeviceWithInfo {

    private static final int USB_SUBCLASS_MIDISTREAMING = 3;

    // Opened devices by device name, for the device side.
    private static final Map<String, UsbMidiDevice> openDevices = new HashMap<String, UsbMidiDevice>();

    private final List<UsbMidiInterface> interfaces = new ArrayList<UsbMidiInterface>();
    private UsbDeviceConnection connection = null;

    public static List<UsbMidiDevice> getMidiDevices(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<UsbMidiDevice> devices = new ArrayList<UsbMidiDevice>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            UsbMidiDevice midiDevice = new UsbMidiDevice(device);
            if (!midiDevice.interfaces.isEmpty()) {
                devices.add(midiDevice);
            }
        }
        return devices;
    }

    private UsbMidiDevice(UsbDevice device) {
        super(device);
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO
                    && usbInterface.getInterfaceSubclass() == USB_SUBCLASS_MIDISTREAMING) {
                interfaces.add(new UsbMidiInterface(usbInterface));
            }
        }
    }

    /** Needs the permission; claims every MIDI interface. */
    public void open(Context context) throws ConnectionFailedException {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        connection = manager.openDevice(device);
        if (connection == null) {
            throw new ConnectionFailedException();
        }
        for (UsbMidiInterface midiInterface : interfaces) {
            midiInterface.claimed = connection.claimInterface(midiInterface.usbInterface, true);
        }
        synchronized (openDevices) {
            openDevices.put(device.getDeviceName(), this);
        }
    }

    public void close() {
        if (connection != null) {
            for (UsbMidiInterface midiInterface : interfaces) {
                if (midiInterface.claimed) {
                    connection.releaseInterface(midiInterface.usbInterface);
                    midiInterface.claimed = false;
                }
            }
            connection.close();
            connection = null;
        }
        synchronized (openDevices) {
            if (openDevices.get(device.getDeviceName()) == this) {
                openDevices.remove(device.getDeviceName());
            }
        }
    }

    public List<UsbMidiInterface> getInterfaces() {
        return interfaces;
    }

    public class UsbMidiInterface {
        private final UsbInterface usbInterface;
        private boolean claimed = false;
        private final List<UsbMidiInput> inputs = new ArrayList<UsbMidiInput>();
        private final List<UsbMidiOutput> outputs = new ArrayList<UsbMidiOutput>();

        private UsbMidiInterface(UsbInterface usbInterface) {
            this.usbInterface = usbInterface;
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                    inputs.add(new UsbMidiInput(this));
                } else {
                    outputs.add(new UsbMidiOutput(this));
                }
            }
        }

        public List<UsbMidiInput> getInputs() {
            return inputs;
        }

        public List<UsbMidiOutput> getOutputs() {
            return outputs;
        }

        private void checkAvailable() throws DeviceNotConnectedException, InterfaceNotAvailableException {
            if (connection == null) {
                throw new DeviceNotConnectedException();
            }
            if (!claimed) {
                throw new InterfaceNotAvailableException();
            }
        }
    }

    /** Bytes from the device go to its raw receiver once started. */
    public class UsbMidiInput {
        private final UsbMidiInterface midiInterface;
        private RawByteReceiver receiver = null;
        private boolean started = false;

        private UsbMidiInput(UsbMidiInterface midiInterface) {
            this.midiInterface = midiInterface;
        }

        public void setRawReceiver(RawByteReceiver receiver) {
            this.receiver = receiver;
        }

        public void start() throws DeviceNotConnectedException, InterfaceNotAvailableException {
            midiInterface.checkAvailable();
            started = true;
        }
    }

    /** The device takes the bytes given to its raw receiver; no USB transfer happens. */
    public class UsbMidiOutput {
        private final UsbMidiInterface midiInterface;

        private UsbMidiOutput(UsbMidiInterface midiInterface) {
            this.midiInterface = midiInterface;
        }

        public RawByteReceiver getMidiOutRawReceiver() throws DeviceNotConnectedException, InterfaceNotAvailableException {
            midiInterface.checkAvailable();
            return new RawByteReceiver() {
                @Override
                public void onBytesReceived(int nBytes, byte[] buffer) {
                }

                @Override
                public boolean beginBlock() {
                    return false;
                }

                @Override
                public void endBlock() {
                }
            };
        }
    }

    // ---------------------------------------------------------------------
    // Device side of the stand-in: the host (a test) plays the opened USB device.

    /**
     * Sends bytes from the device to the receivers of its started inputs, on the calling thread.
     * @return false if the device is not open or no input is started
     */
    public static boolean sendFromDevice(UsbDevice device, byte[] data) {
        UsbMidiDevice midiDevice;
        synchronized (openDevices) {
            midiDevice = openDevices.get(device.getDeviceName());
        }
        boolean delivered = false;
        if (midiDevice != null && midiDevice.connection != null) {
            for (UsbMidiInterface midiInterface : midiDevice.interfaces) {
                for (UsbMidiInput input : midiInterface.inputs) {
                    if (input.started && input.receiver != null) {
                        input.receiver.onBytesReceived(data.length, data);
                        delivered = true;
                    }
                }
            }
        }
        return delivered;
    }
}
