package com.galtetia.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.util.Arrays;

import com.galtetia.TestGuide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncrypterTest extends TestGuide {

	@Test
	public void savedKeyEncryptsAndDecryptsAcrossInstances() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		byte[] data = "a guide image".getBytes("UTF-8");

		Encrypter first = Encrypter.getInstance(ctx);
		first.saveKey();
		byte[] encrypted = first.encript(data);
		assertFalse(Arrays.equals(data, encrypted));
		// the same data encrypts differently each time, so equal data can't be told apart
		assertFalse(Arrays.equals(encrypted, first.encript(data)));
		assertArrayEquals(data, first.decript(encrypted));

		// after a restart a new instance generates its own key but reads the saved one
		freshStart();
		Encrypter second = Encrypter.getInstance(ctx);
		assertArrayEquals(data, second.decript(encrypted));
	}
}
