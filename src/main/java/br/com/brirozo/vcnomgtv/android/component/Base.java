package br.com.brirozo.vcnomgtv.android.component;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import br.com.brirozo.vcnomgtv.android.R;

/**
 * Base of every screen. setActionBar makes the layout's toolbar the action bar; the inner screens
 * (main = false) show an up arrow that closes them.
 */
public class Base extends AppCompatActivity {

	protected void setActionBar(boolean main) {
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(!main);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
