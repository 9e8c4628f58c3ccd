package com.veldevel.partition.calculator.model;

import lombok.Getter;
import lombok.ToString;

/**
 * A key and a value, ordered by the key only.
 */
@Getter
@ToString
public class ObCmpKV<K extends Comparable<K>, V> implements Comparable<ObCmpKV<K, V>> {

    private final K key;
    private final V value;

    public ObCmpKV(K key, V value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public int compareTo(ObCmpKV<K, V> other) {
        // Only keys are compared, so two entries with equal keys compare as 0 whatever their
        // values are.
        return key.compareTo(other.key);
    }
}
