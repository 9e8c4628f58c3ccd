/*
 * Holds two values, left and right, with read-only accessors and a bracketed toString; it defines
 * no equals or hashCode, so pairs compare by identity.
 */
package com.veldevel.partition.metadata.desc;

public class ObPair<A, B> {
    private final A left;

    private final B right;

    public ObPair(A left, B right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ObPair [ ").append(this.left).append(", ");
        return sb.append(this.right).append(" ]").toString();
    }

    public A getLeft() {
        return this.left;
    }

    public B getRight() {
        return this.right;
    }
}
