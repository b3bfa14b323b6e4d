/*
 * Read right with id 0 that holds lending terms and contents.
 */
package com.syrevan.epub;

class ReadRight extends Right
{
        public ReadRight()
        {
            id = 0;
        }
        public Lend lend = new Lend();

        public Contents contents = new Contents();
}
