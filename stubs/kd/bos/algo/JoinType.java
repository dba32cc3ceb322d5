// Host platform stand-in: the kinds of join of two data sets.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL
}
