/*
 * Plays the device side of an MPID link on P-256: it builds a signed factory token, derives the
 * session key from the app's key and salt, and encrypts and decrypts AES-GCM frames. token() comes
 * first so the app can start a session. acceptSession() must run before encrypt() or decrypt(),
 * since both need the session key and decrypt() also needs the app's salt. Device frames count up
 * from 0 through counter, and each frame's counter together with the sender's salt forms its GCM
 * nonce.
 */
package com.zalmefen.wellevex.blehelperlibrary.unity;

import static org.junit.Assert.assertEquals;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.x9.ECNamedCurveTable;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.agreement.ECDHBasicAgreement;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.generators.ECKeyPairGenerator;
import org.spongycastle.crypto.modes.GCMBlockCipher;
import org.spongycastle.crypto.params.AEADParameters;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECKeyGenerationParameters;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.signers.ECDSASigner;
import org.spongycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.spongycastle.util.BigIntegers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

/**
 * An MPID device as ../shared/GUIDE.md fixes the protocol: its factory token, signed by a
 * manufacturing key, its side of the session, and frames both ways.
 */
public class MpidDevice {
    private static final X9ECParameters CURVE = ECNamedCurveTable.getByName("secp256r1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());

    /**
     * Public so tests can sign a token with this key, which the bridge accepts, or with a fresh
     * one from keyPair() to see it refused.
     */
    public final AsymmetricCipherKeyPair manufacturing = keyPair();
    private final AsymmetricCipherKeyPair device = keyPair();
    /**
     * The device's salt is sent at the end of the token, mixed into the session key, and used as
     * the first four nonce bytes of every frame the device encrypts.
     */
    private final byte[] salt = {0x11, 0x22, 0x33, 0x44};
    private byte[] appSalt;
    private byte[] sessionKey;
    /**
     * The counter of the next device frame; it starts at 0 and rises by one with each encrypt().
     */
    private int counter;

    public static AsymmetricCipherKeyPair keyPair() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN, new SecureRandom()));
        return generator.generateKeyPair();
    }

    /** X‖Y of a public key. */
    public static byte[] raw(AsymmetricCipherKeyPair pair) {
        // The uncompressed point is 65 bytes, a 0x04 prefix followed by X and Y; dropping the
        // prefix leaves 64.
        byte[] encoded = ((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false);
        return Arrays.copyOfRange(encoded, 1, 65);
    }

    public static String pem(AsymmetricCipherKeyPair pair) throws IOException {
        byte[] der = SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(pair.getPublic()).getEncoded();
        // The Base64 body stays on a single line between the markers.
        return "-----BEGIN PUBLIC KEY-----\n" + Base64.getEncoder().encodeToString(der) + "\n-----END PUBLIC KEY-----";
    }

    private static BigInteger[] sign(AsymmetricCipherKeyPair pair, byte[] data) {
        ECDSASigner signer = new ECDSASigner();
        signer.init(true, pair.getPrivate());
        // Signs the SHA-256 digest of the data and returns r and s.
        return signer.generateSignature(sha256(data));
    }

    /** r‖s, 64 bytes. */
    private static byte[] signRaw(AsymmetricCipherKeyPair pair, byte[] data) {
        BigInteger[] rs = sign(pair, data);
        // Each half is left-padded to 32 bytes, so small r or s values still give exactly 64
        // bytes.
        return concat(BigIntegers.asUnsignedByteArray(32, rs[0]), BigIntegers.asUnsignedByteArray(32, rs[1]));
    }

    public static byte[] signDer(AsymmetricCipherKeyPair pair, byte[] data) throws IOException {
        BigInteger[] rs = sign(pair, data);
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(new ASN1Integer(rs[0]));
        vector.add(new ASN1Integer(rs[1]));
        // A DER SEQUENCE of two INTEGERs, the form that CreateSignatureBytes turns back into 64
        // bytes in MpidSessionTest.
        return new DERSequence(vector).getEncoded();
    }

    /** The factory token for key id 7, signed by the given key, with an optional config table. */
    public byte[] token(AsymmetricCipherKeyPair signer, byte[] configTable) {
        // The body is version byte 1, 24 ASCII bytes, the 33-byte compressed device key, 10 fixed
        // bytes, then the table. The 64-byte signature covers only the body, and the salt follows
        // it unsigned. With an empty table the token is 68 + 64 + 4 = 136 bytes; the 46-byte table
        // in MagicBulletTest makes it 182.
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        signed.write(1);
        // substring keeps the first 24 of the string's 25 characters.
        signed.writeBytes("2024A01AP12345678R1ITEM01".substring(0, 24).getBytes());
        signed.writeBytes(((ECPublicKeyParameters) device.getPublic()).getQ().getEncoded(true));
        signed.writeBytes(new byte[]{1, 2, 3, 4, 5, 0, 9, 0, 0, 7});
        signed.writeBytes(configTable);
        byte[] body = signed.toByteArray();
        return concat(body, signRaw(signer, body), salt);
    }

    /** Takes the app's 33-byte public key and 4-byte salt; both sides now hold the session key. */
    public void acceptSession(byte[] appKeyAndSalt) {
        // The input is a 33-byte compressed app key followed by the app's 4-byte salt; any other
        // length fails the test here.
        assertEquals(37, appKeyAndSalt.length);
        ECDHBasicAgreement agreement = new ECDHBasicAgreement();
        agreement.init(device.getPrivate());
        // The agreement is the X coordinate of the shared point, padded to 32 bytes below.
        BigInteger shared = agreement.calculateAgreement(
                new ECPublicKeyParameters(DOMAIN.getCurve().decodePoint(Arrays.copyOf(appKeyAndSalt, 33)), DOMAIN));
        appSalt = Arrays.copyOfRange(appKeyAndSalt, 33, 37);
        // The key is the first 16 bytes of SHA-256(shared X ‖ device salt ‖ app salt), an AES-128
        // key. The salts must go in the same order the app uses, or every frame fails
        // authentication.
        sessionKey = Arrays.copyOf(sha256(concat(BigIntegers.asUnsignedByteArray(32, shared), salt, appSalt)), 16);
    }

    /** A frame from the device. */
    public byte[] encrypt(byte[] plain) {
        ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian header: version 1, the 4-byte counter, a 2-byte body length that counts
        // the 16-byte GCM tag, then a CRC-8 of those first 7 bytes. For "payload" (7 bytes) the
        // length field is 23 and the frame is 31 bytes.
        header.put((byte) 1).putInt(counter).putShort((short) (plain.length + 16));
        header.put(crc8(Arrays.copyOf(header.array(), 7)));
        // counter++ hands this frame the current value and moves on, so the next frame gets the
        // next counter and a different nonce.
        byte[] body = gcm(true, salt, counter++, plain);
        return concat(header.array(), body);
    }

    /** The plaintext of a frame from the app; its header must be well formed. */
    public byte[] decrypt(byte[] frame) {
        ByteBuffer header = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        // These checks mirror encrypt(): the version, a length equal to the bytes after the 8-byte
        // header, and the CRC. Each one fails the test on a mismatch.
        assertEquals(1, frame[0]);
        assertEquals(frame.length - 8, header.getShort(5));
        assertEquals(crc8(Arrays.copyOf(frame, 7)), frame[7]);
        // Opened with the app's salt and the counter taken from the frame itself, so frames need
        // not be decrypted in any set order.
        return gcm(false, appSalt, header.getInt(1), Arrays.copyOfRange(frame, 8, frame.length));
    }

    /** The counter of a frame from the app. */
    public static int counterOf(byte[] frame) {
        return ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).getInt(1);
    }

    private byte[] gcm(boolean encrypt, byte[] senderSalt, int frameCounter, byte[] input) {
        // The 12-byte nonce is 4 salt bytes, the counter in little-endian order, and 4 zero bytes
        // left by allocate.
        byte[] iv = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).put(senderSalt).putInt(frameCounter).array();
        GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
        cipher.init(encrypt, new AEADParameters(new KeyParameter(sessionKey), 128, iv));
        // The output is the input plus 16 when encrypting and the input minus 16 when decrypting.
        byte[] output = new byte[cipher.getOutputSize(input.length)];
        try {
            int length = cipher.processBytes(input, 0, input.length, output, 0);
            // doFinal writes or checks the 128-bit tag; a wrong tag throws, and the catch turns
            // that into a test failure.
            cipher.doFinal(output, length);
        } catch (Exception e) {
            throw new AssertionError("frame does not authenticate", e);
        }
        return output;
    }

    /**
     * CRC-8 with polynomial 0x07, start value 0, most significant bit first and no final XOR. For
     * {0x01}, seven shifts take 1 to 0x80; the eighth shifts out the top bit and XORs in 0x07,
     * giving 0x07.
     */
    public static byte crc8(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return (byte) crc;
    }

    public static byte[] sha256(byte[] data) {
        try {
            // Every Java platform must provide SHA-256, so the checked exception is only wrapped.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Joins the parts in order; tokens, keys and frames are all built this way.
     */
    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
