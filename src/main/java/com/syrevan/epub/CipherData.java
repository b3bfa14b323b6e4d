/*
 * Holds one cipher reference and one cipher value, both strings.
 */
package com.syrevan.epub;

public class CipherData
{
	public String cipherReference;
	public String cipherValue;
}
