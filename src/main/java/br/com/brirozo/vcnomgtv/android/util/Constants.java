/*
 * Shared constants: the poll XML feed address, profile image size limits, storage bucket and
 * identity pool names, table names, and key strings for user fields.
 */
package br.com.brirozo.vcnomgtv.android.util;

public interface Constants {

	
	String XML_LINK = "http://portal.example/tvintegracao/enquetes/enquete.xml";

	/**
	 * Width and height limits form a 1280 by 720 pair.
	 */
	int PROFILE_MAX_WIDTH = 1280;
	int PROFILE_MAX_HEIGHT = 720;

	String BUCKET = "tvintegracao";
	String BUCKET_PROFILE = "tvintegracao-fotosperfil";
	String ID_POOL = "us-east-1:00000000-0000-0000-0000-000000000000";

	String TABLE_USER = "VcNaTV_AppUser";
	String TABLE_MIDIA = "VcNoMGTV";
	String TABLE_ENQUETE = "VcNoMGTV_enquete";
	String TABLE_PAUTA = "VcNoMGTV_pauta";

	String KEY_NOME = "nome";
	String KEY_EMAIL = "email";
	String KEY_CAPA = "capa";
	/**
	 * The stored key is "cidade", which differs from the constant's name, so match data by the
	 * string.
	 */
	String KEY_REGIAO = "cidade";
	String KEY_SENHA = "senha";
	String KEY_TELEFONE = "telefone";
	String KEY_HAS_PERFIl = "perfil";
	String KEY_ENQUETES_RESPONDIDAS = "enquetes";

}
