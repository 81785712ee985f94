package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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

	@Test
	public void breaksLinesAfter76CharsUnlessAskedNotTo()
	{
		byte[] bytes = new byte[60];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte)(i * 37);

		String broken = Base64.encodeBytes(bytes);
		assertEquals(81, broken.length());
		assertEquals('\n', broken.charAt(76));
		String whole = Base64.encodeBytes(bytes, 8);
		assertEquals(80, whole.length());
		assertEquals(whole, Base64.encodeBytes(bytes, 0, bytes.length, 8));
		assertEquals(whole.substring(4, 12), Base64.encodeBytes(bytes, 3, 6, 8));

		assertArrayEquals(bytes, Base64.decode(broken));
		assertArrayEquals(bytes, Base64.decode(whole));
	}

	@Test
	public void decodeRejectsCharactersOutsideTheAlphabet()
	{
		assertNull(Base64.decode("Zm9v*YmFy"));
	}
}
