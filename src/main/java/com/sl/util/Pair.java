/*
 * Value holder whose equality and hash come only from its two values.
 */
package com.sl.util;

import java.util.Objects;

/**
 * An immutable pair of two values, either of which may be null. Two pairs are equal when both
 * their values are, so pairs can be kept in hash sets.
 */
public class Pair<A, B> {

	private final A first;
	private final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Type arguments are erased, so pairs with different declared types compare equal when
		// their values are equal.
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair<?, ?> p = (Pair<?, ?>) o;
		return Objects.equals(first, p.first) && Objects.equals(second, p.second);
	}

	@Override
	public int hashCode() {
		// Objects.hash accepts nulls, so a pair of two nulls hashes without error and stays
		// consistent with equals.
		return Objects.hash(first, second);
	}
}
