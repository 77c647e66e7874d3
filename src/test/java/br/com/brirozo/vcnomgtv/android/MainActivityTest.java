/*
 * Robolectric tests of the main screen. Five tab buttons move a ViewPager, and the current tab's
 * icon switches to its selected drawable. The schedule page keeps its own address inside the
 * WebView and opens other links outside the app. The news page shows a loading view while a page
 * loads, and on back it first steps through WebView history. With no history left, a second back
 * press within a short window is needed to exit. On the schedule page a single back press exits.
 */
package br.com.brirozo.vcnomgtv.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import br.com.brirozo.vcnomgtv.android.fragment.FragmentG1;
import br.com.brirozo.vcnomgtv.android.fragment.FragmentProgramacao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
	private final ViewPager pager = (ViewPager) main.findViewById(R.id.pager);

	/**
	 * Checks the pager index, and that only the selected tab's icon came from its _selecionado
	 * drawable while the other four came from the plain ones; the arrays follow tab order 0 to 4.
	 */
	private void assertSelected(int selected) {
		int[] tabs = { R.id.img_midia, R.id.img_pauta, R.id.img_enquete, R.id.img_programacao, R.id.img_g1 };
		int[] icons = { R.drawable.ic_midia, R.drawable.ic_pauta, R.drawable.ic_enquete, R.drawable.ic_programacao, R.drawable.ic_g1 };
		int[] selectedIcons = { R.drawable.ic_midia_selecionado, R.drawable.ic_pauta_selecionado,
				R.drawable.ic_enquete_selecionado, R.drawable.ic_programacao_selecionado, R.drawable.ic_g1_selecionado };
		assertEquals(selected, pager.getCurrentItem());
		for (int i = 0; i < tabs.length; i++) {
			ImageView icon = (ImageView) main.findViewById(tabs[i]);
			assertEquals(i == selected ? selectedIcons[i] : icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}

	private View page(Class<? extends Fragment> type) {
		return TestSupport.page(main, type);
	}

	@Test
	public void tabsAndSwipesMoveThePagerAndTheSelectedIcon() {
		assertSelected(0);
		// Clicking the tab container (tab_*) moves the pager, and the icon views (img_*) are
		// separate views.
		main.findViewById(R.id.tab_enquete).performClick();
		assertSelected(2);
		main.findViewById(R.id.tab_g1).performClick();
		assertSelected(4);
		// Moving the pager directly, as a swipe would, must update the icons too.
		pager.setCurrentItem(3);
		assertSelected(3);

		// The pager is on the schedule page, index 3, where back exits at once.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void backOnTheNewsPageStillAsksItAfterTheScreenIsRecreated() {
		// recreate() rebuilds the activity as after a configuration change, and the news page's
		// back handling must still work on the new instance.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
		again.findViewById(R.id.tab_g1).performClick();
		again.onBackPressed();
		assertEquals(again.getString(R.string.back_again_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());
	}

	@Test
	public void schedulePageOpensOtherLinksOutside() {
		WebView web = (WebView) page(FragmentProgramacao.class).findViewById(R.id.webview);
		ShadowWebView engine = shadowOf(web);
		String url = engine.getLastLoadedUrl();
		assertEquals("http://redeglobo.globo.com/mg/tvintegracao/programacao.html", url);

		// The schedule's own address stays in the WebView (false), and any other address is taken
		// over (true).
		assertFalse(engine.getWebViewClient().shouldOverrideUrlLoading(web, url));
		assertTrue(engine.getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/outra.html"));
		shadowOf(Looper.getMainLooper()).idle();
		// The outside link is started as ACTION_VIEW once the posted work runs, and the WebView
		// keeps its last loaded address.
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://example.com/outra.html", opened.getDataString());
		assertEquals(url, engine.getLastLoadedUrl());
	}

	@Test
	public void newsPageShowsLoadingAndBackWalksHistoryThenAsksTwice() {
		View page = page(FragmentG1.class);
		WebView web = (WebView) page.findViewById(R.id.webview);
		View loading = page.findViewById(R.id.url_loading);
		ShadowWebView engine = shadowOf(web);
		main.findViewById(R.id.tab_g1).performClick();

		// The client callbacks are called directly because the shadow WebView does not load pages
		// itself.
		engine.getWebViewClient().onPageStarted(web, "http://g1.example/noticia.html", null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, loading.getVisibility());
		engine.getWebViewClient().onPageFinished(web, "http://g1.example/noticia.html");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, loading.getVisibility());

		// Two history entries let the WebView go back, so the first back press calls goBack once
		// instead of asking to exit.
		engine.pushEntryToHistory(engine.getLastLoadedUrl());
		engine.pushEntryToHistory("http://g1.example/noticia.html");
		main.onBackPressed();
		assertEquals(1, engine.getGoBackInvocations());
		assertNull(ShadowToast.getLatestToast());

		// With no history left, back shows back_again_exit instead of closing.
		main.onBackPressed();
		assertEquals(main.getString(R.string.back_again_exit), ShadowToast.getTextOfLatestToast());
		// After 2.1 s the window has passed, so the next press asks again rather than exiting; the
		// window is therefore shorter than 2.1 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		ShadowToast.reset();
		main.onBackPressed();
		assertEquals(main.getString(R.string.back_again_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// A press right after, still inside the window, finishes the activity.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
