/*
 * Lending terms: a lendable flag, a lend duration in seconds that starts at -1, and expiry dates.
 */
package com.syrevan.epub;

import java.util.Date;

class Lend {
    public boolean isLendable = false;
    public long lendSeconds = -1;
    public Date expireDate = null;
    public Date expireDateTime = null;
	public Lend(){
		
	}
}
