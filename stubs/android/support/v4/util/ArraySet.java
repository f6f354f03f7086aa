/*
 * Stand-in for the support library's ArraySet: a set of distinct values, kept here by
 * java.util.HashSet.
 */
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
