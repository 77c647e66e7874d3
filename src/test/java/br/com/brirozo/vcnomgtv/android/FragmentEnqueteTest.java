/*
 * Robolectric tests of the poll page in the main screen for a fresh user. The polls of the shipped
 * feed are answered in order, and each answer is written as one 0/1 flag per option. Once every
 * poll has been answered the page shows "Sem enquetes", even when rebuilt. The tests also cover a
 * failed send, a confirm with no option checked, and a feed that is missing or broken. The feed
 * location comes from the standin.feed system property, which one test swaps and restores.
 */
package br.com.brirozo.vcnomgtv.android;

import static br.com.brirozo.vcnomgtv.android.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import br.com.brirozo.vcnomgtv.android.fragment.FragmentEnquete;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FragmentEnqueteTest {

	/**
	 * JUnit makes a new instance per test, so each test gets its own user and starts with no polls
	 * answered.
	 */
	private final String email = TestSupport.unique("enquete");

	private View pollPage() throws Exception {
		View page = TestSupport.page(TestSupport.mainScreen(email), FragmentEnquete.class);
		// The page fills in after loading the feed, so the test waits for the poll root to become
		// visible, and the loading view must be gone by then.
		await(() -> page.findViewById(R.id.root_enquete).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, page.findViewById(R.id.enquete_loading).getVisibility());
		return page;
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/**
	 * Checks one radio button, confirms and waits for the success toast, so the next poll is
	 * already shown when this returns.
	 */
	private static void answer(View page, int option) throws Exception {
		((RadioButton) page.findViewById(option)).setChecked(true);
		ShadowToast.reset();
		page.findViewById(R.id.img_confirmar).performClick();
		await(() -> "Resposta enviada!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void answersEachPollOnceThenNoneLeft() throws Exception {
		View page = pollPage();
		assertEquals("Enquetes", text(page, R.id.txt_titulo));
		assertEquals("Você é a favor da ligação gratuita?", text(page, R.id.txt_pergunta));
		assertEquals("NS/SR", text(page, R.id.rb_3));

		answer(page, R.id.rb_2);
		// Choosing rb_2 of three options is stored as "0, 1, 0", one flag per option in order,
		// with the poll id and the user's email.
		assertTrue(TestSupport.table("VcNoMGTV_enquete").contains(
				"{\"id_enquete\":{\"S\":\"101\"},\"resposta\":{\"S\":\"0, 1, 0\"},\"id\":{\"S\":\"" + email + "\"}}"));
		assertEquals("O trânsito da sua cidade melhorou neste ano?", text(page, R.id.txt_pergunta));
		answer(page, R.id.rb_1);
		answer(page, R.id.rb_3);
		// The third poll, id 103, was answered with rb_3 and so was stored as "0, 0, 1".
		assertTrue(TestSupport.table("VcNoMGTV_enquete").contains("\"id_enquete\":{\"S\":\"103\"},\"resposta\":{\"S\":\"0, 0, 1\"}"));
		assertEquals("Sem enquetes", text(page, R.id.txt_titulo));

		// A newly built page also skips every answered poll, so answered ids outlast the page.
		assertEquals("Sem enquetes", text(pollPage(), R.id.txt_titulo));
	}

	@Test
	public void failedAnswerClosesTheDialogAndKeepsThePoll() throws Exception {
		View page = pollPage();
		((RadioButton) page.findViewById(R.id.rb_1)).setChecked(true);
		// The confirm runs with standin.refuse naming the PutItem operation, and the test waits
		// for whatever toast results.
		TestSupport.whileSet("standin.refuse", "DynamoDB_20120810.PutItem", () -> {
			page.findViewById(R.id.img_confirmar).performClick();
			await(() -> ShadowToast.getLatestToast() != null);
		});
		assertEquals("Não foi possível enviar. Tente novamente.", ShadowToast.getTextOfLatestToast());
		// After the failure the progress dialog is closed, so the user is not left blocked.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Você é a favor da ligação gratuita?", text(page, R.id.txt_pergunta));
		// The failed poll was not marked as answered: the same page and a fresh one both still
		// show it.
		assertEquals("Você é a favor da ligação gratuita?", text(pollPage(), R.id.txt_pergunta));
	}

	@Test
	public void confirmingWithoutAnOptionIsRefused() throws Exception {
		View page = pollPage();
		page.findViewById(R.id.img_confirmar).performClick();
		assertEquals(page.getContext().getString(R.string.enquete_nao_respondida), ShadowToast.getTextOfLatestToast());
		// The sleep gives any write that was wrongly started time to land before the table is
		// checked for its absence.
		Thread.sleep(500);
		assertFalse(TestSupport.table("VcNoMGTV_enquete").contains(email));
	}

	@Test
	public void missingOrUnreadableFeedShowsNoPolls() throws Exception {
		File feeds = Files.createTempDirectory("feed").toFile();
		String shipped = System.getProperty("standin.feed");
		// Points the feed at an empty temp directory; the finally block restores the shipped path
		// so later tests see the real feed.
		System.setProperty("standin.feed", feeds.getPath());
		try {
			assertEquals("Sem enquetes", text(pollPage(), R.id.txt_titulo));
			new File(feeds, "enquetes").mkdir();
			// Truncated XML that cannot be parsed must also end in "Sem enquetes" rather than an
			// error.
			Files.write(new File(feeds, "enquetes/enquete.xml").toPath(), "<feed><enquete>".getBytes());
			assertEquals("Sem enquetes", text(pollPage(), R.id.txt_titulo));
		} finally {
			System.setProperty("standin.feed", shipped);
		}
	}
}
