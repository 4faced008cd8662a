/*
 * Mirrors an asset folder tree into the app's external cache directory and reads back the target
 * names found there. copyTargetData resolves the destination with getLocalPath and walks the
 * assets through copyRecursively, which hands leaf entries to copyFile. listTargetNames scans that
 * same destination, so the copy must have run or the directory must already exist.
 */
package com.beltador;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FileAccessHelper {
    private static final String TAG = "TRACK FileAccessHelper";

    // Entry point
    public static String copyTargetData(Context context, String path) throws IOException {
        File localPath = getLocalPath(context, path);
        AssetManager assetManager = context.getAssets();
        copyRecursively(assetManager, path, localPath);
        return localPath.getPath();
    }

    public static File getLocalPath(Context context, String path)
    {
        return new File(context.getExternalCacheDir(), path);
    }

    private static void copyRecursively(AssetManager assetManager, String assetSource, File destPath) throws IOException {
        // AssetManager.list gives an empty array for a file, and the check below uses that to tell
        // files from folders; a folder with no entries also goes to copyFile.
        String[] assets = assetManager.list(assetSource);
        for (String asset : assets) {
            File assetData = new File(assetSource, asset);
            File fileData = new File(destPath, asset);

            if (assetManager.list(assetData.getPath()).length == 0) {
                copyFile(assetManager, assetData, fileData);
            } else {
                if (!fileData.exists()) {
                    if (!fileData.mkdirs())
                        throw new IOException("Could not create directory:" + fileData.getAbsolutePath());
                }

                // If a plain file already holds the folder's name, mkdirs is skipped and this
                // check quietly leaves that subtree uncopied.
                if (fileData.isDirectory())
                    copyRecursively(assetManager, assetData.getPath(), fileData);
            }
        }
    }

    private static void copyFile(AssetManager assetManager, File assetData, File fileData) throws IOException {
        // An existing file is kept as it is, so repeated calls only add missing files and never
        // overwrite ones that changed.
        if (fileData.exists())
            return;

        if (!fileData.createNewFile())
            throw new IOException("Could not create file:" + fileData.getAbsolutePath());

        try (InputStream in = assetManager.open(assetData.getPath());
             OutputStream out = new FileOutputStream(fileData)) {

            byte[] data = new byte[1024];
            int read;
            // read returns -1 at the end of the stream, which ends the loop; each write is at most
            // 1024 bytes.
            while ((read = in.read(data)) > 0)
                out.write(data, 0, read);
        } catch (Exception e) {
            // A failed copy is removed and reported, so that a later call copies it again.
            Log.e(TAG, "Error while copying file data:" + fileData.getAbsolutePath() + "\n" + e.getMessage());
            fileData.delete();
            throw new IOException("Error while copying file data:" + fileData.getAbsolutePath(), e);
        }
    }

    public static String[] listTargetNames(Context context, String path) throws IOException
    {
        File localPath = getLocalPath(context, path);

        List<String> names = new ArrayList<>();
        // listFiles returns null when the directory is missing, and that becomes a
        // NullPointerException here. Only regular files ending in .track count, and each name is
        // cut at its last dot, so car.track gives car and a.b.track gives a.b.
        for (File file:Objects.requireNonNull(localPath.listFiles())) {
            if (file.isFile() && file.getName().endsWith(".track"))
                names.add(file.getName().substring(0, file.getName().lastIndexOf('.')));
        }
        return names.toArray(new String[0]);
    }
}
