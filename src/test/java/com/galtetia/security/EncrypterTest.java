package com.galtetia.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncrypterTest {

	private static Encrypter freshInstance(Context ctx) throws Exception {
		Field f = Encrypter.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		return Encrypter.getInstance(ctx);
	}

	@Test
	public void savedKeyEncryptsAndDecryptsAcrossInstances() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		byte[] data = "a guide image".getBytes("UTF-8");

		Encrypter first = freshInstance(ctx);
		first.saveKey();
		byte[] encrypted = first.encript(data);
		assertFalse(Arrays.equals(data, encrypted));
		assertArrayEquals(data, first.decript(encrypted));

		// a new instance generates its own key but reads the saved one
		Encrypter second = freshInstance(ctx);
		assertArrayEquals(data, second.decript(encrypted));
	}
}
