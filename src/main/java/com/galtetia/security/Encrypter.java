/*
 * Encrypts and decrypts byte arrays with AES-GCM using one key stored Base64-encoded through
 * KeyFile. The single instance generates a 192-bit key when it is built, but encript and decript
 * call loadKey first, which reads the stored key and saves the generated one only when no key has
 * been stored yet. As a result, the key read from storage is the one used, and the generated key
 * matters only on first use. Ciphertext is laid out as a 12-byte IV followed by the encrypted data
 * and its 128-bit tag.
 */
package com.galtetia.security;

import android.content.Context;

import com.galtetia.base64Encoder.Base64Coder;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encrypter {

	
	/**
	 * Built once; the context passed on the first getInstance call is the one kept.
	 */
	private static Encrypter instance;
	private static final int GCM_IV_LENGTH = 12;
	private static final int GCM_TAG_BITS = 128;
	/**
	 * Key generated by this instance; it is only written to storage by saveKey, and it is never
	 * used to encrypt directly.
	 */
	private byte[] noCipherKey;
	/**
	 * Key actually used by the cipher, refreshed from storage by loadKey before each encrypt or
	 * decrypt.
	 */
	private byte[] cipherKey;
	private Base64Coder b64=new Base64Coder();
	private Context context;
	private KeyFile keyFile = new KeyFile();
	
	
	
	private Encrypter(Context cntxt){
		context=cntxt;
		noCipherKey=null;
        try {
			noCipherKey=keyGen();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}
	
	
	public static final Encrypter getInstance(Context cntxt){
		initialize(cntxt);
		return instance;
	}
	
	
	private static void initialize(Context cntxt){
		if(instance==null){
			instance = new Encrypter(cntxt);
		}
	}
	
	
	private byte[] keyGen() throws NoSuchAlgorithmException{

        // Get the KeyGenerator

        KeyGenerator kgen = KeyGenerator.getInstance("AES");

        // A 192-bit key is 24 raw bytes, which becomes 32 Base64 characters when stored.
        kgen.init(192);

        // Generate the secret key specs.
        SecretKey skey = kgen.generateKey();
        byte[] raw = skey.getEncoded();
        return raw;
    }
	
	private byte[] localEncript(byte[] dataToEncrypt) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException{
		
		
        // Instantiate the cipher: AES-GCM with a fresh IV each time, written before the data

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A fresh random IV on each call keeps a key and IV pair from being reused; the output
        // grows by 28 bytes, so 5 input bytes give 12 + 5 + 16 = 33.
        byte[] iv = new byte[GCM_IV_LENGTH];
        new SecureRandom().nextBytes(iv);

        SecretKeySpec skeySpec = new SecretKeySpec(cipherKey, "AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new GCMParameterSpec(GCM_TAG_BITS, iv));
		byte[] sealed = cipher.doFinal(dataToEncrypt);
		byte[] encrypted = new byte[iv.length + sealed.length];
		System.arraycopy(iv, 0, encrypted, 0, iv.length);
		System.arraycopy(sealed, 0, encrypted, iv.length, sealed.length);
		return encrypted;		
	}
	
	public byte[] encript(byte[] dataToEncrypt) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException{
		
		loadKey();
		return localEncript(dataToEncrypt);
			
	}
	
	private byte[] localDecript(byte[] encryptedData) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException{
		
		//Cogiendo la clave para la descodificacion; el IV va delante de los datos
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		
		SecretKeySpec skeySpec = new SecretKeySpec(cipherKey, "AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, new GCMParameterSpec(GCM_TAG_BITS, encryptedData, 0, GCM_IV_LENGTH));
		// Everything after the IV is the ciphertext plus tag; a wrong key or altered bytes make
		// doFinal throw AEADBadTagException, which is a BadPaddingException.
		byte[] decrypted = cipher.doFinal(encryptedData, GCM_IV_LENGTH, encryptedData.length - GCM_IV_LENGTH);

		return decrypted;
		
	}
	
	public byte[] decript(byte[] encryptedData) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException{
		loadKey();
		return localDecript(encryptedData);		
	}
	

	
	private String encodeKey(byte[] key){
		
		return new String(b64.encode(key));
		
	}
	
	private byte[] decodeKey(String b64Key){
		
		return b64.decode(b64Key);
		
	}
	
	public void saveKey(){
		// Writes this instance's generated key, not the key currently loaded from storage.
		String codeKey=encodeKey(noCipherKey);
		keyFile.createAndSaveFile(context, codeKey);
	}
	
	
	private void loadKey(){
		String codeKey=keyFile.readFile(context);
		// The first use saves this instance's key; later starts read it back.
		if(codeKey==null){
			saveKey();
			// Read back so that the first run decodes the key from the same stored text that later
			// runs will read.
			codeKey=keyFile.readFile(context);
		}
		cipherKey=decodeKey(codeKey);
		
	}
	
	/**
	 * Fills the context only when none was set; an existing one is never replaced.
	 */
	public void setContext(Context cntxt){
		if(context==null)
			context=cntxt;
	}
	
}
