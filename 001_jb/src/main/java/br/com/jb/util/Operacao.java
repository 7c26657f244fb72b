/*
 * Declares three operation constants, STRIP, LISTA and DOWNLOADSC.
 */
package br.com.jb.util;

public enum Operacao {
	
	STRIP,
	LISTA,
	DOWNLOADSC
	
}
