/*
 * Asks the media scanner to index a list of files one after another over a single
 * MediaScannerConnection. scanFile hands the connection to a ClientProxy before connecting, and
 * the proxy's callbacks then scan each path in order and disconnect after the last one.
 */
package cn.callalin.android.common.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class CompatibleUtils {

    private CompatibleUtils(){

    }

    public static void scanFile(Context context, String[] paths, String[] mimeTypes) {
        ClientProxy client = new ClientProxy(paths, mimeTypes);
        MediaScannerConnection connection = new MediaScannerConnection(context, client);
        // Set before connect so that it is in place when the connection callbacks arrive.
        client.mConnection = connection;
        connection.connect();
    }

    static class ClientProxy implements MediaScannerConnection.MediaScannerConnectionClient {

        final String[] mPaths;
        final String[] mMimeTypes;

        MediaScannerConnection mConnection;
        int mNextPath;

        ClientProxy(String[] paths, String[] mimeTypes) {
            mPaths = paths;
            mMimeTypes = mimeTypes;
        }

        public void onMediaScannerConnected() {
            scanNextPath();
        }

        public void onScanCompleted(String path, Uri uri) {
            scanNextPath();
        }

        /**
         * onScanCompleted calls this again, so paths are scanned one at a time; with an empty
         * array the connection closes as soon as it opens.
         */
        void scanNextPath() {
            if (mNextPath >= mPaths.length) {
                mConnection.disconnect();
                return;
            }
            // A non-null mimeTypes array is read at the same index as paths, so it must be at
            // least as long.
            String mimeType = mMimeTypes != null ? mMimeTypes[mNextPath] : null;
            mConnection.scanFile(mPaths[mNextPath], mimeType);
            mNextPath++;
        }
    }

}
