package com.fenreren.kf;

import ej.kf.Principal;

public class PrincipalData implements Principal {

	/**
	 * Needs at least six entries: toString reads indices 0 to 5, and getValue throws for an index
	 * outside the array.
	 */
	public char[][] fields;

	@Override
	public String getValue(int field) {
		return new String(this.fields[field]);
	}

	@Override
	public String toString() {
		return toString(new StringBuilder()).toString();
	}
	
	/**
	 * Appends to the specified <code>StringBuilder</code> object, the
	 * string representation of this  principal
	 * @param sb the <code>StringBuilder</code> object to update 
	 * @return the specified <code>StringBuilder</code> object
	 */
	public StringBuilder toString(StringBuilder sb) {
		// Stored index order is CN, L, ST, O, OU, C, but the output order is CN, OU, O, L, ST, C.
		sb.append("CN=").append(this.fields[0])
		.append(", OU=").append(this.fields[4])
		.append(" , O=").append(this.fields[3])
		.append(", L=").append(this.fields[1])
		.append(", ST=").append(this.fields[2])
		.append(", C=").append(this.fields[5]);
		return sb;
	}

}
