/*
 * Keeps a map from request code to callback in a retained fragment and, when an activity result
 * arrives, hands the result code and data to the matching callback.
 */
package app.activity.result;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

public class ResultFragment extends Fragment {

    public SparseArray<ActivityResultCallback> callbacks = new SparseArray<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance lets the callbacks map survive a configuration change such as
        // rotation.
        setRetainInstance(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultCallback callback = callbacks.get(requestCode);
        // Removal before the call makes each callback one-shot; a result with an unregistered
        // request code is dropped.
        callbacks.remove(requestCode);
        if (callback != null) {
            callback.onResult(resultCode, data);
        }
    }
}
