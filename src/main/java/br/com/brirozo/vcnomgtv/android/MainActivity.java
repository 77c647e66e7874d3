/*
 * Shows five swipeable pages in a ViewPager, with a row of tab views that mirror the current page.
 * A tab click moves the pager to that page. Each page change, from a swipe or a click, calls
 * changeImages so the matching tab shows its selected icon. The static instance is set in onCreate
 * and cleared in finish, so PerfilActivity can close this screen on logout. The options menu opens
 * PerfilActivity. On page 4, a back press goes first to the FragmentG1 page.
 */
package br.com.brirozo.vcnomgtv.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.com.brirozo.vcnomgtv.android.component.Base;
import br.com.brirozo.vcnomgtv.android.fragment.FragmentEnquete;
import br.com.brirozo.vcnomgtv.android.fragment.FragmentG1;
import br.com.brirozo.vcnomgtv.android.fragment.FragmentMidia;
import br.com.brirozo.vcnomgtv.android.fragment.FragmentPauta;
import br.com.brirozo.vcnomgtv.android.fragment.FragmentProgramacao;

public class MainActivity extends Base implements ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * Supplies the five pages. Position n matches tab n in onClick and icon set n in changeImages,
	 * so all three must change together.
	 */
	public class CustomFragmentAdapter extends FragmentPagerAdapter {

		public CustomFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;

			switch (position) {
			case 0:
				// Pages 0 and 4 also keep their fragment in a field. onBackPressed reads page 4's
				// fragment.
				fragmentMidia = FragmentMidia.newInstance();
				fragment = fragmentMidia;
				break;
			case 1:
				fragment = FragmentPauta.newInstance();
				break;
			case 2:
				fragment = FragmentEnquete.newInstance();
				break;
			case 3:
				fragment = FragmentProgramacao.newInstance();
				break;
			case 4:
				fragmentG1 = FragmentG1.newInstance();
				fragment = fragmentG1;
				break;
			default:
				fragment = FragmentMidia.newInstance();
				break;
			}

			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object item = super.instantiateItem(container, position);
			// A pager restored after the activity is recreated hands back its saved fragments
			// without calling getItem, so page 4's reference is taken here too.
			if (position == 4) fragmentG1 = (FragmentG1) item;
			return item;
		}

		@Override
		public int getCount() {
			return 5;
		}
	}

	/**
	 * Set in onCreate and cleared in finish. PerfilActivity checks it for null before finishing
	 * this screen from outside.
	 */
	public static MainActivity instance = null;

	private CustomFragmentAdapter fragAdapter;
	private FragmentMidia fragmentMidia;
	private FragmentG1 fragmentG1 = null;

	private ImageView imgMidia, imgPauta, imgEnquete, imgProgramacao, imgG1;

	private LinearLayout tabMidia, tabPauta, tabEnquete, tabProgramacao, tabG1;

	private Toolbar toolbar;

	private ViewPager vpPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		instance = this;

		setActionBar(true);

		// The adapter must exist before initViewPager attaches it. initTabs must run before
		// initViewPager, because changeImages(0) there needs the tab image views.
		fragAdapter = new CustomFragmentAdapter(getSupportFragmentManager());

		initTabs();
		initViewPager();
	}

	private void initViewPager() {
		vpPager = (ViewPager) findViewById(R.id.pager);
		vpPager.setAdapter(fragAdapter);
		// With five pages, a limit of four keeps every page in range of whichever page is current.
		// All fragments are created up front and none is destroyed on a swipe.
		vpPager.setOffscreenPageLimit(4);
		// The page listener is not called for the starting page, so page 0's icons are set here by
		// hand.
		changeImages(0);
		vpPager.setOnPageChangeListener(this);
	}

	@SuppressLint("UseSparseArrays")
	private void initTabs() {
		tabMidia = (LinearLayout) findViewById(R.id.tab_midia);
		tabMidia.setOnClickListener(this);
		imgMidia = (ImageView) findViewById(R.id.img_midia);

		tabPauta = (LinearLayout) findViewById(R.id.tab_pauta);
		tabPauta.setOnClickListener(this);
		imgPauta = (ImageView) findViewById(R.id.img_pauta);

		tabEnquete = (LinearLayout) findViewById(R.id.tab_enquete);
		tabEnquete.setOnClickListener(this);
		imgEnquete = (ImageView) findViewById(R.id.img_enquete);

		tabProgramacao = (LinearLayout) findViewById(R.id.tab_programacao);
		tabProgramacao.setOnClickListener(this);
		imgProgramacao = (ImageView) findViewById(R.id.img_programacao);

		tabG1 = (LinearLayout) findViewById(R.id.tab_g1);
		tabG1.setOnClickListener(this);
		imgG1 = (ImageView) findViewById(R.id.img_g1);
	}

	/**
	 * Sets the selected icon on the tab at position and the plain icon on the other four. A
	 * position outside 0 to 4 changes no icon.
	 */
	private void changeImages(int position) {
		switch (position) {
		case 0:
			imgMidia.setImageResource(R.drawable.ic_midia_selecionado);
			imgPauta.setImageResource(R.drawable.ic_pauta);
			imgEnquete.setImageResource(R.drawable.ic_enquete);
			imgProgramacao.setImageResource(R.drawable.ic_programacao);
			imgG1.setImageResource(R.drawable.ic_g1);
			break;
		case 1:
			imgMidia.setImageResource(R.drawable.ic_midia);
			imgPauta.setImageResource(R.drawable.ic_pauta_selecionado);
			imgEnquete.setImageResource(R.drawable.ic_enquete);
			imgProgramacao.setImageResource(R.drawable.ic_programacao);
			imgG1.setImageResource(R.drawable.ic_g1);
			break;
		case 2:
			imgMidia.setImageResource(R.drawable.ic_midia);
			imgPauta.setImageResource(R.drawable.ic_pauta);
			imgEnquete.setImageResource(R.drawable.ic_enquete_selecionado);
			imgProgramacao.setImageResource(R.drawable.ic_programacao);
			imgG1.setImageResource(R.drawable.ic_g1);
			break;
		case 3:
			imgMidia.setImageResource(R.drawable.ic_midia);
			imgPauta.setImageResource(R.drawable.ic_pauta);
			imgEnquete.setImageResource(R.drawable.ic_enquete);
			imgProgramacao.setImageResource(R.drawable.ic_programacao_selecionado);
			imgG1.setImageResource(R.drawable.ic_g1);
			break;
		case 4:
			imgMidia.setImageResource(R.drawable.ic_midia);
			imgPauta.setImageResource(R.drawable.ic_pauta);
			imgEnquete.setImageResource(R.drawable.ic_enquete);
			imgProgramacao.setImageResource(R.drawable.ic_programacao);
			imgG1.setImageResource(R.drawable.ic_g1_selecionado);
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	/**
	 * Every item, the profile item included, still goes on to the base handler, whose result is
	 * returned.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case R.id.action_menu_meu_perfil:
			startActivity(new Intent(this, PerfilActivity.class));
			break;
		
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		// Called both for swipes and for the setCurrentItem calls made by onClick, so the icons
		// follow either way.
		changeImages(position);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_midia:
			vpPager.setCurrentItem(0);
			break;
		case R.id.tab_pauta:
			vpPager.setCurrentItem(1);
			break;
		case R.id.tab_enquete:
			vpPager.setCurrentItem(2);
			break;
		case R.id.tab_programacao:
			vpPager.setCurrentItem(3);
			break;
		case R.id.tab_g1:
			vpPager.setCurrentItem(4);
			break;
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// Cleared once this screen is finishing, so PerfilActivity's null check skips a screen
		// that is already closed.
		instance = null;
	}
	
	@Override
	public void onBackPressed() {
		switch (vpPager.getCurrentItem()) {
		case 4:
			// A true result means the page 4 fragment handled the press itself and the activity
			// stays open. A false result runs the normal back action.
			if (!fragmentG1.onBackPressed()) 
				super.onBackPressed();
			break;
		default:
			super.onBackPressed();
			break;
		}
	}
}
