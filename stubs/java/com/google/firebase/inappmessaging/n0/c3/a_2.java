package com.google.firebase.inappmessaging.n0.c3;

/**
 * Stand-in for a Firebase in-app messaging type that is not served, named by the obfuscated files
 * in com/google/firebase/inappmessaging/n0/b3/b under its own obfuscated name (the real one is
 * unknown):
 * an object r hands to b2. Those files use no member of it.
 */
public class a_2 {
}
