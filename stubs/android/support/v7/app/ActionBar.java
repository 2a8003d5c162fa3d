/*
 * Stand-in for the support library's ActionBar under the shortened member names the app calls:
 * a(int) sets the title, b() shows the bar. Hands on to the framework ActionBar.
 */
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void a(int titleResId) {
        actionBar.setTitle(titleResId);
    }

    public void b() {
        actionBar.show();
    }
}
