/*
 * Backup and restore of the app's data (every table SDCBase.backupTables names) through a file the
 * user picks with the system's document picker; SStorage does the picking and runs the work on its
 * worker thread behind a waiting window. openBackupDialog asks Backup or Restore in an SPromptWindow.
 * The file is UTF-8 text: a "#slib-backup 1" line, then for each table a "#table <name>" line
 * followed by its rows as SDCBase.backup gives them (one line each), and a closing "#end" line.
 * A restore checks the whole file first, then clears and refills each table it holds, and calls
 * back on the main thread once done.
 */
package com.velsadex.slib.platform;

import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SStorage;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.SPromptWindow;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SBackupRestoreTask {
    private static final String TAG = "SBackupRestoreTask";
    private static final boolean DEBUG = false;

    static final String MAGIC = "#slib-backup 1";
    static final String TABLE = "#table ";
    static final String END = "#end";
    private static final String MIME = "text/plain";
    private static final int PAGE = 200;

    public interface Callback {
        /**
         * Runs after a restore finished; dWriter is the host activity.
         */
        void onRestored(SActivityBase dWriter);
    }

    private final SActivityBase mHost;
    private final SDCBase mDc;
    private final Callback mCallback;
    private final SStorage mStorage;
    private final SPromptWindow mPrompt;

    public SBackupRestoreTask(SActivityBase host, ViewGroup superRoot, SDCBase dc, Callback callback) {
        mHost = host;
        mDc = dc;
        mCallback = callback;
        mStorage = new SStorage(host, superRoot);
        mPrompt = new SPromptWindow(superRoot);
    }

    /**
     * restoreOnly leaves out the Backup choice.
     */
    public void openBackupDialog(boolean restoreOnly) {
        String backup = mHost.getString(R.string.slib_br_backup);
        String restore = mHost.getString(R.string.slib_br_restore);
        if (restoreOnly) {
            mPrompt.setupButtons(restore, SPromptWindow.BUTTON_PRIMARY, null, 0);
        } else {
            mPrompt.setupButtons(backup, SPromptWindow.BUTTON_PRIMARY, restore, SPromptWindow.BUTTON_SECONDARY);
        }
        mPrompt.setOnWindowClosed(result -> {
            if (result == 1 && !restoreOnly) {
                backup();
            } else if (result == 1 || result == 2) {
                restore();
            }
        });
        mPrompt.open(0, mHost.getString(R.string.slib_br_title), mHost.getString(R.string.slib_br_message));
    }

    private void backup() {
        String name = mHost.getApplicationInfo().loadLabel(mHost.getPackageManager()) + "_"
                + SDateTime.getTimestampSuffix() + ".txt";
        mStorage.createFile(MIME, name, new SStorage.EventHandler() {
            private boolean mWritten;

            @Override
            public byte[] getWriteBytes(int pos) {
                if (mWritten) return null;
                mWritten = true;
                return write(mDc).getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public void onClosed(SStorage storage) {
                toast(R.string.slib_br_backup_done);
            }

            @Override
            public void onError(SStorage storage, android.net.Uri uri) {
                toast(R.string.slib_br_failed);
            }
        });
    }

    private void restore() {
        mStorage.openFile("*/*", new SStorage.EventHandler() {
            private final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();
            private final byte[] mBuf = new byte[8192];
            private boolean mRestored;
            private boolean mOk;

            @Override
            public byte[] getReadBuffer() {
                return mBuf;
            }

            @Override
            public void onReadBytes(byte[] bytes, int len) {
                mBytes.write(bytes, 0, len);
            }

            // Called on the worker once the whole file was read; the restore runs there and
            // nothing is written back.
            @Override
            public byte[] getWriteBytes(int pos) {
                if (!mRestored) {
                    mRestored = true;
                    mOk = read(mDc, new String(mBytes.toByteArray(), StandardCharsets.UTF_8));
                }
                return null;
            }

            @Override
            public void onClosed(SStorage storage) {
                if (!mOk) {
                    toast(R.string.slib_br_bad_file);
                    return;
                }
                toast(R.string.slib_br_restore_done);
                if (mCallback != null) mCallback.onRestored(mHost);
            }

            @Override
            public void onError(SStorage storage, android.net.Uri uri) {
                toast(R.string.slib_br_failed);
            }
        });
    }

    /**
     * Builds the whole backup text, reading each table a page at a time.
     */
    static String write(SDCBase dc) {
        StringBuilder sb = new StringBuilder(MAGIC).append('\n');
        for (String tbl : dc.backupTables()) {
            sb.append(TABLE).append(tbl).append('\n');
            for (int start = 0; ; start += PAGE) {
                List<String> lines = dc.backup(tbl, start, PAGE);
                if (lines == null) break;
                for (String line : lines) sb.append(line).append('\n');
                if (lines.size() < PAGE) break;
            }
        }
        return sb.append(END).append('\n').toString();
    }

    /**
     * Returns false, touching no table, when the text is not a whole backup of known tables.
     */
    static boolean read(SDCBase dc, String text) {
        String[] lines = text.split("\n");
        if (lines.length < 2 || !lines[0].equals(MAGIC) || !lines[lines.length - 1].equals(END)) {
            return false;
        }
        List<String> known = dc.backupTables();
        Map<String, List<String>> tables = new LinkedHashMap<>();
        List<String> rows = null;
        for (int i = 1; i < lines.length - 1; i++) {
            String line = lines[i];
            if (line.startsWith(TABLE)) {
                String tbl = line.substring(TABLE.length());
                if (!known.contains(tbl)) return false;
                rows = new ArrayList<>();
                tables.put(tbl, rows);
            } else if (rows == null) {
                return false;
            } else if (!line.isEmpty()) {
                rows.add(line);
            }
        }
        for (Map.Entry<String, List<String>> e : tables.entrySet()) {
            log("restore " + e.getKey() + ": " + e.getValue().size());
            dc.clearAll(e.getKey());
            dc.restore(e.getKey(), e.getValue().toArray(new String[0]));
        }
        return true;
    }

    private void toast(int resId) {
        Toast.makeText(mHost, resId, Toast.LENGTH_SHORT).show();
    }

    public void onPause() {
        mStorage.onPause();
    }

    public void onDestroy() {
        mPrompt.setOnWindowClosed(null);
        mPrompt.close();
        mStorage.onDestroy();
    }

    /**
     * Back closes the choice window when it is open.
     */
    public boolean onBackPressed() {
        if (mPrompt.isShowing()) {
            mPrompt.close();
            return true;
        }
        return false;
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
