/*
 * Declares four constants, SC, RS, MT and MS, with no fields or methods.
 */
package br.com.jb.util;

public enum UF {

	SC,
	RS,
	MT,
	MS
	
}
