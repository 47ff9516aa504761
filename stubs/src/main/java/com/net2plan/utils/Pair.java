/* Stand-in for the host program's API (see README): written from the plug-ins' calls, not from the host. */
package com.net2plan.utils;

import java.io.Serializable;
import java.util.Objects;

public class Pair<A,B> implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final A first;
	private final B second;

	public Pair(A first, B second) { this.first = first; this.second = second; }

	public static <A,B> Pair<A,B> of(A first, B second) { return new Pair<A,B>(first, second); }

	public A getFirst() { return first; }

	public B getSecond() { return second; }

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Pair)) return false;
		final Pair<?,?> p = (Pair<?,?>) o;
		return Objects.equals(first, p.first) && Objects.equals(second, p.second);
	}

	@Override
	public int hashCode() { return Objects.hash(first, second); }

	@Override
	public String toString() { return "(" + first + ", " + second + ")"; }
}
