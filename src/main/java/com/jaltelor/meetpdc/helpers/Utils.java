/*
 * Static helpers for stream and file I/O, dotted version comparison, recursive deletion and
 * picking a free local port. The stream helpers close the streams they are given, so callers must
 * not reuse those streams afterwards.
 */
package com.jaltelor.meetpdc.helpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.channels.FileChannel;

public class Utils {

    /**
     * Reads with the platform default charset and appends "\n" after every line, so "a\r\nb"
     * becomes "a\nb\n"; both the reader and the given stream are closed.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } finally {
            reader.close();
            is.close();
        }
        return sb.toString();
    }

    public static String getStringFromFile (String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        fin.close();
        return ret;
    }

    /**
     * Compares the numeric segments after the common equal prefix: "1.2.3" against "1.10" gives -1
     * because 2 < 10. When one is a prefix of the other the longer one is greater, so "1.2.0"
     * beats "1.2". Non-numeric differing segments throw NumberFormatException.
     */
    public static int versionCompare(String str1, String str2) {
        String[] vals1 = str1.split("\\.");
        String[] vals2 = str2.split("\\.");
        int i = 0;
        while(i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
            i++;
        }
        if (i < vals1.length && i < vals2.length) {
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            return Integer.signum(diff);
        } else {
            return Integer.signum(vals1.length - vals2.length);
        }
    }

    /**
     * Children are deleted before their directory because a non-empty directory cannot be deleted;
     * failed deletions are not reported.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Creates missing parent directories, overwrites any existing file, and closes the input
     * stream as well as the output.
     */
    public static void saveResourceToStorage(InputStream is, String filePath) throws Exception {
        File fl = new File(filePath);
        fl.getParentFile().mkdirs();

        FileOutputStream outputStream = new FileOutputStream(filePath);
        byte newBuffer[] =  new byte[4096];
        int actualBufSize;
        try {
            while ((actualBufSize = is.read(newBuffer)) != -1) {
                outputStream.write(newBuffer, 0, actualBufSize);
            }
        } finally {
            outputStream.close();
            is.close();
        }
    }

    public static void copyFile(File src, File dst) throws IOException {
        if (!dst.getParentFile().exists())
            dst.getParentFile().mkdirs();

        if (!dst.exists())
            dst.createNewFile();

        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    /**
     * Copies src into cacheDir/temp/fileName, replacing any existing file of that name, and
     * returns the new File.
     */
    public static File copyToTemp(File src, String fileName, String cacheDir) throws Exception {
        String destPath = cacheDir + "/temp/";
        new File(destPath).mkdirs();
        File fl_ret = new File(destPath + fileName);
        Utils.copyFile(src, fl_ret);
        return fl_ret;
    }

    /**
     * Binding to port 0 lets the OS choose an unused port. Its number is returned after the socket
     * is closed, so the port is known to be free only at that moment. A failure to bind ends in
     * IllegalStateException.
     */
    public static int findFreePort() {
        ServerSocket socket = null;
        try {
            socket = new ServerSocket(0);
            socket.setReuseAddress(true);
            int port = socket.getLocalPort();
            try {
                socket.close();
            } catch (IOException e) {
                // Ignore IOException on close()
            }
            return port;
        } catch (IOException e) {
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
        throw new IllegalStateException("Could not find a free TCP/IP port to start embedded Jetty HTTP Server on");
    }
}
