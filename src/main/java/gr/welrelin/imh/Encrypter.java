/*
 * Encrypts and decrypts with AES/CBC/PKCS7Padding, using a 16-byte key and IV parsed from hex
 * resource strings in the constructor and reused on every call. encryptUrl replaces a URL's query
 * with "a=" followed by the Base64 ciphertext. decrypt and getEncryptedDecryptedPair read a whole
 * response stream and decrypt it to UTF-8 text. When the enable_encryption resource is not "true",
 * URLs are returned unchanged and streams are read as plain text lines.
 */
package gr.welrelin.imh;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import biz.source_code.base64Coder.Base64Coder;

public class Encrypter {
	
	private byte[] AES_SECRET_KEY;
	private byte[] AES_IV;
    private static final int AES_BLOCK_SIZE = 16;
    private boolean encryptionEnabled = true;

    /**
     * Each resource string is read two hex characters per byte for 16 bytes, so it needs at least
     * 32 characters or substring throws; for example, the pair "0a" becomes byte 10.
     */
    public Encrypter(Context c) {
    	super();
    	String secret = c.getResources().getString(R.string.aes_key);
    	AES_SECRET_KEY = new byte[AES_BLOCK_SIZE];
    	for (int i = 0; i < AES_SECRET_KEY.length; i++) {
    		AES_SECRET_KEY[i] = getHexByte(secret.substring(i * 2, i * 2 + 2));
    	}
    	String iv = c.getResources().getString(R.string.aes_iv);
    	AES_IV = new byte[AES_BLOCK_SIZE];
    	for (int i = 0; i < AES_IV.length; i++) {
    		AES_IV[i] = getHexByte(iv.substring(i * 2, i * 2 + 2));
    	}
        // Only the exact text "true" turns encryption on; any other value, including "True", turns
        // it off.
        encryptionEnabled =  c.getResources().getString(R.string.enable_encryption).equals("true");
    }
    
    private byte getHexByte(String hex) {
    	return Byte.parseByte(hex, 16);
    }
    
    
    public String encryptUrl(String url) {
        if (!encryptionEnabled)
            return url;
        int s = url.indexOf('?');
        if (s > 0 && s != (url.length() - 1))
            url =  url.substring(0, s) + "?a=" + encryptString(url.substring(s + 1));
        return url;
    }
    
    /**
     * Example: "x=1" is 3 bytes, which encrypts to one 16-byte block, or 24 Base64 characters. A
     * 16-character string first gets a space added, making 17 bytes, which encrypt to 32. The
     * length check counts characters, while getBytes uses the platform default charset. Any cipher
     * failure gives "".
     */
    public String encryptString(String str){
    	byte[] data = null;
    	if(str.length()%AES_BLOCK_SIZE == 0){
    		str = str + " ";
    		data = str.getBytes();
    	}else{
    		data = str.getBytes();
    	}

		SecretKeySpec s = new SecretKeySpec(AES_SECRET_KEY, "AES"); 
    	IvParameterSpec ivSpec = new IvParameterSpec(AES_IV);


    	byte[] result = null;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.ENCRYPT_MODE,s,ivSpec);
			result = cipher.doFinal(data); 
		} catch (Exception e) {}

    	if(result != null){
    		return new String(Base64Coder.encode(result));
    	}else{
    		return "";
    	}
    }
    
    /**
     * Copies the stream in 16 KB chunks until read returns -1 and returns null on IOException; the
     * stream is not closed here.
     */
    private byte[] toByteArray(InputStream in) {

    	if (in == null) return null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[16*1024];
        int bytesRead;
        try {
	        while((bytesRead=in.read(buf, 0, buf.length))!=-1){	
	        	bos.write(buf, 0, bytesRead);
	        }
        
	        bos.flush();
        } catch (IOException exc) { return null; }
        return bos.toByteArray();
	}
    
    /**
     * This is an inner, non-static class, so constructing it needs an Encrypter instance. It pairs
     * the plain text with the raw bytes it was decrypted from.
     */
    public class EncryptedDecryptedPair {
    	
    	// private data members
    	private String decrypted = null;
    	private byte[] encrypted = null;
    	
    	// getters
		public String getDecrypted() {
			return decrypted;
		}
		public byte[] getEncrypted() {
			return encrypted;
		}

		// constructor
		public EncryptedDecryptedPair(final String decrypted, final byte[] encrypted) {
			super();
			this.decrypted = decrypted;
			this.encrypted = encrypted;
		}
    }
    
    /**
     * In plain mode every line gets a '\n' appended, so the text always ends in a newline and CRLF
     * line endings become LF; the byte array is then empty, and a read error returns null. In
     * encrypted mode a read or decrypt failure also returns null.
     */
    public EncryptedDecryptedPair getEncryptedDecryptedPair(InputStream in) {
    	if (in == null) return null;	
    	EncryptedDecryptedPair pair = null;
    	
    	// if encryption is disabled read without decrypting
    	if (!encryptionEnabled) {
    		final BufferedReader r = new BufferedReader(new InputStreamReader(in));
    		final StringBuilder total = new StringBuilder();
    		String line;
    		try {
    		    while ((line = r.readLine()) != null) {
    		        total.append(line).append('\n');
    		    }
    		    r.close();
    		} catch (IOException e) { return pair; }
    		pair = new EncryptedDecryptedPair(total.toString(), new byte[0]); 
    		return pair;
    	}
    	
    	// Otherwise get bytes, decrypt them and allocate a new pair
    	byte[] encryptedData = toByteArray(in); 
    	if (encryptedData == null) return null;
    	final byte[] decryptedData = decryptData(encryptedData);
    	if (decryptedData == null) return null;
    	
    	// initialize a string out of the decrypted data
    	Charset charset = Charset.forName("UTF-8");
    	final String decryptedString = new String(decryptedData, charset);
    	pair = new EncryptedDecryptedPair(decryptedString, encryptedData);
    	
    	// return the just created pair
    	return pair;
    }
    
    /**
     * Works like getEncryptedDecryptedPair but returns only the text. The plain branch decodes
     * with the platform default charset, while the encrypted branch always uses UTF-8.
     */
    public String decrypt(InputStream streamContent) {
    	
    	if (streamContent == null) return null;
    	
    	// if encryption is disabled read content as is
    	if (!encryptionEnabled) {
    		BufferedReader r = new BufferedReader(new InputStreamReader(streamContent));
    		StringBuilder total = new StringBuilder();
    		String line;
    		try {
    		    while ((line = r.readLine()) != null) {
    		        total.append(line).append('\n');
    		    }
    		    r.close();
    		} catch (IOException e) { return null; }
    		return total.toString();
    	}
    	
    	byte[] encryptedData = toByteArray(streamContent); 
    	if (encryptedData == null) return null;
    	
    	final byte[] decryptedData = decryptData(encryptedData);
    	if (decryptedData == null) return null;
    	Charset charset = Charset.forName("UTF-8");
    	return new String(decryptedData, charset);
    }
    
    /**
     * An empty input is returned as it is, so decrypt yields "". A wrong length or bad padding
     * makes doFinal throw, and the method then returns null. A new Cipher is created on each call,
     * so no cipher state is shared between calls.
     */
    private byte[] decryptData(final byte[] encryptedData) {
        if (encryptedData.length == 0)
            return encryptedData;

    	SecretKeySpec s = new SecretKeySpec(AES_SECRET_KEY, "AES"); 
    	IvParameterSpec ivSpec = new IvParameterSpec(AES_IV);

    	
    	byte[] result = null;
    	try {
    		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
    		cipher.init(Cipher.DECRYPT_MODE,s,ivSpec);
    		result = cipher.doFinal(encryptedData);
    	} catch (Exception e){ return null;}

    	return result;
    }    
    
}
