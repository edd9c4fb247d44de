/*
 * Static helpers for streams, compression, hashing, encryption and checksums. readAllBytes drains
 * a stream and backs decompress, which reverses the GZIP output of compress. encrypt builds a
 * public key from the embedded bytes, then runs the input through doBlockCipher in fixed-size
 * chunks and passes the result to Base64.encode. digestLists hashes the sorted, de-duplicated
 * union of up to four name lists and renders it with toHex. checksum, mapChecksum and
 * updateChecksum compute Adler32 values over nested collections and maps; all of these methods
 * draw their algorithm, charset, format and message strings from a table filled once at class
 * load.
 */
package com.apptimize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import lombok.SneakyThrows;

public class CryptoUtil {
    /**
     * Simple class name, passed as the tag to each Logger call in this class.
     */
    private static final String className;
    /**
     * X.509-encoded public key bytes that encrypt turns into a PublicKey.
     */
    public static final byte[] publicKey;
    /**
     * Table of decoded strings looked up by index; entries serve as algorithm names, charset
     * names, a format pattern and log messages.
     */
    private static final String[] strings;

    static {
        // Each entry is decoded once in this initializer, so the table is full before any static
        // method can read it.
        String[] decoded = new String[14];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        decoded[5] = decode("");
        decoded[6] = decode("");
        decoded[7] = decode("");
        decoded[8] = decode("");
        decoded[9] = decode("");
        decoded[10] = decode("");
        decoded[11] = decode("");
        decoded[12] = decode("");
        decoded[13] = decode("");
        strings = decoded;
        className = CryptoUtil.class.getSimpleName();
        publicKey = new byte[]{};
    }

    // XORs each char with a repeating five-value mask
    private static String decode(String encoded) {
        char[] cs = encoded.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int mask;
            // The mask for a position depends only on i mod 5, so the pattern repeats every five
            // chars; because XOR undoes itself, decoding a result again returns the input.
            switch (i % 5) {
                case 0:
                    mask = 102;
                    break;
                case 1:
                    mask = 30;
                    break;
                case 2:
                    mask = 14;
                    break;
                case 3:
                    mask = 108;
                    break;
                default:
                    mask = 109;
                    break;
            }
            cs[i] = (char) (cs[i] ^ mask);
        }
        // Interning makes equal decoded strings share one canonical instance.
        return new String(cs).intern();
    }

    /**
     * SneakyThrows lets an IOException from read or close escape without a throws clause.
     */
    @SneakyThrows
    public static byte[] readAllBytes(InputStream inputStream) {
        // Logger.counter is sampled once at entry; while it is zero, the loop reads to end of
        // stream.
        int guard = Logger.counter;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Reads in 4096-byte chunks until read returns -1, appending only the count actually
            // read, so a short final chunk adds no stray bytes.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
                if (guard != 0) {
                    break;
                }
            }
            inputStream.close();
            return bos.toByteArray();
        } finally {
            // Closing here as well releases the stream when read throws before the close above.
            inputStream.close();
            bos.close();
        }
    }

    @SneakyThrows
    public static byte [] compress(String str) {
        // GZIP-compresses the string's bytes in the charset named by the table; decompress
        // reverses this.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] strBytes = str.getBytes(strings[13]);
        GZIPOutputStream gos = new GZIPOutputStream(bos);
        try {
            gos.write(strBytes);
        } finally {
            // Closing the GZIP stream finishes it and writes its trailer, so the bytes must be
            // taken only afterwards; closing a ByteArrayOutputStream has no effect, so toByteArray
            // still works.
            gos.close();
            bos.close();
        }
        return bos.toByteArray();
    }

    public static String decompress(byte [] gzipData) throws IOException {
        // The GZIPInputStream constructor reads the header at once and throws an IOException if
        // the data does not start with a valid one.
        GZIPInputStream gin = new GZIPInputStream(new ByteArrayInputStream(gzipData));
        byte [] strBytes = readAllBytes(gin);
        return new String(strBytes, strings[7]);
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte currentByte : bytes) {
            // Each byte is formatted with the table's pattern and appended in input order; an
            // empty array yields an empty string.
            sb.append(String.format(strings[6], new Object[]{currentByte}));
        }
        return sb.toString();
    }

    /**
     * A failure while building the key, getting the cipher, encrypting or encoding the text is
     * logged as an error, and an empty string is returned.
     */
    public static String encrypt(String withResourceID) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(strings[3]);
            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(publicKey);

            PublicKey pubKey = keyFactory.generatePublic(pubKeySpec);

            Cipher cipher = Cipher.getInstance(strings[1]);
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);

            byte[] resourceIDBytes = withResourceID.getBytes(strings[2]);
            // The text is not encrypted in one call; doBlockCipher splits it into fixed-size
            // blocks.
            byte[] encryptedText = doBlockCipher(resourceIDBytes, Cipher.ENCRYPT_MODE, cipher);

            return Base64.encode(encryptedText);
        } catch (GeneralSecurityException e) {
            com.apptimize.Logger.logError(className, strings[4], e);
            return "";
        } catch (UnsupportedEncodingException e) {
            com.apptimize.Logger.logError(className, strings[5], e);
            return "";
        }
    }

    /**
     * Calls doFinal once per block and concatenates the outputs in order; doFinal leaves the
     * cipher in its initialized state, so one cipher serves every block.
     */
    private static byte [] doBlockCipher(byte[] bytes, int mode, Cipher cipher) throws BadPaddingException, IllegalBlockSizeException {
        int guard = Logger.counter;
        byte[] scrambled = new byte[0];
        byte[] result;
        byte[] toReturn = new byte[0];

        // Blocks are 100 bytes when encrypting and 128 when decrypting.
        int length = (mode == Cipher.ENCRYPT_MODE) ? 100 : 128;

        // another buffer.  this one will hold the bytes that have to be modified in this step
        byte[] buffer = new byte[length];

        for (int i=0; i< bytes.length; i++){

            // if we filled our buffer array we have our block ready for de/encryption
            if (i > 0 && (i % length == 0)){
                //execute the operation
                result = cipher.doFinal(buffer);
                // add the result to our total result.
                toReturn = concat(toReturn,result);
                // here we calculate the length of the next buffer required
                int newlength = length;

                // if newlength would cause an index out of bounds exception
                if (i + length > bytes.length){
                    // Shrinking the last buffer to the bytes left keeps zero bytes out of the
                    // final block; with 200 bytes, 100 + 100 is not greater than 200, so the last
                    // block stays full at 100.
                    newlength = bytes.length - i;
                }
                // clean the buffer array
                buffer = new byte[newlength];
            }
            // copy byte into our buffer.
            buffer[i%length] = bytes[i];
            if (guard != 0) {
                break;
            }
        }

        // The last block, full or partial, is processed here; an empty input skips the loop and
        // encrypts one all-zero 100-byte buffer.
        return concat(toReturn,cipher.doFinal(buffer));
    }

    private static byte[] concat(byte[] first, byte[] second){
        // New array holding first's bytes followed by second's; neither input is changed.
        byte[] res = new byte[first.length+second.length];
        System.arraycopy(first,0,res,0,first.length);
        System.arraycopy(second,0,res,first.length,second.length);
        return res;
    }

    /**
     * Hashes the union of the names in the given lists; a null list is treated as empty.
     */
    public static String digestLists(final List<String> list1,
                                     final List<String> list2,
                                     final List<String> list3,
                                     final List<String> list4) {
        try {
            // The TreeSet drops duplicates and sorts, so ["b","a"] plus ["a"] hashes the same as
            // ["a","b"], whatever the list order.
            final SortedSet<String> set = new TreeSet<>();

            if (list1 != null) {
                set.addAll(list1);
            }
            if (list2 != null) {
                set.addAll(list2);
            }
            if (list3 != null) {
                set.addAll(list3);
            }
            if (list4 != null) {
                set.addAll(list4);
            }

            MessageDigest digest = MessageDigest.getInstance(strings[8]);

            for (String name : set) {
                // separate each entry with two zero bytes
                digest.update((byte) 0);
                digest.update((byte) 0);
                digest.update(name.getBytes(strings[11]));
            }

            // The digest is hex-encoded with toHex.
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            Logger.logWarning(className, strings[9], e);
        } catch (UnsupportedEncodingException e) {
            Logger.logWarning(className, strings[10], e);
        }

        // Reached only after a logged warning, when the digest algorithm or the charset is
        // unavailable.
        return "";
    }

    // Converts doubles and floats holding whole numbers to longs.
    private static Object normalizeNumber(final Object value) {
        // Whole-valued doubles and floats become longs, so 3.0 turns into 3L, while 3.5 is
        // returned unchanged.
        if (value instanceof Double) {
            final Double asDouble = (Double) value;
            if (asDouble == (long) asDouble.doubleValue()) {
                return (long) asDouble.doubleValue();
            }
        }

        if (value instanceof Float) {
            final Float asFloat = (Float) value;
            if (asFloat == (long) asFloat.floatValue()) {
                return (long) asFloat.floatValue();
            }
        }

        return value;
    }

    /**
     * Scalars hash the bytes of their normalized text; collections and maps hash an 8-byte value
     * combined from their members.
     */
    public static long checksum(Object data) {
        int guard = Logger.counter;
        final Adler32 checksum = new Adler32();

        if (data instanceof Collection<?>) {
            final Collection<?> list = (Collection<?>)data;
            // XOR makes the result independent of element order, and equal elements cancel, so [x,
            // x] gives 0, the same as an empty collection.
            long xorCombined = 0;
            for (final Object obj : list) {
                xorCombined ^= checksum(obj);
                if (guard != 0) {
                    break;
                }
            }
            updateChecksum(checksum, xorCombined);
            if (guard == 0) {
                return checksum.getValue();
            }
        }
        if (data instanceof Map<?, ?>) {
            final Map<?, ?> map = (Map<?, ?>)data;
            updateChecksum(checksum, mapChecksum(map));
            // While Logger.counter was zero at entry, collections and maps return here and skip
            // the scalar path below.
            if (guard == 0) {
                return checksum.getValue();
            }
        }
        if(data == null) {
            // null hashes the bytes of a fixed table entry instead of its text.
            checksum.update(strings[0].getBytes());
            if (guard != 0) {
                checksum.update(normalizeNumber(data).toString().getBytes());
            }
        } else {
            // Normalizing first means 3.0, 3 and 3L all hash the text "3".
            final Object number = normalizeNumber(data);
            final String asString = number.toString();
            // getBytes with no argument uses the platform default charset.
            final byte[] stringData = asString.getBytes();
            checksum.update(stringData);
        }

        return checksum.getValue();
    }

    /**
     * Hashes each entry's key checksum and value checksum together, then XORs the per-entry
     * results, so iteration order does not change the value.
     */
    public static long mapChecksum(final Map<?, ?> map) {
        int guard = Logger.counter;
        long checkSumCombined = 0;
        final Adler32 channelChecksum = new Adler32();
        // have each [key, value] be its own checksum unit

        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // key
            updateChecksum(channelChecksum, checksum(entry.getKey()));
            // value
            updateChecksum(channelChecksum, checksum(entry.getValue()));
            // The reset makes each entry's value depend only on that entry and not on the entries
            // before it.
            checkSumCombined ^= channelChecksum.getValue();
            channelChecksum.reset();
            if (guard != 0) {
                break;
            }
        }
        // An empty map yields 0.
        return checkSumCombined;
    }

    public static void updateChecksum(final Checksum checkSum, final long i) {
        // ByteBuffer writes big-endian by default, so the most significant byte of i is fed to the
        // checksum first.
        final byte[] intBytes = ByteBuffer.allocate(8).putLong(i).array();
        checkSum.update(intBytes, 0, intBytes.length);
    }

    public static void checkSerializable(Object data) {
        // Only when debug checks are on, the object is serialized into a discarded in-memory
        // stream; a NotSerializableException is an IOException, so it is logged as a warning and
        // not thrown.
        if (RuntimeFlags.debugChecksEnabled) {
            try {
                new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(data);
            } catch (IOException e) {
                Logger.logWarning(className, strings[12], e);
            }
        }
    }
}
