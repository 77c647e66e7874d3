package br.com.brirozo.vcnomgtv.android.util;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * Classe que serve para manter metodos uteis que são utilizados em diversos lugares do aplicativo.
 *
 */
public final class Utils {
	
	private static final String THUMB_GENERATOR_URL = "http://portal.example/api/gerar_thumb.php?url=%s";

	public static boolean generateThumbImageSync(String path) {
		try {
			// monta a requisicao HTTP para a URL do serviço
			String pathEncoded = URLEncoder.encode(path);
			URL url = new URL(String.format(THUMB_GENERATOR_URL, pathEncoded));

			// faz a requisicao e garante que vai fechar a conexao no final
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			try {
				// pega o codigo de resposta do servidor. Se nao foi sucesso, lança uma excecao
				if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					// Only 200 counts as success. Other 2xx codes also land in the catch, after
					// finally disconnects, and return false.
					throw new Exception("Bad HTTP Return code");
				}
			} finally {
				// fecha a conexao
				urlConnection.disconnect();
			}
		} catch (Exception ex) {
			Log.d("VcnoMGTV", ex.getMessage());
			return false;
		}

		return true;
	}

	public static String sha512(String input) {
		String hash = null;

		// tenta cria o hash de 512 bits do texto de entrada
		try {
			// Returns null, not an empty string, if hashing fails. getBytes uses the platform
			// default charset, so non-ASCII input could hash differently on another charset.
			MessageDigest md = MessageDigest.getInstance("SHA-512");
			byte[] inputBytes = input.getBytes();
			md.update(inputBytes, 0, inputBytes.length);
			byte[] bytes = md.digest();
			hash = byteArrayToHexString(bytes);
		} catch (Exception ex) {
			//ignora se tem erro
		}

		return hash;
	}

	/**
	 * Converte um array de bytes para uma string na base 16
	 *
	 * @param arr
	 *            o array de bytes
	 * @return o array de bytes como string hexadecimal
	 */
	public static String byteArrayToHexString(byte[] arr) {
		StringBuilder sb = new StringBuilder();
		for (int aByte : arr) {
			// The byte widens to a sign-extended int, so masking each nibble with 0xf keeps two
			// hex digits per byte: -1 gives "ff". A 64-byte digest gives 128 chars.
			sb.append(String.format("%x%x", aByte >>> 4 & 0xf, aByte & 0xf));
		}
		return sb.toString();
	}

	/**
	 * Calcula o valor do parametro inSampleSize em um BitmapFactory.Options. Este valor ditará o tamanho da amostra que o bitmap será criado, tendo sempre o tamanho igual a 1/n da dimensão original da imagem (n = inSampleSize).
	 *
	 * @param width
	 *            largura original da imagem
	 * @param height
	 *            altura original da imagem
	 * @param reqWidth
	 *            largura desejada para a amostra criada pela propriedade inSampleSize do BitmapFactory.Options
	 * @param reqHeight
	 *            altura desejada para a amostra criada pela propriedade inSampleSize do BitmapFactory.Options
	 * @return valor (potencia de 2) a ser setado na propriedade inSampleSize do BitmapFactory.Options, de maneira que as dimensoes do bitmap gerado
	 *         continuem maiores ou iguais a reqWidth e reqHeight
	 */
	public static int calculateInSampleSize(int width, int height, int reqWidth,
											int reqHeight) {
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			// pega as metades das dimensões
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calcula o maior (mais alto) valor de inSampleSize que seja potencia de 2, de maneira que a altura e largura sejam maiores ou iguais a altura e largura desejadas
			while (((halfHeight / inSampleSize) > reqHeight)
					&& ((halfWidth / inSampleSize) > reqWidth)) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}
}
