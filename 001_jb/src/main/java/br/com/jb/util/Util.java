package br.com.jb.util;

/**
 * Text formatting helpers.
 */
public class Util {

	/**
	 * Aplica a mascara ao valor: cada '#' recebe o proximo caractere do valor,
	 * os demais caracteres da mascara sao copiados.
	 */
	public static String format(String mascara, String valor) {
		StringBuilder sb = new StringBuilder();
		int v = 0;
		// Each '#' takes the next character of valor, so valor needs at least as many characters
		// as the mask has '#', or charAt throws. Any extra characters in valor are dropped.
		for (char c : mascara.toCharArray()) {
			if (c == '#') {
				sb.append(valor.charAt(v++));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
