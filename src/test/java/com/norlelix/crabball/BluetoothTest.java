/*
 * Drives the Bluetooth two-player mode against a simulated second phone. The Adapter shadow keeps
 * the server socket the game opens; create() connects a fake device to it, after which peer feeds
 * bytes into the game and sink collects what it writes, which drain() appends to sent. until()
 * turns the game and drains after each turn, so every wait also advances the game. Match tests
 * call create() then start() before sending state() packets, whose layout one test also parses
 * back out of sent.
 */
package com.norlelix.crabball;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

/** Job 14: Bluetooth two-player, the other phone played through Robolectric's Bluetooth shadows. */
@RunWith(Host.class)
@Config(shadows = BluetoothTest.Adapter.class)
public class BluetoothTest {
    /** Keeps the server socket the game listens on, so the test can connect to it. */
    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        /**
         * Volatile so the test thread sees values written on whichever thread the game listens
         * from.
         */
        static volatile BluetoothServerSocket server;
        static volatile UUID uuid;

        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID id) throws IOException {
            uuid = id;
            // Delegates to the Robolectric shadow so the server socket still works, keeping it for
            // the test.
            return server = super.listenUsingRfcommWithServiceRecord(name, id);
        }
    }

    /**
     * peer writes bytes the game reads from the connected socket and sink reads what the game
     * writes; both stay null until create() connects.
     */
    static DataOutputStream peer;
    static DataInputStream sink;
    /** All the game has sent to the peer so far. */
    static final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    /** Turns the game, 20 ms apart, until the condition holds, for at most 5 s, reading what it sends. */
    static void until(BooleanSupplier condition) throws IOException {
        // 250 tries 20 ms apart bound the wait at about 5 s; draining each turn keeps sent current
        // for conditions that check it.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Host.turn(1, 20);
            drain();
        }
        assertTrue(condition.getAsBoolean());
    }

    static void drain() throws IOException {
        // With no peer yet, or nothing waiting, the array is empty and sink is not read, so a null
        // sink is never touched.
        byte[] bytes = new byte[sink == null ? 0 : sink.available()];
        sent.write(bytes, 0, bytes.length == 0 ? 0 : sink.read(bytes));
    }

    static BluetoothDevice device(int n, String name, int deviceClass) {
        // Addresses end in 0 plus n, so n must be a single digit to give a valid address.
        BluetoothDevice device = BTLink.bluetoothAdapter.getRemoteDevice("00:11:22:33:44:0" + n);
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(deviceClass);
        // Rewinds the parcel so BluetoothClass's CREATOR reads back the class int just written.
        parcel.setDataPosition(0);
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
        shadowOf(device).setName(name);
        return device;
    }

    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the main looper runs the game's receivers before the test checks their effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void found(BluetoothDevice device) {
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Opens Play, Bluetooth and picks Create (row 0) or Join (row 1). */
    static void bluetooth(int row) throws Exception {
        Host.tapRow(0);
        Host.tapRow(2);
        Host.tapRow(row);
    }

    /** Creates a game from the main menu and connects the peer to it. */
    static void create() throws Exception {
        Host.toMenu(false);
        bluetooth(0);
        // Creating a game goes to state 31 with string 99 as its form.
        assertEquals(31, BaseClass.gameState);
        assertEquals(BaseClass.getString(99), String.join(" ", Interface.formStrings));
        // Listening starts only after some turns, so the test waits before connecting.
        until(() -> Adapter.server != null);
        // Robolectric hands back the accepted socket; its input feeder is what the game reads and
        // its output sink is what the game writes.
        BluetoothSocket socket = shadowOf(Adapter.server).deviceConnected(device(1, "Peer", BluetoothClass.Device.PHONE_SMART));
        peer = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
        sink = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        until(() -> BaseClass.gameState == 5);
        Host.turn(1);
    }

    /** Sends the peer's config packet and waits for the game to leave the waiting screen. */
    static void start() throws IOException {
        // A config packet is 12 bytes: an 8-byte command then a 4-byte int.
        peer.writeLong(Game.CMD_CONFIG);
        peer.writeInt(1234);
        until(() -> Game.screen == Game.SCREEN_NONE);
    }

    /** Sends a state packet as the peer's Game.sendData writes it. */
    static void state(int gameScore, int crabX) throws IOException {
        // A state packet is 34 bytes, two longs, two bytes and eight shorts (8+8+1+1+16), built in
        // a buffer and sent with one write.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(System.currentTimeMillis());
        out.writeLong(0);
        out.writeByte(0);
        out.writeByte(gameScore);
        for (int value : new int[] {1000, 3000, 0, 0, crabX, Game.MIN_CRAB_Y, 0, 0})
            out.writeShort(value);
        peer.write(bytes.toByteArray());
    }

    static void assertClosed() {
        // All three must be null once the game drops the connection; the two stream fields are
        // private, so they are read by reflection.
        assertNull(ReflectionHelpers.getStaticField(BTLink.class, "dataInput"));
        assertNull(ReflectionHelpers.getStaticField(BTLink.class, "dataOutput"));
        assertNull(BTLink.socket);
    }

    @Test
    public void createAsksForDiscoverabilityListensAcceptsAndSendsTheConfig() throws Exception {
        create();
        // Creating also asks Android to make the phone discoverable, and listens on the link's
        // UUID.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(MainActivity.activity).getNextStartedActivity().getAction());
        assertEquals(BTLink.uid, Adapter.uuid);
        assertEquals(Game.MODE_SERVER, Game.mode);
        assertEquals(Game.SCREEN_WAIT_PLEASE, Game.screen);
        // The first 12 bytes sent are the config, carrying the value stored at data index 1.
        until(() -> sent.size() >= 12);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(sent.toByteArray()));
        assertEquals(Game.CMD_CONFIG, in.readLong());
        assertEquals(BaseClass.getIntFromData(1), in.readInt());
    }

    @Test
    public void joinListsPhonesOnceInTheOrderFoundAndConnectsAsTheClient() throws Exception {
        Host.toMenu(false);
        BluetoothDevice paired = device(1, "Anna", BluetoothClass.Device.PHONE_SMART);
        BluetoothDevice laptop = device(2, "Laptop", BluetoothClass.Device.COMPUTER_LAPTOP);
        BluetoothDevice found = device(3, "Boris", BluetoothClass.Device.PHONE_CELLULAR);
        // One phone and one laptop are paired before the search starts.
        shadowOf(BTLink.bluetoothAdapter).setBondedDevices(new HashSet<>(Arrays.asList(paired, laptop)));
        bluetooth(1);
        assertEquals(32, BaseClass.gameState);
        until(() -> BTLink.bluetoothAdapter.isDiscovering());
        found(found);
        found(paired);
        found(laptop);
        found(found);
        // The list holds each phone once, the paired one first, and leaves out the laptop even
        // though it is both paired and found.
        assertArrayEquals(new String[] {"Anna", "Boris"}, Interface.curMenu);
        Host.softKey(false);
        assertFalse("Back stops the search", BTLink.bluetoothAdapter.isDiscovering());
        assertFalse(Interface.searching);
        // Row 1 is the phone found during the search, which the game joins as the client.
        Host.tapRow(1);
        assertEquals(36, BaseClass.gameState);
        assertEquals(BaseClass.getString(98), String.join(" ", Interface.formStrings));
        until(() -> BaseClass.gameState == 5);
        assertEquals(Game.MODE_CLIENT, Game.mode);
        assertEquals(found, BTLink.devicesFound[Interface.selection]);
        assertTrue(BTLink.socket.isConnected());
    }

    @Test
    public void aFailedConnectShowsForm33() throws Exception {
        Host.toMenu(false);
        BluetoothDevice phone = device(1, "Anna", BluetoothClass.Device.PHONE_SMART);
        shadowOf(BTLink.bluetoothAdapter).setBondedDevices(Collections.singleton(phone));
        // A refusal is set on a socket made for the only paired phone before the game connects to
        // it.
        BluetoothSocket socket = phone.createRfcommSocketToServiceRecord(BTLink.uid);
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();
        bluetooth(1);
        until(() -> BTLink.bluetoothAdapter.isDiscovering());
        Host.softKey(false);
        // Back ends the search, then row 0 picks that phone; the failed connect must give state 33
        // and string 104.
        Host.tapRow(0);
        until(() -> BaseClass.gameState == 33);
        assertEquals(BaseClass.getString(104), String.join(" ", Interface.formStrings));
    }

    @Test
    public void aSearchFindingNoPhoneShowsForm34() throws Exception {
        Host.toMenu(false);
        bluetooth(1);
        until(() -> BTLink.bluetoothAdapter.isDiscovering());
        found(device(2, "Laptop", BluetoothClass.Device.COMPUTER_LAPTOP));
        // Discovery finishing with only a laptop found gives state 34 and string 101.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        until(() -> BaseClass.gameState == 34);
        assertEquals(BaseClass.getString(101), String.join(" ", Interface.formStrings));
    }

    @Test
    public void thePeersPacketsMoveItsCrabAndScoreAndTheGameSendsItsState() throws Exception {
        create();
        start();
        // The int in the peer's config packet ends up as crab 0's detail.
        assertEquals(1234, Game.crabDetails[0]);
        state(1, 3000);
        Host.turn(1);
        assertEquals(3000, Game.crabs[0][0]);
        assertEquals(1, Game.score[1]);
        int from = sent.size();
        // Waits for at least three more 34-byte state packets after the peer's packet.
        until(() -> sent.size() >= from + 3 * 34);
        long now = System.currentTimeMillis();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(sent.toByteArray()));
        int states = 0;
        while (in.available() > 0) {
            long command = in.readLong();
            if (command == Game.CMD_CONFIG) {
                in.readInt();
            } else {
                // Any long that is not CMD_CONFIG is taken as a state packet's send time, so it
                // must fall within the last 5 s; 26 more bytes finish the 34.
                assertTrue("the time of a state packet", command > now - 5000 && command <= now);
                assertEquals(26, in.skipBytes(26));
                states++;
            }
        }
        assertTrue(states >= 3);
    }

    @Test
    public void thePeerQuittingShowsOpponentLeft() throws Exception {
        create();
        start();
        // Seven 0xFF bytes then CMD_QUIT's low byte read back as CMD_QUIT, as a big-endian long,
        // whenever its value lies in -256..-1.
        peer.write(new byte[] {-1, -1, -1, -1, -1, -1, -1, (byte) Game.CMD_QUIT});
        until(() -> Game.screen == Game.SCREEN_OPPONENT_QUIT);
        assertTrue(String.join(" ", Interface.formStrings).contains(BaseClass.getString(Text_ID.OpponentLeft)));
        assertClosed();
    }

    @Test
    public void silenceShowsTheNetworkErrorAndOkGoesBackToTheMenu() throws Exception {
        create();
        // Timed from before the config, so the check covers the whole silent wait.
        long start = System.currentTimeMillis();
        start();
        until(() -> BaseClass.gameState == 35);
        // With no state packets from the peer, state 35 comes no sooner than 1.5 s.
        assertTrue("not before the timeout", System.currentTimeMillis() - start >= 1500);
        assertEquals(BaseClass.getString(104), String.join(" ", Interface.formStrings));
        Host.softKey(true);
        Host.turn(1);
        assertEquals(4, BaseClass.gameState);
        assertClosed();
    }

    @Test
    public void cancelWhileWaitingTellsThePeerAndGoesBackToTheMenu() throws Exception {
        create();
        Host.softKey(false);
        Host.turn(1);
        assertEquals(4, BaseClass.gameState);
        assertClosed();
        // A last drain picks up bytes the game wrote after the final turn, whose last 8 must be
        // CMD_QUIT.
        drain();
        byte[] bytes = sent.toByteArray();
        assertEquals(Game.CMD_QUIT, new DataInputStream(new ByteArrayInputStream(bytes, bytes.length - 8, 8)).readLong());
    }
}
