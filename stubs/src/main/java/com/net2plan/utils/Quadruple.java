/* Stand-in for the host program's API (see README): written from the plug-ins' calls, not from the host. */
package com.net2plan.utils;

import java.util.Objects;

public class Quadruple<A,B,C,D> extends Triple<A,B,C>
{
	private static final long serialVersionUID = 1L;
	private final D fourth;

	public Quadruple(A first, B second, C third, D fourth) { super(first, second, third); this.fourth = fourth; }

	public static <A,B,C,D> Quadruple<A,B,C,D> of(A first, B second, C third, D fourth) { return new Quadruple<A,B,C,D>(first, second, third, fourth); }

	public D getFourth() { return fourth; }

	@Override
	public boolean equals(Object o) { return o instanceof Quadruple && super.equals(o) && Objects.equals(fourth, ((Quadruple<?,?,?,?>) o).fourth); }

	@Override
	public int hashCode() { return 31 * super.hashCode() + Objects.hashCode(fourth); }
}
