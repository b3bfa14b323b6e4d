/*
 * Holds one read, one extract and one print right, each created up front.
 */
package com.syrevan.epub;

public class Rights
{
        public ReadRight readRight = new ReadRight();
		public ExtractRight extractRight = new ExtractRight();
		public PrintRight printRight = new PrintRight();
}
