/*
 * Holds one process-wide set of Cardboard viewer parameters, loaded from a file under
 * /sdcard/Cardboard/ or from a Base64 URI string. The constructor, reached through the
 * synchronized getInstance, reads the file at once. updateFromBase64Uri decodes the string with
 * the nested decoder, parses it, and saves it to the override file, which later file reads prefer.
 * Both update paths set the parameters to null on any failure, so callers of getDeviceParams must
 * handle null.
 */
package com.galvotra.vrkit;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CardBoardDeviceConfiguration {
    private static final String DEVICE_PARAMS_FILEDIR = "/sdcard/Cardboard/";
    private static final String DEVICE_PARAMS_FILENAME = "current_device_params";
    private static final String DEVICE_PARAMS_OVERRIDE_FILENAME = "galvotra_device_params";
    private static CardBoardDeviceConfiguration instance;
    /**
     * Null until a load succeeds, and reset to null whenever either update fails.
     */
    private CardBoardDevice.DeviceParams deviceParams;

    /**
     * Base64 decoder that accepts both the standard and the URI-safe alphabets; encodeMap serves
     * only to build decodeMap.
     */
    static class Base64URI {
        private static char[] encodeMap = new char[64];
        private static byte[] decodeMap = null;

        private Base64URI() {
        }

        /**
         * Turns the decoded bytes into text with the platform default charset.
         */
        public static String decodeString(String s) {
            return new String(decode(s));
        }

        public static byte[] decode(String s) {
            return decode(s.toCharArray());
        }

        /**
         * Alphabet is A-Z, a-z, 0-9, '+' and '/', or the URI-safe '-' and '_'; length must be a
         * multiple of 4, and trailing '=' is dropped before sizing.
         */
        public static byte[] decode(char[] in) {
            int iLen = in.length;
            if (iLen % 4 != 0) {
                throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
            }
            while (iLen > 0 && in[iLen - 1] == '=') {
                iLen--;
            }
            // Output size counts only data characters: 24 characters with two '=' leave 22, giving
            // 22 * 3 / 4 = 16 bytes.
            int oLen = (iLen * 3) / 4;
            byte[] out = new byte[oLen];
            int ip = 0;
            int op = 0;
            while (ip < iLen) {
                char i0 = in[ip++];
                char i1 = in[ip++];
                // missing trailing characters are treated as 'A'
                char i2 = ip < iLen ? in[ip++] : 'A';
                char i3 = ip < iLen ? in[ip++] : 'A';
                // Codes above 127 would index past decodeMap, so they are rejected before the
                // lookup.
                if (i0 > 127 || i1 > 127 || i2 > 127 || i3 > 127) {
                    throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
                }
                byte b0 = decodeMap[i0];
                byte b1 = decodeMap[i1];
                byte b2 = decodeMap[i2];
                byte b3 = decodeMap[i3];
                if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
                    throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
                }
                // Four 6-bit values pack into three bytes; the op < oLen checks drop the filler
                // bytes of a final padded group.
                int o0 = (b0 << 2) | (b1 >>> 4);
                int o1 = ((b1 & 15) << 4) | (b2 >>> 2);
                int o2 = ((b2 & 3) << 6) | b3;
                out[op++] = (byte) o0;
                if (op < oLen) {
                    out[op++] = (byte) o1;
                }
                if (op < oLen) {
                    out[op++] = (byte) o2;
                }
            }
            return out;
        }

        static {
            int i = 0;
            for (char c = 'A'; c <= 'Z'; c++) {
                encodeMap[i++] = c;
            }
            for (char c = 'a'; c <= 'z'; c++) {
                encodeMap[i++] = c;
            }
            for (char c = '0'; c <= '9'; c++) {
                encodeMap[i++] = c;
            }
            encodeMap[i++] = '+';
            encodeMap[i] = '/';
            // Every ASCII code starts as -1 (invalid), then each alphabet character maps to its
            // index, and '-' and '_' become aliases for 62 and 63.
            decodeMap = new byte[128];
            for (i = 0; i < decodeMap.length; i++) {
                decodeMap[i] = -1;
            }
            for (i = 0; i < encodeMap.length; i++) {
                decodeMap[encodeMap[i]] = (byte) i;
            }
            decodeMap['-'] = 62;
            decodeMap['_'] = 63;
        }
    }

    /**
     * Synchronized so that concurrent first calls still build a single instance.
     */
    public static synchronized CardBoardDeviceConfiguration getInstance() {
        if (instance == null) {
            instance = new CardBoardDeviceConfiguration();
        }
        return instance;
    }

    protected CardBoardDeviceConfiguration() {
        updateFromLocalFile();
    }

    public void updateFromLocalFile() {
        FileInputStream fs = null;
        try {
            File dir = new File(DEVICE_PARAMS_FILEDIR);
            // The result of mkdir is not checked; if the file then cannot be opened, the catch
            // below handles it.
            if (!dir.exists()) {
                dir.mkdir();
            }
            // The override file written by updateFromBase64Uri takes precedence, and
            // current_device_params is the fallback.
            File file = new File(DEVICE_PARAMS_FILEDIR + DEVICE_PARAMS_OVERRIDE_FILENAME);
            if (!file.exists()) {
                file = new File(DEVICE_PARAMS_FILEDIR + DEVICE_PARAMS_FILENAME);
            }
            Log.d("DEVICE_PARAMS", "Reading DEVICE_PARAMS from: " + file.getAbsolutePath());
            fs = new FileInputStream(file);
            // skip the 7-byte header in front of the delimited message
            fs.skip(7);
            // parseDelimitedFrom reads a varint length and then that many message bytes.
            this.deviceParams = CardBoardDevice.DeviceParams.parseDelimitedFrom(fs);
            Log.d("DEVICE_PARAMS", "Reading DEVICE_PARAMS finished.");
            Log.d("DEVICE_PARAMS", "DEVICE_PARAMS.getInterLensDistance() = " + this.deviceParams.getInterLensDistance());
        } catch (Exception ex) {
            // Any error, including a missing file, is logged and leaves the parameters null.
            Log.d("DEVICE_PARAMS", ex.getMessage());
            this.deviceParams = null;
        } finally {
            // Closing is best effort: a null stream or a close error falls into the empty catch.
            try {
                fs.close();
            } catch (Exception e) {
            }
        }
    }

    public void updateFromBase64Uri(String base64uri) {
        // The decoder requires a length that is a multiple of 4, so a 22-character string gains
        // two '='.
        while (base64uri.length() % 4 != 0) {
            base64uri = base64uri + "=";
        }
        FileOutputStream fs = null;
        try {
            Log.d("DEVICE_PARAMS", "Reading DEVICE_PARAMS from BASE64URI: " + base64uri);
            // Parsed as a bare message with no length prefix, unlike the file format.
            this.deviceParams = CardBoardDevice.DeviceParams.parseFrom(Base64URI.decode(base64uri));
            Log.d("DEVICE_PARAMS", "Reading DEVICE_PARAMS finished.");
            Log.d("DEVICE_PARAMS", "DEVICE_PARAMS.getInterLensDistance() = " + this.deviceParams.getInterLensDistance());
            File dir = new File(DEVICE_PARAMS_FILEDIR);
            if (!dir.exists()) {
                dir.mkdir();
            }
            // Only a successful parse reaches this save, which writes the same 7-byte header and
            // length-delimited layout that updateFromLocalFile reads back.
            File file = new File(DEVICE_PARAMS_FILEDIR + DEVICE_PARAMS_OVERRIDE_FILENAME);
            Log.d("DEVICE_PARAMS", "Writing DEVICE_PARAMS to: " + file.getAbsolutePath());
            fs = new FileOutputStream(file);
            // 7-byte header placeholder in front of the delimited message
            fs.write(new byte[7]);
            this.deviceParams.writeDelimitedTo(fs);
        } catch (Exception ex) {
            Log.d("DEVICE_PARAMS", ex.getMessage());
            // A failure at any step, even the write after a successful parse, clears the
            // parameters.
            this.deviceParams = null;
        } finally {
            try {
                fs.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns null when no load has succeeded.
     */
    public CardBoardDevice.DeviceParams getDeviceParams() {
        return this.deviceParams;
    }
}
