// Stand-in for the OS vendor UI library's activity base (miuix.appcompat.app.AppCompatActivity): the
// androidx AppCompatActivity plus its own action bar handle.
package miuix.appcompat.app;

public class AppCompatActivity extends androidx.appcompat.app.AppCompatActivity {
    private ActionBar actionBar;

    public ActionBar getAppCompatActionBar() {
        if (actionBar == null) {
            actionBar = new ActionBar(this);
        }
        return actionBar;
    }
}
