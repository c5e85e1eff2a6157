/*
 * Exposes files from the app's private files directory to other apps as read-only file
 * descriptors. Only openFile does work; the other ContentProvider methods return null or 0.
 * openFile builds a path from the URI's last segment and, through isInside, refuses any path whose
 * canonical form falls outside that directory.
 */
package reader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;

//=====================================================================================
//  [FileProvider]
//      アプリ内ストレージにあるファイルを共有するためのプロバイダ
//=====================================================================================
public class FileProvider extends ContentProvider {

    @Override
    public boolean onCreate() {

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        return null;
    }

    @Override
    public String getType(Uri uri) {

        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {

        String relativePath = uri.getLastPathSegment();
        String basePath = "file:///data/data/com.zalratec.m2plus/files/";
        // A segment of .. resolves during canonicalization in isInside to the parent of the base
        // directory, so it is rejected.
        String fullPath = basePath + Uri.encode(relativePath);
        File f = new File(URI.create(fullPath));

        if (!isInside(new File(URI.create(basePath)), f)) {
            throw new FileNotFoundException(relativePath);
        }

        // Opened read-only whatever mode the caller asked for.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private static boolean isInside(File base, File f) {

        try {
            String basePath = base.getCanonicalPath();
            String filePath = f.getCanonicalPath();
            // The added separator makes the base directory itself fail and keeps a sibling such as
            // files2 from matching the prefix; canonical paths also resolve symbolic links first.
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

}
