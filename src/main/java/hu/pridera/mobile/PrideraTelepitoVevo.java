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
        android.content.Intent jovahagyas = null;
        if (allapot == android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Only the pending-user-action status carries the confirmation intent.
            jovahagyas = i.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        }
        android.util.Log.i(PrideraLauncher.TAG, "telepites allapot: " + allapot
                + (uzenet != null ? " (" + uzenet + ")" : ""));

        // Ha fut az activity, az UI szalon kapja meg az eredmenyt.
        PrideraLauncher akt = PrideraLauncher.sAktiv;
        if (akt != null) {
            // jovahagyas is copied into a final for the lambda. akt is captured too, so a later
            // change to sAktiv does not matter.
            final android.content.Intent fJovahagyas = jovahagyas;
            akt.runOnUiThread(() -> akt.telepitesEredmeny(allapot, uzenet, fJovahagyas));
            return;
        }

        // Nincs aktiv activity: jovahagyas kell, a telepitot uj taskban inditja.
        if (jovahagyas != null) {
            // A receiver context is not an activity, so starting one needs a new task.
            jovahagyas.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                ctx.startActivity(jovahagyas);
            } catch (Exception e) {
                android.util.Log.e(PrideraLauncher.TAG, "a telepito nem indul: " + e);
            }
        }
    }
}
