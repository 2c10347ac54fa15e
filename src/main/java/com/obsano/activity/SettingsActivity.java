/*
 * Settings screen that creates its own async, data access and utility helpers, sets up a toolbar
 * with an up arrow, and shows SettingsFragment, exposing the data access and utility helpers
 * through getters.
 */
package com.obsano.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.obsano.R;
import com.obsano.data.PanioDAO;
import com.obsano.fragment.SettingsFragment;
import com.obsano.util.PanioAsyncTasks;
import com.obsano.util.PanioUtils;

public class SettingsActivity extends AppCompatActivity {
	private static final String TAG = SettingsActivity.class.getSimpleName();

	private PanioDAO mDAO = null;
	private PanioUtils mUtils = null;
	private PanioAsyncTasks mAsync = null;
	private Toolbar mToolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		// The fields are null on a fresh instance, so each helper is created on every onCreate.
		if (mAsync == null) {
			mAsync = new PanioAsyncTasks(this);
		}
		if (mDAO == null) {
			mDAO = new PanioDAO(this);
		}
		if (mUtils == null) {
			mUtils = new PanioUtils();
		}

		setupActionBar();

		// replace rather than add, so a recreated activity ends with a single settings fragment
		// under its tag in the container.
		getFragmentManager().beginTransaction()
				.replace(R.id.settings_content, new SettingsFragment(), SettingsFragment.TAG)
				.commit();
	}

	private void setupActionBar() {
		mToolbar = (Toolbar) findViewById(R.id.settings_toolbar);
		if (mToolbar != null) {
			setSupportActionBar(mToolbar);
		}
		// The toolbar is installed first, so these calls act on the bar it provides when it is
		// found in the layout.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
	}

	public PanioDAO getDAO() {
		return mDAO;
	}

	public PanioUtils getUtils() {
		return mUtils;
	}
}
