/*
 * Stand-in for the support library's AlertDialog under the shortened names the app calls: the
 * builder c.a_2 with its parameters in field a (a: the Context, f: the title, l and n: the
 * negative button's text and listener); b(message), a(positive listener, "OK"), a(cancel
 * listener), a(view), and a() which creates a framework AlertDialog.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    public static class Params {
        public final Context a;
        public CharSequence f;
        public CharSequence l;
        public DialogInterface.OnClickListener n;
        CharSequence message;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnCancelListener cancelListener;
        View view;

        Params(Context context) {
            a = context;
        }
    }

    public static class a_2 {
        public final Params a;

        public a_2(Context context) {
            a = new Params(context);
        }

        public a_2 b(CharSequence message) {
            a.message = message;
            return this;
        }

        public a_2 a(DialogInterface.OnClickListener positiveListener) {
            a.positiveListener = positiveListener;
            return this;
        }

        public a_2 a(DialogInterface.OnCancelListener cancelListener) {
            a.cancelListener = cancelListener;
            return this;
        }

        public a_2 a(View view) {
            a.view = view;
            return this;
        }

        public AlertDialog a() {
            // A button without text is not shown.
            return new AlertDialog.Builder(a.a)
                    .setTitle(a.f)
                    .setMessage(a.message)
                    .setView(a.view)
                    .setPositiveButton(android.R.string.ok, a.positiveListener)
                    .setNegativeButton(a.l, a.n)
                    .setOnCancelListener(a.cancelListener)
                    .create();
        }
    }
}
