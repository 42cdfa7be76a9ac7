package hu.pridera.mobile;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

/**
 * A játék activity-je: kiválasztja és betölti a motort (libmain.so). Egy érvényes
 * frissítés (files/frissites/vN/lib/libmain.so) elsőbbséget kap, különben az APK-ba
 * épített motor indul; ha a frissítés nem tölthető be, rossznak jelöljük.
 */
public class PrideraActivity extends Activity {

    /** A motor ebben a folyamatban már be van-e töltve. */
    static volatile boolean sBetoltve;

    static boolean motorBetoltve() {
        return sBetoltve;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!sBetoltve) motorBetolt();
    }

    private void motorBetolt() {
        File gyoker = PrideraFrissites.gyoker(getFilesDir());
        File mappa = null;
        try {
            PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), 0);
            mappa = PrideraFrissites.motorValaszt(gyoker, PrideraLauncher.kod(p), p.lastUpdateTime);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(PrideraLauncher.TAG, "motor valasztas: " + e);
        }
        File lib = mappa == null ? null : new File(mappa, "lib/libmain.so");
        if (lib != null && lib.isFile()) {
            try {
                System.load(lib.getPath());
                sBetoltve = true;
                Log.i(PrideraLauncher.TAG, "motor betoltve: " + lib);
            } catch (UnsatisfiedLinkError t) {
                // A frissített motor nem tölthető be: rossznak jelöljük, az APK motorja indul.
                Log.e(PrideraLauncher.TAG, "a frissitett motor nem toltheto be: " + t);
                PrideraFrissites.motorRossz(gyoker);
            }
        }
        if (!sBetoltve) {
            System.loadLibrary("main");
            sBetoltve = true;
            Log.i(PrideraLauncher.TAG, "motor betoltve: az APK sajat libmain.so-ja");
        }
        PrideraFrissites.motorRendben(gyoker);
    }
}
