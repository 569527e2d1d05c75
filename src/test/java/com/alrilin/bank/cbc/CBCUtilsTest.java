/*
 * Checks that CBCUtils.validate accepts a map whose sign was made by getDigest with the same key,
 * and rejects it under another key, after a value changes, or after a field is added.
 */
package com.alrilin.bank.cbc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CBCUtilsTest {

	private Map<String, String> signed() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("charset", "UTF-8");
		map.put("signMethod", "MD5");
		map.put("orderNumber", "20261212000001");
		map.put("orderAmount", "1638");
		map.put("respMsg", "交易成功");
		// The digest is taken while sign is not yet in the map, so it covers only the five fields
		// above.
		map.put("sign", CBCUtils.getDigest(map, "cbckey", "MD5", "UTF-8"));
		return map;
	}

	@Test
	public void signedMapValidatesAndChangesDoNot() {
		assertTrue(CBCUtils.validate(signed(), "cbckey"));
		assertFalse(CBCUtils.validate(signed(), "otherkey"));
		Map<String, String> changed = signed();
		changed.put("orderAmount", "1235");
		assertFalse(CBCUtils.validate(changed, "cbckey"));
		Map<String, String> added = signed();
		added.put("qid", "1");
		assertFalse(CBCUtils.validate(added, "cbckey"));
	}
}
