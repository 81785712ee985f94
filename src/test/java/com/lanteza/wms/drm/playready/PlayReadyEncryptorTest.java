package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PlayReadyEncryptorTest
{
	// the cipher's name is a hidden string here, so no cipher can be made: nothing may come back as encrypted
	@Test
	public void chunkIsNotHandedOnInTheClearWhenTheCipherCannotBeMade()
	{
		for (int algorithmId : new int[] {PlayReadyKeyInfo.ALGORITHMID_CTR, PlayReadyKeyInfo.ALGORITHMID_CBC})
		{
			PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
			keyInfo.setAlgorithmId(algorithmId);
			keyInfo.setContentKey(new byte[16]);
			PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
			encryptor.init(keyInfo);
			encryptor.startEncrypt();

			assertNull(encryptor.encryptChunk(new byte[48], 0, 48));
		}
	}
}
