/* Stand-in for the host program's API (see README): written from the plug-ins' calls, not from the host. */
package com.net2plan.utils;

import java.util.Objects;

public class Triple<A,B,C> extends Pair<A,B>
{
	private static final long serialVersionUID = 1L;
	private final C third;

	public Triple(A first, B second, C third) { super(first, second); this.third = third; }

	public static <A,B,C> Triple<A,B,C> of(A first, B second, C third) { return new Triple<A,B,C>(first, second, third); }

	public C getThird() { return third; }

	@Override
	public boolean equals(Object o) { return o instanceof Triple && super.equals(o) && Objects.equals(third, ((Triple<?,?,?>) o).third); }

	@Override
	public int hashCode() { return 31 * super.hashCode() + Objects.hashCode(third); }
}
