package com.galtetia.security;

import android.content.Context;

import com.galtetia.base64Encoder.Base64Coder;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Encrypter {

	
	private static Encrypter instance;
	private byte[] noCipherKey;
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

        kgen.init(192);

        // Generate the secret key specs.
        SecretKey skey = kgen.generateKey();
        byte[] raw = skey.getEncoded();
        return raw;
    }
	
	private byte[] localEncript(byte[] dataToEncrypt) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException{
		
		
        // Instantiate the cipher

        Cipher cipher = Cipher.getInstance("AES");

        

        SecretKeySpec skeySpec = new SecretKeySpec(cipherKey, "AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] encrypted = cipher.doFinal(dataToEncrypt);
		return encrypted;		
	}
	
	public byte[] encript(byte[] dataToEncrypt) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException{
		
		loadKey();
		return localEncript(dataToEncrypt);
			
	}
	
	private byte[] localDecript(byte[] encryptedData) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException{
		
		//Cogiendo la clave para la descodificacion
		Cipher cipher = Cipher.getInstance("AES");
		
		SecretKeySpec skeySpec = new SecretKeySpec(cipherKey, "AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		byte[] decrypted = cipher.doFinal(encryptedData);

		return decrypted;
		
	}
	
	public byte[] decript(byte[] encryptedData) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException{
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
		String codeKey=encodeKey(noCipherKey);
		keyFile.createAndSaveFile(context, codeKey);
	}
	
	
	private void loadKey(){
		String codeKey=keyFile.readFile(context);
		// The first use saves this instance's key; later starts read it back.
		if(codeKey==null){
			saveKey();
			codeKey=keyFile.readFile(context);
		}
		cipherKey=decodeKey(codeKey);
		
	}
	
	public void setContext(Context cntxt){
		if(context==null)
			context=cntxt;
	}
	
}
