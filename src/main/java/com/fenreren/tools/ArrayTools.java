/*
 * Helpers that never change the array they are given. Each call returns a fresh array of the
 * argument's component type, so a caller can swap the result into a field while other code still
 * reads the old array.
 */
package com.fenreren.tools;

import java.util.Arrays;

/**
 * Operations on arrays. Each one gives back a new array of the component type of its argument.
 */
public class ArrayTools {

	/**
	 * Adds an element at the end of an array.
	 * @param array the array
	 * @param element the element to add
	 * @return a new array holding the elements of <code>array</code>, then <code>element</code>
	 */
	public static Object[] add(Object[] array, Object element) {
		int length = array.length;
		Object[] result = Arrays.copyOf(array, length + 1);
		result[length] = element;
		return result;
	}

	/**
	 * Removes an element, found by identity, from an array.
	 * @param array the array
	 * @param element the element to remove
	 * @return a new array without <code>element</code>, or <code>array</code> if it does not hold it
	 */
	public static Object[] remove(Object[] array, Object element) {
		int length = array.length;
		// Scans from the end, so only the last occurrence is removed: removing a from [a, b, a]
		// gives [a, b]. On an empty array, or when the element is absent, the argument itself is
		// returned.
		for (int i = length; --i >= 0;) {
			if (array[i] == element) {
				Object[] result = Arrays.copyOf(array, length - 1);
				// Shifts the tail left over slot i. For example, removing the element at i = 0
				// from [a, b, c] turns the copy [a, b] into [b, c].
				System.arraycopy(array, i + 1, result, i, length - 1 - i);
				return result;
			}
		}
		return array;
	}

	/**
	 * Copies an array.
	 * @param array the array
	 * @return a new array holding the same elements
	 */
	public static Object[] copy(Object[] array) {
		return Arrays.copyOf(array, array.length);
	}

}
