/*
 * Groups an encryption method, key info, cipher data and an identification string.
 */
package com.syrevan.epub;

public class EncryptedData
{
	public EncryptedMethod encryptedMethod;
	public KeyInfo keyInfo;
	public CipherData cipherData;
	public String identification;
}
