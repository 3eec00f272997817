/*
 * Adds nothing to LiteEmuActivity; all behaviour is inherited.
 */
package com.dormevex.johnsneslite;

public class MainActivity extends LiteEmuActivity {
}
