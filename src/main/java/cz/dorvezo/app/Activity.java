package cz.dorvezo.app;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import cz.dorvezo.libsoftphone.permission.Permission;

/**
 * Base activity: injects itself and hands permission results to {@link Permission}.
 */
public class Activity extends AppCompatActivity {

    /**
     * Needs the application's injector set first; getInjector() returns null until it is.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Before super, so injected fields are there when restored fragments attach.
        Application.instance().getInjector().injectActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission gets every result, whatever the request code, after the framework's own
        // handling.
        Permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
