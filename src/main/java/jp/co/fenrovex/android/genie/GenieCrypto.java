/*
 * Wraps JCE ciphers and message digests behind an integer-coded API. setUp picks a device by
 * algorithm type and hands it the key, setControlValue tunes it, transform processes data, and
 * transformFinal closes a concatenating run. The devices are inner classes that write the
 * enclosing object's lastError, so each operation leaves its status there and getLastError reports
 * the most recent one. A null byte[] result marks failure, except that a concatenating hash
 * returns null from transform on success too, so callers should check getLastError.
 */
package jp.co.fenrovex.android.genie;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cryptographic engine.
 */
public class GenieCrypto {

    /**
     * Success.
     */
    public static final int GENIE_CRYPTO_SUCCESS = 0;
    /**
     * The this request is not executable.
     */
    public static final int GENIE_CRYPTO_ERROR_NOTINITIALIZED = 0x80000001;
    /**
     * Invalid argument.
     */
    public static final int GENIE_CRYPTO_ERROR_INVALIDARGUMENT = 0x80000002;
    /**
     * Invalid method.
     */
    public static final int GENIE_CRYPTO_ERROR_INVALIDMETHOD = 0x80000003;
    /**
     * Cannot find the cryptographic algorithm.
     */
    public static final int GENIE_CRYPTO_ERROR_NOSUCHALGORITHM = 0x80000010;
    /**
     * Cannot find the padding.
     */
    public static final int GENIE_CRYPTO_ERROR_NOSUCHPADDING = 0x80000020;
    /**
     * Invalid key.
     */
    public static final int GENIE_CRYPTO_ERROR_INVALIDKEY = 0x80000030;
    /**
     * Invalid size.
     */
    public static final int GENIE_CRYPTO_ERROR_INVALIDSIZE = 0x80000050;
    /**
     * Invalid padding.
     */
    public static final int GENIE_CRYPTO_ERROR_INVALIDPADDING = 0x80000060;
    /**
     * Buffer size is too small.
     */
    public static final int GENIE_CRYPTO_ERROR_SHORTBUFFER = 0x80000040;

    /**
     * Transformation type: encrypt.
     */
    public static final int GENIE_CRYPTO_TYPE_ENCRYPT = 0x0001;
    /**
     * Transformation type: decrypt.
     */
    public static final int GENIE_CRYPTO_TYPE_DECRYPT = 0x0002;

    /**
     * Algorithm type: RC4.
     */
    public static final int GENIE_CRYPTO_RC4 = 0x0001;
    /**
     * Algorithm type: RC4 (concatenate update and final).
     */
    public static final int GENIE_CRYPTO_RC4_CN = 0x0002;
    /**
     * Algorithm type: AES.
     */
    public static final int GENIE_CRYPTO_AES = 0x0010;
    /**
     * Algorithm type: AES (concatenate update and final).
     */
    public static final int GENIE_CRYPTO_AES_CN = 0x0011;
    /**
     * Algorithm type: SHA256.
     */
    public static final int GENIE_CRYPTO_SHA256 = 0x0025;
    /**
     * Algorithm type: SHA256 (concatenate update and final).
     */
    public static final int GENIE_CRYPTO_SHA256_CN = 0x0026;
    /**
     * Algorithm type: SHA384.
     */
    public static final int GENIE_CRYPTO_SHA384 = 0x0027;
    /**
     * Algorithm type: SHA384 (concatenate update and final).
     */
    public static final int GENIE_CRYPTO_SHA384_CN = 0x0028;
    /**
     * Algorithm type: SHA512.
     */
    public static final int GENIE_CRYPTO_SHA512 = 0x0029;
    /**
     * Algorithm type: SHA512 (concatenate update and final).
     */
    public static final int GENIE_CRYPTO_SHA512_CN = 0x002A;
    /**
     * Algorithm type: MD5.
     */
    public static final int GENIE_CRYPTO_MD5 = 0x0030;
    /**
     * Algorithm type: MD5 (concatenate update and final).
     */
    public static final int GENIE_CRYPTO_MD5_CN = 0x0031;

    /**
     * Cryptographic control: transformation type (encrypt or decrypt).
     */
    public static final int GENIE_CRYPTO_CTL_ALGTYPE = 0x0000;
    /**
     * Cryptographic control: AES mode.
     */
    public static final int GENIE_CRYPTO_CTL_AESMODE = 0x0005;
    /**
     * Control parameter: ECB mode.
     */
    public static final int GENIE_CRYPTO_AESMODE_ECB = 0x0005;
    /**
     * Cryptographic control: padding type.
     */
    public static final int GENIE_CRYPTO_CTL_PADDINGTYPE = 0x0002;
    /**
     * Control parameter: zero padding.
     */
    public static final int GENIE_CRYPTO_PADDING_ZERO = 0x0000;
    /**
     * Control parameter: PKCS#5 (PKCS#7) padding.
     */
    public static final int GENIE_CRYPTO_PADDING_PKCS5 = 0x0001;
    /**
     * Cryptographic control: initial vector.
     */
    public static final int GENIE_CRYPTO_CTL_INITIALVECTOR = 0x0003;

    /**
     * The device chosen by the latest setUp. It is null before any setUp or after a setUp with an
     * unknown type, which makes the other calls report GENIE_CRYPTO_ERROR_NOTINITIALIZED.
     */
    ICryptoDevice device;
    /**
     * Status of the most recent operation, shared with the inner device classes. The error
     * constants have the top bit set, so as an int they are negative while success is 0.
     */
    int lastError = GENIE_CRYPTO_SUCCESS;

    public int getLastError() {
        return lastError;
    }

    /**
     * Passes a control to the current device and returns its status. The device also records that
     * status in lastError, so the returned value and getLastError agree.
     */
    public int setControlValue (int id, byte[] value) {

        lastError = GENIE_CRYPTO_SUCCESS;

        if (device == null) {

            lastError = GENIE_CRYPTO_ERROR_NOTINITIALIZED;

        } else {

            return device.setControlValue(id, value);
        }

        return lastError;
    }

    /**
     * Replaces any existing device with a fresh one for the given type, so controls set earlier
     * are lost and must be set again. The boolean passed to each constructor is true only for the
     * _CN types. An unknown type clears the device and returns GENIE_CRYPTO_ERROR_INVALIDARGUMENT;
     * otherwise the result is whatever the new device's setUp reports.
     */
    public int setUp (int type, byte[] key) {

        lastError = GENIE_CRYPTO_SUCCESS;

        switch (type) {
            case GENIE_CRYPTO_RC4:
                device = new CryptoDeviceRC4(false);
                break;
            case GENIE_CRYPTO_RC4_CN:
                device = new CryptoDeviceRC4(true);
                break;
            case GENIE_CRYPTO_AES:
                device = new CryptoDeviceAES(false);
                break;
            case GENIE_CRYPTO_AES_CN:
                device = new CryptoDeviceAES(true);
                break;
            case GENIE_CRYPTO_SHA256:
                device = new CryptoDeviceSHA256(false);
                break;
            case GENIE_CRYPTO_SHA256_CN:
                device = new CryptoDeviceSHA256(true);
                break;
            case GENIE_CRYPTO_SHA384:
                device = new CryptoDeviceSHA384(false);
                break;
            case GENIE_CRYPTO_SHA384_CN:
                device = new CryptoDeviceSHA384(true);
                break;
            case GENIE_CRYPTO_SHA512:
                device = new CryptoDeviceSHA512(false);
                break;
            case GENIE_CRYPTO_SHA512_CN:
                device = new CryptoDeviceSHA512(true);
                break;
            case GENIE_CRYPTO_MD5:
                device = new CryptoDeviceMD5(false);
                break;
            case GENIE_CRYPTO_MD5_CN:
                device = new CryptoDeviceMD5(true);
                break;
            default:
                device = null;
                lastError = GENIE_CRYPTO_ERROR_INVALIDARGUMENT;
        }

        // Only a created device receives the key. Its setUp overwrites the success code set above.
        if (null != device) {
            lastError = device.setUp(key);
        }

        return lastError;
    }

    /**
     * Rejects null or empty input before delegating, so devices never see an empty array through
     * this path. On error it returns null and leaves the code in lastError.
     */
    public byte[] transform (byte[] data) {

        lastError = GENIE_CRYPTO_SUCCESS;

        if (device == null) {

            lastError = GENIE_CRYPTO_ERROR_NOTINITIALIZED;

        } else if (data == null || data.length == 0) {

            lastError = GENIE_CRYPTO_ERROR_INVALIDARGUMENT;

        } else {

            return device.transform(data);
        }

        return null;
    }

    /**
     * Completes a concatenating run. The device decides whether finishing is allowed in its mode.
     */
    public byte[] transformFinal () {

        lastError = GENIE_CRYPTO_SUCCESS;

        if (device == null) {

            lastError = GENIE_CRYPTO_ERROR_NOTINITIALIZED;

        } else {

            return device.transformFinal();
        }

        return null;
    }



    /**
     * Contract that each algorithm implements. Each method is expected to update the enclosing
     * lastError as well as return its result.
     */
    interface ICryptoDevice
    {
        int setControlValue(int id, byte[] value);
        int setUp(byte[] keyData);
        byte[] transform(byte[] srcData);
        byte[] transformFinal();
    }

    /**
     * Stream cipher device. With concat false, each transform is a complete doFinal; with concat
     * true, transform feeds update and transformFinal must be called to finish.
     */
    class CryptoDeviceRC4 implements ICryptoDevice {
        private static final String algorithm = "ARC4";
        private Cipher cipher = null;
        private Boolean concat = false;

        CryptoDeviceRC4(Boolean concat) {
            this.concat = concat;
        }

        /**
         * RC4 takes no controls: any id and value are accepted and ignored with a success code.
         */
        @Override
        public int setControlValue(int id, byte[] value) {
            lastError = GENIE_CRYPTO_SUCCESS;
            return lastError;
        }

        /**
         * Creates and initializes the cipher immediately, unlike the AES device, which defers that
         * to the first transform.
         */
        public int setUp(byte[] keyData) {

            lastError = GENIE_CRYPTO_SUCCESS;

            if (keyData == null || keyData.length == 0) {
                lastError = GENIE_CRYPTO_ERROR_INVALIDARGUMENT;
            } else {
                try {
                    cipher = Cipher.getInstance(algorithm);
                    SecretKeySpec keySpec = new SecretKeySpec(keyData, algorithm);
                    // The cipher is always set up in decrypt mode. Because RC4 XORs a keystream
                    // with the data, the same operation also serves for encryption.
                    cipher.init(Cipher.DECRYPT_MODE, keySpec);
                } catch (NoSuchAlgorithmException e) {
                    lastError = GENIE_CRYPTO_ERROR_NOSUCHALGORITHM;
                } catch (NoSuchPaddingException e) {
                    lastError = GENIE_CRYPTO_ERROR_NOSUCHPADDING;
                } catch (InvalidKeyException e) {
                    lastError = GENIE_CRYPTO_ERROR_INVALIDKEY;
                }
            }

            return lastError;
        }

        public byte[] transform(byte[] srcData) {

            lastError = GENIE_CRYPTO_SUCCESS;

            // The cipher stays null if setUp failed or was never called.
            if (cipher == null) {

                lastError = GENIE_CRYPTO_ERROR_NOTINITIALIZED;

            } else {

                try {

                    if (concat) {
                        return cipher.update(srcData);
                    } else {
                        return cipher.doFinal(srcData);
                    }

                } catch ( IllegalStateException e ) {

                    lastError = GENIE_CRYPTO_ERROR_NOTINITIALIZED;

                } catch ( IllegalBlockSizeException e ) {

                    lastError = GENIE_CRYPTO_ERROR_INVALIDSIZE;

                } catch ( BadPaddingException e ) {

                    lastError = GENIE_CRYPTO_ERROR_INVALIDPADDING;
                }
            }

            return null;
        }

        public byte[] transformFinal () {

            lastError = GENIE_CRYPTO_SUCCESS;

            // Finishing only makes sense for a concatenating device; a plain device already
            // finished in transform, so it reports INVALIDMETHOD.
            if (cipher == null) {
                lastError = GENIE_CRYPTO_ERROR_NOTINITIALIZED;
            } else if (!concat) {
                lastError = GENIE_CRYPTO_ERROR_INVALIDMETHOD;
            } else {
                try {

                    return cipher.doFinal();

                }
                catch ( IllegalBlockSizeException e ) {

                    lastError = GENIE_CRYPTO_ERROR_INVALIDSIZE;

                } catch ( BadPaddingException e ) {

                    lastError = GENIE_CRYPTO_ERROR_INVALIDPADDING;
                }
            }

            return null;
        }
}

    /**
     * Block cipher device whose key is stored by setUp but whose Cipher is built lazily on the
     * first transform. This lets direction, mode, padding and initial vector change between setUp
     * and that call. The defaults are decrypt, CBC, zero-byte padding and the built-in initial
     * vector.
     */
    class CryptoDeviceAES implements ICryptoDevice {

        private static final String algorithm = "AES";
        /**
         * AES block length in bytes; the initial vector control must supply exactly this many
         * bytes.
         */
        private static final int AES_BLOCK_SIZE = 16;

        private Cipher cipher = null;
        private Boolean concat = false;

        private int opmode = Cipher.DECRYPT_MODE;
        private String strMode = "CBC";
        private String strPadding = "ZeroBytePadding";

        private byte[] key = null;
        private byte[] initialVector = {
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };

        /**
         * True once the cipher has been built for the current settings. Any control call clears
         * it, so the next transform rebuilds the cipher.
         */
        private Boolean running = false;

        CryptoDeviceAES(Boolean concat) {
            this.concat = concat;
        }

        /**
         * Controls are accepted only after setUp has stored a key. Only the first byte of value is
         * read, except for the initial vector, which uses the whole array. For example, id
         * GENIE_CRYPTO_CTL_ALGTYPE with value {1} selects encryption and {2} selects decryption;
         * any other byte leaves the direction unchanged and returns INVALIDARGUMENT.
         */
        @Override
        public int setControlValue(int id, byte[] value)
        {
            lastError = GENIE_CRYPTO_SUCCESS;

            if ( key == null )
            {
                lastError = GENIE_CRYPTO_ERROR_NOTINITIALIZED;
                return(lastError);
            }

            if ( value == null || value.length == 0 )
            {
                lastError = GENIE_CRYPTO_ERROR_INVALIDARGUMENT;
                return(lastError);
            }

            // Cleared before the id is checked, so even a rejected or unknown control forces the
            // next transform to build a new cipher and start a fresh concatenated run.
            running = false;

            switch( id )
            {
                case GENIE_CRYPTO_CTL_ALGTYPE:
                {
                    switch( value[0] )
                    {
                        case GENIE_CRYPTO_TYPE_ENCRYPT:
                        {
                            opmode = Cipher.ENCRYPT_MODE;
                            break;
                        }
                        case GENIE_CRYPTO_TYPE_DECRYPT:
                        {
                            opmode = Cipher.DECRYPT_MODE;
                            break;
                        }
                        default:
                        {
                            lastError = GENIE_CRYPTO_ERROR_INVALIDARGUMENT;
                            break;
                        }
                    }
                    break;
                }
                // The only accepted value is ECB (byte 5). CBC is in effect solely as the starting
                // value of strMode.
                case GENIE_CRYPTO_CTL_AESMODE:
                {
                    switch( value[0] )
                    {
                        case GENIE_CRYPTO_AESMODE_ECB:
                        {
                            strMode = "ECB";
                            break;
                        }
                        default:
                        {
                            lastError = GENIE_CRYPTO_ERROR_INVALIDARGUMENT;
                            break;
                        }
                    }
                    break;
                }
                // Byte 0 selects zero-byte padding and byte 1 selects PKCS#5. The name is inserted
                // into the transformation string on the next rebuild.
                case GENIE_CRYPTO_CTL_PADDINGTYPE:
                {
                    switch ( value[0] )
                    {
                        case GENIE_CRYPTO_PADDING_ZERO:
                        {
                            strPadding = "ZeroBytePadding";
                            break;
                        }
                        case GENIE_CRYPTO_PADDING_PKCS5:
                        {
                            strPadding = "PKCS5Padding";
                            break;
                        }
                        default:
                        {
                            lastError = GENIE_CRYPTO_ERROR_INVALIDARGUMENT;
                            break;
                        }
                    }
                    break;
                }
                // A value of the wrong length is rejected and the previous vector is kept. An
                // accepted value is stored as the caller's own array reference, so later changes
                // to that array reach the next rebuild.
                case GENIE_CRYPTO_CTL_INITIALVECTOR:
                {
                    if(value.length != AES_BLOCK_SIZE) {
                        lastError = GENIE_CRYPTO_ERROR_INVALIDARGUMENT;
                        break;
                    }
                    initialVector = value;
                    break;
                }
                default:
                {
                    // Unknown controls are ignored.
                    break;
                }
            }

            return lastError;
        }

        /**
         * Only stores the key. A key of the wrong length surfaces later, when transform builds the
         * cipher and init throws InvalidKeyException.
         */
        @Override
        public int setUp(byte[] keyData)
        {
            lastError = GENIE_CRYPTO_SUCCESS;

            if(keyData == null || keyData.length == 0) {
                lastError = GENIE_CRYPTO_ERROR_INVALIDARGUMENT;
                return(lastError);
            }
            key = keyData;
            lastError = GENIE_CRYPTO_SUCCESS;

            return lastError;
        }

        /**
         * Builds the cipher on the first call after setUp or a control change. It then processes
         * srcData with update for a concatenating device or doFinal otherwise. Each caught JCE
         * exception becomes a matching error code and a null result.
         */
        @Override
        public byte[] transform(byte[] srcData)
        {
            lastError = GENIE_CRYPTO_SUCCESS;

            try {

                if (!running) {
                    // Yields a transformation such as "AES/CBC/PKCS5Padding" from the current mode
                    // and padding.
                    cipher = Cipher.getInstance(String.format("%s/%s/%s", algorithm,strMode, strPadding));
                    running = true;

                    SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
                    // ECB takes no initial vector, so only the other modes pass one to init.
                    if(!strMode.equals("ECB")){
                        IvParameterSpec IvSpec = new IvParameterSpec(initialVector);
                        cipher.init(opmode, keySpec, IvSpec);
                    } else {
                        cipher.init(opmode, keySpec);
                    }
                }

                // In concat mode, update may hold back the bytes of an incomplete block until
                // transformFinal releases them.
                return concat ? cipher.update(srcData) : cipher.doFinal(srcData);

            } catch ( IllegalStateException e ) {

                lastError = GENIE_CRYPTO_ERROR_NOTINITIALIZED;
            }
            catch ( IllegalBlockSizeException e ) {

                lastError = GENIE_CRYPTO_ERROR_INVALIDSIZE;
            }
            catch ( BadPaddingException e ) {

                lastError = GENIE_CRYPTO_ERROR_INVALIDPADDING;
            }
            catch ( InvalidKeyException e ) {

                lastError = GENIE_CRYPTO_ERROR_INVALIDKEY;
            }
            catch ( InvalidAlgorithmParameterException e ) {

                lastError = GENIE_CRYPTO_ERROR_INVALIDARGUMENT;
            }
            catch ( NoSuchAlgorithmException e ) {

                lastError = GENIE_CRYPTO_ERROR_NOSUCHALGORITHM;
            }
            catch ( NoSuchPaddingException e ) {

                lastError = GENIE_CRYPTO_ERROR_NOSUCHPADDING;
            }

            return null;
        }

        /**
         * Valid only for a concatenating device whose cipher transform has built; doFinal flushes
         * buffered input and applies padding. running stays true, so the next transform reuses
         * this cipher, which doFinal has returned to its initialized state.
         */
        @Override
        public byte[] transformFinal () {

            lastError = GENIE_CRYPTO_SUCCESS;

            if ( cipher == null )
            {
                lastError = GENIE_CRYPTO_ERROR_NOTINITIALIZED;
            }
            else if ( !concat )
            {
                lastError = GENIE_CRYPTO_ERROR_INVALIDMETHOD;
            }
            else
            {
                try
                {
                    return cipher.doFinal();
                }
                catch ( IllegalBlockSizeException e )
                {
                    lastError = GENIE_CRYPTO_ERROR_INVALIDSIZE;
                }
                catch ( BadPaddingException e )
                {
                    lastError = GENIE_CRYPTO_ERROR_INVALIDPADDING;
                }
            }

            return null;
        }
    }

    /**
     * Shared base for the digest devices; subclasses only name the algorithm. The key given to
     * setUp is ignored and controls are refused.
     */
    abstract class CryptoDeviceHash implements ICryptoDevice {

        private MessageDigest md = null;
        private Boolean concat = false;

        CryptoDeviceHash(Boolean concat) {
            this.concat = concat;
        }

        protected abstract String getAlgorithm();

        @Override
        public int setControlValue(int id, byte[] value) {
            // Digests take no controls, so every control call reports INVALIDMETHOD.
            lastError = GENIE_CRYPTO_ERROR_INVALIDMETHOD;
            return lastError;
        }

        /**
         * The key argument is not used. setUp just obtains a fresh MessageDigest, which also
         * discards any data hashed so far.
         */
        @Override
        public int setUp(byte[] key) {

            lastError = GENIE_CRYPTO_SUCCESS;

            try {
                md = MessageDigest.getInstance(getAlgorithm());
            } catch (NoSuchAlgorithmException e) {
                lastError = GENIE_CRYPTO_ERROR_NOSUCHALGORITHM;
            }

            return lastError;
        }

        @Override
        public byte[] transform(byte[] srcData) {

            lastError = GENIE_CRYPTO_SUCCESS;

            if (md == null) {
                lastError = GENIE_CRYPTO_ERROR_NOTINITIALIZED;
            } else {
                // Without concat, each call hashes srcData on its own. With concat, the data is
                // accumulated and null is returned with a success code; the digest comes from
                // transformFinal.
                if(!concat) {
                    return md.digest(srcData);
                }
                md.update(srcData);
            }
            return null;
        }

        @Override
        public byte[] transformFinal() {

            lastError = GENIE_CRYPTO_SUCCESS;

            // digest() also resets md, so after a final result the next transform starts a new
            // hash.
            return md.digest();
        }
    }

    /**
     * MD5 variant; its digest is 16 bytes.
     */
    class CryptoDeviceMD5 extends CryptoDeviceHash {
        CryptoDeviceMD5(Boolean concat) {
            super(concat);
        }
        protected String getAlgorithm () {
            return "MD5";
        }
    }

    /**
     * SHA-256 variant; its digest is 32 bytes.
     */
    class CryptoDeviceSHA256 extends CryptoDeviceHash {
        CryptoDeviceSHA256(Boolean concat) {
            super(concat);
        }
        protected String getAlgorithm () {
            return "SHA-256";
        }
    }

    /**
     * SHA-384 variant; its digest is 48 bytes.
     */
    class CryptoDeviceSHA384 extends CryptoDeviceHash {
        CryptoDeviceSHA384(Boolean concat) {
            super(concat);
        }
        protected String getAlgorithm () {
            return "SHA-384";
        }
    }

    /**
     * SHA-512 variant; its digest is 64 bytes.
     */
    class CryptoDeviceSHA512 extends CryptoDeviceHash {
        CryptoDeviceSHA512(Boolean concat) {
            super(concat);
        }
        protected String getAlgorithm () {
            return "SHA-512";
        }
    }

}
