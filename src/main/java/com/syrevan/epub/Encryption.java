/*
 * Collects EncryptedData and EncryptedKey entries in two lists, which start empty, alongside a
 * uuid string.
 */
package com.syrevan.epub;

import java.util.ArrayList;

/*
 * <xs:element ref="enc:EncryptedData" />
 * <xs:element ref="enc:EncryptedKey" />
 */
public class Encryption
{
	public ArrayList<EncryptedData> encryptedDatas=new ArrayList<EncryptedData>();
	public ArrayList<EncryptedKey> encryptedKeys=new ArrayList<EncryptedKey>();
	
	public String uuid;
}
