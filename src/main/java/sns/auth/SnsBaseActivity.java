/*
 * Base activity for the sns auth screens: content views set through any setContentView overload
 * get fitsSystemWindows when the subclass's getFitSystemWindowsFlag returns true. It also reports
 * fixed page info, handles the home item as back and keeps back presses from crashing.
 */
package sns.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import common.AppContext;
import app.resources.ResourceIds;
import ui.BaseActivity;

public abstract class SnsBaseActivity extends BaseActivity {

    @Override
    public void setContentView(int layoutResID) {
        // Inflating here and delegating to setContentView(View) makes the layout-resource overload
        // pass through the same fitsSystemWindows check.
        View view = LayoutInflater.from(this).inflate(layoutResID, null);
        setContentView(view);
    }

    @Override
    public void setContentView(View view) {
        if (shouldFitSystemWindows()) {
            view.setFitsSystemWindows(true);
        }
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (shouldFitSystemWindows()) {
            view.setFitsSystemWindows(true);
        }
        super.setContentView(view, params);
    }

    @Override
    public BaseActivity.PageInfo getPageInfo() {
        return new BaseActivity.PageInfo("快速验证弹窗", getString(ResourceIds.quickVerifyTitle));
    }


    public boolean shouldFitSystemWindows() {
        return getFitSystemWindowsFlag();
    }

    /**
     * Subclasses decide; shouldFitSystemWindows returns this value and is read on every
     * setContentView call.
     */
    public abstract boolean getFitSystemWindowsFlag();

    @Override
    public void onBackPressed() {
        // An IllegalStateException thrown by the default back handling is printed and swallowed,
        // so the back press does not crash the activity.
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Instantiate AppContext
        AppContext.init(getApplication());
        shouldFitSystemWindows();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here, treated as a back press; every other item goes to
        // the superclass.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
