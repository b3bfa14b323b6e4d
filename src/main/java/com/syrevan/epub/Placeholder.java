/*
 * Empty class with no fields or methods.
 */
package com.syrevan.epub;

class Placeholder {
}
