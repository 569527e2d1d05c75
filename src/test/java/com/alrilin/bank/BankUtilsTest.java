/*
 * Unit tests of BankUtils' text encoding and its yuan and fen conversion.
 */
package com.alrilin.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class BankUtilsTest {

	@Test
	public void encodeDecodeKeepsPlusEqualsAndChinese() throws Exception {
		// "??>" 的Base64含'+', 长度使Base64以'='结尾
		String text = "{\"orderName\":\"电费缴纳\",\"x\":\"??>a+b=c\"}";
		String encoded = BankUtils.encode(text);
		// The encoded text must contain no + or = and survive a URL encode and decode round trip,
		// as when posted as a form field.
		assertFalse(encoded.contains("+"));
		assertFalse(encoded.contains("="));
		assertEquals(text, BankUtils.decode(encoded));
		assertEquals(text, BankUtils.decode(java.net.URLDecoder.decode(java.net.URLEncoder.encode(encoded, "UTF-8"), "UTF-8")));
	}

	@Test
	public void moneyKeepsTheFenOfLargeAmounts() throws Exception {
		// A large amount must keep its fen both ways: 654321.29 yuan is 65432129 fen.
		assertEquals(65432129, BankUtils.toMoneyFen("654321.29"));
		assertEquals(29, BankUtils.toMoneyFen("0.29"));
		assertEquals("654321.29", BankUtils.toMoneyYuan("65432129"));
	}
}
