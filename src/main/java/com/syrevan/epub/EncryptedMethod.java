/*
 * Holds only the algorithm name string of an encryption method.
 */
package com.syrevan.epub;

public class EncryptedMethod
{
	public String algorithm;
}
