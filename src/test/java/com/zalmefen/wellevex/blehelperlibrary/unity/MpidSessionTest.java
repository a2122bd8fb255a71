/*
 * Checks the MPID session the bridge sets up with an MpidDevice. A token signed by the device's
 * manufacturing key starts a session, after which encrypted data passes both ways over Nordic and
 * NXP links; a token signed by another key leaves the link without a session. It also feeds
 * damaged frames to the service's decryptor, and round-trips the public-key and signature helpers
 * against keys and signatures made by MpidDevice. Tests that need the device to read or write
 * frames call acceptSession() on the 37 bytes the app wrote.
 */
package com.zalmefen.wellevex.blehelperlibrary.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalmefen.wellevex.blehelperlibrary.BLEConstants;
import com.zalmefen.wellevex.blehelperlibrary.generic.GenericDeviceService;
import com.zalmefen.wellevex.mpidlibrary.mpid.MpidService.MpidStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MpidSessionTest {
    private final Ble ble = new Ble(0);
    private final MpidDevice device = new MpidDevice();

    @Test
    public void factoryTokenSetsUpTheSession() {
        Peer peer = ble.connectNordic(device, device.token(device.manufacturing, new byte[0]));

        // Events arrive in this order: discovery, connection, then the session once the token has
        // been accepted.
        assertEquals(Arrays.asList("discovered " + Ble.ADDRESS + " HW Test -50 ", "connected", "MPID session"), ble.events.lines());
        assertEquals(1, ble.bridge.GetMpidSessionState());
        assertTrue(ble.bridge.IsDeviceMpidEnabled());
        // The app writes its 33-byte compressed public key followed by a 4-byte salt, the layout
        // acceptSession() expects.
        byte[] keyAndSalt = peer.written(Ble.SESSION);
        assertEquals(37, keyAndSalt.length);
        assertArrayEquals(GenericDeviceService.getSingleton().mpidGetPublicKeyCompressed(), Arrays.copyOf(keyAndSalt, 33));
    }

    @Test
    public void encryptedDataGoesBothWays() {
        Peer peer = ble.connectNordic(device, device.token(device.manufacturing, new byte[0]));
        device.acceptSession(peer.written(Ble.SESSION));

        // Clearing after the session write leaves TX holding only the first message, so decrypt()
        // sees a single frame.
        peer.clear();
        ble.bridge.SendData("first".getBytes(), null);
        byte[] first = peer.written(Ble.TX);
        peer.clear();
        ble.bridge.SendData("second message".getBytes(), null);
        byte[] second = peer.written(Ble.TX);
        assertEquals("first", new String(device.decrypt(first)));
        assertEquals("second message", new String(device.decrypt(second)));
        // Consecutive frames from the app carry consecutive counters.
        assertEquals(MpidDevice.counterOf(first) + 1, MpidDevice.counterOf(second));

        // The device's frame arrives on RX and is reported, decrypted, as one data event.
        peer.send(Ble.find(peer, Ble.RX), device.encrypt("from the device".getBytes()));
        assertEquals(1, ble.events.data().size());
        assertEquals("from the device", new String(ble.events.data().get(0)));
    }

    @Test
    public void nxpDeviceExchangesEncryptedData() {
        // On this link the session key goes to PRIMARY_CHAR_UUID_SESSION_KEY, and data travels
        // both ways on PRIMARY_CHAR_UUID_DATA_KEY.
        Ble nxp = new Ble(1);
        Peer peer = nxp.connectNxp(device, device.token(device.manufacturing, new byte[0]));
        device.acceptSession(peer.written(BLEConstants.PRIMARY_CHAR_UUID_SESSION_KEY));

        peer.send(Ble.find(peer, BLEConstants.PRIMARY_CHAR_UUID_DATA_KEY), device.encrypt("indicated".getBytes()));
        assertEquals("indicated", new String(nxp.events.data().get(0)));
        // 42 characters make a 66-byte frame (8 header, 42 body, 16 tag). written() joins however
        // many writes carried it, so decrypt() sees the whole frame.
        String longer = "a message longer than one fifty-byte write";
        nxp.bridge.SendData(longer.getBytes(), null);
        assertEquals(longer, new String(device.decrypt(peer.written(BLEConstants.PRIMARY_CHAR_UUID_DATA_KEY))));
    }

    @Test
    public void tokenSignedByAnotherKeyLeavesNoSession() {
        // Signed by a fresh key, the token no longer matches the manufacturing key.
        Peer peer = ble.connectNordic(device, device.token(MpidDevice.keyPair(), new byte[0]));

        assertFalse(ble.events.has("MPID session"));
        assertEquals(0, ble.bridge.GetMpidSessionState());
        assertEquals(0, peer.written(Ble.SESSION).length);
        // With no session, SendData puts nothing on TX, and direct encryption reports an
        // uninitialized context.
        ble.bridge.SendData(new byte[]{1}, null);
        assertEquals(MpidStatus.MPID_E_CONTEXT_NOT_INITIALIZED, GenericDeviceService.getSingleton().mpidEncryptData(new byte[]{1}));
        assertEquals(0, peer.written(Ble.TX).length);
    }

    @Test
    public void brokenFramesAreRefused() {
        Peer peer = ble.connectNordic(device, device.token(device.manufacturing, new byte[0]));
        device.acceptSession(peer.written(Ble.SESSION));
        GenericDeviceService service = GenericDeviceService.getSingleton();

        // Each broken frame comes from a fresh encrypt(), so they carry counters 0, 1 and 2. One
        // has a flipped CRC bit, one a flipped last tag bit, and one is cut from 31 to 20 bytes so
        // the declared body length of 23 no longer fits.
        byte[] badCrc = device.encrypt("payload".getBytes());
        badCrc[7] ^= 1;
        byte[] badTag = device.encrypt("payload".getBytes());
        badTag[badTag.length - 1] ^= 1;
        byte[] badLength = Arrays.copyOf(device.encrypt("payload".getBytes()), 20);

        assertEquals(MpidStatus.MPID_E_HEADER_CRC_INVALID, service.mpidDecryptData(badCrc));
        assertEquals(MpidStatus.MPID_E_BODY_ENCRYPTION_INVALID, service.mpidDecryptData(badTag));
        assertEquals(MpidStatus.MPID_E_COMPAT_LENGTH, service.mpidDecryptData(badLength));
        assertEquals(MpidStatus.MPID_E_NULL_BUFFER, service.mpidDecryptData(null));
        // The bad-tag frame sent through RX raises no data event.
        peer.send(Ble.find(peer, Ble.RX), badTag);
        assertTrue(ble.events.data().isEmpty());
    }

    @Test
    public void signatureUtilitiesCheckPayloads() throws Exception {
        AsymmetricCipherKeyPair signer = MpidDevice.keyPair();
        byte[] payload = "firmware image".getBytes();
        byte[] der = MpidDevice.signDer(signer, payload);

        // The PEM key comes back as 64 raw X‖Y bytes and the DER signature as 64 bytes of r‖s, the
        // forms VerifySignature takes.
        byte[] key = ble.bridge.CreatePublicKey(MpidDevice.pem(signer)).Buffer;
        byte[] signature = ble.bridge.CreateSignatureBytes(der).Buffer;

        assertArrayEquals(MpidDevice.raw(signer), key);
        assertEquals(64, signature.length);
        assertTrue(ble.bridge.VerifySignature(signature, payload, key));
        // Verification fails for a different payload and for another key's raw bytes.
        assertFalse(ble.bridge.VerifySignature(signature, "another image".getBytes(), key));
        assertFalse(ble.bridge.VerifySignature(signature, payload, MpidDevice.raw(MpidDevice.keyPair())));
    }
}
