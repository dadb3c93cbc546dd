/*
 * Static helpers that drain an InputStream into either a UTF-8 String or a byte array and close it
 * afterwards; on any failure they print the stack trace and return null instead of throwing.
 */
package jp.co.weltalin.android.ycommonwidget.common;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class YStreamUtil {

    /**
     * Stream convert to text. 
     * @param in input
     * @return text
     */
    public static String inputStreemToString(InputStream in) {
        BufferedReader buf = null;

        try {
            // Lines are read with readLine and appended without separators, so line breaks are
            // dropped: "a\nb" becomes "ab".
            buf = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuffer strBuf = new StringBuffer();
            String s;

            while ((s = buf.readLine()) != null) {
                strBuf.append(s);
            }
            return strBuf.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The reader and the original stream are closed in separate try blocks, so a failure
            // closing one does not stop the other.
            try {
                buf.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Stream convert to ByteArray. 
     * @param input input
     * @return bytes, or null on failure
     */
    public static byte[] inputStreamToByte(InputStream input) {
        byte[] buf = null;
        // A null input skips reading and returns null.
        if (input != null) {
            ByteArrayOutputStream byteOut = null;
            try {
                byteOut = new ByteArrayOutputStream();

                int size;
                byte[] byte1K = new byte[1024];

                // Reads in 1 KB chunks; a read of 0 or -1 ends the loop.
                while ((size = input.read(byte1K)) > 0) {
                    byteOut.write(byte1K, 0, size);
                }

                buf = byteOut.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    byteOut.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return buf;
    }

}
