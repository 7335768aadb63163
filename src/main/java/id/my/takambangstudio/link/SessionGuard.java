/*
 * Shows a short toast and opens login in a fresh task, clearing the back stack. Calls within 3
 * seconds of the last handled one are ignored, so a burst of expired requests opens login once;
 * last starts at 0, so the first call always proceeds.
 */
package id.my.takambangstudio.link;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/** Perilaku saat sesi berakhir: tampilkan pesan lalu kembali ke login. */
final class SessionGuard {
    private static long last;

    static void expired(Context c) {
        long now = System.currentTimeMillis();
        if (now - last < 3000) return; // abaikan panggilan berulang dalam 3 detik
        last = now;
        Toast.makeText(c, "Sesi berakhir, silakan masuk lagi", Toast.LENGTH_SHORT).show();
        Intent i = new Intent(c, LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        c.startActivity(i);
    }
}
