/*
 * Checks that the app's start shows the login screen with its e-mail and password hints and its
 * two buttons.
 */
package br.com.brirozo.vcnomgtv.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsLoginScreen() throws Exception {
		Activity activity = AppStart.launch();

		assertTrue(activity instanceof LoginActivity);
		// The expected strings are the Portuguese texts the login layout shows, compared exactly.
		assertEquals("E-mail", ((EditText) activity.findViewById(R.id.edt_usuario)).getHint().toString());
		assertEquals("Senha", ((EditText) activity.findViewById(R.id.edt_senha)).getHint().toString());
		assertEquals("Entrar", ((Button) activity.findViewById(R.id.btn_entrar)).getText().toString());
		assertEquals("Criar conta", ((Button) activity.findViewById(R.id.btn_criar_conta)).getText().toString());
	}
}
