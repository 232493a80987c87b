/*
 * Manages a two-phone RFCOMM link keyed by the fixed uid. searchDevices turns the adapter on,
 * lists paired phones and registers a BTLink receiver, which adds phones found by discovery to
 * devicesFound and to Interface's list. connectToDevice then opens a socket to a chosen index,
 * while clientStart makes this phone discoverable and waits for the peer. Both paths store the
 * socket streams and set Game.mode and the next game state, after which send and receive move raw
 * bytes and cancel tears the link down. All state lives in static fields shared by the game thread
 * and the receiver.
 */
package com.norlelix.crabball;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

public class BTLink extends BroadcastReceiver
{
    public static final int STATE_NONE = 0; // работает
    public static final int STATE_NEED_EXIT = 1; // включить стоп (ждём пока не кончится)
    public static final int STATE_ERROR_FINDING = 2; // ошибка поиска устройств
    public static final int STATE_ERROR_TRANSMITTING = 3; // ошибка передачи данных
    public static final int STATE_SEARCH_DEVICES = 4;
    public static final int STATE_SEARCH_SERVICES = 5;
    public static final int STATE_READY = 6; // готовность к обмену данными
    /**
     * Both sides must use this same UUID: connectToDevice requests it and clientStart advertises
     * it.
     */
    public static final UUID uid = UUID.fromString("62f1c3f0-ffaf-448f-8dd5-6a1666bda34c");

    /**
     * Set to STATE_NONE when a search or wait begins, to STATE_READY by onReceive when discovery
     * ends, and to STATE_NEED_EXIT by cancel. receive stops reading once it sees STATE_NEED_EXIT.
     */
    public static int state;
    public static BluetoothAdapter bluetoothAdapter;
    public static BluetoothDevice[] devicesFound;
    public static BluetoothSocket socket;
    public static BroadcastReceiver listener;

    private static final byte[] buffer = new byte[512];
    private static InputStream dataInput; // поток намертво привязан к сокету - когда сокет закроется, поток станет недоступным
    private static OutputStream dataOutput;
   
    public static void init()
    {
        //  получение экземпляра BluetoothAdapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }
    
    public static void searchDevices() throws Exception
    {
        state = STATE_NONE;
        // enable() only starts switching the adapter on, so the loop polls roughly every 10 ms
        // until the adapter reports STATE_ON.
        if (!bluetoothAdapter.isEnabled())
        {
            if (!bluetoothAdapter.enable()) {} // обработать ошибку
            while (bluetoothAdapter != null &&
                   bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON)
                yield();
        }
        if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON)
            throw new Exception(); // ошибка - не удалось включить Bluetooth
        
        // The list is reset on each search, so an index from an earlier search can point to a
        // different phone. Paired phones are added first and discovered ones follow.
        devicesFound = new BluetoothDevice[0];
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // if there are paired devices
        if (pairedDevices.size() > 0) {
        // Loop through paired devices
            for (BluetoothDevice device : pairedDevices)
                deviceDiscovered(device);
        }
        
        // One receiver instance handles both the device-found and the discovery-finished
        // broadcasts. It is kept in listener so that cancel can unregister it.
        listener = new BTLink();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        MainActivity.activity.registerReceiver(listener, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        MainActivity.activity.registerReceiver(listener, filter);
        bluetoothAdapter.startDiscovery();
    }
    
    /**
     * Runs on the main thread. ACTION_DISCOVERY_FINISHED sets STATE_READY so the UI can end the
     * search.
     */
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // When discovery finds a device
        if (BluetoothDevice.ACTION_FOUND.equals(action))
        {
            // Get the BluetoothDevice object from the Intent
            BluetoothDevice device =
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            deviceDiscovered(device);
        }
        if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
        {
            state = STATE_READY;
            bluetoothAdapter.cancelDiscovery();
        }
    }
    
    public static void deviceDiscovered(BluetoothDevice device)
    {
        // Only devices whose major class is PHONE are kept, and duplicates are found by a linear
        // equals scan. With two devices stored, a match at index 1 stops i at 1 and nothing is
        // added. A new device runs i to 2, the array is copied into one of length 3, and the
        // device's name is passed to Interface.
        int cl = device.getBluetoothClass().getMajorDeviceClass();
        if (cl == BluetoothClass.Device.Major.PHONE) // проверка что это телефон
        {
            int i = 0;
            for (; i < devicesFound.length && !devicesFound[i].equals(device); i++);
            if (i >= devicesFound.length)
            {
                BluetoothDevice[] tmp = new BluetoothDevice[devicesFound.length + 1];
                System.arraycopy(devicesFound, 0, tmp, 0, devicesFound.length);
                tmp[tmp.length - 1] = device;
                devicesFound = tmp;
                Interface.addDevice(device.getName());
            }
        }
    }

    public static void connectToDevice(int num) throws Exception
    {
        // Get a BluetoothSocket to connect with the given BluetoothDevice
        try {
            socket = devicesFound[num].createRfcommSocketToServiceRecord(uid); // uid - единый идентификатор игры
        } catch (Throwable th)
        {
            // If the standard socket call throws, createRfcommSocket is looked up and invoked by
            // reflection instead.
            Method m = devicesFound[num].getClass().getMethod("createRfcommSocket", new Class[] {int.class});
            socket = (BluetoothSocket)m.invoke(devicesFound[num], uid);
        }
        // Connect the device through the socket. This will block
        // until it succeeds or throws an exception
        socket.connect();
        dataInput = socket.getInputStream();
        dataOutput = socket.getOutputStream();
        // The connecting side takes MODE_CLIENT. The next state is the demo info screen when
        // isDemo() is true, otherwise the game.
        Game.mode = Game.MODE_CLIENT;
        BaseClass.nextGameState = BaseClass.isDemo() ? Game.STATE_DEMO_INFO : Game.STATE_GAME;
    }
    
    public static void clientStart() throws Exception
    {
        state = STATE_NONE;
        // Ensure bluetooth is enabled on device
        if (!bluetoothAdapter.isEnabled())
        {
            if (!bluetoothAdapter.enable()) {} // обработать ошибку
            while (bluetoothAdapter != null &&
                   bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON)
                yield();
        }
        // Discoverability must be turned ON at runtime
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // Asks the system to make this phone discoverable for 60 seconds so the peer can find it.
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 60);
        MainActivity.activity.startActivity(discoverableIntent);
        // Create a Bluetooth server socket and wait till a connection is received
        BluetoothServerSocket serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord("CrabVolley", uid);
        // accept() blocks the calling thread until the peer connects. Only that one connection is
        // taken before the server socket is closed.
        socket = serverSocket.accept(); // тут ожидание - возможно нужен отдельный поток
        serverSocket.close();
        dataInput = socket.getInputStream();
        dataOutput = socket.getOutputStream();
        Game.mode = Game.MODE_SERVER;
        BaseClass.nextGameState = BaseClass.isDemo() ? Game.STATE_DEMO_INFO : Game.STATE_GAME;
    }
    
    public static byte[] receive() throws Exception
    {
        // Polling read: null means nothing has arrived, so callers can check every frame without
        // blocking. Otherwise it drains whatever is available in chunks of up to 512 bytes. For
        // example, 700 waiting bytes typically come back as one 700-byte array built from reads of
        // 512 and 188.
        if (dataInput.available() <= 0) return null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i = 1;
        while (i > 0 && state != STATE_NEED_EXIT && dataInput.available() > 0)
        {
            i = dataInput.read(buffer, 0, buffer.length);
            if (i > 0)
                baos.write(buffer, 0, i);
        }
        return baos.toByteArray();
    }
    
    public static void send(byte[] packet) throws Exception
    {
        // The packet is written as is, with no length prefix, so receive on the other side may
        // return several packets joined together or one packet split.
        dataOutput.write(packet, 0, packet.length);
        dataOutput.flush();
    }
    
    public static void yield()
    {
        Thread.yield();
        try {Thread.sleep(10);} catch (Exception e){}
    }
    
    public static void stopSearch()
    {
        if (bluetoothAdapter.isDiscovering())
            bluetoothAdapter.cancelDiscovery();
    }
    
    public static void cancel()
    {
        // Close errors are ignored and the fields are cleared, so cancel can be called more than
        // once.
        if (dataInput != null) { try {dataInput.close();} catch(Exception e){}; dataInput = null; }
        if (dataOutput != null) { try {dataOutput.close();} catch(Exception e){}; dataOutput = null; }
        if (socket != null)
        {
            socket = null;
        }
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering())
            bluetoothAdapter.cancelDiscovery();
        // unregisterReceiver throws when the receiver is not registered, for example on a second
        // cancel, so that exception is swallowed.
        if (listener != null && MainActivity.activity != null)
            try
            {
                MainActivity.activity.unregisterReceiver(listener);
            } catch (Exception e){}
        // Only the working state becomes STATE_NEED_EXIT; STATE_READY and the error states are
        // left as they are.
        if (state == STATE_NONE)
            state = STATE_NEED_EXIT;
    }
}
