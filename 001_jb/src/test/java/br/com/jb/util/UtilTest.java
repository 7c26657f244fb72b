/*
 * Checks that Util.format puts each digit of a bare CNPJ into the mask's '#' slots.
 */
package br.com.jb.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilTest {

	@Test
	public void formatarCnpj() {
		assertEquals("12.345.678/0001-95", Util.format("##.###.###/####-##", "12345678000195"));
	}

}
