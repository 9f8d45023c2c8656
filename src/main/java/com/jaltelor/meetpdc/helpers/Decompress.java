/*
 * Extracts a zip archive, read from a file path or from an already open stream, into a target
 * directory. Each entry name is appended directly to the location string, so the location must end
 * with a path separator. Each resolved path is checked to stay inside that directory before
 * anything is written. Extraction stops at the first failure, and entries already written stay on
 * disk.
 */
package com.jaltelor.meetpdc.helpers;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
    /**
     * Only one of _zipFile and _zipStream is set, depending on the constructor; unzip prefers the
     * path when it is set.
     */
    private String _zipFile;
    private InputStream _zipStream;
    private String _location;

    public Decompress(String zipFile, String location) {
        _zipFile = zipFile;
        _location = location;

        // For a location like "/data/out/", File drops the trailing separator, so this creates
        // only "/data"; the location itself is created along with the first entry's parent
        // directories.
        _dirChecker("");
    }

    public Decompress(InputStream zipStream, String location) {
        _zipStream = zipStream;
        _location = location;

        _dirChecker("");
    }

    /**
     * Returns false instead of throwing on any exception, including an entry rejected by
     * _entryFile; the zip stream, and with it the underlying stream, is closed in both outcomes.
     */
    public Boolean unzip() {
        ZipInputStream zin = null;
        try {
            InputStream fin = null;
            if(_zipFile!=null)
                fin = new FileInputStream(_zipFile);
            else
                fin = _zipStream;
            zin = new ZipInputStream(fin);
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                Log.d("SwA", "Unzipping " + ze.getName());

                File entryFile = _entryFile(ze.getName());

                // Directory entries cannot be opened as output files
                if (ze.isDirectory()) {
                    entryFile.mkdirs();
                    continue;
                }

                _dirChecker(ze.getName());

                FileOutputStream fout = new FileOutputStream(entryFile);
                byte newBuffer[] =  new byte[4096];
                int actualBufSize;
                try {
                    while ((actualBufSize = zin.read(newBuffer)) != -1) {
                        fout.write(newBuffer, 0, actualBufSize);
                    }
                } finally {
                    fout.close();
                }

                zin.closeEntry();
            }
            zin.close();
            return true;
        } catch(Exception e) {
            Log.d("SwA", "ERROR! --> unzip " + e.getMessage());
            return false;
        } finally {
            closeQuietly(zin);
        }

    }

    /**
     * Stream-only variant.
     */
    public boolean unpackZip()
    {

        // Reads only _zipStream, so this needs the stream constructor; it buffers the stream and
        // catches only IOException, so other exceptions propagate after the finally block closes
        // the stream.
        InputStream is;
        ZipInputStream zis = null;
        try
        {
            String filename;
            is = _zipStream;
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null)
            {
                filename = ze.getName();
                File entryFile = _entryFile(filename);

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    entryFile.mkdirs();
                    continue;
                }

                _dirChecker(filename);

                FileOutputStream fout = new FileOutputStream(entryFile);

                try
                {
                    while ((count = zis.read(buffer)) != -1)
                    {
                        fout.write(buffer, 0, count);
                    }
                }
                finally
                {
                    fout.close();
                }
                zis.closeEntry();
            }

            zis.close();
            return true;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            closeQuietly(zis);
        }
    }

    /**
     * Ignoring close errors keeps cleanup in finally blocks from replacing the method's result.
     */
    private static void closeQuietly(InputStream stream) {
        if (stream == null) return;
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the check. With location
     * "/data/out/", entry "sub/a.txt" passes, while "../a.txt" resolves to "/data/a.txt" and
     * throws. A location without a trailing separator turns "/data/out" plus "a.txt" into
     * "/data/outa.txt", which is rejected too.
     */
    private File _entryFile(String name) throws IOException {
        File target = new File(_location + name);
        String basePath = new File(_location).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry outside of target directory: " + name);
        }
        return target;
    }

    /**
     * Creates the parent directories of an entry's target when the target is not already a
     * directory, so nested files can be opened for writing.
     */
    private void _dirChecker(String dir) {
        File f = new File(_location + dir);

        if(!f.isDirectory()) {
            File parentDir = f.getParentFile();
            if(!parentDir.exists()){
                parentDir.mkdirs();
            }
        }
    }
}
