/*
 * Same fields as EncryptedData: method, key info, cipher data, identification.
 */
package com.syrevan.epub;

public class EncryptedKey
{
	public EncryptedMethod encryptedMethod;
	public KeyInfo keyInfo;
	public CipherData cipherData;
	public String identification;	
}
