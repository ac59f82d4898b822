package com.valtevik.smartautocomplete.plugin;

/**
 * Two values kept together.
 *
 * @param <L> Type of the left value.
 * @param <R> Type of the right value.
 */
public class Pair<L, R> {

  /**
   * The left value.
   */
  private final L left;

  /**
   * The right value.
   */
  private final R right;

  /**
   * Constructor.
   * 
   * @param left The left value.
   * @param right The right value.
   */
  public Pair(L left, R right) {
    this.left = left;
    this.right = right;
  }

  public L getLeft() {
    return left;
  }

  public R getRight() {
    return right;
  }
}
