/*
 * Checks Base64 encoding and decoding against the standard vectors, from the empty string to six
 * bytes, which cover padding of two, one and no characters.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Base64Test
{
	@Test
	public void encodesAndDecodesTheRfc4648Vectors()
	{
		String[] plain = {"", "f", "fo", "foo", "foob", "fooba", "foobar"};
		String[] coded = {"", "Zg==", "Zm8=", "Zm9v", "Zm9vYg==", "Zm9vYmE=", "Zm9vYmFy"};
		for (int i = 0; i < plain.length; i++)
		{
			assertEquals(coded[i], Base64.encodeBytes(plain[i].getBytes()));
			assertEquals(plain[i], new String(Base64.decode(coded[i])));
		}
	}

}
