/*
 * Robolectric tests of login and logout against accounts made with
 * ContaActivityTest.createAccount. A successful login finishes the login screen and starts the
 * main screen. It also stores the hashed password, the name and a local copy of the uploaded
 * profile photo in preferences. The profile screen then shows this data, and its exit button
 * clears the session. Empty fields, an unknown email, a wrong password and an unreachable server
 * each show a toast and leave the screen open.
 */
package br.com.brirozo.vcnomgtv.android;

import static br.com.brirozo.vcnomgtv.android.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.brirozo.vcnomgtv.android.util.SharedPreferencesUtil;
import br.com.brirozo.vcnomgtv.android.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	static LoginActivity logIn(String email, String senha) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edt_usuario)).setText(email);
		((EditText) login.findViewById(R.id.edt_senha)).setText(senha);
		ShadowToast.reset();
		login.findViewById(R.id.btn_entrar).performClick();
		// Waits for either outcome: success finishes the screen and failure shows a toast. The
		// reset before the click keeps an older toast from ending the wait early.
		await(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
		return login;
	}

	@Test
	public void logsInSeesProfileAndLogsOut() throws Exception {
		String email = TestSupport.unique("joao");
		ContaActivityTest.createAccount(email, "segredo", "João Souza", true);
		File photo = new File(SharedPreferencesUtil.getString(RuntimeEnvironment.getApplication(), "capa", null));
		byte[] uploaded = Files.readAllBytes(TestSupport.stored("s3/tvintegracao-fotosperfil/" + email + "/profile.jpg").toPath());
		// The local copy is deleted after the uploaded bytes are read, so the login must fetch the
		// photo again; the test then compares the new file with the upload byte for byte.
		photo.delete();

		LoginActivity login = logIn(email, "segredo");
		assertTrue(login.isFinishing());
		Intent main = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// The photo is written back to the same path that "capa" pointed to before it was deleted.
		assertEquals(photo.getAbsolutePath(), SharedPreferencesUtil.getString(login, "capa", null));
		assertArrayEquals(uploaded, Files.readAllBytes(photo.toPath()));
		assertEquals(Utils.sha512("segredo"), SharedPreferencesUtil.getString(login, "senha", null));
		assertEquals("João Souza", SharedPreferencesUtil.getString(login, "nome", null));

		MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		// Calls the main screen's menu handler directly, with a fake item that carries the profile
		// action id.
		mainActivity.onOptionsItemSelected(new RoboMenuItem(R.id.action_menu_meu_perfil));
		PerfilActivity perfil = Robolectric.buildActivity(PerfilActivity.class,
				shadowOf(mainActivity).getNextStartedActivity()).setup().get();
		assertEquals("João Souza", ((TextView) perfil.findViewById(R.id.txt_usuario)).getText().toString());
		assertEquals(email, ((TextView) perfil.findViewById(R.id.txt_email)).getText().toString());
		assertEquals("34 99999-0000", ((TextView) perfil.findViewById(R.id.txt_telefone)).getText().toString());
		assertEquals("Uberaba", ((TextView) perfil.findViewById(R.id.txt_regiao)).getText().toString());
		assertTrue(((ImageView) perfil.findViewById(R.id.img_capa)).getDrawable() != null);

		perfil.findViewById(R.id.btn_sair).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(perfil).getNextStartedActivity().getComponent().getClassName());
		assertTrue(perfil.isFinishing());
		// Exit finishes both the profile screen and the main screen it came from, and starts the
		// login screen.
		assertTrue(mainActivity.isFinishing());
		// "email" and "capa" are set to empty strings rather than removed, so the null default
		// does not come back.
		assertEquals("", SharedPreferencesUtil.getString(perfil, "email", null));
		assertEquals("", SharedPreferencesUtil.getString(perfil, "capa", null));
	}

	@Test
	public void accountWithoutPhotoLogsInWithoutOne() throws Exception {
		String email = TestSupport.unique("semfoto");
		ContaActivityTest.createAccount(email, false);
		LoginActivity login = logIn(email, "segredo");
		assertTrue(login.isFinishing());
		// With no photo, "capa" is never written, so the null default is returned.
		assertNull(SharedPreferencesUtil.getString(login, "capa", null));
	}

	@Test
	public void refusesEmptyFieldsUnknownEmailAndWrongPassword() throws Exception {
		logIn("", "segredo");
		assertEquals("Por favor, preencha todos os campos", ShadowToast.getTextOfLatestToast());
		String email = TestSupport.unique("ana");
		ContaActivityTest.createAccount(email, false);

		LoginActivity login = logIn(TestSupport.unique("ninguem"), "segredo");
		assertEquals(login.getString(R.string.wrong_credentials), ShadowToast.getTextOfLatestToast());
		login = logIn(email, "errada");
		// A known email with a wrong password gets the same message as an unknown email.
		assertEquals(login.getString(R.string.wrong_credentials), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
	}

	@Test
	public void unreachableServerGivesGeneralError() throws Exception {
		// With standin.down set, the failure is reported as login_general_error and not as wrong
		// credentials.
		TestSupport.whileSet("standin.down", "true", () -> {
			LoginActivity login = logIn(TestSupport.unique("ana"), "segredo");
			assertEquals(login.getString(R.string.login_general_error), ShadowToast.getTextOfLatestToast());
			assertFalse(login.isFinishing());
		});
	}
}
