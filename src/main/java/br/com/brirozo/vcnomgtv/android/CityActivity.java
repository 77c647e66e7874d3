/*
 * Shows the strings of the array resource whose id comes in the "data_id" extra as a list, with
 * the activity itself as the click listener. A tap sends that row's text back to the caller and
 * closes the screen.
 */
package br.com.brirozo.vcnomgtv.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.brirozo.vcnomgtv.android.component.Base;

/**
 * Lists the items of the array resource given in the "data_id" extra and returns the tapped one
 * in "selected_city".
 */
public class CityActivity extends Base implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city);

		// With no "data_id" extra the id falls back to 0, which is never a valid resource id, so
		// getStringArray throws instead of showing an empty list.
		String[] cities = getResources().getStringArray(getIntent().getIntExtra("data_id", 0));
		ListView lvCidades = (ListView) findViewById(R.id.lv_cidades);
		lvCidades.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, cities));
		lvCidades.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent result = new Intent();
		// Reads the text of the tapped row view rather than indexing the array, which relies on
		// simple_list_item_1 rows being TextViews.
		result.putExtra("selected_city", ((TextView) view).getText().toString());
		// The result is set before finish() so that it is the one delivered to the caller's
		// onActivityResult.
		setResult(RESULT_OK, result);
		finish();
	}
}
