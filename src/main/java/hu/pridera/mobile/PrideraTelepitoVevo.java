package hu.pridera.mobile;

/**
 * A PackageInstaller telepitesi allapotat fogadja: ha fut az PrideraLauncher,
 * annak adja at; kulonben felhasznaloi jovahagyasnal maga inditja a telepitot.
 */
public class PrideraTelepitoVevo extends android.content.BroadcastReceiver {

    @Override
    public void onReceive(android.content.Context ctx, android.content.Intent i) {
        // A missing status extra is treated as failure.
        int allapot = i.getIntExtra(
                android.content.pm.PackageInstaller.EXTRA_STATUS,
                android.content.pm.PackageInstaller.STATUS_FAILURE);
        String uzenet = i.getStringExtra(
                android.content.pm.PackageInstaller.EXTRA_STATUS_MESSAGE);
        android.content.Intent ki = null;
        if (allapot == android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Only the pending-user-action status carries the confirmation intent.
            ki = i.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        }
        android.util.Log.i("PrideraFrissito", "telepites allapot: " + allapot
                + (uzenet != null ? " (" + uzenet + ")" : ""));

        // Ha fut az activity, az UI szalon kapja meg az eredmenyt.
        PrideraLauncher akt = PrideraLauncher.sAktiv;
        if (akt != null) {
            // Copied into finals for the lambda. akt is captured too, so a later change to sAktiv
            // does not matter.
            final int fAllapot = allapot;
            final String fUzenet = uzenet;
            final android.content.Intent fKi = ki;
            akt.runOnUiThread(() -> akt.telepitesEredmeny(fAllapot, fUzenet, fKi));
            return;
        }

        // Nincs aktiv activity: jovahagyas kell, a telepitot uj taskban inditja.
        if (ki != null) {
            // A receiver context is not an activity, so starting one needs a new task.
            ki.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                ctx.startActivity(ki);
            } catch (Exception e) {
                android.util.Log.e("PrideraFrissito", "a telepito nem indul: " + e);
            }
        }
    }
}
