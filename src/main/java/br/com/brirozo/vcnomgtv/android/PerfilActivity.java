/*
 * Shows the stored profile fields and cover image from shared preferences. The exit button blanks
 * most of the stored fields, marks that there is no profile, and starts LoginActivity. It then
 * closes MainActivity through its static instance and finishes itself.
 */
package br.com.brirozo.vcnomgtv.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.brirozo.vcnomgtv.android.component.Base;
import br.com.brirozo.vcnomgtv.android.util.Constants;
import br.com.brirozo.vcnomgtv.android.util.SharedPreferencesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PerfilActivity extends Base implements View.OnClickListener, Constants {

	private Button btnSair;

	private ImageView imgCapa;
	private TextView txtUsuario, txtTelefone, txtEmail, txtRegiao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_perfil);

		btnSair = (Button) findViewById(R.id.btn_sair);
		btnSair.setOnClickListener(this);

		imgCapa = (ImageView) findViewById(R.id.img_capa);
		// KEY_CAPA reads as null when it was never stored, and as "" after resetUsuario.
		// loadImageFromStorage skips both cases, leaving the layout's default image.
		String profilePath = SharedPreferencesUtil.getString(this, KEY_CAPA, null);
		Log.d("VcnoMGTV", "Image profile path: " + profilePath);
		if (profilePath != null) loadImageFromStorage(profilePath, imgCapa);
		
		txtUsuario = (TextView) findViewById(R.id.txt_usuario);
		txtUsuario.setText(SharedPreferencesUtil.getString(this, KEY_NOME, ""));

		txtTelefone = (TextView) findViewById(R.id.txt_telefone);
		txtTelefone.setText(SharedPreferencesUtil.getString(this, KEY_TELEFONE, ""));

		txtEmail = (TextView) findViewById(R.id.txt_email);
		txtEmail.setText(SharedPreferencesUtil.getString(this, KEY_EMAIL, ""));

		txtRegiao = (TextView) findViewById(R.id.txt_regiao);
		txtRegiao.setText(SharedPreferencesUtil.getString(this, KEY_REGIAO, ""));

		setActionBar(false);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_sair:
			Intent intent = new Intent(this, LoginActivity.class);
			// With FLAG_ACTIVITY_NO_HISTORY, the login screen is not kept on the back stack once
			// the user leaves it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			// The preferences are cleared before the login screen is started.
			resetUsuario();
			startActivity(intent);
			
			if (MainActivity.instance != null) {
				// MainActivity's finish also sets instance back to null.
				MainActivity.instance.finish();
			}
			
			finish();
			break;
		}
	}
	
	/**
	 * KEY_NOME is left untouched. The other profile strings are overwritten with "" and not
	 * removed.
	 */
	private void resetUsuario() {
		SharedPreferencesUtil.putString(this, KEY_TELEFONE, "");
		SharedPreferencesUtil.putString(this, KEY_EMAIL, "");
		SharedPreferencesUtil.putString(this, KEY_SENHA, "");
		SharedPreferencesUtil.putString(this, KEY_REGIAO, "");
		SharedPreferencesUtil.putString(this, KEY_CAPA, "");
		
		SharedPreferencesUtil.putBoolean(this, KEY_HAS_PERFIl, false);
	}

	private void loadImageFromStorage(String path, ImageView img) {
		if (!path.equals("")) {
			try {
				File f = new File(path);
				FileInputStream in = new FileInputStream(f);
				// decodeStream returns null for data it cannot decode, and setImageBitmap(null)
				// then clears the view.
				Bitmap b = BitmapFactory.decodeStream(in);
				in.close();
				img.setImageBitmap(b);
			} catch (IOException e) {
				// A missing file raises FileNotFoundException, an IOException, so the image is
				// left unchanged.
				e.printStackTrace();
			}
		}
	}
}
