package it.renteria.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/**
 * Riceve il risultato di PackageInstaller.commit: se serve la conferma
 * dell'utente lancia la schermata di sistema, altrimenti mostra l'esito.
 * -999 = nessuno stato nell'intent: non si mostra niente.
 */
public class InstallReceiver extends BroadcastReceiver {
    /**
     * Success toasts and returns; the pending case is the only one that goes on to launch
     * anything.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        if (status == PackageInstaller.STATUS_SUCCESS) {
            Toast.makeText(context, "RenteRia aggiornata", Toast.LENGTH_SHORT).show();
            return;
        }
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            if (status != -999) {
                Toast.makeText(context, "Aggiornamento non installato. Riprova dal menu.",
                        Toast.LENGTH_LONG).show();
            }
            return;
        }
        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (confirm == null) return;
        // NEW_TASK is required because the receiver's context is not an Activity.
        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If the confirmation screen cannot start, the install stays unconfirmed and the user is
        // told so.
        try { context.startActivity(confirm); } catch (Throwable t) {
            Toast.makeText(context, "Aggiornamento non installato. Riprova dal menu.",
                    Toast.LENGTH_LONG).show();
        }
    }
}
