/*
 * A uri and type pair, both null until assigned.
 */
package com.syrevan.epub;

public class RetrievalMethod
{
        public String uri;
        public String type;
}
