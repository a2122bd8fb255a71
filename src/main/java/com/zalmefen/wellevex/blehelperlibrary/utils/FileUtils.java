package com.zalmefen.wellevex.blehelperlibrary.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Base64;

import com.zalmefen.wellevex.mpidlibrary.utils.ILogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERBitString;

/**
 * Generic file utilities.
 */
public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Copies the asset of the same name into the app's files directory and returns that File. When
     * the copy fails, the file is deleted, so the caller's exists() check fails.
     */
    public static File copyFileAssetsToStorage(Context context, String fileName){
        File file = new File(context.getFilesDir(), fileName);

        ILogger.d(TAG, "copyFileAssetsToStorage: destfile path = " + file.getAbsolutePath());

        AssetManager assetManager = context.getAssets();
        try (InputStream in = assetManager.open(fileName);
             OutputStream out = new FileOutputStream(file)) {
            copyFile(in, out);
        } catch(Exception e) {
            file.delete();
        }

        if (file.exists()) {
            ILogger.i(TAG, "FILE EXISTS");
        } else {
            ILogger.i(TAG, "FILE (ASSETS) NO NO EXISTS");
        }

        return file;
    }


    /**
     * Copies in 1024-byte chunks until read() returns -1, writing only the bytes read on each
     * pass.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }


    /**
     * Helper Method that returns the extension of a URI path.
     *
     * @param uri the URI whose last path segment is inspected
     * @return the extension, or null if there is none
     */
    public static String getFileExtensionOfURI(Uri uri) {
        String path = uri.getLastPathSegment();
        String result = null;
        // indexOf > 0 gives null for a name whose only dot is the first character, such as ".bin".
        // The last dot wins, so "fw.v2.bin" gives "bin", and "fw." gives an empty string.
        if (path != null && path.indexOf(".") > 0) {
            result = path.substring(path.lastIndexOf(".") + 1);
        }
        return result;
    }


    /**
     * Passing a FileOutputStream without append truncates the file, so the file holds exactly this
     * buffer. A null buffer throws at the log line before the try. When the write fails, the file
     * is deleted.
     */
    public static File generateOtaBinFile(Context context, String fileName, byte[] buffer) {
        ILogger.i(TAG, String.format("\tgenerateOtaBinFile (length: %d)", buffer.length));

        File file = new File(context.getFilesDir(), fileName);


        try {
            if (!file.exists()) {
                file.createNewFile();
            }

            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(buffer);
            }

        } catch(Exception e) {
            file.delete();
        }
        if (file.exists()) {
            ILogger.i(TAG, "FILE EXISTS");
        } else {
            ILogger.i(TAG, "FILE OTA BIN NO NO NO EXISTS");
        }

        return file;
    }


    /**
     * The file is the key bytes followed by the signature bytes, and the order matters. With
     * outputs of createPublicKey and createSignatureBytes it is 64 + 64 = 128 bytes. When the write
     * fails, the file is deleted.
     */
    public static File generateInitFile(Context context, String fileName, byte[] public_key, final byte[] signature) {

        File file = new File(context.getFilesDir(), fileName);

        try  {
            if (!file.exists()) {
                file.createNewFile();
            }
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(public_key);
                fos.write(signature);
            }
        } catch (Exception e) {
            file.delete();
        }

        ILogger.i(TAG, String.format("generateInitFile (PK)(%d): %s", public_key.length,
                com.zalmefen.wellevex.mpidlibrary.utils.ParserUtils.parse(public_key)));

        ILogger.i(TAG, String.format("generateInitFile (SIG)(%d): %s", signature.length,
                com.zalmefen.wellevex.mpidlibrary.utils.ParserUtils.parse(signature)));

        return file;
    }



    /**
     * Width of each of r and s in the fixed signature: 2 * 32 = 64 bytes.
     */
    private static int sig_r_or_s_size = 32;


    /**
     * Extracts the 64 byte uncompressed public key from a PEM encoded public key string.
     *
     * @param stringPublicKey the PEM encoded public key
     * @return the 64 key bytes, or null if parsing failed
     */
    public static byte[] createPublicKey(String stringPublicKey) {
        byte[] result = null;
        String dataPublicKey = stringPublicKey;

        final ASN1InputStream decodePublicKey;
        final String prefix = "-----BEGIN PUBLIC KEY-----\n";
        final String suffix = "-----END PUBLIC KEY-----";
        // The header is stripped only together with its trailing newline.
        dataPublicKey = dataPublicKey.replace(prefix, "");
        dataPublicKey = dataPublicKey.replace(suffix, "");
        decodePublicKey = new ASN1InputStream(Base64.decode(dataPublicKey, Base64.DEFAULT));

        // parse the X.509 public key
        ILogger.i(TAG, "createPublicKey: Parsing public key as ASN1...");

        try {
            final ASN1Sequence sequence = ASN1Sequence.getInstance(decodePublicKey.readObject());
            // In an X.509 SubjectPublicKeyInfo, element 0 is the algorithm identifier and element
            // 1 is the bit string holding the key point.
            DERBitString publicKey = DERBitString.getInstance(sequence.getObjectAt(1));

            byte[] keyPoint = publicKey.getOctets();
            // AssertionError is not an IOException, so a wrong-length key throws out of this
            // method instead of returning null. Null comes only from an IOException.
            if (keyPoint.length != 65) {
                // Verify that the DER value doesn't change out from under us.
                throw new AssertionError("DER pubkey should be 65 bytes.");
            }

            // Drops the leading point-format byte, leaving 32 bytes of X followed by 32 bytes of
            // Y.
            result = Arrays.copyOfRange(keyPoint, 1, 65);
            if (result.length != 64) {
                throw new AssertionError("Output length is incorrect.");
            }

            ILogger.i(TAG, "createPublicKey: " + com.zalmefen.wellevex.mpidlibrary.utils.ParserUtils.parse(result));

        } catch (IOException e) {
            ILogger.i(TAG, "createPublicKey: Caught exception: " + e.toString());
        }
        return result;
    }


    /**
     * This function pads and truncates the DER encoded ECDSA signature bytes so that it is in
     * 64 byte fixed length r|s format.
     *
     * @param signatureBytes the DER encoded signature
     * @return the 64 signature bytes, or null if parsing failed
     */
    public static byte[] createSignatureBytes(byte[] signatureBytes) {
        final ASN1InputStream decodeSignature = new ASN1InputStream(signatureBytes);
        byte[] result = null;

        // Parse the ASN.1 signature
        ILogger.i(TAG, "createSignatureBytes: Parsing signature as ASN1...");

        try {
            // A DER ECDSA signature is SEQUENCE { r INTEGER, s INTEGER }.
            final ASN1Sequence sequence = ASN1Sequence.getInstance(decodeSignature.readObject());
            ASN1Integer r = ASN1Integer.getInstance(sequence.getObjectAt(0));
            ASN1Integer s = ASN1Integer.getInstance(sequence.getObjectAt(1));

            // BigInteger.toByteArray is big-endian two's complement. It can have a leading 0x00
            // sign byte (33 bytes) or be shorter than 32 bytes when the high bytes are zero, so it
            // is normalised to 32.
            byte[] rbytes = copyRorSSignatureBytes(r.getValue().toByteArray());
            if (rbytes.length != sig_r_or_s_size) {
                throw new AssertionError("Sig R length is incorrect");
            }

            byte[] sbytes = copyRorSSignatureBytes(s.getValue().toByteArray());
            if (sbytes.length != sig_r_or_s_size) {
                throw new AssertionError("Sig S length is incorrect");
            }

            result = org.spongycastle.util.Arrays.concatenate(rbytes,sbytes);

            if (result.length != 64) {
                throw new AssertionError("Output length is incorrect");
            }

            ILogger.i(TAG, "createSignatureBytes: " + com.zalmefen.wellevex.mpidlibrary.utils.ParserUtils.parse(result));

        } catch (IOException e) {
            ILogger.i(TAG, "createSignatureBytes: Caught exception: " + e.toString());
        }
        return result;
    }

    /**
     * Right-aligns into 32 bytes. With 33 bytes: startPos 1, destPos 0, length 32, and the sign
     * byte is dropped. With 31 bytes: startPos 0, destPos 1, length 31, left-padded with one zero.
     * Anything longer than 32 bytes loses its high bytes.
     */
    private static byte[] copyRorSSignatureBytes(byte[] bytes) {
        byte[] result = new byte[sig_r_or_s_size];

        int startPos = bytes.length > sig_r_or_s_size ? bytes.length - sig_r_or_s_size : 0;
        int destPos = bytes.length < sig_r_or_s_size ? sig_r_or_s_size - bytes.length : 0;
        int length = bytes.length > sig_r_or_s_size ? sig_r_or_s_size : bytes.length;

        System.arraycopy(bytes, startPos, result, destPos, length);

        return result;
    }


}
