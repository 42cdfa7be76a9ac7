package hu.pridera.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Az app inditasa a gazdajaban, a Robolectricben (a sima tesztfutas kihagyja):
 * mvn -B -q test -Dtest=Inditas -Dpridera.mappa=DIR
 * A szerver-helyettesito a DIR mappat szolgalja ki (alapbol stubs/minta), az app naplosorai es
 * a kerdesek a kimenetre kerulnek. Veget er, ha elindult a jatek, vagy egy kerdes valaszra var.
 */
public class Inditas extends Alap {

    @Override
    File web() {
        return new File(System.getProperty("pridera.mappa", "stubs/minta"));
    }

    @Test
    public void inditas() throws Exception {
        ShadowLog.stream = System.out;
        PrideraLauncher l = indit();
        Intent jatek = fut(l);
        for (Dialog d : ShadowAlertDialog.getShownDialogs()) {
            System.out.println("[kerdes] " + shadowOf((AlertDialog) d).getTitle() + ": "
                    + shadowOf((AlertDialog) d).getMessage());
        }
        if (jatek != null) {
            System.out.println("[indul] " + jatek.getComponent().getClassName());
            Robolectric.buildActivity(PrideraActivity.class, jatek).create();
        }
    }
}
