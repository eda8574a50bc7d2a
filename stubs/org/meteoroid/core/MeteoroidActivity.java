package org.meteoroid.core;

import javax.microedition.midlet.MIDlet;

import com.a.a.bi.c;
import com.a.a.bi.j;
import com.a.a.bi.k;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Stand-in for the J2ME-on-Android wrapper's activity: it hosts the app's MIDlet, named by the
 * meta-data "MIDlet" of the activity in the manifest, and hands it the activity's life cycle. The MIDlet draws through the platform stand-in, off-screen; no
 * Android view shows it.
 */
public class MeteoroidActivity extends Activity {
    private MIDlet midlet;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        try {
            Bundle meta = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            midlet = (MIDlet) Class.forName(meta.getString("MIDlet")).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("the activity names no MIDlet", e);
        }
        midlet.setOnDestroyed(this::finish);
        midlet.startApp();
    }

    @Override
    protected void onPause() {
        super.onPause();
        midlet.pauseApp();
        if (canvas() != null) {
            canvas().hideNotify();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (canvas() != null) {
            canvas().showNotify();
        }
    }

    @Override
    protected void onDestroy() {
        midlet.destroyApp(true);
        super.onDestroy();
    }

    private c canvas() {
        k current = j.a(midlet).current();
        return current instanceof c ? (c) current : null;
    }
}
