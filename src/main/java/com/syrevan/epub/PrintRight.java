/*
 * Print right with id 2, a count limit starting at -1, and a default resolution range of 72 to
 * 300.
 */
package com.syrevan.epub;

class PrintRight extends Right
{
        public PrintRight()
        {
            id = 2;
        }
        public int countMax = -1;
        public Lend lend = new Lend();
        public Contents contents = new Contents();
		public int resolutionMin = 72;
		public int resolutionMax = 300;
}
