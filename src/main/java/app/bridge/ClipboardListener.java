/*
 * One-shot clipboard listener: the first primary-clip change clears the activity's
 * clipboardListenerAdded flag and JsBridge.clipboardCopied, then unregisters itself so later
 * changes go unseen.
 */
package app.bridge;

import android.content.ClipboardManager;

import com.velrorio.sakura.MainActivity;

public class ClipboardListener
        implements ClipboardManager.OnPrimaryClipChangedListener {

    public final MainActivity activity;
    public final ClipboardManager clipboard;

    public ClipboardListener(
            MainActivity activity, ClipboardManager clipboard
    ) {
        this.activity = activity;
        this.clipboard = clipboard;
    }

    @Override
    public void onPrimaryClipChanged() {
        activity.clipboardListenerAdded = false;
        JsBridge.clipboardCopied = false;
        clipboard.removePrimaryClipChangedListener(this);
    }
}
